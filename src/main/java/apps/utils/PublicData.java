package apps.utils;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 全局共享的数据：绑定的设备、选择的设备、语言、同步状态、身高滚轮的数组等。
 */
public class PublicData {

	/** 应用上下文，GlobalApp.onCreate 与 CommonUtil.updateGobalcontext 设置 */
	public static Context appContext2 = null;

	/** 设备名称，SelectDeviceActivity 选中后存入 mSelectDeviceName */
	public static final String NAME_ZEFIT2 = "ZeFit²";
	public static final String NAME_ZEFIT2PULSE = "ZeFit² Pulse";

	/** 广播名 "类型#编号" 中 # 之前的类型，DeviceSearchingActivity 扫描时比较 */
	public static final String TYPE_ZEFIT2 = "L28W";
	public static final String TYPE_ZEFIT2PULSE = "L38A";

	/** 20 位设备号（watch id）第 3-5 位的类型，StringUtil 由此得设备类型与名称 */
	public static final String TYPE_l28 = "L28";
	public static final String TYPE_L38 = "L38";

	/** 当前选择要绑定的设备名称 */
	public static String mSelectDeviceName = "";
	/** 已绑定设备的名称与类型（MainActivity 从 setting 的 DEVICE_NAME / DEVICE_TYPE 读入） */
	public static String mBindDeviceName = "";
	public static String mBindDeviceType = "";
	/** 是否已绑定手环 */
	public static boolean BindingPedometer = false;
	/** 进入 SelectDeviceActivity 的页面：1 登录，2 目标，3 提醒，4 设置 */
	public static int ActivityIndex = 0;

	/** 当前语言代码，例如 "en" */
	public static String currentLang = "";

	/** 头像保存目录（应用文件目录） */
	public static String SAVE_IMG_PATH = null;

	/** 是否检查固件新版本 */
	public static boolean mIsSupportUpdate = true;
	/** 固件升级进行中 */
	public static boolean mIsUpdate = false;
	/** 正在同步运动数据 */
	public static boolean isSynningSportData = false;

	/** 本地已缓存的云端运动数据的日期范围（天数，见 TimesrUtils.getUnixDate），-1 为没有 */
	public static long synSport_date_begin = -1;
	public static long synSport_date_end = -1;

	/** 云端目标，登录成功后写入本地设置；默认值与各页面未设目标时所用的相同 */
	public static int cloud_goal_step = 7000;
	public static int cloud_goal_dis = 5;
	public static int cloud_goal_cal = 350;
	public static int cloud_goal_sleep = 8;
	public static int cloud_goal_activity = 30;

	/** 运动页公共信息区的高度，首次测得后各页面共用 */
	public static int mCommonViewHeight = 0;

	/** 身高滚轮：公制整数 90-250 cm 与小数 .0-.9；英制 3'-7' 与 0"-11" */
	public static String[] arrHeight_Int = makeRange(90, 250, "");
	public static String[] arrHeight_Dec = makeDec();
	public static String[] arrHeightFt_Int = makeRange(3, 7, "'");
	public static String[] arrHeightFt_Dec = makeRange(0, 11, "\"");
	/** 身高滚轮选中的下标（整数、小数、单位：0 英制，1 公制） */
	public static int heightVal_int = 0;
	public static int heightVal_dec = 0;
	public static int heightVal_unit = 0;

	/** 运动总览的条目（MainActivity 的 dateType 代码：步数、距离、卡路里、睡眠、心率），按显示顺序 */
	public static ArrayList<String> mDragListData = new ArrayList<String>();

	/**
	 * 初始化运动总览条目列表为默认顺序。
	 */
	public static void InitDragListData(Context context) {
		mDragListData.clear();
		mDragListData.add("1101");
		mDragListData.add("2201");
		mDragListData.add("3301");
		mDragListData.add("4401");
		mDragListData.add("0001");
	}

	/**
	 * 是否已绑定手环：绑定时写入的 MAC_KEY 不为空。第二个参数只标明调用处，判断相同。
	 */
	public static boolean isBindingPedometer(Context context, int from) {
		String mac = (String) ConfigHelper.getSharePref(context, "setting", "MAC_KEY", 1);
		return mac != null && mac.length() > 0;
	}

	public static boolean isBindingPedometer(Context context, boolean from) {
		return isBindingPedometer(context, 0);
	}

	/**
	 * 取系统语言代码并存入 currentLang。
	 */
	public static String getCurSystemLang(Context context) {
		Locale locale = Resources.getSystem().getConfiguration().locale;
		if (locale == null) {
			locale = Locale.getDefault();
		}
		currentLang = locale.getLanguage();
		return currentLang;
	}

	/**
	 * 以 context 当前配置的语言更新 currentLang。
	 */
	public static void setCurrentLang(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		if (locale == null) {
			locale = Locale.getDefault();
		}
		currentLang = locale.getLanguage();
	}

	private static String[] makeRange(int from, int to, String suffix) {
		String[] arr = new String[to - from + 1];
		for (int i = from; i <= to; i++) {
			arr[i - from] = i + suffix;
		}
		return arr;
	}

	private static String[] makeDec() {
		String[] arr = new String[10];
		for (int i = 0; i < 10; i++) {
			arr[i] = "." + i;
		}
		return arr;
	}
}
