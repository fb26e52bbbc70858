package cn.talrolor.zefit2.mykronoz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;
import band.BandStandIn;
import cloudserver.CloudServer;
import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.Rig;
import cn.talrolor.zefit2.mykronoz.service.BluetoothLeService;
import cn.talrolor.zefit2.mykronoz.service.UpdateFirmwareService;

@RunWith(RobolectricTestRunner.class)
public class UpdateFirmwareActivityTest {
	/** Data records in the app's L38A_Project hex file: one loader packet each. */
	private static final int PACKETS = 8;
	private final Context app = RuntimeEnvironment.getApplication();
	private CloudServer server;
	private BandStandIn band;
	private ActivityController<MainActivity> settingsPage;
	private long longestStep;

	@Before
	public void setUp() throws Exception {
		server = Rig.server();
		File hex = File.createTempFile("firmware", ".hex");
		hex.deleteOnExit();
		try (InputStream in = app.getAssets().open("L38A_Project")) {
			Files.copy(in, hex.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		server.setFirmware("L38A0000", "1.05", hex);
		band = Rig.band("L38A#0001A2B3", "C0:FF:EE:00:06:04", true);
	}

	@After
	public void tearDown() throws InterruptedException {
		if (settingsPage != null) {
			settingsPage.destroy(); // stops the page's timers, which would reconnect the next test's band
		}
		DeviceSearchingActivityTest.requestThreadsEnd();
		server.stop();
		BluetoothLeService.NeedSynTime = true;
		BluetoothLeService.opentime = 1000; // UpdateFirmwareActivity leaves it at 300
	}

	/** Opens Settings > Update; tearDown closes it. */
	private MainActivity openSettingsUpdatePage() {
		Intent intent = new Intent(app, MainActivity.class).putExtra("dateType", "settings_update_item_key");
		settingsPage = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return settingsPage.get();
	}

	/** Lets the worker threads go on, then runs the main looper for time; keeps the longest real time it took. */
	private void step(Duration time) throws InterruptedException {
		Thread.sleep(10);
		long start = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(time);
		longestStep = Math.max(longestStep, System.currentTimeMillis() - start);
	}

	/** Runs the download (a worker thread) and the loader exchange until the screen shows a result. */
	private void updateUntilDone(Activity screen) throws InterruptedException {
		View success = screen.findViewById(R.id.layout_update_success), failed = screen.findViewById(R.id.layout_update_faild);
		for (int i = 0; i < 600 && success.getVisibility() != View.VISIBLE && failed.getVisibility() != View.VISIBLE; i++) {
			step(Duration.ofMillis(20));
		}
	}

	private void serveFirmware(String lines) throws Exception {
		File hex = File.createTempFile("firmware", ".hex");
		hex.deleteOnExit();
		Files.write(hex.toPath(), lines.getBytes("US-ASCII"));
		server.setFirmware("L38A0000", "1.05", hex);
	}

	@Test
	public void helpsUpdateScreenLoadsTheNewFirmwareIntoTheBand() throws Exception {
		// The firmware is read (after the download, a worker thread) before the band link is reported
		// ready; the band's time ack then comes after the loader was started.
		UpdateFirmwareActivity screen = Robolectric.buildActivity(UpdateFirmwareActivity.class).setup().get();
		ProgressBar progress = screen.findViewById(R.id.pb_update_progress);
		for (int i = 0; i < 500 && progress.getMax() != PACKETS + 1; i++) {
			step(Duration.ZERO);
		}
		updateUntilDone(screen);
		// the loader is started, and later erased, without holding the main thread
		assertTrue(longestStep < 2000);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_update_success).getVisibility());
		assertEquals(PACKETS, band.getFirmwarePackets());
		assertFalse(band.isInLoader());
	}

	@Test
	public void settingsUpdatePageLoadsTheNewFirmwareIntoTheBand() throws Exception {
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", "00L38A000000A2B3C4D5");
		ConfigHelper.setSharePref(app, "setting", "DEVICE_NAME", PublicData.NAME_ZEFIT2PULSE);
		MainActivity screen = openSettingsUpdatePage();
		updateUntilDone(screen);
		assertTrue(longestStep < 2000);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_update_success).getVisibility());
		assertEquals(PACKETS, band.getFirmwarePackets());
		assertFalse(band.isInLoader());
		// the server's 1.05 is now the band's version, as Help reads it
		assertEquals(1, ConfigHelper.getSharePref(app, "setting", "CURRENT_VER_MAJOR_ITEM", 2));
		assertEquals(5, ConfigHelper.getSharePref(app, "setting", "CURRENT_VER_MINOR_ITEM", 2));
		// its "?" names the bound band
		screen.findViewById(R.id.iv_help).performClick();
		UpdateFirmware info = Robolectric.buildActivity(UpdateFirmware.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		assertEquals("A firmware update is available for your ZeFit² Pulse.",
				((TextView) info.findViewById(R.id.update_title1)).getText().toString());
	}

	@Test
	public void settingsUpdatePageFailsWhenTheBandGoesBeforeTheFirstPacket() throws Exception {
		// the band goes away as soon as the page has started its loader
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				band.setAcceptConnections(false);
				band.dropLink();
			}
		}, new IntentFilter(UpdateFirmwareService.ACTION_PREFIX + "ACTION_GATT_SERVICES_DISCOVERED"));
		MainActivity screen = openSettingsUpdatePage();
		updateUntilDone(screen);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_update_faild).getVisibility());
		assertEquals(0, band.getFirmwarePackets());
	}

	@Test
	public void settingsUpdatePageDoesNotEraseTheBandAgainWhenAPacketIsRefused() throws Exception {
		// after the band has taken three packets, it also refuses one (80 1f 01)
		app.registerReceiver(new BroadcastReceiver() {
			private int acks;

			@Override
			public void onReceive(Context context, Intent intent) {
				byte[] reply = intent.getByteArrayExtra(UpdateFirmwareService.ACTION_PREFIX + "EXTRA_DATA");
				if (Arrays.equals(new byte[] { (byte) 0x80, 0x1f, 0x00 }, reply) && ++acks == 4) {
					context.sendBroadcast(new Intent(intent.getAction()).putExtra(UpdateFirmwareService.ACTION_PREFIX + "EXTRA_DATA",
							new byte[] { (byte) 0x80, 0x1f, 0x01 }));
				}
			}
		}, new IntentFilter(UpdateFirmwareService.ACTION_PREFIX + "ACTION_DATA_AVAILABLE"));
		MainActivity screen = openSettingsUpdatePage();
		updateUntilDone(screen);
		// once packets are sent, no erase follows
		boolean sending = false;
		for (byte[] f : band.getFramesWritten()) {
			sending |= f.length > 2 && f[0] == (byte) 0x80 && f[2] == 0x10;
			assertFalse(sending && f[0] == (byte) 0x80 && f[2] == 0x15);
		}
		assertTrue(sending);
	}

	@Test
	public void aMalformedFirmwareFileFailsTheUpdateOnBothScreens() throws Exception {
		serveFirmware(":020000040000FA\n:1000\n");
		ActivityController<UpdateFirmwareActivity> helps = Robolectric.buildActivity(UpdateFirmwareActivity.class).setup();
		updateUntilDone(helps.get());
		assertEquals(View.VISIBLE, helps.get().findViewById(R.id.layout_update_faild).getVisibility());
		helps.destroy();

		MainActivity settings = openSettingsUpdatePage();
		updateUntilDone(settings);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_update_faild).getVisibility());
		assertEquals(0, band.getFirmwarePackets());
	}
}
