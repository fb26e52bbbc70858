/*
 * Reads today's totals from the bound band over BluetoothLeService, saves them and uploads them.
 * onStartCommand registers for the band broadcasts, binds the link and arms a timeout; the
 * receiver sends the orders and passes replies to parseBytesArray. Exactly one ending runs: finish
 * (on failure, disconnect or timeout) or upload (once the totals arrive). Both set mFinished, so
 * any later reply, disconnect or timeout does nothing. The ending broadcasts OK or FAIL and stops
 * the service, and onDestroy undoes the registration and binding.
 */
package cn.talrolor.zefit2.mykronoz.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.StringUtil;
import apps.utils.TimesrUtils;

import cn.talrolor.zefit2.mykronoz.activity.TabSportsNewActivity;
import cn.talrolor.zefit2.mykronoz.model.SportsEveryDate;

import java.util.Calendar;
import java.util.Locale;

/**
 * 后台同步手环数据: started by MyPushMsgService while the app is always on. It reads today's totals
 * from the bound band with the orders of SynDataActivity2, stores them, uploads them, broadcasts
 * DOWNLOAD_SPORTDATA_OK or _FAIL and stops. While it runs the screens ignore the band's replies.
 */
public class SynBlueToothDataService extends Service {
	private final static String TAG = "SynBlueToothDataService";

	/**
	 * Set at the start of each run and cleared in onDestroy, including runs that fail at once for
	 * lack of a MAC.
	 */
	public static boolean isInAutoSynMode = false;
	// 是否需要同步睡眠数据; LoginActivity clears it, as a login brings the sleep data from the server.
	public static boolean isNeedSynSleepData = true;

	public static final String DOWNLOAD_SPORTDATA_OK = "cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_OK";
	public static final String DOWNLOAD_SPORTDATA_FAIL = "cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_FAIL";

	// The whole sync gives up after this long.
	private static final long SYN_TIMEOUT = 30 * 1000;

	/**
	 * Main-looper handler, so the timeout and the post-upload ending run on the main thread, like
	 * the receiver.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BluetoothLeService mBluetoothLeService;
	private String mDeviceAddress;
	private boolean mIsBind = false;
	/**
	 * Set by the first ending, so the run broadcasts once; also stops orders and reply parsing
	 * afterwards.
	 */
	private boolean mFinished = false;
	/**
	 * Set by the first 5- or 6-byte reply; it lets a 6-byte reply re-send order 1 only if no such
	 * reply came before.
	 */
	private int retValue = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start that comes while a run is bound is ignored, so it cannot register the receiver
		// or bind a second time.
		if (mIsBind) {
			return START_NOT_STICKY;
		}
		isInAutoSynMode = true;
		mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", 1);
		Logger.i(TAG, "auto sync from " + mDeviceAddress);
		if (mDeviceAddress == null || "".equals(mDeviceAddress)) {
			// mIsBind is still false here, so onDestroy skips unregistering and unbinding, which
			// were never done.
			finish(false);
			return START_NOT_STICKY;
		}
		mIsBind = true;
		registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
		// Removed when the totals arrive or in onDestroy; if it fires first, the run ends as a
		// failure.
		mHandler.postDelayed(mGiveUp, SYN_TIMEOUT);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mGiveUp);
		if (mIsBind) {
			unregisterReceiver(mGattUpdateReceiver);
			unbindService(mServiceConnection);
			mBluetoothLeService = null;
			mIsBind = false;
		}
		isInAutoSynMode = false;
		super.onDestroy();
	}

	private final Runnable mGiveUp = new Runnable() {
		@Override
		public void run() {
			Logger.w(TAG, "no totals from the band in time");
			finish(false);
		}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// A failed connect ends the run; otherwise the run waits for services to be discovered
			// before sending order 1.
			if (!mBluetoothLeService.connect(mDeviceAddress)) {
				finish(false);
			}
		}

		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				sendOrderToDevice(1);
			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				finish(false);
			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				byte[] bytes = intent.getByteArrayExtra("cn.l38a.appscomm.pedometer.service.EXTRA_DATA");
				if (bytes != null) {
					parseBytesArray(bytes);
				}
			}
		}
	};

	// The orders of SynDataActivity2: 1 asks for today's totals, 2 follows the battery reply.
	private void sendOrderToDevice(int orderType) {
		// The link can drop after the run ends or before the binding completes; either way no
		// order is sent.
		if (mBluetoothLeService == null || mFinished) {
			return;
		}
		byte[] bytes = orderType == 1 ? new byte[] { 0x6e, 0x01, 0x0f, 0x01, (byte) 0x8f }
				: new byte[] { 0x6e, 0x01, 0x1b, 0x01, (byte) 0x8f };
		mBluetoothLeService.sendDataToPedometer(bytes);
	}

	// The replies as SynDataActivity2 reads them.
	private void parseBytesArray(byte[] bytes) {
		if (mFinished) {
			return;
		}
		// Checked in order by length (5, 6, then 20); any other reply is ignored, and the timeout
		// stays armed.
		if (bytes.length == 5 && bytes[0] == 0x6e && bytes[2] == 0x00 && bytes[4] == (byte) 0x8f) {
			retValue = 1;
			sendOrderToDevice(2);
		} else if (bytes.length == 6 && bytes[0] == 0x6e && bytes[2] == 0x01) {
			if (retValue == 0) {
				sendOrderToDevice(1);
			}
			retValue = 1;
		} else if (bytes.length == 20 && bytes[0] == 0x6e && bytes[2] == 0x0f && bytes[19] == (byte) 0x8f) {
			SportsEveryDate mData = new SportsEveryDate();
			// Stamped with today's local midnight on this phone, not a time taken from the reply.
			mData.date_time_stamp = TimesrUtils.getTimesMorning(Calendar.getInstance());
			// Each field is four little-endian bytes read as unsigned values; bytes 3 to 18 give
			// four fields in turn.
			mData.date_energy = NumberUtils.byteReverseToInt(new byte[] { bytes[3], bytes[4], bytes[5], bytes[6] });
			mData.date_cal = NumberUtils.byteReverseToInt(new byte[] { bytes[7], bytes[8], bytes[9], bytes[10] });
			mData.date_steps = NumberUtils.byteReverseToInt(new byte[] { bytes[11], bytes[12], bytes[13], bytes[14] });
			mData.date_goal_energy = NumberUtils.byteReverseToInt(new byte[] { bytes[15], bytes[16], bytes[17], bytes[18] });
			Logger.i(TAG, "SportsEveryDate=" + mData);
			new DBService2(this).saveSportsEveryDate(mData);
			ConfigHelper.setSharePref(this, "setting", "cur_steps_total", mData.date_steps);
			ConfigHelper.setSharePref(this, "setting", "cur_calories_total", mData.date_cal);
			// Kilometres from steps times the stride, always written with a dot and two decimals
			// whatever the device language.
			ConfigHelper.setSharePref(this, "setting", "cur_dis_total1",
					String.format(Locale.US, "%.2f", mData.date_steps * TabSportsNewActivity.STRIDE_KM));
			// The timeout is cancelled before upload, because the ending now waits on the network
			// instead.
			mHandler.removeCallbacks(mGiveUp);
			upload(mData);
		}
	}

	// 上传今天的运动数据 to the server, off the main thread.
	private void upload(final SportsEveryDate mData) {
		// Set here on the main thread before the request starts, so a disconnect or reply during
		// the upload cannot end the run a second time.
		mFinished = true;
		final String url = StringUtil.getUploadSportDataStr(this);
		final String personId = (String) ConfigHelper.getCommonSharePref(this, "setting", "CURRENT_USERID_ITEM", 1);
		final String deviceId = ConfigHelper.GetBind_DN(this);
		new Thread(new Runnable() {
			public void run() {
				// One detail for today: startTime is the midnight seconds times 1000, in
				// milliseconds; dist is the kilometre figure times 1000, rounded to whole metres.
				String params = "{\"personId\":\"" + personId + "\",\"deviceId\":\"" + deviceId + "\",\"details\":[{"
						+ "\"startTime\":" + mData.date_time_stamp * 1000 + ",\"steps\":" + mData.date_steps + ",\"cal\":"
						+ mData.date_cal + ",\"dist\":" + Math.round(mData.date_steps * TabSportsNewActivity.STRIDE_KM * 1000) + "}]}";
				HttpUtil httpUtil = new HttpUtil(SynBlueToothDataService.this);
				int status = httpUtil.httpPostWithJSON(url, params);
				// An empty type keeps nothing from the reply; OK is sent only when the result is
				// "0", and every other code sends FAIL.
				final boolean ok = new HttpResDataService(SynBlueToothDataService.this).commonParse(status,
						httpUtil.httpResponseResult, "") == 0;
				Logger.i(TAG, "upload " + status + " " + httpUtil.httpResponseResult);
				// The broadcast and stopSelf run back on the main thread, not on the upload
				// thread.
				mHandler.post(new Runnable() {
					public void run() {
						broadcastAndStop(ok);
					}
				});
			}
		}).start();
	}

	private void finish(boolean ok) {
		if (mFinished) {
			return;
		}
		mFinished = true;
		broadcastAndStop(ok);
	}

	private void broadcastAndStop(boolean ok) {
		sendBroadcast(new Intent(ok ? DOWNLOAD_SPORTDATA_OK : DOWNLOAD_SPORTDATA_FAIL));
		// onDestroy follows and frees the receiver, binding and flags.
		stopSelf();
	}
}
