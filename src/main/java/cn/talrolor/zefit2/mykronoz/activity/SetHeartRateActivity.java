/*
 * Fragment screen where the user switches heart-rate auto tracking and range alerts on or off and
 * picks a tracking frequency and low and high limits; each change is pushed to the paired watch
 * and then saved to the server. A change sets orderType and calls updateData, which connects
 * through BluetoothLeService, shows a progress dialog and arms an 18 s timeout tagged with
 * Randomcode. When GATT services are discovered, the receiver sends the command frame.
 * parseBytesArray reads the watch's reply and may send one follow-up limit frame before a
 * background upload posts the settings as JSON. The handler then shows success, or shows failure
 * and rolls back the switch, ignoring any message whose token is stale. The service is bound in
 * onResume and unbound in onPause, and only a bound screen reacts to broadcasts or results.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;
import apps.utils.StringUtil;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.service.BluetoothLeService;
import cn.talrolor.zefit2.mykronoz.service.HttpResDataService;

import java.util.Random;

/**
 * 设置自动心率界面
 */
public class SetHeartRateActivity extends Fragment
{
	private final String TAG = "SetHeartRateActivity";
	private TextView tv_title;
	private ImageButton btn_left;
	private CheckBox auto_track_btn;
	private CheckBox range_alert_btn;
	private LinearLayout layout_frequency;
	private LinearLayout layout_range_alert;
	private Spinner frequencySpn;
	private Spinner hightSpn;
	private Spinner lowSpn;
	/**
	 * Mirrors the auto-track checkbox; it is written to preferences only after a successful sync,
	 * or when a rollback restores it.
	 */
	private boolean is_auto_track = false;
	private boolean is_range_alert = false;
	
	/**
	 * Used both for the 18 s timeout and for an explicit failure reply or failed upload; arg1
	 * carries the attempt's Randomcode.
	 */
	final int SynNotiSW_TIMEOUT = 12838;// 心率配置超时
	final int SynNotiSW_OK = 12839;// 心率配置成功
	/**
	 * Cleared only while setCheckBoxStatus flips a checkbox, so the listener it triggers reaches
	 * updateData but starts no sync.
	 */
	private boolean needHandler = true;
	private Boolean isSynTimeFormatSuccess = false;
	private static final int REQUEST_ENABLE_BT = 1111;// 用于处理打开蓝牙的反馈
	/**
	 * Static, so it is shared by every instance of the screen: 1 or 2 selects which checkbox a
	 * failure rolls back and which preference a success saves, and 0 (spinners) rolls back
	 * nothing.
	 */
	private static int curSynType = 0;// 0-default;1-auto track;2-range alert
	private static final long MAXSYNTIME = 18 * 1000;// 最大同步等待时间 18s
	private int orderType = 1;
	// 要配置的命令类型：1-配置心率自动跟踪关
	// 2-配置心率自动跟踪开
	// 3-表壳报警心率下限设置
	// 4-表壳报警心率上限设置
	// 5-配置运动模式进入数据开
	// 6-手机端设置心率
	// 7-关心率提醒
	
	private int retValue = 0;
	private Handler mhander = null;
	private Random rand = null;
	/**
	 * Token of the current attempt, drawn from 0..9999; handler messages whose arg1 differs are
	 * dropped.
	 */
	private int Randomcode = 0;
	/**
	 * Gate for mGattUpdateReceiver: set when a sync starts and cleared in onPause.
	 */
	private boolean Needresponse = false;
	private BluetoothLeService mBluetoothLeService;
	private boolean mIsBind = false;// 是否绑定服务
	private ProgressDialog mProgressDialog = null;
	private AlertDialog.Builder builder = null;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Makes only the first services-discovered broadcast after updateData send a command.
	 */
	private boolean isNeedConnect = false;
	private boolean isAlreadyReturn = false;// 当前超时处理是否已经返回
	private String mDeviceAddress;// 记录拿到的蓝牙的地址
	private HttpUtil httpUtil = null;
	private View rootView;
	/**
	 * 1 while the auto-track box is checked, 0 otherwise; sent as is in the upload JSON.
	 */
	private int autoTrackOff = 0;// 1 hr；0 no hr
	private int trackFrequency = 5;// 心率检测频率
	private int rangeAlertOff = 0;
	private int lowHrLimit = 40;
	private int highHrLimit = 180;
	/**
	 * Never changed here, so the upload always sends 0 for it.
	 */
	private int customZoneOff = 0;
	/**
	 * These two choose which limit frame follows the acknowledgement of a COMMAND_APP_SETS frame;
	 * when both are true, the low one wins.
	 */
	private boolean isSetLowOrder = false;
	private boolean isSetHighOrder = false;
	
	/**
	 * Values for orderType; each selects one frame in sendOrderToDevice.
	 */
	private final static int HEART_TRACK = 1;
	private final static int HEART_FREQUENCY = 2;
	private final static int HEART_LOW_RANGE = 3;
	private final static int HEART_HIGH_RANGE = 4;
	private final static int SPORT_MODE_HEART_TRACK = 5;
	private final static int COMMAND_APP_SETS = 6;//app设置心率更新手表
	private final static int HEART_CLOSE = 7;
	
	/**
	 * Each value array lines up with its label array, and a spinner position indexes both.
	 */
	private int[] freqInt;
	private String[] freqStrs;
	private int[] lowInt;
	private String[] lowStrs;
	private int[] highInt;
	private String[] highStrs;
	ArrayAdapter freqAdapter;
	ArrayAdapter lowAdapter;
	ArrayAdapter highAdapter;
	
	/**
	 * A spinner reports its first selection once the adapter and selection are set in init; these
	 * flags swallow that call so opening the screen sends nothing.
	 */
	private boolean falseFreq = true;
	private boolean falseLow = true;
	private boolean falseHeigh = true;
	
	private mOnChencListener ccklis = new mOnChencListener();
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "----------->Create_View");
		
		// The inflated view is kept, so when the view is built again init, the handler and the
		// listeners are not set up twice.
		if (rootView == null)
		{
			rootView = inflater.inflate(R.layout.set_heart_rate, container, false);	
			httpUtil = new HttpUtil(PublicData.appContext2);
			curSynType = 0;
			
			findView();
			init();
			// Seeded with a fixed value, so each new Random yields the same token sequence.
			rand = new Random(25);
			
			final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			
			// Built on the main thread, so messages posted from the upload thread are handled on
			// the UI thread, where dialogs and checkbox changes are allowed.
			mhander = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					// After onPause clears mIsBind, any late timeout or success is dropped without
					// a dialog.
					if (mIsBind)
					{
						switch (msg.what)
						{
							case SynNotiSW_TIMEOUT:
								// A delayed timeout from an earlier attempt is ignored because
								// that attempt has already returned or Randomcode has since
								// been redrawn.
								if (msg.arg1 == Randomcode && !isAlreadyReturn)
								{
									isAlreadyReturn = true;
									isSynTimeFormatSuccess = false;
									closeProgressDiag();
									
									builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(R.string.tips);
									builder.setMessage(R.string.setting_failed);
									builder.setPositiveButton(getString(android.R.string.ok), null);
									builder.show();
									// For curSynType 0 this does nothing, so a failed spinner
									// change leaves the spinners on the new value.
									setCheckBoxStatus(curSynType);
								}
								break;
							case SynNotiSW_OK:
								if (msg.arg1 == Randomcode && !isAlreadyReturn)
								{
									// Closes the service's connection once the whole chain has
									// succeeded.
									if (mBluetoothLeService != null)
									{
										mBluetoothLeService.close();
									}
									isAlreadyReturn = true;
									isSynTimeFormatSuccess = true;
									closeProgressDiag();
									// Only the switches are saved here; spinner values were
									// already saved when they were selected.
									switch (curSynType)
									{
										case 1:// 自动跟踪
											ConfigHelper.setSharePref(getActivity(), "setting", "HEART_RATE_AUTO_TRACKSW_ITEM_KEY", is_auto_track);
											break;
										case 2:// 范围提示
											ConfigHelper.setSharePref(getActivity(), "setting", "HEART_RATE_RANGE_ALERTSW_ITEM_KEY", is_range_alert);
											break;
									}
									builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(R.string.tips);
									builder.setMessage(R.string.success);
									builder.setPositiveButton(getString(android.R.string.ok), null);
									builder.show();
								}
								break;
						}
					}
				}
			};
			
			// Re-read in updateData before each connect, so a changed stored address is picked up.
			mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", 1);
			setListeners();
		}
		
		return rootView;
		
	}
	
	/**
	 * Toggles the checkbox for the given sync type. needHandler is false meanwhile so the
	 * resulting onCheckedChanged does not start another sync. Called from within the listener,
	 * setChecked doesn't fire it again, so the fields and the row follow the restored box here.
	 */
	public void setCheckBoxStatus(int type)
	{
		// Type 0 matches no case, so no checkbox moves.
		switch (type)
		{
			case 1:// 自动跟踪
				needHandler = false;
				auto_track_btn.setChecked(!auto_track_btn.isChecked() ? true : false);
				is_auto_track = auto_track_btn.isChecked();
				autoTrackOff = is_auto_track ? 1 : 0;
				layout_frequency.setVisibility(is_auto_track ? View.VISIBLE : View.GONE);
				needHandler = true;
				break;
			case 2:
				needHandler = false;
				range_alert_btn.setChecked(!range_alert_btn.isChecked() ? true : false);
				is_range_alert = range_alert_btn.isChecked();
				rangeAlertOff = is_range_alert ? 1 : 0;
				layout_range_alert.setVisibility(is_range_alert ? View.VISIBLE : View.GONE);
				// Overwrites the value the listener saved before the sync, so preferences follow
				// the restored box.
				ConfigHelper.setSharePref(getActivity(), "setting", "HEART_RATE_RANGE_ALERTSW_ITEM_KEY", is_range_alert);
				needHandler = true;
				break;
		}
	}
	
	private void findView(){
		tv_title = (TextView) rootView.findViewById(R.id.title);
		btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);
		auto_track_btn = (CheckBox) rootView.findViewById(R.id.auto_track_btn);
		range_alert_btn = (CheckBox) rootView.findViewById(R.id.range_alert_btn);
		layout_frequency = (LinearLayout) rootView.findViewById(R.id.layout_frequency);
		layout_range_alert = (LinearLayout) rootView.findViewById(R.id.layout_range_alert);
		frequencySpn = (Spinner) rootView.findViewById(R.id.frequencySpn);
		lowSpn = (Spinner) rootView.findViewById(R.id.lowSpn);
		hightSpn = (Spinner) rootView.findViewById(R.id.hightSpn);
	}

	/**
	 * Restores the saved switch states and spinner values, builds the spinner options and attaches
	 * the listeners.
	 */
	private void init(){
		tv_title.setText(getString(R.string.set_heart_rate_title));
		btn_left.setVisibility(View.VISIBLE);

		is_auto_track = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting",
				"HEART_RATE_AUTO_TRACKSW_ITEM_KEY", 4);
		is_range_alert = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting",
				"HEART_RATE_RANGE_ALERTSW_ITEM_KEY", 4);
		
		// The checkboxes are set before any checked-change listener is attached, so restoring them
		// starts no sync.
		auto_track_btn.setChecked(is_auto_track);
		if(is_auto_track)
			layout_frequency.setVisibility(View.VISIBLE);
		else
			layout_frequency.setVisibility(View.GONE);
		
		range_alert_btn.setChecked(is_range_alert);
		if(is_range_alert)
			layout_range_alert.setVisibility(View.VISIBLE);
		else
			layout_range_alert.setVisibility(View.GONE);
		
		freqInt = new int[]{5,10,15,30,45,60};
		freqStrs = new String[freqInt.length];
		
		
		// Low options run 30..219 and high options 31..220, so index i maps to i+30 and i+31.
		// Example: 40 is low index 10 and 180 is high index 149.
		lowInt = new int[190];
		lowStrs = new String[lowInt.length];
		
		highInt = new int[190];
		highStrs = new String[highInt.length];
		
		// Reused by all three searches; once a search ends without a match it equals the array
		// length, which triggers the fallback.
		int chooseIndex = 0;
		for(int i=0;i<freqStrs.length;i++)
		{
			freqStrs[i] = freqInt[i]+" "+getResources().getString(R.string.set_heart_rate_frequency_unit);
		}
		for(int i=0;i<lowInt.length;i++)
		{
			lowInt[i] = i+30;
			lowStrs[i] = lowInt[i] + " ";
		}
		for(int i=0;i<highInt.length;i++)
		{
			highInt[i] = i+31;
			highStrs[i] = highInt[i] + " ";
		}
		
		freqAdapter = new ArrayAdapter<String>(getActivity(),
    		    android.R.layout.simple_spinner_item, freqStrs);
		lowAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, lowStrs);
		highAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, highStrs);
		freqAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lowAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		highAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		frequencySpn.setAdapter(freqAdapter);
		// Example: a stored 15 matches index 2; a stored value not in the list (say 20) leaves
		// chooseIndex at 6 and selects index 0, i.e. 5.
		int getFreqInt = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "HEART_RATE_FREQUENT", 2);
		for(chooseIndex=0;chooseIndex<freqInt.length;chooseIndex++)
		{
			if(freqInt[chooseIndex] == getFreqInt)
			{
				frequencySpn.setSelection(chooseIndex);
				break;
			}
		}
		if(chooseIndex>=freqInt.length)
			frequencySpn.setSelection(0);
		
		
		lowSpn.setAdapter(lowAdapter);
		int getLowInt = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "HEART_RATE_MIN_BPM", 2);
		for(chooseIndex=0;chooseIndex<lowInt.length;chooseIndex++)
		{
			if(lowInt[chooseIndex] == getLowInt)
			{
				lowHrLimit = getLowInt;
				lowSpn.setSelection(chooseIndex);
				break;
			}
		}
		// With no matching stored value the selection falls back to lowHrLimit's default of 40.
		if(chooseIndex>=lowInt.length)
			lowSpn.setSelection(lowHrLimit-30);
		
		hightSpn.setAdapter(highAdapter);
		int getHighInt = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "HEART_RATE_MAX_BPM", 2);
		for(chooseIndex=0;chooseIndex<highInt.length;chooseIndex++)
		{
			if(highInt[chooseIndex] == getHighInt)
			{
				highHrLimit = getHighInt;
				hightSpn.setSelection(chooseIndex);
				break;
			}
		}
		// Likewise highHrLimit's default of 180.
		if(chooseIndex>=highInt.length)
			hightSpn.setSelection(highHrLimit-31);
		
		
		// Saves the chosen frequency at once, even when the sync later fails.
		frequencySpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG,"frequencySpn.setOnItemSelectedListener:"+position);
				ConfigHelper.setSharePref(getActivity(), "setting", "HEART_RATE_FREQUENT", freqInt[position]);
				
				// Mirrors freqInt position by position.
				switch(position)
				{
					case 0:
						trackFrequency = 5;
						break;
					
					case 1:
						trackFrequency = 10;
						break;
					
					case 2:
						trackFrequency = 15;
						break;
					
					case 3:
						trackFrequency = 30;
						break;
						
					case 4:
						trackFrequency = 45;
						break;
					
					case 5:
						trackFrequency = 60;
						break;
					
					default:
						trackFrequency = 5;
						break;
						
				}
				orderType = HEART_FREQUENCY;
				// 首次选中为初始化触发，不下发命令
				if(falseFreq)
					falseFreq = false;
				else{
					// Zero means a failure rolls back no checkbox.
					curSynType = 0;
					updateData();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		lowSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG,"lowSpn.setOnItemSelectedListener:"+position);
				
				// A low above the current high is refused: nothing is saved or sent, but the
				// spinner keeps showing the refused value. Equal limits pass. Example: with high
				// 180, picking 190 shows the dialog.
				if(lowInt[position] > highHrLimit)
				{
					builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.tips);
					builder.setMessage(getString(R.string.set_heart_rate_low)+" >"+" "+getString(R.string.set_heart_rate_high));
					builder.setPositiveButton(getString(android.R.string.cancel), null);
					builder.show();
				}else{
					ConfigHelper.setSharePref(getActivity(), "setting", "HEART_RATE_MIN_BPM", lowInt[position]);
					lowHrLimit = lowInt[position];
					if(falseLow)
						falseLow = false;
					else{
						// A low change sends COMMAND_APP_SETS first; its acknowledgement then
						// triggers the HEART_LOW_RANGE frame.
						isSetLowOrder = true;
						isSetHighOrder = false;
						orderType = COMMAND_APP_SETS;
						curSynType = 0;
						updateData();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		hightSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG,"hightSpn.setOnItemSelectedListener:"+position);
				
				// Example: with low 100, picking high 90 is refused; picking 100 is accepted.
				if(lowHrLimit>highInt[position])
				{
					builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.tips);
					builder.setMessage(getString(R.string.set_heart_rate_low)+" >"+" "+getString(R.string.set_heart_rate_high));
					builder.setPositiveButton(getString(android.R.string.cancel), null);
					builder.show();
				}else{				
					ConfigHelper.setSharePref(getActivity(), "setting", "HEART_RATE_MAX_BPM", highInt[position]);
					highHrLimit = highInt[position];
					if(falseHeigh)
						falseHeigh = false;
					else{
						isSetLowOrder = false;
						isSetHighOrder = true;
						orderType = COMMAND_APP_SETS;
						curSynType = 0;
						updateData();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Attaches the same checkbox and back listeners that onCreateView attaches again; the
		// later call replaces them.
		setListeners();
	}

	/**
	 * Starts one sync attempt, or rolls back at once when it cannot start.
	 */
	private void updateData()
	{
		PublicData.BindingPedometer = PublicData.isBindingPedometer(getActivity(), 4);
		// Without a bound device or a connected service, the change is undone. With needHandler
		// still true, setCheckBoxStatus flips the box back; that flip re-enters here through the
		// listener with needHandler false and only logs.
		if (!PublicData.BindingPedometer || mBluetoothLeService == null)
		{
			setCheckBoxStatus(curSynType);
			return;
		}
		if (needHandler) {// 可以继续进行原来的动作
			// 检查是否有开蓝牙，没有的话提示
			if (!mBluetoothAdapter.isEnabled())
			{
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				setCheckBoxStatus(curSynType);
				return;
			}
			
			// 显示对话框
			showProgressDiag(getActivity().getString(R.string.loading));
			// Set before connect so the receiver sends the command on the services-discovered
			// broadcast and resets the return flag for this attempt.
			Needresponse = true;
			isNeedConnect = true;
			isAlreadyReturn = false;
			mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", 1);
			mBluetoothLeService.NeedSynTime = false;
			mBluetoothLeService.connect(mDeviceAddress);
			
			// A fresh token for this attempt; results tagged with an older token are ignored.
			Randomcode = rand.nextInt(10000);
			
			// 超时处理
			Message msg = Message.obtain();
			msg.arg1 = Randomcode;
			msg.what = SynNotiSW_TIMEOUT;
			// If no success arrives within 18000 ms, the handler reports failure and rolls back.
			mhander.sendMessageDelayed(msg, MAXSYNTIME);
		} else {// 复选框状态回滚时不处理
			Log.d(TAG, "No need deal with this..");
		}

	}

	public void setListeners() {
		btn_left.setOnClickListener(new ClickListener());
		auto_track_btn.setOnCheckedChangeListener(ccklis);
		range_alert_btn.setOnCheckedChangeListener(ccklis);
	}

	
	@Override
	public void onStart() {
		Log.d(TAG, "-------->Start");
		super.onStart();
	}
	
	@Override
	public void onPause() {
		Log.d(TAG, "-------->Pause");
		// Broadcasts stop being handled and the connection is released; mIsBind false then also
		// drops pending handler messages.
		Needresponse = false;
		Log.d(TAG, "--NeedResponse is false");
		if (mIsBind) {
			Log.d(TAG, "STOP bind servcie / unreg recver");
			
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
	
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "----------->Destroy");
		super.onDestroy();
	}
	
	@Override
	public void onResume()
	{
		Log.d(TAG, "-------->Resume");
		// Rebinds each time the screen resumes, paired with the unbind in onPause.
		bindLeService();
		closeProgressDiag();
		// Marks any attempt from before the pause as finished, so its late timeout or success is
		// ignored.
		isAlreadyReturn = true;
		super.onResume();
	}
	
	@Override
	public void onStop() {
		Log.d(TAG, "STOP...................");
		super.onStop();
	}

	public void bindLeService()
	{
		// Set before the bind completes; until onServiceConnected sets mBluetoothLeService it is
		// null, so a change made before then is rolled back in updateData.
		mIsBind = true;
		Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
		getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		getActivity().registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
	}
	
	// Code to manage Service lifecycle.
	private ServiceConnection mServiceConnection = new ServiceConnection()
	{
		
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			Log.i("SetHeartRateActivity", "onServiceConnected()-->mBluetoothLeService=" + String.valueOf(mBluetoothLeService));
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			Log.i("SetHeartRateActivity", "DISCONNECT...");
		}
	};
	
	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device. This can be a
	// result of read
	// or notification operations.
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts arriving while no attempt is active, or after onPause, are ignored.
			if (!Needresponse) {//使用此来判断是否当前需要响应广播
				Log.d(TAG, "--Not Need Response");
				return;
			}
			final String action = intent.getAction();
			Logger.i("SetHeartRateActivity", "BroadcastReceiver.action=" + action);
			if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				Log.d(TAG, "Connected......................");
			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.d(TAG, "DisConnected......................");
				
			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.d(TAG, "DISCOVERD......................");
				
				Log.d(TAG,  "<<<==isNeedConnect:" + isNeedConnect);
				// Only the first discovery after updateData sends; a later reconnect does not
				// resend.
				if (isNeedConnect) {// 连接成功后发送配置命令
					isNeedConnect = false;
					retValue = 0;
					Log.d(TAG, "<<<==orderType:" + orderType);

					// Runs on the receiver's thread, so the 3 s wait inside blocks it.
					sendOrderToDevice(orderType);

				}
			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				byte[] bytes = intent.getByteArrayExtra("cn.l38a.appscomm.pedometer.service.EXTRA_DATA");
				Logger.e(TAG,"获取到的数据2：" + NumberUtils.bytes2HexString(bytes));
				
				parseBytesArray(bytes);
				
			}
		}
	};
	
	
	/**
	 * Picks the frame for ordertype, waits 3 s and hands it to the service; nothing happens when
	 * the service is gone.
	 */
	private void sendOrderToDevice(int ordertype)
	{
		if (mBluetoothLeService != null)
		{
			byte[] strs = null;
			switch (ordertype)
			{
				case HEART_TRACK:// 配置心率自动跟踪关
					strs = new byte[]{ 0x6e, 0x01, 0x44, 0x00, (byte) 0x8f };
					break;
				case HEART_FREQUENCY:// 配置心率检测频率
					// Only byte 3 changes with the chosen frequency; values up to 60 fit in a
					// signed byte.
					strs = new byte[]{ 0x6e, 0x01, 0x44, (byte) trackFrequency, (byte) 0x8f };
					break;
				case HEART_LOW_RANGE:// 表壳报警心率下限设置
					// The cast keeps the low 8 bits, so a limit above 127 is stored as a negative
					// byte with the same bits; for example 200 becomes -56.
					strs = new byte[]{ 0x6E, 0x01, 0x46, 0x02, (byte) lowHrLimit, 0x00, 0x00, 0x00, (byte) 0x8F };
					break;
				case HEART_HIGH_RANGE:// 表壳报警心率上限设置
					strs = new byte[]{ 0x6E, 0x01, 0x46, 0x01, (byte) highHrLimit, 0x00, 0x00, 0x00, (byte) 0x8F };
					break;
				case SPORT_MODE_HEART_TRACK:// 配置运动模式进入数据开
					strs = new byte[]{ 0x6e, 0x01, 0x44, 0x2D, (byte) 0x8f };
					break;
				case COMMAND_APP_SETS://手机设置的敏感区间
					strs = new byte[]{ 0x6E, 0x01, 0x46, 0x03, 0x01, 0x00, 0x00, 0x00, (byte) 0x8F };
					break;
				case HEART_CLOSE:// 关心率提醒
					strs = new byte[]{ 0x6E, 0x01, 0x46, 0x03, 0x00, 0x00, 0x00, 0x00, (byte) 0x8F };
					break;
			}
			try {
				// Blocks the calling thread for 3000 ms before sending.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mBluetoothLeService.sendDataToPedometer(strs);
			Logger.w(TAG,"要发送的命令是="+ NumberUtils.bytes2HexString(strs));
		}
	}
	
	// 此处需要解析广播的各种返回的数组,这里只有配置命令才有返回
	private void parseBytesArray(byte[] bytes) {
		// Only 6-byte replies whose byte 3 equals byte 2 of the frames sent (0x44 or 0x46) are
		// handled, and byte 4 being zero counts as success.
		if (bytes.length == 6 && bytes[0] == 0x6e && bytes[1] == 0x01 && bytes[2] == 0x01 && bytes[3] == 0x44)// 配置命令回复
		{
			if (bytes[4] == 0x000)// 配置成功才上传到后台
			{
				new Thread(SetHeartRateSwRunnable).start();
			} else {
				// On failure a new token is drawn and the timeout message carries it, so the
				// handler reports failure at once, and the pending 18 s timeout (older token) is
				// later ignored.
				Message msg = Message.obtain();
				Randomcode = rand.nextInt(10000);
				msg.what = SynNotiSW_TIMEOUT;
				msg.arg1 = Randomcode;
				mhander.sendMessage(msg);
			}
		} else if (bytes.length == 6 && bytes[0] == 0x6e && bytes[1] == 0x01 && bytes[2] == 0x01 && bytes[3] == 0x46)// 配置命令回复
		{
			if (bytes[4] == 0x000)// 配置成功才继续
			{
				Log.e(TAG, "+++++ordertype:" + orderType + "/isSetLowOrder:" + isSetLowOrder + "/isSetHighOrder:" + isSetHighOrder);
				
				// A two-step chain: the COMMAND_APP_SETS acknowledgement sends a limit frame and
				// sets orderType to it, and that frame's own acknowledgement then reaches the
				// upload branch.
				if(orderType == COMMAND_APP_SETS && isSetLowOrder)
				{
					orderType = HEART_LOW_RANGE;//表壳报警心率下限设置
					sendOrderToDevice(orderType);
				}else if(orderType == COMMAND_APP_SETS && isSetHighOrder){
					orderType = HEART_HIGH_RANGE;//手机设置心率上限值
					sendOrderToDevice(orderType);
				}else if(orderType == HEART_LOW_RANGE || orderType == HEART_HIGH_RANGE || orderType == HEART_CLOSE){//在收到发送命令的回确之后再上传
					new Thread(SetHeartRateSwRunnable).start();
				}
			} else {
				Message msg = Message.obtain();
				Randomcode = rand.nextInt(10000);
				msg.what = SynNotiSW_TIMEOUT;
				msg.arg1 = Randomcode;
				mhander.sendMessage(msg);
				}
		}
	}
	
	// 要提交到后台保存。
	Runnable SetHeartRateSwRunnable = new Runnable() {
		public void run() {
			// Captured at the start; if a new attempt redraws Randomcode during the upload, this
			// result's message is ignored.
			final int code = Randomcode;
			Log.d(TAG, "--SetHeartRateSwRunnable---");
			String urlStr = StringUtil.getSetHeartRateConfigStr(getActivity());
			Log.d(TAG, "请求地址：" + urlStr);
			String personId = (String) ConfigHelper.getCommonSharePref(getActivity(), "setting", "CURRENT_USERID_ITEM", 1);
			String deviceId = ConfigHelper.GetBind_DN(getActivity());
			// JSON built by concatenation: personId is inserted unquoted and deviceId quoted,
			// followed by the current field values.
			String params = "{\"personId\":" + personId + ",\"deviceId\":\"" + deviceId + "\"" + 
							",\"autoTrackOff\":" + autoTrackOff + 
							",\"trackFrequency\":" + trackFrequency +
							",\"rangeAlertOff\":" + rangeAlertOff +
							",\"lowHrLimit\":" + lowHrLimit +
							",\"highHrLimit\":" + highHrLimit +
							",\"customZoneOff\":" + customZoneOff + "}";

			Log.d(TAG, "请求Params：" + params);
			
			
			HttpUtil httpUtil = new HttpUtil(getActivity());
			int statusCode = httpUtil.httpPostWithJSON(urlStr, params);
			String result = httpUtil.httpResponseResult;
			HttpResDataService httpDataService = new HttpResDataService(getActivity());// 服务器返回数据解析
			try {
				String ret = "200";// 返回值正常的声明
				// Only a commonParse result of 0 counts as success; any other result, or an
				// exception, falls through to the failure message below.
				switch (httpDataService.commonParse(statusCode, result, ret)) {
					case 0:
						Log.d(TAG, "upload setnoti successful  !  " + result);
						Message msg = Message.obtain();
						msg.what = SynNotiSW_OK;
						msg.arg1 = code;
						mhander.sendMessage(msg);
						return;
				}
			} catch (Exception e) {
				
			}
			
			
			
			// Failure is reported through the timeout path, which shows the failure dialog and
			// rolls back the switch.
			Message msg = Message.obtain();
			msg.what = SynNotiSW_TIMEOUT;
			msg.arg1 = code;
			mhander.sendMessage(msg);
		}
	};
	
	/**
	 * Starts a sync when a switch changes. Rollbacks from setCheckBoxStatus outside this listener
	 * also arrive here but are skipped in updateData by needHandler.
	 */
	private class mOnChencListener implements android.widget.CompoundButton.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {			
			Log.d(TAG,"on checked.."+isChecked);
			
			switch (buttonView.getId())
			{
			
				case R.id.auto_track_btn:
					// A failure will flip the auto-track box back.
					curSynType = 1;
					if (isChecked) {
						// Turning tracking on sends the frequency frame with the current
						// trackFrequency; turning it off sends the HEART_TRACK frame, which has 0
						// in the same byte.
						orderType = HEART_FREQUENCY;
						autoTrackOff = 1;
						is_auto_track = true;
						layout_frequency.setVisibility(View.VISIBLE);
					} else {
						orderType = HEART_TRACK;
						autoTrackOff = 0;
						is_auto_track = false;
						layout_frequency.setVisibility(View.GONE);
					}
					
					break;
				case R.id.range_alert_btn:
					Log.v(TAG, "range_alert_btn");
					curSynType = 2;
					if (isChecked)
					{
						rangeAlertOff = 1;
						is_range_alert = true;
						layout_range_alert.setVisibility(View.VISIBLE);
						// On enable the low limit is pushed after COMMAND_APP_SETS; isSetHighOrder
						// is left as it was, but the low branch is checked first.
						isSetLowOrder = true;
						orderType = COMMAND_APP_SETS;//手机端设置心率
					}else{
						rangeAlertOff = 0;
						is_range_alert = false;
						layout_range_alert.setVisibility(View.GONE);
						orderType = HEART_CLOSE;
					}
					
					// Saved before the sync finishes; a failure rolls it back through
					// setCheckBoxStatus.
					ConfigHelper.setSharePref(getActivity(), "setting", "HEART_RATE_RANGE_ALERTSW_ITEM_KEY", isChecked);
					
					break;
					
			}
			
			updateData();
		}
		
	}
	

	/**
	 * The back button returns to MainActivity with the settings extra and finishes the host
	 * activity.
	 */
	class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id)
			{
			
				case R.id.btn_left:
					Log.d(TAG, "---------onclick return");
					Intent mIntent = new Intent(getActivity(), MainActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("dateType", "settings_item_key");
					mIntent.putExtras(bundle);
					getActivity().startActivity(mIntent);
					getActivity().finish();
					getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
					break;
				default:
					break;
			}
		}

	}
	private void closeProgressDiag()
	{
		// Dismissal is skipped once the host activity is finishing.
		if(mProgressDialog!=null&&!getActivity().isFinishing())mProgressDialog.dismiss();
	}
	private void showProgressDiag(String msg)
	{
		// A single dialog is created once and reused; it can be cancelled with back but not by
		// touching outside.
		if(mProgressDialog==null)mProgressDialog = ProgressDialog.show(getActivity(), null, msg,true, true);
		else mProgressDialog.show();
		mProgressDialog.setCanceledOnTouchOutside(false);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "ONActivityReslutrequestcode:" + requestCode);
		// Only a cancelled Bluetooth-enable request shows the toast; other results go to the
		// superclass.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}
}
