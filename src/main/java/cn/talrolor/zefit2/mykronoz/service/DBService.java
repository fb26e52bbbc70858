package cn.talrolor.zefit2.mykronoz.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;
import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.model.AllSleepRecordData;
import cn.talrolor.zefit2.mykronoz.model.SleepData;
import cn.talrolor.zefit2.mykronoz.model.SleepTime;
import cn.talrolor.zefit2.mykronoz.model.SportDataCache;

/**
 * <p>Desc: 运动缓存、睡眠数据的本地数据库操作</p>
 * 
 * tb_sports_cache_data holds the cloud's hourly sports data: cache_date is the day number since
 * 1970-01-01 of the local date (TimesrUtils.getUnixDate of that date read as GMT), cache_hour 0 to
 * 23, distance in metres. The days it holds are PublicData.synSport_date_begin to
 * synSport_date_end. tb_sleep (the band's) and tb_sleep_cache (the cloud's) hold sleep records
 * whose time stamps are milliseconds of the local wall-clock time read as GMT, the form
 * DataService works on. Dates given as strings are "yyyy-MM-dd".
 */
public class DBService {

	private static final String TAG = "DBService";
	private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

	/**
	 * Set in re[0] when the asked days are not all in the downloaded cache; the screens then wait
	 * for the download's broadcast.
	 */
	private static final int NOT_IN_CACHE = 2000;

	private Context mContext;
	private DBOpenHelper dbOpenHelper;

	public DBService(Context context) {
		mContext = context;
		dbOpenHelper = new DBOpenHelper(context);
	}

	/**
	 * Day number of a "yyyy-MM-dd" date, as the sports cache stores it; -1 when it can't be read.
	 */
	private static long getCacheDay(String date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return TimesrUtils.getUnixDate(sdf.parse(date).getTime() / 1000);
		} catch (ParseException e) {
			Log.d(TAG, "bad date: " + date);
			return -1;
		}
	}

	/**
	 * Replaces the cache rows of the days from startTime to endTime with the given list.
	 */
	public void upDateSportsCacheData(List<SportDataCache> list, String startTime, String endTime) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("tb_sports_cache_data", "cache_date >= ? and cache_date <= ?",
					new String[] { String.valueOf(getCacheDay(startTime)), String.valueOf(getCacheDay(endTime)) });
			for (SportDataCache cache : list) {
				ContentValues values = new ContentValues();
				values.put("cache_date", cache.sportDataDate);
				values.put("cache_hour", cache.sportDataHour);
				values.put("cache_steps", cache.sportDataSteps);
				values.put("cache_dis", cache.sportDataDis);
				values.put("cache_cal", cache.sportDataCal);
				db.insert("tb_sports_cache_data", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 删除某段日期的运动缓存
	 */
	public void delSportsCacheData(String startTime, String endTime) {
		dbOpenHelper.getWritableDatabase().delete("tb_sports_cache_data", "cache_date >= ? and cache_date <= ?",
				new String[] { String.valueOf(getCacheDay(startTime)), String.valueOf(getCacheDay(endTime)) });
	}

	/**
	 * Empties the sports cache and forgets its day range, as DBOpenHelper does on an upgrade.
	 */
	public void delAllSportsCacheData() {
		dbOpenHelper.getWritableDatabase().delete("tb_sports_cache_data", null, null);
		ConfigHelper.setSharePref(mContext, "setting", "BEGIN_SYNSPORTDATE", -1L);
		ConfigHelper.setSharePref(mContext, "setting", "END_SYNSPORTDATE", -1L);
		PublicData.synSport_date_begin = -1;
		PublicData.synSport_date_end = -1;
	}

	public void delAllSleepCacheData() {
		dbOpenHelper.getWritableDatabase().delete("tb_sleep_cache", null, null);
	}

	/**
	 * 删除手环的运动数据（明细与每天汇总）
	 */
	public void deleteSportsData() {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.delete("tb_sports_data", null, null);
		db.delete("tb_sports_every_date", null, null);
	}

	public void deleteSleepData() {
		dbOpenHelper.getWritableDatabase().delete("tb_sleep", null, null);
	}

	public void deleteRemindNotesTableData() {
		dbOpenHelper.getWritableDatabase().delete("tb_remind_notes", null, null);
	}

	private void setCacheResult(long beginDay, long endDay, int[] re) {
		if (PublicData.synSport_date_begin > 0 && beginDay >= PublicData.synSport_date_begin
				&& endDay <= PublicData.synSport_date_end) {
			re[0] = 0;
		} else {
			re[0] = NOT_IN_CACHE;
		}
	}

	/**
	 * 按小时取运动缓存：每行一个小时，按日期、小时排序
	 */
	public List<SportDataCache> getCacheDataByHours(String startTime, String endTime, int[] re) {
		List<SportDataCache> list = new ArrayList<SportDataCache>();
		long beginDay = getCacheDay(startTime);
		long endDay = getCacheDay(endTime);
		setCacheResult(beginDay, endDay, re);
		Cursor cursor = dbOpenHelper.getReadableDatabase().rawQuery(
				"select cache_date, cache_hour, cache_steps, cache_cal, cache_dis from tb_sports_cache_data"
						+ " where cache_date >= ? and cache_date <= ? order by cache_date, cache_hour",
				new String[] { String.valueOf(beginDay), String.valueOf(endDay) });
		try {
			while (cursor.moveToNext()) {
				list.add(new SportDataCache(cursor.getLong(0), cursor.getInt(1), cursor.getInt(2),
						cursor.getInt(3), cursor.getFloat(4)));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * 按天取运动缓存：每行一天的合计，小时为 0
	 */
	public List<SportDataCache> getCacheDataByDay(String startTime, String endTime, int[] re) {
		List<SportDataCache> list = new ArrayList<SportDataCache>();
		long beginDay = getCacheDay(startTime);
		long endDay = getCacheDay(endTime);
		setCacheResult(beginDay, endDay, re);
		Cursor cursor = dbOpenHelper.getReadableDatabase().rawQuery(
				"select cache_date, sum(cache_steps), sum(cache_cal), sum(cache_dis) from tb_sports_cache_data"
						+ " where cache_date >= ? and cache_date <= ? group by cache_date order by cache_date",
				new String[] { String.valueOf(beginDay), String.valueOf(endDay) });
		try {
			while (cursor.moveToNext()) {
				list.add(new SportDataCache(cursor.getLong(0), 0, cursor.getInt(1), cursor.getInt(2),
						cursor.getFloat(3)));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	private List<SleepData> getSleepRecords(String table, long from, long to) {
		List<SleepData> list = new ArrayList<SleepData>();
		Cursor cursor = dbOpenHelper.getReadableDatabase().rawQuery(
				"select sleep_key_pk_id, sleep_type, sleep_time_stamp from " + table
						+ " where sleep_time_stamp >= ? and sleep_time_stamp < ? order by sleep_time_stamp, sleep_key_pk_id",
				new String[] { String.valueOf(from), String.valueOf(to) });
		try {
			while (cursor.moveToNext()) {
				list.add(new SleepData(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2)));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Start of a local date as the sleep tables write it: that date's midnight read as GMT.
	 */
	private static long getSleepDayStart(Date date) {
		Calendar local = Calendar.getInstance();
		local.setTime(date);
		Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		gmt.clear();
		gmt.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
		return gmt.getTimeInMillis();
	}

	/**
	 * 云端睡眠缓存：从 startDate 当天 0 点到 endDate 次日 0 点的记录。re[0] 为 0。
	 */
	public List<SleepData> getSleepCacheDataList(String startDate, String endDate, int[] re) {
		re[0] = 0;
		long begin = getCacheDay(startDate);
		long end = getCacheDay(endDate);
		if (begin < 0 || end < 0) {
			return new ArrayList<SleepData>();
		}
		return getSleepRecords("tb_sleep_cache", begin * DAY_MILLIS, (end + 1) * DAY_MILLIS);
	}

	/**
	 * The band's sleep records of the nights that end on the calendar's day, which may have begun
	 * the day before.
	 */
	public List<SleepData> getSleepDataList(Calendar calendar) {
		long dayStart = getSleepDayStart(calendar.getTime());
		List<SleepData> records = getSleepRecords("tb_sleep", dayStart - DAY_MILLIS, dayStart + DAY_MILLIS);
		List<HashMap<String, List<SleepTime>>> nights = DataService.getOneDaySleepTimeListByDate(records);
		List<SleepData> list = new ArrayList<SleepData>();
		if (nights == null) {
			return list;
		}
		for (HashMap<String, List<SleepTime>> night : nights) {
			SleepTime span = night.get("datetime").get(0);
			if (span.endTime < dayStart || span.endTime >= dayStart + DAY_MILLIS) {
				continue;
			}
			for (SleepData data : records) {
				if (data.sleep_time_stamp >= span.startTime && data.sleep_time_stamp <= span.endTime) {
					list.add(data);
				}
			}
		}
		return list;
	}

	/**
	 * Hours of light and deep sleep of each day (day number) in [from, to), from the band's
	 * records; a night counts for the day it ends on.
	 */
	private Map<Long, Double> getSleepHoursByDay(long from, long to) {
		Map<Long, Double> hours = new HashMap<Long, Double>();
		List<HashMap<String, List<SleepTime>>> nights = DataService.getOneDaySleepTimeListByDate(
				getSleepRecords("tb_sleep", from - DAY_MILLIS, to + DAY_MILLIS));
		if (nights == null) {
			return hours;
		}
		for (HashMap<String, List<SleepTime>> night : nights) {
			long end = night.get("datetime").get(0).endTime;
			if (end < from || end >= to) {
				continue;
			}
			long day = Math.floorDiv(end, DAY_MILLIS);
			double sleep = (DataService.totalLightSleep(night) + DataService.totalDeepSleep(night)) / 3600000.0;
			Double before = hours.get(day);
			hours.put(day, before == null ? sleep : before + sleep);
		}
		return hours;
	}

	/**
	 * 一周的睡眠：从 firstDayOfWeek 往前 offset 天起 count 天，每天浅睡加深睡的小时数，标签为星期
	 */
	public List<AllSleepRecordData> getAllSleepRecordDataList(int offset, int count, Date firstDayOfWeek) {
		int[] weekNames = { R.string.reminder_sun, R.string.reminder_mon, R.string.reminder_tues,
				R.string.reminder_wed, R.string.reminder_thu, R.string.reminder_fri, R.string.reminder_sat };
		List<AllSleepRecordData> list = new ArrayList<AllSleepRecordData>();
		long from = getSleepDayStart(firstDayOfWeek) - offset * DAY_MILLIS;
		Map<Long, Double> hours = getSleepHoursByDay(from, from + count * DAY_MILLIS);
		Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		for (int i = 0; i < count; i++) {
			long dayStart = from + i * DAY_MILLIS;
			gmt.setTimeInMillis(dayStart);
			Double sleep = hours.get(Math.floorDiv(dayStart, DAY_MILLIS));
			list.add(new AllSleepRecordData(sleep == null ? 0d : sleep,
					mContext.getString(weekNames[gmt.get(Calendar.DAY_OF_WEEK) - 1])));
		}
		return list;
	}

	/**
	 * 一月的睡眠：从 firstDayOfMonth 往前 offset 天起 days 天，每天浅睡加深睡的小时数，标签为几号
	 */
	public List<AllSleepRecordData> getAllMonthSleepRecordDataList(int offset, int days, Date firstDayOfMonth) {
		List<AllSleepRecordData> list = new ArrayList<AllSleepRecordData>();
		long from = getSleepDayStart(firstDayOfMonth) - offset * DAY_MILLIS;
		Map<Long, Double> hours = getSleepHoursByDay(from, from + days * DAY_MILLIS);
		Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		for (int i = 0; i < days; i++) {
			long dayStart = from + i * DAY_MILLIS;
			gmt.setTimeInMillis(dayStart);
			Double sleep = hours.get(Math.floorDiv(dayStart, DAY_MILLIS));
			list.add(new AllSleepRecordData(sleep == null ? 0d : sleep,
					String.valueOf(gmt.get(Calendar.DAY_OF_MONTH))));
		}
		return list;
	}
}
