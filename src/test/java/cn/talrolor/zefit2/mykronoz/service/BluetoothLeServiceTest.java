/*
 * Exercises BluetoothLeService and UpdateFirmwareService against a BandStandIn device at a fixed
 * MAC, all on Robolectric's main looper: connecting, service discovery, writing frames and the
 * broadcasts each service sends back. A receiver registered with the service's own intent filter
 * records every broadcast in heard, and idle() advances simulated time so callbacks and timers
 * run. The service keeps its connection flags and options in static fields, so setUp sets
 * NeedSynTime and SendTimeOut to false each time and tests switch them on only where needed.
 */
package cn.talrolor.zefit2.mykronoz.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import band.BandStandIn;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
	/**
	 * Action and extra prefix of BluetoothLeService broadcasts; actions() cuts it off so
	 * assertions compare short names.
	 */
	private static final String P = "cn.l38a.appscomm.pedometer.service.";
	private static final String MAC = "C0:FF:EE:00:00:01";

	private final List<Intent> heard = new ArrayList<Intent>();
	private BandStandIn band;
	private BluetoothLeService service;

	@Before
	public void setUp() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		band = new BandStandIn("BAND#0001A2B3", MAC);
		// Registered before the service starts, so no broadcast from connect onward is missed.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, BluetoothLeService.makeGattUpdateIntentFilter());
		service = Robolectric.setupService(BluetoothLeService.class);
		BluetoothLeService.NeedSynTime = false;
		BluetoothLeService.SendTimeOut = false;
	}

	/**
	 * Runs the main looper through the given seconds of simulated time, firing any posted
	 * callbacks and delayed timers due in that span.
	 */
	private void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private List<String> actions() {
		List<String> a = new ArrayList<String>();
		for (Intent i : heard) {
			// Cuts the prefix by length alone, so only actions that begin with P read correctly.
			a.add(i.getAction().substring(P.length()));
		}
		return a;
	}

	@Test
	public void connectsFindsTheServiceAndBroadcastsEachReplyWhole() {
		band.setDeviceNumber("L28A0123456789ABCDEF");
		// connect only starts the link; CONNECTED and then SERVICES_DISCOVERED arrive within two
		// seconds of looper time, and the static isConnected and lastpairedble are set by then.
		assertTrue(service.connect(MAC));
		idle(2);
		assertEquals(Arrays.asList("ACTION_GATT_CONNECTED", "ACTION_GATT_SERVICES_DISCOVERED"), actions());
		assertTrue(BluetoothLeService.isConnected);
		assertEquals(band.getDevice(), BluetoothLeService.lastpairedble);
		assertNotNull(service.getPedometerGattService());
		assertTrue(band.isNotifying());

		// The 24-byte device number comes in two notifications and goes out as one reply.
		byte[] askDn = { 0x6e, 0x01, 0x04, 0x01, (byte) 0x8f };
		service.sendDataToPedometer(askDn);
		idle(1);
		assertArrayEquals(askDn, band.getLastFrame(0x04));
		Intent data = heard.get(heard.size() - 1);
		assertEquals(P + "ACTION_DATA_AVAILABLE", data.getAction());
		// The reply is 24 bytes, with the 20-character device number set on the band at offsets 3
		// to 22, so both notifications have been joined before the single broadcast.
		byte[] reply = data.getByteArrayExtra(P + "EXTRA_DATA");
		assertEquals(24, reply.length);
		assertEquals("L28A0123456789ABCDEF", new String(reply, 3, 20));

		// With NeedSynTime the time frame goes first on a new connect, once the screens have heard of
		// the services; close() ends in DISCONNECTED.
		service.close();
		idle(1);
		assertEquals(P + "ACTION_GATT_DISCONNECTED", heard.get(heard.size() - 1).getAction());
		assertFalse(BluetoothLeService.isConnected);
		BluetoothLeService.NeedSynTime = true;
		service.connect(MAC);
		idle(2);
		// Index 1 is read because askDn, written on the first connection, came before; the first
		// frame of the new link has 0x15 as its third byte.
		assertEquals(0x15, band.getFramesWritten().get(1)[2]);
		// SERVICES_DISCOVERED is second to last and the 0x15 reply last, so the screens hear of
		// the services before the time frame's answer.
		assertEquals(P + "ACTION_GATT_SERVICES_DISCOVERED", heard.get(heard.size() - 2).getAction());
		assertEquals(0x15, heard.get(heard.size() - 1).getByteArrayExtra(P + "EXTRA_DATA")[3]);
	}

	@Test
	public void aFrameWithNoReplyEndsInTimeout() {
		service.connect(MAC);
		idle(2);
		// Timeouts are enabled only after connecting, and apply to the frames sent below.
		BluetoothLeService.SendTimeOut = true;
		// A frame that is answered in time gives no timeout.
		service.sendDataToPedometer(new byte[] { 0x6e, 0x01, 0x03, 0x03, (byte) 0x8f });
		// Five seconds give the band time to answer, so no TIMEOUT may appear.
		idle(5);
		assertFalse(actions().contains("ACTION_GATT_TIMEOUT"));
		// The reset frame restarts the band into its loader, which answers nothing.
		service.sendDataToPedometer(new byte[] { 0x6e, 0x01, (byte) 0xee, 0x01, (byte) 0x8f });
		idle(5);
		assertTrue(band.isInLoader());
		// The band stays silent in its loader, so after five seconds the last broadcast is
		// TIMEOUT.
		assertEquals("ACTION_GATT_TIMEOUT", actions().get(actions().size() - 1));
	}

	@Test
	public void theUpdateServiceTellsUnderItsOwnNamesAndPassesLoaderRepliesAsTheyCome() {
		// A separate list for the update service, whose broadcasts use the
		// cn.appscomm.pedometer.update. prefix rather than P.
		final List<Intent> update = new ArrayList<Intent>();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				update.add(intent);
			}
		}, UpdateFirmwareService.makeGattUpdateIntentFilter());
		UpdateFirmwareService updater = Robolectric.setupService(UpdateFirmwareService.class);
		updater.connect(MAC);
		idle(2);
		// Discovery is the second broadcast the updater sends after connect.
		assertEquals("cn.appscomm.pedometer.update.ACTION_GATT_SERVICES_DISCOVERED", update.get(1).getAction());
		updater.sendDataToPedometer(new byte[] { 0x6e, 0x01, (byte) 0xee, 0x01, (byte) 0x8f });
		// After the reset frame the band is in its loader, and the reply to this frame is passed
		// on byte for byte in the updater's EXTRA_DATA.
		updater.sendDataToPedometer(new byte[] { (byte) 0x80, 0x01, 0x15, 0x64, (byte) 0xa3 }); // erase
		idle(1);
		Intent erased = update.get(update.size() - 1);
		assertArrayEquals(new byte[] { (byte) 0x80, 0x1f, 0x00 },
				erased.getByteArrayExtra("cn.appscomm.pedometer.update.EXTRA_DATA"));
		// Nothing from the updater matches the BluetoothLeService filter, so heard stays empty for
		// the whole test.
		assertTrue(heard.isEmpty());
		// disconnect ends in the updater's own DISCONNECTED broadcast.
		updater.disconnect();
		idle(1);
		assertEquals("cn.appscomm.pedometer.update.ACTION_GATT_DISCONNECTED", update.get(update.size() - 1).getAction());
	}
}
