package cn.talrolor.zefit2.mykronoz.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.PublicData;
import apps.utils.StringUtil;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.service.BluetoothLeService;
import cn.talrolor.zefit2.mykronoz.service.HttpResDataService;

/**
 * Goals tab: daily steps, distance, calories and sleep. Saving stores them in the "setting" prefs
 * the day, week and month pages read, sends them to the server, and sends steps, calories and
 * distance to the bound band one frame at a time, each after the band acknowledges the one
 * before. Without a bound band the user is sent to pick one; the binding sends the stored goals.
 */
public class TabGoalsActivity extends Fragment {
	private static final String TAG = "TabGoalsActivity";

	/** Defaults the other pages use when a goal is unset. */
	private static final int DEFAULT_STEPS = 7000;
	private static final int DEFAULT_DISTANCE = 5;
	private static final int DEFAULT_CALORIES = 350;
	private static final int DEFAULT_SLEEP = 8;

	/** Highest values the binding sends (DeviceSearchingActivity), and 24 hours of sleep. */
	private static final int MAX_STEPS = 99999;
	private static final int MAX_DISTANCE = 500;
	private static final int MAX_CALORIES = 5000;
	private static final int MAX_SLEEP = 24;

	/** Command bytes of the goal frames, echoed in byte 3 of the band's acknowledgement. */
	private static final byte CMD_STEPS_GOAL = (byte) 0x0d;
	private static final byte CMD_ENERGY_GOAL = (byte) 0xa2;
	/** Byte 3 of a 0xa2 frame: which goal it carries. */
	private static final byte GOAL_TYPE_CALORIES = 0x01;
	private static final byte GOAL_TYPE_DISTANCE = 0x02;

	private static final int ORDER_STEPS = 1;
	private static final int ORDER_CALORIES = 2;
	private static final int ORDER_DISTANCE = 3;

	private static final int BAND_OK = 1;
	private static final int BAND_FAIL = 2;
	private static final int SERVER_FAIL = 3;
	private static final long MAXSYNTIME = 18 * 1000;

	private View rootView;
	private EditText goal_steps, goal_distance, goal_calories, goal_sleep;
	private TextView goal_distance_label;
	private ProgressDialog mProgressDialog = null;

	private BluetoothLeService mBluetoothLeService;
	private boolean mIsBind = false;
	/** True from a save until the band has taken all three goals or failed. */
	private boolean needResponse = false;
	private boolean isNeedConnect = false;
	private int orderType = 0;
	/** Tags the pending timeout; a later save or result makes it stale. */
	private int syncToken = 0;

	private int steps, distance, calories, sleep;

	/**
	 * Goal frame for steps: 6e 01 0d, the goal as 4 bytes low byte first, 8f.
	 */
	public static byte[] GetStepsBytes(int steps) {
		return new byte[] { 0x6e, 0x01, CMD_STEPS_GOAL, (byte) steps, (byte) (steps >> 8), (byte) (steps >> 16),
				(byte) (steps >> 24), (byte) 0x8f };
	}

	/**
	 * Goal frame for calories in kcal: 6e 01 a2 01, the goal as 4 bytes low byte first, 8f.
	 */
	public static byte[] GetCalorieBytes(int calories) {
		return energyGoalBytes(GOAL_TYPE_CALORIES, calories);
	}

	/**
	 * Goal frame for distance in metres: 6e 01 a2 02, the goal as 4 bytes low byte first, 8f.
	 */
	public static byte[] GetDistanceBytes(int metres) {
		return energyGoalBytes(GOAL_TYPE_DISTANCE, metres);
	}

	private static byte[] energyGoalBytes(byte type, int value) {
		return new byte[] { 0x6e, 0x01, CMD_ENERGY_GOAL, type, (byte) value, (byte) (value >> 8), (byte) (value >> 16),
				(byte) (value >> 24), (byte) 0x8f };
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.tab_goals_view, container, false);
			goal_steps = (EditText) rootView.findViewById(R.id.goal_steps);
			goal_distance = (EditText) rootView.findViewById(R.id.goal_distance);
			goal_calories = (EditText) rootView.findViewById(R.id.goal_calories);
			goal_sleep = (EditText) rootView.findViewById(R.id.goal_sleep);
			goal_distance_label = (TextView) rootView.findViewById(R.id.goal_distance_label);
			rootView.findViewById(R.id.goal_save).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveGoals();
				}
			});
		} else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		showGoals();
		bindLeService();
	}

	@Override
	public void onPause() {
		needResponse = false;
		closeProgressDiag();
		if (mIsBind) {
			getActivity().unbindService(mServiceConnection);
			getActivity().unregisterReceiver(mGattUpdateReceiver);
			if (mBluetoothLeService != null) {
				mBluetoothLeService.close();
			}
			mBluetoothLeService = null;
			mIsBind = false;
		}
		super.onPause();
	}

	/**
	 * Distance is in miles when the unit setting ("heightunit") is "0", else in km.
	 */
	private boolean isImperial() {
		return "0".equals(ConfigHelper.getSharePref(getActivity(), "setting", "heightunit", 1));
	}

	private void showGoals() {
		goal_steps.setText(String.valueOf(storedGoal("total_target_steps_key", DEFAULT_STEPS)));
		goal_distance.setText(String.valueOf(storedGoal("total_target_distance_key", DEFAULT_DISTANCE)));
		goal_calories.setText(String.valueOf(storedGoal("total_target_calories_key", DEFAULT_CALORIES)));
		goal_sleep.setText(String.valueOf(storedGoal("total_target_sleep_key", DEFAULT_SLEEP)));
		goal_distance_label.setText(isImperial() ? R.string.tabs_goals_distance_mi : R.string.tabs_goals_distance_km);
	}

	private int storedGoal(String key, int def) {
		int value = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", key, 2);
		return value > 0 ? value : def;
	}

	/**
	 * A whole number from 1 to max, or -1.
	 */
	private static int readGoal(EditText field, int max) {
		try {
			int value = Integer.parseInt(field.getText().toString().trim());
			return (value >= 1 && value <= max) ? value : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void saveGoals() {
		steps = readGoal(goal_steps, MAX_STEPS);
		distance = readGoal(goal_distance, MAX_DISTANCE);
		calories = readGoal(goal_calories, MAX_CALORIES);
		sleep = readGoal(goal_sleep, MAX_SLEEP);
		if (steps < 0 || distance < 0 || calories < 0 || sleep < 0) {
			Toast.makeText(getActivity(), getString(R.string.tabs_goals_invalid, MAX_STEPS, MAX_DISTANCE, MAX_CALORIES,
					MAX_SLEEP), Toast.LENGTH_LONG).show();
			return;
		}
		ConfigHelper.setSharePref(getActivity(), "setting", "total_target_steps_key", steps);
		ConfigHelper.setSharePref(getActivity(), "setting", "total_target_distance_key", distance);
		ConfigHelper.setSharePref(getActivity(), "setting", "total_target_calories_key", calories);
		ConfigHelper.setSharePref(getActivity(), "setting", "total_target_sleep_key", sleep);

		new Thread(new SetGoalRunnable(getActivity().getApplicationContext(), steps, distance, calories, sleep)).start();

		String watchId = ConfigHelper.GetBind_DN(getActivity());
		if (watchId == null || "".equals(watchId)) {
			// SelectDeviceActivity brings the user back to this tab (index 2).
			PublicData.ActivityIndex = 2;
			getActivity().startActivity(new Intent(getActivity(), SelectDeviceActivity.class));
			getActivity().finish();
			return;
		}
		if (mBluetoothLeService == null) {
			Toast.makeText(getActivity(), R.string.tabs_band_not_ready, Toast.LENGTH_SHORT).show();
			return;
		}
		showProgressDiag();
		orderType = ORDER_STEPS;
		needResponse = true;
		isNeedConnect = true;
		BluetoothLeService.NeedSynTime = false;
		mBluetoothLeService.connect((String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", 1));
		Message msg = Message.obtain();
		msg.what = BAND_FAIL;
		msg.arg1 = ++syncToken;
		mHandler.sendMessageDelayed(msg, MAXSYNTIME);
	}

	private void sendOrderToDevice(int orderType) {
		if (mBluetoothLeService == null) {
			return;
		}
		byte[] bytes = null;
		switch (orderType) {
		case ORDER_STEPS:
			bytes = GetStepsBytes(steps);
			break;
		case ORDER_CALORIES:
			bytes = GetCalorieBytes(calories);
			break;
		case ORDER_DISTANCE:
			// The band counts in metres, as the binding sends it.
			bytes = GetDistanceBytes(isImperial() ? (int) (distance * 1609.344) : distance * 1000);
			break;
		default:
			return;
		}
		mBluetoothLeService.sendDataToPedometer(bytes);
	}

	/**
	 * An acknowledgement is 6e 01 01 CMD STATUS 8f, status 0 meaning done. 0xa2 acknowledges both
	 * the calorie and the distance goal, so the pending order tells which it was.
	 */
	private void parseBytesArray(byte[] bytes) {
		if (bytes == null || bytes.length != 6 || bytes[0] != 0x6e || bytes[2] != 0x01) {
			return;
		}
		boolean stepsAck = bytes[3] == CMD_STEPS_GOAL && orderType == ORDER_STEPS;
		boolean energyAck = bytes[3] == CMD_ENERGY_GOAL && (orderType == ORDER_CALORIES || orderType == ORDER_DISTANCE);
		if (!stepsAck && !energyAck) {
			return;
		}
		if (bytes[4] != 0x00) {
			mHandler.obtainMessage(BAND_FAIL, syncToken, 0).sendToTarget();
		} else if (orderType == ORDER_DISTANCE) {
			mHandler.obtainMessage(BAND_OK, syncToken, 0).sendToTarget();
		} else {
			orderType++;
			sendOrderToDevice(orderType);
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case BAND_OK:
			case BAND_FAIL:
				if (msg.arg1 != syncToken || !needResponse) {
					return;
				}
				needResponse = false;
				syncToken++;
				closeProgressDiag();
				if (mBluetoothLeService != null) {
					mBluetoothLeService.close();
				}
				Toast.makeText(getActivity(), msg.what == BAND_OK ? R.string.tabs_goals_band_ok : R.string.tabs_goals_band_fail,
						Toast.LENGTH_SHORT).show();
				break;
			case SERVER_FAIL:
				Toast.makeText(getActivity(), R.string.tabs_server_fail, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Sends the goals to the server (the sleep goal also on its own address).
	 */
	private class SetGoalRunnable implements Runnable {
		private final Context context;
		private final int steps, distance, calories, sleep;

		SetGoalRunnable(Context context, int steps, int distance, int calories, int sleep) {
			this.context = context;
			this.steps = steps;
			this.distance = distance;
			this.calories = calories;
			this.sleep = sleep;
		}

		@Override
		public void run() {
			String personId = (String) ConfigHelper.getCommonSharePref(context, "setting", "CURRENT_USERID_ITEM", 1);
			String deviceId = ConfigHelper.GetBind_DN(context);
			String head = "{\"personId\":\"" + personId + "\",\"deviceId\":\"" + deviceId + "\"";
			// The goal record holds all five goals; the active minutes are sent back as stored.
			int activity = (Integer) ConfigHelper.getSharePref(context, "setting", "total_target_active_minutes_key", 2);
			boolean ok = post(StringUtil.getSetGogalStr(context), head + ",\"steps\":" + steps + ",\"dist\":" + distance
					+ ",\"cal\":" + calories + ",\"activity\":" + (activity > 0 ? activity : PublicData.cloud_goal_activity)
					+ ",\"sleep\":" + sleep + "}");
			ok = post(StringUtil.getSetSleepGogalStr(context), head + ",\"sleep\":" + sleep + "}") && ok;
			if (!ok) {
				mHandler.sendEmptyMessage(SERVER_FAIL);
			}
		}

		private boolean post(String url, String params) {
			Log.d(TAG, "url:" + url + " params:" + params);
			HttpUtil httpUtil = new HttpUtil(context);
			int status = httpUtil.httpPostWithJSON(url, params);
			try {
				return new HttpResDataService(context).commonParse(status, httpUtil.httpResponseResult, "200") == 0;
			} catch (Exception e) {
				Log.w(TAG, "goal upload: " + e);
				return false;
			}
		}
	}

	private void showProgressDiag() {
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.tabs_syncing), true, false);
		} else {
			mProgressDialog.show();
		}
	}

	private void closeProgressDiag() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private void bindLeService() {
		mIsBind = true;
		getActivity().bindService(new Intent(getActivity(), BluetoothLeService.class), mServiceConnection,
				Context.BIND_AUTO_CREATE);
		getActivity().registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!needResponse) {
				return;
			}
			String action = intent.getAction();
			if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// One run per save, even if discovery is reported again.
				if (isNeedConnect) {
					isNeedConnect = false;
					sendOrderToDevice(orderType);
				}
			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				parseBytesArray(intent.getByteArrayExtra("cn.l38a.appscomm.pedometer.service.EXTRA_DATA"));
			}
		}
	};
}
