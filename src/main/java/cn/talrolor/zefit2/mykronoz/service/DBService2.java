/*
 * Stores the band's daily sports totals in tb_sports_every_date and turns them into chart lists.
 * saveSportsEveryDate writes one day by first updating the row with that day's stamp and inserting
 * only if none matched. Reads go through getDays, which loads a run of local days in one query
 * into a map keyed by each row's stamp. getRecordDataList then walks the same days with a Calendar
 * and gives 0 to days with no row. The public list methods differ only in start day, day count,
 * steps versus calories, and label style.
 */
package cn.talrolor.zefit2.mykronoz.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import apps.utils.TimesrUtils;
import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.model.AllRecordData;
import cn.talrolor.zefit2.mykronoz.model.SportsEveryDate;

/**
 * <p>Desc: 手环每天运动汇总（tb_sports_every_date）的本地数据库操作</p>
 * 
 * A day's row is keyed by date_time_stamp, the day's local midnight in seconds
 * (TimesrUtils.getTimesMorning), so a later sync of the same day replaces it.
 */
public class DBService2 {

	private Context mContext;
	private DBOpenHelper dbOpenHelper;

	public DBService2(Context context) {
		mContext = context;
		dbOpenHelper = new DBOpenHelper(context);
	}

	/**
	 * 保存某天的汇总，该天已有时更新
	 */
	public void saveSportsEveryDate(SportsEveryDate mData) {
		ContentValues values = new ContentValues();
		values.put("date_time_stamp", mData.date_time_stamp);
		values.put("date_steps", mData.date_steps);
		values.put("date_energy", mData.date_energy);
		values.put("date_cal", mData.date_cal);
		values.put("date_goal_energy", mData.date_goal_energy);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// The update comes first so that a second save of a day already stored overwrites its row
		// instead of adding one.
		int rows = db.update("tb_sports_every_date", values, "date_time_stamp = ?",
				new String[] { String.valueOf(mData.date_time_stamp) });
		// No row carried this stamp, so the day is new.
		if (rows == 0) {
			db.insert("tb_sports_every_date", null, values);
		}
	}

	/**
	 * 某天的汇总，没有时为 null
	 */
	public SportsEveryDate getSportsEveryDate(Calendar calendar) {
		Map<Long, SportsEveryDate> days = getDays(TimesrUtils.getTimesMorning(calendar), 1);
		// The (long) cast makes the lookup key a Long, matching the keys getDays stores from
		// cursor.getLong; a key of another boxed type would not equal them and the lookup would
		// return null.
		return days.get((long) TimesrUtils.getTimesMorning(calendar));
	}

	/**
	 * Rows of count days from the local day of firstMorning, by their date_time_stamp.
	 */
	private Map<Long, SportsEveryDate> getDays(long firstMorning, int count) {
		// The end is found by adding calendar days to the local midnight, so a 23- or 25-hour day
		// still ends at the next midnight; for count 1 the query range is [firstMorning, next
		// morning).
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(firstMorning * 1000L);
		end.add(Calendar.DATE, count);
		Map<Long, SportsEveryDate> days = new HashMap<Long, SportsEveryDate>();
		Cursor cursor = dbOpenHelper.getReadableDatabase().rawQuery(
				"select date_time_stamp, date_steps, date_energy, date_cal, date_goal_energy, date_key_pk_id from tb_sports_every_date"
						+ " where date_time_stamp >= ? and date_time_stamp < ?",
				new String[] { String.valueOf(firstMorning), String.valueOf(TimesrUtils.getTimesMorning(end)) });
		try {
			while (cursor.moveToNext()) {
				SportsEveryDate mData = new SportsEveryDate();
				mData.date_time_stamp = cursor.getInt(0);
				mData.date_steps = cursor.getInt(1);
				mData.date_energy = cursor.getInt(2);
				mData.date_cal = cursor.getInt(3);
				mData.date_goal_energy = cursor.getInt(4);
				mData.date_key_pk_id = cursor.getInt(5);
				// If two rows share a stamp, the one read later replaces the earlier in the map.
				days.put(cursor.getLong(0), mData);
			}
		} finally {
			cursor.close();
		}
		return days;
	}

	/**
	 * One entry a day for count days from first: steps, or calories when calories is true,
	 * labelled by weekday (week), day of month (month) or "MM-dd".
	 */
	private List<AllRecordData> getRecordDataList(Calendar first, int count, boolean calories, int label) {
		int[] weekNames = { R.string.reminder_sun, R.string.reminder_mon, R.string.reminder_tues,
				R.string.reminder_wed, R.string.reminder_thu, R.string.reminder_fri, R.string.reminder_sat };
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
		Map<Long, SportsEveryDate> days = getDays(TimesrUtils.getTimesMorning(first), count);
		List<AllRecordData> list = new ArrayList<AllRecordData>();
		// A clone, so advancing the day below leaves the caller's calendar where it was.
		Calendar day = (Calendar) first.clone();
		for (int i = 0; i < count; i++) {
			// The key is the local midnight of the walked day, the same form getDays used as keys.
			SportsEveryDate mData = days.get((long) TimesrUtils.getTimesMorning(day));
			int value = 0;
			if (mData != null) {
				value = calories ? mData.date_cal : mData.date_steps;
			}
			String date;
			if (label == LABEL_WEEK) {
				// DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 indexes weekNames,
				// which starts at Sunday.
				date = mContext.getString(weekNames[day.get(Calendar.DAY_OF_WEEK) - 1]);
			} else if (label == LABEL_MONTH) {
				date = String.valueOf(day.get(Calendar.DAY_OF_MONTH));
			} else {
				date = sdf.format(day.getTime());
			}
			list.add(new AllRecordData(value, date));
			day.add(Calendar.DATE, 1);
		}
		return list;
	}

	private static final int LABEL_DATE = 0;
	private static final int LABEL_WEEK = 1;
	private static final int LABEL_MONTH = 2;

	private static Calendar getFirstDay(Date date, int offset) {
		// Moves the local date back offset days with Calendar.add, keeping its time of day.
		Calendar first = Calendar.getInstance();
		first.setTime(date);
		first.add(Calendar.DATE, -offset);
		return first;
	}

	/**
	 * 一月的步数：从 firstDayOfMonth 起 days 天，标签为几号
	 */
	public List<AllRecordData> getAllRecordDataList(int days, Date firstDayOfMonth) {
		return getRecordDataList(getFirstDay(firstDayOfMonth, 0), days, false, LABEL_MONTH);
	}

	/**
	 * 一月的卡路里：从 firstDayOfMonth 起 days 天，标签为几号
	 */
	public List<AllRecordData> getAllRecordDataList_Calories(int days, Date firstDayOfMonth) {
		return getRecordDataList(getFirstDay(firstDayOfMonth, 0), days, true, LABEL_MONTH);
	}

	/**
	 * 最近的步数：到今天往前 offset 天为止的 count 天，标签为 "MM-dd"
	 */
	public List<AllRecordData> getAllRecordDataList2(int offset, int count) {
		// The start is offset + count - 1 days back so the last entry falls offset days before
		// today: offset 0 with count 7 starts six days ago and ends today; offset 2 ends two days
		// before today.
		return getRecordDataList(getFirstDay(new Date(), offset + count - 1), count, false, LABEL_DATE);
	}

	/**
	 * 一周的步数：从 firstDayOfWeek 往前 offset 天起 count 天，标签为星期
	 */
	public List<AllRecordData> getAllRecordDataList2(int offset, int count, Date firstDayOfWeek) {
		// With offset 1 and count 7, the list starts the day before firstDayOfWeek.
		return getRecordDataList(getFirstDay(firstDayOfWeek, offset), count, false, LABEL_WEEK);
	}

	/**
	 * 一周的卡路里：从 firstDayOfWeek 往前 offset 天起 count 天，标签为星期
	 */
	public List<AllRecordData> getAllRecordDataList2_Calories(int offset, int count, Date firstDayOfWeek) {
		return getRecordDataList(getFirstDay(firstDayOfWeek, offset), count, true, LABEL_WEEK);
	}
}
