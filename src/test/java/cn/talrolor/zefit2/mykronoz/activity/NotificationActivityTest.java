/*
 * Checks the notification settings page, reached through MainActivity with dateType
 * settings_notifi_item_key, using helpers shared from AdvancedActivityTest. A switch turned on
 * with a bound band saves its boolean pref and sends the band a frame whose third byte is 0xb4,
 * and the server's notify info reflects the change. A switch refused because Bluetooth is off or
 * no band is bound springs back, and nothing is saved or sent.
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
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apps.utils.ConfigHelper;
import band.BandStandIn;
import cloudserver.CloudServer;
import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.Rig;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
	/**
	 * Receives the page's requests; it is stopped after each test.
	 */
	private CloudServer server;

	/** MainActivity asks the server for new firmware on start: the stand-in answers. */
	@Before
	public void setUp() throws Exception {
		server = Rig.server();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void switchesReachTheBandTheServerAndThePrefs() throws Exception {
		String uid = server.addAccount("ann@example.com", "secret1", "Ann");
		BandStandIn band = band(true);
		MainActivity main = open("settings_notifi_item_key");
		// The user id and a bound device number are stored after the page opens but before any
		// switch is used.
		ConfigHelper.setSharePref(main, "setting", "CURRENT_USERID_ITEM", uid);
		ConfigHelper.setSharePref(main, "setting", "CURRENT_BIND_ID_ITEM", "00L28W000000A2B3C4D5");

		// a switch refused with Bluetooth off goes back, and isn't sent with the next one
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		main.findViewById(R.id.noti_cal_btn).performClick();
		// Refused with Bluetooth off, the calendar switch is unchecked again.
		assertFalse(((CheckBox) main.findViewById(R.id.noti_cal_btn)).isChecked());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		main.findViewById(R.id.noti_call_btn).performClick();
		waitFor(() -> (boolean) pref(main, "NOTI_CALLSW_ITEM_KEY", 4));
		// The call switch alone gives 1 in the fourth byte; the refused calendar switch adds
		// nothing.
		assertArrayEquals(new byte[] { 0x6e, 1, (byte) 0xb4, 1, 0, 0, 0, (byte) 0x8f }, band.getLastFrame(0xb4));
		main.findViewById(R.id.btn_sleepsw).performClick(); // the SMS switch
		waitFor(() -> (boolean) pref(main, "NOTI_SMSSW_ITEM_KEY", 4));
		// With the SMS switch on as well as the call switch, the fourth byte changes from 1 to 5.
		assertArrayEquals(new byte[] { 0x6e, 1, (byte) 0xb4, 5, 0, 0, 0, (byte) 0x8f }, band.getLastFrame(0xb4));
		String noti = serverGet(server.getUrl() + "/sport/api/get_notify_info?userId=" + uid);
		// The server's status string is compared whole; on failure, the full response is the
		// message.
		assertTrue(noti, noti.contains("\"status\":\"1010000\""));
	}

	@Test
	public void withoutABoundBandASwitchGoesBackAndNothingIsSent() {
		BandStandIn band = band(false);
		MainActivity main = open("settings_notifi_item_key");
		CheckBox email = (CheckBox) main.findViewById(R.id.noti_email_btn);
		email.performClick();
		assertFalse(email.isChecked());
		// The pref stays false and the band received no frame at all.
		assertEquals(false, pref(main, "NOTI_EMAILSW_ITEM_KEY", 4));
		assertTrue(band.getFramesWritten().isEmpty());
	}
}
