/*
 * Checks that AutoSyncService, with always-on set, a bound MAC saved and Bluetooth on, opens
 * SynDataActivity2 for that MAC after each minute of looper time and not at creation.
 */
package cn.talrolor.zefit2.mykronoz.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;
import cn.talrolor.zefit2.mykronoz.activity.SynDataActivity2;

@RunWith(RobolectricTestRunner.class)
public class AutoSyncServiceTest {

	@Test(timeout = 30000)
	public void alwaysOnStartsASyncOfTheBoundBandEachMinute() {
		Application app = RuntimeEnvironment.getApplication();
		PublicData.appContext2 = app;
		// Both preferences and the adapter state are set before create(), which is the order the
		// test depends on.
		ConfigHelper.setSharePref(app, "setting", "ALWAYS_ON_KEY", true);
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", "C0:FF:EE:00:00:02");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Robolectric.buildService(AutoSyncService.class).create();
		assertNull(shadowOf(app).getNextStartedActivity());
		for (int round = 0; round < 2; round++) {
			// A minute of simulated time must start a new activity; getNextStartedActivity removes
			// the intent it returns, so the next round only sees the new start.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
			Intent sync = shadowOf(app).getNextStartedActivity();
			assertEquals(SynDataActivity2.class.getName(), sync.getComponent().getClassName());
			assertEquals("C0:FF:EE:00:00:02", sync.getStringExtra("mac"));
		}
	}
}
