/*
 * Opens ReSetDeviceActivity with a bound band, confirms the reset dialog, and checks the frame the
 * band received, the success dialog, and the prefs the reset leaves behind.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import apps.utils.ConfigHelper;
import band.BandStandIn;
import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.Rig;

@RunWith(RobolectricTestRunner.class)
public class ReSetDeviceActivityTest {

	@Test
	public void resetSendsTheResetFrameToTheBandAndClearsTodaysTotals() {
		Context app = RuntimeEnvironment.getApplication();
		// The band is bound, so the reset has a device to write to.
		BandStandIn band = Rig.band("L28W#0001A2B3", "C0:FF:EE:00:06:03", true);
		// A non-zero step total is set first so that its clearing to 0 can be seen.
		ConfigHelper.setSharePref(app, "setting", "cur_steps_total", 4200);
		ReSetDeviceActivity screen = Robolectric.buildActivity(ReSetDeviceActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		screen.findViewById(R.id.bt_rest).performClick();
		// The reset goes ahead only after the confirm dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Five seconds of looper time let the write and the band's reply finish before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		assertArrayEquals(new byte[] { 0x6e, 0x01, 0x11, 0x01, (byte) 0x8f }, band.getLastFrame(0x11));
		assertEquals(app.getString(R.string.success),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, ConfigHelper.getSharePref(app, "setting", "cur_steps_total", 2));
		// After a reset, is_reset_device is stored as the string 1.
		assertEquals("1", ConfigHelper.getSharePref(app, "setting", "is_reset_device", 1));
	}
}
