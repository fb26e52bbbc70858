/*
 * Shows and edits the watch's advanced settings: clock face, date order, brightness, call and SMS
 * push, inactivity alerts, preset sleep, calories type, and length and weight units. All screens
 * are sub-panels of one inflated layout, shown or hidden by visibility. A setting sent to the
 * watch takes one path: a sync starter sets orderType, ATimeType and the state flags, asks
 * BluetoothLeService to connect, and posts a timeout tagged with Randomcode. mGattUpdateReceiver
 * sends the frame once services are discovered, and parseBytesArray turns replies into messages
 * for mhander, which saves prefs, closes the link and shows the result. Sleep and inactivity also
 * POST to a server after the watch acknowledges; units are only stored locally.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;
import apps.utils.StringUtil;
import apps.utils.TimeFormatHelper;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.service.BluetoothLeService;
import cn.talrolor.zefit2.mykronoz.service.HttpResDataService;
import cn.talrolor.zefit2.mykronoz.service.SynBlueToothDataService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class AdvancedActivity extends Fragment {
	private final String TAG = "AdvancedActivity";
	private View rootView;
	private TextView tv_title;
	private TextView tv_sleepsw;
	private CheckBox cbxSleepSW;
	private TextView top_title_time;
	private TextView top_title_battery;
	private ImageView img_bri01;
	private ImageView img_bri02;
	private ImageView img_bri03;
	/**
	 * is24H, isShowDate, isShowBattery, isShowHR and mIsvertical together pick one time_format_key
	 * string. The clock rows set them before a sync, SynTimeTypeOK writes the matching key, and
	 * initTimeFormat reads the key back into them.
	 */
	private boolean is24H; // 是否为24小时制
	private boolean isShowDate; // 是否显示日期
	private boolean isShowBattery; // 是否显示电量
	private boolean isShowHR; // 是否显示心率
	private boolean mIsvertical; // 是否为竖屏
	/**
	 * 1 or 2, chosen by rl_active or rl_active_resting. It is sent as the payload byte of order 37
	 * and saved under CALORIES_TYPE_KEY only after the watch acknowledges it.
	 */
	private int caloriesType = 1; // 卡路里算法
	private boolean is_callpush = false;
	private boolean is_smspush = false;
	private boolean isSetPush = false;
	/**
	 * Set by IsNeedSynDevice_PushCall. When it is 1, order 4 carries payload 9; any other value
	 * sends payload 0.
	 */
	private int synPushType = 1;
	/**
	 * 1 when the call toggle started the push sync, 2 for the SMS toggle. The push result cases
	 * use it to decide which toggle to save or flip back.
	 */
	private int gpush_type = 1;
	/**
	 * True only while set_inactivitysw changes the checkbox, so the change listener does not open
	 * its confirm dialog for a programmatic change.
	 */
	private boolean isSkip_inactivitysw = false; // 不跳过久坐开关
	/**
	 * Same guard as isSkip_inactivitysw, but for cbxSleepSW while setAutoSleepSw sets it.
	 */
	private boolean skipSleepSw;
	/**
	 * Set by setAutoSleepToDevice and cleared when a bed or wake time is picked. On a failed sleep
	 * reply it chooses between the SynAutoSleepFAIL path, which restores the switch, and the
	 * generic SYnTimeTypeError path.
	 */
	private boolean isSynAutoSleepSW = false;
	private int showdateType = 0; // 0--DD-MM-YY, 1--MM-DD-YY ,2-- YY-MM-DD
	/**
	 * Delay in milliseconds before every sync starter's timeout message fires.
	 */
	private static final long MAXSYNTIME = 15000;
	/**
	 * Brightness level 1 to 3, static so it is shared by every instance. Order 8 sends it minus
	 * one, so level 3 goes out as 2.
	 */
	private static int brinessValue = 0;
	private static final int REQUEST_ENABLE_BT = 1111;
	/**
	 * Clock-layout code passed to setTimeFormat (12, 24, 13 to 20, 33 to 37, or 2, 3, 4 from the
	 * date-order rows). Non-clock starters reset it to 0 so the receiver leaves their orderType
	 * alone.
	 */
	private static int ATimeType = 0;
	/**
	 * Preset sleep bed and wake times as hour and minute. They are filled from prefs or the time
	 * pickers, sent in order 9 and posted to the server.
	 */
	private static int sleep_bedTimeH;
	private static int sleep_bedTimeM;
	private static int sleep_awakeTimeH;
	private static int sleep_awakeTimeM;
	private TextView tv_awakeTime;
	private TextView tv_bedTime;
	private RelativeLayout layout_sleep_bedtime;
	private RelativeLayout layout_sleep_awakeTime;
	private ScrollView sv_sleepSet;
	/**
	 * Inactivity result codes for mhander. They use different values from the hex codes below, so
	 * each switch case is distinct.
	 */
	private final int SynInactivityTIMEOUT = 4661; // inactivity
	private final int SynInactivityERROR = 4662;
	private final int SynInactivityOK = 4663;
	private ArrayAdapter<String> inActInterAdapter;

	private Context mContext;
	private BluetoothLeService mBluetoothLeService;
	private BluetoothGattService mGattPedometerService;
	private HttpUtil mHttpUtil;
	private EditText reset_email;
	private String mDeviceAddress; // Mac address

	private ImageButton btn_left1;
	private ImageButton btn_left2;
	private ScrollView sv_advanced;
	private ScrollView sv_lengthunits;
	private ScrollView sv_weightunits;
	private ScrollView sv_scrollpushView;
	private RelativeLayout sv_notifications;
	private RelativeLayout layout_country;

	private ScrollView sv_timeformat;
	private ScrollView sv_dateformat;
	private RelativeLayout layout_timeformat;
	private RelativeLayout layout_dateform;
	private RelativeLayout layout_timeformat_12;
	private RelativeLayout layout_timeformat_24;
	private RelativeLayout layout_timeformat_24_date;
	private RelativeLayout layout_timeformat_12_date;
	private RelativeLayout layout_timeformat_24_date_battery;
	private RelativeLayout layout_timeformat_12_date_battery;
	private RelativeLayout layout_timeformat_24_date_battery_hr;
	private RelativeLayout layout_timeformat_12_date_battery_hr;
	private RelativeLayout layout_timeformat_24_vertical;
	private RelativeLayout layout_timeformat_12_vertical;
	private RelativeLayout layout_24_battery_vertical;
	private RelativeLayout layout_12_battery_vertical;
	private RelativeLayout layout_timeformat_24_battery_hr_vertical;
	private RelativeLayout layout_timeformat_12_battery_hr_vertical;

	private ToggleButton tog_callpush;
	private ToggleButton tog_smspush;
	private ImageView iv_timeformat_12;
	private ImageView iv_timeformat_24;
	private ImageView iv_timeformat_24_date_battery;
	private ImageView iv_timeformat_12_date_battery;
	private ImageView iv_timeformat_24_date_battery_hr;
	private ImageView iv_timeformat_12_date_battery_hr;
	private ImageView iv_timeformat_24_vertical;
	private ImageView iv_timeformat_12_vertical;
	private ImageView iv_12_battery_vertical;
	private ImageView iv_24_battery_vertical;
	private ImageView iv_timeformat_24_battery_hr_vertical;
	private ImageView iv_timeformat_12_battery_hr_vertical;
	private ImageView iv_timeformat_24_date;
	private ImageView iv_timeformat_12_date;

	private ImageView iv_lengthunits1;
	private ImageView iv_lengthunits2;
	private ImageView iv_weightunits1;
	private ImageView iv_weightunits2;
	private ImageView iv_datetype_dd;
	private ImageView iv_datetype_mm;
	private ImageView iv_datetype_yy;
	private RelativeLayout layout_date_dd;
	private RelativeLayout layout_date_mm;
	private RelativeLayout layout_date_yy;
	private RelativeLayout layout_sleepsetup;
	private RelativeLayout layout_calores_type;
	private RelativeLayout rl_active;//Active Calories
	private RelativeLayout rl_active_resting;//Total Calories
	private LinearLayout ll_calories;
	private ImageView iv_active;
	private ImageView iv_active_resting;

	/**
	 * advanced layout-2
	 */
	private RelativeLayout layout_inactivity;
	private ScrollView sv_inactivity;
	private CheckBox cbx_inactivitysw;
	private RelativeLayout layout_inactivity_interval;
	private RelativeLayout layout_inactivity_start;
	private RelativeLayout layout_inactivity_end;

	private TextView tv_interval;
	private TextView tv_start;
	private TextView tv_end;
	private ToggleButton togglebutton_time1;
	private ToggleButton togglebutton_time2;
	private ToggleButton togglebutton_time3;
	private ToggleButton togglebutton_time4;
	private ToggleButton togglebutton_time5;
	private ToggleButton togglebutton_time6;
	private ToggleButton togglebutton_time7;
	/**
	 * Row position p means an interval of (p + 1) * 15 minutes, matching getIntervalData.
	 */
	private Spinner inActInterSpn = null;// inactivity interval spinner
	private List<String> inActInterList = null;
	private TimePickerDialog tmPicker;

	private boolean isInactivitySwON = false;// 默认为OFF
	/**
	 * Set from the spinner, so it is a multiple of 15 between 15 and 240 once a row is chosen.
	 */
	private int inactivity_interval = 0;// unit is --> min
	/**
	 * Minutes since midnight. 10:30 is stored as 630, and the frame and the server request split
	 * it back with / 60 and % 60.
	 */
	private int inactivity_start = 0; // start @ minute
	private int inactivity_end = 0;
	/**
	 * Seven '0' or '1' characters. Index i mirrors togglebutton_time(i+1); it is rebuilt from the
	 * toggles when order 10 is sent.
	 */
	private String inactivity_weeks = "0000000"; // binary true
	private int setPageMode = 0; // 1--inactivity ,2--presetsleep
	/**
	 * Result codes posted by parseBytesArray and the sync starters and handled in mhander.
	 */
	final int SynTimeTypeOK = 0x1221; // time format
	final int SYnTimeTypeError = 0x1222;
	final int SynTimeTIMEOUT = 0x1223;
	final int SynPushTypeOK = 0x1224; // push call and sms status.
	final int SynPushTypeERROR = 0x1225;
	final int SynPushTypeTIMEOUT = 0x1226;
	final int SynBrightnessOK = 0x1228; // 日期格式，屏幕亮度
	final int SYNSleepTime_SUCCESS = 0x1229;
	final int SynAutoSleepTIMEOUT = 0x1231;
	final int SynAutoSleepFAIL = 0x1233;
	final int SynAutoSleepToDevOK = 0x1232; // 同步睡眠定义到设备
	final int SynCaloriesTypeOK = 0x1250;	// 卡路里算法返回标记
	private Boolean isSynTimeFormatSuccess = false;
	/**
	 * 1 while the clock panel was opened through initDateTypes. The back button then reopens the
	 * clock list instead of the main panel.
	 */
	private int setupType = 0; // 用于同步时间格式时将界面切换为时间格式子界面
	/**
	 * While true, the receiver forces orderType 4 no matter what ATimeType holds. Only
	 * syn_pushtoDevice sets it.
	 */
	private Boolean isSynPushData = false;
	/**
	 * True from connect until a result is handled. Only syn_pushtoDevice refuses to start while it
	 * is set.
	 */
	private Boolean IsSyning = false;
	/**
	 * Selects the frame that sendOrderToDevice builds. Starters set a first value, and the
	 * receiver or parseBytesArray may replace it.
	 */
	private int orderType = 1;
	/**
	 * The receiver sets it to 0 only for orderType 2. With 0, the first reply tagged 0x15 makes
	 * parseBytesArray resend the same order once and raise it to 1.
	 */
	private int retValue = 0;
	private Handler mhander = null;
	/**
	 * Fixed seed 25, so every instance draws the same sequence of tags; each draw is 0 to 9999.
	 */
	private Random rand = null;
	/**
	 * Tag of the newest sync. Timeout and failure messages carry it in arg1, and the handler
	 * ignores those whose tag differs, so an old timeout cannot end a newer sync.
	 */
	private int Randomcode = 0;
	/**
	 * The receiver drops every broadcast while this is false. The confirm dialogs and starters set
	 * it, and onPause clears it.
	 */
	private boolean Needresponse = false;
	private boolean mIsBind;
	private ProgressDialog mProgressDialog = null;
	private AlertDialog.Builder builder = null;
	/**
	 * One-shot flag: only the first services-discovered broadcast after a starter sets it sends
	 * the order.
	 */
	private boolean isNeedConnect = false;
	/**
	 * Set once a result is handled. Timeout and failure cases return early when it is set, so one
	 * sync shows only one result dialog.
	 */
	private boolean isAlreadyReturn = false;
	private boolean mConnected = false;
	private boolean needSynUnit = false;
	/**
	 * Set from the version reply in parseBytesArray; the same values are also saved to prefs.
	 */
	private int firmWareSubVersion = 0;
	private int firmWareMainVersion = 0;
	/**
	 * While true, sendOrderToDevice replaces any frame with the version query. Every sync starter
	 * clears it, and so does the version reply.
	 */
	private boolean isNeedGetVersion = true;
	private TextView tv_save;
	private ImageView img_24h;
	private ImageView img_12h;
	private ImageView img_time_24_date;
	private ImageView img_time_12_date;
	private ImageView img_time_24_date_battery;
	private ImageView img_time_12_date_battery;

	private ImageView img_time_24_vertical;
	private ImageView img_time_12_vertical;
	private ImageView img_time_24_battery_vertical;
	private ImageView img_time_12_battery_vertical;
	
	/**
	 * Runs on the main thread for each GATT broadcast. Connection state is only tracked, discovery
	 * sends the pending order, and data is handed to parseBytesArray.
	 */
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// While the background auto sync owns the link, or no sync of this screen is waiting,
			// broadcasts meant for another flow must not trigger sends here.
			if (!Needresponse || SynBlueToothDataService.isInAutoSynMode) {
				Log.d(TAG, "--Not Need Response");
				return;
			}
			final String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				Log.d(TAG, "Connected......................");
				mConnected = true;
			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.d(TAG, "DisConnected......................");
				mConnected = false;
			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) { // Services
				Log.d(TAG, "DISCOVERD......................");
				Log.d(TAG, "<<<==isNeedConnect:" + isNeedConnect);
				Log.e(TAG, "orderType=" + orderType);

				// Clearing the flag first keeps a second discovery broadcast from sending the
				// order twice.
				if (isNeedConnect) {
					isNeedConnect = false;
					retValue = 0;
					boolean isSetTimeFormat = false;
					// Turns the clock-layout code into the watch order type. For example, 12 gives
					// 2, 20 gives 32, and 33 to 37 pass through unchanged. Codes not listed (0 and
					// the date-order 2, 3, 4) keep the orderType the starter set.
					if (ATimeType == 12) {
						orderType = 2;
					} else if (ATimeType == 24) {
						orderType = 3;
					} else if (ATimeType == 13) {// 竖屏，12小时
						orderType = 19;
					} else if (ATimeType == 14) {// 竖屏，24小时
						orderType = 20;
					} else if (ATimeType == 15) {// 24小时 +附加日期
						orderType = 21;
					} else if (ATimeType == 16) {// 24小时 +附加日期+电量
						orderType = 22;
					} else if (ATimeType == 17) {// 12小时 +附加日期+电量
						orderType = 23;
					} else if (ATimeType == 18) {// 12小时 +附加日期
						orderType = 24;
					} else if (ATimeType == 19) {// 12小时 竖屏 +附加日期+电量
						orderType = 25;
					} else if (ATimeType == 20) {// 24小时 竖屏 +附加日期+电量
						orderType = 32;
					} else if (ATimeType == 33) {// 24小时 +附加日期+电量+心率
						orderType = 33;
					} else if (ATimeType == 34) {// 12小时 +附加日期+电量+心率
						orderType = 34;
					}else if (ATimeType == 35) {// 竖屏 +24小时 +电量+心率
						orderType = 35;
					}else if (ATimeType == 36) {// 竖屏 +12小时 +电量+心率
						orderType = 36;
					}else if (ATimeType == 37) {// 卡路里算法
						orderType = 37;
					} else {
						isSetTimeFormat = false;
					}
					// The push sync starts with ATimeType 0, but the flag here overrides any
					// earlier choice.
					if (isSynPushData) {
						orderType = 4;
					}
					Log.d(TAG, "<<<==orderType:" + orderType);
					// Only order 2 arms the one-time resend in parseBytesArray; every other order
					// starts with retValue 1.
					if (orderType == 2) {
						retValue = 0;
					} else {
						retValue = 1;
					}
					if (isSetTimeFormat)
						sendOrderToDevice(1);
					else
						sendOrderToDevice(orderType);
					Logger.e(TAG,
							"isSetTimeFormat  " + isSetTimeFormat + "    "
									+ orderType + "   " + ATimeType);
				}
			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {// Read or Notify 获取数据
				// Raw reply bytes from the service; parseBytesArray matches them to the order in
				// progress.
				byte[] arr = intent.getByteArrayExtra("cn.l38a.appscomm.pedometer.service.EXTRA_DATA");
				Logger.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(arr));
				parseBytesArray(arr);
			}
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "----------->Create_View");
		// rootView is kept across view recreation. A second call returns the same view at once, so
		// findView, init, the handler and the listeners are set up only once.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.advanced_view, container, false);
			mHttpUtil = new HttpUtil(getActivity());
		} else {
			return rootView;
		}
		mContext = getActivity();
		findView();
		init();
		setupType = 0; // for time synced
		rand = new Random(25);
		// Handler() with no looper binds to the thread running onCreateView, the main thread.
		// Posts from the worker Runnables and the receiver therefore update views safely here.
		mhander = new Handler() {
			public void handleMessage(Message msg) {
				// onPause clears mIsBind, so results or timeouts arriving after the screen left
				// are dropped instead of opening dialogs.
				if (!mIsBind)
					return;
				Log.d(TAG, "msg.what:" + msg.what);
				switch (msg.what) {
					// Posted by SetSleepTimeRunnable after the server accepted the sleep times.
					// Only then are the times and the switch saved to prefs.
					case SYNSleepTime_SUCCESS:
						isSynPushData = false;
						if (mBluetoothLeService != null)
							mBluetoothLeService.close();
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = true;
						tv_awakeTime.setText(String.format("%02d", sleep_awakeTimeH) + ":" + String.format("%02d", sleep_awakeTimeM));
						tv_bedTime.setText(String.format("%02d", sleep_bedTimeH) + ":" + String.format("%02d", sleep_bedTimeM));
						// 修改Config配置
						ConfigHelper.setSharePref(getActivity(), "setting", "SLEEP_AWAKETIMEH_KEY", sleep_awakeTimeH);
						ConfigHelper.setSharePref(getActivity(), "setting", "SLEEP_AWAKETIMEM_KEY", sleep_awakeTimeM);
						ConfigHelper.setSharePref(getActivity(), "setting", "SLEEP_BEDTIMEH_KEY", sleep_bedTimeH);
						ConfigHelper.setSharePref(getActivity(), "setting", "SLEEP_BEDTIMEM_KEY", sleep_bedTimeM);
						ConfigHelper.setSharePref(getActivity(), "setting", "AUTOSLEEP_SW_ITEM_KEY", cbxSleepSW.isChecked());
						closeProgressDiag();
						// 提示框
						builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.tips);
						builder.setMessage(R.string.success);
						builder.setPositiveButton(getString(android.R.string.ok), null);
						builder.show();
						break;
					// The watch acknowledged the sleep frame; the server upload does network I/O,
					// so it runs on a new thread and reports back here.
					case SynAutoSleepToDevOK:
						new Thread(SetSleepTimeRunnable).start();
						break;
					// The failure and the timeout share one path. The switch is restored from the
					// last saved pref so the UI matches what was actually stored.
					case SynAutoSleepFAIL:
					case SynAutoSleepTIMEOUT:
						if (msg.arg1 != Randomcode || isAlreadyReturn)
							break;
						if (mBluetoothLeService != null)
							mBluetoothLeService.close();
						IsSyning = false;
						isAlreadyReturn = true;
						// In every getSharePref call the last argument matches the cast: 1 with
						// String, 2 with int, 4 with boolean.
						boolean isAutoSleep = (boolean) ConfigHelper.getSharePref(getActivity(), "setting", "AUTOSLEEP_SW_ITEM_KEY", 4);
						setAutoSleepSw(isAutoSleep);
						closeProgressDiag();
						builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.tips);
						builder.setMessage(R.string.setting_failed);
						builder.setPositiveButton(getString(android.R.string.ok), null);
						builder.show();
						break;
					case SynInactivityTIMEOUT:
					case SynInactivityERROR:
						if (msg.arg1 != Randomcode || isAlreadyReturn)
							break;
						if (mBluetoothLeService != null)
							mBluetoothLeService.close();
						IsSyning = false;
						isAlreadyReturn = true;
						closeProgressDiag();
						builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.tips);
						builder.setMessage(R.string.setting_failed);
						builder.setPositiveButton(getString(android.R.string.ok), null);
						builder.show();
						break;
					// Posted after both the watch and the server accepted. The five inactivity
					// prefs are saved together, and the page returns to its read-only Edit state.
					case SynInactivityOK:
						if (mBluetoothLeService != null)
							mBluetoothLeService.close();
						isAlreadyReturn = true;
						IsSyning = false;
						ConfigHelper.setSharePref(getActivity(), "setting", "INACTIVITY_SW_KEY", cbx_inactivitysw.isChecked());
						ConfigHelper.setSharePref(getActivity(), "setting", "INACTIVITY_INTERVAL_KEY", inactivity_interval);
						ConfigHelper.setSharePref(getActivity(), "setting", "INACTIVITY_START_KEY", inactivity_start);
						ConfigHelper.setSharePref(getActivity(), "setting", "INACTIVITY_END_KEY", inactivity_end);
						ConfigHelper.setSharePref(getActivity(), "setting", "INACTIVITY_WEEKS_KEY", inactivity_weeks);
						closeProgressDiag();
						builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.tips);
						builder.setMessage(R.string.success);
						builder.setPositiveButton(getString(android.R.string.ok), null);
						builder.show();
						tv_save.setText(getResources().getString(R.string.edit));
						setClickAble(false);
						break;
					// Rebuilds the time_format_key from the flags the clock row set. For example,
					// 24-hour with date and battery, horizontal, no HR, gives "24_d_b". The
					// vertical battery-and-HR layouts have isShowDate false but isShowHR true, so
					// they also reach the else branch.
					case SynTimeTypeOK:
						isSynPushData = false;
						if (!isShowDate && !isShowHR) {
							if (mIsvertical) {
								if (is24H)
									ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key", "24_v");
								else
									ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key", "12_v");
							} else {
								if (is24H)
									ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key", "24");
								else
									ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key", "12");
							}
						} else {
							if (is24H) {
								if (isShowBattery) {
									if (mIsvertical) {
										if (isShowHR) {
											ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key", "24_b_h_v");
										} else {
											ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key", "24_d_b_v");
										}
									} else {
										if (isShowHR) {
											ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key", "24_d_b_h");
										} else {
											ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key", "24_d_b");
										}
									}

								} else {
									ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key", "24_d");
								}
							} else {
								if (isShowBattery) {
									if (mIsvertical) {
										if (isShowHR) {
											ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key", "12_b_h_v");
										} else {
											ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key", "12_d_b_v");
										}
									} else {
										if (isShowHR) {
											ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key", "12_d_b_h");
										} else {
											ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key", "12_d_b");
										}
									}

								} else {
									ConfigHelper.setSharePref(getActivity(), "setting", "time_format_key", "12_d");
								}
							}
							// The date order is saved only in this branch, so picking a plain 12
							// or 24 layout keeps the stored date order.
							ConfigHelper.setSharePref(getActivity(), "setting", "DATE_TYPE_ITEM_KEY", showdateType);
						}

						if (mBluetoothLeService != null)
							mBluetoothLeService.close();
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = true;
						closeProgressDiag();
						builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.tips);
						builder.setMessage(R.string.success);
						builder.setPositiveButton(getString(android.R.string.ok), null);
						builder.show();
						break;
					// initTimeFormat reloads flags and ticks from prefs, which undoes the choice
					// the clock row made before the sync.
					case SYnTimeTypeError:
						isSynPushData = false;
						if (mBluetoothLeService != null)
							mBluetoothLeService.close();
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = false;
						closeProgressDiag();
						builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.tips);
						builder.setMessage(R.string.setting_failed);
						builder.setPositiveButton(getString(android.R.string.ok), null);
						builder.show();
						initTimeFormat();
						break;
					// Also used as the timeout for brightness and sleep syncs, so any of them
					// failing by timeout restores the clock UI from prefs too.
					case SynTimeTIMEOUT:
						if (msg.arg1 != Randomcode)
							break;
						if (!isAlreadyReturn) {
							isSynPushData = false;
							if (mBluetoothLeService != null)
								mBluetoothLeService.close();
							IsSyning = false;
							isSynTimeFormatSuccess = false;
							closeProgressDiag();
							builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.tips);
							builder.setMessage(R.string.setting_failed);
							builder.setPositiveButton(getString(android.R.string.ok), null);
							builder.show();

							initTimeFormat();
						}
						break;
					// The toggle already shows the new state, so it is saved only now that the
					// watch accepted it.
					case SynPushTypeOK:
						isSynPushData = false;
						if (gpush_type == 1) {
							is_callpush = tog_callpush.isChecked();
							ConfigHelper.setSharePref(getActivity(), "setting", "is_call_push", is_callpush);
						} else {
							is_smspush = tog_smspush.isChecked();
							ConfigHelper.setSharePref(getActivity(), "setting", "is_sms_push", is_smspush);
						}
						if (mBluetoothLeService != null)
							mBluetoothLeService.close();
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = true;
						closeProgressDiag();
						builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.tips);
						builder.setMessage(R.string.success);
						builder.setPositiveButton(getString(android.R.string.ok), null);
						builder.show();
						break;
					// caloriesType was set when the row was clicked; it reaches prefs only here.
					case SynCaloriesTypeOK:
						if (mBluetoothLeService != null)
							mBluetoothLeService.close();
						isAlreadyReturn = true;
						IsSyning = false;
						closeProgressDiag();
						ConfigHelper.setSharePref(getActivity(), "setting", "CALORIES_TYPE_KEY", caloriesType);
						builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.tips);
						builder.setMessage(R.string.success);
						builder.setPositiveButton(getString(android.R.string.ok), null);
						builder.show();
						break;
					// The brightness images change only after the watch confirms, so the screen
					// never shows an unsent level.
					case SynBrightnessOK:
						isSynPushData = false;
						if (mBluetoothLeService != null)
							mBluetoothLeService.close();
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = true;
						setBrightnessStaus(brinessValue);
						ConfigHelper.setSharePref(getActivity(), "setting", "BRIGHTNESS_ITEM_KEY", brinessValue);
						closeProgressDiag();
						builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.tips);
						builder.setMessage(R.string.success);
						builder.setPositiveButton(getString(android.R.string.ok), null);
						builder.show();
						break;
					// Flips the toggle back, because its state changed on click before the sync
					// was tried.
					case SynPushTypeERROR:
						isSynPushData = false;
						if (gpush_type == 1) {
							tog_callpush.setChecked(tog_callpush.isChecked() ? false : true);
						} else {
							tog_smspush.setChecked(tog_smspush.isChecked() ? false : true);
						}
						if (mBluetoothLeService != null)
							mBluetoothLeService.close();
						isAlreadyReturn = true;
						IsSyning = false;
						isSynTimeFormatSuccess = false;
						closeProgressDiag();
						builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.tips);
						builder.setMessage(R.string.setting_failed);
						builder.setPositiveButton(getString(android.R.string.ok), null);
						builder.show();
						break;
					// Same rollback as SynPushTypeERROR, but skipped if a result already arrived
					// for this sync.
					case SynPushTypeTIMEOUT:
						if (msg.arg1 != Randomcode)
							break;
						if (!isAlreadyReturn) {
							isSynPushData = false;
							if (gpush_type == 1) {
								tog_callpush.setChecked(tog_callpush.isChecked() ? false : true);
							} else {
								tog_smspush.setChecked(tog_smspush.isChecked() ? false : true);
							}
							if (mBluetoothLeService != null)
								mBluetoothLeService.close();
							IsSyning = false;
							isSynTimeFormatSuccess = false;
							closeProgressDiag();
							builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.tips);
							builder.setMessage(R.string.setting_failed);
							builder.setPositiveButton(getString(android.R.string.ok), null);
							builder.show();
						}
						break;
				}
			}
		};
		// Read again by every starter before connecting, so a newly bound device is picked up
		// without recreating the view.
		mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", 1);
		setListeners();
		return rootView;
	}

	/**
	 * Shows the clock-format list and sets setupType to 1, so the back button returns to that
	 * list.
	 */
	private void initDateTypes() {
		setupType = 1;
		btn_left2.setVisibility(View.VISIBLE);
		btn_left1.setVisibility(View.GONE);
		setTitleName(getString(R.string.adseting_clocktype_title));
		sv_advanced.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.VISIBLE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.GONE);
		sv_scrollpushView.setVisibility(View.GONE);
		sv_dateformat.setVisibility(View.GONE);
		ll_calories.setVisibility(View.GONE);
	}

	/**
	 * Must run before init and setListeners, which dereference every view found here.
	 */
	private void findView() {
		tv_title = (TextView) rootView.findViewById(R.id.title);
		tv_sleepsw = (TextView) rootView.findViewById(R.id.tv_sleepsw);
		cbxSleepSW = (CheckBox) rootView.findViewById(R.id.btn_sleepsw);
		top_title_time = (TextView) rootView.findViewById(R.id.top_title_time);
		top_title_battery = (TextView) rootView.findViewById(R.id.top_title_battery);
		img_bri01 = (ImageView) rootView.findViewById(R.id.img_bri01);
		img_bri02 = (ImageView) rootView.findViewById(R.id.img_bri02);
		img_bri03 = (ImageView) rootView.findViewById(R.id.img_bri03);

		tv_awakeTime = (TextView) rootView.findViewById(R.id.tv_awakeTime);
		tv_bedTime = (TextView) rootView.findViewById(R.id.tv_bedtime);
		layout_sleep_bedtime = (RelativeLayout) rootView.findViewById(R.id.layout_sleep_bedtime);
		layout_sleep_awakeTime = (RelativeLayout) rootView.findViewById(R.id.layout_sleep_wakeuptime);
		sv_sleepSet = (ScrollView) rootView.findViewById(R.id.sv_sleepSet);

		btn_left1 = (ImageButton) rootView.findViewById(R.id.btn_left1);
		btn_left2 = (ImageButton) rootView.findViewById(R.id.btn_left2);
		sv_advanced = (ScrollView) rootView.findViewById(R.id.sv_advanced);
		sv_lengthunits = (ScrollView) rootView.findViewById(R.id.sv_lengthunits);
		sv_weightunits = (ScrollView) rootView.findViewById(R.id.sv_weightunits);
		sv_scrollpushView = (ScrollView) rootView.findViewById(R.id.scroll_pushView);
		sv_notifications = (RelativeLayout) rootView.findViewById(R.id.layout_pushset);
		layout_country = (RelativeLayout) rootView.findViewById(R.id.layout_country);
		sv_timeformat = (ScrollView) rootView.findViewById(R.id.sv_timeformat);
		sv_dateformat = (ScrollView) rootView.findViewById(R.id.sv_DateForm);

		layout_timeformat = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat);
		layout_dateform = (RelativeLayout) rootView.findViewById(R.id.layout_dateform);
		layout_timeformat_12 = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_12);
		layout_timeformat_24 = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_24);
		layout_timeformat_24_date = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_24_date);
		layout_timeformat_12_date = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_12_date);
		layout_timeformat_24_date_battery = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_24_date_battery);
		layout_timeformat_12_date_battery = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_12_date_battery);
		layout_timeformat_24_date_battery_hr = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_24_date_battery_hr);
		layout_timeformat_12_date_battery_hr = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_12_date_battery_hr);
		layout_timeformat_24_vertical = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_24_vertical);
		layout_timeformat_12_vertical = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_12_vertical);
		layout_24_battery_vertical = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_24_battery_vertical);
		layout_12_battery_vertical = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_12_battery_vertical);
		layout_timeformat_24_battery_hr_vertical = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_24_battery_hr_vertical);
		layout_timeformat_12_battery_hr_vertical = (RelativeLayout) rootView.findViewById(R.id.layout_timeformat_12_battery_hr_vertical);
		tog_callpush = (ToggleButton) rootView.findViewById(R.id.togCall);
		tog_smspush = (ToggleButton) rootView.findViewById(R.id.togSMS);
		iv_timeformat_12 = (ImageView) rootView.findViewById(R.id.iv_timeformat_12);
		iv_timeformat_24 = (ImageView) rootView.findViewById(R.id.iv_timeformat_24);
		iv_timeformat_24_date = (ImageView) rootView.findViewById(R.id.iv_timeformat_24_date);
		iv_timeformat_12_date = (ImageView) rootView.findViewById(R.id.iv_timeformat_12_date);
		iv_timeformat_24_date_battery = (ImageView) rootView.findViewById(R.id.iv_timeformat_24_date_battery);
		iv_timeformat_12_date_battery = (ImageView) rootView.findViewById(R.id.iv_timeformat_12_date_battery);
		iv_timeformat_24_date_battery_hr = (ImageView) rootView.findViewById(R.id.iv_timeformat_24_date_battery_hr);
		iv_timeformat_12_date_battery_hr = (ImageView) rootView.findViewById(R.id.iv_timeformat_12_date_battery_hr);
		iv_timeformat_24_vertical = (ImageView) rootView.findViewById(R.id.iv_timeformat_24_vertical);
		iv_timeformat_12_vertical = (ImageView) rootView.findViewById(R.id.iv_timeformat_12_vertical);
		iv_12_battery_vertical = (ImageView) rootView.findViewById(R.id.iv_timeformat_12_battery_vertical);
		iv_24_battery_vertical = (ImageView) rootView.findViewById(R.id.iv_timeformat_24_battery_vertical);
		iv_timeformat_24_battery_hr_vertical = (ImageView) rootView.findViewById(R.id.iv_timeformat_24_battery_hr_vertical);
		iv_timeformat_12_battery_hr_vertical = (ImageView) rootView.findViewById(R.id.iv_timeformat_12_battery_hr_vertical);

		iv_lengthunits1 = (ImageView) rootView.findViewById(R.id.iv_lengthunits1);
		iv_lengthunits2 = (ImageView) rootView.findViewById(R.id.iv_lengthunits2);
		iv_weightunits1 = (ImageView) rootView.findViewById(R.id.iv_weightunits1);
		iv_weightunits2 = (ImageView) rootView.findViewById(R.id.iv_weightunits2);
		iv_datetype_dd = (ImageView) rootView.findViewById(R.id.imgdd);
		iv_datetype_mm = (ImageView) rootView.findViewById(R.id.imgmm);
		iv_datetype_yy = (ImageView) rootView.findViewById(R.id.imgyy);
		layout_date_dd = (RelativeLayout) rootView.findViewById(R.id.layout_date_dd);
		layout_date_mm = (RelativeLayout) rootView.findViewById(R.id.layout_date_mm);
		layout_date_yy = (RelativeLayout) rootView.findViewById(R.id.layout_date_yy);
		layout_sleepsetup = (RelativeLayout) rootView.findViewById(R.id.layout_presetsleep);
		layout_calores_type = (RelativeLayout) rootView.findViewById(R.id.layout_calores_type);
		rl_active = (RelativeLayout) rootView.findViewById(R.id.rl_active);
		rl_active_resting = (RelativeLayout) rootView.findViewById(R.id.rl_active_resting);
		ll_calories = (LinearLayout) rootView.findViewById(R.id.ll_calories);
		iv_active = (ImageView) rootView.findViewById(R.id.iv_active);
		iv_active_resting = (ImageView) rootView.findViewById(R.id.iv_active_resting);

		// inactivity layout
		layout_inactivity = (RelativeLayout) rootView.findViewById(R.id.layout_inactivity);
		sv_inactivity = (ScrollView) rootView.findViewById(R.id.sv_inactivity);
		cbx_inactivitysw = (CheckBox) rootView.findViewById(R.id.cbx_inactivitysw);
		layout_inactivity_interval = (RelativeLayout) rootView.findViewById(R.id.layout_inactivity_interval);
		layout_inactivity_start = (RelativeLayout) rootView.findViewById(R.id.layout_inactivity_start);
		layout_inactivity_end = (RelativeLayout) rootView.findViewById(R.id.layout_inactivity_end);
		tv_interval = (TextView) rootView.findViewById(R.id.tv_interval);
		tv_start = (TextView) rootView.findViewById(R.id.tv_start);
		tv_end = (TextView) rootView.findViewById(R.id.tv_end);

		togglebutton_time1 = (ToggleButton) rootView.findViewById(R.id.togglebutton_time1);
		togglebutton_time2 = (ToggleButton) rootView.findViewById(R.id.togglebutton_time2);
		togglebutton_time3 = (ToggleButton) rootView.findViewById(R.id.togglebutton_time3);
		togglebutton_time4 = (ToggleButton) rootView.findViewById(R.id.togglebutton_time4);
		togglebutton_time5 = (ToggleButton) rootView.findViewById(R.id.togglebutton_time5);
		togglebutton_time6 = (ToggleButton) rootView.findViewById(R.id.togglebutton_time6);
		togglebutton_time7 = (ToggleButton) rootView.findViewById(R.id.togglebutton_time7);

		inActInterSpn = (Spinner) rootView.findViewById(R.id.intervalSpn);
		tv_save = (TextView) rootView.findViewById(R.id.tv_save);

		img_24h = (ImageView) rootView.findViewById(R.id.img_24h);
		img_12h = (ImageView) rootView.findViewById(R.id.img_12h);
		img_time_24_date = (ImageView) rootView.findViewById(R.id.img_time_24_date);
		img_time_12_date = (ImageView) rootView.findViewById(R.id.img_time_12_date);
		img_time_24_date_battery = (ImageView) rootView.findViewById(R.id.img_time_24_date_battery);
		img_time_12_date_battery = (ImageView) rootView.findViewById(R.id.img_time_12_date_battery);
		img_time_24_vertical = (ImageView) rootView.findViewById(R.id.img_time_24_vertical);
		img_time_12_vertical = (ImageView) rootView.findViewById(R.id.img_time_12_vertical);
		img_time_24_battery_vertical = (ImageView) rootView.findViewById(R.id.img_time_24_battery_vertical);
		img_time_12_battery_vertical = (ImageView) rootView.findViewById(R.id.img_time_12_battery_vertical);
	}

	/**
	 * Levels 1 to 3 each pick the three segment images; any other value leaves the images as they
	 * are.
	 */
	private void setBrightnessStaus(int level) {
		switch (level) {
			case 1: {
				img_bri01.setImageResource(R.drawable.briness_lf);
				img_bri02.setImageResource(R.drawable.briness_me);
				img_bri03.setImageResource(R.drawable.briness_re);
			}
			break;
			case 2:
				img_bri01.setImageResource(R.drawable.briness_lf);
				img_bri02.setImageResource(R.drawable.briness_mf);
				img_bri03.setImageResource(R.drawable.briness_re);
				break;
			case 3:
				img_bri01.setImageResource(R.drawable.briness_lf);
				img_bri02.setImageResource(R.drawable.briness_mf);
				img_bri03.setImageResource(R.drawable.briness_rf);
				break;
			default:
				break;
		}
	}

	/**
	 * Restores the main panel and fills every control from prefs. initPresetSleepStatus and
	 * initTimeFormat are part of it, and tv_save is left alone.
	 */
	private void init() {
		setTitleName(getString(R.string.advanced_setting1));
		btn_left1.setVisibility(View.VISIBLE);
		btn_left2.setVisibility(View.GONE);
		sv_advanced.setVisibility(View.VISIBLE);
		sv_timeformat.setVisibility(View.GONE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.GONE);
		sv_dateformat.setVisibility(View.GONE);
		sv_sleepSet.setVisibility(View.GONE);
		ll_calories.setVisibility(View.GONE);
		initPresetSleepStatus();

		brinessValue = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "BRIGHTNESS_ITEM_KEY", 2);
		caloriesType = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "CALORIES_TYPE_KEY", 2);
		// -1 is turned into 1. Any value other than 2 shows the active-calories tick.
		if (caloriesType == -1) {
			caloriesType = 1;
		}
		if(caloriesType == 1){
			iv_active.setVisibility(View.VISIBLE);
			iv_active_resting.setVisibility(View.GONE);
		}else if(caloriesType == 2){
			iv_active.setVisibility(View.GONE);
			iv_active_resting.setVisibility(View.VISIBLE);
		}else{
			iv_active.setVisibility(View.VISIBLE);
			iv_active_resting.setVisibility(View.GONE);
		}

		// A stored level of 0 or below keeps the layout's default brightness images.
		if (brinessValue > 0) {
			setBrightnessStaus(brinessValue);
		}
		initTimeFormat();
		boolean is_cent_kilometers = (boolean) ConfigHelper.getSharePref(getActivity(), "setting", "is_cent_kilometers_key", 4);
		if (is_cent_kilometers) {
			iv_lengthunits1.setVisibility(View.VISIBLE);
			iv_lengthunits2.setVisibility(View.GONE);
		} else {
			iv_lengthunits1.setVisibility(View.GONE);
			iv_lengthunits2.setVisibility(View.VISIBLE);
		}
		boolean is_kg = (boolean) ConfigHelper.getSharePref(getActivity(), "setting", "is_kilograms_key", 4);
		if (is_kg) {
			iv_weightunits1.setVisibility(View.VISIBLE);
			iv_weightunits2.setVisibility(View.GONE);
		} else {
			iv_weightunits1.setVisibility(View.GONE);
			iv_weightunits2.setVisibility(View.VISIBLE);
		}
		int MainVer = (int) ConfigHelper.getSharePref(getActivity(), "setting", "CURRENT_VER_MAJOR_ITEM", 2);
		int MinorVer = (int) ConfigHelper.getSharePref(getActivity(), "setting", "CURRENT_VER_MINOR_ITEM", 2);
		Log.e(TAG, "MainVer=" + MainVer + "/MinorVer=" + MinorVer);
		// The heart-rate rows appear only for the Pulse device at version 4.5 or later, or any
		// major of 5 or more. For example 4.5 and 5.0 pass, while 4.4 does not.
		if (PublicData.mBindDeviceName.equals(PublicData.NAME_ZEFIT2PULSE) && ((MainVer >= 4 && MinorVer >= 5) || MainVer >= 5)) {
			TextView tv_show_hr_line1 = (TextView) rootView.findViewById(R.id.tv_show_hr_line1);
			TextView tv_show_hr_line2 = (TextView) rootView.findViewById(R.id.tv_show_hr_line2);
			TextView tv_show_hr_line3 = (TextView) rootView.findViewById(R.id.tv_show_hr_line3);
			tv_show_hr_line1.setVisibility(View.VISIBLE);
			tv_show_hr_line2.setVisibility(View.VISIBLE);
			tv_show_hr_line3.setVisibility(View.VISIBLE);
			layout_timeformat_24_date_battery_hr.setVisibility(View.VISIBLE);
			layout_timeformat_12_date_battery_hr.setVisibility(View.VISIBLE);
			layout_timeformat_24_battery_hr_vertical.setVisibility(View.VISIBLE);
			layout_timeformat_12_battery_hr_vertical.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Maps the stored key to the five flags and a single tick. An empty or unknown key changes
	 * neither. The interval spinner adapter is rebuilt on every call, including the error paths.
	 */
	private void initTimeFormat() {
		String time_format = (String) ConfigHelper.getSharePref(getActivity(), "setting", "time_format_key", 1);
		if (time_format == null || time_format.equals("")) {
			time_format = "";
		}
		Log.d(TAG, "timeformat read :" + time_format);
		// Read on every call, so a sync error also reverts the date order kept in memory.
		this.showdateType = (int) ConfigHelper.getSharePref(getActivity(), "setting", "DATE_TYPE_ITEM_KEY", 2);
		if ("12".equals(time_format)) {
			showSelectImageView(iv_timeformat_12);
			is24H = false;
			isShowDate = false;
			isShowBattery = false;
			isShowHR = false;
			mIsvertical = false;
		} else if ("24".equals(time_format)) {
			showSelectImageView(iv_timeformat_24);
			is24H = true;
			isShowDate = false;
			isShowBattery = false;
			isShowHR = false;
			mIsvertical = false;
		} else if ("24_d".equals(time_format)) {
			showSelectImageView(iv_timeformat_24_date);
			is24H = true;
			isShowDate = true;
			isShowBattery = false;
			isShowHR = false;
			mIsvertical = false;
		} else if ("24_d_b".equals(time_format)) {
			showSelectImageView(iv_timeformat_24_date_battery);
			is24H = true;
			isShowDate = true;
			isShowBattery = true;
			isShowHR = false;
			mIsvertical = false;
		} else if ("12_v".equals(time_format)) {
			showSelectImageView(iv_timeformat_12_vertical);
			is24H = false;
			isShowDate = false;
			isShowBattery = false;
			isShowHR = false;
			mIsvertical = true;
		} else if ("24_v".equals(time_format)) {
			showSelectImageView(iv_timeformat_24_vertical);
			is24H = true;
			isShowDate = false;
			isShowBattery = false;
			isShowHR = false;
			mIsvertical = true;
		} else if ("12_d_b_v".equals(time_format)) {
			showSelectImageView(iv_12_battery_vertical);
			is24H = false;
			isShowDate = true;
			isShowBattery = true;
			isShowHR = false;
			mIsvertical = true;
		} else if ("24_d_b_v".equals(time_format)) {
			showSelectImageView(iv_24_battery_vertical);
			is24H = true;
			isShowDate = true;
			isShowBattery = true;
			isShowHR = false;
			mIsvertical = true;
		} else if ("12_d".equals(time_format)) {
			showSelectImageView(iv_timeformat_12_date);
			is24H = false;
			isShowDate = true;
			isShowBattery = false;
			isShowHR = false;
			mIsvertical = false;
		} else if ("12_d_b".equals(time_format)) {
			showSelectImageView(iv_timeformat_12_date_battery);
			is24H = false;
			isShowDate = true;
			isShowBattery = true;
			isShowHR = false;
			mIsvertical = false;
		} else if ("24_d_b_h".equals(time_format)) {
			showSelectImageView(iv_timeformat_24_date_battery_hr);
			is24H = true;
			isShowDate = true;
			isShowBattery = true;
			isShowHR = true;
			mIsvertical = false;
		} else if ("12_d_b_h".equals(time_format)) {
			showSelectImageView(iv_timeformat_12_date_battery_hr);
			is24H = false;
			isShowDate = true;
			isShowBattery = true;
			isShowHR = true;
			mIsvertical = false;
		} else if ("24_b_h_v".equals(time_format)) {
			showSelectImageView(iv_timeformat_24_battery_hr_vertical);
			is24H = true;
			isShowDate = false;
			isShowBattery = true;
			isShowHR = true;
			mIsvertical = true;
		} else if ("12_b_h_v".equals(time_format)) {
			showSelectImageView(iv_timeformat_12_battery_hr_vertical);
			is24H = false;
			isShowDate = false;
			isShowBattery = true;
			isShowHR = true;
			mIsvertical = true;
		}

		// 载入inactivity spinner adapter
		inActInterList = getIntervalData();
		inActInterAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, inActInterList);
		inActInterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		inActInterSpn.setAdapter(inActInterAdapter);

	}

	// results adapter of interval spinner
	private List<String> getIntervalData() {
		List<String> list1 = new ArrayList<String>();
		list1.add("15 minutes");
		list1.add("30 minutes");
		list1.add("45 minutes");
		list1.add("1 hour");
		list1.add("1h 15 min");
		list1.add("1h 30 min");
		list1.add("1h 45 min");
		list1.add("2 hours");
		list1.add("2h 15 min");
		list1.add("2h 30 min");
		list1.add("2h 45 min");
		list1.add("3  hours");
		list1.add("3h 15 min");
		list1.add("3h 30 min");
		list1.add("3h 45 min");
		list1.add("4  hours");

		return list1;
	}// ends

	/**
	 * Each view gets its own ClickListener, which dispatches on the view id. The unit rows use
	 * method references instead, and the two checkboxes and the spinner get separate listeners.
	 */
	public void setListeners() {
		btn_left1.setOnClickListener(new ClickListener());
		btn_left2.setOnClickListener(new ClickListener());
		layout_country.setOnClickListener(new ClickListener());
		layout_timeformat.setOnClickListener(new ClickListener());
		layout_dateform.setOnClickListener(new ClickListener());
		sv_notifications.setOnClickListener(new ClickListener());
		tog_callpush.setOnClickListener(new ClickListener());
		tog_smspush.setOnClickListener(new ClickListener());

		layout_timeformat_12.setOnClickListener(new ClickListener());
		layout_timeformat_24.setOnClickListener(new ClickListener());
		layout_timeformat_24_date_battery.setOnClickListener(new ClickListener());
		layout_timeformat_12_date_battery.setOnClickListener(new ClickListener());

		layout_timeformat_24_vertical.setOnClickListener(new ClickListener());
		layout_timeformat_12_vertical.setOnClickListener(new ClickListener());
		layout_12_battery_vertical.setOnClickListener(new ClickListener());
		layout_24_battery_vertical.setOnClickListener(new ClickListener());

		layout_timeformat_24_date.setOnClickListener(new ClickListener());
		layout_timeformat_12_date.setOnClickListener(new ClickListener());
		layout_timeformat_24_date_battery_hr.setOnClickListener(new ClickListener());
		layout_timeformat_12_date_battery_hr.setOnClickListener(new ClickListener());
		layout_timeformat_24_battery_hr_vertical.setOnClickListener(new ClickListener());
		layout_timeformat_12_battery_hr_vertical.setOnClickListener(new ClickListener());
		layout_date_dd.setOnClickListener(new ClickListener());
		layout_date_mm.setOnClickListener(new ClickListener());
		layout_date_yy.setOnClickListener(new ClickListener());
		img_bri01.setOnClickListener(new ClickListener());
		img_bri02.setOnClickListener(new ClickListener());
		img_bri03.setOnClickListener(new ClickListener());
		layout_sleep_awakeTime.setOnClickListener(new ClickListener());
		layout_sleep_bedtime.setOnClickListener(new ClickListener());

		layout_sleepsetup.setOnClickListener(new ClickListener());
		layout_calores_type.setOnClickListener(new ClickListener());
		rl_active.setOnClickListener(new ClickListener());
		rl_active_resting.setOnClickListener(new ClickListener());

		layout_inactivity.setOnClickListener(new ClickListener());
		layout_inactivity_end.setOnClickListener(new ClickListener());
		layout_inactivity_interval.setOnClickListener(new ClickListener());
		layout_inactivity_start.setOnClickListener(new ClickListener());

		tv_save.setOnClickListener(new ClickListener());
		rootView.findViewById(R.id.layout_lengthunits).setOnClickListener(this::layout_lengthunits_clicked);
		rootView.findViewById(R.id.layout_weightunits).setOnClickListener(this::layout_weightunits_clicked);
		rootView.findViewById(R.id.layout_lengthunits1).setOnClickListener(this::layout_lengthunits1_clicked);
		rootView.findViewById(R.id.layout_lengthunits2).setOnClickListener(this::layout_lengthunits2_clicked);
		rootView.findViewById(R.id.layout_weightunits1).setOnClickListener(this::layout_weightunits1_clicked);
		rootView.findViewById(R.id.layout_weightunits2).setOnClickListener(this::layout_weightunits2_clicked);
		// inactivity sw onCheckedChanged listener
		cbx_inactivitysw.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only unchecking asks to sync at once; a checked switch waits for the Save
				// button. Answering No re-checks it through set_inactivitysw, so the listener does
				// not fire again.
				if (isSkip_inactivitysw || isChecked)
					return;
				AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
				builder1.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int id) {
						Syn_InactivityToDevice();
					}
				});
				builder1.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						set_inactivitysw(!cbx_inactivitysw.isChecked());
					}
				});

				builder1.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.tips));
				AlertDialog b1 = builder1.create();
				b1.show();
			}
		});// ends check changed listener

		// interval spinner selected listener
		inActInterSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
				// For example, position 3 gives (3 + 1) * 15 = 60 minutes.
				inactivity_interval = (position + 1) * 15; // interval unit == min
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		cbxSleepSW.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The label changes for every change, including the ones made by setAutoSleepSw,
				// before the skip check.
				if (isChecked) {
					tv_sleepsw.setText(R.string.adseting_presetsleep_disable);
				} else
					tv_sleepsw.setText(R.string.adseting_presetsleep_enable);

				// Same pattern as the inactivity switch. Only turning preset sleep off syncs at
				// once, and No restores the switch without a new prompt.
				if (skipSleepSw || isChecked)
					return;
				AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
				builder1.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						setAutoSleepToDevice(cbxSleepSW.isChecked());
					}
				});
				builder1.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						setAutoSleepSw(!cbxSleepSW.isChecked());
					}
				});

				builder1.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.tips));
				AlertDialog b1 = builder1.create();
				b1.show();
			}
		});
	}// end funt.

	/**
	 * Raising the skip flag around setChecked keeps the change listener from showing its confirm
	 * dialog.
	 */
	private void set_inactivitysw(boolean isChecked) {
		isSkip_inactivitysw = true;
		cbx_inactivitysw.setChecked(isChecked);
		isSkip_inactivitysw = false;
	}

	// 监听类
	class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				// Starts MainActivity with the settings tab extra and finishes the host activity
				// with a slide animation.
				case R.id.btn_left1:// 返回首页-点击事件
					Log.d(TAG, "---------onclick return1");
					Intent mIntent = new Intent(getActivity(), MainActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("dateType", "settings_item_key");
					mIntent.putExtras(bundle);
					getActivity().startActivity(mIntent);
					getActivity().finish();
					getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
					break;
				case R.id.btn_left2:
					Log.d(TAG, "left2 click...");
					// After opening a clock sub-choice, back returns to the clock list, and
					// setupType is reset so the next back goes to the main panel.
					if (setupType == 1) {
						timeFormatClick();
						setupType = 0;
						return;
					}
					btn_left1.setVisibility(View.VISIBLE);
					btn_left2.setVisibility(View.GONE);
					setTitleName(getString(R.string.advanced_setting1));
					sv_advanced.setVisibility(View.VISIBLE);
					sv_timeformat.setVisibility(View.GONE);
					sv_lengthunits.setVisibility(View.GONE);
					sv_weightunits.setVisibility(View.GONE);
					sv_scrollpushView.setVisibility(View.GONE);
					sv_dateformat.setVisibility(View.GONE);
					sv_sleepSet.setVisibility(View.GONE);
					sv_inactivity.setVisibility(View.GONE);
					tv_save.setVisibility(View.INVISIBLE);
					ll_calories.setVisibility(View.GONE);
					break;
				case R.id.tv_save:
					Log.d(TAG, "now setpageMode :" + setPageMode);
					// The button's text is its state. Edit unlocks the fields, and Save asks for
					// confirmation, then syncs the page selected by setPageMode.
					if (tv_save.getText().toString().equals(getResources().getString(R.string.edit))) {
						tv_save.setText(getResources().getString(R.string.reminder_save));
						setClickAble(true);
					} else {
						// 同步再保存，耗时操作
						AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
						builder1.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
							@SuppressLint("NewApi")
							public void onClick(DialogInterface dialog, int id) {
								if (setPageMode == 1) {
									Syn_InactivityToDevice();
								} else if (setPageMode == 2) {
									setAutoSleepToDevice(cbxSleepSW.isChecked());
								}
							}
						});
						builder1.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});

						builder1.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.tips));
						AlertDialog b1 = builder1.create();
						b1.show();
					}
					break;
				case R.id.layout_timeformat:
					timeFormatClick();
					break;
				case R.id.layout_country:
					// Clearing isSetPush here and on the other rows marks that the user left the
					// push panel.
					isSetPush = false;
					Intent intent = new Intent();
					intent.setClass(getActivity(), CountryActivity.class);
					startActivity(intent);
					break;
				case R.id.layout_dateform:
					isSetPush = false;
					setTitleName(getString(R.string.timeformat));
					btn_left1.setVisibility(View.GONE);
					btn_left2.setVisibility(View.VISIBLE);
					sv_advanced.setVisibility(View.GONE);
					sv_timeformat.setVisibility(View.GONE);
					sv_lengthunits.setVisibility(View.GONE);
					sv_weightunits.setVisibility(View.GONE);
					sv_scrollpushView.setVisibility(View.GONE);
					sv_dateformat.setVisibility(View.VISIBLE);
					sv_inactivity.setVisibility(View.GONE);
					ll_calories.setVisibility(View.GONE);
					break;
				case R.id.img_bri01:
					synBrightness(1);
					break;
				case R.id.img_bri02:
					synBrightness(2);
					break;
				case R.id.img_bri03:
					synBrightness(3);
					break;
				case R.id.layout_inactivity:
					tv_save.setText(getResources().getString(R.string.reminder_save));
					setClickAble(true);
					setTitleName(getString(R.string.inactivity_alert_title));
					btn_left1.setVisibility(View.GONE);
					btn_left2.setVisibility(View.VISIBLE);
					sv_advanced.setVisibility(View.GONE);
					sv_timeformat.setVisibility(View.GONE);
					sv_lengthunits.setVisibility(View.GONE);
					sv_weightunits.setVisibility(View.GONE);
					sv_dateformat.setVisibility(View.GONE);
					sv_sleepSet.setVisibility(View.GONE);
					sv_inactivity.setVisibility(View.VISIBLE);
					tv_save.setVisibility(View.VISIBLE);
					ll_calories.setVisibility(View.GONE);
					setPageMode = 1;
					initInActivityStatus();
					break;
				case R.id.layout_presetsleep:
					setTitleName(getString(R.string.adseting_presetsleep_title));
					tv_save.setText(getResources().getString(R.string.reminder_save));
					btn_left1.setVisibility(View.GONE);
					btn_left2.setVisibility(View.VISIBLE);
					sv_advanced.setVisibility(View.GONE);
					sv_timeformat.setVisibility(View.GONE);
					sv_lengthunits.setVisibility(View.GONE);
					sv_weightunits.setVisibility(View.GONE);
					sv_dateformat.setVisibility(View.GONE);
					sv_sleepSet.setVisibility(View.VISIBLE);
					sv_inactivity.setVisibility(View.GONE);
					tv_save.setVisibility(View.VISIBLE);
					ll_calories.setVisibility(View.GONE);
					setPageMode = 2;
					boolean isAutoSleep = (boolean) ConfigHelper.getSharePref(getActivity(), "setting", "AUTOSLEEP_SW_ITEM_KEY", 4);
					setAutoSleepSw(isAutoSleep);
					initPresetSleepStatus();
					break;
				// English gets a fixed title. Other languages get the resource text with only its
				// first character upper case, so "xYZ" becomes "Xyz".
				case R.id.layout_calores_type:
					Resources res = getResources();
					Configuration conf = res.getConfiguration();
					String language = conf.locale.getLanguage();
					Log.d(TAG, "--------language:" + language);
					String title = getString(R.string.adseting_caloriestype_item);
					if ("en".equals(language)) {
						title = "Calories Type";
					} else {
						title = title.substring(0, 1).toUpperCase() + title.substring(1).toLowerCase();
					}
					setTitleName(title);
					btn_left1.setVisibility(View.GONE);
					btn_left2.setVisibility(View.VISIBLE);
					sv_advanced.setVisibility(View.GONE);
					sv_timeformat.setVisibility(View.GONE);
					sv_lengthunits.setVisibility(View.GONE);
					sv_weightunits.setVisibility(View.GONE);
					sv_dateformat.setVisibility(View.GONE);
					sv_sleepSet.setVisibility(View.GONE);
					sv_inactivity.setVisibility(View.GONE);
					ll_calories.setVisibility(View.VISIBLE);
					break;
				case R.id.layout_pushset:
					tv_title.setText(getString(R.string.push_callAndSms2));
					btn_left1.setVisibility(View.GONE);
					btn_left2.setVisibility(View.VISIBLE);
					sv_advanced.setVisibility(View.GONE);
					sv_timeformat.setVisibility(View.GONE);
					sv_lengthunits.setVisibility(View.GONE);
					sv_weightunits.setVisibility(View.GONE);
					sv_scrollpushView.setVisibility(View.VISIBLE);
					sv_dateformat.setVisibility(View.GONE);
					ll_calories.setVisibility(View.GONE);
					break;
				case R.id.rl_active:
					caloriesType = 1;
					iv_active.setVisibility(View.VISIBLE);
					iv_active_resting.setVisibility(View.GONE);
					// The calories choice reuses the clock confirm-and-sync path. ATimeType 37
					// becomes orderType 37 in the receiver, which sends caloriesType.
					setTimeFormat(37);
					break;
				case R.id.rl_active_resting:
					caloriesType = 2;
					iv_active.setVisibility(View.GONE);
					iv_active_resting.setVisibility(View.VISIBLE);
					setTimeFormat(37);
					break;
				// inactivity related buttons
				case R.id.layout_inactivity_interval:
					// The row forwards its click to the spinner, so tapping anywhere on it opens
					// the list.
					inActInterSpn.performClick();
					break;
				case R.id.layout_inactivity_start:
					tmPicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							// Acts only when the picker view is still shown, so a callback after
							// the dialog was dismissed is ignored.
							if (view.isShown()) {
								// For example, 9:05 gives 9 * 60 + 5 = 545 minutes.
								inactivity_start = hourOfDay * 60 + minute; // unit -> min
								tv_start.setText(String.format("%02d", inactivity_start / 60) + ":" + String.format("%02d", inactivity_start % 60));
							}
						}
					}, inactivity_start / 60, inactivity_start % 60, true);
					tmPicker.show();
					break;
				case R.id.layout_inactivity_end:
					tmPicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							if (view.isShown()) {
								inactivity_end = hourOfDay * 60 + minute; // unit -> min
								tv_end.setText(String.format("%02d", inactivity_end / 60) + ":" + String.format("%02d", inactivity_end % 60));
							}
						}
					}, inactivity_end / 60, inactivity_end % 60, true);
					tmPicker.show();
					break;
				case R.id.layout_sleep_wakeuptime:
					// The pickers open only while preset sleep is on. The values go into the
					// static fields, and nothing is sent until Save.
					boolean isShowTimePicker = cbxSleepSW.isChecked();
					if (isShowTimePicker) {
						int hour = (int) ConfigHelper.getSharePref(getActivity(), "setting", "SLEEP_AWAKETIMEH_KEY", 2);
						int minute = (int) ConfigHelper.getSharePref(getActivity(), "setting", "SLEEP_AWAKETIMEM_KEY", 2);
						tmPicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								if (view.isShown()) {
									// Picking a time clears isSynAutoSleepSW, so a failed sleep
									// reply is later reported through SYnTimeTypeError instead of
									// the switch-restoring path.
									isSynAutoSleepSW = false;
									Log.d(TAG, "isSynAutoSleepSW :" + isSynAutoSleepSW);
									sleep_awakeTimeH = hourOfDay;
									sleep_awakeTimeM = minute;
									tv_awakeTime.setText(String.format("%02d", sleep_awakeTimeH) + ":" + String.format("%02d", sleep_awakeTimeM));
								}
							}
						}, sleep_awakeTimeH, sleep_awakeTimeM, true);
						tmPicker.show();
					}
					break;
				case R.id.layout_sleep_bedtime:
					boolean isShowTimePicker1 = cbxSleepSW.isChecked();
					if (isShowTimePicker1) {
						tmPicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								if (view.isShown()) {
									isSynAutoSleepSW = false;
									Log.d(TAG, "isSynAutoSleepSW :" + isSynAutoSleepSW);
									sleep_bedTimeH = hourOfDay;
									sleep_bedTimeM = minute;
									tv_bedTime.setText(String.format("%02d", sleep_bedTimeH) + ":" + String.format("%02d", sleep_bedTimeM));
								}
							}
						}, sleep_bedTimeH, sleep_bedTimeM, true);
						tmPicker.show();
					}
					break;
				// A ToggleButton has already changed state when its click fires, so set_callPush
				// sees the new value.
				case R.id.togCall:
					Log.d(TAG, "<<==enter tb_push");
					set_callPush(1);
					break;
				case R.id.togSMS:
					set_callPush(2);
					break;
				// The flags must be set before setTimeFormat because SynTimeTypeOK builds the
				// saved key from them. Plain 12 and 24 rows also reset the date order to 0.
				case R.id.layout_timeformat_24:
					isSetPush = false;
					showSelectImageView(iv_timeformat_24);
					is24H = true;
					isShowDate = false;
					isShowBattery = false;
					isShowHR = false;
					mIsvertical = false;
					showdateType = 0;
					setTimeFormat(24);
					break;
				case R.id.layout_timeformat_12:
					isSetPush = false;
					showSelectImageView(iv_timeformat_12);
					is24H = false;
					isShowDate = false;
					isShowBattery = false;
					isShowHR = false;
					mIsvertical = false;
					showdateType = 0;
					setTimeFormat(12);
					break;
				// The rows with date, battery, HR or vertical layout also call initDateTypes,
				// which arms the back button to return to the clock list.
				case R.id.layout_timeformat_24_date:
					isSetPush = false;
					showSelectImageView(iv_timeformat_24_date);
					initDateTypes();
					is24H = true;
					isShowDate = true;
					isShowBattery = false;
					isShowHR = false;
					mIsvertical = false;
					setTimeFormat(15);
					break;
				case R.id.layout_timeformat_12_date:
					isSetPush = false;
					showSelectImageView(iv_timeformat_12_date);
					initDateTypes();
					is24H = false;
					isShowDate = true;
					isShowBattery = false;
					isShowHR = false;
					mIsvertical = false;
					setTimeFormat(18);
					break;
				case R.id.layout_timeformat_24_date_battery:
					isSetPush = false;
					showSelectImageView(iv_timeformat_24_date_battery);
					initDateTypes();
					is24H = true;
					isShowDate = true;
					isShowBattery = true;
					isShowHR = false;
					mIsvertical = false;
					setTimeFormat(16);
					break;
				case R.id.layout_timeformat_12_date_battery:
					isSetPush = false;
					showSelectImageView(iv_timeformat_12_date_battery);
					initDateTypes();
					is24H = false;
					isShowDate = true;
					isShowBattery = true;
					isShowHR = false;
					mIsvertical = false;
					setTimeFormat(17);
					break;
				case R.id.layout_timeformat_24_date_battery_hr:
					isSetPush = false;
					showSelectImageView(iv_timeformat_24_date_battery_hr);
					initDateTypes();
					is24H = true;
					isShowDate = true;
					isShowBattery = true;
					isShowHR = true;
					mIsvertical = false;
					setTimeFormat(33);
					break;
				case R.id.layout_timeformat_12_date_battery_hr:
					isSetPush = false;
					showSelectImageView(iv_timeformat_12_date_battery_hr);
					initDateTypes();
					is24H = false;
					isShowDate = true;
					isShowBattery = true;
					isShowHR = true;
					mIsvertical = false;
					setTimeFormat(34);
					break;
				case R.id.layout_timeformat_24_vertical:
					isSetPush = false;
					showSelectImageView(iv_timeformat_24_vertical);
					initDateTypes();
					is24H = true;
					isShowDate = false;
					isShowBattery = false;
					isShowHR = false;
					mIsvertical = true;
					setTimeFormat(14);
					break;
				case R.id.layout_timeformat_12_vertical:
					isSetPush = false;
					showSelectImageView(iv_timeformat_12_vertical);
					initDateTypes();
					is24H = false;
					isShowDate = false;
					isShowBattery = false;
					isShowHR = false;
					mIsvertical = true;
					setTimeFormat(13);
					break;
				case R.id.layout_timeformat_24_battery_vertical:
					isSetPush = false;
					showSelectImageView(iv_24_battery_vertical);
					initDateTypes();
					is24H = true;
					isShowDate = true;
					isShowBattery = true;
					isShowHR = false;
					mIsvertical = true;
					setTimeFormat(20);
					break;
				case R.id.layout_timeformat_12_battery_vertical:
					isSetPush = false;
					showSelectImageView(iv_12_battery_vertical);
					initDateTypes();
					is24H = false;
					isShowDate = true;
					isShowBattery = true;
					isShowHR = false;
					mIsvertical = true;
					setTimeFormat(19);
					break;
				case R.id.layout_timeformat_24_battery_hr_vertical:
					isSetPush = false;
					showSelectImageView(iv_timeformat_24_battery_hr_vertical);
					initDateTypes();
					is24H = true;
					isShowDate = false;
					isShowBattery = true;
					isShowHR = true;
					mIsvertical = true;
					setTimeFormat(35);
					break;
				case R.id.layout_timeformat_12_battery_hr_vertical:
					isSetPush = false;
					showSelectImageView(iv_timeformat_12_battery_hr_vertical);
					initDateTypes();
					is24H = false;
					isShowDate = false;
					isShowBattery = true;
					isShowHR = true;
					mIsvertical = true;
					setTimeFormat(36);
					break;
				case R.id.layout_date_dd:
					iv_datetype_dd.setVisibility(View.VISIBLE);
					iv_datetype_mm.setVisibility(View.INVISIBLE);
					iv_datetype_yy.setVisibility(View.INVISIBLE);
					showdateType = 0;
					// The date-order rows pass 3, 2 and 4. These are not in the orderType table,
					// so the sync sends the saved clock format that Syn_TimeFormatToDevice set.
					setTimeFormat(3);
					break;
				case R.id.layout_date_mm:
					iv_datetype_dd.setVisibility(View.INVISIBLE);
					iv_datetype_mm.setVisibility(View.VISIBLE);
					iv_datetype_yy.setVisibility(View.INVISIBLE);
					showdateType = 1;
					setTimeFormat(2);
					break;
				case R.id.layout_date_yy:
					iv_datetype_dd.setVisibility(View.INVISIBLE);
					iv_datetype_mm.setVisibility(View.INVISIBLE);
					iv_datetype_yy.setVisibility(View.VISIBLE);
					showdateType = 2;
					setTimeFormat(4);
					break;
				// ----------end of events------------//
				default:
					break;
			} // end switch : onClick
		}

		/**
		 * Opens the clock list. initTimeImg sets previews and hides rows by device, then
		 * initTimeFormat marks the saved choice.
		 */
		private void timeFormatClick() {
			isSetPush = false;
			setTitleName(getString(R.string.adseting_clocktype_title));
			btn_left1.setVisibility(View.GONE);
			btn_left2.setVisibility(View.VISIBLE);
			sv_advanced.setVisibility(View.GONE);
			sv_timeformat.setVisibility(View.VISIBLE);
			sv_lengthunits.setVisibility(View.GONE);
			sv_weightunits.setVisibility(View.GONE);
			sv_scrollpushView.setVisibility(View.GONE);
			sv_dateformat.setVisibility(View.GONE);
			ll_calories.setVisibility(View.GONE);

			initTimeImg();
			initTimeFormat();
		}
	}// ends view Listener

	/**
	 * Public handlers that take a View; only the unit handlers among them are wired in
	 * setListeners, through method references.
	 */
	public void btn_return1_clicked(View view) {
		Log.d(TAG, ">>>>>>>>>>>return1");
		getActivity().finish();
	}

	public void btn_return2_clicked(View view) {
		btn_left1.setVisibility(View.VISIBLE);
		btn_left2.setVisibility(View.GONE);
		sv_advanced.setVisibility(View.VISIBLE);
		sv_timeformat.setVisibility(View.GONE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.GONE);
		sv_sleepSet.setVisibility(View.GONE);
	}

	public void layout_country_clicked(View view) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), CountryActivity.class);
		startActivity(intent);
	}

	public void layout_timeformat_clicked(View view) {
		setTitleName(getString(R.string.adseting_clocktype_title));
		btn_left1.setVisibility(View.GONE);
		btn_left2.setVisibility(View.VISIBLE);
		sv_scrollpushView.setVisibility(View.GONE);
		sv_advanced.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.VISIBLE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.GONE);
	}

	public void layout_pushset_clicked(View view) {
		tv_title.setText(getString(R.string.push_callAndSms2));
		btn_left1.setVisibility(View.GONE);
		btn_left2.setVisibility(View.VISIBLE);
		sv_advanced.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.GONE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.GONE);
		sv_scrollpushView.setVisibility(View.VISIBLE);
	}

	public void layout_lengthunits_clicked(View view) {
		tv_title.setText(getString(R.string.lengthunits));
		btn_left1.setVisibility(View.GONE);
		btn_left2.setVisibility(View.VISIBLE);
		sv_advanced.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.GONE);
		sv_lengthunits.setVisibility(View.VISIBLE);
		sv_weightunits.setVisibility(View.GONE);
	}

	public void layout_weightunits_clicked(View view) {
		tv_title.setText(getString(R.string.weightunits));
		btn_left1.setVisibility(View.GONE);
		btn_left2.setVisibility(View.VISIBLE);
		sv_advanced.setVisibility(View.GONE);
		sv_timeformat.setVisibility(View.GONE);
		sv_lengthunits.setVisibility(View.GONE);
		sv_weightunits.setVisibility(View.VISIBLE);
	}

	public void layout_timeformat_12_clicked(View view) {
		Log.d(TAG, "-------------layout_timeformat_12_clicked");
		iv_timeformat_12.setVisibility(View.VISIBLE);
		iv_timeformat_24.setVisibility(View.GONE);
	}

	public void layout_timeformat_24_clicked(View view) {
		Log.d(TAG, "-------------layout_timeformat_24_clicked");
		iv_timeformat_12.setVisibility(View.GONE);
		iv_timeformat_24.setVisibility(View.VISIBLE);
	}

	/**
	 * The unit keys are written as a pair, with is_cent_kilometers_key and is_feetmiles_key always
	 * opposite, plus a display string. Nothing is sent to the watch.
	 */
	public void layout_lengthunits1_clicked(View view) {
		Log.d(TAG, "-------------layout_lengthunits1_clicked");
		iv_lengthunits1.setVisibility(View.VISIBLE);
		iv_lengthunits2.setVisibility(View.GONE);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_cent_kilometers_key", true);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_feetmiles_key", false);
		ConfigHelper.setSharePref(getActivity(), "setting", "length_unit_key", getString(R.string.cent_kilometers));
	}

	public void layout_lengthunits2_clicked(View view) {
		Log.d(TAG, "-------------layout_lengthunits2_clicked");
		iv_lengthunits1.setVisibility(View.GONE);
		iv_lengthunits2.setVisibility(View.VISIBLE);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_cent_kilometers_key", false);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_feetmiles_key", true);
		ConfigHelper.setSharePref(getActivity(), "setting", "length_unit_key", getString(R.string.feetmiles));
	}

	/**
	 * Same pattern as the length rows: is_kilograms_key and is_pounds_key are written as
	 * opposites.
	 */
	public void layout_weightunits1_clicked(View view) {
		Log.d(TAG, "-------------layout_weightunits1_clicked");
		iv_weightunits1.setVisibility(View.VISIBLE);
		iv_weightunits2.setVisibility(View.GONE);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_kilograms_key", true);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_pounds_key", false);
		ConfigHelper.setSharePref(getActivity(), "setting", "weight_unit_key", getString(R.string.kilograms));
	}

	public void layout_weightunits2_clicked(View view) {
		Log.d(TAG, "-------------layout_weightunits2_clicked");
		iv_weightunits1.setVisibility(View.GONE);
		iv_weightunits2.setVisibility(View.VISIBLE);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_kilograms_key", false);
		ConfigHelper.setSharePref(getActivity(), "setting", "is_pounds_key", true);
		ConfigHelper.setSharePref(getActivity(), "setting", "weight_unit_key", getString(R.string.pounds));
	}

	/**
	 * Returns false after showing a dialog when the email is empty or fails
	 * CommonUtil.emailFormat, otherwise true.
	 */
	private boolean check() {
		boolean reTag = false;
		if ("".equals(reset_email.getText().toString())) {
			DialogUtil.commonDialog(getActivity(), getString(R.string.app_name), getString(R.string.reg_email_null));
			return reTag;
		}
		if (!CommonUtil.emailFormat(reset_email.getText().toString())) {
			DialogUtil.commonDialog(getActivity(), getString(R.string.app_name), getString(R.string.reg_email_wrong));
			return reTag;
		}
		return true;
	}

	/**
	 * Titles longer than 12 characters use 16sp so they fit; shorter ones use 22sp.
	 */
	private void setTitleName(String title) {
		tv_title.setText(title);
		if (title.length() > 12)
			tv_title.setTextSize(16);
		else
			tv_title.setTextSize(22);

	}

	/**
	 * Locks or unlocks every inactivity control together. It is called with true in Edit mode and
	 * with false after a successful save.
	 */
	public void setClickAble(boolean isclick) {
		if (isclick) {
			cbx_inactivitysw.setClickable(true);
			layout_inactivity_interval.setClickable(true);
			layout_inactivity_start.setClickable(true);
			layout_inactivity_end.setClickable(true);
			inActInterSpn.setClickable(true);
			togglebutton_time1.setClickable(true);
			togglebutton_time2.setClickable(true);
			togglebutton_time3.setClickable(true);
			togglebutton_time4.setClickable(true);
			togglebutton_time5.setClickable(true);
			togglebutton_time6.setClickable(true);
			togglebutton_time7.setClickable(true);
		} else {
			cbx_inactivitysw.setClickable(false);
			layout_inactivity_interval.setClickable(false);
			layout_inactivity_start.setClickable(false);
			layout_inactivity_end.setClickable(false);
			inActInterSpn.setClickable(false);
			togglebutton_time1.setClickable(false);
			togglebutton_time2.setClickable(false);
			togglebutton_time3.setClickable(false);
			togglebutton_time4.setClickable(false);
			togglebutton_time5.setClickable(false);
			togglebutton_time6.setClickable(false);
			togglebutton_time7.setClickable(false);
		}
	}

	/**
	 * Hides all fourteen clock ticks before showing the given one, so only one is visible when iv
	 * is one of them.
	 */
	public void showSelectImageView(ImageView iv) {
		iv_timeformat_12.setVisibility(View.GONE);
		iv_timeformat_24.setVisibility(View.GONE);
		iv_timeformat_24_date.setVisibility(View.GONE);
		iv_timeformat_12_date.setVisibility(View.GONE);
		iv_timeformat_12_date_battery.setVisibility(View.GONE);
		iv_timeformat_24_date_battery.setVisibility(View.GONE);
		iv_timeformat_12_vertical.setVisibility(View.GONE);
		iv_timeformat_24_vertical.setVisibility(View.GONE);
		iv_12_battery_vertical.setVisibility(View.GONE);
		iv_24_battery_vertical.setVisibility(View.GONE);
		// plus
		iv_timeformat_24_date_battery_hr.setVisibility(View.GONE);
		iv_timeformat_12_date_battery_hr.setVisibility(View.GONE);
		iv_timeformat_24_battery_hr_vertical.setVisibility(View.GONE);
		iv_timeformat_12_battery_hr_vertical.setVisibility(View.GONE);
		iv.setVisibility(View.VISIBLE);

	}

	/**
	 * For the ZeFit2 device, swaps in its preview images and hides the four heart-rate rows that
	 * init may have shown; other devices keep the layout's images.
	 */
	public void initTimeImg() {
		if (PublicData.mBindDeviceName.equals(PublicData.NAME_ZEFIT2)) {
			Log.e(TAG, "++绑定ZeFit2");
			// 不显示心率
			img_24h.setImageResource(R.drawable.l28w_time_24);
			img_12h.setImageResource(R.drawable.l28w_time_12);
			img_time_24_date.setImageResource(R.drawable.l28w_time_24_date);
			img_time_12_date.setImageResource(R.drawable.l28w_time_12_date);
			img_time_24_date_battery.setImageResource(R.drawable.l28w_time_24_date_battery);
			img_time_12_date_battery.setImageResource(R.drawable.l28w_time_12_date_battery);
			img_time_24_vertical.setImageResource(R.drawable.l28w_time_24_vertical);
			img_time_12_vertical.setImageResource(R.drawable.l28w_time_12_vertical);
			img_time_24_battery_vertical.setImageResource(R.drawable.l28w_time_24_battery_vertical);
			img_time_12_battery_vertical.setImageResource(R.drawable.l28w_time_12_battery_vertical);
			layout_timeformat_24_date_battery_hr.setVisibility(View.GONE);
			layout_timeformat_12_date_battery_hr.setVisibility(View.GONE);
			layout_timeformat_24_battery_hr_vertical.setVisibility(View.GONE);
			layout_timeformat_12_battery_hr_vertical.setVisibility(View.GONE);
		} else {
			Log.e(TAG, "++未绑定/绑定ZeFit2 Plus");
		}
	}

	/**
	 * A failed read or cast, or any negative value, falls back to 23:00 bed and 07:00 wake time
	 * for all four fields at once.
	 */
	private void initPresetSleepStatus() {
		try {
			sleep_bedTimeH = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "SLEEP_BEDTIMEH_KEY", 2);
			sleep_bedTimeM = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "SLEEP_BEDTIMEM_KEY", 2);
			sleep_awakeTimeH = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "SLEEP_AWAKETIMEH_KEY", 2);
			sleep_awakeTimeM = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "SLEEP_AWAKETIMEM_KEY", 2);
		} catch (Exception e) {
			sleep_bedTimeH = 23;
			sleep_bedTimeM = 0;
			sleep_awakeTimeH = 7;
			sleep_awakeTimeM = 0;
		}
		if (sleep_bedTimeH < 0 || sleep_bedTimeM < 0 || sleep_awakeTimeH < 0 || sleep_awakeTimeM < 0) {
			sleep_bedTimeH = 23;
			sleep_bedTimeM = 0;
			sleep_awakeTimeH = 7;
			sleep_awakeTimeM = 0;
		}
		tv_awakeTime.setText(String.format("%02d", sleep_awakeTimeH) + ":" + String.format("%02d", sleep_awakeTimeM));
		tv_bedTime.setText(String.format("%02d", sleep_bedTimeH) + ":" + String.format("%02d", sleep_bedTimeM));
	}

	/**
	 * Reads through PublicData.appContext2 instead of getActivity(). Values below range get
	 * defaults: interval below 15 becomes 15, and a start or end below 1 becomes 10:00 or 20:00.
	 */
	private void initInActivityStatus() {
		isInactivitySwON = (boolean) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "INACTIVITY_SW_KEY", 4);
		set_inactivitysw(isInactivitySwON);
		inactivity_interval = (int) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "INACTIVITY_INTERVAL_KEY", 2);
		inactivity_interval = inactivity_interval < 15 ? 15 : inactivity_interval;
		// For example, 45 minutes selects position 45 / 15 - 1 = 2; a value that is not a multiple
		// of 15 rounds down.
		inActInterSpn.setSelection(inactivity_interval / 15 - 1);

		inactivity_start = (int) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "INACTIVITY_START_KEY", 2);
		// A stored start of 0 (midnight) counts as unset, so it shows 10:00 (600 minutes).
		inactivity_start = inactivity_start < 1 ? 10 * 60 : inactivity_start;
		tv_start.setText(String.format("%02d", inactivity_start / 60) + ":" + String.format("%02d", inactivity_start % 60));
		inactivity_end = (int) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "INACTIVITY_END_KEY", 2);
		inactivity_end = inactivity_end < 1 ? 20 * 60 : inactivity_end;
		tv_end.setText(String.format("%02d", inactivity_end / 60) + ":" + String.format("%02d", inactivity_end % 60));
		inactivity_weeks = (String) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "INACTIVITY_WEEKS_KEY", 1);
		// Any stored value that is not exactly seven characters turns every day off.
		if (inactivity_weeks == null || inactivity_weeks.length() != 7)
			inactivity_weeks = "0000000";
		// 根据inactivity_weeks补充初始化togglebutton开关状态
		if (inactivity_weeks.charAt(0) == '1') {
			togglebutton_time1.setChecked(true);
		} else
			togglebutton_time1.setChecked(false);
		if (inactivity_weeks.charAt(1) == '1') {
			togglebutton_time2.setChecked(true);
		} else
			togglebutton_time2.setChecked(false);
		if (inactivity_weeks.charAt(2) == '1') {
			togglebutton_time3.setChecked(true);
		} else
			togglebutton_time3.setChecked(false);
		if (inactivity_weeks.charAt(3) == '1') {
			togglebutton_time4.setChecked(true);
		} else
			togglebutton_time4.setChecked(false);
		if (inactivity_weeks.charAt(4) == '1') {
			togglebutton_time5.setChecked(true);
		} else
			togglebutton_time5.setChecked(false);
		if (inactivity_weeks.charAt(5) == '1') {
			togglebutton_time6.setChecked(true);
		} else
			togglebutton_time6.setChecked(false);
		if (inactivity_weeks.charAt(6) == '1') {
			togglebutton_time7.setChecked(true);
		} else
			togglebutton_time7.setChecked(false);
	}

	/**
	 * Sets the checkbox and its label under the skip flag, then shrinks the label to 14sp when it
	 * is longer than 20 characters.
	 */
	private void setAutoSleepSw(boolean isAutoSleep) {
		skipSleepSw = true;
		if (isAutoSleep) {
			cbxSleepSW.setChecked(true);
			tv_sleepsw.setText(R.string.adseting_presetsleep_disable);
		} else {
			cbxSleepSW.setChecked(false);
			tv_sleepsw.setText(R.string.adseting_presetsleep_enable);
		}
		skipSleepSw = false;
		if (tv_sleepsw.getText().length() > 20)
			tv_sleepsw.setTextSize(14);
		else
			tv_sleepsw.setTextSize(18);
	}

	@Override
	public void onStart() {
		Log.d(TAG, "-------->Start");
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "STOP...................");
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Clears Needresponse first, then unbinds, unregisters the receiver and closes the link.
	 * mIsBind becomes false, so later handler messages are ignored; onResume binds again.
	 */
	@Override
	public void onPause() {
		Log.d(TAG, "-------->Pause");
		Needresponse = false;
		if (mIsBind) {
			Log.d(TAG, "STOP bind servcie / unreg recver");
			getActivity().unbindService(mServiceConnection);
			getActivity().unregisterReceiver(mGattUpdateReceiver);
			if (mBluetoothLeService != null)
				mBluetoothLeService.close();
			mBluetoothLeService = null;
			mIsBind = false;
		}
		Log.d(TAG, "--NeedResponse is false");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "----------->Destroy");
		super.onDestroy();
	}

	/**
	 * Binds the service and reloads the push toggles each time the fragment returns. It also marks
	 * any sync as finished, so timeouts still pending skip their dialogs.
	 */
	@Override
	public void onResume() {
		Log.d(TAG, "-------->Resume");
		bindLeService();
		is_callpush = (boolean) ConfigHelper.getSharePref(getActivity(), "setting", "is_call_push", 4);
		is_smspush = (boolean) ConfigHelper.getSharePref(getActivity(), "setting", "is_sms_push", 4);
		Log.d(TAG, "<<<==is_push:" + is_callpush);
		tog_callpush.setChecked(is_callpush);
		tog_smspush.setChecked(is_smspush);
		closeProgressDiag();
		isAlreadyReturn = true;
		IsSyning = false;
		int MainVer = (int) ConfigHelper.getSharePref(getActivity(), "setting", "CURRENT_VER_MAJOR_ITEM", 2);
		int MinorVer = (int) ConfigHelper.getSharePref(getActivity(), "setting", "CURRENT_VER_MINOR_ITEM", 2);
		// Major and minor are compared as numbers: 4 and 9 or 4 and 10 pass, while 4 and 8 do
		// not.
		float firmwaveVersion = Float.parseFloat(MainVer + "." + Math.max(MinorVer, 0));
		Log.d(TAG, "固件版本：" + firmwaveVersion);
		// The calories-type row appears only for the Pulse device at version 4.9 or later, or any
		// major above 4. For example 4.9 passes and 4.8 does not.
		if ((MainVer > 4 || (MainVer == 4 && MinorVer > 8)) && PublicData.mBindDeviceName.equals(PublicData.NAME_ZEFIT2PULSE)) {
			layout_calores_type.setVisibility(View.VISIBLE);
		}
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "ONActivityReslutrequestcode:" + requestCode);
		// Only a cancelled Bluetooth enable request shows the toast; every other result goes to
		// the superclass.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The dialog is dismissed only while the host activity is not finishing.
	 */
	private void closeProgressDiag() {
		if (mProgressDialog != null && !getActivity().isFinishing())
			mProgressDialog.dismiss();
	}

	/**
	 * Reuses one dialog for the fragment's life; the sync starters repeat the same create-or-show
	 * steps inline.
	 */
	private void showProressDiag() {

		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, true);
		} else {
			mProgressDialog.show();
		}
		mProgressDialog.setCanceledOnTouchOutside(false);
	}
	/******************************* bind Le Service***************************************/

	public void bindLeService() {
		mIsBind = true;
		Log.d(TAG, "bind le Service");
		Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
		getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		getActivity().registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
	}

	/**
	 * The only place that sets the service reference; a disconnect clears it so later sends are
	 * skipped.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			Log.i(TAG, "DISCONNECT...");
		}
	};

	/**
	 * Builds an 11-byte frame with the phone's current local time. The year goes out low byte
	 * first in indices 3 and 4, and the month is raised by one because Calendar months start at 0.
	 */
	private byte[] SynTimeToZefit() {
		byte[] arr = new byte[11];
		arr[0] = 0x6e;
		arr[1] = 1;
		arr[2] = 0x15;
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		arr[3] = (byte) year;
		arr[4] = (byte) (year >> 8);
		arr[5] = (byte) (calendar.get(Calendar.MONTH) + 1);
		arr[6] = (byte) calendar.get(Calendar.DATE);
		arr[7] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
		arr[8] = (byte) calendar.get(Calendar.MINUTE);
		arr[9] = (byte) calendar.get(Calendar.SECOND);
		arr[10] = (byte) 0x8f;
		return arr;
	}

	// 发送指令
	private void sendOrderToDevice(int orderType) {
		if (mBluetoothLeService != null) {
			byte[] strByte;
			switch (orderType) {
				case 0: {
					byte[] str = {0x6e, 1, 3, 3, (byte) 0x8f};
					strByte = str;
				}
				break;
				case 1: {
					strByte = SynTimeToZefit();
				}
				break;
				case 9: {
					byte[] str2;
					// With preset sleep off, the same frame is sent with all four time bytes zero.
					if (cbxSleepSW.isChecked()) {
						str2 = new byte[]{0x6e, 1, 0x36, (byte) sleep_bedTimeH, (byte) sleep_bedTimeM, (byte) sleep_awakeTimeH, (byte) sleep_awakeTimeM, (byte) 0x8f};
					} else {
						byte[] str = {0x6e, 1, 0x36, 0, 0, 0, 0, (byte) 0x8f};
						str2 = str;
					}
					strByte = str2;
				}
				break;
				case 12: {
					byte[] str = {0x6e, 1, 0x30, 1, (byte) 0x8f};
					strByte = str;
				}
				break;
				case 10: {
					byte[] str;
					// The byte has the switch in bit 7 and days in bits 0 to 6. For example, on
					// with days 1 and 3 gives 0x80 | 1 | 4 = 0x85, and weeks becomes "1010000".
					isInactivitySwON = cbx_inactivitysw.isChecked();
					int v1 = 0; // ready @ byte4
					StringBuilder sBuilder = new StringBuilder();
					if (isInactivitySwON) {
						v1 = 0x80;
					}
					if (togglebutton_time1.isChecked()) {
						v1 |= 1;
						sBuilder.append('1');
					} else
						sBuilder.append('0');

					if (togglebutton_time2.isChecked()) {
						sBuilder.append('1');
						v1 |= 2;
					} else
						sBuilder.append('0');
					if (togglebutton_time3.isChecked()) {
						sBuilder.append('1');
						v1 |= 4;
					} else
						sBuilder.append('0');

					if (togglebutton_time4.isChecked()) {
						sBuilder.append('1');
						v1 |= 8;
					} else
						sBuilder.append('0');

					if (togglebutton_time5.isChecked()) {
						sBuilder.append('1');
						v1 |= 0x10;
					} else
						sBuilder.append('0');

					if (togglebutton_time6.isChecked()) {
						sBuilder.append('1');
						v1 |= 0x20;
					} else
						sBuilder.append('0');

					if (togglebutton_time7.isChecked()) {
						sBuilder.append('1');
						v1 |= 0x40;
					} else
						sBuilder.append('0');

					inactivity_weeks = sBuilder.toString();
					Log.d(TAG, "inactivity v1 :" + v1);

					// The interval is one byte, so 240 minutes is sent as 0xF0. Start and end go
					// out as hour then minute.
					byte[] str0 = {0x6e, 1, 0x43, 1,
							(byte) v1, (byte) inactivity_interval,
							(byte) (inactivity_start / 60), (byte) (inactivity_start % 60),
							(byte) (inactivity_end / 60), (byte) (inactivity_end % 60),
							(byte) 0x64, 0, (byte) 0x8f};
					str = str0;
					strByte = str;
				}
				break;
				case 11: {
					// 同步Name，最多16字节
					String current_name = (String) ConfigHelper.getSharePref(mContext, "setting", "CURRENT_NAME_ITEM", 1);
					byte[] b = null;
					try {
						b = current_name.getBytes("utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					byte[] str = new byte[20];
					str[0] = 0x6e;
					str[1] = 1;
					str[2] = 0x47;
					str[19] = (byte) 0x8f;
					if (b != null)
						System.arraycopy(b, 0, str, 3, b.length < 17 ? b.length : 16);
					strByte = str;
				}
				break;
				case 13: {
					byte[] str = {0x6e, 1, 0x44, 5, (byte) 0x8f};
					strByte = str;
				}
				break;
				case 4: {
					byte[] str;
					// Payload 9 when synPushType is 1, payload 0 otherwise; see
					// IsNeedSynDevice_PushCall for when each is chosen.
					if (synPushType == 1) {
						byte[] str0 = {0x6e, 1, (byte) 0xb0, 9, (byte) 0x8f};
						str = str0;
					} else {
						byte[] str0 = {0x6e, 1, (byte) 0xb0, 0, (byte) 0x8f};
						str = str0;
					}
					strByte = str;
				}
				break;
				case 8: {
					byte[] str = new byte[]{0x6e, 1, 0x37, (byte) (brinessValue - 1), (byte) 0x8f};
					strByte = str;
				}
				break;
				// Fixed payload bytes, sent as they stand.
				case 6: {
					byte[] str = {0x6e, 1, (byte) 0xb2, 49, 51, 56, 48, //
							48, 49, 51, 56, 48, 48, 48, 0, 0, 0, 0, //
							(byte) 0x8f};
					strByte = str;
				}
				break;
				case 5: {
					byte[] str = new byte[]{0x6e, 1, (byte) 0xb1, 2, (byte) 0x8f};
					strByte = str;
				}
				break;
				case 37: {//卡路里类型
					byte[] str = new byte[]{0x6e, 1, (byte) 0xbc, (byte) caloriesType, (byte) 0x8f};
					strByte = str;
					Log.d(TAG, "卡路里类型：" + caloriesType);
				}
				break;
				// The clock layouts (for example orders 2, 3, 19 to 25 and 32 to 36) are built by
				// TimeFormatHelper from the saved height unit and whether the bound device is
				// ZeFit2.
				default:
					String unit = (String) ConfigHelper.getSharePref(mContext, "setting", "heightunit", 1);// "heightunit"
					boolean mIsZeFit2 = PublicData.mBindDeviceName.equals(PublicData.NAME_ZEFIT2);

					Log.e(TAG, "++++mIsZeFit2:" + mIsZeFit2 + "/unit:" + unit);
					strByte = TimeFormatHelper.getTimeorderBytes(orderType, mContext, unit, mIsZeFit2);
					break;
			}

			if (isNeedGetVersion) {//不管时间同步
				// The frame used here is the same as order 0's.
				strByte = new byte[]{0x6e, 1, 3, 3, (byte) 0x8f};
			}
			try {
				// The calling thread sleeps 500 ms before each send. Since the receiver and the
				// parser run on the main thread, the UI is blocked for that time.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mBluetoothLeService.sendDataToPedometer(strByte);
			Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(strByte) + "  " + orderType);
		}
	}

	/**
	 * Only 6-byte frames starting 0x6e are used. With arr[2] equal to 1, arr[3] repeats the
	 * command byte the request held at index 2, and arr[4] equal to 0 is treated as success. With
	 * arr[2] equal to 9, the frame carries the version.
	 */
	private void parseBytesArray(byte[] arr) {
		StringBuffer sBuffer = new StringBuffer();
		for (int i = 0; i < arr.length; i++) {
			sBuffer.append(arr[i]);
		}
		Log.d(TAG, "响应bytes：" + sBuffer.toString());
		if (arr.length == 6 && arr[0] == 0x6e && arr[2] == 1) {
			// The first 0x15 reply while retValue is 0 resends the same order once. A later 0x15
			// reply with arr[4] equal to 0 maps ATimeType and sends the clock order.
			if (retValue == 0 && arr[3] == 0x15) {
				retValue = 1;
				sendOrderToDevice(orderType);
			} else if (arr[4] == 0 && arr[3] == 0x15) {
				if (ATimeType == 12) {
					orderType = 2;
				} else if (ATimeType == 24) {
					orderType = 3;
				} else if (ATimeType == 13) {// 竖屏，12小时
					orderType = 19;
				} else if (ATimeType == 14) {// 竖屏，24小时
					orderType = 20;
				} else if (ATimeType == 15) {// 24小时 +附加日期
					orderType = 21;
				} else if (ATimeType == 16) {// 24小时 +附加日期+电量
					orderType = 22;
				} else if (ATimeType == 17) {// 12小时 +附加日期+电量
					orderType = 23;
				} else if (ATimeType == 18) {// 12小时 +附加日期
					orderType = 24;
				} else if (ATimeType == 19) {// 12小时 竖屏 +附加日期+电量
					orderType = 25;
				} else if (ATimeType == 20) {// 24小时 竖屏 +附加日期+电量
					orderType = 32;
				} else if (ATimeType == 33) {// 24小时 +附加日期+电量+心率
					orderType = 33;
				} else if (ATimeType == 34) {// 12小时 +附加日期+电量+心率
					orderType = 34;
				}else if (ATimeType == 35) {// 竖屏 +24小时 +电量+心率
					orderType = 35;
				}else if (ATimeType == 36) {// 竖屏 +12小时 +电量+心率
					orderType = 36;
				}
				// Clearing the service's static flag keeps it from starting its own time sync
				// after this one succeeded.
				BluetoothLeService.NeedSynTime = false;
				Logger.e(TAG, "parseBytesArray时间同步成功  ：" + orderType);
				sendOrderToDevice(orderType);
			} else if (arr[3] == 0x35) {
				if (arr[4] == 0) {
					mhander.sendEmptyMessage(SynTimeTypeOK);
				} else {
					mhander.sendEmptyMessage(SYnTimeTypeError);
				}
			} else if (arr[3] == 0x36) {
				if (arr[4] == 0) {
					Log.d(TAG, "isSynAutoSleepSw:" + isSynAutoSleepSW);
					mhander.sendEmptyMessage(SynAutoSleepToDevOK);
				} else {
					// A failure reported by setAutoSleepToDevice restores the switch through
					// SynAutoSleepFAIL; after a time was picked it goes to the generic error case.
					if (isSynAutoSleepSW)
						mhander.obtainMessage(SynAutoSleepFAIL, Randomcode, 0).sendToTarget();
					else
						mhander.sendEmptyMessage(SYnTimeTypeError);
				}
			} else if (arr[3] == 0x37) {
				if (arr[4] == 0) {
					mhander.sendEmptyMessage(SynBrightnessOK);
				} else
					mhander.sendEmptyMessage(SYnTimeTypeError);
			} else if (arr[3] == 0x34) {
				if (arr[4] == 0) {
					int MainVer = (int) ConfigHelper.getSharePref(getActivity(), "setting", "CURRENT_VER_MAJOR_ITEM", 2);
					int MinorVer = (int) ConfigHelper.getSharePref(getActivity(), "setting", "CURRENT_VER_MINOR_ITEM", 2);
					// On a 0x34 success, a Pulse device with major at least 4 and minor at least 5
					// also gets the name frame (order 11) before the success message. For example
					// 4.5 qualifies and 4.4 does not.
					if ((MainVer >= 4 && MinorVer >= 5) && PublicData.mBindDeviceName.equals(PublicData.NAME_ZEFIT2PULSE)) {
						orderType = 11;
						sendOrderToDevice(orderType);
					}
					mhander.sendEmptyMessage(SynTimeTypeOK);
				} else {
					mhander.sendEmptyMessage(SYnTimeTypeError);
				}
			} else if (arr[3] == 0x43) {
				if (arr[4] == 0) {
					// inactivity sw sync 2 watch [ok]
					new Thread(SetInactivityTimeRunnable).start();
				} else {
					mhander.obtainMessage(SynInactivityERROR, Randomcode, 0).sendToTarget();
				}
			} else if (arr[4] == 0 && arr[3] == 0x47) {
				Log.d(TAG, "set name sucfull");
			} else if (arr[3] == (byte) 0xbc && arr[4] == 0) {
				mhander.sendEmptyMessage(SynCaloriesTypeOK);
			} else if (arr[3] == (byte) 0xb0) {
				mhander.sendEmptyMessage(arr[4] == 0 ? SynPushTypeOK : SynPushTypeERROR);
			}
		} else if (arr.length == 6 && arr[0] == 0x6e && arr[2] == 9 && arr[5] == (byte) 0x8f) {
			for (byte temp : arr) {
				Log.d(TAG, "byte:" + temp);
			}
			firmWareMainVersion = arr[3];
			firmWareSubVersion = arr[4];
			ConfigHelper.setSharePref(getActivity(), "setting", "CURRENT_VER_MAJOR_ITEM", (int) arr[3]);
			ConfigHelper.setSharePref(getActivity(), "setting", "CURRENT_VER_MINOR_ITEM", (int) arr[4]);
			isNeedGetVersion = false;
			Log.d(TAG, "FireVersion is " + firmWareMainVersion + ":" + firmWareSubVersion);
			orderType = 2;
			if (firmWareMainVersion < 2 && firmWareSubVersion < 16) {
				if (orderType > 3) {
				}
			}
			sendOrderToDevice(orderType);
		}
	}

	/**
	 * Runs on its own thread after the watch accepted order 9. It POSTs the times and switch, for
	 * example startTime=23:00&endTime=07:00&status=1, and turns the parsed result into a handler
	 * message.
	 */
	Runnable SetSleepTimeRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "--SetSleepTimeRunable---");
			String path = StringUtil.getSetSleepStr(getActivity());
			String method = "post";
			String param = "";
			String userId = (String) ConfigHelper.getCommonSharePref(getActivity(), "setting", "CURRENT_USERID_ITEM", 1);
			String WatchId = ConfigHelper.GetBind_DN(getActivity());
			Log.d(TAG, "请求地址：" + path);
			String stateValue = "0";
			if (cbxSleepSW.isChecked())
				stateValue = "1";
			param = "userId=" + userId + "&watchId=" + WatchId + //
					"&startTime=" + String.format("%02d", sleep_bedTimeH) + ":" + String.format("%02d", sleep_bedTimeM) + //
					"&endTime=" + String.format("%02d", sleep_awakeTimeH) + ":" + String.format("%02d", sleep_awakeTimeM) + "&" + //
					"status=" + stateValue;
			Log.d(TAG, "请求Params：" + param);
			// Blocking network call; the response body is read from mHttpUtil afterwards.
			int status = mHttpUtil.httpReq(method, path, param); // 发送请求
			// 获取结果
			String result = mHttpUtil.httpResponseResult;
			// commonParse returns 0 for success; any other code is reported as SynAutoSleepFAIL
			// tagged with the current Randomcode so the handler accepts it.
			int resultCode = new HttpResDataService(getActivity().getApplicationContext()).commonParse(status, result, "200");
			Log.i(TAG, "------------->>>:" + resultCode);
			switch (resultCode) {
				case 0:// 成功
					mhander.obtainMessage(SYNSleepTime_SUCCESS, "BingOK!").sendToTarget();
					break;
				default:
					mhander.obtainMessage(SynAutoSleepFAIL, Randomcode, 0, "BingNO!").sendToTarget();
					break;
			}

		}
	};
	/**
	 * Same flow as SetSleepTimeRunnable for inactivity. repeat carries the seven-character day
	 * string and interval is in minutes, for example interval=60&repeat=1010000.
	 */
	Runnable SetInactivityTimeRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "--SetSleepTimeRunable---");
			String path = StringUtil.getSetInactivityStr(getActivity());
			String method = "post";
			String param = "";
			String userId = (String) ConfigHelper.getCommonSharePref(getActivity(), "setting", "CURRENT_USERID_ITEM", 1);
			String WatchId = ConfigHelper.GetBind_DN(getActivity());
			Log.d(TAG, "请求地址：" + path);
			String stateValue = "0";
			if (cbx_inactivitysw.isChecked())
				stateValue = "1";
			param = "userId=" + userId + "&watchId=" + WatchId + //
					"&startTime=" + String.format("%02d", inactivity_start / 60) + ":" + String.format("%02d", inactivity_start % 60) + //
					"&endTime=" + String.format("%02d", inactivity_end / 60) + ":" + String.format("%02d", inactivity_end % 60) + "&" + //
					"interval=" + inactivity_interval + "&repeat=" + inactivity_weeks + "&status=" + stateValue;
			Log.d(TAG, "请求Params：" + param);
			int status = mHttpUtil.httpReq(method, path, param); // 发送请求
			// 获取结果
			String result = mHttpUtil.httpResponseResult;
			int resultCode = new HttpResDataService(getActivity().getApplicationContext()).commonParse(status, result, "200");
			Log.i(TAG, "------------->>>:" + resultCode);
			switch (resultCode) {
				case 0:// 成功
					mhander.obtainMessage(SynInactivityOK, "BingOK!").sendToTarget();
					break;
				default:
					mhander.obtainMessage(SynInactivityERROR, Randomcode, 0, "BingNO!").sendToTarget();
					break;
			}
		}
	};

	/**
	 * Does nothing unless a pedometer is bound. It then shows progress, arms the receiver for
	 * order 9 with ATimeType 0, connects, and posts a SynAutoSleepTIMEOUT tagged with the new
	 * Randomcode.
	 */
	private void setAutoSleepToDevice(boolean isSynSleepSw) {
		PublicData.BindingPedometer = PublicData.isBindingPedometer(getActivity(), 4);
		if (!PublicData.BindingPedometer)
			return;
		isSynAutoSleepSW = true;
		Log.d(TAG, "is synAutoSleepSw :" + isSynAutoSleepSW);
		Log.d(TAG, "now begin Syn autosleep parameter.");
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.syndata), true, true);
		} else {
			mProgressDialog.show();
		}
		mProgressDialog.setCanceledOnTouchOutside(false);
		if (mBluetoothLeService != null) {
			isNeedGetVersion = false;
			isSynTimeFormatSuccess = true;
			orderType = 9;
			isNeedConnect = true;
			Needresponse = true;
			isAlreadyReturn = false;
			// A 0 keeps the receiver's mapping from replacing orderType 9.
			ATimeType = 0;
			// 修改connect地址
			mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", 1);
			BluetoothLeService.NeedSynTime = false;
			mBluetoothLeService.connect(mDeviceAddress);
			IsSyning = true;
			// The tag is drawn after connect, but the connect callbacks arrive later on the main
			// thread, so the timeout below carries the same tag the results will carry.
			Randomcode = rand.nextInt(10000);
		}
		Message msg = Message.obtain();
		msg.arg1 = Randomcode;
		msg.what = SynAutoSleepTIMEOUT;
		mhander.sendMessageDelayed(msg, MAXSYNTIME);
	}

	// Syn与handler联系，handler接收相应的反馈信息
	private void Syn_TimeFormatToDevice(int TimeType) {
		Log.d(TAG, "now begin Syn_time");
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.syndata), true, true);
		} else {
			mProgressDialog.show();
		}
		mProgressDialog.setCanceledOnTouchOutside(false);
		Log.e(TAG, "+++++++++++++++orderType:" + orderType);
		if (mBluetoothLeService != null) {
			isNeedGetVersion = false;
			isSynTimeFormatSuccess = true;
			// Placeholder order: the saved clock format. The receiver replaces it from ATimeType
			// once services are discovered; the date-order types leave it, so the clock is kept.
			orderType = TimeFormatHelper.getOrderType((String) ConfigHelper.getSharePref(getActivity(), "setting", "time_format_key", 1));
			Log.e(TAG, "+++++++++++++++++:" + orderType);
			isNeedConnect = true;
			isAlreadyReturn = false;
			// 修改connect地址
			mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", 1);
			BluetoothLeService.NeedSynTime = false;
			mBluetoothLeService.connect(mDeviceAddress);
			IsSyning = true;
			Randomcode = rand.nextInt(10000);
		}
		Message msg = Message.obtain();
		msg.arg1 = Randomcode;
		msg.what = SynTimeTIMEOUT;
		mhander.sendMessageDelayed(msg, MAXSYNTIME);
	}

	/**
	 * Requires a bound pedometer and at least one selected day, shown as a toast, before starting
	 * order 10 with its own timeout code.
	 */
	private void Syn_InactivityToDevice() {
		PublicData.BindingPedometer = PublicData.isBindingPedometer(getActivity(), 4);
		if (!PublicData.BindingPedometer)
			return;
		if (!togglebutton_time1.isChecked() && !togglebutton_time2.isChecked() && !togglebutton_time3.isChecked() && !togglebutton_time4.isChecked()
				&& !togglebutton_time5.isChecked() && !togglebutton_time6.isChecked() && !togglebutton_time7.isChecked()) {
			Toast.makeText(getActivity(), R.string.select_day_no, Toast.LENGTH_SHORT).show();
			return;
		}
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.syndata), true, true);
		} else {
			mProgressDialog.show();
		}
		mProgressDialog.setCanceledOnTouchOutside(false);
		if (mBluetoothLeService != null) {
			isNeedGetVersion = false;
			isSynTimeFormatSuccess = true;
			orderType = 10;
			ATimeType = 0;
			isNeedConnect = true;
			Needresponse = true;
			isAlreadyReturn = false;
			// 修改connect地址
			mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", 1);
			BluetoothLeService.NeedSynTime = false;
			mBluetoothLeService.connect(mDeviceAddress);
			IsSyning = true;
			Randomcode = rand.nextInt(10000);
		}
		Message msg = Message.obtain();
		msg.arg1 = Randomcode;
		msg.what = SynInactivityTIMEOUT;
		mhander.sendMessageDelayed(msg, MAXSYNTIME);
	}

	/**
	 * The only starter that refuses to run while a sync is in progress. isSynPushData makes the
	 * receiver send order 4 even if ATimeType is changed later.
	 */
	private void syn_pushtoDevice() {
		Log.d(TAG, "now begin syn push");
		if (IsSyning) {
			Log.d(TAG, "--already Syning..");
			return;
		} else {
			if (mProgressDialog == null) {
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.syndata), true, true);
			} else {
				mProgressDialog.show();
			}
			mProgressDialog.setCanceledOnTouchOutside(false);
			if (mBluetoothLeService != null) {
				orderType = 4; // push
				isNeedGetVersion = false;
				isSynPushData = true;
				isSynTimeFormatSuccess = false;
				isNeedConnect = true;
				isAlreadyReturn = false;
				ATimeType = 0;
				// 修改connect地址
				mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", 1);
				BluetoothLeService.NeedSynTime = false;
				mBluetoothLeService.connect(mDeviceAddress);
				IsSyning = true;
				Randomcode = rand.nextInt(10000);
			}
			Message msg = Message.obtain();
			msg.arg1 = Randomcode;
			msg.what = SynPushTypeTIMEOUT;
			mhander.sendMessageDelayed(msg, MAXSYNTIME);
		}
	}

	/**
	 * Compares the saved states (not yet the toggles) with the toggle clicked. The watch is told
	 * only when the first of call and SMS turns on (1, payload 9) or the last one turns off (2,
	 * payload 0). For example, call on and SMS off, then SMS clicked on, gives 0: it is just
	 * saved.
	 */
	private int IsNeedSynDevice_PushCall(int SetType) {
		if (is_callpush && is_smspush) {
			synPushType = 0;
		} else if (!is_callpush && !is_smspush) {
			synPushType = 1;
		} else if (is_callpush && SetType == 1) {
			synPushType = 2;
		} else if (is_smspush && SetType == 2) {
			synPushType = 2;
		} else {
			synPushType = 0;
		}
		return synPushType;
	}

	/**
	 * A non-zero result from IsNeedSynDevice_PushCall asks before syncing; otherwise the toggle's
	 * state is saved at once. Every path that does not sync (No, no adapter, Bluetooth off) flips
	 * the toggle back to its earlier state.
	 */
	private void set_callPush(final int PushType) {
		gpush_type = PushType;
		if (IsNeedSynDevice_PushCall(PushType) > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.tips));
			builder.setMessage(getString(R.string.synPedometer));
			builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(DialogInterface dialog, int which) {
					Needresponse = true;
					BluetoothManager mBluetoothManager = null;
					BluetoothAdapter mBluetoothAdapter = null;
					mBluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
					mBluetoothAdapter = mBluetoothManager.getAdapter();
					if (mBluetoothAdapter == null) {
						Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
						if (PushType == 1) {
							tog_callpush.setChecked(tog_callpush.isChecked() ? false : true);
						} else {
							tog_smspush.setChecked(tog_smspush.isChecked() ? false : true);
						}
						return;
					}
					// Opens the system enable screen with startActivity, not for a result, and
					// gives up this attempt, so the user has to toggle again.
					if (!mBluetoothAdapter.isEnabled()) {
						Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
						getActivity().startActivity(intent);
						if (PushType == 1) {
							tog_callpush.setChecked(tog_callpush.isChecked() ? false : true);
						} else {
							tog_smspush.setChecked(tog_smspush.isChecked() ? false : true);
						}
						return;
					}
					// Syn needed.
					syn_pushtoDevice();
				}
			});
			builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (PushType == 1) {
						tog_callpush.setChecked(tog_callpush.isChecked() ? false : true);
					} else {
						tog_smspush.setChecked(tog_smspush.isChecked() ? false : true);
					}
				}
			});
			builder.setCancelable(false);
			builder.show();
		} else { // 不需要发送指令
			if (PushType == 1) {
				is_callpush = tog_callpush.isChecked();
				ConfigHelper.setSharePref(getActivity(), "setting", "is_call_push", is_callpush);
			} else {
				is_smspush = tog_smspush.isChecked();
				ConfigHelper.setSharePref(getActivity(), "setting", "is_sms_push", is_smspush);
			}
		}
	}

	/**
	 * Stores the level before checking Bluetooth; the images and pref change only on
	 * SynBrightnessOK. Its timeout uses SynTimeTIMEOUT, so a timeout goes through the clock-format
	 * failure path.
	 */
	private void synBrightness(int briness) {
		brinessValue = briness;
		BluetoothManager mBluetoothManager = null;
		BluetoothAdapter mBluetoothAdapter = null;
		mBluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
			startActivityForResult(intent, REQUEST_ENABLE_BT);
			return;
		}
		// 开始同步
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.syndata), true, true);
		} else {
			mProgressDialog.show();
		}
		mProgressDialog.setCanceledOnTouchOutside(false);

		if (mBluetoothLeService != null) {
			orderType = 8;
			isNeedGetVersion = false;
			isSynTimeFormatSuccess = true;
			isNeedConnect = true;
			Needresponse = true;
			isAlreadyReturn = false;
			ATimeType = 0;
			// 修改connect地址
			mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", 1);
			BluetoothLeService.NeedSynTime = false;
			mBluetoothLeService.connect(mDeviceAddress);
			IsSyning = true;
			Randomcode = rand.nextInt(10000);
		}
		Message msg = Message.obtain();
		msg.arg1 = Randomcode;
		msg.what = SynTimeTIMEOUT;
		mhander.sendMessageDelayed(msg, MAXSYNTIME);
	}

	/**
	 * Same steps as setAutoSleepToDevice for order 9, but it checks the Bluetooth adapter instead
	 * of the bound pedometer and uses SynTimeTIMEOUT.
	 */
	private void synSleepTime() {
		// 开启蓝牙
		BluetoothManager mBluetoothManager = null;
		BluetoothAdapter mBluetoothAdapter = null;
		mBluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
			startActivityForResult(intent, REQUEST_ENABLE_BT);
			return;
		}

		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.syndata), true, true);
		} else {
			mProgressDialog.show();
		}
		mProgressDialog.setCanceledOnTouchOutside(false);

		if (mBluetoothLeService != null) {
			orderType = 9;
			isNeedGetVersion = false;
			isSynTimeFormatSuccess = true;
			isNeedConnect = true;
			Needresponse = true;
			isAlreadyReturn = false;
			ATimeType = 0;
			mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", 1);
			BluetoothLeService.NeedSynTime = false;
			mBluetoothLeService.connect(mDeviceAddress);
			IsSyning = true;
			Randomcode = rand.nextInt(10000);
		}
		Message msg = Message.obtain();
		msg.arg1 = Randomcode;
		msg.what = SynTimeTIMEOUT;
		mhander.sendMessageDelayed(msg, MAXSYNTIME);
	}

	/**
	 * Stores the layout code at once, before the user confirms, since the receiver reads ATimeType
	 * later. Yes checks Bluetooth and starts the sync; No restores the clock UI from prefs.
	 */
	private void setTimeFormat(final int TimeType) {
		ATimeType = TimeType;
		Log.d(TAG, "timetype :" + ATimeType);
		int MainVer = (int) ConfigHelper.getSharePref(getActivity(), "setting", "CURRENT_VER_MAJOR_ITEM", 2);
		int MinorVer = (int) ConfigHelper.getSharePref(getActivity(), "setting", "CURRENT_VER_MINOR_ITEM", 2);
		Log.d(TAG, "MinorVer:" + MinorVer);
		needSynUnit = false;
		AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
		builder1.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(DialogInterface dialog, int id) {
				Needresponse = true;

				BluetoothManager mBluetoothManager = null;
				BluetoothAdapter mBluetoothAdapter = null;
				mBluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = mBluetoothManager.getAdapter();
				if (mBluetoothAdapter == null) {
					Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
					return;
				}
				// The enable request's result comes back to onActivityResult, and the sync is not
				// retried automatically.
				if (!mBluetoothAdapter.isEnabled()) {
					Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
					startActivityForResult(intent, REQUEST_ENABLE_BT);
					return;
				}
				// 开始同步
				Syn_TimeFormatToDevice(ATimeType);
			}
		});// Sync!
		builder1.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				initTimeFormat();
			}
		});

		builder1.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.tips));
		AlertDialog b1 = builder1.create();
		b1.show();
	}
}// end class;
