/*
 * Background service that, while the ALWAYS_ON_KEY preference is on, checks once a minute on the
 * main thread whether a sync can run and, if so, opens SynDataActivity2 with the stored device
 * MAC. One Handler and Runnable pair drives the loop: onCreate posts the first round, each round
 * posts the next, and onDestroy removes any pending one. Problems are reported only by Toast.
 * onBind throws, so the service can be started but not bound.
 */
package cn.talrolor.zefit2.mykronoz.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.PublicData;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.activity.SynDataActivity2;

public class AutoSyncService extends Service{
    BluetoothManager bluetoothManager;
    BluetoothAdapter mBluetoothAdapter;
    HttpUtil httpUtil = new HttpUtil(PublicData.appContext2);
    /**
     * The no-argument Handler uses the Looper of the thread that creates the service, which is the
     * main thread, so each round runs there and can show Toasts.
     */
    private final Handler handler = new Handler();
    private final Runnable autoSycnRunnable = new Runnable() {
        @Override
        public void run() {
            autoSycn();
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        bluetoothManager = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);

        // 获取蓝牙适配器，设备不支持蓝牙时为 null
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Auto-sync runs only when the ALWAYS_ON_KEY setting is true.
        boolean isAwaysOn = (boolean)ConfigHelper.getSharePref(PublicData.appContext2, "setting", "ALWAYS_ON_KEY", 4);
        if (isAwaysOn) {
            // 1000 * 60 = 60000 ms, so the first round runs one minute after creation.
            handler.postDelayed(autoSycnRunnable, 1000 * 60);
        }

    }

    @Override
    public void onDestroy() {
        // Removing the pending round first keeps the loop from firing on a destroyed service.
        handler.removeCallbacks(autoSycnRunnable);
        super.onDestroy();
    }

    // Runs a minute after it is posted, starts a sync and posts the next round; stops without network.
    private void autoSycn(){
            // Without a Bluetooth adapter the round shows an error and posts no further round, so
            // the loop ends for good.
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            } else {

                if (!httpUtil.isNetworkConnected()) {
                    Toast.makeText(this, PublicData.appContext2.getString(R.string.NetWorkError), Toast.LENGTH_LONG).show();
                    return;
                }
                // Refreshes the shared binding flag each round, so other code reading it sees the
                // latest value.
                PublicData.BindingPedometer = PublicData.isBindingPedometer(this, 1);

                if (PublicData.BindingPedometer) {
                    if (!mBluetoothAdapter.isEnabled()) {
                        Toast.makeText(this, "蓝牙不可用", Toast.LENGTH_LONG).show();
                    } else {
                        String mDeviceAddress = (String) ConfigHelper.getSharePref(PublicData.appContext2, "setting", "MAC_KEY", 1);
                        Intent mIntent = new Intent(this, SynDataActivity2.class);
                        mIntent.putExtra("mac", mDeviceAddress);
                        // A Service context has no task for the new activity to join, so Android
                        // requires FLAG_ACTIVITY_NEW_TASK here.
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mIntent);
                    }
                } else {
                    Toast.makeText(this, "未绑定设备", Toast.LENGTH_LONG).show();
                }
                // The next round is posted whether or not this round started a sync.
                handler.postDelayed(autoSycnRunnable, 1000 * 60);
            }
    }
}
