package cn.talrolor.zefit2.mykronoz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		DeviceSearchingActivityTest.requestThreadsEnd();
		server.stop();
		BluetoothLeService.NeedSynTime = true;
		BluetoothLeService.opentime = 1000; // UpdateFirmwareActivity leaves it at 300
	}

	/** Runs the download (a worker thread) and the loader exchange until the screen shows a result. */
	private static void updateUntilDone(Activity screen) throws InterruptedException {
		View success = screen.findViewById(R.id.layout_update_success), failed = screen.findViewById(R.id.layout_update_faild);
		for (int i = 0; i < 600 && success.getVisibility() != View.VISIBLE && failed.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	@Test
	public void helpsUpdateScreenLoadsTheNewFirmwareIntoTheBand() throws Exception {
		// The firmware is read (after the download, a worker thread) before the band link is reported
		// ready; the band's time ack then comes after the loader was started.
		UpdateFirmwareActivity screen = Robolectric.buildActivity(UpdateFirmwareActivity.class).setup().get();
		ProgressBar progress = screen.findViewById(R.id.pb_update_progress);
		for (int i = 0; i < 500 && progress.getMax() != PACKETS + 1; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		updateUntilDone(screen);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_update_success).getVisibility());
		assertEquals(PACKETS, band.getFirmwarePackets());
		assertFalse(band.isInLoader());
	}

	@Test
	public void settingsUpdatePageLoadsTheNewFirmwareIntoTheBand() throws Exception {
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", "00L38A000000A2B3C4D5");
		ConfigHelper.setSharePref(app, "setting", "DEVICE_NAME", PublicData.NAME_ZEFIT2PULSE);
		Intent intent = new Intent(app, MainActivity.class).putExtra("dateType", "settings_update_item_key");
		MainActivity screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		updateUntilDone(screen);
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
		Intent intent = new Intent(app, MainActivity.class).putExtra("dateType", "settings_update_item_key");
		MainActivity screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		updateUntilDone(screen);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_update_faild).getVisibility());
		assertEquals(0, band.getFirmwarePackets());
	}
}
