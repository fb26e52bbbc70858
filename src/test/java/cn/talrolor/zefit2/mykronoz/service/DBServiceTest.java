/*
 * Checks DBService's hourly sports cache, DBService2's per-day totals and the DataService helpers
 * that read them, with the default zone fixed to Asia/Shanghai so local days come out the same on
 * every machine. getCacheDataByHours reports a status through a one-element int array: 0 when the
 * asked days lie inside PublicData.synSport_date_begin to synSport_date_end, 2000 when they start
 * before it or no range is set. setUp clears that range to -1 before each test and tearDown
 * restores the zone.
 */
package cn.talrolor.zefit2.mykronoz.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;
import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.model.AllRecordData;
import cn.talrolor.zefit2.mykronoz.model.SportDataCache;
import cn.talrolor.zefit2.mykronoz.model.SportsEveryDate;

@RunWith(RobolectricTestRunner.class)
public class DBServiceTest {

	private TimeZone zone;
	private Context context;
	// 2024-03-05 (a Tuesday) as the sports cache numbers days
	private static final long MAR5 = 19787;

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
	 * Month is 1-based here; 15:30 keeps the moment well away from midnight, so start-of-day
	 * helpers land on the intended day.
	 */
	private static Calendar localDay(int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(2024, month - 1, day, 15, 30);
		return cal;
	}

	@Test
	public void sportsCacheByHourAndByDay() {
		DBService dbService = new DBService(context);
		List<SportDataCache> list = new ArrayList<SportDataCache>();
		list.add(new SportDataCache(MAR5, 8, 100, 5, 80f));
		list.add(new SportDataCache(MAR5, 9, 200, 9, 150f));
		list.add(new SportDataCache(MAR5 + 1, 10, 50, 2, 40f));
		// Rows for 5 and 6 March are saved, then the downloaded range is set to 1-6 March (MAR5 -
		// 4 to MAR5 + 1), which makes the hourly query below report 0.
		dbService.upDateSportsCacheData(list, "2024-03-05", "2024-03-06");
		PublicData.synSport_date_begin = MAR5 - 4;
		PublicData.synSport_date_end = MAR5 + 1;

		int[] re = { -1 };
		List<SportDataCache> hours = dbService.getCacheDataByHours("2024-03-05", "2024-03-05", re);
		assertEquals(0, re[0]);
		// Rows for 5 March come back by hour in order, 8 then 9.
		assertEquals(2, hours.size());
		assertEquals(9, hours.get(1).sportDataHour);
		assertEquals(200, hours.get(1).sportDataSteps);

		List<SportDataCache> days = dbService.getCacheDataByDay("2024-03-05", "2024-03-06", re);
		assertEquals(2, days.size());
		assertEquals(MAR5, days.get(0).sportDataDate);
		// Per-day sums for 5 March: steps 100 + 200 = 300, cal 5 + 9 = 14, distance 80 + 150 =
		// 230.
		assertEquals(300, days.get(0).sportDataSteps);
		assertEquals(14, days.get(0).sportDataCal);
		assertEquals(230f, days.get(0).sportDataDis, 0.01f);

		// The day record's local date picks the hours.
		SportsEveryDate everyDate = new SportsEveryDate();
		everyDate.date_time_stamp = TimesrUtils.getTimesMorning(localDay(3, 5));
		// Each of the 24 slots holds that hour's steps for the day of date_time_stamp: 100 at 8,
		// 200 at 9 and nothing else, 300 in all.
		int[] steps = DataService.get24HourSportsData2(everyDate);
		assertEquals(100, steps[8]);
		assertEquals(200, steps[9]);
		assertEquals(300, Arrays.stream(steps).sum());
		// Distance is scaled: the 150 stored for hour 9 reads as 0.15, that is divided by 1000.
		assertEquals(0.15f, DataService.get24HourSportsData2_Distance(everyDate)[9], 0.001f);

		// Days before the downloaded range report 2000.
		dbService.getCacheDataByHours("2024-02-20", "2024-03-05", re);
		// 20 February lies before the 1 March start of the range, so the status is 2000.
		assertEquals(2000, re[0]);

		// Saving a range again replaces that range only.
		list.clear();
		list.add(new SportDataCache(MAR5, 7, 30, 1, 20f));
		// Only 5 March is rewritten: hours 8 and 9 give way to hour 7, while the 6 March row saved
		// earlier survives.
		dbService.upDateSportsCacheData(list, "2024-03-05", "2024-03-05");
		hours = dbService.getCacheDataByHours("2024-03-05", "2024-03-06", re);
		assertEquals(2, hours.size());
		assertEquals(7, hours.get(0).sportDataHour);
		assertEquals(MAR5 + 1, hours.get(1).sportDataDate);

		dbService.delSportsCacheData("2024-03-06", "2024-03-06");
		assertEquals(1, dbService.getCacheDataByDay("2024-03-01", "2024-03-31", re).size());
		dbService.delAllSportsCacheData();
		// Deleting everything also resets the downloaded range to -1.
		assertEquals(-1, PublicData.synSport_date_begin);
		assertTrue(dbService.getCacheDataByDay("2024-03-01", "2024-03-31", re).isEmpty());
	}

	@Test
	public void everyDateSavedAndListed() {
		DBService2 dbService2 = new DBService2(context);
		SportsEveryDate mData = new SportsEveryDate();
		// date_time_stamp is the start of local 5 March; saving the same stamp again replaces the
		// row rather than adding one.
		mData.date_time_stamp = TimesrUtils.getTimesMorning(localDay(3, 5));
		mData.date_steps = 4000;
		mData.date_cal = 120;
		dbService2.saveSportsEveryDate(mData);
		// A later sync of the same day replaces the row.
		mData.date_steps = 5200;
		mData.date_cal = 150;
		dbService2.saveSportsEveryDate(mData);

		SportsEveryDate read = dbService2.getSportsEveryDate(localDay(3, 5));
		assertEquals(5200, read.date_steps);
		assertEquals(150, read.date_cal);
		assertNull(dbService2.getSportsEveryDate(localDay(3, 4)));

		// A week from Monday 4 March with offset 0: index 0 is Monday with no row, index 1 is
		// Tuesday, labelled with the reminder_tues string.
		List<AllRecordData> week = dbService2.getAllRecordDataList2(0, 7, localDay(3, 4).getTime());
		assertEquals(7, week.size());
		assertEquals(context.getString(R.string.reminder_tues), week.get(1).date);
		assertEquals(5200, week.get(1).steps);
		assertEquals(0, week.get(0).steps);
		// The calories variant fills the steps field with date_cal.
		assertEquals(150, dbService2.getAllRecordDataList2_Calories(0, 7, localDay(3, 4).getTime()).get(1).steps);
		// The week before holds nothing.
		assertEquals(0, dbService2.getAllRecordDataList2(7, 7, localDay(3, 4).getTime()).get(1).steps);

		// A 31-day list from 1 March labels entries by day of month, so index 4 is "5".
		List<AllRecordData> month = dbService2.getAllRecordDataList(31, localDay(3, 1).getTime());
		assertEquals("5", month.get(4).date);
		assertEquals(5200, month.get(4).steps);
		assertEquals(150, dbService2.getAllRecordDataList_Calories(31, localDay(3, 1).getTime()).get(4).steps);
	}

	@Test
	public void emptyDay() {
		DBService dbService = new DBService(context);
		int[] re = { -1 };
		// With no range downloaded the hourly cache reports 2000 even for an empty result, while
		// the sleep cache reports 0.
		assertTrue(dbService.getCacheDataByHours("2024-03-05", "2024-03-05", re).isEmpty());
		assertEquals(2000, re[0]);
		assertTrue(dbService.getSleepCacheDataList("2024-03-04", "2024-03-05", re).isEmpty());
		assertEquals(0, re[0]);
		assertTrue(dbService.getSleepDataList(localDay(3, 5)).isEmpty());
		// No records give a null map, and the totals treat a null map as zero.
		assertNull(DataService.getOneDaySleepTimeListlocal(dbService.getSleepDataList(localDay(3, 5))));
		assertNull(DataService.getOneDaySleepTimeListByDate2(new ArrayList<>()));
		assertEquals(0, DataService.totalLightSleep(null) + DataService.totalAwakeTime(null) + DataService.awakeTimes(null));
		// A null day yields 24 zero slots rather than null.
		assertArrayEquals(new int[24], DataService.get24HourSportsData2(null));
		assertNull(new DBService2(context).getSportsEveryDate(localDay(3, 5)));
		// An empty week still yields an entry for Tuesday, with zero sleep.
		assertEquals(0d, dbService.getAllSleepRecordDataList(0, 7, localDay(3, 4).getTime()).get(1).dsleeps, 0d);
	}
}
