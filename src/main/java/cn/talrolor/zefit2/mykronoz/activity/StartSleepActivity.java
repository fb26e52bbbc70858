/*
 * Runs the sleep-mode screen of a Bluetooth LE device. onCreate binds BluetoothLeService, and once
 * the service's discovery broadcast arrives, sends the start-sleep command. Replies go from the
 * broadcast receiver through parseBytesArray to mhander. mhander closes the progress dialog,
 * records or restores the sleep start time and turns on a two-second timer that shows elapsed
 * hours and minutes. The wake button sends the stop command along the same path; a reply then
 * clears the stored time and finishes after four seconds. Each command also posts a delayed
 * timeout message, and the fields orderType, isAlreadyReturn, isNeedRespond and randomcode decide
 * how that message and each reply are handled.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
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
import java.util.Timer;
import java.util.TimerTask;

public class StartSleepActivity extends Activity{
	private final String TAG = getClass().getName();
	/**
	 * Set true in onCreate and false in onDestroy, so other code can check whether this screen is
	 * open.
	 */
	public static boolean isInSleepMode = false;
	private TextView tv_title;
	private ImageButton btn_left;
	private boolean mIsBind = false;

	// 睡眠时间
	private TextView sleep_hour;// 时间-小时
	private TextView sleep_min;// 时间-分钟

	private long recLen = 0;
	private int orderType = 0;// 0:无命令;1:进入睡眠模式;2:退出睡眠模式;

	// 初始化UI控件
	private AlertDialog.Builder builder = null;//提示对话框

    /**
     * Becomes true only after the device acknowledges the start command; until then the timer
     * ticks do nothing.
     */
    private boolean isNeedAddTime = false;     //标识是否需要增加显示时间
	
	private ProgressDialog mProgressDialog = null;

	
	/**
	 * Wall-clock milliseconds when sleep started; persisted under LAST_SLEEP_TIME_KEY so an
	 * "already in sleep mode" reply can restore it.
	 */
	private long lastSleepTimeStamp = 0;
	
	private  final static long MAXSYNTIME = 15000;         //同步等待时间为15s
	final int SynSleepTIMEOUT = 0x9235;
	final int SynSleepOK = 0x9236;
	final int SynSleepAlreadyIN = 0x9237;
	private Timer timer1 = null;

	/**
	 * Each call draws a new randomcode and tags its timeout message with it, so only the most
	 * recent timeout can act. Example: a first call uses code 17 and a second uses 42; when the
	 * first message arrives, 17 differs from 42 and it is ignored.
	 */
	private void showProressDiag() {
		isAlreadyReturn = false;    //同步已经开始
		
		Message msg = Message.obtain();
		randomcode=rand.nextInt();
		msg.arg1 = randomcode;
		msg.what = SynSleepTIMEOUT;	
		mhander.sendMessageDelayed(msg, MAXSYNTIME);
		
		// The dialog is created once and reused on later calls.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.loading), true, true);

		} else {
			mProgressDialog.show();
		}
		// 点击屏幕不消失
		mProgressDialog.setCanceledOnTouchOutside(false);
	}
	
	private void closeProgressDiag(){
	   if(mProgressDialog!=null&&!this.isFinishing()){
		   mProgressDialog.dismiss();   
	   }
	}

	private boolean isAlreadyReturn = false;       //标识SleepTime命令是否已经返回
	/**
	 * Gates the broadcast receiver; cleared on the first data packet, so later packets are ignored
	 * until the wake button sets it again.
	 */
	private boolean isNeedRespond = true; // 标识是否需要响应数据的接收
	
	  private  Random rand=null;
	 private  int randomcode=0;
	private Handler mhander= null;
	
	
	private void findView() {
		tv_title = (TextView) findViewById(R.id.title);
		btn_left = (ImageButton) findViewById(R.id.btn_left);
		sleep_hour = (TextView) findViewById(R.id.sleep_hour);
		sleep_min = (TextView) findViewById(R.id.sleep_min);
	}

	public void init() {
		tv_title.setText(getString(R.string.sleep));
	}

	public void setListeners() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startsleep_view);
		StartSleepActivity.isInSleepMode = true;
		findView();
		init();
		rand = new Random();
          mhander = new Handler(){
			@Override
			public void handleMessage(Message msg) {
               // After unBindLeService clears mIsBind, pending messages such as a timeout are
               // dropped.
               if(mIsBind) {
			    Log.d(TAG,"msg.what:"+msg.what);
			    switch(msg.what){
				  case SynSleepTIMEOUT:                //同步超时
						Log.d(TAG,"SynSleepTimeout");
						
						
						// Shows the failure dialog only for the latest timeout and only if no
						// reply came back first.
						if(msg.arg1==randomcode&&!isAlreadyReturn){
							closeProgressDiag();
							builder = new AlertDialog.Builder(StartSleepActivity.this);
					
							builder.setTitle(R.string.tips);
							builder.setMessage(R.string.setting_failed);
							builder.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener() {
						
								@Override
								public void onClick(DialogInterface dialog, int which) {	
										
									// A failed start closes the screen, while a failed stop keeps
									// it open so the user can retry.
									if(orderType==1)
									  finish();    //进入睡眠模式失败时关闭界面
				 	
								}
							});														
	 					    builder.show();
	 				    }
	 				  
						break;
				  case SynSleepOK:
					     Log.d(TAG,"startsleepstatus:synokordertype:"+orderType);
					     // Marks the reply as received so the pending timeout message does
					     // nothing.
					     isAlreadyReturn = true;
					     if(orderType==1){
					     closeProgressDiag();
					     isNeedAddTime = true;
					     // The start time is the moment of acknowledgement, stored so a later
					     // launch can resume counting from it.
					     lastSleepTimeStamp = System.currentTimeMillis();
					     //同步时间到本地
					    ConfigHelper.setSharePref(PublicData.appContext2, "setting","LAST_SLEEP_TIME_KEY",lastSleepTimeStamp);
					     
					     }
					     else if(orderType==2){
					    	 
					         closeProgressDiag();
					         // Stored time is reset to 0 so a later "already in" reply falls back
					         // to the current time.
					         ConfigHelper.setSharePref(PublicData.appContext2, "setting","LAST_SLEEP_TIME_KEY",0);
					    	 mhander.postDelayed(new Runnable() {
 									
 									@Override
 									public void run() {
 										finish();    //只有手动结束才关闭界面 		
 									}
 								}, 4*1000);
					    }
						break;
				 case SynSleepAlreadyIN:
						Log.d(TAG,"startsleepstatus:synalreadyinordertype:"+orderType);
						isAlreadyReturn = true;
						  if(orderType==1){
						     closeProgressDiag();
						     isNeedAddTime = true;
						     try{
						     // Type flag 3 reads the stored long; any failure is treated as no
						     // stored time.
						     lastSleepTimeStamp = (Long)ConfigHelper.getSharePref(PublicData.appContext2, "setting","LAST_SLEEP_TIME_KEY",3);
						     }catch(Exception err){
						    	 lastSleepTimeStamp = 0; 
						     }
						     
						     // With no stored start, counting begins now.
						     if(lastSleepTimeStamp<=0){
							     lastSleepTimeStamp = System.currentTimeMillis();
						    	 
						     }
						     
						  }
						  else if(orderType==2){
							  closeProgressDiag();
							  ConfigHelper.setSharePref(PublicData.appContext2, "setting","LAST_SLEEP_TIME_KEY",0);
					    	 mhander.postDelayed(new Runnable() {
 									
 									@Override
 									public void run() {
 										finish();    //只有手动结束才关闭界面 		
 									}
 								}, 4*1000);
					    	 
					      }
						  
						  
						break;
					}				
				}
		
			}
        };
		
		setListeners();
		// 绑定蓝牙服务
		bindLeService();

        // 每2秒刷新一次显示时间
		timer1 = new Timer();
		// Runs on a background timer thread every 2 s after a 2 s delay; views are updated through
		// runOnUiThread.
		timer1.schedule(new TimerTask() {
			public void run() {
				if(isNeedAddTime){
				try{	
				 runOnUiThread(new Runnable() {
					public void run() {
						// Example: 5025 s elapsed gives hours 5025/3600 = 1 and mins 5025/60 % 60
						// = 83 % 60 = 23. Math.abs keeps the value positive if the clock moved
						// back.
						recLen = Math.abs((System.currentTimeMillis()-lastSleepTimeStamp))/1000;   //计算间隔(秒)
						int hours = (int) recLen / 3600;
						int mins = (int) recLen / 60 % 60;

						sleep_hour.setText(hours + "");
						sleep_min.setText(mins + "");
					}
				});
				} catch (Exception e) {

				}
			 }
			}
		}, 2000, 2000);
		
		
		
		//开始睡眠模式后显示进度对话框
		
		showProressDiag();
		
	}

	// 配置服务连接绑
	private void bindLeService() {
	
		// Sets orderType to 1 before binding, so the first services-discovered broadcast sends the
		// start command.
		orderType = 1;
		mIsBind = true;
		Intent gattServiceIntent = new Intent(StartSleepActivity.this,
				BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		registerReceiver(mGattUpdateReceiver,
				BluetoothLeService.makeGattUpdateIntentFilter());
	}

	private void unBindLeService() {
		if (mIsBind) {
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);
			if (mBluetoothLeService != null) {
				mBluetoothLeService.close();
			}
			mBluetoothLeService = null;
			mIsBind = false;

		}
	}

	// 设置连接服务
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			BluetoothLeService.NeedSynTime = false;
			// Reads the saved device address with type flag 1 and connects; the command is sent
			// later from the receiver.
			mDeviceAddress = (String) ConfigHelper.getSharePref(
					StartSleepActivity.this, "setting",
					"MAC_KEY", 1);
			isNeedRespond = true;
			mBluetoothLeService.connect(mDeviceAddress);
			Log.i(TAG, "onServiceConnected()-->mBluetoothLeService="
					+ mBluetoothLeService);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d(TAG, "<<===>>onServiceDisconnected");
			mBluetoothLeService = null;
		}
	};

	private BluetoothLeService mBluetoothLeService;

	private String mDeviceAddress;

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action+"isNeedRepond:"+isNeedRespond);
			// Broadcasts are ignored while the automatic sync service is running or after a reply
			// has already been taken.
			if (isNeedRespond&&!SynBlueToothDataService.isInAutoSynMode) {
				// Connection, timeout and disconnection broadcasts are accepted but need no action
				// here.
				if (
						// 发送设备连接状态广播
						"cn.l38a.appscomm.pedometer.service.ACTION_GATT_CONNECTED".equals(action)
								// 发送连接超时时间广播
								|| "cn.l38a.appscomm.pedometer.service.ACTION_GATT_TIMEOUT"
										.equals(action)
								|| "cn.l38a.appscomm.pedometer.service.ACTION_GATT_DISCONNECTED"
										.equals(action)) {
					
					
				} else if (
				// 广播通知服务已经被匹配
				"cn.l38a.appscomm.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED"
						.equals(action)) {
					// Clears the service's SendTimeOut flag, then sends whichever command
					// orderType holds: start on first connect, stop after the wake button.
					BluetoothLeService.SendTimeOut = false;
					sendOrderToDevice(orderType);
					// 广播展示真正的数据--数据以字节的形式传输
				} else if ("cn.l38a.appscomm.pedometer.service.ACTION_DATA_AVAILABLE"
						.equals(action)) {
					// Cleared before parsing so duplicate data broadcasts are not handled twice.
					isNeedRespond = false;
		
					byte[] data = intent
							.getByteArrayExtra("cn.l38a.appscomm.pedometer.service.EXTRA_DATA");
					Logger.e(TAG, "获取到的数据："
							+ NumberUtils.bytes2HexString(data));
					Log.d(TAG, "<<==data length is " + data.length);
					parseBytesArray(data);
				}
			}else{
				
			  Log.d(TAG,"isNeedRespond ||  SynBlueToothDataService.isInAutoSynMode : True");
			}
		}
	};

	/**
	 * Builds the 8-byte command for the given order; the two commands differ only in their fourth
	 * byte. Nothing is sent while the service is not bound.
	 */
	private void sendOrderToDevice(int isOrder) {
		if (mBluetoothLeService != null) {
			byte[] data = null;
			switch (isOrder) {
			case 1:// 开始睡眠
				data = new byte[] { 0x6e, 0x1, 0x36, 0x20, 0, 0, 0, (byte) 0x8f };
				break;
			case 2:// 结束睡眠
				data = new byte[] { 0x6e, 0x1, 0x36, 0x40, 0, 0, 0, (byte) 0x8f };
				break;
			}

			mBluetoothLeService.sendDataToPedometer(data);
			Logger.w(TAG, "要发送的命令是="+ NumberUtils.bytes2HexString(data));
		}
	}

	/**
	 * Two reply shapes are accepted: a 6-byte reply posts SynSleepOK, and an 8-byte reply whose
	 * third byte is 0x1b posts SynSleepAlreadyIN. Any other packet is ignored, which leaves the
	 * timeout to fire.
	 */
	private void parseBytesArray(byte[] bytes) {
		// 接收到设备发送回的数据
		if (bytes.length == 6 && bytes[0] == 0x6e && bytes[1] == 0x01
				&& bytes[3] == 0x36 && bytes[5] == (byte) 0x8f) {
			mhander.sendEmptyMessage(SynSleepOK);

			Log.d(TAG, "set sucessful");

		}else if (bytes.length == 8 && bytes[0] == 0x6e && bytes[1] == 0x01
				&& bytes[2] == 0x1b&& bytes[7] == (byte) 0x8f) {
			Log.d(TAG, "set sucessful,already in sleep Mode");
			mhander.sendEmptyMessage(SynSleepAlreadyIN);
		}
	}

	@Override
	protected void onDestroy() {
		StartSleepActivity.isInSleepMode = false;
		super.onDestroy();
		// Stops the elapsed-time timer and blocks further replies before the receiver is
		// unregistered and the service released.
		timer1.cancel();
		timer1=null;
		isNeedRespond = false;
		unBindLeService();
	}

	public void btn_return_clicked(View view) {
		finish();
	}

	/**
	 * Shows the dialog first so the timeout starts, then sets orderType to 2 for whichever path
	 * sends the stop command.
	 */
	public void btn_awake_clicked(View view) {
		showProressDiag();
		System.out.println("onclick awake btn");
		orderType = 2;
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			// Duration 0 is Toast.LENGTH_SHORT.
			Toast.makeText(StartSleepActivity.this,
					R.string.error_bluetooth_not_supported, 0).show();
		} else if (!mBluetoothAdapter.isEnabled()) {
			// Only asks the user to turn Bluetooth on; no command is sent, so the timeout dialog
			// appears unless a reply arrives.
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivity(enableBtIntent);
		} else if (BluetoothLeService.isConnected) {
			isNeedRespond = true;
			sendOrderToDevice(orderType);
		} else {
			// Not connected: reconnects, and the stop command is sent when the services-discovered
			// broadcast arrives.
			isNeedRespond = true;
			mDeviceAddress = (String) ConfigHelper.getSharePref(
					StartSleepActivity.this, "setting", "MAC_KEY",
					1);
			mBluetoothLeService.connect(mDeviceAddress);
		}
	}

	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {

		}

	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen and reports the key as not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
