package apps.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Day numbers, minutes of day, day bounds and weeks (TimesrUtils, CommonUtil). */
@RunWith(RobolectricTestRunner.class)
public class DateMathTest {

	private TimeZone savedZone;

	@Before
	public void setUp() {
		savedZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(savedZone);
	}

	private static long utcSeconds(String text) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.parse(text).getTime() / 1000;
	}

	private static Date local(String text) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
	}

	@Test
	public void dayNumbersAndMinutesAreTakenFromTheSecondsAsUtc() throws Exception {
		assertEquals(0, TimesrUtils.getUnixDate(0));
		assertEquals(19792, TimesrUtils.getUnixDate(utcSeconds("2024-03-10 00:00")));
		assertEquals(19792, TimesrUtils.getUnixDate(utcSeconds("2024-03-10 23:59")));
		// a sleep from 23:30 to 06:00 crosses a day (AddSleepActivity)
		assertEquals(1, TimesrUtils.getUnixDate(utcSeconds("2024-03-11 06:00")) - TimesrUtils.getUnixDate(utcSeconds("2024-03-10 23:30")));
		assertEquals(22 * 60 + 30, TimesrUtils.getUnixMins(utcSeconds("2024-03-10 22:30")));
		assertEquals(0, TimesrUtils.getUnixMins(utcSeconds("2024-03-11 00:00")));
	}

	@Test
	public void dayBoundsFollowThePhoneZoneAndLeaveTheCalendarAlone() throws Exception {
		Calendar c = Calendar.getInstance();
		c.setTime(local("2024-03-10 15:45"));
		long morning = local("2024-03-10 00:00").getTime() / 1000;
		assertEquals(morning, TimesrUtils.getTimesMorning(c));
		assertEquals(morning, TimesrUtils.getTimesMorning1(c));
		assertEquals(morning + 86399, TimesrUtils.getTimesLastSec1(c));
		assertEquals(local("2024-03-10 15:45"), c.getTime());
	}

	@Test
	public void weeksRunFromMondayToSunday() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// Wednesday, Monday itself, and a Sunday whose week starts in the year before
		assertEquals("2024-03-04", day.format(CommonUtil.getFirstDayOfWeek(local("2024-03-06 10:00"))));
		assertEquals("2024-03-04", day.format(CommonUtil.getFirstDayOfWeek(local("2024-03-04 00:00"))));
		assertEquals("2016-12-26", day.format(CommonUtil.getFirstDayOfWeek(local("2017-01-01 12:00"))));
		assertEquals("2017-01-01", day.format(CommonUtil.getLastDayOfWeek(CommonUtil.getFirstDayOfWeek(local("2017-01-01 12:00")))));
		assertEquals("2024-03-10", day.format(CommonUtil.getLastDayOfWeek(local("2024-03-04 08:00"))));
	}

	@Test
	public void sameDayComparesThePhoneDayWithTheBandDay() throws Exception {
		// 00:30 on 10 March in Shanghai is still 9 March in UTC
		long localSeconds = local("2024-03-10 00:30").getTime() / 1000;
		assertTrue(CommonUtil.isSameDay(localSeconds, utcSeconds("2024-03-10 07:15")));
		assertFalse(CommonUtil.isSameDay(localSeconds, utcSeconds("2024-03-09 23:00")));
		assertFalse(CommonUtil.isSameDay(localSeconds, utcSeconds("2024-03-11 00:00")));
	}

	@Test
	public void numbersShownOnTheDayPages() {
		assertEquals("3.14", TimesrUtils.getFormatData("3.14159"));
		assertEquals("2.00", TimesrUtils.getFormatData("2"));
		assertEquals(50.0, CommonUtil.roundDouble(100f * 175 / 350f, 2), 0);
		assertEquals(33.33, CommonUtil.roundDouble(100.0 / 3, 2), 0);
		assertEquals(0.01, CommonUtil.roundDouble(0.005, 2), 0);
		assertEquals(6.2137, CommonUtil.KM2Mile(10), 1e-4);
		assertEquals(10, CommonUtil.Mile2KM(CommonUtil.KM2Mile(10)), 1e-9);
	}
}
