package cn.talrolor.zefit2.mykronoz.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;
import band.BandStandIn;
import cloudserver.CloudServer;
import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.Rig;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearchingActivityTest {
	private static final String NAME = "L28W#0001A2B3";
	private static final String MAC = "C0:FF:EE:00:06:01";
	private static final String DN = "00L28W0000000000A2B3";

	private CloudServer server;
	private String userId;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = Rig.server();
		userId = server.addAccount("me@example.com", "secret1", "Me");
		ConfigHelper.setCommonSharePref(app, "setting", "CURRENT_USERID_ITEM", userId);
		ConfigHelper.setSharePref(app, "setting", "info_height", "175");
		ConfigHelper.setSharePref(app, "setting", "info_weight", "70");
		ConfigHelper.setSharePref(app, "setting", "heightunit", "1");
		ConfigHelper.setSharePref(app, "setting", "total_target_steps_key", 8000);
		ConfigHelper.setSharePref(app, "setting", "total_target_distance_key", 6);
		PublicData.mSelectDeviceName = PublicData.NAME_ZEFIT2;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the search as TurnOnZefit does, lets the band advertise and picks it from the list. */
	private DeviceSearchingActivity searchAndPick(BandStandIn band) throws InterruptedException {
		DeviceSearchingActivity screen = Robolectric.buildActivity(DeviceSearchingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		band.advertise();
		shadowOf(Looper.getMainLooper()).idle();
		TextView row = screen.findViewById(R.id.tv_devlist_1);
		assertEquals(NAME, row.getText().toString());
		row.performClick();
		// the link, the band's replies and the server's answers (on worker threads) until a result shows
		for (int i = 0; i < 400 && screen.findViewById(R.id.layout_bind_result).getVisibility() != android.view.View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		return screen;
	}

	@Test
	public void findsTheBandBindsItOnTheServerAndSendsTheGoals() throws Exception {
		BandStandIn band = Rig.band(NAME, MAC, false);
		band.setDeviceNumber(DN);
		band.setFirmwareVersion(1, 6);
		DeviceSearchingActivity screen = searchAndPick(band);

		assertEquals(app.getString(R.string.SuccessfulSetUp), ((TextView) screen.findViewById(R.id.tv_result)).getText().toString());
		assertEquals(MAC, ConfigHelper.getSharePref(app, "setting", "MAC_KEY", 1));
		assertEquals(DN, ConfigHelper.getSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", 1));
		assertEquals("L28", ConfigHelper.getSharePref(app, "setting", "DEVICE_TYPE", 1));
		assertEquals(6, ConfigHelper.getSharePref(app, "setting", "CURRENT_VER_MINOR_ITEM", 2));
		// bound to this account: another account is refused it
		assertEquals("7782", server.bindDevice(server.addAccount("other@example.com", "secret2", "Other"), DN));
		// the profile and the goals reached the band
		assertEquals(175, band.getLastFrame(0x12)[8] & 0xff);
		assertArrayEquals(TabGoalsActivity.GetStepsBytes(8000), band.getLastFrame(0x0d));
		assertArrayEquals(TabGoalsActivity.GetDistanceBytes(6000), band.getLastFrame(0xa2));

		// Next now opens the tabs
		screen.btn_next_clicked(null);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aBandBoundToAnotherAccountIsRefused() throws Exception {
		server.bindDevice(server.addAccount("other@example.com", "secret2", "Other"), DN);
		BandStandIn band = Rig.band(NAME, MAC, false);
		band.setDeviceNumber(DN);
		DeviceSearchingActivity screen = searchAndPick(band);

		assertEquals(app.getString(R.string.SetUpFailed), ((TextView) screen.findViewById(R.id.tv_result)).getText().toString());
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.ZefitAlreadyBind) + DN, shadowOf(refusal).getMessage().toString());
		assertEquals("", ConfigHelper.getSharePref(app, "setting", "MAC_KEY", 1));
		assertNull(band.getLastFrame(0x12));
	}
}
