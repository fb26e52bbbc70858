/*
 * Checks three pieces of app-wide state under Robolectric: what GlobalApp puts into PublicData and
 * keeps as the shared day, the default uncaught-exception handler writing the log file only when
 * two static switches are on, and AppManager closing every activity it holds. Static fields
 * outlive each test in the same JVM, so the handler test puts its switches and the default handler
 * back in a finally block.
 */
package cn.talrolor.zefit2.mykronoz.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import apps.utils.Logger;
import apps.utils.PublicData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class GlobalAppTest {

	@Test
	public void theApplicationSetsTheGlobalContextAndKeepsTheSharedDay() {
		GlobalApp app = (GlobalApp) RuntimeEnvironment.getApplication();
		// Robolectric creates GlobalApp before the test body runs, so its startup code has already
		// stored the instance and its files directory in PublicData.
		assertSame(app, PublicData.appContext2);
		assertEquals(app.getFilesDir().toString(), PublicData.SAVE_IMG_PATH);
		// Both the calendar and the current date start unset; the setter then keeps the very
		// Calendar object passed in, hence assertSame.
		assertNull(app.getCalendar());
		assertNull(app.getCurDate());
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -3);
		app.setCalendar(day);
		app.setCurDate(day.getTime());
		assertSame(day, app.getCalendar());
		assertEquals(day.getTime(), app.getCurDate());
	}

	@Test
	public void uncaughtExceptionsAreWrittenToTheLogOnlyWhenSwitchedOn() {
		// Taken before anything changes, this is the default handler in place at the start; it is
		// called directly instead of by throwing, and the finally block reinstalls it.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), Logger.LOG_FILE_NAME);
		Thread.setDefaultUncaughtExceptionHandler(null);
		try {
			GlobalApp.mIsCatchException = false;
			Logger.LOG_SWITCH = false;
			// With both switches off, the call must leave no log file behind.
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("first"));
			assertTrue(!log.exists());
			GlobalApp.mIsCatchException = true;
			Logger.LOG_SWITCH = true;
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("second"));
			assertTrue(log.exists());
		} finally {
			// These statics keep their values after the test ends, so they are reset here for the
			// tests that follow.
			GlobalApp.mIsCatchException = false;
			Logger.LOG_SWITCH = false;
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void finishAllActivityFinishesEveryStackedScreen() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Activity b = Robolectric.buildActivity(Activity.class).setup().get();
		// The stack is filled directly, so these two activities are the ones finishAllActivity
		// must close; afterwards the stack is empty and getAppManager keeps returning one
		// instance.
		AppManager.activityStack.add(a);
		AppManager.activityStack.add(b);
		AppManager.getAppManager().finishAllActivity();
		assertTrue(a.isFinishing() && b.isFinishing());
		assertTrue(AppManager.activityStack.isEmpty());
		assertSame(AppManager.getAppManager(), AppManager.getAppManager());
	}
}
