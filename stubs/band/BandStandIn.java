package band;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apps.utils.CRC16;
import cn.talrolor.zefit2.mykronoz.service.BluetoothLeService;

/**
 * A stand-in for the fitness band, a device that can't be had here. It plays the band's end of
 * the link on Robolectric's Bluetooth shadows: it shows up in LE scans under its name, accepts a
 * GATT connection, offers the band's service (the UUIDs of BluetoothLeService) and answers each
 * frame the app writes: acks, firmware version, device number, battery, today's totals, and the
 * firmware loader's replies. Its values are the ones a run sets; what the app writes is kept.
 * Replies go out as notifications of at most 20 bytes, on the main looper.
 */
public class BandStandIn {
	private static final int PACKET_SIZE = 20;

	private final String name;
	private final String address;
	private final BluetoothDevice device;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private boolean accepting = true;
	private int versionMajor = 1;
	private int versionMinor = 0;
	private String deviceNumber = "";
	private int batteryPercent = 100;
	private int steps, calories, energy, goalEnergy;

	private boolean inLoader = false;
	private int firmwarePackets = 0;
	private final List<byte[]> framesWritten = new ArrayList<byte[]>();
	private Link link;

	/**
	 * A band called name (as it shows in scans) at this Bluetooth address.
	 */
	public BandStandIn(String name, String address) {
		this.name = name;
		this.address = address;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		ShadowBluetoothDevice shadow = Shadow.extract(device);
		shadow.setName(name);
		shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt gatt) {
				accept(gatt);
			}
		});
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public String getAddress() {
		return address;
	}

	public void setFirmwareVersion(int major, int minor) {
		versionMajor = major;
		versionMinor = minor;
	}

	/** The device number (D/N), 20 ASCII characters. */
	public void setDeviceNumber(String dn) {
		if (dn.length() != 20) {
			throw new IllegalArgumentException("a device number has 20 characters: " + dn);
		}
		deviceNumber = dn;
	}

	public void setBattery(int percent) {
		batteryPercent = percent;
	}

	/** Today's totals as the band counts them. */
	public void setTotals(int steps, int calories, int energy, int goalEnergy) {
		this.steps = steps;
		this.calories = calories;
		this.energy = energy;
		this.goalEnergy = goalEnergy;
	}

	/** Whether the band takes connections (off or out of range: it doesn't). */
	public void setAcceptConnections(boolean accept) {
		accepting = accept;
	}

	/** Every whole frame the app wrote, in order. */
	public List<byte[]> getFramesWritten() {
		return framesWritten;
	}

	/** The last frame written with this command byte, or null. */
	public byte[] getLastFrame(int cmd) {
		for (int i = framesWritten.size() - 1; i >= 0; i--) {
			byte[] f = framesWritten.get(i);
			if (f.length > 2 && (f[0] == 0x6e || f[0] == (byte) 0x80) && (f[2] & 0xff) == cmd) {
				return f;
			}
		}
		return null;
	}

	public boolean isInLoader() {
		return inLoader;
	}

	/** Firmware packets taken since the last erase. */
	public int getFirmwarePackets() {
		return firmwarePackets;
	}

	/** Whether a link is up and its notifications are on. */
	public boolean isNotifying() {
		return link != null && link.notifying;
	}

	/** Sends one advertisement to every LE scan running now. */
	public void advertise() {
		ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
		byte[] nameBytes = name.getBytes(Charset.forName("UTF-8"));
		byte[] record = new byte[nameBytes.length + 2];
		record[0] = (byte) (nameBytes.length + 1);
		record[1] = 0x09; // complete local name
		System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
				adapter.getLeScanCallbacks())) {
			callback.onLeScan(device, -60, record);
		}
	}

	/** The band drops the link (it went out of range). */
	public void dropLink() {
		if (link != null) {
			ShadowBluetoothGatt shadow = Shadow.extract(link.gatt);
			link = null;
			shadow.notifyDisconnection(address);
		}
	}

	private void accept(final BluetoothGatt gatt) {
		if (!accepting) {
			return;
		}
		final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
		BluetoothGattService service = new BluetoothGattService(BluetoothLeService.UUID_PEDOMETER_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BluetoothLeService.UUID_PEDOMETER_WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothLeService.UUID_PEDOMETER_NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.UUID_CCC,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		link = new Link(gatt, shadow.getGattCallback(), notify);
		shadow.setGattCallback(link);
		handler.post(new Runnable() {
			@Override
			public void run() {
				shadow.notifyConnection(address);
			}
		});
	}

	/** The band's end of one GATT link: passes the stack's events on to the app and reads its writes. */
	private class Link extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		final BluetoothGattCharacteristic notify;
		final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
		boolean notifying = false;

		Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
			this.gatt = gatt;
			this.app = app;
			this.notify = notify;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothGatt.STATE_DISCONNECTED) {
				notifying = false;
				incoming.reset();
			}
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			if (descriptor.getCharacteristic() == notify) {
				notifying = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());
			}
			app.onDescriptorWrite(g, descriptor, status);
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			if (BluetoothLeService.UUID_PEDOMETER_WRITE.equals(characteristic.getUuid())) {
				written(characteristic.getValue());
			}
			app.onCharacteristicWrite(g, characteristic, status);
		}

		/** Joins the parts of a frame: a loader frame by its length byte, a 6e frame by its 8f end. */
		private void written(byte[] part) {
			incoming.write(part, 0, part.length);
			byte[] f = incoming.toByteArray();
			boolean whole;
			if (f[0] == (byte) 0x80) {
				whole = f.length >= 2 && f.length >= (f[1] & 0xff) + 4;
			} else {
				whole = part.length < PACKET_SIZE || f[f.length - 1] == (byte) 0x8f;
			}
			if (whole) {
				incoming.reset();
				framesWritten.add(f);
				for (byte[] reply : answer(f)) {
					send(reply);
				}
			}
		}

		@SuppressWarnings("deprecation")
		private void send(final byte[] reply) {
			for (int i = 0; i < reply.length; i += PACKET_SIZE) {
				final byte[] part = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + PACKET_SIZE));
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (link == Link.this && notifying) {
							notify.setValue(part);
							app.onCharacteristicChanged(gatt, notify, part);
						}
					}
				});
			}
		}
	}

	private List<byte[]> answer(byte[] f) {
		List<byte[]> replies = new ArrayList<byte[]>();
		if (f[0] == (byte) 0x80) {
			replies.add(loader(f));
			return replies;
		}
		if (f[0] != 0x6e || f.length < 4 || f[f.length - 1] != (byte) 0x8f) {
			return replies;
		}
		int cmd = f[2] & 0xff;
		switch (cmd) {
		case 0x03: // firmware version
			replies.add(new byte[] { 0x6e, 0x01, 0x09, (byte) versionMajor, (byte) versionMinor, (byte) 0x8f });
			break;
		case 0x04: // device number
			byte[] dn = new byte[24];
			dn[0] = 0x6e;
			dn[1] = 0x01;
			dn[2] = 0x04;
			System.arraycopy(deviceNumber.getBytes(Charset.forName("US-ASCII")), 0, dn, 3, deviceNumber.length());
			dn[23] = (byte) 0x8f;
			replies.add(dn);
			break;
		case 0x0f: // battery (in fifths of a percent), then today's totals
			replies.add(new byte[] { 0x6e, 0x01, 0x00, (byte) (batteryPercent / 5), (byte) 0x8f });
			byte[] totals = new byte[20];
			totals[0] = 0x6e;
			totals[1] = 0x01;
			totals[2] = 0x0f;
			putInt(totals, 3, energy);
			putInt(totals, 7, calories);
			putInt(totals, 11, steps);
			putInt(totals, 15, goalEnergy);
			totals[19] = (byte) 0x8f;
			replies.add(totals);
			break;
		case 0xee: // restart into the loader: no reply
			inLoader = true;
			break;
		default: // a setting (time, personal data, goals, ...): kept in framesWritten, acknowledged
			replies.add(new byte[] { 0x6e, 0x01, 0x01, f[2], 0x00, (byte) 0x8f });
			break;
		}
		return replies;
	}

	/** The loader: 80 LEN ORDER ... CRC(low, high), CRC16 over ORDER ... */
	private byte[] loader(byte[] f) {
		int n = f.length;
		int crc = (f[n - 2] & 0xff) | (f[n - 1] & 0xff) << 8;
		if (!inLoader || n < 5 || CRC16.getCRC(Arrays.copyOfRange(f, 2, n - 2)) != crc) {
			return new byte[] { (byte) 0x80, 0x1f, 0x01 };
		}
		switch (f[2]) {
		case 0x15: // erase
			firmwarePackets = 0;
			return new byte[] { (byte) 0x80, 0x1f, 0x00 };
		case 0x10: // one packet of the image
			firmwarePackets++;
			return new byte[] { (byte) 0x80, 0x1f, 0x00 };
		case 0x20: // packets taken
			byte[] count = new byte[6];
			count[0] = (byte) 0x80;
			count[1] = 0x20;
			putInt(count, 2, firmwarePackets);
			return count;
		case 0x1c: // start the new firmware
			inLoader = false;
			return new byte[] { (byte) 0x80, (byte) 0xff };
		default:
			return new byte[] { (byte) 0x80, 0x1f, 0x01 };
		}
	}

	// Least significant byte first.
	private static void putInt(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
		b[at + 2] = (byte) (v >> 16);
		b[at + 3] = (byte) (v >> 24);
	}
}
