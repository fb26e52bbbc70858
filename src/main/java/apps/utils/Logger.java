package apps.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志工具。LOG_SWITCH 关闭时 d/i/w/e 不输出；HelpActivity 长按版本号切换它。
 * writeLog 与 write 在开关打开时还把日志追加到应用文件目录下的 LOG_FILE_NAME。
 */
public class Logger {

	public static boolean LOG_SWITCH = false;

	public static final String LOG_FILE_NAME = "log.txt";

	public static void d(String tag, String msg) {
		if (LOG_SWITCH) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (LOG_SWITCH) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (LOG_SWITCH) {
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (LOG_SWITCH) {
			Log.e(tag, msg);
		}
	}

	/**
	 * 输出到控制台并写入日志文件
	 */
	public static void writeLog(String tag, String msg) {
		if (LOG_SWITCH) {
			Log.i(tag, msg);
			write(tag + ": " + msg);
		}
	}

	/**
	 * 追加一行到日志文件，行首为时间。没有应用上下文时不写。
	 */
	public static synchronized void write(String msg) {
		if (!LOG_SWITCH) {
			return;
		}
		Context context = PublicData.appContext2;
		if (context == null) {
			return;
		}
		FileWriter writer = null;
		try {
			writer = new FileWriter(new File(context.getFilesDir(), LOG_FILE_NAME), true);
			writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + msg + "\n");
		} catch (IOException e) {
			Log.e("Logger", "write log failed: " + e.getMessage());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
