/*
 * Shows the device setup screen, choosing which device image and title to show from the bind state
 * in PublicData and switching between the bind and unbind buttons on each resume. The bind button
 * opens TurnOnBluetoothActivity. The unbind button asks for confirmation, then runs UnBindRunnable
 * on a new thread; it posts an HTTP request and hands the parsed result to mHandler on the main
 * thread. On success the handler clears the in-memory and stored bind data, closes the BLE service
 * and opens SelectDeviceActivity. bindLeService connects the BLE service and registers a receiver
 * that reacts to GATT broadcasts and sends command byte arrays through the service.
 */
package cn.talrolor.zefit2.mykronoz.activity;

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
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;
import apps.utils.StringUtil;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.application.AppManager;
import cn.talrolor.zefit2.mykronoz.service.BluetoothLeService;
import cn.talrolor.zefit2.mykronoz.service.HttpResDataService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SetUpDeviceActivity extends Activity
{
	private static final String TAG = "SetUpDeviceActivity";
	/* UI components */
	private RelativeLayout layout_set_up_deveice;
	private Button btn_bind = null;
	private Button btn_unbind = null;
	/**
	 * Command selector passed to sendOrderToDevice; getGattServiceAndSendData sets it to 11 once
	 * services are discovered.
	 */
	private int orderType = 0;
	private boolean mIsBind = false;
	private boolean mConnected = false;
	private HttpUtil mHttpUtil = null;
	AlertDialog.Builder builder = null;
	private BluetoothLeService mBluetoothLeService; // BLE服务，实现连接和数据交换通信

	private BluetoothGattService mGattPedometerService; // GATT服务--计步，该服务中包含了多个Characteristic
	private BluetoothGattCharacteristic mGattPedometerCharacteristic_1; // GATT服务中包含的发送数据Character1
	private BluetoothGattCharacteristic mGattPedometerCharacteristic_2; // GATT服务中包含的发送数据Character2

	/**
	 * Set in initView when a device is already bound; btn_return_clicked reads it to decide
	 * whether to reopen MainActivity before finishing.
	 */
	private boolean mIsBack2SetActivity = false;
	/**
	 * Set in onDestroy and checked by showTipDialog, because an unbind result from the worker
	 * thread can arrive after the activity is destroyed.
	 */
	public boolean mIsDestory = false;
	/**
	 * Created in onCreate on the main thread, so messages posted by UnBindRunnable's thread are
	 * handled where views and dialogs may be touched.
	 */
	private Handler mHandler;

	/**
	 * Message codes sent by UnBindRunnable; the handler matches the fail and network codes by
	 * their literal values 4821 and 4822.
	 */
	private static final int UnbindingSuccess = 4820;
	private static final int UnbindingFail = 4821;
	private static final int NetWorkError = 4822;
	private String mDeviceAddress; // 当前设备地址
	private ImageView mBindImage_zefit2;
	private ImageView mBindImage_zefit2Pulse;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_up_device_view);
		// Runs before the handler exists; it reads the bind state in PublicData to pick images,
		// titles and listeners.
		this.initView();
		
		// Added to AppManager.activityStack here and removed again in onDestroy.
		AppManager.activityStack.add(this);
		mHttpUtil = new HttpUtil(this);
		
		// A Handler built with no Looper argument binds to the calling thread's looper, which is
		// the main thread here.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UnbindingSuccess:
					// Both service calls are guarded because mBluetoothLeService is only set after
					// onServiceConnected; close() runs before the stored state is cleared,
					// real_close() after it.
					if (null != mBluetoothLeService) {
                        mBluetoothLeService.close();
                    }
					// Resets the in-memory bind fields and the stored totals and IDs so later
					// screens see no bound device; the distance total is stored as the String "0",
					// while steps and calories are stored as ints.
					PublicData.BindingPedometer = false;
					PublicData.mBindDeviceType = "";
					PublicData.mBindDeviceName = "";
					ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting", "cur_steps_total", 0);
					ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting", "cur_calories_total", 0);
					ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting", "cur_dis_total1", "0");
				    ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting", "CURRENT_BIND_ID_ITEM", "");
				    ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting", "DEVICE_NAME", "");
				    ConfigHelper.setSharePref(SetUpDeviceActivity.this, "setting", "MAC_KEY", "");
				    
					if (null != mBluetoothLeService) {
                        mBluetoothLeService.real_close();
                    }
					
					Intent mIntent = new Intent(SetUpDeviceActivity.this,
							SelectDeviceActivity.class);
													
					startActivity(mIntent);
					break;

				default:
					break;
				
				// 4821 is UnbindingFail and 4822 is NetWorkError; each shows a tip dialog with the
				// matching message.
				case 4821:
					showTipDialog(getResources().getString(R.string.setting_failed));
					break;
					
				case 4822:
					showTipDialog(getResources().getString(R.string.NetWorkError));
					break;
				
				}
			}
		};
		
	}
	/**
	 * Closes the BLE service first, then shows a dialog with only an OK button, unless onDestroy
	 * has already run.
	 */
	public void showTipDialog(String msg){
		if (null != mBluetoothLeService) {
            mBluetoothLeService.close();
        }
	 if(!mIsDestory){
		 builder = new AlertDialog.Builder(this);
		 builder.setTitle(R.string.tips);
		 builder.setMessage(msg);
		 builder.setPositiveButton(getString(android.R.string.ok), null);
		 builder.show();
	}
	}
	private void initView(){
		TextView title = (TextView) findViewById(R.id.title);
	
		// Called before the language check further down, which reads PublicData.currentLang.
		PublicData.getCurSystemLang(this);
		
		btn_bind = (Button) findViewById(R.id.bt_bind);
		btn_unbind = (Button) findViewById(R.id.bt_remove);

		mBindImage_zefit2 = (ImageView) findViewById(R.id.imageview_pedometer);
		mBindImage_zefit2Pulse = (ImageView) findViewById(R.id.imageview_pedometer_zefit2Pulse);
		
		
		// The binddevice resource is a format string, filled with the name of the selected device.
		String bindText = String.format(getResources().getString(R.string.binddevice),PublicData.mSelectDeviceName);
		btn_bind.setText(bindText);
		// When bound, the bound device name picks the image: NAME_ZEFIT2 shows the first image,
		// and any other name shows the Pulse image.
		if (PublicData.BindingPedometer)
		{
			if(PublicData.mBindDeviceName.equals(PublicData.NAME_ZEFIT2)){	
				mBindImage_zefit2.setVisibility(View.VISIBLE);
				mBindImage_zefit2.setImageResource(R.drawable.reset_l28w);
				mBindImage_zefit2Pulse.setVisibility(View.GONE);
				title.setText(getResources().getString(R.string.zefit2));
			}else{	
				mBindImage_zefit2.setVisibility(View.GONE);
				mBindImage_zefit2Pulse.setVisibility(View.VISIBLE);
				mBindImage_zefit2Pulse.setImageResource(R.drawable.bind_select_image2);
				title.setText(getResources().getString(R.string.zefit2_Pulse));
			}
			 
			 
			// Overwrites the title set just above with the remove string, first letter upper case
			// and the rest lower case, e.g. "REMOVE" becomes "Remove".
			String removeText = getResources().getString(R.string.remove);
			title.setText(removeText.substring(0, 1).toUpperCase()+  removeText.substring(1).toLowerCase());
		}
		else
		{
			// When not bound, the selected name picks the image; a name matching neither constant
			// leaves both views at their layout visibility.
			if(PublicData.mSelectDeviceName.equals(PublicData.NAME_ZEFIT2)){
				mBindImage_zefit2.setVisibility(View.VISIBLE);
				mBindImage_zefit2Pulse.setVisibility(View.GONE);
			}
			else if(PublicData.mSelectDeviceName.equals(PublicData.NAME_ZEFIT2PULSE)){
				mBindImage_zefit2.setVisibility(View.GONE);
				mBindImage_zefit2Pulse.setVisibility(View.VISIBLE);
			}
			// Only the exact code "en" gets the set_up_en title; every other language gets
			// device_searching.
			if ("en".equals(PublicData.currentLang))
			{
				title.setText(getResources().getString(R.string.set_up_en));
			}
			else
			{
				title.setText(getResources().getString(R.string.device_searching));
			}
		}

		top_title_time = (TextView) findViewById(R.id.top_title_time);
		top_title_battery = (TextView) findViewById(R.id.top_title_battery);
	
		
		btn_bind.setOnClickListener(new View.OnClickListener()
		{
			@Override
	        public void onClick(View v)
			{
	           Intent mIntent = new Intent(SetUpDeviceActivity.this, TurnOnBluetoothActivity.class);
	            startActivity(mIntent);
	            
	        }
		});
		
		// Re-reads the bind flag from storage after the title logic above has used the earlier
		// value; onResume reads it again.
		PublicData.BindingPedometer = PublicData.isBindingPedometer(this, false);
		btn_unbind.setOnClickListener(new View.OnClickListener()
		{
			@Override
	        public void onClick(View v)
	        {
	            // dialog 
	            AlertDialog.Builder builder = new AlertDialog.Builder(SetUpDeviceActivity.this);
	            // Chooses the dialog title by the same name rule as the image: NAME_ZEFIT2 or
	            // anything else.
	            if(PublicData.mBindDeviceName.equals(PublicData.NAME_ZEFIT2)){
	            	builder.setTitle(getResources().getString(R.string.remove_hint));
	            }else {
	            	builder.setTitle(getResources().getString(R.string.remove) +" "+ getResources().getString(R.string.zefit2_Pulse));
				}
	           
	            
	            builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener()
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int which)
	                {
	                    // unbind  这里 解绑
	                    new Thread(UnBindRunnable).start();
	                    
	                    
	                }
	            });
	            builder.setNegativeButton(getString(android.R.string.no), null);
	            builder.show();
	            
	        }
		});
		
		 
			
			// Uses the flag value just refreshed from storage.
			if (PublicData.BindingPedometer)
			{
				mIsBack2SetActivity = true;
			}
			
		}
		/**
		 * Exactly one of the two buttons ends up visible: a "result" extra of "REG" forces the
		 * bind button even when bound; otherwise the bind flag decides.
		 */
		private void testBinding(){
			Bundle bundle = getIntent().getExtras();
			String rslt = "";
			if (bundle != null)
			{
				rslt = bundle.getString("result");// 获取传递的数据
			}
			Log.d(TAG, "=========BindingPedometer flag:" + PublicData.BindingPedometer);
			Log.d(TAG, "=========result flag:" + rslt);
			if ("REG".equals(rslt))
			{
				this.btn_unbind.setVisibility(View.GONE);
				this.btn_bind.setVisibility(View.VISIBLE);
			}
			else if (!PublicData.BindingPedometer)//被解绑后没绑定
			{
				this.btn_unbind.setVisibility(View.GONE);
				this.btn_bind.setVisibility(View.VISIBLE);
			}
			else
			{
				this.btn_unbind.setVisibility(View.VISIBLE);
				this.btn_bind.setVisibility(View.GONE);
			}
		}

	@Override
	protected void onResume()
	{
		// Re-read on every resume so that returning from the bind flow updates the buttons.
		PublicData.BindingPedometer = PublicData.isBindingPedometer(this, false);
		Log.d(TAG, "bindeing =" + PublicData.BindingPedometer);
		testBinding();
		super.onResume();
	}
	
	/**
	 * Runs on a worker thread: builds the request from stored IDs, sends it, parses the response
	 * and posts one of three codes to mHandler.
	 */
	Runnable UnBindRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d(TAG, "---BindRunnable---");
			String url = StringUtil.getUnBindStr(SetUpDeviceActivity.this);
			Log.d(TAG, "请求地址：" + url);
			String method = "post";
			// The user ID comes from the common preferences and the device ID from the "setting"
			// preferences; both are cast to String.
			String uid = (String) ConfigHelper.getCommonSharePref(SetUpDeviceActivity.this, "setting", "CURRENT_USERID_ITEM", 1 );
			String DeviceID = (String) ConfigHelper.getSharePref(SetUpDeviceActivity.this, "setting", "CURRENT_BIND_ID_ITEM", 1);
			
			
			// Form-style body, e.g. uid "42" and DeviceID "7" give "userId=42&watchId=7"; the
			// values are added without encoding.
			String params = "userId=" + uid+"&watchId="+DeviceID;
			
			//发送Http请求
			int respondStatus = mHttpUtil.httpReq(method, url, params);
			String respondBody = mHttpUtil.httpResponseResult;
			// 解析Http请求响应
			HttpResDataService httpResDataService = new HttpResDataService(getApplicationContext());
			// commonParse turns the HTTP status and body into a code: 0 is success, 1 and 7784 are
			// failures, and any other value is treated as a network error.
			int parseResult = httpResDataService.commonParse(respondStatus, respondBody, "5");
			Log.i(TAG, "------------->>>:"+parseResult);
			switch (parseResult)
			{
				case 0: // 解绑成功
					// The message strings are carried as obj but the handler reads only msg.what.
					mHandler.obtainMessage(UnbindingSuccess, "UnBingOK!").sendToTarget();
					break;
				case 1: // 解绑失败
				case 7784:
					mHandler.obtainMessage(UnbindingFail, "UnBindFail!").sendToTarget();
					break;
				default:
					mHandler.obtainMessage(NetWorkError, "UnBindFail!").sendToTarget();
					break;
			}
			
		}
	};

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Reopens MainActivity on the settings item only when a device was bound at initView; it
	 * always finishes this activity.
	 */
	public void btn_return_clicked(View view)
	{
		// 传递数据的意图
		Intent mIntent = new Intent();
		Bundle bundle = new Bundle();
		if (mIsBack2SetActivity)
		{
			mIntent.setClass(this, MainActivity.class);
			bundle.putString("dateType", "settings_item_key");
			mIntent.putExtras(bundle);// 设置值，接收方可以获取
			startActivity(mIntent);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back goes through the same return path, and super.onKeyDown then gets the event as well.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			this.btn_return_clicked(null);
		}
		return super.onKeyDown(keyCode, event);
	}

	private TextView top_title_time;
	private TextView top_title_battery;


	@Override
	public void onDestroy()
	{

		Logger.w(TAG, "onDestroy()-->");
		mIsDestory = true;
		AppManager.activityStack.remove(this);
		super.onDestroy();
	}
	
	
	/**
	 * Binds the BLE service (created on demand) and registers for its GATT broadcasts; the service
	 * reference arrives later in onServiceConnected.
	 */
	public void bindLeService()
	{
		mIsBind = true;
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
	}
	

	
	private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action))
			{
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				// Integer percent, e.g. level 37 and scale 50 give 37*100/50 = 74; the default
				// scale of 100 keeps a missing extra from dividing by zero.
				int electric = level * 100 / scale;
				Log.d(TAG, "===电量：" + electric + "%");
				top_title_battery.setText(electric + "%");

				// Each battery broadcast also refreshes the clock text as HH:mm.
				SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
				String date = sDateFormat.format(new Date());
				top_title_time.setText(date);
			}
		}
	};

	// ====onBind====
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override 
		public void onServiceConnected(ComponentName componentName, IBinder service) {

			// The cast needs the binder to be the service's LocalBinder, so the service must run
			// in this process.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			Log.i(TAG,"onServiceConnected()-->mBluetoothLeService="+String.valueOf(mBluetoothLeService));

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	// ====BLE广播处理====
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			Logger.i(TAG,"BroadcastReceiver.action=" + action);

			// Actions are compared as literal strings: connect and disconnect only toggle
			// mConnected, service discovery triggers a command, and data arrivals are parsed.
			if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {

				mConnected = true;

			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_DISCONNECTED"
					.equals(action)) {

				mConnected = false;
			

			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {

				getGattServiceAndSendData();

			} else if ("cn.l38a.appscomm.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
				byte[] bytes = intent
						.getByteArrayExtra("cn.l38a.appscomm.pedometer.service.EXTRA_DATA");
				Logger.e(TAG,"获取到的数据：" + NumberUtils.bytes2HexString(bytes));
				parseBytesArray(bytes);

			}
		}
	};
	
	/**
	 * 根据接收的数据解析
	 */
	private void parseBytesArray(byte[] bytes)
	{
		Logger.d(TAG,"===>>parseBytesArray");
		Logger.d(TAG,"===>>bytes.length:" + bytes.length);
		Logger.d(TAG,"===>>获取到的bytes:" + NumberUtils.bytes2HexString(bytes));

		// Frames are told apart by length and fixed positions: 5 bytes with bytes[0] 0x6E,
		// bytes[2] 0 and bytes[4] -113, or 6 bytes with bytes[0] 0x6E and bytes[2] 1.
		if ((bytes.length == 5) && bytes[0] == 0x6E
				&& (bytes[2] == 0x00) && (bytes[4] == -113))
		{

		}
		if ((bytes.length == 6) && bytes[0] == 0x6E && (bytes[2] == 0x01))
		{

		}
	}
	/**
	 * 监听到连接并发现可用服务后，向设备发送消息
	 */
	private void getGattServiceAndSendData() {
		// Needs mBluetoothLeService to be connected, because this dereferences it without a null
		// check.
		mGattPedometerService = mBluetoothLeService
				.getPedometerGattService();
		
		Logger.i(TAG, "mGattPedometerService="+mGattPedometerService+" Ch_1="+mGattPedometerCharacteristic_1+" Ch_2="+mGattPedometerCharacteristic_2);

		orderType = 11; // 0x0B
		sendOrderToDevice(orderType);
	}

	private void sendOrderToDevice(int orderType) {

		// Sends nothing unless the service and both characteristics are non-null.
		if (null == mBluetoothLeService || mGattPedometerCharacteristic_1 == null
				|| mGattPedometerCharacteristic_2 == null) {
			return;
		}
		Logger.i(TAG,"b================b>>>orderType:" + orderType);
		byte[] bytes = null;
		Calendar cal = Calendar.getInstance();
		switch (orderType) {

		case 11:

			bytes = new byte[] { 110, 1, 4, 1, -113 };
			break;

		case 18:
			bytes = new byte[] { 110, 1, 0x18, 1, -113 };
			break;

		case 15:
			// For the year, elements [3] then [2] of intToByteArray's result are used, and element
			// [3] for each other field; MONTH is zero-based in Calendar, so March (2) is sent as
			// 3.
			bytes = new byte[] { 110, 1, 0x15,
					NumberUtils.intToByteArray(cal.get(Calendar.YEAR))[3],
					NumberUtils.intToByteArray(cal.get(Calendar.YEAR))[2],
					NumberUtils.intToByteArray(cal.get(Calendar.MONTH) + 1)[3],
					NumberUtils.intToByteArray(cal.get(Calendar.DAY_OF_MONTH))[3],
					NumberUtils.intToByteArray(cal.get(Calendar.HOUR_OF_DAY))[3],
					NumberUtils.intToByteArray(cal.get(Calendar.MINUTE))[3],
					NumberUtils.intToByteArray(cal.get(Calendar.SECOND))[3],
					-113 };
			SimpleDateFormat smpFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Logger.i(TAG,"当前时间="+smpFmt.format(cal.getTime()));
			break;

		case 1:
			bytes = new byte[] { 110, 1, 15, 1, -113 };
			break;

		case 2:
			bytes = new byte[] { 110, 1, 27, 1, -113 };
			break;

		case 19:
			// Same layout as the date fields of case 15, with a 0 byte first and the fixed values
			// 170, 50 and 50 after the date.
			bytes = new byte[] { 110, 1, 11,0,
					NumberUtils.intToByteArray(cal.get(Calendar.YEAR))[3],
					NumberUtils.intToByteArray(cal.get(Calendar.YEAR))[2],
					NumberUtils.intToByteArray(cal.get(Calendar.MONTH) + 1)[3],
					NumberUtils.intToByteArray(cal.get(Calendar.DAY_OF_MONTH))[3],
					NumberUtils.intToByteArray(170)[3],
					NumberUtils.intToByteArray(50)[3],
					NumberUtils.intToByteArray(50)[3],
					-113 };
			break;

		}
		mBluetoothLeService.sendDataToPedometer(bytes);
		// Logged after sending, so the log shows the array that was handed to the service.
		Logger.w(TAG,"要发送的命令是="+NumberUtils.bytes2HexString(bytes));
	}
}
