package cn.talrolor.zefit2.mykronoz.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.UUID;

/**
 * 手环蓝牙连接服务: one GATT link to the band, shared by every screen that binds it.
 * Screens hear of it through broadcasts (prefix + ACTION_GATT_CONNECTED, _DISCONNECTED,
 * _SERVICES_DISCOVERED, _TIMEOUT, ACTION_DATA_AVAILABLE with one whole reply in prefix + EXTRA_DATA).
 * Frames go out as `6e 01 CMD ... 8f` (the loader's `80 ...` frames while a firmware update runs),
 * written 20 bytes at a time; replies come back the same way and are joined before they are broadcast.
 */
public class BluetoothLeService extends Service {
	private final static String TAG = "BluetoothLeService";

	public static final String ACTION_PREFIX = "cn.l38a.appscomm.pedometer.service.";

	// The band's own service: one characteristic the app writes frames to, one the band notifies replies on.
	public static final UUID UUID_PEDOMETER_SERVICE = UUID.fromString("1330d74c-1c8b-499e-bbbb-94d158147f7a");
	public static final UUID UUID_PEDOMETER_WRITE = UUID.fromString("1330d74d-1c8b-499e-bbbb-94d158147f7a");
	public static final UUID UUID_PEDOMETER_NOTIFY = UUID.fromString("1330d74e-1c8b-499e-bbbb-94d158147f7a");
	// Client Characteristic Configuration descriptor, which turns notifications on at the band.
	public static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// One write carries at most 20 bytes (the default ATT MTU of 23 less 3).
	private static final int PACKET_SIZE = 20;
	// A frame with no reply after this long gives ACTION_GATT_TIMEOUT (while SendTimeOut is set).
	private static final long REPLY_TIMEOUT = 3000;
	// A connection not made by then is given up, as the phone's stack does (ACTION_GATT_DISCONNECTED).
	private static final long CONNECT_TIMEOUT = 10000;

	// 连接前是否同步时间: when set, the time frame (0x15) is written as soon as the services are found.
	public static boolean NeedSynTime = true;
	// 是否发送超时广播
	public static boolean SendTimeOut = false;
	public static boolean isConnected = false;
	// The device the link is made to, and the last device a link came up with.
	public static BluetoothDevice bluetoothdevice = null;
	public static BluetoothDevice lastpairedble = null;
	public static String mDeviceAddress = null;
	// When the last frame was sent; the push service waits for a quiet link before it syncs.
	public static long lastSendCommandTime = 0;
	// While a firmware update runs the band's loader answers with `80 ...` frames: each
	// notification is then one reply as it comes.
	public static boolean isUpdateFirmware = false;
	// Milliseconds given to the band after its notifications are on, before the screens are told.
	public static int opentime = 1000;

	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	private final String mActionPrefix;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic mWriteCharacteristic;
	private int mConnectionState = STATE_DISCONNECTED;
	private boolean mServicesReady = false;

	private final LinkedList<byte[]> mWriteQueue = new LinkedList<byte[]>();
	private boolean mWriting = false;
	private final ByteArrayOutputStream mReply = new ByteArrayOutputStream();

	private final IBinder mBinder = newBinder();

	public BluetoothLeService() {
		this(ACTION_PREFIX);
	}

	protected BluetoothLeService(String actionPrefix) {
		mActionPrefix = actionPrefix;
	}

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	protected IBinder newBinder() {
		return new LocalBinder();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		real_close();
		super.onDestroy();
	}

	public static IntentFilter makeGattUpdateIntentFilter() {
		return makeGattUpdateIntentFilter(ACTION_PREFIX);
	}

	protected static IntentFilter makeGattUpdateIntentFilter(String prefix) {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(prefix + "ACTION_GATT_CONNECTED");
		intentFilter.addAction(prefix + "ACTION_GATT_DISCONNECTED");
		intentFilter.addAction(prefix + "ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction(prefix + "ACTION_GATT_TIMEOUT");
		intentFilter.addAction(prefix + "ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	private void broadcastUpdate(String action) {
		sendBroadcast(new Intent(mActionPrefix + action));
	}

	private void broadcastData(byte[] data) {
		Intent intent = new Intent(mActionPrefix + "ACTION_DATA_AVAILABLE");
		intent.putExtra(mActionPrefix + "EXTRA_DATA", data);
		sendBroadcast(intent);
	}

	private boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * Connects to the band at this address. When the link to it is already up, the screens are
	 * told again (CONNECTED, then SERVICES_DISCOVERED) so that each can start its own orders.
	 *
	 * @return false when Bluetooth is missing or off, or the address is not valid
	 */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null && !initialize()) {
			return false;
		}
		if (address == null || !BluetoothAdapter.checkBluetoothAddress(address) || !mBluetoothAdapter.isEnabled()) {
			Log.w(TAG, "BluetoothAdapter off or unspecified address: " + address);
			return false;
		}
		if (mBluetoothGatt != null && address.equals(mDeviceAddress) && mConnectionState != STATE_DISCONNECTED) {
			if (mConnectionState == STATE_CONNECTED && mServicesReady) {
				Log.d(TAG, "Already connected to " + address);
				broadcastUpdate("ACTION_GATT_CONNECTED");
				servicesReady(mBluetoothGatt);
			}
			return true;
		}
		if (mBluetoothGatt != null) {
			releaseGatt();
		}
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		Log.d(TAG, "Trying to create a new connection to " + address);
		mConnectionState = STATE_CONNECTING;
		mDeviceAddress = address;
		bluetoothdevice = device;
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		if (mBluetoothGatt == null) {
			mConnectionState = STATE_DISCONNECTED;
			return false;
		}
		mHandler.postDelayed(mConnectTimeoutTask, CONNECT_TIMEOUT);
		return true;
	}

	/**
	 * Drops the link; the screens get ACTION_GATT_DISCONNECTED. The GATT client is kept until the
	 * next connect or real_close.
	 */
	public void close() {
		dropLink(false);
	}

	/**
	 * Drops the link and frees the GATT client.
	 */
	public void real_close() {
		dropLink(true);
	}

	protected void dropLink(boolean release) {
		BluetoothGatt gatt = mBluetoothGatt;
		boolean wasLinked = mConnectionState != STATE_DISCONNECTED;
		mConnectionState = STATE_DISCONNECTED;
		if (gatt != null) {
			gatt.disconnect();
			if (release) {
				releaseGatt();
			}
		}
		if (wasLinked) {
			linkDown();
		}
	}

	private final Runnable mConnectTimeoutTask = new Runnable() {
		@Override
		public void run() {
			if (mConnectionState == STATE_CONNECTING) {
				Log.w(TAG, "no connection to " + mDeviceAddress);
				real_close();
			}
		}
	};

	private void releaseGatt() {
		mHandler.removeCallbacks(mConnectTimeoutTask);
		BluetoothGatt gatt = mBluetoothGatt;
		mBluetoothGatt = null;
		mWriteCharacteristic = null;
		mServicesReady = false;
		if (gatt != null) {
			gatt.close();
		}
	}

	private void linkDown() {
		isConnected = false;
		mServicesReady = false;
		mWriteQueue.clear();
		mWriting = false;
		mReply.reset();
		mHandler.removeCallbacks(mTimeoutTask);
		broadcastUpdate("ACTION_GATT_DISCONNECTED");
	}

	public BluetoothGattService getPedometerGattService() {
		if (mBluetoothGatt == null) {
			return null;
		}
		return mBluetoothGatt.getService(UUID_PEDOMETER_SERVICE);
	}

	/**
	 * Turns notifications of this characteristic on or off, at the phone and (through its CCC
	 * descriptor) at the band.
	 */
	@SuppressWarnings("deprecation")
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt == null || characteristic == null) {
			Log.w(TAG, "BluetoothGatt not initialized");
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CCC);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Sends one frame to the band. Frames are written in order, 20 bytes a write; while
	 * SendTimeOut is set, a frame that gets no reply in time gives ACTION_GATT_TIMEOUT.
	 */
	public void sendDataToPedometer(byte[] data) {
		if (data == null || data.length == 0) {
			return;
		}
		if (mBluetoothGatt == null || mWriteCharacteristic == null || mConnectionState != STATE_CONNECTED) {
			Log.w(TAG, "Not connected, frame dropped");
			return;
		}
		lastSendCommandTime = System.currentTimeMillis();
		for (int i = 0; i < data.length; i += PACKET_SIZE) {
			mWriteQueue.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + PACKET_SIZE)));
		}
		mHandler.removeCallbacks(mTimeoutTask);
		if (SendTimeOut) {
			mHandler.postDelayed(mTimeoutTask, REPLY_TIMEOUT);
		}
		if (!mWriting) {
			writeNext();
		}
	}

	@SuppressWarnings("deprecation")
	private void writeNext() {
		byte[] packet = mWriteQueue.poll();
		if (packet == null || mBluetoothGatt == null || mWriteCharacteristic == null) {
			mWriting = false;
			return;
		}
		mWriting = true;
		mWriteCharacteristic.setValue(packet);
		if (!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)) {
			Log.w(TAG, "write refused: " + Arrays.toString(packet));
			mWriting = false;
			mWriteQueue.clear();
		}
	}

	private final Runnable mTimeoutTask = new Runnable() {
		@Override
		public void run() {
			if (SendTimeOut && mConnectionState == STATE_CONNECTED) {
				Log.w(TAG, "no reply in time");
				mReply.reset();
				broadcastUpdate("ACTION_GATT_TIMEOUT");
			}
		}
	};

	/**
	 * Whether each notification is one whole reply; the update service's link always is.
	 */
	protected boolean repliesComeWhole() {
		return isUpdateFirmware;
	}

	/**
	 * Joins the parts of a reply: a frame that starts with 0x6e is whole when it ends with 0x8f or
	 * its last part is shorter than a full packet.
	 */
	private void onNotified(byte[] part) {
		if (part == null || part.length == 0) {
			return;
		}
		if (repliesComeWhole() || (mReply.size() == 0 && part[0] != 0x6e)) {
			replied(part);
			return;
		}
		mReply.write(part, 0, part.length);
		if (part[part.length - 1] == (byte) 0x8f || part.length < PACKET_SIZE) {
			byte[] reply = mReply.toByteArray();
			mReply.reset();
			replied(reply);
		}
	}

	private void replied(byte[] reply) {
		mHandler.removeCallbacks(mTimeoutTask);
		broadcastData(reply);
	}

	// The screens hear of the discovered services before the band's answer to the time sync.
	private void servicesReady(final BluetoothGatt gatt) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (gatt == mBluetoothGatt && mConnectionState == STATE_CONNECTED) {
					broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED");
					if (NeedSynTime) {
						sendDataToPedometer(timeFrame(Calendar.getInstance()));
					}
				}
			}
		}, opentime);
	}

	// 同步时间: 6e 01 15 year(low, high) month day hour minute second 8f
	private static byte[] timeFrame(Calendar c) {
		int year = c.get(Calendar.YEAR);
		return new byte[] { 0x6e, 0x01, 0x15, (byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
				(byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
				(byte) c.get(Calendar.SECOND), (byte) 0x8f };
	}

	// GATT events come on a binder thread; each is handled on the main thread, in order.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mBluetoothGatt) {
						return;
					}
					if (newState == BluetoothProfile.STATE_CONNECTED && mConnectionState == STATE_CONNECTING) {
						mConnectionState = STATE_CONNECTED;
						mHandler.removeCallbacks(mConnectTimeoutTask);
						isConnected = true;
						lastpairedble = gatt.getDevice();
						Log.i(TAG, "Connected to GATT server, discovering services");
						broadcastUpdate("ACTION_GATT_CONNECTED");
						gatt.discoverServices();
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED && mConnectionState != STATE_DISCONNECTED) {
						Log.i(TAG, "Disconnected from GATT server, status " + status);
						mConnectionState = STATE_DISCONNECTED;
						linkDown();
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mBluetoothGatt || mConnectionState != STATE_CONNECTED) {
						return;
					}
					BluetoothGattService service = gatt.getService(UUID_PEDOMETER_SERVICE);
					if (status != BluetoothGatt.GATT_SUCCESS || service == null
							|| service.getCharacteristic(UUID_PEDOMETER_WRITE) == null
							|| service.getCharacteristic(UUID_PEDOMETER_NOTIFY) == null) {
						Log.w(TAG, "the band's service was not found, status " + status);
						close();
						return;
					}
					mWriteCharacteristic = service.getCharacteristic(UUID_PEDOMETER_WRITE);
					setCharacteristicNotification(service.getCharacteristic(UUID_PEDOMETER_NOTIFY), true);
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mBluetoothGatt || mServicesReady
							|| !UUID_PEDOMETER_NOTIFY.equals(descriptor.getCharacteristic().getUuid())) {
						return;
					}
					mServicesReady = true;
					servicesReady(gatt);
				}
			});
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mBluetoothGatt) {
						return;
					}
					if (status != BluetoothGatt.GATT_SUCCESS) {
						Log.w(TAG, "write failed, status " + status);
						mWriteQueue.clear();
					}
					writeNext();
				}
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			notified(gatt, characteristic, value);
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			notified(gatt, characteristic, characteristic.getValue());
		}

		private void notified(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			if (!UUID_PEDOMETER_NOTIFY.equals(characteristic.getUuid()) || value == null) {
				return;
			}
			final byte[] part = value.clone();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt == mBluetoothGatt) {
						onNotified(part);
					}
				}
			});
		}
	};
}
