/*
 * Application object, made before any activity. On start it publishes the app context and the
 * internal files directory through PublicData, and puts a crash handler in front of the existing
 * default handler. That handler writes the stack trace to logcat and Logger only while
 * mIsCatchException is true, then always passes the exception on, so normal crash handling is
 * kept. The date fields are plain holders with no logic of their own.
 */
package cn.talrolor.zefit2.mykronoz.application;

import android.app.Application;
import android.util.Log;

import apps.utils.Logger;
import apps.utils.PublicData;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;

/**
 * 应用类。保存日、周页面共用的当前日期；设置全局上下文；mIsCatchException 打开时
 * 把未捕获的异常输出到控制台与日志文件，再交给系统原来的处理。
 */
public class GlobalApp extends Application {

	private static final String TAG = "GlobalApp";

	/** HelpActivity 长按版本号与 Logger.LOG_SWITCH 一起切换 */
	public static boolean mIsCatchException = false;

	private Calendar calendar;
	private Date curDate;
	private String curDateStr;

	@Override
	public void onCreate() {
		super.onCreate();
		PublicData.appContext2 = getApplicationContext();
		// Image saves go under the app's private files directory.
		PublicData.SAVE_IMG_PATH = getFilesDir().toString();
		installExceptionHandler();
	}

	private static synchronized void installExceptionHandler() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Skips installing when this handler is already in place, so the crash is never wrapped
		// and logged twice.
		if (current instanceof CatchExceptionHandler) {
			return;
		}
		Thread.setDefaultUncaughtExceptionHandler(new CatchExceptionHandler(current));
	}

	private static class CatchExceptionHandler implements Thread.UncaughtExceptionHandler {

		private final Thread.UncaughtExceptionHandler next;

		CatchExceptionHandler(Thread.UncaughtExceptionHandler next) {
			this.next = next;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			if (mIsCatchException) {
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				Log.e(TAG, "uncaught exception in " + thread.getName() + "\n" + sw);
				Logger.write("uncaught exception in " + thread.getName() + "\n" + sw);
			}
			// A null next means no handler was set before, so nothing follows the logging.
			if (next != null) {
				next.uncaughtException(thread, ex);
			}
		}
	}

	/** 当前查看的日期，没有设过时为 null */
	public Calendar getCalendar() {
		return calendar;
	}

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}

	/** 当前查看的日期，没有设过时为 null */
	public Date getCurDate() {
		return curDate;
	}

	public void setCurDate(Date curDate) {
		this.curDate = curDate;
	}

	/** 当前查看日期的显示文字 */
	public void setCurDateStr(String curDateStr) {
		this.curDateStr = curDateStr;
	}
}
