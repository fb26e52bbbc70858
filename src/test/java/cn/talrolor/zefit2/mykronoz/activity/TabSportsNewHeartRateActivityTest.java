/*
 * Robolectric test of the heart-rate day view in MainActivity, fed by a CloudServer from Rig with
 * three readings for yesterday and one for today. The server replies on a worker thread, so
 * waitForReadings alternates idling the main looper with short sleeps and reads the chart's
 * private lists by reflection. The test checks that a reading that arrives before the first layout
 * survives it, that going back a day shows three points, and that taps pick the nearest reading
 * once the chart is drawn. It also checks that the date picker, a download broadcast and a pause
 * and resume each reload only the picked day.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

import apps.utils.ConfigHelper;
import cloudserver.CloudServer;
import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.Rig;
import cn.talrolor.zefit2.mykronoz.UI.HeartRateChartView;

@RunWith(RobolectricTestRunner.class)
public class TabSportsNewHeartRateActivityTest {
	/**
	 * Set inside the test and stopped by stop() after it.
	 */
	private CloudServer server;

	@After
	public void stop() {
		server.stop();
	}

	/** Runs the main looper until the chart holds n readings (the reply comes on a worker thread). */
	private static void waitForReadings(HeartRateChartView chart, int n) throws InterruptedException {
		// At most 500 rounds of about 10 ms, roughly five seconds; if the count is never reached
		// it returns quietly and the caller's assert fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// heartRateDatas is the chart's private list of loaded readings.
			List<?> data = ReflectionHelpers.getField(chart, "heartRateDatas");
			if (data.size() == n)
				return;
			Thread.sleep(10);
		}
	}

	@Test
	public void yesterdaysHeartRateIsDrawnAndATapShowsTheReading() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		server = Rig.server();
		String userId = server.addAccount("pulse@example.com", "secret1", "Pulse");
		ConfigHelper.setSharePref(app, "setting", "CURRENT_USERID_ITEM", userId);
		// The minimum bpm setting supplies the 50 in the "50-180" range text checked below.
		ConfigHelper.setSharePref(app, "setting", "HEART_RATE_MIN_BPM", 50);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -1);
		// Each pair is hour of day and bpm: 8:00 at 72, 12:00 at 95, 18:00 at 130.
		int[][] readings = {{8, 72}, {12, 95}, {18, 130}};
		for (int[] r : readings) {
			day.set(Calendar.HOUR_OF_DAY, r[0]);
			day.set(Calendar.MINUTE, 0);
			server.addHeartRate(userId, day.getTimeInMillis(), r[1]);
		}

		// Today's single reading, 60 bpm at midnight, is the one the first load must show.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		server.addHeartRate(userId, today.getTimeInMillis(), 60);

		// today's reading, answered before the chart's first layout, stays once it is laid out
		Intent intent = new Intent(app, MainActivity.class).putExtra("dateType", "0001");
		// The activity is resumed but not yet visible, so the chart has no layout when the first
		// reply arrives; visible() below lays it out afterwards.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent)
				.create().start().postCreate(null).resume();
		MainActivity main = controller.get();
		HeartRateChartView chart = (HeartRateChartView) main.findViewById(R.id.heartRateChart);
		waitForReadings(chart, 1);
		controller.visible();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((List<?>) ReflectionHelpers.getField(chart, "heartRateDatas")).size());
		TextView range = (TextView) main.findViewById(R.id.common_day_tv_right01);
		assertEquals("50-180", range.getText().toString());
		// The back button moves the page to yesterday, whose three readings are then loaded.
		main.findViewById(R.id.imagebutton_sub).performClick(); // the day before
		waitForReadings(chart, 3);
		// pointList holds one drawn point per reading.
		assertEquals(3, ((List<?>) ReflectionHelpers.getField(chart, "pointList")).size());

		// a tap in the middle of the whole day picks the noon reading, shown once the chart is drawn
		long t = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, chart.getWidth() / 2f, 10, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, chart.getWidth() / 2f, 10, 0));
		chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals("095", ((TextView) main.findViewById(R.id.common_day_tv_left01)).getText().toString());
		// so does a tap near 8:00, the day's first reading
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, chart.getWidth() / 3f, 10, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, chart.getWidth() / 3f, 10, 0));
		chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals("072", ((TextView) main.findViewById(R.id.common_day_tv_left01)).getText().toString());

		// the date picker shows the picked day only, and so does the reload after a download
		main.findViewById(R.id.textview_top).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Today is picked, so only its midnight reading is expected after the reload.
		picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForReadings(chart, 1);
		assertEquals(1, ((List<?>) ReflectionHelpers.getField(chart, "heartRateDatas")).size());
		// A second reading for today, one second later, is picked up only through the
		// download-complete broadcast, taking the count from 1 to 2.
		server.addHeartRate(userId, today.getTimeInMillis() + 1000, 65);
		app.sendBroadcast(new Intent("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_OK"));
		waitForReadings(chart, 2);
		assertEquals(2, ((List<?>) ReflectionHelpers.getField(chart, "heartRateDatas")).size());
		// and so does a return to the page
		server.addHeartRate(userId, today.getTimeInMillis() + 2000, 70);
		// Pausing and resuming reloads the day, taking the count from 2 to 3.
		controller.pause().resume();
		waitForReadings(chart, 3);
		assertEquals(3, ((List<?>) ReflectionHelpers.getField(chart, "heartRateDatas")).size());
	}
}
