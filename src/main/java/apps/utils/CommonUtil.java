package apps.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.model.SleepTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 公共方法：单位换算、日期与周、睡眠数据合并、预设睡眠时段、同步日期范围、分享截图等。
 */
public class CommonUtil {

	private static final String TAG = "CommonUtil";

	/** 1 千米 = 0.6213712 英里 */
	private static final double MILES_PER_KM = 0.6213712;

	/** 分享截图的 FileProvider 名称后缀（见 AndroidManifest.xml） */
	public static final String SHARE_PROVIDER_SUFFIX = ".fileprovider";

	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("^[A-Za-z0-9_.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * 千米转英里
	 */
	public static double KM2Mile(double km) {
		return km * MILES_PER_KM;
	}

	/**
	 * 英里转千米
	 */
	public static double Mile2KM(double mile) {
		return mile / MILES_PER_KM;
	}

	/**
	 * 四舍五入保留 scale 位小数，例如 (49.995, 2) 得 50.0。
	 */
	public static double roundDouble(double value, int scale) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return new BigDecimal(Double.toString(value)).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * 32 位小写十六进制的 MD5
	 */
	public static String MD5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 邮箱格式是否正确
	 */
	public static boolean emailFormat(String email) {
		return email != null && EMAIL_PATTERN.matcher(email).matches();
	}

	/**
	 * 日期格式化为 "yyyy-MM-dd"
	 */
	public static String formatDate1(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * date 所在周（周一到周日）的周一，时分秒不变。
	 */
	public static Date getFirstDayOfWeek(Date date) {
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setTime(date);
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return c.getTime();
	}

	/**
	 * date 所在周（周一到周日）的周日，时分秒不变。
	 */
	public static Date getLastDayOfWeek(Date date) {
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setTime(date);
		c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		return c.getTime();
	}

	/**
	 * localSeconds 是本机时间（秒），按本机时区取日期；utcSeconds 是手环或云端的睡眠时间戳（秒），
	 * 本地时间按 UTC 记下，按 UTC 取日期。两个日期相同时为 true。
	 */
	public static boolean isSameDay(long localSeconds, long utcSeconds) {
		return TimesrUtils.getLocalUnixDate(localSeconds) == TimesrUtils.getUnixDate(utcSeconds);
	}

	/**
	 * 把一段睡眠（piece）的各类数据追加到当天的睡眠数据 daySleep 中，同名的列表合并。
	 */
	public static void myAddPieceSleepData(Map<String, List<SleepTime>> daySleep,
			HashMap<String, List<SleepTime>> piece) {
		if (daySleep == null || piece == null) {
			return;
		}
		for (Map.Entry<String, List<SleepTime>> entry : piece.entrySet()) {
			List<SleepTime> list = daySleep.get(entry.getKey());
			if (list == null) {
				list = new ArrayList<SleepTime>();
				daySleep.put(entry.getKey(), list);
			}
			if (entry.getValue() != null) {
				list.addAll(entry.getValue());
			}
		}
	}

	/**
	 * 预设睡眠时段（高级设置的入睡与起床时间）是否跨过零点，即入睡时间晚于起床时间。
	 */
	public static boolean isPreSetTimeCrossDay(Context context) {
		int bedMins = getPreSetBedMins(context);
		int awakeMins = getPreSetAwakeMins(context);
		if (bedMins < 0 || awakeMins < 0) {
			return false;
		}
		return bedMins > awakeMins;
	}

	/**
	 * 睡眠的开始与结束（当天已过的分钟数，见 TimesrUtils.getUnixMins）是否都在预设睡眠时段内。
	 * 跨零点的时段（例如 22:00-07:00）包含入睡时间之后与起床时间之前的分钟。没有预设时段时为 false。
	 */
	public static boolean isSleepTimeInPreSet(Context context, int startMins, int endMins) {
		int bedMins = getPreSetBedMins(context);
		int awakeMins = getPreSetAwakeMins(context);
		if (bedMins < 0 || awakeMins < 0) {
			return false;
		}
		return isInWindow(startMins, bedMins, awakeMins) && isInWindow(endMins, bedMins, awakeMins);
	}

	private static boolean isInWindow(int mins, int bedMins, int awakeMins) {
		if (bedMins <= awakeMins) {
			return mins >= bedMins && mins <= awakeMins;
		}
		return mins >= bedMins || mins <= awakeMins;
	}

	private static int getPreSetBedMins(Context context) {
		return getPreSetMins(context, "SLEEP_BEDTIMEH_KEY", "SLEEP_BEDTIMEM_KEY");
	}

	private static int getPreSetAwakeMins(Context context) {
		return getPreSetMins(context, "SLEEP_AWAKETIMEH_KEY", "SLEEP_AWAKETIMEM_KEY");
	}

	/** 设置中的时、分换成当天的分钟数；没有设置时为 -1 */
	private static int getPreSetMins(Context context, String hourKey, String minuteKey) {
		Object h = ConfigHelper.getSharePref(context, "setting", hourKey, ConfigHelper.DATA_INT);
		Object m = ConfigHelper.getSharePref(context, "setting", minuteKey, ConfigHelper.DATA_INT);
		if (!(h instanceof Integer) || !(m instanceof Integer) || (Integer) h < 0 || (Integer) m < 0) {
			return -1;
		}
		return (Integer) h * 60 + (Integer) m;
	}

	/**
	 * 记录本地已缓存云端运动数据的日期范围（天数）。新范围与已存范围合并：开始取较早的，
	 * 结束取较晚的，但不晚于服务器当天 serverCurDate（大于 0 时）。存入 setting 的
	 * BEGIN_SYNSPORTDATE / END_SYNSPORTDATE 与 PublicData。
	 */
	public static void setSynSportDateToLocal(Context context, long beginDate, long endDate, long serverCurDate) {
		refreshCacheRegion(context);
		long begin = beginDate;
		long end = endDate;
		if (PublicData.synSport_date_begin > 0 && PublicData.synSport_date_begin < begin) {
			begin = PublicData.synSport_date_begin;
		}
		if (PublicData.synSport_date_end > end) {
			end = PublicData.synSport_date_end;
		}
		if (serverCurDate > 0 && end > serverCurDate) {
			end = serverCurDate;
		}
		ConfigHelper.setSharePref(context, "setting", "BEGIN_SYNSPORTDATE", begin);
		ConfigHelper.setSharePref(context, "setting", "END_SYNSPORTDATE", end);
		PublicData.synSport_date_begin = begin;
		PublicData.synSport_date_end = end;
		Log.d(TAG, "syn sport date region: " + begin + " - " + end);
	}

	/**
	 * 从 setting 读入已缓存的日期范围到 PublicData；没有存过（或 DBOpenHelper 升级时存入的 -1）为 -1。
	 */
	public static void refreshCacheRegion(Context context) {
		PublicData.synSport_date_begin = readRegionDay(context, "BEGIN_SYNSPORTDATE");
		PublicData.synSport_date_end = readRegionDay(context, "END_SYNSPORTDATE");
	}

	private static long readRegionDay(Context context, String key) {
		// DBOpenHelper 以 int 存入 -1，按 long 读时为 null
		Object day = ConfigHelper.getSharePref(context, "setting", key, ConfigHelper.DATA_LONG);
		if (day instanceof Long && (Long) day > 0) {
			return (Long) day;
		}
		return -1;
	}

	/**
	 * 更新全局应用上下文 PublicData.appContext2
	 */
	public static void updateGobalcontext(Context context) {
		PublicData.appContext2 = context.getApplicationContext();
	}

	/**
	 * 截取当前页面，存为 PNG，用系统分享选择器分享。
	 */
	public static void showShareView(FragmentActivity activity) {
		if (activity == null) {
			return;
		}
		View view = activity.getWindow().getDecorView();
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bitmap));

		File dir = new File(activity.getCacheDir(), "share");
		File file = new File(dir, "share.png");
		FileOutputStream out = null;
		try {
			if (!dir.exists() && !dir.mkdirs()) {
				throw new IOException("cannot create " + dir);
			}
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.e(TAG, "share image not saved: " + e.getMessage());
			Toast.makeText(activity, R.string.base_share_failed, Toast.LENGTH_SHORT).show();
			return;
		} finally {
			bitmap.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}

		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + SHARE_PROVIDER_SUFFIX, file);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.base_share_title)));
	}
}
