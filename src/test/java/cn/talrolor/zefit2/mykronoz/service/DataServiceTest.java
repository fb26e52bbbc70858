/*
 * Checks how DataService turns band sleep records into nights and totals. Records are (type, time)
 * pairs, with 16 opening a night and 17 closing it, and each piece lasts from its own time to the
 * next record's. The first test writes rows straight into tb_sleep and reads them back through
 * DBService, the second feeds lists directly; both fix the zone to Asia/Shanghai and restore it
 * afterwards.
 */
package cn.talrolor.zefit2.mykronoz.service;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import apps.utils.PublicData;
import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.model.AllSleepRecordData;
import cn.talrolor.zefit2.mykronoz.model.SleepData;
import cn.talrolor.zefit2.mykronoz.model.SleepTime;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {

	private static final long MIN = 60 * 1000L;
	// 2024-03-05 00:00, local wall-clock time read as GMT
	private static final long MAR5 = 19787 * 24 * 60 * MIN;

	private TimeZone zone;
	private Context context;

	@Before
	public void setUp() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		context = RuntimeEnvironment.getApplication();
		PublicData.appContext2 = context;
		PublicData.synSport_date_begin = -1;
		PublicData.synSport_date_end = -1;
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Inserts only type and time, using execSQL bind arguments.
	 */
	private static void put(SQLiteDatabase db, long time, int type) {
		db.execSQL("insert into tb_sleep (sleep_type, sleep_time_stamp) values (?, ?)", new Object[] { type, time });
	}

	@Test
	public void nightTotalsFromBandRecords() {
		SQLiteDatabase db = new DBOpenHelper(context).getWritableDatabase();
		// The night before: 23:00 on 3 March to 01:00 on 4 March, two hours of light sleep.
		put(db, MAR5 - 25 * 60 * MIN, 16);
		put(db, MAR5 - 25 * 60 * MIN, 1);
		put(db, MAR5 - 23 * 60 * MIN, 17);
		// 22:00 on 4 March to 06:45 on 5 March.
		long bed = MAR5 - 2 * 60 * MIN;
		put(db, bed, 16);
		put(db, bed, 2); // lies awake 10 min
		put(db, bed + 10 * MIN, 3); // falls asleep in 10 min
		put(db, bed + 20 * MIN, 1); // light 40 min
		put(db, bed + 60 * MIN, 0); // deep 2 h
		put(db, bed + 180 * MIN, 2); // awake 10 min
		put(db, bed + 190 * MIN, 1); // light 110 min
		put(db, bed + 300 * MIN, 0); // deep 2 h
		put(db, bed + 420 * MIN, 1); // light 90 min
		put(db, bed + 510 * MIN, 2); // awake 15 min
		put(db, bed + 525 * MIN, 17);

		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(2024, Calendar.MARCH, 5, 9, 0);
		DBService dbService = new DBService(context);
		List<SleepData> records = dbService.getSleepDataList(day);
		// Asked from 09:00 on 5 March, only the 11 rows of the night ending that morning come
		// back; the three rows of the 3-4 March night are left out.
		assertEquals(11, records.size());

		Map<String, List<SleepTime>> map = DataService.getOneDaySleepTimeListlocal(records);
		// Light 40 + 110 + 90 = 240 min and deep 120 + 120 = 240 min.
		assertEquals(240 * MIN, DataService.totalLightSleep(map));
		assertEquals(240 * MIN, DataService.totalDeepSleep(map));
		// Awake 10 + 10 + 15 = 35 min; totalSleepTime gives the 10 min of the type 3 piece, and
		// EnterSleepTime the 20 min from bed to the first light sleep.
		assertEquals(35 * MIN, DataService.totalAwakeTime(map));
		assertEquals(10 * MIN, DataService.totalSleepTime(map));
		assertEquals(20 * MIN, DataService.EnterSleepTime(map));
		// awakeTimes counts all three awake pieces, awakeTimes2 one fewer.
		assertEquals(3, DataService.awakeTimes(map));
		assertEquals(2, DataService.awakeTimes2(map));
		// The datetime entry spans the whole night, from the 16 record to the 17 record 525
		// minutes later.
		assertEquals(bed, map.get("datetime").get(0).startTime);
		assertEquals(bed + 525 * MIN, map.get("datetime").get(0).endTime);

		// Each night counts for the day it ends on: Monday 4 March and Tuesday 5 March.
		Calendar monday = Calendar.getInstance();
		monday.clear();
		monday.set(2024, Calendar.MARCH, 4);
		List<AllSleepRecordData> week = dbService.getAllSleepRecordDataList(0, 7, monday.getTime());
		// Monday holds the 2 h night that ended at 01:00 on 4 March, Tuesday 8 h from 240 + 240
		// minutes; awake time does not count.
		assertEquals(2d, week.get(0).dsleeps, 1e-9);
		assertEquals(8d, week.get(1).dsleeps, 1e-9);
		assertEquals(context.getString(R.string.reminder_tues), week.get(1).date);
		List<AllSleepRecordData> month = dbService.getAllMonthSleepRecordDataList(0, 31, monday.getTime());
		// The month list starts at 4 March, so index 1 is the 5th.
		assertEquals("5", month.get(1).date);
		assertEquals(8d, month.get(1).dsleeps, 1e-9);
	}

	@Test
	public void recordsSplitIntoNights() {
		List<SleepData> list = new ArrayList<SleepData>();
		// Out of order, no 16 before the first night, an unknown code, a second night cut off
		// without 17: its last piece has no end.
		list.add(new SleepData(1, 1, 100 * MIN));
		list.add(new SleepData(2, 17, 160 * MIN));
		list.add(new SleepData(3, 0, 130 * MIN));
		list.add(new SleepData(4, 9, 140 * MIN));
		list.add(new SleepData(5, 16, 1000 * MIN));
		list.add(new SleepData(6, 1, 1000 * MIN));
		list.add(new SleepData(7, 2, 1030 * MIN));

		// Sorted by time, the first night runs light 100-130 and deep 130-160, so the unknown code
		// 9 at 140 neither ends nor splits a piece; its end comes from the 17 at 160.
		List<HashMap<String, List<SleepTime>>> nights = DataService.getOneDaySleepTimeListByDate(list);
		assertEquals(2, nights.size());
		assertEquals(30 * MIN, DataService.totalLightSleep(nights.get(0)));
		assertEquals(30 * MIN, DataService.totalDeepSleep(nights.get(0)));
		assertEquals(160 * MIN, nights.get(0).get("datetime").get(0).endTime);
		// The second night's awake record at 1030 is the last one, has no end and adds nothing,
		// and that night ends at 1030.
		assertEquals(0, DataService.totalAwakeTime(nights.get(1)));
		assertEquals(1030 * MIN, nights.get(1).get("datetime").get(0).endTime);

		// getOneDaySleepTimeList2 keeps both nights in one map: two datetime entries and light 30
		// + 30 = 60 min, with EnterSleepTime 0 for these records.
		Map<String, List<SleepTime>> day = DataService.getOneDaySleepTimeList2(list);
		assertEquals(2, day.get("datetime").size());
		assertEquals(60 * MIN, DataService.totalLightSleep(day));
		assertEquals(0, DataService.EnterSleepTime(day));
	}
}
