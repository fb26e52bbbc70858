/*
 * Lets the user turn seven notification switches of a paired wearable on or off, and keeps a
 * change only after both the device and the server accept it. Toggling a checkbox stores the new
 * value in an is_*_on field, records which switch changed in curSynType, connects through the
 * bound BluetoothLeService and arms an 18-second failure message. When the GATT broadcast reports
 * services discovered, a bitmask packet is written. A good device reply starts a background POST
 * of the same switches, and the handler then saves that switch to shared preferences or, on
 * failure, flips the checkbox back. The service is bound and the receiver registered in onResume,
 * and both are released in onPause.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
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

import java.util.List;
import java.util.Random;

/**
 * 通知设置
 * 
 */
public class NotificationActivity extends Fragment {
	private final String TAG="NotificationActivity";
	private View rootView;

	private TextView tv_title;
	private ImageButton btn_left1, btn_left2;
	private ScrollView sv_advanced, sv_timeformat, sv_dateformat,
			sv_lengthunits, sv_weightunits, sv_scrollpushView;
	private CheckBox noti_missed_btn, noti_call_btn, noti_sms_btn,
			noti_email_btn, noti_soc_btn,noti_anti_btn,noti_cal_btn;
	private EditText reset_email;

	/**
	 * Current switch values: each is read from preferences in init, changed by the checkbox
	 * listener, and written back to preferences only after a successful sync.
	 */
	private boolean is_call_on =false,is_miscall_on=false,is_sms_on=false
			,is_email_on=false,is_soc_on=false,is_cal_on=false,is_antilost_on=false;

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Request code sent with the enable-Bluetooth intent and matched again in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 1111;
	private String mDeviceAddress;

	private boolean isSetPush=false;
	final int SynTimeTypeOK=0x1221;
	final int SYnTimeTypeError=0x1222;
	final int SYnTimeTIMEOUT=0x1223;
	final int SynPushTypeOK=0x1224;
	final int SynPushTypeERROR=0x1225;
	/**
	 * Of these codes, mhander acts only on SynNotiSW_TIMEOUT and SynNotiSW_OK. SynNotiSW_TIMEOUT
	 * also serves as the general failure message: it is sent after the delay, on a non-zero device
	 * reply and on a failed server call.
	 */
	final int SynNotiSW_TIMEOUT=0x3226;
	final int SynNotiSW_OK=0x3227;
	
	/**
	 * While false, a checkbox change that reaches the sync branch of the listener returns without
	 * connecting; setCheckBoxStatus clears it around its own setChecked calls.
	 */
	private boolean needHandler=true;
	private Boolean isSynTimeFormatSuccess = false;
	private Boolean isSynPushData = false;
	private Boolean IsSyning=false;
	private TextView top_title_time, top_title_battery;
	// 最大同步时间
	private static final long MAXSYNTIME = 1000 * 18;
	

	/**
	 * Only value 1 is handled in sendOrderToDevice.
	 */
	private int orderType=1; //1: noti
	private int retValue=0;
	private BluetoothGattService mGattPedometerService;
	private Handler mhander = null;
	private Random rand=null;
	/**
	 * Token of the latest sync message. Each message carries it in arg1, and the handler acts only
	 * when arg1 equals the current value. Drawing a new code therefore makes older pending
	 * messages, such as the delayed timeout of a sync that already answered, stop matching unless
	 * the random draw repeats.
	 */
	private int Randomcode=0;
	/**
	 * 1 call, 2 missed call, 3 message, 4 email, 5 social, 6 calendar, 7 anti-lost. The field is
	 * static, so it is shared by every instance of this fragment.
	 */
	private static int curSynType=0; //用于区分监听是哪个checkbox button
	/**
	 * Gates mGattUpdateReceiver: it is set when a sync starts and cleared in onPause, and while it
	 * is false every broadcast is ignored.
	 */
	private boolean Needresponse=false;
	// 是否已绑定ble服务
	private boolean mIsBind = false;
	private BluetoothLeService mBluetoothLeService;
	private ProgressDialog mProgressDialog = null;
	private AlertDialog.Builder builder = null;
	/**
	 * Makes the services-discovered broadcast send the packet once per sync.
	 */
	private boolean isNeedConnect = false;
	/**
	 * Set once a sync has an outcome, so a later OK or timeout message for it is dropped. It is
	 * cleared when a sync starts and set in onResume.
	 */
	private boolean isAlreadyReturn = false;// 不在之前界面返回
	private boolean isNeedGetVersion = true;// 是否需要检测版本型号

	private HttpUtil httpUtil = null;// httpurl
	/**
	 * One listener instance serves all seven checkboxes and branches on the view id.
	 */
	private mOnChencListener ccklis =new mOnChencListener(); //checkbox button checkchange listener

	/**
	 * Builds the view only once. Because rootView is cached, a later call returns the same
	 * hierarchy without reloading preferences or recreating the handler.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "----------->Create_View");
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.notifications, container, false);
	
			httpUtil=new HttpUtil(PublicData.appContext2);
			// Reset because the field is static, so no switch is left marked as pending from an
			// earlier instance.
			curSynType=0;
			
			// findView must run before init, because init uses the checkbox fields that findView
			// fills.
			findView();
			init();
			
			// With a fixed seed, the sequence of Randomcode values is the same for every view
			// created.
			rand=new Random((long) 25);
			// for access notificationlistener
			Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
			PackageManager packageManager = getActivity().getPackageManager();
			//for get mBluetoothAdapter
			final BluetoothManager bluetoothManager =(BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			// The notification-listener settings screen is opened only when some activity resolves
			// that action.
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (list.size() > 0)
				startActivity(intent);
			// Created on the main thread, so messages sent from the worker thread of
			// SetNotiSwRunnable are handled here and may touch views and dialogs.
			mhander = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					// Messages arriving while the service is unbound, after onPause, are dropped.
					if (!mIsBind)
						return;
					switch (msg.what) {
					case SynNotiSW_OK:
	
						// Example: a toggle arms a timeout with code 1234. The device accepts, the
						// server answers, and SetNotiSwRunnable sends OK with a fresh code 5678,
						// which becomes Randomcode. The OK matches and runs; when the 18-second
						// timeout carrying 1234 fires later, it no longer matches and is dropped.
						if (msg.arg1 == Randomcode && !isAlreadyReturn) {
							if(mBluetoothLeService!=null){
								// The BLE connection is closed after each sync, so the next toggle
								// connects again.
								mBluetoothLeService.close();
							}
							isAlreadyReturn = true;
							IsSyning = false;
							isSynTimeFormatSuccess = true;
							closeProgressDiag();
							// Only the switch named by curSynType is saved, under the same key
							// that init reads.
							switch (curSynType) {
								case 1:
									//CallNotiSw
									ConfigHelper.setSharePref(NotificationActivity.this.getActivity(), "setting",
											"NOTI_CALLSW_ITEM_KEY", is_call_on);
									break;
								case 2:
									//MissedCallNotiSw
									ConfigHelper.setSharePref(NotificationActivity.this.getActivity(), "setting",
											"NOTI_MISCALLSW_ITEM_KEY", is_miscall_on);
									break;
								case 3:
									//MessageNotiSw
									ConfigHelper.setSharePref(NotificationActivity.this.getActivity(), "setting",
											"NOTI_SMSSW_ITEM_KEY", is_sms_on);
									break;
								case 4:
									//EmailNotiSw
									ConfigHelper.setSharePref(NotificationActivity.this.getActivity(), "setting",
											"NOTI_EMAILSW_ITEM_KEY", is_email_on);
									break;
								case 5:
									//SocialNotiSw
									ConfigHelper.setSharePref(NotificationActivity.this.getActivity(), "setting",
											"NOTI_SOCSW_ITEM_KEY", is_soc_on);
									break;
								case 6:
									//CalendarNotiSw
									ConfigHelper.setSharePref(NotificationActivity.this.getActivity(), "setting",
											"NOTI_CALSW_ITEM_KEY", is_cal_on);
									break;
								case 7:
									//AntilostSW
									ConfigHelper.setSharePref(NotificationActivity.this.getActivity(), "setting",
											"NOTI_ANTILOST_SW_ITEM_KEY", is_antilost_on);
									break;
								default:break;
							}
							builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.tips);
							builder.setMessage(R.string.success);
							builder.setPositiveButton(
									getString(android.R.string.ok),
									null);
							builder.show();
	
						}
						break;
					case SynNotiSW_TIMEOUT:
						// Same token and isAlreadyReturn checks as the OK case, so only the first
						// outcome of a sync is shown.
						if (msg.arg1 == Randomcode && !isAlreadyReturn) {
							if(mBluetoothLeService!=null){
								mBluetoothLeService.close();
							}
							isAlreadyReturn = true;
							IsSyning = false;
							isSynTimeFormatSuccess = false;
							closeProgressDiag();
							builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.tips);
							builder.setMessage(R.string.setting_failed);
							builder.setPositiveButton(
									getString(android.R.string.ok),
									null);
							builder.show();
							//sync faile then,set checkbox button to its original status
							setCheckBoxStatus(curSynType);
						}
						break;
					default:
						break;
					}
				}
			};
	
			// MAC address cast to String; it is read again each time a sync starts.
			mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting",
					"MAC_KEY", 1);
	
			// Repeats the listener setup done at the end of init, assigning the same listeners
			// again.
			setListeners();
		}
		return rootView;
	}

	/**
	 * Flips the checkbox for the given switch number, used when a sync cannot start or fails. The
	 * box already shows the new value, so inverting it brings back the old one. Any other number,
	 * including 0, changes nothing.
	 */
	public void setCheckBoxStatus(int curSynType)
	{
		switch (curSynType) {
			case 1:
				// setChecked fires mOnChencListener, and needHandler=false makes it return before
				// any sync starts. Called from within the listener, setChecked doesn't fire it
				// again, so the matching is_*_on field is set here to follow the restored state.
				needHandler=false;
				noti_call_btn.setChecked(!noti_call_btn.isChecked()?true:false);
				is_call_on=noti_call_btn.isChecked();
				needHandler=true;
				break;
			case 2:
				needHandler=false;
				noti_missed_btn.setChecked(!noti_missed_btn.isChecked()?true:false);
				is_miscall_on=noti_missed_btn.isChecked();
				needHandler=true;
				break;
			case 3:
				needHandler=false;
				noti_sms_btn.setChecked(!noti_sms_btn.isChecked()?true:false);
				is_sms_on=noti_sms_btn.isChecked();
				needHandler=true;
				break;
			case 4:
				needHandler=false;
				noti_email_btn.setChecked(!noti_email_btn.isChecked()?true:false);
				is_email_on=noti_email_btn.isChecked();
				needHandler=true;
				break;
			case 5:
				needHandler=false;
				noti_soc_btn.setChecked(!noti_soc_btn.isChecked()?true:false);
				is_soc_on=noti_soc_btn.isChecked();
				needHandler=true;
				break;
			case 6:
				needHandler=false;
				noti_cal_btn.setChecked(!noti_cal_btn.isChecked()?true:false);
				is_cal_on=noti_cal_btn.isChecked();
				needHandler=true;
				break;
			case 7:
				needHandler=false;
				noti_anti_btn.setChecked(!noti_anti_btn.isChecked()?true:false);
				is_antilost_on=noti_anti_btn.isChecked();
				needHandler=true;
				break;
			default:break;
		}
	}
	/**
	 * Looks up the title bar and the seven checkboxes. The message checkbox is found by id
	 * btn_sleepsw, and the listener matches that same id for switch 3.
	 */
	private void findView() {
		tv_title = (TextView) rootView.findViewById(R.id.title);
		/* activity顶部电量显示状态时间 */
		top_title_time = (TextView) rootView.findViewById(R.id.top_title_time);
		top_title_battery = (TextView) rootView
				.findViewById(R.id.top_title_battery);

		btn_left1 = (ImageButton) rootView.findViewById(R.id.btn_left1);
		btn_left2 = (ImageButton) rootView.findViewById(R.id.btn_left2);


		noti_missed_btn = (CheckBox) rootView
				.findViewById(R.id.noti_missed_btn);
		noti_call_btn = (CheckBox) rootView
				.findViewById(R.id.noti_call_btn);
		noti_sms_btn = (CheckBox) rootView
				.findViewById(R.id.btn_sleepsw);
		noti_email_btn = (CheckBox) rootView
				.findViewById(R.id.noti_email_btn);
		noti_soc_btn = (CheckBox) rootView
				.findViewById(R.id.noti_social_btn);
		noti_cal_btn = (CheckBox) rootView
				.findViewById(R.id.noti_cal_btn);
		noti_anti_btn = (CheckBox) rootView
				.findViewById(R.id.noti_anti_btn);

	}

	/**
	 * Loads the seven switch values from the setting preferences, each cast to Boolean, and shows
	 * them in the checkboxes.
	 */
	private void init() {
		tv_title.setText(getString(R.string.notice_title));
		btn_left1.setVisibility(View.VISIBLE);
		btn_left2.setVisibility(View.GONE);
		is_call_on=(Boolean) ConfigHelper.getSharePref(getActivity(),"setting","NOTI_CALLSW_ITEM_KEY",4);
		is_miscall_on=(Boolean) ConfigHelper.getSharePref(getActivity(),"setting","NOTI_MISCALLSW_ITEM_KEY",4);
		is_sms_on=(Boolean) ConfigHelper.getSharePref(getActivity(),"setting","NOTI_SMSSW_ITEM_KEY",4);
		is_email_on=(Boolean) ConfigHelper.getSharePref(getActivity(),"setting","NOTI_EMAILSW_ITEM_KEY",4);
		is_soc_on=(Boolean) ConfigHelper.getSharePref(getActivity(),"setting","NOTI_SOCSW_ITEM_KEY",4);
		is_cal_on=(Boolean) ConfigHelper.getSharePref(getActivity(),"setting","NOTI_CALSW_ITEM_KEY",4);
		is_antilost_on=(Boolean) ConfigHelper.getSharePref(getActivity(),"setting","NOTI_ANTILOST_SW_ITEM_KEY",4);
		noti_call_btn.setChecked(is_call_on);
		noti_missed_btn.setChecked(is_miscall_on);
		noti_sms_btn.setChecked(is_sms_on);
		noti_email_btn.setChecked(is_email_on);
		noti_soc_btn.setChecked(is_soc_on);
		noti_cal_btn.setChecked(is_cal_on);
		noti_anti_btn.setChecked(is_antilost_on);
		// Attached only after the setChecked calls above, so restoring saved values does not
		// trigger mOnChencListener or start a sync.
		setListeners();
	}

	public void setListeners() {
		btn_left1.setOnClickListener(new ClickListener());
		btn_left2.setOnClickListener(new ClickListener());

		noti_call_btn.setOnCheckedChangeListener(ccklis);
		noti_missed_btn.setOnCheckedChangeListener(ccklis);
		noti_sms_btn.setOnCheckedChangeListener(ccklis);
		noti_email_btn.setOnCheckedChangeListener(ccklis);
		noti_soc_btn.setOnCheckedChangeListener(ccklis);
		noti_cal_btn.setOnCheckedChangeListener(ccklis);
		noti_anti_btn.setOnCheckedChangeListener(ccklis);

	}

	class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			int id = v.getId();

			switch (id) {

			// Goes back to MainActivity with dateType settings_item_key, finishes the host
			// activity and slides out to the right.
			case R.id.btn_left1:
				Log.d(TAG, "---------onclick return1");
				Intent mIntent = new Intent(getActivity(), MainActivity.class);
				Bundle bundle = new Bundle();
				// 通过bundle 传递数据
				bundle.putString("dateType", "settings_item_key");
				// 通过Intent传递bundle的数据
				mIntent.putExtras(bundle);
				// 通过startActivity启动Intent
				getActivity().startActivity(mIntent);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_right_out);

				break;

			case R.id.btn_left2:
				btn_left1.setVisibility(View.VISIBLE);
				btn_left2.setVisibility(View.GONE);
				tv_title.setText(getString(R.string.advanced_setting1));
				sv_advanced.setVisibility(View.VISIBLE);

				sv_timeformat.setVisibility(View.GONE);
				sv_lengthunits.setVisibility(View.GONE);
				sv_weightunits.setVisibility(View.GONE);
				sv_scrollpushView.setVisibility(View.GONE);
				sv_dateformat.setVisibility(View.GONE);

				break;

			default:
				break;
			}

		}

	}
	
	/**
	 * Runs on every check change, whether made by the user or by setCheckBoxStatus. It first
	 * records the new value and the switch number. It then starts a sync only if a pedometer is
	 * bound and the BLE service is connected; otherwise it reverts the box.
	 */
	private class mOnChencListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Log.d(TAG, "on checked.."+isChecked);
			switch (buttonView.getId()) {

				case R.id.btn_sleepsw:
					curSynType=3;
					if(isChecked)is_sms_on=true;
						else is_sms_on=false;
					break;
	
				case R.id.noti_call_btn:
					curSynType=1;
					if(isChecked)is_call_on=true;
					else is_call_on=false;
				break;
				case R.id.noti_missed_btn:
					curSynType=2;
					if(isChecked)is_miscall_on=true;
					else is_miscall_on=false;
					break;
				case R.id.noti_email_btn:
					curSynType=4;
					if(isChecked)is_email_on=true;
					else is_email_on=false;
					break;
				case R.id.noti_social_btn:
					curSynType=5;
					if(isChecked)is_soc_on=true;
					else is_soc_on=false;
					break;
				case R.id.noti_cal_btn:
					curSynType=6;
					if(isChecked)is_cal_on=true;
					else is_cal_on=false;
					break;
				case R.id.noti_anti_btn:
					curSynType=7;
					if(isChecked)is_antilost_on=true;
					else is_antilost_on=false;
					break;
				default:break;
			}
		// Refreshes the shared binding flag before deciding whether a sync is possible.
		PublicData.BindingPedometer= PublicData.isBindingPedometer(getActivity(),4);
	
		if (PublicData.BindingPedometer && mBluetoothLeService != null) {
	
			// A change made by setCheckBoxStatus stops here, so updating the field above is its
			// only effect.
			if(!needHandler){
				Log.d(TAG,"No need deal with this..");
				return;
			}
			// Ensures Bluetooth is enabled on the device. If Bluetooth is not
			// currently enabled,
			// fire an intent to display a dialog asking the user to grant
			// permission to enable it.
			if (!mBluetoothAdapter.isEnabled()) {
				// With Bluetooth off, the user is asked to enable it and the box is reverted, so
				// the switch is not left changed; the user toggles again after enabling.
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent,
						REQUEST_ENABLE_BT);
				// checkbox不可随意改变
				setCheckBoxStatus(curSynType);
	
			} else {
				// Start of a sync: the flags below make the receiver react and send the packet
				// once services are discovered.
				showProgressDiag(getActivity().getString(R.string.loading));
				orderType = 1;
				Needresponse=true;
				isNeedConnect = true;
				isAlreadyReturn = false;
				mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(),
						"setting", "MAC_KEY", 1);
				BluetoothLeService.NeedSynTime=false;
				// The outcome arrives later through mGattUpdateReceiver broadcasts, not from this
				// call.
				mBluetoothLeService.connect(mDeviceAddress);
	
				// 超时未返回则按设置失败处理
				Randomcode = rand.nextInt(10000);
				Message msg = Message.obtain();
				msg.arg1 = Randomcode;
				msg.what = SynNotiSW_TIMEOUT;
				// If no OK or earlier failure arrives within 18000 ms, this message reports
				// failure and reverts the box.
				mhander.sendMessageDelayed(msg, MAXSYNTIME);
	
			}
		} else
			// checkbox不可随意改变
			setCheckBoxStatus(curSynType);
		}
	}

	@Override
	public void onStart() {
		Log.d(TAG, "-------->Start");
		super.onStart();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "-------->Pause");
		// Stops the receiver from acting on broadcasts while the fragment is paused.
		Needresponse=false;
		Log.d(TAG, "--NeedResponse is false");
	
		// 关闭服务
		if (mIsBind) {
			// Unbinding and unregistering happen only when bound, because unregisterReceiver
			// throws for a receiver that is not registered.
			Log.d(TAG, "STOP bind servcie / unreg recver");
			this.getActivity().unbindService(mServiceConnection);
			this.getActivity().unregisterReceiver(mGattUpdateReceiver);
			if(mBluetoothLeService!=null){
				mBluetoothLeService.close();
			}
			// Cleared so the checkbox listener cannot start a sync until onServiceConnected runs
			// again.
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
	public void onResume() {
		Log.d(TAG, "-------->Resume");
		// 恢复时绑定服务并注册广播接收器
		bindLeService();
		// A sync interrupted by the pause is abandoned: the progress dialog is closed, and
		// isAlreadyReturn makes any message it still has pending be ignored.
		closeProgressDiag();
		isAlreadyReturn = true;

		IsSyning = false;
		super.onResume();
	}

	public void btn_return1_clicked(View view) {
		Log.d(TAG, ">>>>>>>>>>>return1");
		getActivity().finish();
	}

	public void btn_return2_clicked(View view) {

		btn_left1.setVisibility(View.VISIBLE);
		btn_left2.setVisibility(View.GONE);

	}

	@Override
	public void onStop() {
		Log.d(TAG, "STOP...................");
		super.onStop();
	}

	/**
	 * 定义Service的ServiceConnection,以便与BluetoothLeService进行交互
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		// Gets the service instance from the local binder. Until this runs, mBluetoothLeService
		// stays null and toggles are reverted instead of synced.
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			Log.i(TAG,
					"onServiceConnected()-->mBluetoothLeService="
							+ mBluetoothLeService);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			Log.i(TAG, "DISCONNECT...");
		}
	};

	/**
	 * mIsBind is set before the binding completes, so handler messages pass its check at once
	 * while mBluetoothLeService may still be null.
	 */
	public void bindLeService() {
		mIsBind = true;

		// 笔记：通过bindService绑定服务和BluetoothLeService
		Intent gattServiceIntent = new Intent(getActivity(),
				BluetoothLeService.class);
		this.getActivity().bindService(gattServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);

		// 广播注册接收器
		this.getActivity().registerReceiver(mGattUpdateReceiver,
				BluetoothLeService.makeGattUpdateIntentFilter());
	}

	/**
	 * Acts only while Needresponse is set. Connect and disconnect broadcasts are only logged,
	 * service discovery sends the pending packet, and data broadcasts are parsed as the device
	 * reply.
	 */
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!Needresponse) {
				Log.d(TAG, "--Not Need Response");
				return;
			}
			final String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			// 蓝牙连接
			if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
				Log.d(TAG, "Connected......................");
	
			}
			// 蓝牙断开连接
			else if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				Log.d(TAG, "DisConnected......................");
			}
			// 这是一个判断连上后干什么的方法
			else if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				Log.d(TAG, "DISCOVERD......................");
				Log.d(TAG, "<<<==isNeedConnect:" + isNeedConnect);
				// 发现服务后发送命令
				if (isNeedConnect) {
					// Cleared before sending, so a repeated discovery broadcast within the same
					// sync sends nothing more.
					isNeedConnect = false;
					retValue = 0;
					Log.d(TAG, "<<<==orderType:" + orderType);
					sendOrderToDevice(orderType);
				}
	
			}
			// 接收到设备返回的数据
			else if ("cn.l38a.appscomm.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
	
				// Reply bytes from the EXTRA_DATA extra, handed to parseBytesArray.
				byte[] values = intent
						.getByteArrayExtra("cn.l38a.appscomm.pedometer.service.EXTRA_DATA");
				Logger.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(values));
				parseBytesArray(values);
				
			}
	
		}
	};
	
	/**
	 * Builds the packet for the order type and hands it to the service; nothing is sent while the
	 * service reference is null.
	 */
	private void sendOrderToDevice(int orderType) {
		// 向BluetoothLeService里发送了一个待发送命令的数据
		if (mBluetoothLeService != null) {
			byte[] temp = null;

			switch (orderType) {
			case 1:
				temp =getNotiSwBytes();
				break;
			default:
				break;
			}

			mBluetoothLeService.sendDataToPedometer(temp);
			Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(temp));

		}

	}

	// 解析设备返回的byte[]数据
	private void parseBytesArray(byte[] bytes) {
		// Replies of any other length are ignored, and the pending timeout then decides the
		// outcome.
		if (bytes.length != 6) {
			return;
		}
		// Only a reply starting with this four-byte prefix is handled. The code treats a zero in
		// byte 4 as the device accepting the new switches.
		if(bytes[0]==0x6E&&bytes[1]==0x01&&bytes[2]==0x01&&bytes[3]==(byte)0xB4){
			if(((int)bytes[4])==0) {
				//成功
				new Thread(SetNotiSwRunnable).start();
			}else{
				// A non-zero result fails at once with a fresh code, which also stops the pending
				// timeout from matching.
				Message msg = Message.obtain();
				Randomcode = rand.nextInt(10000);
				msg.what = SynNotiSW_TIMEOUT;
				msg.arg1 = Randomcode;
				mhander.sendMessage(msg);
			}
			return;
		}
	}

	// 发送请求修改服务器端notification switch状态
	Runnable SetNotiSwRunnable = new Runnable() {

		// Runs on its own thread because httpReq does network I/O, and passes the outcome back to
		// mhander as an OK or failure message.
		@Override
		public void run() {
			int status;
			Log.d(TAG,"--Set NotiSwRunable---");
			String url=StringUtil.getSetNotiSwitchStr(getActivity());
			Log.d(TAG, "请求地址："+url);
			//封装要传递的对象
			String uid = (String) ConfigHelper.getCommonSharePref(getActivity(),
					"setting", "CURRENT_USERID_ITEM", 1);
			String watchId = ConfigHelper.GetBind_DN(getActivity());
			String status2=getNofiSwstatus();
			
			// Example: with call, message and anti-lost on, getNofiSwstatus gives status=1010001.
			String params="userId="+uid+"&watchId="+watchId+"&status="+status2;
			Log.d(TAG, "请求Params："+params);
			status=httpUtil.httpReq("POST", url, params);
			
			String raw=httpUtil.httpResponseResult;
			HttpResDataService service=new HttpResDataService(getActivity());
			try{
				
				// commonParse returning 0 is the only success. Any other value, or an exception
				// during parsing, falls through to the failure message below.
				int mess=service.commonParse(status, raw,"200");
				Log.i(TAG, "------------->>>:"+mess);
				switch (mess) {
				case 0:
					Log.d(TAG, "upload setnoti successful  !  "+raw);
					Message msg = Message.obtain();
					Randomcode = rand.nextInt(10000);
					msg.what = SynNotiSW_OK;
					msg.arg1 = Randomcode;
					mhander.sendMessage(msg);
					return;
					default:break;
				}
			}catch (Exception e){}
			Message msg = Message.obtain();
			Randomcode = rand.nextInt(10000);
			msg.what = SynNotiSW_TIMEOUT;
			msg.arg1 = Randomcode;
			mhander.sendMessage(msg);
		}
		// One character per switch, in the order call, missed call, message, email, social,
		// calendar, anti-lost, matching the bit order in getNotiSwBytes.
		private String getNofiSwstatus(){
			StringBuilder notiSw=new StringBuilder();
			if(is_call_on)notiSw.append("1");
			else notiSw.append("0");
			if(is_miscall_on)notiSw.append("1");
			else notiSw.append("0");
			if(is_sms_on)notiSw.append("1");
			else notiSw.append("0");
			if(is_email_on)notiSw.append("1");
			else notiSw.append("0");
			if(is_soc_on)notiSw.append("1");
			else notiSw.append("0");
			if(is_cal_on)notiSw.append("1");
			else notiSw.append("0");
			if(is_antilost_on)notiSw.append("1");
			else notiSw.append("0");
			return notiSw.toString();
		}
	};
	
	/**
	 * Returns a new eight-byte packet on each call; only byte 3 varies, and it is set to the
	 * bitmask of the switches.
	 */
	private byte[] getNotiSwBytes(){
			/*
			 * 开关位写入第四个字节:
			 * CALL第0位
			 * MISSCALL第1位
			 * MESSAGE第2位
			 * EMAIL第3位
			 * SOCIAL第4位
			 * CALENDAR第5位
			 * AntiLost第6位
			 */
			byte[] x={0x6E,0x01,(byte)0xB4,0x41,0x00,0x00,0x00,(byte)0x8F};
			Log.d(TAG,"getNOtiBytes  original data :"+is_call_on+is_miscall_on+is_sms_on+is_email_on+is_soc_on+is_cal_on+is_antilost_on);
			// Example: with call, message and anti-lost on, the sum is 0x01 + 0x04 + 0x40 = 0x45,
			// so the packet is 6E 01 B4 45 00 00 00 8F. Each bit is added at most once, so the sum
			// never passes 0x7F and the byte does not wrap.
			byte temp=(byte)0x00;
			if(is_call_on)temp++;
			if(is_miscall_on)temp+=(byte)0x02;
			if(is_sms_on)temp+=(byte)0x04;
			if(is_email_on)temp+=(byte)0x08;
			if(is_soc_on)temp+=(byte)0x10;
			if(is_cal_on)temp+=(byte)0x20;
			if(is_antilost_on)temp+=(byte)0x40;
			x[3]=temp;
			return x;
		}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "ONActivityReslutrequestcode:" + requestCode);
		// A cancelled enable-Bluetooth request only shows a toast. The box was already reverted
		// when the request was made, so the user toggles again.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 关闭等待加载对话框
	 */
	private void closeProgressDiag() {
		// Skipped while the host activity is finishing, and when no dialog has been created yet.
		if (null != mProgressDialog && !getActivity().isFinishing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * 弹出等待框
	 * 
	 * @param stringresId 提示文字
	 */
	private void showProgressDiag(String stringresId) {
		// One dialog is created on first use and reused for every later sync.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(getActivity(), null,
					stringresId, true, true);
		} else {
			mProgressDialog.show();
		}
		// The dialog was created as cancelable, so the back key can still close it, but touches
		// outside it do not.
		mProgressDialog.setCanceledOnTouchOutside(false);

	}
}
