package cn.talrolor.zefit2.mykronoz.service;

import android.content.IntentFilter;
import android.os.IBinder;

/**
 * 固件升级蓝牙服务: the band link of BluetoothLeService, told under cn.appscomm.pedometer.update.*
 * to the update screen alone. Its replies are the loader's, one whole reply to a notification.
 */
public class UpdateFirmwareService extends BluetoothLeService {

	public static final String ACTION_PREFIX = "cn.appscomm.pedometer.update.";

	public UpdateFirmwareService() {
		super(ACTION_PREFIX);
	}

	public class LocalBinder extends BluetoothLeService.LocalBinder {
		@Override
		public UpdateFirmwareService getService() {
			return UpdateFirmwareService.this;
		}
	}

	@Override
	protected IBinder newBinder() {
		return new LocalBinder();
	}

	public static IntentFilter makeGattUpdateIntentFilter() {
		return makeGattUpdateIntentFilter(ACTION_PREFIX);
	}

	@Override
	protected boolean repliesComeWhole() {
		return true;
	}

	/**
	 * Drops the link (ACTION_GATT_DISCONNECTED follows); connect() makes it again.
	 */
	public void disconnect() {
		dropLink(false);
	}

	/**
	 * Frees the link once the update is over.
	 */
	@Override
	public void close() {
		dropLink(true);
	}
}
