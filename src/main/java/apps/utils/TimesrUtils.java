package apps.utils;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * 时间换算。getUnixDate / getUnixMins 按秒数直接换算（UTC 的日与分钟）：调用方传入的
 * 是手环或云端的时间戳，这些时间戳把本地时间当作 UTC 记下（例如 LoginActivity 加上时区偏移，
 * 按 GMT 解析日期）。getLocalUnixDate 与 getTimesMorning 系列按本机时区取日期与某天零点。
 */
public class TimesrUtils {

	private static final int SECONDS_OF_DAY = 24 * 60 * 60;

	/**
	 * 秒数对应的天数（自 1970-01-01 起），例如 1970-01-02 00:00:00 UTC 得 1。
	 * 1970 年前的时间向下取整。
	 */
	public static long getUnixDate(long seconds) {
		return Math.floorDiv(seconds, (long) SECONDS_OF_DAY);
	}

	/**
	 * 本机时间（秒）在本机时区的日期对应的天数（自 1970-01-01 起），例如日期选择器选中的日与今天。
	 */
	public static long getLocalUnixDate(long seconds) {
		long millis = seconds * 1000L;
		return getUnixDate((millis + TimeZone.getDefault().getOffset(millis)) / 1000L);
	}

	/**
	 * 秒数在当天已过的分钟数（0-1439），例如 22:30 得 1350。
	 */
	public static int getUnixMins(long seconds) {
		return (int) (Math.floorMod(seconds, (long) SECONDS_OF_DAY) / 60);
	}

	/**
	 * calendar 所在日本地零点的秒数。calendar 本身不变。
	 */
	public static int getTimesMorning(Calendar calendar) {
		return (int) getTimesMorning1(calendar);
	}

	/**
	 * calendar 所在日本地零点的秒数。calendar 本身不变。
	 */
	public static long getTimesMorning1(Calendar calendar) {
		Calendar cal = (Calendar) calendar.clone();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis() / 1000;
	}

	/**
	 * calendar 所在日本地 23:59:59 的秒数。calendar 本身不变。
	 */
	public static long getTimesLastSec1(Calendar calendar) {
		Calendar cal = (Calendar) calendar.clone();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis() / 1000;
	}

	/**
	 * 数字字符串保留两位小数，例如 "3.14159" 得 "3.14"，"2" 得 "2.00"。
	 * 小数点随本机语言（法语为逗号），调用方解析失败时自己处理。
	 */
	public static String getFormatData(String data) {
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(Double.parseDouble(data));
	}
}
