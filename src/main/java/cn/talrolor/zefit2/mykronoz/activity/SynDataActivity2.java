/*
 * Syncs today's summary from the band over Bluetooth LE. It binds BluetoothLeService, connects to
 * the MAC address stored in the "setting" preferences and, once GATT services are discovered,
 * sends the command for the current orderType. Replies arrive as ACTION_DATA_AVAILABLE broadcasts
 * and go to parseBytesArray, which recognises a frame by its length, 0x6e header, type byte and
 * 0x8f trailer, then updates the screen and may send the next command. The steps reply is saved
 * through DBService2 and schedules STOPSPLASH, which closes the screen three seconds later with
 * RESULT_DATA_LOADED. The handler, the receiver and the service callbacks all run on the main
 * thread and share this class's fields, and a UNFINISH_CLOSE message posted at start fires after
 * 15 seconds.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.TimesrUtils;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.model.SleepData;
import cn.talrolor.zefit2.mykronoz.model.SportsData;
import cn.talrolor.zefit2.mykronoz.model.SportsEveryDate;
import cn.talrolor.zefit2.mykronoz.service.BluetoothLeService;
import cn.talrolor.zefit2.mykronoz.service.DBService2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// 同步设备数据
@SuppressLint("NewApi")
public class SynDataActivity2 extends Activity {

	private final static String TAG = "SynDataActivity2";
	private BluetoothLeService mBluetoothLeService;
	private String mDeviceAddress;
	private BluetoothGattService mGattPedometerService;
	private BluetoothGattCharacteristic mGattPedometerCharacteristic_1, mGattPedometerCharacteristic_2; // 跟硬件通信对象
	/**
	 * Tracks the last connect or disconnect broadcast from the service.
	 */
	private boolean mConnected = false;
	/**
	 * Number of the command sendOrderToDevice builds next: initView sets it to 1 and the battery
	 * reply raises it to 2, and the timeout case checks whether it is still below 2.
	 */
	private int orderType = 0;

	private static final int UNFINISH_CLOSE = 1111;
	private static final int FINISH_CLOSE = 1112;

	/**
	 * Delay in milliseconds before UNFINISH_CLOSE fires, counted from initView: 15 seconds.
	 */
	private static final long TIME_PERIOD = 15000;

	/**
	 * Delay before STOPSPLASH closes the screen after the steps reply: 3 × 1000 ms = 3 seconds.
	 */
	private static final long SPLASHTIME = 1000 * 3;
	private static final int STOPSPLASH = 0;
	private DBService2 dbService;

	/**
	 * Stays 0 until a battery or 6-byte reply arrives. While it is 0, a 6-byte reply triggers
	 * command 1, and after that further 6-byte replies send nothing.
	 */
	private int retValue = 0;

	private TextView textview_battery;
	private TextView textview_today_steps;
	private TextView tv_syndata;
	private ProgressBar progress_horizontal;

	private int currentSteps;
	private boolean mIsBind = false; // 是否是绑定模式
	private boolean isSaveData = false; // 是否存入数据库
	private boolean isGetSportsDataFinished = true; // 是否获取完毕
	private boolean isGetSleepDataFinished = true; // 是否获取完毕
	/**
	 * Result code passed to setResult once today's data has been saved, so the caller can tell new
	 * data was loaded.
	 */
	private static final int RESULT_DATA_LOADED = 333;
	private static final int SPORTS_DATA_LOADED = 11333;
	private static final int SLEEP_DATA_LOADED = 11222;

	private List<SleepData> mGetPedometerSleepDataList;
	private List<SportsData> mGetPedometerSportsDataList;

	/**
	 * Bound to the main thread's looper, so its cases touch views and call finish() directly.
	 * onDestroy removes every pending message so none of them runs after the activity is gone.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOPSPLASH:// 延时跳转
				// The result is set only when the steps reply was stored; otherwise the caller
				// gets the default RESULT_CANCELED.
				if (isSaveData) {
					Logger.i(TAG, "isSaveData=" + isSaveData);
					Intent mIntent = new Intent();
					SynDataActivity2.this.setResult(RESULT_DATA_LOADED, mIntent);
				}

				finish();
				break;
			case UNFINISH_CLOSE:
				// orderType below 2 means no battery reply arrived within TIME_PERIOD, so the
				// make_sure_zefit toast is shown before closing.
				if (orderType < 2) {
					Toast.makeText(SynDataActivity2.this, R.string.make_sure_zefit, Toast.LENGTH_SHORT).show();
					finish();
				}
			case FINISH_CLOSE:
				if (isSaveData) {
					Logger.i(TAG, "isSaveData=" + isSaveData);
					Intent mIntent = new Intent();
					SynDataActivity2.this.setResult(RESULT_DATA_LOADED, mIntent);
				}
				finish();
				break;
			// Offers to resume an interrupted transfer. Yes asks the service to reconnect to the
			// same address, which leads to a new discovery and a resend of the current command; No
			// closes the screen.
			case SPORTS_DATA_LOADED:

				AlertDialog.Builder builder = new AlertDialog.Builder(SynDataActivity2.this);
				builder.setTitle("");
				builder.setMessage("获取运动详细数据意外中断，要继续获取吗？");
				builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mBluetoothLeService.connect(mDeviceAddress);
					}
				});
				builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.show();
				break;
			// Same choice as the sports case, for the interrupted sleep transfer.
			case SLEEP_DATA_LOADED:

				AlertDialog.Builder builder1 = new AlertDialog.Builder(SynDataActivity2.this);
				builder1.setTitle("");
				builder1.setMessage("获取睡眠详细数据意外中断，要继续获取吗？");
				builder1.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mBluetoothLeService.connect(mDeviceAddress);
					}
				});
				builder1.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder1.show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Called once the steps reply is stored, so the screen shows the new figures for SPLASHTIME
	 * before STOPSPLASH closes it.
	 */
	private void sendDelayedMsg() {
		Message msg = new Message();
		msg.what = STOPSPLASH;
		mHandler.sendMessageDelayed(msg, SPLASHTIME);// 发送延时消息
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syn_data_view);
		// Keeps the window open when the user touches outside it, so the sync is not cut short.
		this.setFinishOnTouchOutside(false);

		initView();
	}

	private void initView() {
		textview_battery = (TextView) findViewById(R.id.textview_battery);
		textview_today_steps = (TextView) findViewById(R.id.textview_today_steps);
		tv_syndata = (TextView) findViewById(R.id.tv_syndata);
		progress_horizontal = (ProgressBar) findViewById(R.id.progress_horizontal);

		// Type code 1 makes getSharePref's result be cast to String. The service connects to this
		// address in onServiceConnected and again from the retry dialogs.
		mDeviceAddress = (String) ConfigHelper.getSharePref(SynDataActivity2.this, "setting", "MAC_KEY", 1);
		Logger.i(TAG, "mac=" + mDeviceAddress);
		dbService = new DBService2(this);
		// Binding is asynchronous: the connection callback and the GATT broadcasts arrive later on
		// the main thread, after onCreate returns, so the fields set below are ready when they are
		// read.
		bindLeService();
		// Starts the 15-second guard as soon as the sync begins.
		mHandler.sendEmptyMessageDelayed(UNFINISH_CLOSE, TIME_PERIOD);

		// The first command sent after service discovery is command 1.
		orderType = 1;
		mGetPedometerSleepDataList = new ArrayList<SleepData>();
		mGetPedometerSportsDataList = new ArrayList<SportsData>();

	}

	public void onResume() {
		Logger.w(TAG, "onResume()-->");
		super.onResume();
	}

	public void onPause() {
		Logger.w(TAG, "onPause()-->");
		super.onPause();
	}

	public void onDestroy() {
		Logger.w(TAG, "onDestroy()-->");
		// Drops pending STOPSPLASH and UNFINISH_CLOSE messages so they cannot run after
		// destruction.
		mHandler.removeCallbacksAndMessages(null);
		// Unbinding and unregistering happen only if bindLeService ran, since unregistering a
		// receiver that was never registered throws IllegalArgumentException.
		if (mIsBind) {
			this.unbindService(mServiceConnection);
			this.unregisterReceiver(mGattUpdateReceiver);
			mBluetoothLeService = null;
			mIsBind = false;
		}
		super.onDestroy();
	}

	// 启动服务
	public void bindLeService() {
		// Set first so onDestroy undoes both the binding and the receiver registration.
		mIsBind = true;
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		// The receiver uses the service's own filter, so every action it gets comes from that
		// filter.
		this.registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
	}

	/**
	 * Tests each frame against three independent patterns; a frame that matches none of them is
	 * only logged.
	 */
	private void parseBytesArray(byte[] bytes) {
		Logger.d(TAG, "===>>parseBytesArray");
		Logger.d(TAG, "===>>bytes.length:" + bytes.length);
		Logger.d(TAG, "===>>获取到的bytes:" + NumberUtils.bytes2HexString(bytes));

		// Battery reply: 5 bytes with header 0x6e, 0x00 at index 2 and trailer 0x8f; byte 3
		// carries the level.
		if (bytes.length == 5 && bytes[0] == 0x6e && bytes[2] == 0x00 && bytes[4] == (byte) 0x8f) {
			// 电量：设备返回值乘以 5，最大 100%
			int current_battery = bytes[3] * 5;
			// For example, byte 3 = 12 gives 60%, while 25 gives 125, which is clamped to 100%.
			if (current_battery > 100) {
				current_battery = 100;
			}
			textview_battery.setText(current_battery + "%");
			retValue = 1;
			// The battery reply moves straight on to command 2, and raising orderType also stops
			// the timeout toast.
			orderType = 2;
			sendOrderToDevice(orderType);
		}

		// 6-byte reply with 0x01 at index 2. Only the first such reply, while retValue is still 0,
		// resends command 1.
		if (bytes.length == 6 && bytes[0] == 0x6e && bytes[2] == 0x01) {
			// 设置成功

			if (retValue == 0) {
				orderType = 1;
				sendOrderToDevice(orderType);
			}
			retValue = 1;
		}

		// 20-byte reply whose type 0x0f matches command 1, with trailer 0x8f. Its four-byte
		// groups, each combined by NumberUtils.byteReverseToInt, are: 3–6 energy, 7–10 calories,
		// 11–14 steps and 15–18 goal energy.
		if (bytes.length == 20 && bytes[0] == 0x6e && bytes[2] == 0x0f && bytes[19] == (byte) 0x8f) {
			// 今天步数
			byte[] byteSteps = new byte[4];
			byteSteps[0] = bytes[11];
			byteSteps[1] = bytes[12];
			byteSteps[2] = bytes[13];
			byteSteps[3] = bytes[14];
			currentSteps = NumberUtils.byteReverseToInt(byteSteps);

			int totalTargetSteps = 7000; // 默认步数目标

			// Type code 2 makes getSharePref's result be cast to Integer. A stored value of 0 or
			// less keeps the 7000 default, which also keeps the division below from dividing by
			// zero.
			int shpStep = (Integer) ConfigHelper.getSharePref(SynDataActivity2.this, "setting", "total_target_steps_key",
					2);
			if(shpStep > 0) {
				totalTargetSteps = shpStep;
			}

			// Integer percentage of the goal, multiplied before dividing so precision is kept. For
			// example, 3500 steps with a 7000 goal gives 3500 × 100 / 7000 = 50%; the result can
			// go past 100.
			textview_today_steps.setText(getString(R.string.today_steps1) + " " + (currentSteps * 100)
					/ totalTargetSteps + "% " + getString(R.string.today_steps2));

			// Today's record, dated by TimesrUtils.getTimesMorning applied to the current time.
			SportsEveryDate mData = new SportsEveryDate();
			Calendar calendar = Calendar.getInstance();
			mData.date_time_stamp = TimesrUtils.getTimesMorning(calendar);
			mData.date_steps = currentSteps;
			byte[] calByte = new byte[4];
			calByte[0] = bytes[7];
			calByte[1] = bytes[8];
			calByte[2] = bytes[9];
			calByte[3] = bytes[10];
			mData.date_cal = NumberUtils.byteReverseToInt(calByte);
			byte[] energyByte = new byte[4];
			energyByte[0] = bytes[3];
			energyByte[1] = bytes[4];
			energyByte[2] = bytes[5];
			energyByte[3] = bytes[6];
			mData.date_energy = NumberUtils.byteReverseToInt(energyByte);

			byte[] goalEnergyByte = new byte[4];
			goalEnergyByte[0] = bytes[15];
			goalEnergyByte[1] = bytes[16];
			goalEnergyByte[2] = bytes[17];
			goalEnergyByte[3] = bytes[18];
			mData.date_goal_energy = NumberUtils.byteReverseToInt(goalEnergyByte);

			Logger.i(TAG, "SportsEveryDate=" + mData);

			// Storing the record sets isSaveData, which makes the closing handler return
			// RESULT_DATA_LOADED.
			dbService.saveSportsEveryDate(mData);
			isSaveData = true;
			
			// Hides the sync indicators now that the data is in.
			progress_horizontal.setVisibility(View.GONE);
			tv_syndata.setVisibility(View.GONE);

			sendDelayedMsg(); // 延时关闭界面
		}

	}

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		// Runs after bindService succeeds. It starts the LE connection to the stored address,
		// which later produces the GATT broadcasts handled by mGattUpdateReceiver.
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			mBluetoothLeService.connect(mDeviceAddress);
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
		}

		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared so that sendOrderToDevice skips sending while the service is gone.
			mBluetoothLeService = null;
		}
	};

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device.
	// This can be a result of read or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				mConnected = false;
			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// 获取硬件服务
				getGattServiceAndSendData();
			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				// 接收硬件 Notify 返回的数据

				final byte[] txValue = intent.getByteArrayExtra("cn.l38a.appscomm.pedometer.service.EXTRA_DATA");
				Logger.e(TAG, "获取到的数据：" + NumberUtils.bytes2HexString(txValue));
				// Every data frame goes through parseBytesArray, which decides what to show and
				// what to send next.
				parseBytesArray(txValue);

			} else {
				// Any other action from the filter is treated the same way, as carrying an
				// EXTRA_DATA frame.
				final byte[] txValue = intent.getByteArrayExtra("cn.l38a.appscomm.pedometer.service.EXTRA_DATA");
				Logger.e(TAG, "获取到的数据111：" + NumberUtils.bytes2HexString(txValue));
				parseBytesArray(txValue);
			}
		}
	};

	// 获取硬件服务，写入要发送的数据
	private void getGattServiceAndSendData() {
		// The service object is fetched here only for logging; the command itself goes through the
		// service's sendDataToPedometer.
		mGattPedometerService = mBluetoothLeService.getPedometerGattService();

		Logger.i(TAG, "mGattPedometerService=" + mGattPedometerService + " Ch_1=" + mGattPedometerCharacteristic_1
				+ " Ch_2=" + mGattPedometerCharacteristic_2);
		// Sends whichever command orderType currently names: 1 on the first discovery, or the last
		// one reached after a reconnect.
		sendOrderToDevice(orderType);
	}

	/**
	 * 发送指令
	 */

	private void sendOrderToDevice(int orderType) {

		// Nothing is sent while mBluetoothLeService is null, that is, before binding completes or
		// after the service disconnects.
		if (mBluetoothLeService != null) {
			Logger.i(TAG, "b================b>>>orderType:" + orderType);
			byte[] mOrderBytes = null;
			// A single Calendar snapshot supplies every date and time field, so the fields of
			// commands 11 and 21 agree with each other.
			Calendar calendar = Calendar.getInstance(); // 取当前日期。
			switch (orderType) {
			case 1:
				// Five-byte commands share one layout: 0x6e, 0x01, the command type, a 0x01
				// argument, and the 0x8f trailer that replies also end with.
				byte[] byteToday1 = { (byte) 0x6e, 0x01, 0x0f, 0x01, (byte) 0x8f };
				mOrderBytes = byteToday1;
				break;
			case 2:
				byte[] byteToday = { (byte) 0x6e, 0x01, 0x1b, 0x01, (byte) 0x8f };
				mOrderBytes = byteToday;
				break;

			case 4:
				byte[] byteToday_Two = { (byte) 0x6e, 0x01, 0x04, 0x01, (byte) 0x8f };
				mOrderBytes = byteToday_Two;
				break;

			case 11:
				// The year is sent as two bytes, indexes 3 then 2 of intToByteArray's result. The
				// month adds 1 because Calendar.MONTH counts from 0, so March gives 3.
				mOrderBytes = new byte[] { (byte) 0x6E, (byte) 0x01, (byte) 0x0B, (byte) 0x00,
						(byte) NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[3],
						(byte) NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[2],
						(byte) NumberUtils.intToByteArray(calendar.get(Calendar.MONTH) + 1)[3],
						(byte) NumberUtils.intToByteArray(calendar.get(Calendar.DAY_OF_MONTH))[3],
						(byte) NumberUtils.intToByteArray(0xAA)[3], (byte) NumberUtils.intToByteArray(0x32)[3],
						(byte) NumberUtils.intToByteArray(0x32)[3], (byte) 0x8f };

				break;

			// 设置目标步数
			case 23:
				mOrderBytes = setStepsTargetOrder();
				break;

			// 设置日期时间
			case 21:

				// Uses the same date encoding as command 11, followed by hour (0–23), minute and
				// second, each taken as one byte from index 3.
				mOrderBytes = new byte[] { (byte) 0x6E, (byte) 0x01, (byte) 0x15,
						(byte) NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[3],
						(byte) NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[2],
						(byte) NumberUtils.intToByteArray(calendar.get(Calendar.MONTH) + 1)[3],
						(byte) NumberUtils.intToByteArray(calendar.get(Calendar.DAY_OF_MONTH))[3],
						(byte) NumberUtils.intToByteArray(calendar.get(Calendar.HOUR_OF_DAY))[3],
						(byte) NumberUtils.intToByteArray(calendar.get(Calendar.MINUTE))[3],
						(byte) NumberUtils.intToByteArray(calendar.get(Calendar.SECOND))[3], (byte) 0x8f };

				// Logs, in readable form, the time just encoded, taken from the same Calendar.
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Logger.i(TAG, "当前时间=" + sdf.format(calendar.getTime()));
				break;
			case 24:
				mOrderBytes = new byte[] { (byte) 0x6E, (byte) 0x01, (byte) 0x18, (byte) 0x01, (byte) 0x8f };
				break;

			// 设置 UI 皮肤
			case 49:
				mOrderBytes = new byte[] { (byte) 0x6E, (byte) 0x01, (byte) 0x31, (byte) 0x01, (byte) 0x8f };
				break;

			// 读取功能列表
			case 6:
				mOrderBytes = new byte[] { (byte) 0x6E, (byte) 0x01, (byte) 0x06, (byte) 0x01, (byte) 0x8f };
				break;

			}
			mBluetoothLeService.sendDataToPedometer(mOrderBytes);
			Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(mOrderBytes));
		}
	}

	/**
	 * 设置目标步数
	 * 
	 * @return
	 */
	private byte[] setStepsTargetOrder() {
		// 20-byte frame: header 0x6e, 0x01, type 0x17, sixteen payload bytes at indexes 3–18, and
		// trailer 0x8f at index 19.
		byte[] byteSetTarget = new byte[20];
		byteSetTarget[0] = (byte) 0x6e;
		byteSetTarget[1] = (byte) 0x01;
		byteSetTarget[2] = (byte) 0x17;
		int totalTargetSteps = 0; // 测试先清 0

		// With totalTargetSteps set to 0, only case 0 runs and it writes zero into every payload
		// byte. A new Java array already holds zeros, so the frame comes out the same either way.
		switch (totalTargetSteps) {

		case 0:
			byteSetTarget[3] = (byte) 0x00;
			byteSetTarget[4] = (byte) 0x00;
			byteSetTarget[5] = (byte) 0x00;
			byteSetTarget[6] = (byte) 0x00;
			byteSetTarget[7] = (byte) 0x00;
			byteSetTarget[8] = (byte) 0x00;
			byteSetTarget[9] = (byte) 0x00;
			byteSetTarget[10] = (byte) 0x00;
			byteSetTarget[11] = (byte) 0x00;
			byteSetTarget[12] = (byte) 0x00;
			byteSetTarget[13] = (byte) 0x00;
			byteSetTarget[14] = (byte) 0x00;// 目标步数：0
			byteSetTarget[15] = (byte) 0x00;
			byteSetTarget[16] = (byte) 0x00;
			byteSetTarget[17] = (byte) 0x00;
			byteSetTarget[18] = (byte) 0x00;

			break;
		}

		byteSetTarget[19] = (byte) 0x8f;

		return byteSetTarget;
	}
}
