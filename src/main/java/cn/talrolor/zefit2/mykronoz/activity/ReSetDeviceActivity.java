/*
 * Runs a confirmed factory reset of the bound band over Bluetooth LE. After a confirmed tap and an
 * adapter check, ReSetDevice shows a progress dialog, connects the bound LE service to the stored
 * MAC address and arms a 30-second timeout tagged with a fresh random code. Three events post a
 * delayed RESET_OK to mhander: the GATT receiver sending the reset frame when services are
 * discovered, a matching device reply, or a disconnect after sending while a response is still
 * awaited. mhander shows one result dialog per attempt and clears the cached step, calorie and
 * distance totals. The service binding and the receiver live from onResume to onStop, and messages
 * that arrive while unbound produce no dialog.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.service.BluetoothLeService;
import cn.talrolor.zefit2.mykronoz.service.SynBlueToothDataService;

import java.util.Random;

public class ReSetDeviceActivity extends Activity{
	private static final String TAG = "ReSetDeviceActivity";
	/**
	 * Delay before the RESET_TIMEOUT message fires: 30 * 1000 = 30,000 ms after ReSetDevice starts
	 * an attempt.
	 */
	private static final long MAXSYNTIME = 30 * 1000; // 30s無應答,同步超時
	/**
	 * Request code that onActivityResult matches to recognise the answer from the system
	 * enable-Bluetooth prompt.
	 */
	private static final int REQUEST_ENABLE_BT = 3111;

	private RelativeLayout layout_set_up_deveice;
	private TextView top_title_time, top_title_battery;//头部显示电量和时间
	private ImageView imageview_pedometer;
	private Button btn_reset = null;					// 重置按钮
	/**
	 * sendOrderToDevice builds a frame only for value 1, the reset command.
	 */
	private int orderType = 0;				// 命令类型
	private boolean mIsBind = false;
	private boolean mConnected = false;

	private String mDeviceAddress;
	/**
	 * Message codes for mhander; RESET_OK and RESET_TIMEOUT are posted delayed, so several can be
	 * queued for one attempt.
	 */
	private final int RESET_OK	 	= 0x3221;
	private final int RESET_ERROR	 	= 0x3222;
	private final int RESET_TIMEOUT  = 0x3223;
	private Boolean isRESETSuccess = false;			// 是否重置成功
	private Boolean IsSyning = false;				// 是否正在同步
	private int retValue = 0;						// 命令返回值
	private Random rand = null;
	private int Randomcode = 0;

	private ProgressDialog mProgressDialog = null;
	private AlertDialog.Builder builder = null;
	private BluetoothLeService mBluetoothLeService;

	/**
	 * True from ReSetDevice until the first services-discovered broadcast sends the reset frame,
	 * so a later discovery in the same attempt does not resend it; a timeout also clears it.
	 */
	private boolean isNeedConnect = false;
	/**
	 * Set by the first RESET_OK or RESET_ERROR of an attempt and cleared by ReSetDevice, it keeps
	 * later RESET_OK messages and the timeout from showing a second dialog.
	 */
	private boolean isAlreadyReturn = false; // 是否已返回结果
	/**
	 * Set to true only when the user confirms with Bluetooth already on; the disconnect branch of
	 * mGattUpdateReceiver posts RESET_OK only while this and mIsSend are both true, and mhander
	 * clears it on any message it handles while bound.
	 */
	private boolean Needresponse = false;   // 是否需要响应,进入后台时重置

	/**
	 * Becomes true once sendOrderToDevice has handed a frame to the service; cleared by
	 * ReSetDevice and by mhander.
	 */
	private boolean mIsSend = false;

	private Handler mhander = new Handler(){
		@Override
		public void handleMessage(Message msg) {		
			// Messages that arrive after onStop has unbound are dropped, including delayed
			// RESET_OK; a matching timeout only ends the current attempt without a dialog.
			if(!mIsBind){
				// Example: onStop unbinds, and then the 30 s timeout carrying the current code
				// arrives; the flags are reset and the progress dialog is closed so a later
				// ReSetDevice is not blocked by IsSyning, but no dialog is shown.
				if(msg.what == RESET_TIMEOUT && msg.arg1 == Randomcode && !isAlreadyReturn){
					IsSyning = false;
					isNeedConnect = false;
					closeProgressDiag();
				}
				return;
			}
			// Any message handled while bound, even a stale timeout ignored below, ends the wait
			// for the disconnect path and marks nothing as sent.
			Needresponse = false;
			mIsSend = false;
			switch(msg.what){
			case RESET_OK:
				// One attempt can produce several RESET_OK messages (discovery, each matching
				// reply, disconnect); only the first one shows the dialog.
				if(!isAlreadyReturn){
					isAlreadyReturn = true;
					IsSyning = false;
					isRESETSuccess = true;
					closeProgressDiag();
					// Distance and the reset flag are stored as strings, steps and calories as
					// ints; keep these types when changing them.
					ConfigHelper.setSharePref(ReSetDeviceActivity.this, "setting", "cur_steps_total", 0);
					ConfigHelper.setSharePref(ReSetDeviceActivity.this, "setting", "cur_calories_total", 0);
					ConfigHelper.setSharePref(ReSetDeviceActivity.this, "setting", "cur_dis_total1", "0");
					ConfigHelper.setSharePref(ReSetDeviceActivity.this, "setting", "is_reset_device", "1");
					builder = new AlertDialog.Builder(ReSetDeviceActivity.this); 
					builder.setTitle(R.string.tips); 
					builder.setMessage(R.string.success); 
					builder.setPositiveButton(getString(android.R.string.ok), null); 
					builder.show();
				}
				break;
			case RESET_ERROR:
				// Unlike RESET_OK this case is not guarded by isAlreadyReturn, so it shows its
				// dialog even after a result.
				isAlreadyReturn = true;
				IsSyning = false;
				isRESETSuccess = false;
				closeProgressDiag();
				builder = new AlertDialog.Builder(ReSetDeviceActivity.this); 
				builder.setTitle(R.string.tips); 
				builder.setMessage(R.string.setting_failed); 
				builder.setPositiveButton(getString(android.R.string.ok), null); 
				builder.show();
				break;

			case RESET_TIMEOUT:
				// 只处理本次重置对应的超时消息,且尚未返回结果时才弹出超时对话框
				if(msg.arg1 == Randomcode && !isAlreadyReturn){
					IsSyning = false;
					isNeedConnect = false;
					isRESETSuccess = false;
					closeProgressDiag();
					builder = new AlertDialog.Builder(ReSetDeviceActivity.this); 
					builder.setTitle(R.string.tips); 
					builder.setMessage(R.string.setting_failed); 
					builder.setPositiveButton(getString(android.R.string.ok), null); 
					builder.show();					
				}
				break;

			}
		}	    	
	};
	/**
	 * 关闭同步对话框
	 */
	private void closeProgressDiag() {
		// Skipped once finish() has been called.
		if(mProgressDialog != null && !isFinishing()){
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Undoes bindLeService by unbinding, unregistering the receiver and closing the service, but
	 * only while a binding is recorded, so a second onStop does nothing.
	 */
	public void onStop() {
		if(mIsBind){
			this.unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);
			if(mBluetoothLeService != null ){
				mBluetoothLeService.close();
			}
			mBluetoothLeService = null;
			mIsBind = false;
		}
		super.onStop();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.reset_device_view);    			  //初始化页面布局
		initView();
		// The fixed seed 25 gives the same code sequence each time the screen is created; the
		// codes only need to differ between attempts on one instance.
		rand = new Random(25);
		mDeviceAddress = (String) ConfigHelper.getSharePref(ReSetDeviceActivity.this, "setting", "MAC_KEY", 1);
	}
	/**
	 * The dialog is created once and reused; it can be cancelled with Back, but
	 * setCanceledOnTouchOutside(false) stops a touch outside from dismissing it.
	 */
	private  void ShowProgressDiag(){
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.syndata), true, true);
		}else{
			mProgressDialog.show();
		}
		mProgressDialog.setCanceledOnTouchOutside(false);
	}
	
	private void ReSetDevice(){
		// A second tap during an attempt is ignored; IsSyning is cleared only by a result, an
		// error or a matching timeout.
		if (IsSyning == false) {
			//同步框
			ShowProgressDiag();
			if(mBluetoothLeService != null){
				//连接设置
				mIsSend = false;
				isRESETSuccess = false;
				isNeedConnect = true; //指定为发送时需要连接
				isAlreadyReturn = false;
				// Re-read before each connect so a device bound since onCreate is used.
				mDeviceAddress = (String)ConfigHelper.getSharePref(this, "setting", "MAC_KEY", 1);
				mBluetoothLeService.connect(mDeviceAddress);
				IsSyning = true;
				//产生的随机数
				Randomcode = rand.nextInt(10000);
			}
			//设置超时时间
			Message msg = Message.obtain();
			// Randomcode gets a new value only when the service is bound; the timeout is posted
			// either way and carries the current code so mhander can tell it from older ones.
			msg.arg1 = Randomcode;
			msg.what = RESET_TIMEOUT;
			mhander.sendMessageDelayed(msg, MAXSYNTIME);
		}
	}
	/**
	 * 初始化view
	 */
	private void initView(){	
		final TextView title = (TextView) findViewById(R.id.title);
		String str = getString(R.string.reset_zefit);
		// Sentence-cases the title, e.g. "RESET DEVICE" becomes "Reset device".
		title.setText(str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase());

		btn_reset = (Button)findViewById(R.id.bt_rest);
		top_title_time = (TextView)findViewById(R.id.top_title_time);
		top_title_battery = (TextView)findViewById(R.id.top_title_battery);		
		imageview_pedometer = (ImageView)findViewById(R.id.imageview_pedometer);		
		// Picks the picture by the bound device name; with no bound device the layout's default
		// image stays.
		if(PublicData.BindingPedometer){
			if(PublicData.mBindDeviceName.equals(PublicData.NAME_ZEFIT2)){
				imageview_pedometer.setImageResource(R.drawable.reset_l28w);					
			}else{
				imageview_pedometer.setImageResource(R.drawable.bind_select_image2);	
			}
		}

		btn_reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ReSetDeviceActivity.this);  
				builder.setMessage(R.string.reset_hint);  
				builder.setNegativeButton(getString(android.R.string.no), null); 
				builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final BluetoothManager bluetoothManager =
								(BluetoothManager) ReSetDeviceActivity.this.getSystemService(Context.BLUETOOTH_SERVICE);
						BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
						// getAdapter returns null on hardware without Bluetooth.
						if (mBluetoothAdapter == null) {
							Toast.makeText(ReSetDeviceActivity.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
						}else{
							if (!mBluetoothAdapter.isEnabled()) {
								Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
								// The reset continues in onActivityResult if the user turns
								// Bluetooth on.
								startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
							}else{
								// Needresponse is set to true only on this direct path; the
								// enable-Bluetooth path calls ReSetDevice without it.
								Needresponse  = true;
								ReSetDevice();
							}
						}
					}
				});
				builder.show();
			}
		});	
	}
	
	@Override
	protected void onResume() {		
		super.onResume();	
		bindLeService();
	}

	@Override
	protected void onPause() {
		Needresponse = false;
		super.onPause();
	}

	/**
	 * 返回按钮响应
	 */
	public void btn_return_clicked(View view) {	
		finish();
	}

	@Override
	public void onDestroy() {
		Logger.w(TAG, "onDestroy()-->");		
		super.onDestroy();
	}

	/** 
	 * 处理蓝牙是否开启结果,若开启继续重置
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent Data) {
		// Cancelling the prompt only shows a toast and skips super.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			Toast.makeText(this, R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show(); 
		}else{
			if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
				ReSetDevice();
			}
			super.onActivityResult(requestCode, resultCode, Data);
		}
	}
	//绑定蓝牙广播服务
	public void bindLeService(){
		// Set before binding so onStop knows to undo both the binding and the receiver
		// registration.
		mIsBind = true;
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		// 动态注册广播
		registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
	}
	//蓝牙服务连接
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// Until this runs, ReSetDevice shows the dialog but cannot connect.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};
	//蓝牙广播数据定义
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			Logger.i(TAG,"BroadcastReceiver.action=" + action);
			// mConnected is only recorded here.
			if("cn.l38a.appscomm.pedometer.service.ACTION_GATT_CONNECTED".equals(action)){
				Log.d(TAG, "Connected......................");
				mConnected = true;
			}else if("cn.l38a.appscomm.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)){
				Log.d(TAG, "DisConnected......................");
				mConnected = false;
				// 需要响应且命令已发送时,断开后延迟通知重置成功
				if(mBluetoothLeService != null && Needresponse && mIsSend){			
					// Gives the band one second before RESET_OK; the handler then clears
					// Needresponse and mIsSend, so another disconnect does not post again.
					mhander.sendEmptyMessageDelayed(RESET_OK, 1*1000);			
				}	
			}else if("cn.l38a.appscomm.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)){
				// While the sync service is in auto-sync mode, discovery is left to it and no
				// reset frame is sent.
				if(!SynBlueToothDataService.isInAutoSynMode){
					Log.d(TAG, "DISCOVERD......................");
					// retValue is reset so that the first matching reply in parseBytesArray
					// resends the reset frame once.
					if(isNeedConnect){						
						isNeedConnect = false; //连接成功后发送重置命令
						retValue = 0;
						orderType = 1;
						sendOrderToDevice(orderType);
						mhander.sendEmptyMessageDelayed(RESET_OK, 1*1000); 
					}
				}
			}else if("cn.l38a.appscomm.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)){
				// 获取到的数据
				byte[] bytes = intent.getByteArrayExtra("cn.l38a.appscomm.pedometer.service.EXTRA_DATA");
				Logger.e(TAG, "获取到的数据2：" + NumberUtils.bytes2HexString(bytes));
				parseBytesArray(bytes);
			}
		}
	};
	/**
	 * 解析设备返回的数据
	 * @param bytes	接收到的字节数组
	 */
	private void parseBytesArray(byte[] bytes){
		// Only 6-byte frames with this header and these command bytes count as the device's reply;
		// anything else is ignored.
		if(bytes.length == 6 && (bytes[0] & 0xFF) == 0x6e && bytes[2] == 0x01  && bytes[3] == 0x15){
			if(retValue == 0 && bytes[3] == 0x15) {
				retValue = 1;
				orderType = 1; // 复位
				sendOrderToDevice(orderType);
			} 				
			// Posted for each matching frame; isAlreadyReturn in mhander limits this to one
			// dialog.
			mhander.sendEmptyMessageDelayed(RESET_OK, 1*1000);
		}
	}

	//发送命令到设备
	private void sendOrderToDevice(int orderType){
		// Without a bound service nothing is sent and mIsSend stays false.
		if(mBluetoothLeService == null){
			return;
		}
		Logger.i(TAG, "b================b>>>orderType:" + orderType);
		byte[] bytes = null;
		switch(orderType){
		case 1: // 复位命令
			bytes = new byte[] { (byte) 0x6e, (byte) 0x01, (byte) 0x11, (byte) 0x01, (byte) 0x8f };
			break;
		}
		mBluetoothLeService.sendDataToPedometer(bytes);
		// Marks the command as sent, so a following disconnect can count as success.
		mIsSend = true;
		Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(bytes));
	}
}
