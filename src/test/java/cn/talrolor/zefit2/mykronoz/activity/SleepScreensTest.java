/*
 * Tests the sleep pages MainActivity shows by dateType (4401 day, 440101 detail, 4402 week, 4403
 * month, 4404 add sleep) and StartSleepActivity's sleep mode. They run against a CloudServer
 * holding nights built here. Times use todayStamp, local midnight read as GMT, so stored records
 * and expected values match the hours on screen. signIn creates the account and an 8-hour target
 * before each test. stop ends the server and restores the default zone. Replies arrive off the
 * main thread, so helpers poll the main looper in 10 ms steps.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;

import apps.utils.ConfigHelper;
import band.BandStandIn;
import cloudserver.CloudServer;
import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.Rig;
import cn.talrolor.zefit2.mykronoz.service.BluetoothLeService;
import kankan.wheel.widget.WheelView;

/** The sleep pages MainActivity hosts by dateType, reading a night the server stand-in holds. */
@RunWith(RobolectricTestRunner.class)
public class SleepScreensTest {
	/**
	 * Milliseconds in a minute; the offsets below are written in minutes.
	 */
	private static final long MIN = 60000L;
	private CloudServer server;
	private String userId;
	private Application app;
	/**
	 * Captured when the test object is built, so stop can undo the zone change made in
	 * addSleepUploadsThePickedNight.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void signIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = Rig.server();
		userId = server.addAccount("sleeper@example.com", "secret1", "Sleeper");
		ConfigHelper.setSharePref(app, "setting", "CURRENT_USERID_ITEM", userId);
		// The 8-hour target gives the goal percentages: 435 of 480 min is 90.6%, shown as 91%; 530
		// of 480 is 110.4%, shown as 110%.
		ConfigHelper.setSharePref(app, "setting", "total_target_sleep_key", 8);
	}

	@After
	public void stop() {
		server.stop();
		TimeZone.setDefault(zone);
	}

	/** Today's midnight in the app's stamps: local wall-clock time read as GMT. */
	private static long todayStamp() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Adding the zone offset turns the local midnight instant into one whose GMT fields read
		// 00:00; at UTC+2, 22:00 GMT yesterday becomes 00:00 GMT today.
		return c.getTimeInMillis() + TimeZone.getDefault().getOffset(c.getTimeInMillis());
	}

	/**
	 * A night ending at 07:00 today: bed 23:00, falling asleep 23:15, light 23:30, deep 01:30, awake
	 * 04:00, light 04:15, up 07:00: light 4 h 45, deep 2 h 30, awake 15 min once.
	 */
	private void storeNight() throws Exception {
		long t = todayStamp();
		// Offsets from midnight in minutes: -60 is 23:00, -45 23:15, -30 23:30, +90 01:30, +240
		// 04:00, +255 04:15, +420 07:00.
		long[] at = {t - 60 * MIN, t - 45 * MIN, t - 30 * MIN, t + 90 * MIN, t + 240 * MIN, t + 255 * MIN, t + 420 * MIN};
		int[] status = {16, 3, 1, 0, 2, 1, 17};
		JSONArray details = new JSONArray();
		for (int i = 0; i < at.length; i++)
			details.put(new JSONObject().put("startTime", at[i]).put("status", status[i]));
		// totalDuration 465 is the four durations summed (15 + 285 + 150 + 15), 15 less than the
		// 480 min from at[0] to at[6].
		server.addSleepRecord(userId, new JSONObject().put("startTime", at[0]).put("endTime", at[6])
				.put("sleepDuration", 15).put("lightDuration", 285).put("deepDuration", 150).put("awakeDuration", 15)
				.put("totalDuration", 465).put("awakeCount", 1).put("details", details).toString());
	}

	/**
	 * Doesn't wait for the server; callers follow it with waitForText or bars.
	 */
	private static MainActivity open(String dateType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("dateType", dateType);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** Runs the main looper until the text of view id reads as expected (the reply comes on a worker thread). */
	private static void waitForText(Activity main, int id, String expected) throws InterruptedException {
		// Gives up silently after 500 tries (about 5 s); the assertion that follows then reports
		// the mismatch.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (expected.equals(text(main, id)))
				return;
			Thread.sleep(10);
		}
	}

	private static String text(Activity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString().trim();
	}

	@Test
	public void sleepDayShowsTheNightEndingToday() throws Exception {
		storeNight();
		MainActivity main = open("4401");
		// Hours slept is light plus deep: 285 + 150 = 435 min, i.e. 7 h 15.
		waitForText(main, R.id.textview_slept_hours, "7");
		assertEquals("7", text(main, R.id.textview_slept_hours));
		assertEquals("15", text(main, R.id.textview_slept_mins));
		assertEquals("91%", text(main, R.id.textview_sleep_goal));
		assertEquals("23:00", text(main, R.id.sleep_bedtime));
		assertEquals("07:00", text(main, R.id.sleep_wakeuptime));
		assertEquals(View.VISIBLE, main.findViewById(R.id.sleeptime2_layout).getVisibility());
		View chart = ((ViewGroup) main.findViewById(R.id.sleep_layout)).getChildAt(0);
		// The chart filling its parent's full height shows the hour labels under the bars are not
		// cut off.
		assertEquals(chart.getHeight(), ((View) chart.getParent()).getHeight()); // hours under the bars not cut off
	}

	@Test
	public void sleepDetailShowsTheDaysTotals() throws Exception {
		storeNight();
		// and a nap of 95 min deep sleep: the day's deep 245 min comes back as 4.0833.. h
		server.addSleepRecord(userId, new JSONObject().put("startTime", todayStamp() + 780 * MIN)
				.put("endTime", todayStamp() + 875 * MIN).put("deepDuration", 95).put("totalDuration", 95).toString());
		// With the nap, deep is 150 + 95 = 245 min (4 h 5), slept is 285 + 245 = 530 min (8 h 50),
		// and bed time is 465 + 95 = 560 min (9 h 20).
		MainActivity main = open("440101");
		waitForText(main, R.id.textview_light_sleep_h, "4");
		assertEquals("4", text(main, R.id.textview_light_sleep_h));
		assertEquals("45", text(main, R.id.textview_light_sleep_m));
		assertEquals("4", text(main, R.id.textview_deep_sleep_h));
		assertEquals("5", text(main, R.id.textview_deep_sleep_m));
		assertEquals("8", text(main, R.id.textview_slept_hours));
		assertEquals("50", text(main, R.id.textview_slept_mins));
		assertEquals("110%", text(main, R.id.textview_sleep_goal));
		assertEquals("1", text(main, R.id.textview_awake_times_h));
		// the server's day totals: awake counts the 15 min awake and the 15 min falling asleep
		assertEquals("30", text(main, R.id.textview_awake_time_m));
		assertEquals("15", text(main, R.id.textview_sleep_time_m));
		assertEquals("9", text(main, R.id.textview_total_bed_time_h));
		assertEquals("20", text(main, R.id.textview_total_bed_time_m));
	}

	/** The bars of the week or month chart, once drawn from the server's totals. */
	private static float[] bars(MainActivity main) throws InterruptedException {
		ViewGroup chart = (ViewGroup) main.findViewById(R.id.common_show_layout);
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (chart.getChildCount() > 0) {
				// mValues is read by reflection; polling goes on until some bar is positive, so a
				// chart drawn before the reply isn't taken.
				float[] values = ReflectionHelpers.getField(chart.getChildAt(0), "mValues");
				for (float v : values)
					if (v > 0)
						return values;
			}
			Thread.sleep(10);
		}
		// On timeout the empty array makes the callers' length checks fail.
		return new float[0];
	}

	@Test
	public void sleepWeekBarsTodaysWeekdayWithTheHoursSlept() throws Exception {
		storeNight();
		MainActivity main = open("4402");
		float[] week = bars(main);
		assertEquals(7, week.length);
		// DAY_OF_WEEK runs Sunday 1 to Saturday 7; (d + 5) % 7 puts Monday at 0 and Sunday at 6,
		// e.g. Monday 2 gives 0 and Sunday 1 gives 6.
		int monday0 = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
		for (int i = 0; i < 7; i++)
			assertEquals(i == monday0 ? 7.25f : 0f, week[i], 0.001f);
		assertEquals("8", text(main, R.id.common_weekAndMonth_tv_center02));
	}

	@Test
	public void sleepMonthBarsTodayWithTheHoursSlept() throws Exception {
		storeNight();
		MainActivity main = open("4403");
		float[] month = bars(main);
		Calendar today = Calendar.getInstance();
		// One bar per day of this month; index i is day i + 1.
		assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), month.length);
		for (int i = 0; i < month.length; i++)
			assertEquals(i + 1 == today.get(Calendar.DAY_OF_MONTH) ? 7.25f : 0f, month[i], 0.001f);
	}

	/** Drags the wheel of the shown picker (1 day, 2 hour, 3 minute) one row up, to its next item. */
	private static void dragOneRowUp(PopupWindow picker, int wheelId) {
		WheelView wheel = (WheelView) picker.getContentView().findViewById(wheelId);
		// Uses the first row's height when laid out, else 40 dp in pixels.
		float row = wheel.getChildCount() > 0 && wheel.getChildAt(0).getHeight() > 0 ? wheel.getChildAt(0).getHeight()
				: 40 * wheel.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
		// The drag covers 0.7 of a row upward from y 200, and the release is at the same point.
		wheel.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 200 - row * 0.7f, 0));
		wheel.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 200 - row * 0.7f, 0));
	}

	@Test
	public void addSleepUploadsThePickedNight() throws Exception {
		// a zone on summer time now, whose raw offset is an hour short of its offset
		TimeZone.setDefault(TimeZone.getTimeZone(TimeZone.getTimeZone("Australia/Sydney").inDaylightTime(new Date()) ? "Australia/Sydney" : "Europe/Berlin"));
		MainActivity main = open("4404");
		// The page opens with a 22:30 bedtime.
		assertEquals("22", text(main, R.id.text_bedtime_hour));
		assertEquals("30", text(main, R.id.text_bedtime_min));
		main.findViewById(R.id.layout_bedtime).performClick();
		PopupWindow picker = shadowOf(app).getLatestPopupWindow();
		// Wheel 2 is the hour, moving 22 to 23.
		dragOneRowUp(picker, 2);
		picker.getContentView().findViewById(R.id.WheelSave).performClick();
		assertEquals("23", text(main, R.id.text_bedtime_hour));
		assertEquals(23, ConfigHelper.getSharePref(app, "setting", "ADDSLEEP_BEDTIME_HOUR", 2));

		main.findViewById(R.id.tv_right).performClick();
		// Polls until the upload's toast appears, up to about 5 s.
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(main.getString(R.string.success), ShadowToast.getTextOfLatestToast());

		// 23:30 yesterday is 30 min before midnight and 07:30 today is 450 min after, 480 min in
		// all; deep runs from bed + 6 min to awake, 474 min.
		long bed = todayStamp() - 30 * MIN, awake = todayStamp() + 450 * MIN; // 23:30 yesterday, 07:30 today
		// The query window is today's midnight to the next, 1440 min later.
		JSONArray nights = get("/appscomm/api/sleep/record?personId=" + userId + "&startTime=" + todayStamp()
				+ "&endTime=" + (todayStamp() + 1440 * MIN)).getJSONArray("data");
		assertEquals(1, nights.length());
		JSONObject night = nights.getJSONObject(0);
		assertEquals(bed, night.getLong("startTime"));
		assertEquals(awake, night.getLong("endTime"));
		assertEquals(480, night.getInt("totalDuration"));
		assertEquals(474, night.getInt("deepDuration"));
		JSONArray details = night.getJSONArray("details");
		int[] status = {16, 3, 1, 0, 17};
		long[] at = {bed, bed, bed + 3 * MIN, bed + 6 * MIN, awake};
		for (int i = 0; i < status.length; i++) {
			assertEquals(status[i], details.getJSONObject(i).getInt("status"));
			assertEquals(at[i], details.getJSONObject(i).getLong("startTime"));
		}
	}

	private JSONObject get(String path) throws Exception {
		try (InputStream in = new URL(server.getUrl() + path).openStream()) {
			// The \A delimiter makes the whole body one token.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	/**
	 * Takes ints so bytes such as 0x8f can be written without casts.
	 */
	private static byte[] frame(int... bytes) {
		byte[] f = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			f[i] = (byte) bytes[i];
		return f;
	}

	@Test
	public void sleepModeStartsAndEndsOnTheBand() throws Exception {
		// Starts from a disconnected state, so the service has to reach the band created next.
		BluetoothLeService.isConnected = false;
		BandStandIn band = Rig.band("L28W#0001A2B3", "C0:FF:EE:00:00:44", true);
		MainActivity main = open("4401");
		main.findViewById(R.id.btn_sleep_set).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.sleepWheelStart).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(StartSleepActivity.class.getName(), started.getComponent().getClassName());

		StartSleepActivity screen = Robolectric.buildActivity(StartSleepActivity.class, started).setup().get();
		// Three seconds of idling let the start command reach the band and the waiting dialog
		// close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Starting writes a 0x36 frame with 0x20; waking (below) writes 0x40.
		assertArrayEquals(frame(0x6e, 0x01, 0x36, 0x20, 0, 0, 0, 0x8f), band.getLastFrame(0x36));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A start time stays stored while sleep mode is on; waking resets it to 0.
		assertTrue((Long) ConfigHelper.getSharePref(app, "setting", "LAST_SLEEP_TIME_KEY", 3) > 0);
		// the time asleep so far, counted every 2 s once the band is in sleep mode
		waitForText(screen, R.id.sleep_hour, "0");
		assertEquals("0", ((TextView) screen.findViewById(R.id.sleep_min)).getText().toString());

		ArrayList<View> awake = new ArrayList<View>();
		// The awake button is found by its text.
		screen.getWindow().getDecorView().findViewsWithText(awake, screen.getString(R.string.res_awake), View.FIND_VIEWS_WITH_TEXT);
		awake.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertArrayEquals(frame(0x6e, 0x01, 0x36, 0x40, 0, 0, 0, 0x8f), band.getLastFrame(0x36));
		assertEquals(0, ConfigHelper.getSharePref(app, "setting", "LAST_SLEEP_TIME_KEY", 2));
		// The screen finishes within a further 4 s after waking.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void sleepDayStepsBackAndForthButNotPastToday() throws Exception {
		storeNight();
		MainActivity main = open("4401");
		waitForText(main, R.id.textview_slept_hours, "7");
		// Yesterday has no record: 0 h, 0% and the second time row hidden.
		main.findViewById(R.id.imagebutton_sub).performClick(); // yesterday: no night
		waitForText(main, R.id.textview_slept_hours, "0");
		assertEquals("0%", text(main, R.id.textview_sleep_goal));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.sleeptime2_layout).getVisibility());
		main.findViewById(R.id.imagebutton_add).performClick(); // today again
		waitForText(main, R.id.textview_slept_hours, "7");
		assertEquals("91%", text(main, R.id.textview_sleep_goal));
		assertEquals(main.getString(R.string.today), text(main, R.id.textview_top));

		ShadowToast.reset();
		// The page refuses to step past today and keeps today's data.
		main.findViewById(R.id.imagebutton_add).performClick(); // tomorrow: refused
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.today), text(main, R.id.textview_top));
		assertEquals("7", text(main, R.id.textview_slept_hours));
	}

	@Test
	public void addSleepRefusesAWakeTimeBeforeBedtime() throws Exception {
		MainActivity main = open("4404");
		main.findViewById(R.id.layout_bedtime).performClick();
		PopupWindow picker = shadowOf(app).getLatestPopupWindow();
		// Wheel 1 is the day: bedtime moves from yesterday to today, now after the 07:30 wake
		// time.
		dragOneRowUp(picker, 1); // bedtime 22:30 today, wake 07:30 today
		picker.getContentView().findViewById(R.id.WheelSave).performClick();
		assertEquals(main.getString(R.string.today1), text(main, R.id.text_bedtime_day));
		main.findViewById(R.id.tv_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The upload is refused with sleep_time_err.
		assertEquals(main.getString(R.string.sleep_time_err), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sleepModeNotAnsweredFailsAndClosesTheScreen() throws Exception {
		BluetoothLeService.isConnected = false;
		// The band refuses connections, so sleep mode is never answered.
		Rig.band("L28W#0001A2B3", "C0:FF:EE:00:00:45", true).setAcceptConnections(false);
		StartSleepActivity screen = Robolectric.buildActivity(StartSleepActivity.class).setup().get();
		// Sixteen seconds of idling passes the screen's wait, so the failure dialog is showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.setting_failed), shadowOf(failed).getMessage().toString());
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the failure dialog closes the screen.
		assertTrue(screen.isFinishing());
	}
}
