/*
 * Checks that removing a bound band in SetUpDeviceActivity unbinds it on the CloudServer and
 * clears the stored MAC, bind id and step total. The test then starts SelectDeviceActivity. A
 * second account binding the same id afterwards shows the device is free. Cycling the same
 * activity instance back to resume shows the bind button again, now that nothing is bound.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import apps.utils.ConfigHelper;
import cloudserver.CloudServer;
import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.Rig;

@RunWith(RobolectricTestRunner.class)
public class SetUpDeviceActivityTest {
	/**
	 * The one device id used both for the server binding and for the stored CURRENT_BIND_ID_ITEM.
	 */
	private static final String DN = "00L28W0000000000A2B3";
	private final Context app = RuntimeEnvironment.getApplication();
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = Rig.server();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void removingTheBandUnbindsItOnTheServerAndForgetsIt() throws Exception {
		String me = server.addAccount("me@example.com", "secret1", "Me");
		server.bindDevice(me, DN);
		ConfigHelper.setCommonSharePref(app, "setting", "CURRENT_USERID_ITEM", me);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", DN);
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", "C0:FF:EE:00:06:02");
		ConfigHelper.setSharePref(app, "setting", "cur_steps_total", 4200);

		// The controller is kept so the same screen can be paused and resumed at the end.
		ActivityController<SetUpDeviceActivity> controller = Robolectric.buildActivity(SetUpDeviceActivity.class).setup();
		SetUpDeviceActivity screen = controller.get();
		// While a band is bound, the bind button is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.bt_bind).getVisibility());
		screen.findViewById(R.id.bt_remove).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent next = null;
		// The unbind reply comes off the main thread. The loop polls up to 200 times, 10 ms apart
		// (about 2 s), idling the main looper each time until an activity start shows up.
		for (int i = 0; i < 200 && next == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(screen).getNextStartedActivity();
		}
		assertEquals(SelectDeviceActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("", ConfigHelper.getSharePref(app, "setting", "MAC_KEY", 1));
		assertEquals("", ConfigHelper.getSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", 1));
		assertEquals(0, ConfigHelper.getSharePref(app, "setting", "cur_steps_total", 2));
		// free on the server: another account may bind it now
		assertEquals("0", server.bindDevice(server.addAccount("other@example.com", "secret2", "Other"), DN));

		// back on this screen, with nothing bound, it offers to bind
		controller.pause().stop().restart().start().resume();
		// The lifecycle pass runs the screen's resume logic again, which now finds no bind id.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.bt_bind).getVisibility());
	}
}
