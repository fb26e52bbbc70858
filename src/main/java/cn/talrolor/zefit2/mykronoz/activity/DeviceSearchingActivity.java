/*
 * Runs the device-setup screen: it scans for Bluetooth LE devices whose names match the selected
 * model, lets the user pick one of four list slots, then connects through BluetoothLeService and
 * drives a command exchange that ends with a server-side bind. Control loops between the GATT
 * broadcast receiver, parseBytesArray and sendOrderToDevice, where each device acknowledgement
 * picks the next orderType and sends its frame. Server calls run on plain threads
 * (CheckBindRunnable, CheckNewFirmWare, BindRunnable, UploadFwVerRunnable) and report back through
 * mHandler, which acts only while mIsBind is true. The order is: read the DN over Bluetooth and
 * close the link, check it and fetch the server firmware version, reconnect to push personal data,
 * time, units, goals, notification, sleep and inactivity settings, then bind on the server.
 * Delayed timeout messages carry randomCode in arg1, and flags such as AlreadyReturn,
 * Needresponse, NotReConnect and curBindStep decide whether a late event still acts.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import cn.talrolor.zefit2.mykronoz.service.DBService;
import cn.talrolor.zefit2.mykronoz.service.HttpResDataService;
import cn.talrolor.zefit2.mykronoz.service.SynBlueToothDataService;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import static apps.utils.PublicData.NAME_ZEFIT2;
import static apps.utils.PublicData.NAME_ZEFIT2PULSE;
import static apps.utils.PublicData.TYPE_L38;
import static apps.utils.PublicData.TYPE_l28;
import static apps.utils.PublicData.mSelectDeviceName;

/**
 * Its fields are read and written both on the UI thread (handler, receiver, click and scan
 * callbacks) and on the worker threads that run the server requests.
 */
public class DeviceSearchingActivity extends Activity {

	/**
	 * Local database helper created in onCreate; used on bind success to drop cached sports data
	 * and reminder notes.
	 */
	private DBService dbService;

	private static final String TAG = "DeviceSearchingActivity";

	/**
	 * Delay before SCANLISTTIMEOUT fires: the LE scan started by scanLeDevice(true) is stopped
	 * after 10 s unless a newer scan or a slot click has replaced its randomCode.
	 */
	private static final long SCAN_DEVLIST_PERIOD = 10000L;
	/**
	 * Delay before the BINDTIMEOUT armed by a slot click: 50 s for the whole connect, device
	 * exchange and server bind.
	 */
	private static final long BIND_PERIOD = 50000L;
	private static final int NetWorkError = 2822;
	/**
	 * The handler message codes sit in the 28xx range, so they never clash with the small result
	 * codes (-4 to 3) that the server runnables forward as message what values and that fall to
	 * the handler's default branch.
	 */
	private static final int BindingSuccess = 2819;
	private static final int Alreadybinding_FAIL = 2820;
	private static final int BINDTIMEOUT = 2823;
	private static final int SameTypeBinding_FAIL = 2821;
	private static final int SCANLISTTIMEOUT = 2824;
	/**
	 * Request code for the system enable-Bluetooth dialog started from btn_next_clicked.
	 */
	private static final int REQUEST_ENABLE_BT = 2111;
	private static final int ContinueBinding = 2839;
	boolean mIsAcceptOver = true;
	byte[] mBeforeDNBytes = null;
	/**
	 * Set in onServiceConnected and cleared in onStop; binding is asynchronous, so it can still be
	 * null when the first scan or slot click runs, which is why most uses check it.
	 */
	private BluetoothLeService mBluetoothLeService;
	/**
	 * One progress dialog reused across scan and bind; created lazily wherever it is first needed
	 * and dismissed through closeProgressDiag.
	 */
	private ProgressDialog mProgressDialog = null;
	private Button btn_next = null;
	private boolean DisMissH1 = false;
	private TextView tv_tip = null;
	private TextView tv_result = null;
	private TextView tv_info = null;
	private ImageButton btn_left = null;
	/**
	 * Device number read from the 24-byte DN frame; sent as watchId to the check, bind and
	 * firmware-upload requests and saved as CURRENT_BIND_ID_ITEM on success. Reset to empty before
	 * each new connect.
	 */
	private String Sn = "";
	private String hardWareVersion = "";
	/**
	 * Current step of the device command sequence, the argument passed to sendOrderToDevice.
	 * Disconnect and timeout handling compare it with 8, so steps 9 and above are not retried.
	 */
	private int orderType = 0;
	/**
	 * Set to 0 on reconnect and 1 once the DN is read; parseBytesArray compares it with 100 before
	 * handling an acknowledgement.
	 */
	private int retValue = 0;
	/**
	 * Counts reconnect and resend attempts for the current bind; disconnects stop retrying at 6,
	 * command timeouts at 50. Reset to 0 by scanLeDevice(true) and by the delayed connect after a
	 * slot click.
	 */
	private int reconnectCount = 0;
	/**
	 * True once a reconnect has happened; when services are then discovered it keeps orderType, so
	 * the sequence resumes at the interrupted step instead of restarting at 0.
	 */
	private boolean reconnectFlag = false;
	/**
	 * Token for the latest timeout message. Each new scan, slot click or final disconnect draws a
	 * new value and puts it in the message arg1, and the handler acts only when arg1 still equals
	 * it, so older delayed timeouts are ignored.
	 */
	private int randomCode;
	/**
	 * Seeded in onCreate; only used to draw randomCode values in 0..19999.
	 */
	private Random rand;
	/**
	 * True once the current scan or bind has an outcome (success, failure, timeout or a later
	 * resume); timeout messages do nothing while it is true.
	 */
	private boolean AlreadyReturn = false;
	/**
	 * Devices shown in the four list slots; index 0 to 3 maps to tv_dev1 to tv_dev4, and the slot
	 * click handlers read by that index.
	 */
	private List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
	private ImageView img_result = null;
	private ImageView imageview_pedometer = null;
	private ImageView imageview_zefit2pulse = null;
	/**
	 * True only after Set_DisplayStatus(1) until the next display change; btn_return_clicked does
	 * nothing while it is set.
	 */
	boolean mIsBindSuccess = false;
	/**
	 * Created in onCreate on the UI thread; receives results from the worker threads and the
	 * delayed timeout messages.
	 */
	private Handler mHandler;
	/**
	 * True from bindLeService until onStop; the handler drops every message while it is false.
	 */
	private boolean mIsBind = false;
	private FrameLayout layout_devlist = null;
	/**
	 * Makes the first onResume start a scan automatically by calling btn_next_clicked.
	 */
	private boolean isFirstCreate = false;
	public boolean is_showupdatefirm = true;

	/**
	 * Prompt text with the selected device name, built in initView and restored by display states
	 * 0 and 4.
	 */
	private String mStr = "";
	private TextView mPair_tip;
	private RelativeLayout mLayout_bind_result;
	private TextView tv_dev1;
	private TextView tv_dev2;
	private TextView tv_dev3;
	private TextView tv_dev4;

	private boolean mConnected = false;
	/**
	 * Set before a connect; the next services-discovered broadcast sends a command only while it
	 * is true and clears it, so one discovery triggers one send.
	 */
	private boolean isNeedConnect = false;
	/**
	 * Gate for parseBytesArray: device replies are handled only while true. Success, failure and
	 * timeout branches clear it, and so does any key on the bind progress dialog.
	 */
	private boolean Needresponse = false;

	private RelativeLayout layout_showpair;
	/**
	 * Static, so the version last read from a device stays visible to later instances of this
	 * activity; filled from the 6-byte frame whose byte 2 is 9.
	 */
	private static int firmWareSubVersion = 0;
	private static int firmWareMainVersion = 0;

	/**
	 * Shared by all server runnables; each reads httpResponseResult right after its own request
	 * call.
	 */
	private HttpUtil mHttpUtil = null;
	/**
	 * Set by ContinueBinding so the next services-discovered broadcast starts at order 2 (personal
	 * data) instead of order 0.
	 */
	private boolean CanContinueBind = false;

	/**
	 * Blocks automatic reconnect and resend on disconnect or timeout. Set after the DN is read,
	 * because the service is then closed on purpose for the server check, and by BINDTIMEOUT.
	 */
	private boolean NotReConnect = false;
	/**
	 * Newest firmware version string from the server, filled by CheckNewFirmWare and compared in
	 * isShowUpdate; empty when the reply could not be parsed.
	 */
	private String serverFWVer = "";

	/**
	 * 当前绑定步骤：1、扫描设备列表；2、连接并绑定所选设备
	 */
	private int curBindStep = 0;

	/**
	 * Builds the time-sync frame for order 3 from the phone clock: 'n', 0x01, command 0x15, the
	 * year as low byte then high byte (y & 0xFF, then y >> 8), month, day, hour, minute, second,
	 * closed by 0x8f. Calendar.MONTH is zero-based, hence the +1.
	 */
	private byte[] SynTimeToZefit() {
		byte[] data;
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int yearHigh = (byte) (year >> 8);
		byte[] temp = new byte[]{'n', 0x01, 0x15, (byte) year, (byte) yearHigh,
				(byte) ((c.get(Calendar.MONTH) + 1)),
				(byte) c.get(Calendar.DATE), (byte) c.get(Calendar.HOUR_OF_DAY),
				(byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND),
				(byte) 0x8f};
		data = temp;
		return data;
	}

	/**
	 * Only keeps a reference to the bound service; onServiceDisconnected leaves
	 * mBluetoothLeService unchanged, and onStop is where it is cleared.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
									   IBinder service) {

			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService="
					+ String.valueOf(mBluetoothLeService));
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
		}
	};
	/**
	 * Runs on a new thread after the DN is read. Posts the DN to the check-bind URL and maps the
	 * parsed result to a handler message; result 7789 means the device is free, and instead of a
	 * message it starts CheckNewFirmWare, which later posts ContinueBinding.
	 */
	Runnable CheckBindRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "---BindRunnable---");
			String url = StringUtil.getCheckBindStr(DeviceSearchingActivity.this);
			Log.d(TAG, "请求地址：" + url);
			String method = "post";
			String params = "watchId=" + Sn;
			// httpReq blocks this worker thread; the response body is then taken from the shared
			// mHttpUtil field.
			int result = mHttpUtil.httpReq(method, url, params);

			String resoult = mHttpUtil.httpResponseResult;
			int rst = new HttpResDataService(getApplicationContext())
					.commonParse(result, resoult, "18");// 检测绑定的是否与服务器一致
			Log.i(TAG, "------------->>>:" + rst);
			String msg = null;
			switch (rst) {
				case 0:// 已被绑定
					// The email of the other account is read from preferences under
					// OTHER_BINDEMAIL_ITEM and passed as the message object.
					msg = (String) ConfigHelper.getSharePref(
							DeviceSearchingActivity.this, "setting",
							"OTHER_BINDEMAIL_ITEM", 1);
					Log.e(TAG, "msg=>>" + msg);
					mHandler.obtainMessage(Alreadybinding_FAIL, msg).sendToTarget();
					break;
				// Codes 2, 3 and -1 to -4 are forwarded as message what values; mHandler has no
				// case for them, so they land in its default branch, where -4 selects the
				// network-error text and the others the server-not-responding text.
				case 2:
					mHandler.obtainMessage(2,
							"ERROR RESPOND INFO!").sendToTarget();
					break;
				case -1:
					mHandler.obtainMessage(-1,
							"SERVER IS NOT RESPOND!").sendToTarget();
					break;
				case -2:
					mHandler.obtainMessage(-2,
							"ClientProtocolException!").sendToTarget();
					break;
				case -3:
					mHandler.obtainMessage(-3,
							"ParseException!").sendToTarget();
					break;
				case -4:
					mHandler.obtainMessage(-4,
							"IOException!").sendToTarget();
					break;
				case 3:
					mHandler.obtainMessage(3,
							"JSONException!").sendToTarget();
					break;
				case 7789:
					// 未绑定：检查服务器上的新固件版本
					new Thread(CheckNewFirmWare).start();
					break;
				// Any unlisted result is reported as -4, so the user sees the network-error
				// dialog.
				default:
					mHandler.obtainMessage(-4,
							"IOException!").sendToTarget();
					break;
			}
		}
	};

	/**
	 * Started on bind success to report the device firmware version for Sn. Success is only
	 * logged; failures post the same error codes as the other runnables and so open the default
	 * error dialog.
	 */
	Runnable UploadFwVerRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "---UploadFwVerRunnable---");
			String url = StringUtil.getUploadFwVerStr(DeviceSearchingActivity.this);
			Log.d(TAG, "请求地址：" + url);
			String method = "post";

			// The minor part is zero-padded to two digits: main 1 and sub 5 give
			// firmwareVersion=1.05.
			String params = "watchId=" + Sn + "&"
					+ "firmwareVersion=" + firmWareMainVersion + "."
					+ String.format("%02d", firmWareSubVersion);
			Log.d(TAG, "upload firmWare Ver params: " + params);
			int result = mHttpUtil.httpReq(method, url, params);
			String resoult = mHttpUtil.httpResponseResult;
			int rst = new HttpResDataService(getApplicationContext())
					.commonParse(result, resoult, "100");// 上传固件版本号
			Log.i(TAG, "------------->>>:" + rst);
			switch (rst) {
				case 0:
					Log.e(TAG, "upload FirmWare Version Sucessful!");
					break;
				case 2:
					mHandler.obtainMessage(2,
							"ERROR RESPOND INFO!").sendToTarget();
					break;
				case -1:
					mHandler.obtainMessage(-1,
							"SERVER IS NOT RESPOND!").sendToTarget();
					break;
				case -2:
					mHandler.obtainMessage(-2,
							"ClientProtocolException!").sendToTarget();
					break;
				case -3:
					mHandler.obtainMessage(-3,
							"ParseException!").sendToTarget();
					break;
				case -4:
					mHandler.obtainMessage(-4,
							"IOException!").sendToTarget();
					break;
				case 3:
					mHandler.obtainMessage(3,
							"JSONException!").sendToTarget();
					break;
				default:
					mHandler.obtainMessage(-4,
							"IOException!").sendToTarget();
					break;
			}
		}
	};

	/**
	 * Decides whether to open UpdateFirmware after a bind by comparing the device version with
	 * serverFWVer split at the dot. Example: server "1.12" and device 1.9 give equal majors and 9
	 * < 12, so true; a device major above the server's gives false. The parsed server parts are
	 * also saved as SERVER_FW_MAJOR_VER and SERVER_FW_MINOR_VER.
	 */
	public boolean isShowUpdate() {
		boolean isShow = false;
		int serverFWMainVer = 0;
		int serverFWsubVer = 0;
		try {
			String[] verlist = serverFWVer.split("\\.");
			// An empty or dot-less server string leaves both parts at 0, which are still saved,
			// and the result is false unless a device part is negative.
			if (verlist != null && verlist.length > 1) {

				serverFWMainVer = Integer.parseInt(verlist[0].trim());
				serverFWsubVer = Integer.parseInt(verlist[1].trim());
			}
			ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting",
					"SERVER_FW_MAJOR_VER", serverFWMainVer);
			ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting",
					"SERVER_FW_MINOR_VER", serverFWsubVer);

			Log.e(TAG, "serverFWMainVer=" + serverFWMainVer + "/firmWareMainVersion=" + firmWareMainVersion
					+ "  /serverFWsubVer=" + serverFWsubVer + "/firmWareSubVersion=" + firmWareSubVersion
					+ "  is_showupdatefirm=" + is_showupdatefirm);
			if (firmWareMainVersion < serverFWMainVer) {
				isShow = true;
			} else if (firmWareMainVersion == serverFWMainVer) {
				if (firmWareSubVersion < serverFWsubVer) {
					isShow = true;
				}
			} else {
				isShow = false;
			}
		} catch (NumberFormatException e) {
			// A non-numeric part skips both preference writes and returns false.
			e.printStackTrace();
		}
		return isShow;
	}

	/**
	 * Asks the server for the newest firmware of the selected model and stores it in serverFWVer,
	 * then posts ContinueBinding whatever the reply was, so a failed check does not stop the bind.
	 */
	Runnable CheckNewFirmWare = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "---CheckNewFireWare---");
			String url = StringUtil.getCheckVersionStr(DeviceSearchingActivity.this);
			// Unlike the upload request, the minor part is not padded here: 1 and 5 give
			// version=1.5.
			String mVersion = firmWareMainVersion + "."
					+ firmWareSubVersion;
			/**zefit2-pulse的特殊处理*/
			if (PublicData.mSelectDeviceName.equals(PublicData.NAME_ZEFIT2)) {
				// Each model sends its fixed type code as both deviceType and deviceName; any
				// other selected name sends the bare URL.
				url += "?deviceType=L28W0000&deviceName=L28W0000&version=" + mVersion;
			} else if (PublicData.mSelectDeviceName.equals(PublicData.NAME_ZEFIT2PULSE)) {
				url += "?deviceType=L38A0000&deviceName=L38A0000&version=" + mVersion;
			}
			Log.d(TAG, "请求地址：" + url);
			mHttpUtil.httpGetReq(url);

			String resoult = mHttpUtil.httpResponseResult;

			serverFWVer = parseServerNewFW(resoult);

			mHandler.obtainMessage(ContinueBinding, "ContinueBind!").sendToTarget();
		}
	};

	/**
	 * Final server step, started after the device acknowledges the last setting command. Registers
	 * Sn for the current user with the selected model type and today's date, then reports the
	 * outcome through the handler.
	 */
	Runnable BindRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "---BindRunnable---");
			String url = StringUtil.getBindStr(DeviceSearchingActivity.this);
			Log.d(TAG, "请求地址：" + url);
			String method = "post";
			// The user id comes from ConfigHelper.getCommonSharePref, not the getSharePref store
			// used for the other settings here.
			String uid = (String) ConfigHelper.getCommonSharePref(
					DeviceSearchingActivity.this, "setting",
					"CURRENT_USERID_ITEM", 1);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar cal1 = Calendar.getInstance();
			String watchTime = sdf.format(cal1.getTime());

			// Stays empty when the selected name matches neither model constant.
			String mDeviceType = "";
			if (mSelectDeviceName.equals(NAME_ZEFIT2))
				mDeviceType = TYPE_l28;
			if (mSelectDeviceName.equals(NAME_ZEFIT2PULSE))
				mDeviceType = TYPE_L38;

			// Form body: userId, watchId, watchType, isDefault=1 and watchTime formatted as
			// yyyy-MM-dd.
			String params = "userId=" + uid + "&" + "watchId=" + Sn + "&"
					+ "watchType=" + mDeviceType + "&" + "isDefault=1" + "&"
					+ "watchTime=" + watchTime;
			Log.i(TAG, "==>>params: " + params);
			int result = mHttpUtil.httpReq(method, url, params);

			String resoult = mHttpUtil.httpResponseResult;
			int rst = new HttpResDataService(getApplicationContext())
					.commonParse(result, resoult, "4");
			Log.i(TAG, "------------->>>:" + rst);
			switch (rst) {
				// 7782: the DN belongs to another account; 7795: the account already has a device
				// of the same type; 0: bound.
				case 7782:// 已被绑定
					String msg = (String) ConfigHelper.getSharePref(
							DeviceSearchingActivity.this, "setting",
							"OTHER_BINDEMAIL_ITEM", 1);
					Log.e(TAG, "msg=>>" + msg);
					mHandler.obtainMessage(Alreadybinding_FAIL, msg).sendToTarget();
					break;
				case 7795: // 相同类型的设备只能绑定一个
					mHandler.obtainMessage(SameTypeBinding_FAIL, "").sendToTarget();
					break;
				case 0: // 绑定成功
					mHandler.obtainMessage(BindingSuccess, "BingOK!").sendToTarget();
					break;
				case 2:
					mHandler.obtainMessage(2,
							"ERROR RESPOND INFO!").sendToTarget();
					break;
				case -1:
					mHandler.obtainMessage(-1,
							"SERVER IS NOT RESPOND!").sendToTarget();
					break;
				case -2:
					mHandler.obtainMessage(-2,
							"ClientProtocolException!").sendToTarget();
					break;
				case -3:
					mHandler.obtainMessage(-3,
							"ParseException!").sendToTarget();
					break;
				case -4:
					mHandler.obtainMessage(-4,
							"IOException!").sendToTarget();
					break;
				case 3:
					mHandler.obtainMessage(3,
							"JSONException!").sendToTarget();
					break;
				default:
					mHandler.obtainMessage(-4,
							"IOException!").sendToTarget();
					break;
			}
		}
	};

	/**
	 * Undoes bindLeService: unbinds, unregisters the GATT receiver and closes the service.
	 * Clearing mIsBind makes the handler drop any result that arrives later, and onResume binds
	 * again.
	 */
	@Override
	public void onStop() {
		if (mIsBind) {
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);
			if (mBluetoothLeService != null)
				mBluetoothLeService.close();
			mBluetoothLeService = null;
			mIsBind = false;
		}
		super.onStop();
	}

	/**
	 * Sets up views, the adapter and mHandler; binding the service and the first scan are left to
	 * onResume, which runs after this.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_searching_view);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		dbService = new DBService(this);
		BluetoothLeService.lastSendCommandTime = System.currentTimeMillis() + 30 * 1000;

		// A fixed seed gives the same randomCode sequence on each create; the codes only serve to
		// tell the latest timeout from older ones.
		rand = new Random(65);
		initView();
		mHttpUtil = new HttpUtil(this);
		isFirstCreate = true;
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// Used by the scan methods; btn_next_clicked fetches its own adapter for the null and
		// enabled checks.
		mBluetoothAdapter = bluetoothManager.getAdapter();

		Needresponse = false;

		// Runs on the UI thread and is where server results and timeouts change the screen and the
		// bind state.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// After onStop the handler ignores everything, including timeouts still queued.
				if (!mIsBind)
					return;
				switch (msg.what) {

					// Bind done: close the Bluetooth link, report the firmware version in the
					// background, save the binding to preferences and clear local data kept for
					// the previous device.
					case BindingSuccess:
						if (mBluetoothLeService != null)
							mBluetoothLeService.close();
						new Thread(UploadFwVerRunnable).start();
						Needresponse = false;
						AlreadyReturn = true;
						mScanning = false;
						Log.i(TAG, "bindok......................");

						closeProgressDiag();
						// 保存卡路里显示类型
						ConfigHelper.setSharePref(DeviceSearchingActivity.this,
								"setting", "CALORIES_TYPE_KEY", 1);

						// These keys store the address, DN, model name and the model type derived
						// from the DN by StringUtil for the new binding.
						ConfigHelper.setSharePref(DeviceSearchingActivity.this,
								"setting", "MAC_KEY",
								mDeviceAddress);
						ConfigHelper.setSharePref(DeviceSearchingActivity.this,
								"setting", "CURRENT_BIND_ID_ITEM",
								Sn);
						ConfigHelper.setSharePref(DeviceSearchingActivity.this,
								"setting", "is_reset_device", "0");
						ConfigHelper.setSharePref(DeviceSearchingActivity.this,
								"setting", "DEVICE_NAME",
								mSelectDeviceName);
						ConfigHelper.setSharePref(DeviceSearchingActivity.this,
								"setting", "DEVICE_TYPE",
								StringUtil.getTypeByWatchId(DeviceSearchingActivity.this, Sn));

						PublicData.BindingPedometer = true;

						SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
						Calendar cal = Calendar.getInstance();// 获得当前日历对象
						String curDay = sdf1.format(cal.getTime());
						// Only today's cached sports rows are removed here; deleteSportsData is
						// called further down after the display change.
						dbService.delSportsCacheData(curDay, curDay);
						Log.d(TAG, "bind  delete today data :" + curDay);

						// IsFindDevice makes the next-button press go to MainActivity and keeps a
						// later BINDTIMEOUT from switching to the failure screen.
						IsFindDevice = true;
						dbService.deleteRemindNotesTableData();
						DisMissH1 = true;
						// Display state 1 may open UpdateFirmware through isShowUpdate, which uses
						// serverFWVer fetched by CheckNewFirmWare earlier in this bind.
						Set_DisplayStatus(1);
						PublicData.mBindDeviceType = StringUtil.getTypeByWatchId(DeviceSearchingActivity.this, Sn);
						PublicData.mBindDeviceName = PublicData.mSelectDeviceName;
						dbService.deleteSportsData();
						break;
					// The device is bound to another account: show the failure screen plus a
					// dialog whose support button opens an email chooser with the DN in the body.
					case Alreadybinding_FAIL:
						if (mBluetoothLeService != null)
							mBluetoothLeService.close();
						AlreadyReturn = true;
						Needresponse = false;
						Log.d(TAG, (String) msg.obj);
						DisMissH1 = true;
						closeProgressDiag();
						AlertDialog.Builder ad = new AlertDialog.Builder(
								DeviceSearchingActivity.this);

						ad.setMessage(getString(R.string.ZefitAlreadyBind) + Sn);
						ad.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
									}
								});
						ad.setPositiveButton(R.string.contactsupport,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {

										// The subject is built from the app name and the body
										// carries the DN, so the request identifies the device.
										Uri uri = Uri
												.parse("mailto:support@vendor.example");
										Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
										intent.putExtra(
												Intent.EXTRA_SUBJECT,
												"["
														+ getResources().getString(
														R.string.app_name)
														+ " Android APP] Help request");
										intent.putExtra(Intent.EXTRA_TEXT, "DN:" + Sn);
										startActivity(Intent.createChooser(intent, "Choose Email Client"));
									}
								});
						ad.setTitle(getString(R.string.app_name));
						ad.setIcon(R.drawable.ic_launcher);

						ad.show();
						Set_DisplayStatus(2);
						break;
					// Scan timeout: acts only for the latest scan (arg1 equals randomCode), before
					// any outcome and while still in step 1; devices already found stay listed for
					// the user to pick.
					case SCANLISTTIMEOUT:
						if (randomCode == msg.arg1 && (!AlreadyReturn) && curBindStep == 1) {
							Needresponse = false;
							mScanning = false;
							mBluetoothAdapter.stopLeScan(mLeScanCallback);
							closeProgressDiag();
						}
						break;
					case BINDTIMEOUT:
						// real_close runs only for the current timeout while the bind has not
						// returned.
						if (randomCode == msg.arg1 && (!AlreadyReturn) && curBindStep == 2) {
							if (mBluetoothLeService != null)
								mBluetoothLeService.real_close();
							AlreadyReturn = true;
							NotReConnect = true;
							Needresponse = false;
							mScanning = false;
							mBluetoothAdapter.stopLeScan(mLeScanCallback);
							closeProgressDiag();
							// A bind that already succeeded keeps its success screen.
							if (!IsFindDevice) {
								Set_DisplayStatus(2);
							}
						}
						break;
					// The account already has a device of this type; the link is closed and the
					// failure screen shown.
					case SameTypeBinding_FAIL:
						if (mBluetoothLeService != null)
							mBluetoothLeService.close();
						AlreadyReturn = true;
						closeProgressDiag();
						Needresponse = false;
						DialogUtil.commonDialog(DeviceSearchingActivity.this,
								getString(R.string.app_name),
								getString(R.string.NotAllowSameTypeBind));
						Set_DisplayStatus(2);
						break;
					// Posted by CheckNewFirmWare once the DN is known to be free. Reconnects with
					// CanContinueBind set, so the next services-discovered broadcast sends the
					// personal data frame (order 2).
					case ContinueBinding:
						Log.i(TAG, "Continue Bind......................");
						/**zefit2-pulse的特殊处理*/
						if (mSelectDeviceName.equals(NAME_ZEFIT2PULSE)) {
							// For NAME_ZEFIT2PULSE a firmware with major at most 1 and minor at
							// most 4 (e.g. 1.3) opens UpdateFirmware and the bind stops here; 1.6
							// passes.
							if (firmWareMainVersion <= 1 && firmWareSubVersion <= 4) {
								Intent intent = new Intent(DeviceSearchingActivity.this, UpdateFirmware.class);
								startActivity(intent);
								break;
							}
						}
						CanContinueBind = true;
						orderType = 2;
						isNeedConnect = true;
						NotReConnect = false;
						if (mBluetoothLeService != null) {
							mBluetoothLeService.NeedSynTime = false;// 上传PersonData前不进行自动同步时间

							Needresponse = true;
							mBluetoothLeService.SendTimeOut = true;
							mBluetoothLeService.connect(mDeviceAddress);
						}
						break;
					// Server and network errors (what 2, 3, -1 to -4): close the link and show an
					// error dialog, with the network-error text only for -4.
					default:
						if (mBluetoothLeService != null)
							mBluetoothLeService.close();
						AlreadyReturn = true;
						Needresponse = false;
						closeProgressDiag();
						Log.d(TAG, (String) msg.obj);
						String tip = getResources().getString(R.string.server_not_respond);
						if (msg.what == -4) {
							tip = getResources().getString(R.string.NetWorkError);
						}
						DialogUtil.commonDialog(DeviceSearchingActivity.this,
								getString(R.string.app_name),
								tip);
						break;
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		Logger.w(TAG, "onDestroy()-->");
		super.onDestroy();
	}


	/**
	 * Stops any running LE scan whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		scanLeDevice(false);
	}

	/**
	 * Receives the service's GATT broadcasts while bound. Disconnects and command timeouts drive
	 * retries, service discovery sends the first command of each connection, and data broadcasts
	 * feed parseBytesArray.
	 */
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;

			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				mConnected = false;
				Log.d(TAG, "disconcted  ordertype:" + orderType + "reconnectcount:"
						+ reconnectCount + "  CanContinueBind:" + CanContinueBind);

				// Reconnect only while the sequence is at step 8 or below and fewer than 6
				// attempts were made; e.g. a drop during order 5 on the third try reconnects, and
				// discovery then resends order 5 because reconnectFlag is set.
				if (orderType <= 8 && reconnectCount < 6) {
					if (!NotReConnect) {
						Log.d(TAG, ">>reconnect... ordertype:" + orderType);
						reconnectFlag = true;
						isNeedConnect = true;
						retValue = 0;
						reconnectCount++;
						// Time sync before connecting stays off for orders 0 and 1, the DN steps,
						// and is on for later steps.
						if (orderType <= 1) {
							mBluetoothLeService.NeedSynTime = false;// 判断是否需要在连接前同步时间
						} else {
							mBluetoothLeService.NeedSynTime = true;// 判断是否需要在连接前同步时间
						}
						Needresponse = true;
						mBluetoothLeService.SendTimeOut = true;
						mBluetoothLeService.connect(mDeviceAddress);
					} else {
						Log.d(TAG, "Not allow reconnect");
					}

				} else {
					// Out of retries or past step 8: fire BINDTIMEOUT at once with a fresh
					// randomCode, which also makes the pending 50 s timeout stale. The handler
					// still ignores it unless the bind is in step 2 and has no outcome yet.
					Message msg = Message.obtain();
					randomCode = rand.nextInt(20000);
					msg.arg1 = randomCode;
					msg.what = BINDTIMEOUT;
					mHandler.sendMessage(msg);
				}
			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_TIMEOUT".equals(action)) {
				Log.d(TAG, "Bluetooth TIMEOUT .....");
				// A command timeout resends the current order on the existing link, up to 50
				// attempts counted in the same reconnectCount as disconnects.
				if (orderType <= 8 && reconnectCount < 50) {
					if (!NotReConnect) {
						Log.d(TAG, ">>reconnect... ordertype:" + orderType);
						reconnectFlag = true;
						isNeedConnect = true;
						retValue = 0;
						reconnectCount++;
						sendOrderToDevice(orderType);
					} else {
						Log.d(TAG, "Not allow reconnect");
					}

				}
			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				if (mBluetoothLeService != null)
					mBluetoothLeService.SendTimeOut = true;
				Log.d(TAG,
						"DISOVERD:" + reconnectFlag + "  ordertype:" + orderType + " isNeedConnect:" + isNeedConnect);

				// isNeedConnect limits this to one send per connect request.
				if (isNeedConnect) {
					isNeedConnect = false;
					NotReConnect = false;
					retValue = 0;
					Log.d(TAG, "reflag:" + reconnectFlag + "  ordertype:" + orderType);
					// Order chosen for the new link: 2 after ContinueBinding, the interrupted
					// order after a reconnect, otherwise 0 to read the DN.
					if (CanContinueBind) {
						orderType = 2;
						CanContinueBind = false;
					} else {
						if (!reconnectFlag) {
							orderType = 0;
						}
					}
					sendOrderToDevice(orderType);
				}
			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_DATA_AVAILABLE"
					.equals(action)) {
				// Reply frames from the device; parseBytesArray sorts them by length and by bytes
				// 0, 2 and the last byte.
				final byte[] bytes = intent
						.getByteArrayExtra("cn.l38a.appscomm.pedometer.service.EXTRA_DATA");
				Log.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(bytes));
				if (bytes != null) {
					parseBytesArray(bytes);
				}

			}
		}
	};

	/**
	 * Builds the frame for one step and hands it to the service; the frames built here start with
	 * 'n', 0x01 and a command byte and end with 0x8f. Several steps first sleep 300 ms on the
	 * calling thread, which is the UI thread when called from the receiver or parseBytesArray.
	 * Nothing is sent without a bound service, and an order with no case leaves bytes null and
	 * still passes it on.
	 */
	private void sendOrderToDevice(int orderType) {
		if (mBluetoothLeService != null) {
			byte[] bytes = null;
			switch (orderType) {
				case 0:
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					bytes = new byte[]{'n', 0x01, 0x03, 0x03, (byte) 0x8f};
					break;
				case 1:
					bytes = new byte[]{'n', 0x01, 0x04, 0x01, (byte) 0x8f};
					break;
				case 2:
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					bytes = GetSynPerSonData();
					// Sending personal data switches the screen to the pairing prompt (state 3),
					// which also closes the progress dialog.
					Set_DisplayStatus(3);
					break;
				case 3:
					bytes = SynTimeToZefit();
					break;
				case 4:
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					bytes = CleanReminds();
					break;
				case 5:
					bytes = SetDisPlayUnit();
					break;
				case 6:
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// 发送step
					int steps = (Integer) ConfigHelper.getSharePref(DeviceSearchingActivity.this,
							"setting", "total_target_steps_key", 2);
					// Step goal: values above 99000 are sent as 99999 (e.g. 99500 becomes 99999),
					// zero or negative as 7000.
					if (steps > 99000) {
						steps = 99999;
					} else if (steps <= 0) {
						steps = 7000;
					}
					bytes = TabGoalsActivity.GetStepsBytes(steps);
					break;
				case 7:
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// 发送Calories
					int calories = (Integer) ConfigHelper.getSharePref(DeviceSearchingActivity.this,
							"setting", "total_target_calories_key", 2);
					// Calorie goal is kept in 1..5000, with 350 for unset or negative values.
					if (calories <= 0) {
						calories = 350;
					} else if (calories > 5000) {
						calories = 5000;
					}
					bytes = TabGoalsActivity.GetCalorieBytes(calories);
					break;
				case 8:
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					int distance = (Integer) ConfigHelper.getSharePref(DeviceSearchingActivity.this,
							"setting", "total_target_distance_key", 2);
					// Distance goal in whole units, kept in 1..500 with 5 as default. Unit "0"
					// converts miles to metres: 5 gives 8046.72, truncated to 8046; otherwise
					// kilometres: 5 gives 5000.
					if (distance <= 0) {
						distance = 5;
					} else if (distance > 500) {
						distance = 500;
					}
					String unit = (String) ConfigHelper.getSharePref(DeviceSearchingActivity.this,
							"setting", "heightunit", 1);
					double miss = distance * 1609.344;
					if (unit.equals("0")) {
						bytes = TabGoalsActivity.GetDistanceBytes((int) miss);
					} else {
						bytes = TabGoalsActivity.GetDistanceBytes(distance * 1000);
					}
					break;
				case 9:
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					bytes = getNotificationBytes();

					break;
				// Orders 10 to 15 have no frame; the acknowledgement of order 9 jumps straight to
				// 16.
				case 16:
					bytes = getAutoSleepTimeBytes();
					break;
				case 17:
					bytes = getAntiActivityBytes();
					break;
				case 18:
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					bytes = new byte[]{'n', 0x01, 0x44, 0x00, (byte) 0x8f};
					break;
				default:
					break;
			}
			mBluetoothLeService.sendDataToPedometer(bytes);
			Log.e(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(bytes) + "  " + orderType);
		}
	}

	/**
	 * Builds the 13-byte inactivity-reminder frame (command 0x43) from settings read through
	 * PublicData.appContext2. Byte 4 holds the switch in bit 7 and one bit per day, byte 5 the
	 * interval, bytes 6 to 9 the start and end as hour and minute.
	 */
	private byte[] getAntiActivityBytes() {
		byte data[] = new byte[13];
		data[0] = 'n';// 110,6e
		data[1] = 0x01;
		data[2] = 0x43;
		data[3] = 0x01;

		boolean is = (Boolean) ConfigHelper.getSharePref(PublicData.appContext2,
				"setting", "INACTIVITY_SW_KEY", 4);
		int inactivity_interval = (Integer) ConfigHelper.getSharePref(PublicData.appContext2,
				"setting", "INACTIVITY_INTERVAL_KEY", 2);
		// Interval below 30 is raised to 30; start and end below 1 default to 600 and 1200
		// minutes, i.e. 10:00 and 20:00.
		if (inactivity_interval < 30)
			inactivity_interval = 30;
		int inactivity_start = (Integer) ConfigHelper.getSharePref(PublicData.appContext2,
				"setting", "INACTIVITY_START_KEY", 2);
		if (inactivity_start < 1)
			inactivity_start = 600;
		int inactivity_end = (Integer) ConfigHelper.getSharePref(PublicData.appContext2,
				"setting", "INACTIVITY_END_KEY", 2);
		if (inactivity_end < 1)
			inactivity_end = 1200;
		String inactivity_weeks = (String) ConfigHelper.getSharePref(PublicData.appContext2,
				"setting", "INACTIVITY_WEEKS_KEY", 1);
		// The weeks string must be exactly seven characters; anything else means no days selected.
		if (inactivity_weeks == null || inactivity_weeks.length() != 7)
			inactivity_weeks = "0000000";

		int flag = 0;
		StringBuilder sb = new StringBuilder();
		if (is) { // 开关
			flag |= 0x80;
		}

		// Character i of the weeks string sets bit i: with the switch on, "1000001" gives 0x80 |
		// 0x01 | 0x40 = 0xC1.
		if (inactivity_weeks.charAt(0) == '1') {
			flag = flag | 0x01;
			sb.append('1');
		} else
			sb.append('0');
		if (inactivity_weeks.charAt(1) == '1') {
			sb.append('1');
			flag |= 0x02;
		} else
			sb.append('0');
		if (inactivity_weeks.charAt(2) == '1') {
			sb.append('1');
			flag |= 0x04;
		} else
			sb.append('0');
		if (inactivity_weeks.charAt(3) == '1') {
			sb.append('1');
			flag |= 0x08;
		} else
			sb.append('0');
		if (inactivity_weeks.charAt(4) == '1') {
			sb.append('1');
			flag |= 0x10;
		} else
			sb.append('0');
		if (inactivity_weeks.charAt(5) == '1') {
			sb.append('1');
			flag |= 0x20;
		} else
			sb.append('0');
		if (inactivity_weeks.charAt(6) == '1') {
			sb.append('1');
			flag |= 0x40;
		} else
			sb.append('0');
		data[4] = (byte) flag;

		data[5] = (byte) inactivity_interval;
		// Minutes since midnight are split into hour and minute: 615 gives 10 and 15.
		data[6] = (byte) (inactivity_start / 60);// 开始提醒的时间点
		data[7] = (byte) (inactivity_start % 60);// 开始提醒的时间点
		data[8] = (byte) (inactivity_end / 60);// 结束提醒的时间点
		data[9] = (byte) (inactivity_end % 60);// 结束提醒的时间点
		data[10] = 0x64;// 100
		data[11] = 0x00;// 0
		data[12] = (byte) 0x8f;

		return data;
	}

	/**
	 * Builds the notification-settings frame (command 0xb4). Byte 3 starts as a fixed value and is
	 * replaced by a bit mask of the seven switches.
	 */
	private byte[] getNotificationBytes() {
		byte[] notiData = new byte[8];
		notiData[0] = 'n';
		notiData[1] = 0x01;
		notiData[2] = (byte) 0xb4;
		notiData[3] = 0x41;
		notiData[4] = 0x00;
		notiData[5] = 0x00;
		notiData[6] = 0x00;
		notiData[7] = (byte) 0x8f;

		boolean is_call_on = (Boolean) ConfigHelper.getSharePref(DeviceSearchingActivity.this,
				"setting", "NOTI_CALLSW_ITEM_KEY", 4);
		boolean is_miscall_on = (Boolean) ConfigHelper.getSharePref(DeviceSearchingActivity.this,
				"setting", "NOTI_MISCALLSW_ITEM_KEY", 4);
		boolean is_sms_on = (Boolean) ConfigHelper.getSharePref(DeviceSearchingActivity.this,
				"setting", "NOTI_SMSSW_ITEM_KEY", 4);
		boolean is_email_on = (Boolean) ConfigHelper.getSharePref(DeviceSearchingActivity.this,
				"setting", "NOTI_EMAILSW_ITEM_KEY", 4);
		boolean is_soc_on = (Boolean) ConfigHelper.getSharePref(DeviceSearchingActivity.this,
				"setting", "NOTI_SOCSW_ITEM_KEY", 4);
		boolean is_cal_on = (Boolean) ConfigHelper.getSharePref(DeviceSearchingActivity.this,
				"setting", "NOTI_CALSW_ITEM_KEY", 4);
		boolean is_antilost_on = (Boolean) ConfigHelper.getSharePref(DeviceSearchingActivity.this,
				"setting", "NOTI_ANTILOST_SW_ITEM_KEY", 4);

		Log.d(TAG, "getNOtiBytes  original data :" + is_call_on + is_miscall_on + is_sms_on + is_email_on
				+ is_soc_on + is_cal_on + is_antilost_on);
		byte data = 0x00;

		// Bits: call 0x01, missed call 0x02, SMS 0x04, email 0x08, NOTI_SOCSW 0x10, NOTI_CALSW
		// 0x20, anti-lost 0x40; call and SMS on give 0x05.
		if (is_call_on)
			data = (byte) (data | 0x01);
		if (is_miscall_on)
			data = (byte) (data | 0x02);
		if (is_sms_on)
			data = (byte) (data | 0x04);
		if (is_email_on)
			data = (byte) (data | 0x08);
		if (is_soc_on)
			data = (byte) (data | 0x10);
		if (is_cal_on)
			data = (byte) (data | 0x20);
		if (is_antilost_on)
			data = (byte) (data | 0x40);

		notiData[3] = data;
		return notiData;
	}

	// 主动睡眠
	private byte[] getAutoSleepTimeBytes() {

		// Builds the 8-byte auto-sleep frame (command 0x36): bed hour and minute, then wake hour
		// and minute. If any stored value fails to read as an Integer or is negative, 23:00 to
		// 07:00 is used; with the switch off all four bytes are 0.
		int bedTimeHour;
		int bedTimeMin;
		int awakeTimeHour;
		int awakeTimeMin = 0;
		try {
			bedTimeHour = (Integer) ConfigHelper.getSharePref(DeviceSearchingActivity.this,
					"setting", "SLEEP_BEDTIMEH_KEY", 2);
			bedTimeMin = (Integer) ConfigHelper.getSharePref(DeviceSearchingActivity.this,
					"setting", "SLEEP_BEDTIMEM_KEY", 2);
			awakeTimeHour = (Integer) ConfigHelper.getSharePref(DeviceSearchingActivity.this,
					"setting", "SLEEP_AWAKETIMEH_KEY", 2);
			awakeTimeMin = (Integer) ConfigHelper.getSharePref(DeviceSearchingActivity.this,
					"setting", "SLEEP_AWAKETIMEM_KEY", 2);
		} catch (Exception e) {
			// 默认值：23:00-07:00
			bedTimeHour = 23;
			bedTimeMin = 0;
			awakeTimeHour = 7;
			awakeTimeMin = 0;
		}
		if (bedTimeHour < 0 || bedTimeMin < 0 || awakeTimeHour < 0 || awakeTimeMin < 0) {
			bedTimeHour = 23;
			bedTimeMin = 0;
			awakeTimeHour = 7;
			awakeTimeMin = 0;
		}

		boolean isAutoSleep = (Boolean) ConfigHelper.getSharePref(DeviceSearchingActivity.this,
				"setting", "AUTOSLEEP_SW_ITEM_KEY", 4);
		byte[] data;
		if (isAutoSleep) {
			data = new byte[]{0x6e, 0x01, 0x36, (byte) bedTimeHour,
					(byte) bedTimeMin, (byte) awakeTimeHour,
					(byte) awakeTimeMin, (byte) 0x8f};
		} else {
			data = new byte[]{0x6e, 0x01, 0x36, 0x00, 0x00, 0x00, 0x00,
					(byte) 0x8f};
		}
		return data;
	}

	/**
	 * Order 5 frame from TimeFormatHelper, combining the time format ("24" when unset), the height
	 * unit ("1" when empty) and whether the selected model is NAME_ZEFIT2.
	 */
	private byte[] SetDisPlayUnit() {
		String timeFormat = (String) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting",
				"time_format_key", 1);
		Log.d(TAG, "Time Format:" + timeFormat);
		if (timeFormat == null || "".equals(timeFormat))
			timeFormat = "24";
		int type = TimeFormatHelper.getOrderType(timeFormat);
		boolean mIsZeFit2 = PublicData.mSelectDeviceName.equals(PublicData.NAME_ZEFIT2);
		String unit = (String) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting",
				"heightunit", 1);
		Log.e(TAG, "++++mIsZeFit2:" + mIsZeFit2 + "/unit:" + unit);
		if ("".equals(unit))
			unit = "1";
		byte[] data = TimeFormatHelper.getTimeorderBytes(type, this, unit, mIsZeFit2);
		Log.d(TAG, "now set device Unit : data :" + NumberUtils.binaryToHexString(data));
		return data;
	}

	/**
	 * Builds the 12-byte personal-data frame (command 0x12) that opens the settings phase. The
	 * literal array is a template whose bytes 3 to 10 are overwritten with sex, the YEAR_ITEM year
	 * as two bytes, month, day, height in cm and weight in hundredths of a kilogram as two bytes.
	 * The values sent are also saved as the *_OLD_ITEM preferences.
	 */
	private byte[] GetSynPerSonData() {
		byte[] data = {'n', 0x01, 0x12, 0x00, 0x07, (byte) 0xba, (byte) 0x08, (byte) 0x02, (byte) 0xaa, (byte) 0x1b, 0x58, (byte) 0x8f};
		boolean IsMal = (Boolean) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "SEX_ITEM", 4);
		String S_height = (String) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "info_height", 1);
		String S_weight = (String) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "info_weight", 1);
		String unit = (String) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "heightunit", 1);
		// Height and weight are stored as strings; Double.parseDouble throws if either is empty or
		// not a number, and this method does not catch it.
		double d_height = Double.parseDouble(S_height);
		double d_weight = Double.parseDouble(S_weight);
		// Unit "0": inches to cm truncated (70 in gives 177) and pounds to hundredths of kg (150
		// lb gives 6803); otherwise kg times 100 (70 kg gives 7000).
		if ("0".equals(unit)) {// inch
			d_height = (int) (d_height * 2.54);
			d_weight = (int) (d_weight * 0.4535924 * 100);
		} else {// cm
			d_weight = (int) (d_weight * 100);// height is cm
		}
		// Weights under 3000 (30 kg) are sent as 3000.
		if (d_weight < 3000.0 || d_weight > 27700.0) {
			if (d_weight < 3000.0) {
				d_weight = 3000.0;
			}
		}

		int current_year = (Integer) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "YEAR_ITEM", 2);
		int current_month = (Integer) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "MONTH_ITEM", 2);
		int current_day = (Integer) ConfigHelper.getSharePref(DeviceSearchingActivity.this, "setting", "DAY_ITEM", 2);

		// Out-of-range date parts fall back to fixed defaults, with month and day set to 1.
		if (current_year < 1900) {
			current_year = 2014;
		}
		if (current_month < 01 || current_month > 12) {
			current_month = 01;
		}
		if (current_day < 01 || current_day > 31) {
			current_day = 01;
		}

		try {
			// Byte 3 is 0 when SEX_ITEM is true and 1 otherwise.
			if (IsMal) {
				data[3] = 0x00;
			} else {
				data[3] = 0x01;
			}
			data[4] = NumberUtils.intToByteArray(current_year)[3];
			data[5] = NumberUtils.intToByteArray(current_year)[2];
			data[6] = (byte) (current_month);
			data[7] = (byte) (current_day);
			data[8] = (byte) (d_height);
			data[9] = NumberUtils.intToByteArray((int) (d_weight))[3];
			data[10] = NumberUtils.intToByteArray((int) (d_weight))[2];
			Log.d(TAG, NumberUtils.binaryToHexString(data));
		} catch (Exception e) {
		}

		ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "SEX_OLD_ITEM", IsMal);
		ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "HEIGHT_OLD_ITEM", (int) d_height);
		ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting", "WEIGHT_OLD_ITEM", d_weight);
		Log.d(TAG, "personInfo********" + NumberUtils.binaryToHexString(data));
		return data;
	}

	/**
	 * Order 4 frame with command 0x21; its acknowledgement (byte 3 equal to 33, i.e. 0x21) moves
	 * on to order 5.
	 */
	private byte[] CleanReminds() {
		byte[] data = new byte[]{'n', 0x01, 0x21, 0x01, (byte) 0x8f};
		return data;
	}

	/**
	 * Handles one reply frame and chooses the next step. Frames start with 110 ('n') and end with
	 * -113, which is 0x8f as a signed byte. Recognised kinds: 24-byte frames with byte 2 equal to
	 * 4 (DN) or 8 (hardware version), 6-byte frames with byte 2 equal to 9 (firmware version), and
	 * 6-byte acknowledgements with byte 2 equal to 1, whose byte 3 is compared with the command
	 * byte just sent and byte 4 is the status.
	 */
	private void parseBytesArray(byte[] bytes) {
		if (bytes == null) {
			return;
		}
		// Replies are ignored unless a bind is waiting for them and the service's automatic sync
		// mode is off.
		if (Needresponse && !SynBlueToothDataService.isInAutoSynMode) {
			if ((bytes.length == 24) && (bytes[0] == 110) && (bytes[2] == 4)
					&& (bytes[23] == -113)) {
				// 通过蓝牙获取设备的DN号，然后通过网络判断这个设备是否已经绑定
				try {
					// Bytes 3 to 22 hold the DN as 20 ASCII characters.
					Sn = new String(Arrays.copyOfRange(bytes, 3, 23), "US-ASCII");
					Log.d(TAG, "SN :" + Sn);
					Toast.makeText(DeviceSearchingActivity.this, "D/N:" + Sn,
							Toast.LENGTH_SHORT).show();
					retValue = 1;
					CanContinueBind = false;
					Log.d(TAG, "SN get success ,now check bind....");
					// The link is closed on purpose for the server check, so NotReConnect keeps
					// the disconnect handler from reconnecting; ContinueBinding reconnects later.
					NotReConnect = true;
					if (mBluetoothLeService != null)
						mBluetoothLeService.close();
					new Thread(CheckBindRunnable).start();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			} else if ((bytes.length == 24) && (bytes[0] == 110)
					&& (bytes[2] == 8) && (bytes[23] == -113)) {
				try {
					hardWareVersion = new String(Arrays.copyOfRange(bytes, 3,
							23), "US-ASCII");
					Log.d(TAG, "hardWareVersion :" + hardWareVersion);
					// A hardware-version frame is answered by sending order 0 again.
					orderType = 0;
					sendOrderToDevice(orderType);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else if ((bytes.length == 6) && (bytes[0] == 110)
					&& (bytes[2] == 9) && (bytes[5] == -113)) {
				// send command 0x04
				firmWareMainVersion = bytes[3];
				// Bytes 3 and 4 are major and minor, kept in the static fields and, below, in
				// preferences.
				firmWareSubVersion = bytes[4];
				Log.e(TAG, "firmWareMainVersion=" + firmWareMainVersion
						+ "/firmWareSubVersion=" + firmWareSubVersion);
				// 获取固件版本号

				String mVersion = firmWareMainVersion + "."
						+ firmWareSubVersion;
				/**zefit2-pulse的特殊处理*/
				try {
					if (mSelectDeviceName.equals(NAME_ZEFIT2PULSE)) {
						// For NAME_ZEFIT2PULSE, major.minor read as a float at or below 1.0 (e.g.
						// "1.0" or "0.12") opens UpdateFirmware and stops the bind here; "1.10"
						// reads as 1.1 and passes.
						if (Float.valueOf(mVersion) <= 1.0f) {
							Intent intent = new Intent(DeviceSearchingActivity.this, UpdateFirmware.class);
							startActivity(intent);
							return;
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting",
						"CURRENT_VER_MAJOR_ITEM", (int) bytes[3]);
				ConfigHelper.setSharePref(DeviceSearchingActivity.this, "setting",
						"CURRENT_VER_MINOR_ITEM", (int) bytes[4]);
				// Next request is order 1, whose command byte 4 matches the DN frame handled
				// above.
				orderType = 1;
				sendOrderToDevice(orderType);
			} else if ((bytes.length == 6) && (bytes[0] == 110)
					&& (bytes[2] == 1)) {
				if (retValue == 100) {
					if (!reconnectFlag)
						orderType = 1;
					retValue = 1;
					sendOrderToDevice(orderType);
					return;
				}

				// 21 is 0x15, the time frame: after order 3 go to order 4; in any other order
				// resend the current one.
				if ((bytes[4] == 0x00) && (bytes[3] == 21)) {
					if (orderType == 3) {
						orderType = 4;
						sendOrderToDevice(orderType);
					} else {
						sendOrderToDevice(orderType);
					}
				} else if ((bytes[4] == 0x00) && (bytes[3] == 18)) {
					// 18 is 0x12, the personal data frame: show progress, switch to display state
					// 4 and send the time.
					if (mProgressDialog == null) {
						mProgressDialog = ProgressDialog.show(this, null,
								getString(R.string.loading), true, true);
					} else {
						mProgressDialog.show();
					}
					mProgressDialog.setCanceledOnTouchOutside(false);
					Set_DisplayStatus(4);
					orderType = 3;
					sendOrderToDevice(orderType);// 发送时间

				} else if ((bytes[4] == 0x00) && (bytes[3] == -80)) {
					// -80 is 0xb0 as a signed byte; it sends order 1.
					orderType = 1;
					sendOrderToDevice(orderType);
				} else if ((bytes[4] == 0x00) && (bytes[3] == 33)) {
					// 33 is 0x21, clean reminds: next the display units.
					orderType = 5;
					sendOrderToDevice(orderType);
				} else if ((bytes[4] == 0x00) && (bytes[3] == 52)) {
					Log.d(TAG, "unit set successful");
					// 52 is treated as the units acknowledgement; next the step goal.
					orderType = 6;
					sendOrderToDevice(orderType);
				} else if ((bytes[4] == 0x00) && (bytes[3] == 13)) {
					Log.d(TAG, "step goal set successful");
					orderType = 7;
					sendOrderToDevice(orderType);
				} else if ((bytes[4] == 0x00) && (bytes[3] == -94)) {
					// The calorie and distance goals are both acknowledged with -94 (0xa2), so
					// orderType tells them apart: 7 moves to 8, anything else to 9.
					if (orderType == 7) {
						Log.d(TAG, "cal goal set successful");
						orderType = 8;
						sendOrderToDevice(orderType);
					} else {
						Log.d(TAG, "Dis Goal set Successful");
						orderType = 9;
						sendOrderToDevice(orderType);
					}
				} else if ((bytes[4] == 0x00) && (bytes[3] == -76)) {

					Log.d(TAG, "Notification  set Successful");
					// -76 is 0xb4, the notification frame; next the sleep window (order 16).
					orderType = 16;
					sendOrderToDevice(orderType);
				} else if ((bytes[4] == 0x00) && (bytes[3] == 54)) {
					// 54 is 0x36, auto-sleep; next inactivity (order 17).
					Log.d(TAG, "AutoSleepTime set Successful");
					orderType = 17;
					sendOrderToDevice(orderType);

				} else if (bytes[4] == 0x00 && bytes[3] == 67) {
					// 67 is 0x43, inactivity. NAME_ZEFIT2 binds on the server now; other models
					// first send order 18 (0x44) and bind on its acknowledgement with status 0 or
					// 2.
					if (!mSelectDeviceName.equals(NAME_ZEFIT2)) {
						orderType = 18;
						sendOrderToDevice(orderType);
					} else {
						Log.d(TAG, "now Proc ServerReg..");
						Thread b1 = new Thread(BindRunnable);
						b1.start();
					}
				} else if ((bytes[4] == 0x00) && (bytes[3] == 68)) {
					Log.d(TAG, "now Proc ServerReg..");
					Thread b1 = new Thread(BindRunnable);
					b1.start();
				} else if ((bytes[4] == 0x02) && (bytes[3] == 68)) {
					Log.d(TAG, "now Proc ServerReg..");
					Thread b1 = new Thread(BindRunnable);
					b1.start();
				} else if ((bytes[4] == 0x00) && (bytes[3] == 67)) {
					Log.d(TAG, "set AntiActivity Sucessful!");
					orderType++;
					Thread b1 = new Thread(BindRunnable);
					b1.start();
				}
			}
		} else {
			Log.d(TAG, "not needResponese");
		}
	}

	/**
	 * Looks up the views once and shows display state 0. The prompts and Set_DisplayStatus use
	 * mSelectDeviceName, so it must be set before this activity starts.
	 */
	private void initView() {
		TextView title = (TextView) findViewById(R.id.title);
		btn_left = (ImageButton) findViewById(R.id.btn_left);
		// English gets its own title string when PublicData.currentLang is "en".
		if ("en".equals(PublicData.currentLang)) {
			title.setText(getResources().getString(R.string.set_up_en));
		} else {
			title.setText(getResources().getString(R.string.device_searching));
		}
		IsFindDevice = false;
		btn_next = (Button) findViewById(R.id.btn_next);
		layout_devlist = (FrameLayout) findViewById(R.id.layout_devlist);
		mLayout_bind_result = (RelativeLayout) findViewById(R.id.layout_bind_result);
		tv_tip = (TextView) findViewById(R.id.tv_tip);

		mStr = String.format(getResources().getString(R.string.binding_select_devices), mSelectDeviceName);
		tv_tip.setText(mStr);

		mPair_tip = (TextView) findViewById(R.id.tv_pair_tip2);
		String str1 = String.format(getResources().getString(R.string.binding_acceptpair), mSelectDeviceName);
		mPair_tip.setText(str1);
		tv_result = (TextView) findViewById(R.id.tv_result);
		tv_info = (TextView) findViewById(R.id.tv_info);
		img_result = (ImageView) findViewById(R.id.imgResult);
		imageview_pedometer = (ImageView) findViewById(R.id.imageview_pedometer);
		imageview_zefit2pulse = (ImageView) findViewById(R.id.imageview_zefit2pulse);
		tv_dev1 = (TextView) findViewById(R.id.tv_devlist_1);
		tv_dev2 = (TextView) findViewById(R.id.tv_devlist_2);
		tv_dev3 = (TextView) findViewById(R.id.tv_devlist_3);
		tv_dev4 = (TextView) findViewById(R.id.tv_devlist_4);
		layout_showpair = (RelativeLayout) findViewById(R.id.layout_showpair);
		layout_showpair.setVisibility(View.GONE);
		Set_DisplayStatus(0);

		// All four slots share one listener, which tells them apart by view id.
		tv_dev1.setOnClickListener(clicklisten1);
		tv_dev2.setOnClickListener(clicklisten1);
		tv_dev3.setOnClickListener(clicklisten1);
		tv_dev4.setOnClickListener(clicklisten1);

	}

	// 清除选择的设备标记
	private void clean_selectState() {
		// Removes the selection mark from all four slots before a new one is marked.
		tv_dev1.setCompoundDrawables(null, null, null, null);
		tv_dev2.setCompoundDrawables(null, null, null, null);
		tv_dev3.setCompoundDrawables(null, null, null, null);
		tv_dev4.setCompoundDrawables(null, null, null, null);
	}

	/**
	 * Starts step 2 for the tapped slot: slot n uses deviceList.get(n - 1), and a slot without a
	 * device does nothing. The four cases run the same steps with their own device.
	 */
	private View.OnClickListener clicklisten1 = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.tv_devlist_1:
					BluetoothDevice device1 = null;
					int nodevs1 = 0;
					if (deviceList.size() > 0) {
						device1 = deviceList.get(0);
						nodevs1 = 1;
					}
					// Mark the slot, keep the address, stop the scan and show a progress dialog.
					// The 50 s BINDTIMEOUT is armed with a fresh randomCode, which also makes any
					// pending SCANLISTTIMEOUT stale; the connect itself is posted 1 s later.
					if (device1 != null) {
						clean_selectState();
						Drawable nav_up = getResources().getDrawable(R.drawable.select_device);
						// 这一步必须要做,否则不会显示.
						nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
						switch (nodevs1) {
							case 1:
								tv_dev1.setCompoundDrawables(null, null, nav_up, null);
								break;
							case 2:
								tv_dev1.setCompoundDrawables(null, null, nav_up, null);
								break;
							case 3:
								tv_dev3.setCompoundDrawables(null, null, nav_up, null);
								break;
							case 4:
								tv_dev4.setCompoundDrawables(null, null, nav_up, null);
								break;
						}
						// Step 2 makes scan timeouts ignored and bind timeouts valid.
						curBindStep = 2;
						mDeviceAddress = device1.getAddress();
						Log.e(TAG, "+++++++++++::::::address::" + mDeviceAddress);
						scanLeDevice(false);
						if (mProgressDialog == null) {
							mProgressDialog = ProgressDialog.show(
									DeviceSearchingActivity.this, null,
									getString(R.string.loading), true, true);
						} else {
							mProgressDialog.show();
						}
						mProgressDialog.setCanceledOnTouchOutside(false);
						// Any key on the dialog stops reaction to device replies and to the next
						// service discovery; the dialog was shown as cancelable, so the back key
						// also closes it.
						mProgressDialog
								.setOnKeyListener(new DialogInterface.OnKeyListener() {

									@Override
									public boolean onKey(
											DialogInterface dialog,
											int keyCode, KeyEvent event) {
										if (mBluetoothLeService != null) {
											Needresponse = false;
											isNeedConnect = false;
										}
										return false;
									}
								});
						Message msg = Message.obtain();
						randomCode = rand.nextInt(20000);
						msg.arg1 = randomCode;
						msg.what = BINDTIMEOUT;
						mHandler.sendMessageDelayed(msg, BIND_PERIOD);
						if (mBluetoothLeService != null) {

							// The delayed runnable resets the per-attempt flags and the DN so
							// nothing from the scan or an earlier bind carries over, then
							// connects; services-discovered then sends order 0.
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (mBluetoothLeService == null)
										return;
									// AlreadyReturn false lets the armed BINDTIMEOUT act if no
									// outcome arrives within 50 s.
									AlreadyReturn = false;
									isNeedConnect = true;
									reconnectFlag = false;
									NotReConnect = false;
									CanContinueBind = false;
									orderType = 0;
									mBluetoothLeService.NeedSynTime = false;// 判断是否需要在连接前同步时间

									Sn = "";
									hardWareVersion = "";
									reconnectCount = 0;
									Needresponse = true;
									mBluetoothLeService.SendTimeOut = true;
									mBluetoothLeService.connect(mDeviceAddress);
								}
							}, 1000);

						}
					}

					break;
				case R.id.tv_devlist_2:
					BluetoothDevice device2 = null;
					int nodevs2 = 0;
					// Same flow as the first slot, using the second device.
					if (deviceList.size() > 1) {
						device2 = deviceList.get(1);
						nodevs2 = 2;
					}
					if (device2 != null) {
						clean_selectState();
						Drawable nav_up = getResources().getDrawable(R.drawable.select_device);
						// 这一步必须要做,否则不会显示.
						nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
						switch (nodevs2) {
							case 1:
								tv_dev2.setCompoundDrawables(null, null, nav_up, null);
								break;
							case 2:
								tv_dev2.setCompoundDrawables(null, null, nav_up, null);
								break;
							case 3:
								tv_dev3.setCompoundDrawables(null, null, nav_up, null);
								break;
							case 4:
								tv_dev4.setCompoundDrawables(null, null, nav_up, null);
								break;
						}
						curBindStep = 2;
						mDeviceAddress = device2.getAddress();
						Log.e(TAG, "+++++++++++::::::address::" + mDeviceAddress);
						scanLeDevice(false);
						if (mProgressDialog == null) {
							mProgressDialog = ProgressDialog.show(
									DeviceSearchingActivity.this, null,
									getString(R.string.loading), true, true);
						} else {
							mProgressDialog.show();
						}
						mProgressDialog.setCanceledOnTouchOutside(false);
						mProgressDialog
								.setOnKeyListener(new DialogInterface.OnKeyListener() {

									@Override
									public boolean onKey(
											DialogInterface dialog,
											int keyCode, KeyEvent event) {
										if (mBluetoothLeService != null) {
											Needresponse = false;
											isNeedConnect = false;
										}
										return false;
									}
								});
						Message msg = Message.obtain();
						randomCode = rand.nextInt(20000);
						msg.arg1 = randomCode;
						msg.what = BINDTIMEOUT;
						mHandler.sendMessageDelayed(msg, BIND_PERIOD);
						if (mBluetoothLeService != null) {

							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (mBluetoothLeService == null)
										return;
									AlreadyReturn = false;
									isNeedConnect = true;
									reconnectFlag = false;
									NotReConnect = false;
									CanContinueBind = false;
									orderType = 0;
									mBluetoothLeService.NeedSynTime = false;// 判断是否需要在连接前同步时间
									Sn = "";
									hardWareVersion = "";
									reconnectCount = 0;
									Needresponse = true;
									mBluetoothLeService.SendTimeOut = true;
									mBluetoothLeService.connect(mDeviceAddress);
								}
							}, 1000);

						}
					}

					break;
				case R.id.tv_devlist_3:
					BluetoothDevice device3 = null;
					int nodevs3 = 0;
					// Same flow as the first slot, using the third device.
					if (deviceList.size() > 2) {
						device3 = deviceList.get(2);
						nodevs3 = 3;
					}
					if (device3 != null) {
						clean_selectState();
						Drawable nav_up = getResources().getDrawable(R.drawable.select_device);
						// 这一步必须要做,否则不会显示.
						nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
						switch (nodevs3) {
							case 1:
								tv_dev3.setCompoundDrawables(null, null, nav_up, null);
								break;
							case 2:
								tv_dev3.setCompoundDrawables(null, null, nav_up, null);
								break;
							case 3:
								tv_dev3.setCompoundDrawables(null, null, nav_up, null);
								break;
							case 4:
								tv_dev4.setCompoundDrawables(null, null, nav_up, null);
								break;
						}
						curBindStep = 2;
						mDeviceAddress = device3.getAddress();
						Log.e(TAG, "+++++++++++::::::address::" + mDeviceAddress);
						scanLeDevice(false);
						if (mProgressDialog == null) {
							mProgressDialog = ProgressDialog.show(
									DeviceSearchingActivity.this, null,
									getString(R.string.loading), true, true);
						} else {
							mProgressDialog.show();
						}
						mProgressDialog.setCanceledOnTouchOutside(false);
						mProgressDialog
								.setOnKeyListener(new DialogInterface.OnKeyListener() {

									@Override
									public boolean onKey(
											DialogInterface dialog,
											int keyCode, KeyEvent event) {
										if (mBluetoothLeService != null) {
											Needresponse = false;
											isNeedConnect = false;
										}
										return false;
									}
								});
						Message msg = Message.obtain();
						randomCode = rand.nextInt(20000);
						msg.arg1 = randomCode;
						msg.what = BINDTIMEOUT;
						mHandler.sendMessageDelayed(msg, BIND_PERIOD);
						if (mBluetoothLeService != null) {

							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (mBluetoothLeService == null)
										return;
									AlreadyReturn = false;
									isNeedConnect = true;
									reconnectFlag = false;
									NotReConnect = false;
									CanContinueBind = false;
									orderType = 0;
									mBluetoothLeService.NeedSynTime = false;// 判断是否需要在连接前同步时间
									Sn = "";
									hardWareVersion = "";
									reconnectCount = 0;
									Needresponse = true;
									mBluetoothLeService.SendTimeOut = true;
									mBluetoothLeService.connect(mDeviceAddress);
								}
							}, 1000);

						}
					}

					break;
				case R.id.tv_devlist_4:

					BluetoothDevice device4 = null;
					int nodevs4 = 0;
					// Same flow as the first slot, using the fourth device.
					if (deviceList.size() > 3) {
						device4 = deviceList.get(3);
						nodevs4 = 4;
					}
					if (device4 != null) {
						clean_selectState();
						Drawable nav_up = getResources().getDrawable(R.drawable.select_device);
						// 这一步必须要做,否则不会显示.
						nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
						switch (nodevs4) {
							case 1:
								tv_dev4.setCompoundDrawables(null, null, nav_up, null);
								break;
							case 2:
								tv_dev4.setCompoundDrawables(null, null, nav_up, null);
								break;
							case 3:
								tv_dev4.setCompoundDrawables(null, null, nav_up, null);
								break;
							case 4:
								tv_dev4.setCompoundDrawables(null, null, nav_up, null);
								break;
						}
						curBindStep = 2;
						mDeviceAddress = device4.getAddress();
						Log.e(TAG, "+++++++++++::::::address::" + mDeviceAddress);
						scanLeDevice(false);
						if (mProgressDialog == null) {
							mProgressDialog = ProgressDialog.show(
									DeviceSearchingActivity.this, null,
									getString(R.string.loading), true, true);
						} else {
							mProgressDialog.show();
						}
						mProgressDialog.setCanceledOnTouchOutside(false);
						mProgressDialog
								.setOnKeyListener(new DialogInterface.OnKeyListener() {

									@Override
									public boolean onKey(
											DialogInterface dialog,
											int keyCode, KeyEvent event) {
										if (mBluetoothLeService != null) {
											Needresponse = false;
											isNeedConnect = false;
										}
										return false;
									}
								});
						Message msg = Message.obtain();
						randomCode = rand.nextInt(20000);
						msg.arg1 = randomCode;
						msg.what = BINDTIMEOUT;
						mHandler.sendMessageDelayed(msg, BIND_PERIOD);
						if (mBluetoothLeService != null) {

							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (mBluetoothLeService == null)
										return;
									AlreadyReturn = false;
									isNeedConnect = true;
									reconnectFlag = false;
									NotReConnect = false;
									CanContinueBind = false;
									orderType = 0;
									mBluetoothLeService.NeedSynTime = false;// 判断是否需要在连接前同步时间
									Sn = "";
									hardWareVersion = "";
									reconnectCount = 0;
									Needresponse = true;
									mBluetoothLeService.SendTimeOut = true;
									mBluetoothLeService.connect(mDeviceAddress);
								}
							}, 1000);

						}
					}
					break;

				default:
					break;
			}
		}

	};

	/**
	 * Switches the screen between its layouts: 0 search list (also empties the list), 1 success, 2
	 * failure, 3 pairing prompt during the settings phase, 4 list layout with bind images after
	 * the personal data is acknowledged. mIsBindSuccess is cleared first and set again only by
	 * state 1.
	 */
	private void Set_DisplayStatus(int Atype) {
		mIsBindSuccess = false;
		switch (Atype) {
			case 0:
				layout_showpair.setVisibility(View.GONE);
				btn_next.setText(R.string.again);
				tv_tip.setVisibility(View.VISIBLE);

				tv_tip.setText(mStr);
				mLayout_bind_result.setVisibility(View.GONE);
				imageview_pedometer.setImageResource(R.drawable.setup_device_image);
				// The device image follows the selected model; a name matching neither constant
				// leaves both images as they were.
				if (mSelectDeviceName.equals(NAME_ZEFIT2)) {
					imageview_pedometer.setVisibility(View.VISIBLE);
					imageview_zefit2pulse.setVisibility(View.GONE);
				} else if (mSelectDeviceName.equals(NAME_ZEFIT2PULSE)) {
					imageview_pedometer.setVisibility(View.GONE);
					imageview_zefit2pulse.setVisibility(View.VISIBLE);
				}
				tv_info.setVisibility(View.GONE);
				layout_devlist.setVisibility(View.VISIBLE);
				btn_next.setVisibility(View.VISIBLE);

				cleanDeviceList();
				break;
			case 1:
				layout_showpair.setVisibility(View.GONE);
				mIsBindSuccess = true;
				btn_next.setText(R.string.binding_startnow);
				tv_tip.setVisibility(View.GONE);
				mLayout_bind_result.setVisibility(View.VISIBLE);
				tv_result.setText(R.string.SuccessfulSetUp);

				imageview_pedometer.setVisibility(View.GONE);
				imageview_zefit2pulse.setVisibility(View.GONE);
				if (mSelectDeviceName.equals(NAME_ZEFIT2)) {
					img_result.setImageResource(R.drawable.pair_ok);
				} else if (mSelectDeviceName.equals(NAME_ZEFIT2PULSE)) {
					img_result.setImageResource(R.drawable.pair_ok_zefit2pulse);
				}
				tv_info.setVisibility(View.GONE);
				layout_devlist.setVisibility(View.GONE);
				btn_next.setVisibility(View.VISIBLE);
				// With the back button hidden and mIsBindSuccess set, the next button is the way
				// out of the success screen.
				btn_left.setVisibility(View.INVISIBLE);
				// Opens UpdateFirmware on top when the server firmware is newer than the device's.
				if (isShowUpdate()) {
					Intent intent = new Intent(this, UpdateFirmware.class);
					startActivity(intent);
				}
				break;
			case 2:
				layout_showpair.setVisibility(View.GONE);
				btn_next.setText(R.string.again);
				tv_tip.setVisibility(View.GONE);
				mLayout_bind_result.setVisibility(View.VISIBLE);
				tv_result.setText(R.string.SetUpFailed);
				imageview_pedometer.setVisibility(View.GONE);
				imageview_zefit2pulse.setVisibility(View.GONE);
				if (mSelectDeviceName.equals(NAME_ZEFIT2)) {
					img_result.setImageResource(R.drawable.pair_error);
				} else if (mSelectDeviceName.equals(NAME_ZEFIT2PULSE)) {
					img_result.setImageResource(R.drawable.pair_error_zefit2pulse);
				}
				tv_info.setVisibility(View.GONE);
				layout_devlist.setVisibility(View.GONE);
				btn_next.setVisibility(View.VISIBLE);
				break;
			case 3:
				// Entering the pairing prompt closes the progress dialog and hides the next button
				// until a later state shows it.
				closeProgressDiag();
				tv_tip.setVisibility(View.GONE);
				mLayout_bind_result.setVisibility(View.GONE);
				tv_info.setVisibility(View.GONE);
				layout_devlist.setVisibility(View.GONE);
				imageview_pedometer.setVisibility(View.GONE);
				imageview_zefit2pulse.setVisibility(View.GONE);
				btn_next.setVisibility(View.GONE);
				layout_showpair.setVisibility(View.VISIBLE);
				break;
			case 4:
				layout_showpair.setVisibility(View.GONE);
				btn_next.setText(R.string.again);
				tv_tip.setVisibility(View.VISIBLE);

				tv_tip.setText(mStr);
				mLayout_bind_result.setVisibility(View.GONE);
				imageview_pedometer.setImageResource(R.drawable.bind_select_image);
				tv_info.setVisibility(View.GONE);
				layout_devlist.setVisibility(View.VISIBLE);
				btn_next.setVisibility(View.VISIBLE);

				imageview_pedometer.setImageResource(R.drawable.setup_device_image);
				imageview_zefit2pulse.setImageResource(R.drawable.bind_select_image2);
				if (mSelectDeviceName.equals(NAME_ZEFIT2)) {
					imageview_pedometer.setVisibility(View.VISIBLE);
					imageview_zefit2pulse.setVisibility(View.GONE);
				} else if (mSelectDeviceName.equals(NAME_ZEFIT2PULSE)) {
					imageview_pedometer.setVisibility(View.GONE);
					imageview_zefit2pulse.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Back goes through btn_return_clicked and is reported as handled even when that method does
	 * nothing; other keys keep their default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			btn_return_clicked(null);
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Once bound nothing happens. While scanning, back stops the scan and resets the list instead
	 * of leaving; otherwise the activity finishes.
	 */
	public void btn_return_clicked(View v) {
		if (!mIsBindSuccess) {
			if (mScanning) {
				scanLeDevice(false);
				closeProgressDiag();

				Set_DisplayStatus(0);
				if (mBluetoothLeService != null) {
					Log.d(TAG, "return click, .Disconnect bluetooth connection...");
					Needresponse = false;
					isNeedConnect = false;
				}
			} else {
				finish();
			}

		}

	}

	public void btn_searching_clicked(View v) {
	}

	private BluetoothAdapter mBluetoothAdapter;
	private boolean mScanning;
	private String mDeviceAddress;
	private boolean IsFindDevice = false;// 是否找到设备,默认为false
	private BluetoothHeadset mBluetoothHeadset;
	private BluetoothGattService mGattPedometerService;

	private void listBleDev(Context context) {

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		mBluetoothAdapter.getProfileProxy(context, mProfileListener,
				BluetoothProfile.HEADSET);
		List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();

		for (BluetoothDevice dev : devices) {
		}

	}

	/**
	 * Keeps mBluetoothHeadset in step with the headset profile proxy delivered by getProfileProxy.
	 */
	private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if (profile == BluetoothProfile.HEADSET)
				mBluetoothHeadset = (BluetoothHeadset) proxy;
		}

		@Override
		public void onServiceDisconnected(int profile) {
			if (profile == BluetoothProfile.HEADSET)
				mBluetoothHeadset = null;
		}
	};

	/**
	 * Scan results are posted to the UI thread because they change deviceList and the slot views.
	 * A device is listed once, when its name is longer than 8 characters and passes IsSampleType;
	 * the new list size picks the slot, so a fifth or later match stays in the list without a
	 * slot.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@SuppressLint("NewApi")
		@Override
		public void onLeScan(final BluetoothDevice device,
							 int rssi, final byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Logger.writeLog(TAG, "device.getdevice=" + device.getName());

					if (device.getName() != null && device.getName().length() > 8
							&& IsSampleType(device.getName())) {
						Logger.d(TAG, ">>>>>>>>>>>>3333");
						if (!deviceList.contains(device)) {

							deviceList.add(device);
							Log.d(TAG, "find a dev: " + device.getAddress() + "   " + deviceList.size());
							Logger.writeLog(TAG, "device.size ="
									+ deviceList.size());
							switch (deviceList.size()) {
								case 0:
									Logger.writeLog(TAG, "device.size = 0 **********");
									tv_dev1.setText("");
									tv_dev2.setText("");
									tv_dev3.setText("");
									tv_dev4.setText("");
									break;
								case 1:
									tv_dev1.setText(device.getName());
									break;
								case 2:
									tv_dev2.setText(device.getName());
									break;
								case 3:
									tv_dev3.setText(device.getName());
									break;
								case 4:
									tv_dev4.setText(device.getName());
									break;
							}
						}
						Log.d(TAG, "find a device:" + mDeviceAddress);

					}
				}
			});

		}

	};

	/**
	 * 判断扫描到的设备名的类型前缀是否与所选设备类型一致
	 *
	 * @return 类型一致时为true
	 */
	public boolean IsSampleType(String DeviceName) {
		// The prefix before the first '#', upper-cased and trimmed, must equal the selected
		// model's type constant upper-cased; names without '#' or of 11 characters or fewer are
		// rejected. Example: "ab#12345678" (11 characters) fails, "ab #123456789" gives prefix
		// "AB".
		boolean typeIsSample = false;
		Log.d(TAG, "deviceName****" + DeviceName);
		int index = DeviceName == null ? -1 : DeviceName.indexOf("#");
		if (index != -1 && DeviceName.length() > 11) {
			String devName = DeviceName.toUpperCase().subSequence(0, index).toString().trim();
			/**zefit2-pulse的兼容：对应类型的过滤*/
			if (mSelectDeviceName.equals(NAME_ZEFIT2PULSE) && PublicData.TYPE_ZEFIT2PULSE.toUpperCase().equals(devName)) {
				typeIsSample = true;
			} else if ((mSelectDeviceName.equals(NAME_ZEFIT2)) && PublicData.TYPE_ZEFIT2.toUpperCase().equals(devName)) {
				typeIsSample = true;
			}
		}
		return typeIsSample;
	}

	/**
	 * With enable true this starts step 1: empties the list, pre-lists the device the service is
	 * connected to (or else its last paired device) and matching bonded devices with the connected
	 * address, resets the bind flags, arms the 10 s SCANLISTTIMEOUT with a fresh randomCode and
	 * starts the LE scan. With enable false it only stops the scan.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			curBindStep = 1;
			cleanDeviceList();
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
					.getBondedDevices();

			// These BluetoothLeService fields are read through the class, so they reflect state
			// shared with the service, not this activity.
			if (BluetoothLeService.isConnected
					&& BluetoothLeService.bluetoothdevice != null) {
				Logger.w(TAG,
						"test*111*****"
								+ BluetoothLeService.bluetoothdevice.getName());

				if (IsSampleType(BluetoothLeService.bluetoothdevice.getName())) {
					tv_dev1.setText(BluetoothLeService.bluetoothdevice
							.getName());
					deviceList.add(BluetoothLeService.bluetoothdevice);
				}

			} else {
				if (BluetoothLeService.lastpairedble != null) {
					Logger.w(TAG, "test*222*****"
							+ BluetoothLeService.lastpairedble.getName());

					if (IsSampleType(BluetoothLeService.lastpairedble
							.getName())) {

						deviceList.add(BluetoothLeService.lastpairedble);
						tv_dev1.setText(BluetoothLeService.lastpairedble
								.getName());
					}
				}
			}
			if (pairedDevices != null) {
				for (BluetoothDevice pd : pairedDevices) {
					if (pd.getName() != null
							&& pd.getName().length() > 8
							&& IsSampleType(pd.getName())
							&& !deviceList.contains(pd)) {

						Log.d(TAG, "get addr:" + pd.getAddress()
								+ " 2 addr:"
								+ BluetoothLeService.mDeviceAddress);
						// A bonded device is only added when the service is connected and it has
						// the connected address.
						if (BluetoothLeService.isConnected
								&& pd.getAddress().equals(
								BluetoothLeService.mDeviceAddress)) {
							deviceList.add(pd);
							switch (deviceList.size()) {
								case 0:
									tv_dev1.setText("");
									tv_dev2.setText("");
									tv_dev3.setText("");
									tv_dev4.setText("");
									break;
								case 1:
									tv_dev1.setText(pd.getAddress());
									break;
								case 2:
									tv_dev2.setText(pd.getAddress());
									break;
								case 3:
									tv_dev3.setText(pd.getName());
									break;
								case 4:
									tv_dev4.setText(pd.getName());
									break;
							}

						}
					}
				}
			}
			randomCode = rand.nextInt(20000);
			AlreadyReturn = false;
			isNeedConnect = false;
			reconnectFlag = false;
			reconnectCount = 0;
			orderType = 0;
			NotReConnect = false;
			// Replies are ignored until a slot is tapped.
			Needresponse = false;
			Message msg = Message.obtain();
			msg.arg1 = randomCode;
			msg.what = SCANLISTTIMEOUT;
			mHandler.sendMessageDelayed(msg, SCAN_DEVLIST_PERIOD);
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);

		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Empties deviceList and blanks all four slots together, so slot and list index stay aligned.
	 */
	private void cleanDeviceList() {
		deviceList.clear();
		tv_dev1.setText("");
		tv_dev2.setText("");
		tv_dev3.setText("");
		tv_dev4.setText("");
	}

	/**
	 * Returns data.version from a reply whose result is "0"; the raw text must contain the
	 * "result", "message" and "data" keys before it is parsed. Any other reply, or malformed JSON,
	 * gives an empty string.
	 */
	private String parseServerNewFW(String rst) {
		String server_newver="";
		try {
			if ((rst.indexOf("\"result\"") != -1) &&(rst.indexOf("\"message\"") != -1)&&(rst.indexOf("\"data\"") != -1)){
				JSONObject jsonObj = new JSONObject(rst);
				String result = jsonObj.getString("result");
				if ("0".equals(result)) {
					server_newver=jsonObj.getJSONObject("data").getString("version");
					Log.d("TAG", "Check Server FW ver :" + server_newver);
				}
			}
		} catch (JSONException e) {
		}
		return server_newver;
	}

	/**
	 * Next button, also called by the first onResume. Ignored while scanning; after a bind it
	 * opens MainActivity and finishes. Otherwise it checks the network and Bluetooth, then resets
	 * the screen and starts a scan 1 s later.
	 */
	public void btn_next_clicked(View v) {
		if (mScanning)
			return;
		if (IsFindDevice) {
			Intent mIntent = new Intent(this, MainActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("dateType", "");
			mIntent.putExtras(bundle);
			startActivity(mIntent);
			finish();
			return;
		}
		// Binding needs the server, so no scan starts without a network.
		if (!mHttpUtil.isNetworkConnected()) {// 网络检测提示
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.os_hint_title);

			builder.setMessage(R.string.NetWorkError);

			builder.setPositiveButton(getString(android.R.string.ok), null);

			builder.show();
			return;
		}

		// Get bluetoothAdapter
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
		} else {
			if (!mBluetoothAdapter.isEnabled()) {
				// open Bluetooth
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);

				// This branch starts no scan; the user has to press the button again once
				// Bluetooth is on.
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			} else {
				if (mProgressDialog == null) {
					mProgressDialog = ProgressDialog.show(this, null,
							getString(R.string.loading), true, true);
				} else {
					mProgressDialog.show();
				}
				mProgressDialog.setCanceledOnTouchOutside(false);
				// Any key on the scan dialog stops the scan; the dialog stays cancelable.
				mProgressDialog
						.setOnKeyListener(new DialogInterface.OnKeyListener() {

							@Override
							public boolean onKey(DialogInterface dialog,
												 int keyCode, KeyEvent event) {
								scanLeDevice(false);
								return false;
							}
						});

				Set_DisplayStatus(0);
				DisMissH1 = false;
				clean_selectState();
				// The scan starts 1 s after the screen is reset to state 0.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (mBluetoothLeService != null) {
							Log.d(TAG, "before scan dev , disconnect...");
						}
						scanLeDevice(true);

					}
				}, 1000);

			}
		}
	}

	/**
	 * Dismisses only while the activity is not finishing.
	 */
	private void closeProgressDiag() {
		if ((mProgressDialog != null) && (!isFinishing())) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Binds the service if needed. The first resume starts a scan; later resumes close the
	 * progress dialog and mark the current attempt as returned, so pending timeouts are ignored.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!mIsBind)
			bindLeService();
		if (isFirstCreate) {
			isFirstCreate = false;
			btn_next_clicked(null);
		} else {
			closeProgressDiag();
			AlreadyReturn = true;
		}
	}

	/**
	 * Called on resume when not already bound. mIsBind pairs it with the unbind and unregister in
	 * onStop, and while it is true the handler accepts results.
	 */
	public void bindLeService() {
		mIsBind = true;

		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection,
				BIND_AUTO_CREATE);

		// From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
		// other apps do not reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattUpdateReceiver,
					BluetoothLeService.makeGattUpdateIntentFilter(),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver,
					BluetoothLeService.makeGattUpdateIntentFilter());
		}

	}
}
