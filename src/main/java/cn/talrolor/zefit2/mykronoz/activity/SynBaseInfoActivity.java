/*
 * Pushes the user's profile and display settings to a paired Bluetooth pedometer while a progress
 * dialog is shown, then returns to the caller. onCreate reads sex, height, weight and birth date
 * from the intent, and initView binds BluetoothLeService, registers the GATT broadcast receiver
 * and arms a 10-second close timer. Once services are discovered, the receiver sends the
 * personal-info command. Its success ack triggers the unit and time-format command, whose success
 * ack posts SUCCESS, which sets result code 333 and finishes. A null reply, an error status in
 * either ack, the timer or the back key post FINISH_CLOSE, which finishes without setting a
 * result; the handler is the only place finish() is called.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import apps.utils.ConfigHelper;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PublicData;
import apps.utils.TimeFormatHelper;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.service.BluetoothLeService;
import cn.talrolor.zefit2.mykronoz.service.SynBlueToothDataService;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 类描述：实现基础数据的同步
 *
 */
public class SynBaseInfoActivity extends Activity {

    /**
     * Set true and false by the receiver on GATT connect and disconnect broadcasts.
     */
    private boolean mConnected = false;
    private String time_format;
    /**
     * Display unit from the "unit" extra, default 1; passed as a string to TimeFormatHelper when
     * the unit command is built.
     */
    private int unit;
    private ProgressBar progress_horizontal;// 进度条
    private TextView textview_battery;//电池电量
    private TextView textview_today_steps;//今日步数
    private BluetoothGattService mGattPedometerService;
    private BluetoothLeService mBluetoothLeService;
    private BluetoothGattCharacteristic mGattPedometerCharacteristic_1;
    private BluetoothGattCharacteristic mGattPedometerCharacteristic_2;
    private String mDeviceAddress;
    /**
     * "0" selects byte 0x00 in the personal-info command, any other value 0x01.
     */
    private String sex;
    /**
     * Height in cm and weight in 10 g units; both are range-checked and may be overwritten in
     * getSynPerSonData.
     */
    private int height;
    private int weight;
    private int year;
    private int month;
    private int day;
    /**
     * Chooses the command sendOrderToDevice builds: 1 is personal info, 2 is unit and time format.
     * initView sets it to 1 before the first send.
     */
    private int orderType = 2;
    /**
     * Stays 0 until the first 6-byte 0x6e reply with 0x01 in byte 2 is seen; once it is 1, the
     * generic check in parseBytesArray no longer sends the unit command.
     */
    private int retValue = 0;
    /**
     * Set by bindLeService so onDestroy unbinds and unregisters only what was bound and
     * registered.
     */
    private boolean mIsBind = false;
    private TextView tv_syndata;
    private static final String TAG = "SynBaseInfoActivity";
    /**
     * Handler message codes: SUCCESS and STOPSPLASH finish with RESULT_DATA_LOADED, FINISH_CLOSE
     * finishes without a result.
     */
    private static final int SUCCESS = 1111;
    private static final int FINISH_CLOSE = 1112;
    private static final int STOPSPLASH = 0;
    private static final long SPLASHTIME = 3000;
    /**
     * Result code handed back to the caller when both commands were acknowledged.
     */
    private static final int RESULT_DATA_LOADED = 333;
    /**
     * Delay in ms before the timeout FINISH_CLOSE fires.
     */
    private static final long TIME_PERIOD = 10000;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.syn_data_view);
        // Touching outside the window does not close it; only the handler paths end the activity.
        setFinishOnTouchOutside(false);

        sex = getIntent().getStringExtra("sex");
        String sheight = getIntent().getStringExtra("height");
        // Only an empty string falls back to a default; "170.5" parses and is truncated to 170.
        if ("".equals(sheight)) {
            sheight = "170";
        }
        height = (int) Float.parseFloat(sheight);
        String sweight = getIntent().getStringExtra("weight");
        Log.d(TAG, "<<==sweight11:" + sweight);
        if ("".equals(sweight)) {
            sweight = "75";
        }
        // Weight goes to the device in units of 10 g, so "75" gives 7500 and "72.6" gives 7260.
        weight = (int) (Float.parseFloat(sweight) * 100);
        Log.d(TAG, "<<==sweight22:" + sweight);
        String syear = getIntent().getStringExtra("year");
        if ("".equals(syear)) {
            syear = "1988";
        }
        // Year, month and day must be integer strings here; out-of-range values are corrected
        // later in getSynPerSonData.
        year = Integer.parseInt(syear);
        String smonth = getIntent().getStringExtra("month");
        if ("".equals(smonth)) {
            smonth = "1";
        }
        month = Integer.parseInt(smonth);
        String sday = getIntent().getStringExtra("day");
        if ("".equals(sday)) {
            sday = "1";
        }
        day = Integer.parseInt(sday);
        unit = getIntent().getIntExtra("unit", 1);
        // Used only for logging; SetDisPlayUnit rereads the preference each time it builds its
        // command.
        time_format = (String) ConfigHelper.getSharePref(this, "setting", "time_format_key", 1);
        initView();
    }

    private void initView() {
        textview_battery = (TextView) findViewById(R.id.textview_battery);
        textview_today_steps = (TextView) findViewById(R.id.textview_today_steps);
        tv_syndata = (TextView) findViewById(R.id.tv_syndata);
        progress_horizontal = (ProgressBar) findViewById(R.id.progress_horizontal);
        // Device MAC saved in preferences, passed to connect once the service is bound.
        mDeviceAddress = (String) ConfigHelper.getSharePref(this, "setting", "MAC_KEY", 1);
        Logger.i(TAG, "mac=" + mDeviceAddress);
        // Binding and connecting are asynchronous, so the first command waits for the
        // services-discovered broadcast.
        bindLeService();
        orderType = 1;

//进入超时机制
        Log.d(TAG, ">>>>start:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // Timeout: if no success ack has finished the activity within 10 s, FINISH_CLOSE closes it
        // without a result.
        mHandler.sendEmptyMessageDelayed(FINISH_CLOSE, TIME_PERIOD);
    }

    @Override
    public void onResume() {
        Logger.w(TAG, "onResume()-->");
        super.onResume();

    }

    @Override
    public void onPause() {
        Logger.w(TAG, "onPause()-->");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Logger.w(TAG, "onDestroy()-->");
        // The flag pairs unbind and unregister with bindLeService; close() runs only if the
        // service actually connected.
        if (mIsBind == true) {
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }
            mBluetoothLeService = null;
            mIsBind = false;
        }
        super.onDestroy();

    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // FINISH_CLOSE skips setResult, so the caller receives the default RESULT_CANCELED.
            switch (msg.what) {
                case SUCCESS:
                    Intent intent = new Intent();
                    setResult(RESULT_DATA_LOADED, intent);
                    finish();
                    break;
                case STOPSPLASH:
                    Log.d(TAG, "<<===>>STOPSPLASH");
                    Intent intent2 = new Intent();
                    setResult(RESULT_DATA_LOADED, intent2);
                    finish();
                    break;
                case FINISH_CLOSE:
                    Log.d(TAG, "<<===>>>>>>>FINISH_CLOSE");
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /************************************
     * 提供蓝牙服务
     ************************************/
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast relies on the service being bound in the same process and returning its
            // LocalBinder.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            BluetoothLeService.NeedSynTime = false;
            // The outcome of the connection arrives later as broadcasts to mGattUpdateReceiver.
            mBluetoothLeService.connect(mDeviceAddress);// 连接设备
            Log.i(TAG, "onServiceConnected()-->" + "mBluetoothLeService=" + mBluetoothLeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "<<===>>onServiceDisconnected");
            mBluetoothLeService = null;
        }
    };
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // While auto-sync mode is on, every broadcast is ignored, so this screen sends nothing
            // and ends only by timeout or back key.
            if (SynBlueToothDataService.isInAutoSynMode) {
                Log.d(TAG, "In AutoSynMode.... exit...");
                return;
            }
            Logger.i(TAG, "BroadcastReceiver.action=" + action);


            if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;

            } else if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "<<===>>222222222222222222222222");
                Log.d(TAG, "<<===>>蓝牙断开");
                mConnected = false;

            } else if ("cn.l38a.appscomm.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d(TAG, "<<===>>333");
                Log.d(TAG, "====>>" + "BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED");
                // The first command is sent only after services are discovered. orderType is 1
                // here, so the personal info goes first.
                sendOrderToDevice(orderType);
            } else if ("cn.l38a.appscomm.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
                final byte[] mReceivedDataFromBLEDevice = intent.getByteArrayExtra("cn.l38a.appscomm.pedometer.service.EXTRA_DATA");
                Logger.e(TAG, "获取到的数据：" + NumberUtils.bytes2HexString(mReceivedDataFromBLEDevice));
                parseBytesArray(mReceivedDataFromBLEDevice);
            } else {
                final byte[] mReceivedDataFromBLEDevice = intent.getByteArrayExtra("cn.l38a.appscomm.pedometer.service.EXTRA_DATA");
                Logger.e(TAG, "获取到的数据111：" + NumberUtils.bytes2HexString(mReceivedDataFromBLEDevice));

                parseBytesArray(mReceivedDataFromBLEDevice);
            }

        }

    };

    /***************************************************************
     * 绑定LeService
     ***************************************************************/
    public void bindLeService() {
        mIsBind = true;
        Intent gattServiceIntent = new Intent(SynBaseInfoActivity.this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // Registered before onServiceConnected can run, so broadcasts from the new connection
        // reach this receiver.
        registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());

    }

    private void parseBytesArray(byte[] bs) {
        Log.d(TAG, "<<==>>进入解析数据");
        // A broadcast with no data extra ends the activity.
        if (bs == null) {
            mHandler.sendEmptyMessage(FINISH_CLOSE);
        } else {
            // Any 6-byte reply with 0x6e first and 0x01 third, other than the personal-info ack,
            // sends the unit command once. retValue keeps later replies from resending. The
            // personal-info ack is left to the check below.
            if (bs.length == 6 && bs[0] == 0x6e && bs[2] == 0x01) {
                if (retValue == 0 && bs[3] != 0x0c) {
                    Log.d(TAG, "<<==>>发送设置单位命令");
                    orderType = 2;
                    sendOrderToDevice(orderType);
                }
                retValue = 1;
            }
            // Personal-info ack: byte 3 echoes 0x0c, the command byte at index 2 of
            // getSynPerSonData's buffer, and byte 4 is the status. For the reply 6e 01 01 0c 00 8f
            // the generic check above sends nothing but sets retValue to 1, and this branch sends
            // the unit command.
            if (bs.length == 6 && bs[0] == 0x6e && bs[1] == 0x01 && bs[2] == 0x01 && bs[3] == 0x0c && bs[5] == (byte) 0x8f) {
                //返回成功
                if (bs[4] == 0x00) {
                    Log.d(TAG, "<<==>>设置个人信息操作成功");
                    orderType = 2;
                    sendOrderToDevice(orderType);
                } else {
                    //返回码错误
                    mHandler.sendEmptyMessage(FINISH_CLOSE);
                }
            }
            // Unit ack carries 0x34 in byte 3. It also matches the generic check, but retValue is
            // already 1 there, so nothing is resent. Status 0x00 ends the flow through SUCCESS,
            // any other status through FINISH_CLOSE.
            if (bs.length == 6 && bs[0] == 0x6e && bs[1] == 0x01 && bs[2] == 0x01 && bs[3] == 0x34 && bs[5] == (byte) 0x8f) {
                //返回成功
                if (bs[4] == 0x00) {
                    Log.d(TAG, "<<==>>设置单位操作成功");
                    mHandler.sendEmptyMessage(SUCCESS);
                } else {
                    //返回码错误
                    mHandler.sendEmptyMessage(FINISH_CLOSE);
                }
            }
        }
    }

    /**获取个人运动信息
     * 同步个人基本信息
     * @return : byte[]
     */
    private byte[] getSynPerSonData() {
        //用户信息
        byte[] data = {0x6e, 0x01, 0x0c, 0x00, 0x07, (byte) 0xBA, 0x08, 0x02, (byte) 0xAA, 0x58, 0x1b, (byte) 0x8f};
        // Only bytes 3 to 10 of the 12-byte template are overwritten; the 0x6e start, the 0x0c
        // command byte and the trailing 0x8f stay as given. If anything throws, the partly filled
        // buffer is still returned.
        try {
            Log.d(TAG, "<<==sex:" + sex);
            Log.d(TAG, "<<==height:" + height);
            Log.d(TAG, "<<==weight:" + weight);
            Log.d(TAG, "<<==year:" + year);
            Log.d(TAG, "<<==month:" + month);
            Log.d(TAG, "<<==day:" + day);
            // 性别男0X00 女0X01
            if ("0".equals(sex)) {
                data[3] = 0x00;
            } else {
                data[3] = 0x01;
            }
            // An out-of-range value is replaced and the corrected value is written back to the
            // field, so height 300 becomes 170.
            if (height < 50 || height > 280) {
                //身高有效范围：50-280cm
                height = 170;
            }
            // Weight "500" parses to 50000, which is above 40000, so 7500 is sent instead.
            if (weight < 2000 || weight > 40000) {
                //体重有效范围：20-400kg 单位为10克
                weight = 7500;
            }
            // Only a lower bound is checked for the year.
            if (year < 1900) {
                year = 2014;
            }
            if (month < 1 || month > 12) {
                month = 1;
            }
            if (day < 1 || day > 31) {
                day = 1;
            }
            // Year and weight each take two bytes: element 3 of intToByteArray's result, then
            // element 2.
            data[4] = NumberUtils.intToByteArray(year)[3];
            data[5] = NumberUtils.intToByteArray(year)[2];
            // Month, day and height are cast to one byte each, which keeps their low eight bits.
            data[6] = (byte) month;
            data[7] = (byte) day;
            data[8] = (byte) height;
            data[9] = NumberUtils.intToByteArray(weight)[3];
            data[10] = NumberUtils.intToByteArray(weight)[2];
            Log.d(TAG, NumberUtils.binaryToHexString(data));
        } catch (Exception e) {
            Log.d(TAG, "-----------Exception");
        }

        return data;
    }

    private void getGattServiceAndSendData() {
        mGattPedometerService = mBluetoothLeService.getPedometerGattService();

        Logger.i(TAG, "mGattPedometerService=" + mGattPedometerService + " Ch_1=" + mGattPedometerCharacteristic_1 + " Ch_2="
                + mGattPedometerCharacteristic_2);

        sendOrderToDevice(orderType);
    }

    private void sendOrderToDevice(int orderType) {
        Log.d(TAG, "<<==time_format:" + time_format);
        Log.d(TAG, "<<==unit:" + unit);

        // Without a bound service nothing is sent and no reply will come, which leaves the timeout
        // to close the screen.
        if (mBluetoothLeService != null) {
            byte[] mSendBuffer = null;

            // Switches on the argument, not on the field of the same name.
            switch (orderType) {
                case 1:
                    mSendBuffer = getSynPerSonData();
                    break;
                case 2:
                    //同步单位
                    mSendBuffer = SetDisPlayUnit();
                    break;
                default:
                    break;
            }

            // The device's reply to this write comes back as a broadcast and is handled by
            // parseBytesArray.
            mBluetoothLeService.sendDataToPedometer(mSendBuffer);

            Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(mSendBuffer));
        }
    }

    //设置时间格式与单位
    private byte[] SetDisPlayUnit() {
        int deviceTye = -1;
        // Reads the preference afresh into a local that hides the field; an empty value is treated
        // as "24", which gives code 3.
        String time_format = (String) ConfigHelper.getSharePref(this, "setting", "time_format_key", 1);
        Log.e(TAG, "time_format=" + time_format);
        if ("".equals(time_format)) {
            time_format = "24";
        }
        // A format string not listed here leaves deviceTye at -1, and that value is passed on
        // unchanged.
        if ("12".equals(time_format)) {
            deviceTye = 2;
        } else if ("24".equals(time_format)) {
            deviceTye = 3;
        } else if ("24_d".equals(time_format)) {
            deviceTye = 21;
        } else if ("24_d_b".equals(time_format)) {
            deviceTye = 22;
        } else if ("12_d".equals(time_format)) {
            deviceTye = 24;
        } else if ("12_d_b".equals(time_format)) {
            deviceTye = 23;
        } else if ("12_v".equals(time_format)) {
            deviceTye = 19;
        } else if ("24_v".equals(time_format)) {
            deviceTye = 20;
        } else if ("12_d_b_v".equals(time_format)) {
            deviceTye = 25;
        } else if ("24_d_b_v".equals(time_format)) {
            deviceTye = 32;
        } else if ("24_d_b_h".equals(time_format)) {
            deviceTye = 33;
        } else if ("12_d_b_h".equals(time_format)) {
            deviceTye = 34;
        } else if ("24_b_h_v".equals(time_format)) {
            deviceTye = 35;
        } else if ("12_b_h_v".equals(time_format)) {
            deviceTye = 36;
        }
        // True only when the bound device name equals the ZeFit2 name held in PublicData.
        boolean mIsZeFit2 = PublicData.mBindDeviceName.equals(PublicData.NAME_ZEFIT2);
        // TimeFormatHelper builds the command bytes from the format code, the unit as a string and
        // the device flag.
        byte[] data = TimeFormatHelper.getTimeorderBytes(deviceTye, this, String.valueOf(unit), mIsZeFit2);
        Logger.i(TAG, time_format + "    " + deviceTye + "  now set device Unit : data :" + NumberUtils.binaryToHexString(data));
        return data;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the handler like the timeout, so the activity finishes without a
        // result; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "<<=>>KEYCODE_BACK");
            mHandler.sendEmptyMessage(FINISH_CLOSE);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
