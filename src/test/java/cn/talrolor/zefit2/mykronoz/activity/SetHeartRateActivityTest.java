/*
 * Checks the heart rate settings page that MainActivity opens for "settings_heart_rate_item_key".
 * Each switch or spinner change writes a frame to the band from band(true), saves a preference and
 * posts the person config to the CloudServer. serverHolds reads that config back over HTTP. The
 * helpers band, open, pref, serverGet and waitFor are statics shared from AdvancedActivityTest. A
 * fresh server starts before each test and stops after it.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import static cn.talrolor.zefit2.mykronoz.activity.AdvancedActivityTest.band;
import static cn.talrolor.zefit2.mykronoz.activity.AdvancedActivityTest.open;
import static cn.talrolor.zefit2.mykronoz.activity.AdvancedActivityTest.pref;
import static cn.talrolor.zefit2.mykronoz.activity.AdvancedActivityTest.serverGet;
import static cn.talrolor.zefit2.mykronoz.activity.AdvancedActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import apps.utils.ConfigHelper;
import band.BandStandIn;
import cloudserver.CloudServer;
import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.Rig;

@RunWith(RobolectricTestRunner.class)
public class SetHeartRateActivityTest {
	private CloudServer server;
	/**
	 * Set by each test from addAccount before serverHolds is used; until then the query would
	 * carry personId=null.
	 */
	private String uid;

	@Before
	public void setUp() throws Exception {
		server = Rig.server();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Does a plain substring match on the fetched config, so field must carry its quotes and
	 * value, e.g. "\"trackFrequency\":\"15\"". Any failure becomes an AssertionError, so the
	 * lambdas given to waitFor need no checked exceptions.
	 */
	private boolean serverHolds(String field) {
		try {
			return serverGet(server.getUrl() + "/appscomm/api/personconfig/getPersonConfig?personId=" + uid).contains(field);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void autoTrackFrequencyAndRangeAlertReachTheBandAndTheServer() throws Exception {
		uid = server.addAccount("ann@example.com", "secret1", "Ann");
		BandStandIn band = band(true);
		// the low limit not kept: the page's default
		ConfigHelper.setSharePref(RuntimeEnvironment.getApplication(), "setting", "HEART_RATE_MAX_BPM", 150);
		MainActivity main = open("settings_heart_rate_item_key");
		// The user id and bind id are stored after the page opens but before any change, which is
		// when the page sends settings.
		ConfigHelper.setSharePref(main, "setting", "CURRENT_USERID_ITEM", uid);
		ConfigHelper.setSharePref(main, "setting", "CURRENT_BIND_ID_ITEM", "00L38A000000A2B3C4D5");

		main.findViewById(R.id.auto_track_btn).performClick();
		// The band frame and the server post are checked only after the saved switch reads true.
		waitFor(() -> (boolean) pref(main, "HEART_RATE_AUTO_TRACKSW_ITEM_KEY", 4));
		// The 0x44 frame carries the frequency: 5 here, and 15 after the spinner moves to index 2.
		assertArrayEquals(new byte[] { 0x6e, 1, 0x44, 5, (byte) 0x8f }, band.getLastFrame(0x44));
		assertTrue(serverHolds("\"autoTrackOff\":\"1\""));

		((Spinner) main.findViewById(R.id.frequencySpn)).setSelection(2); // 15 minutes
		waitFor(() -> serverHolds("\"trackFrequency\":\"15\""));
		assertArrayEquals(new byte[] { 0x6e, 1, 0x44, 15, (byte) 0x8f }, band.getLastFrame(0x44));

		main.findViewById(R.id.range_alert_btn).performClick();
		waitFor(() -> serverHolds("\"rangeAlertOff\":\"1\""));
		// the phone's range on, then its low limit
		int n = band.getFramesWritten().size();
		// Turning the range alert on writes two 0x46 frames in a row: at n - 2 the one with 3, 1,
		// then last the low limit 40.
		assertArrayEquals(new byte[] { 0x6e, 1, 0x46, 3, 1, 0, 0, 0, (byte) 0x8f }, band.getFramesWritten().get(n - 2));
		assertArrayEquals(new byte[] { 0x6e, 1, 0x46, 2, 40, 0, 0, 0, (byte) 0x8f }, band.getLastFrame(0x46));
		assertTrue(serverHolds("\"lowHrLimit\":\"40\""));
		assertTrue(serverHolds("\"highHrLimit\":\"150\""));
		assertTrue((boolean) pref(main, "HEART_RATE_RANGE_ALERTSW_ITEM_KEY", 4));

		// a limit change the band doesn't answer turns no switch
		band.setAcceptConnections(false);
		((Spinner) main.findViewById(R.id.lowSpn)).setSelection(20); // 50
		// 19 s of idling passes the page's 18 s wait, so the failure dialog is showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19)); // the page waits 18 s
		assertEquals(main.getString(R.string.setting_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The range alert switch stays checked after the failed limit change.
		assertTrue(((CheckBox) main.findViewById(R.id.range_alert_btn)).isChecked());
	}

	/** A switch put back because Bluetooth is off takes its row and its value back: the next change doesn't send it. */
	@Test
	public void autoTrackRefusedWithBluetoothOffIsNotSentWithTheRangeAlert() throws Exception {
		uid = server.addAccount("ann@example.com", "secret1", "Ann");
		band(true);
		MainActivity main = open("settings_heart_rate_item_key");
		ConfigHelper.setSharePref(main, "setting", "CURRENT_USERID_ITEM", uid);
		ConfigHelper.setSharePref(main, "setting", "CURRENT_BIND_ID_ITEM", "00L38A000000A2B3C4D5");
		// With Bluetooth off, the click is undone at once: the box stays unchecked and the
		// frequency row hidden.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		main.findViewById(R.id.auto_track_btn).performClick();
		assertFalse(((CheckBox) main.findViewById(R.id.auto_track_btn)).isChecked());
		assertEquals(View.GONE, main.findViewById(R.id.layout_frequency).getVisibility());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		main.findViewById(R.id.range_alert_btn).performClick();
		waitFor(() -> serverHolds("\"rangeAlertOff\":\"1\""));
		// autoTrackOff stays "0", so the refused switch was not posted along with the range alert.
		assertTrue(serverHolds("\"autoTrackOff\":\"0\""));
	}
}
