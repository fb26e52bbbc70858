package cn.talrolor.zefit2.mykronoz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import apps.utils.ConfigHelper;
import cloudserver.CloudServer;
import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.Rig;
import cn.talrolor.zefit2.mykronoz.application.GlobalApp;
import cn.talrolor.zefit2.mykronoz.model.AllRecordData;

/**
 * Steps, distance and calories by day, week and month: MainActivity hosting each page by its
 * dateType, the data the server stand-in holds, previous/next with the future refused, and the
 * moves between the periods (swipes and the period buttons).
 */
@RunWith(RobolectricTestRunner.class)
public class SportsPeriodPagesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private CloudServer server;
	private String userId;
	private long today;
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		server = Rig.server();
		Rig.band("L28W#0001A2B3", "C0:FF:EE:00:00:31", false);
		userId = server.addAccount("ann@example.com", "secret", "Ann");
		ConfigHelper.setCommonSharePref(app, "setting", "CURRENT_USERID_ITEM", userId);
		today = midnight();
	}

	private static long midnight() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	@After
	public void tearDown() {
		server.stop();
		TimeZone.setDefault(zone);
	}

	@Test
	public void stepsByDayWeekAndMonth() throws Exception {
		walk("11", "1234", "500", "17%", 1234, 700, 800, false);
	}

	@Test
	public void distanceByDayWeekAndMonth() throws Exception {
		// today's hours of 0.9, 1.76 and 0.52 km make 3.18 km, not 3.17
		server.addSport(userId, today + 3600 * 1000L + 1000, 0, 0, 1760);
		server.addSport(userId, today + 7200 * 1000L + 1000, 0, 0, 520);
		// one step, 0.75 m, on last week's Monday (Tuesday when today is a Monday)
		int weekIndex = (dayOfWeek(today) + 5) % 7;
		long lastMonday = today + 12 * 3600 * 1000L - (weekIndex + 7) * 24 * 3600 * 1000L;
		long oneStepDay = lastMonday + (weekIndex == 0 ? 24 * 3600 * 1000L : 0);
		server.addSport(userId, oneStepDay, 1, 0, 0.75);
		walk("22", "3.18", "0.4", "63.6%", 3180, 500, 600, true);
		// that day's 0.75 m shows cut as other days are, not as the cut of 7.5E-4
		MainActivity dayPage = open(new Intent(app, MainActivity.class).putExtra("dateType", "2201"));
		pick(dayPage, oneStepDay);
		assertEquals("0.00", text(dayPage, R.id.common_day_tv_left01));
	}

	@Test
	public void caloriesByDayWeekAndMonth() throws Exception {
		walk("33", "60.0", "20.0", "17.14%", 60, 30, 40, false);
	}

	/**
	 * Before today's data reaches the server, the day pages show the totals the last sync with
	 * the band stored (calories in 1/1000 kcal, distance in km); in miles the distance day page
	 * opens even before any distance total was stored.
	 */
	@Test
	public void dayPagesShowTheBandsTotalsForTodayBeforeTheServerHasThem() throws Exception {
		ConfigHelper.setSharePref(app, "setting", "cur_steps_total", 3500);
		ConfigHelper.setSharePref(app, "setting", "cur_calories_total", 75000);
		ConfigHelper.setSharePref(app, "setting", "CALORIES_TYPE_KEY", 1);
		ConfigHelper.setSharePref(app, "setting", "heightunit", "0");

		MainActivity steps = open(new Intent(app, MainActivity.class).putExtra("dateType", "1101"));
		assertEquals("3500", text(steps, R.id.common_day_tv_left01));
		assertEquals("50%", text(steps, R.id.common_day_tv_right01));
		MainActivity calories = open(new Intent(app, MainActivity.class).putExtra("dateType", "3301"));
		assertEquals("75.0", text(calories, R.id.common_day_tv_left01));
		assertEquals("21.43%", text(calories, R.id.common_day_tv_right01));
		MainActivity distance = open(new Intent(app, MainActivity.class).putExtra("dateType", "2201"));
		assertEquals(app.getString(R.string.feetmiles), text(distance, R.id.common_day_tv_left02));
		ConfigHelper.setSharePref(app, "setting", "cur_dis_total1", "2.50");
		ConfigHelper.setSharePref(app, "setting", "heightunit", "1");
		distance = open(new Intent(app, MainActivity.class).putExtra("dateType", "2201"));
		assertEquals("2.50", text(distance, R.id.common_day_tv_left01));
		assertEquals("50.0%", text(distance, R.id.common_day_tv_right01));
	}

	/**
	 * On each page with a date picker (steps, distance, calories and sleep by day, week and month,
	 * the sleep detail and heart rate), in a zone whose days begin before UTC's, the picker refuses
	 * tomorrow and opens a past day (35 days further back on each page, so each page moves off the
	 * day the previous one left shown).
	 */
	@Test
	public void datePickerRefusesTheFutureOnEveryPage() throws Exception {
		TimeZone.setDefault(Rig.eastOfUtc());
		today = midnight();
		long back = today;
		for (String page : new String[]{"1101", "1102", "1103", "2201", "2202", "2203", "3301", "3302", "3303",
				"4401", "4402", "4403", "440101", "0001"}) {
			MainActivity main = open(new Intent(app, MainActivity.class).putExtra("dateType", page));
			String shown = text(main, R.id.textview_bottom);
			ShadowToast.reset();
			pick(main, today + 36 * 3600 * 1000L);
			assertEquals(page, app.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());
			assertEquals(page, shown, text(main, R.id.textview_bottom));
			back -= 35 * 24 * 3600 * 1000L;
			pick(main, back);
			assertNotEquals(page, shown, text(main, R.id.textview_bottom));
		}
	}

	/**
	 * On each day page (steps, distance, calories, sleep, the sleep detail and heart rate), next
	 * goes on to today while the shared calendar holds yesterday at 23:59:59, a later time of day
	 * than now.
	 */
	@Test
	public void nextReachesTodayWhateverTimeOfDayTheCalendarHolds() throws Exception {
		for (String page : new String[]{"1101", "2201", "3301", "4401", "440101", "0001"}) {
			Calendar yesterday = Calendar.getInstance();
			yesterday.setTimeInMillis(today - 1000);
			((GlobalApp) app).setCalendar(yesterday);
			MainActivity main = open(new Intent(app, MainActivity.class).putExtra("dateType", page));
			ShadowToast.reset();
			click(main, R.id.imagebutton_add);
			assertNotEquals(page, app.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());
		}
	}

	private static void pick(MainActivity page, long t) throws InterruptedException {
		page.findViewById(R.id.textview_top).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitReply();
	}

	/**
	 * Today's, yesterday's, last week's and last month's samples on the server; the metric's day
	 * page (code + "01") shows today, goes back a day and forward again and refuses tomorrow; on
	 * last week's Sunday a swipe up opens its week page, which goes on to this week's bar, refuses
	 * the next week and shows the previous one again; a swipe down there asks for the day page;
	 * its month button opens the month page, which refuses the next month and shows the previous
	 * one. The week and month pages give their charts the day page's chart area.
	 */
	private void walk(String metric, String todayValue, String yesterdayValue, String todayPercent,
			double todayBar, double lastWeekBar, double lastMonthBar, boolean dist) throws Exception {
		long day = 24 * 3600 * 1000L;
		server.addSport(userId, today + 1000, 1234, 60, 900);
		server.addSport(userId, today - day / 2, 500, 20, 400);
		server.addSport(userId, today - 7 * day + 1000, 700, 30, 500);
		server.addSport(userId, previousMonth15th(), 800, 40, 600);

		MainActivity dayPage = open(new Intent(app, MainActivity.class).putExtra("dateType", metric + "01"));
		assertEquals(todayValue, text(dayPage, R.id.common_day_tv_left01));
		assertEquals(todayPercent, text(dayPage, R.id.common_day_tv_right01));
		click(dayPage, R.id.imagebutton_sub);
		assertEquals(yesterdayValue, text(dayPage, R.id.common_day_tv_left01));
		assertEquals(weekday(today - day / 2).toUpperCase(), text(dayPage, R.id.textview_top));
		click(dayPage, R.id.imagebutton_add);
		assertEquals(todayValue, text(dayPage, R.id.common_day_tv_left01));
		assertRefused(dayPage, R.id.imagebutton_add);
		assertEquals(app.getString(R.string.today), text(dayPage, R.id.textview_top));

		int weekIndex = (dayOfWeek(today) + 5) % 7;
		pick(dayPage, today + day / 2 - (weekIndex + 1) * day); // last week's Sunday
		MainActivity weekPage = open(swipe(dayPage, 450, 200, metric + "02"));
		int area = dayPage.findViewById(R.id.common_show_layout).getHeight();
		assertEquals(area, weekPage.findViewById(R.id.common_show_layout).getHeight());
		assertEquals(lastWeekBar, bar(chart(weekPage).get(weekIndex), dist), 0.01);
		click(weekPage, R.id.imagebutton_add);
		assertEquals(todayBar, bar(chart(weekPage).get(weekIndex), dist), 0.01);
		assertRefused(weekPage, R.id.imagebutton_add);
		click(weekPage, R.id.imagebutton_sub);
		assertEquals(lastWeekBar, bar(chart(weekPage).get(weekIndex), dist), 0.01);
		swipe(weekPage, 200, 450, metric + "01");

		click(weekPage, R.id.tv_months);
		MainActivity monthPage = open(started(weekPage, metric + "03"));
		assertEquals(area, monthPage.findViewById(R.id.common_show_layout).getHeight());
		assertEquals(todayBar, bar(chart(monthPage).get(dayOfMonth(today) - 1), dist), 0.01);
		assertEquals(new SimpleDateFormat("MMM yyyy", Locale.ENGLISH).format(today), text(monthPage, R.id.textview_bottom));
		assertRefused(monthPage, R.id.imagebutton_add);
		click(monthPage, R.id.imagebutton_sub);
		assertEquals(lastMonthBar, bar(chart(monthPage).get(14), dist), 0.01);
	}

	private static double bar(AllRecordData d, boolean dist) {
		return dist ? d.dist : d.steps;
	}

	private long previousMonth15th() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(today);
		c.set(Calendar.DAY_OF_MONTH, 15);
		c.add(Calendar.MONTH, -1);
		return c.getTimeInMillis() + 12 * 3600 * 1000L;
	}

	private static int dayOfWeek(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		return c.get(Calendar.DAY_OF_WEEK);
	}

	private static int dayOfMonth(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		return c.get(Calendar.DAY_OF_MONTH);
	}

	private static String weekday(long t) {
		return new SimpleDateFormat("EEEE").format(t);
	}

	/** Starts MainActivity as the app does and waits for the page's reply from the server. */
	private static MainActivity open(Intent intent) throws InterruptedException {
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		awaitReply();
		return a;
	}

	private static void awaitReply() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d == null || !d.isShowing()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("no reply from the server");
	}

	private static void click(MainActivity a, int id) throws InterruptedException {
		a.findViewById(id).performClick();
		awaitReply();
	}

	/** Next is refused past today: the toast, and no new request. */
	private void assertRefused(MainActivity a, int id) throws InterruptedException {
		ShadowToast.reset();
		ShadowDialog.reset();
		click(a, id);
		assertEquals(app.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A vertical swipe from y1 to y2; returns the MainActivity it starts, with its dateType. */
	private static Intent swipe(MainActivity a, float y1, float y2, String dateType) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y1, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, y2, 0));
		return started(a, dateType);
	}

	private static Intent started(MainActivity a, String dateType) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(dateType, next.getStringExtra("dateType"));
		return next;
	}

	/** The bars the page gave its week or month chart. */
	@SuppressWarnings("unchecked")
	private static List<AllRecordData> chart(MainActivity a) throws Exception {
		Field f = a.fragments.get(0).getClass().getDeclaredField("mDatas");
		f.setAccessible(true);
		return (List<AllRecordData>) f.get(a.fragments.get(0));
	}
}
