/*
 * Robolectric tests of the sync screen against a band that Rig.band sets up under a fixed MAC.
 * Each test builds SynDataActivity2 and then advances the main looper's clock with idleFor, so the
 * screen's delayed work runs without real waiting. One test checks that the battery and today's
 * totals are shown, stored and followed by a close with a result. The other checks that a band
 * refusing connections closes the screen with a hint toast.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import apps.utils.ConfigHelper;
import band.BandStandIn;
import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.Rig;
import cn.talrolor.zefit2.mykronoz.service.DBService2;

@RunWith(RobolectricTestRunner.class)
public class SynDataActivity2Test {
	private static final String MAC = "C0:FF:EE:00:00:03";

	@Test
	public void readsBatteryAndTodaysTotalsFromTheBandAndStoresThem() {
		Application app = RuntimeEnvironment.getApplication();
		BandStandIn band = Rig.band("L28W#0001A2B3", MAC, true);
		band.setBattery(80);
		// The first total, 3500, is the step count that the text view and the database checks
		// below expect.
		band.setTotals(3500, 120, 9, 10);
		// A goal of 7000 steps makes 3500 of 7000 the 50% that the steps text must contain.
		ConfigHelper.setSharePref(app, "setting", "total_target_steps_key", 7000);

		SynDataActivity2 screen = Robolectric.buildActivity(SynDataActivity2.class).setup().get();
		// Three seconds of looper time let the screen read the band and fill its views before the
		// checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("80%", ((TextView) screen.findViewById(R.id.textview_battery)).getText().toString());
		assertTrue(((TextView) screen.findViewById(R.id.textview_today_steps)).getText().toString().contains("50%"));
		// Today's row in DBService2 must hold the band's step count.
		assertEquals(3500, new DBService2(app).getSportsEveryDate(Calendar.getInstance()).date_steps);
		// Four more seconds, seven in all, take the screen on to finishing itself with its result
		// code.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(screen.isFinishing());
		assertEquals(333, shadowOf(screen).getResultCode());
	}

	@Test
	public void bandSwitchedOffClosesTheScreenWithAHint() {
		Rig.band("L28W#0001A2B3", MAC, true).setAcceptConnections(false);
		SynDataActivity2 screen = Robolectric.buildActivity(SynDataActivity2.class).setup().get();
		// Within sixteen seconds of looper time the screen gives up on the band, finishes and
		// toasts make_sure_zefit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertTrue(screen.isFinishing());
		assertEquals(screen.getString(R.string.make_sure_zefit), ShadowToast.getTextOfLatestToast());
	}
}
