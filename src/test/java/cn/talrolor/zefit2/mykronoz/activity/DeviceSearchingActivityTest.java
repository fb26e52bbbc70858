/*
 * Runs the band search and pairing screen under Robolectric, against a CloudServer and a
 * BandStandIn that advertises a fixed name, MAC and device number. pick makes the band advertise,
 * clicks the listed row, then alternates real sleeps with looper time until a condition holds. The
 * tests check the outcome text, the "setting" preferences, the frames the band got and which
 * activity starts next. tearDown stops every screen still open and waits for the app's threads to
 * end. Only then does it stop the server and clear the PublicData fields that setUp and the tests
 * set.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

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
import apps.utils.PublicData;
import band.BandStandIn;
import cloudserver.CloudServer;
import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.Rig;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearchingActivityTest {
	private static final String NAME = "L28W#0001A2B3";
	private static final String MAC = "C0:FF:EE:00:06:01";
	/**
	 * Device number the band reports; the server binds accounts to it.
	 */
	private static final String DN = "00L28W0000000000A2B3";

	private CloudServer server;
	/**
	 * Holds every controller open() made, so tearDown can stop screens a test left running; a test
	 * that closes one itself removes it.
	 */
	private final List<ActivityController<DeviceSearchingActivity>> opened = new ArrayList<ActivityController<DeviceSearchingActivity>>();
	private String userId;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = Rig.server();
		userId = server.addAccount("me@example.com", "secret1", "Me");
		ConfigHelper.setCommonSharePref(app, "setting", "CURRENT_USERID_ITEM", userId);
		// Profile and goals for the pairing; the first test finds height 175 and the step and
		// distance goals in the band's frames.
		ConfigHelper.setSharePref(app, "setting", "info_height", "175");
		ConfigHelper.setSharePref(app, "setting", "info_weight", "70");
		ConfigHelper.setSharePref(app, "setting", "heightunit", "1");
		ConfigHelper.setSharePref(app, "setting", "total_target_steps_key", 8000);
		ConfigHelper.setSharePref(app, "setting", "total_target_distance_key", 6);
		// The pulse test picks the pulse model instead, and tearDown resets this to the empty
		// string.
		PublicData.mSelectDeviceName = PublicData.NAME_ZEFIT2;
	}

	/** Waits (10 s at most) for the app's request threads to end, so that none runs into the next test. */
	static void requestThreadsEnd() throws InterruptedException {
		// At most 1000 rounds of 10 ms. A thread counts as the app's while any frame of its stack
		// is in the cn.talrolor. or apps.utils. packages. The method returns as soon as no such
		// thread is found, and after the last round it simply gives up, without failing.
		for (int i = 0; i < 1000; i++) {
			boolean running = false;
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement f : t.getValue()) {
					// The current thread is left out, since the test itself runs app code on it.
					running |= t.getKey() != Thread.currentThread() && (f.getClassName().startsWith("cn.talrolor.")
							|| f.getClassName().startsWith("apps.utils."));
				}
			}
			if (!running) {
				return;
			}
			Thread.sleep(10);
		}
	}

	@After
	public void tearDown() throws InterruptedException {
		// stopped screens drop the answers of requests still running (the firmware version upload)
		for (ActivityController<DeviceSearchingActivity> c : opened) {
			c.pause().stop().destroy();
		}
		requestThreadsEnd();
		server.stop();
		// These static fields outlive the test, so they are reset here for the next test to start
		// unbound.
		PublicData.mSelectDeviceName = PublicData.mBindDeviceName = PublicData.mBindDeviceType = "";
		PublicData.BindingPedometer = false;
	}

	/** Opens the search as TurnOnZefit does; it starts scanning by itself. */
	private ActivityController<DeviceSearchingActivity> open() {
		ActivityController<DeviceSearchingActivity> controller = Robolectric.buildActivity(DeviceSearchingActivity.class).setup();
		opened.add(controller);
		// 1100 ms of looper time lets the scan the screen starts by itself get going before any
		// band advertises.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		return controller;
	}

	/** Lets the band advertise, picks it from the list and runs the link and the server until done. */
	private static void pick(DeviceSearchingActivity screen, BandStandIn band, Callable<Boolean> done) throws Exception {
		band.advertise();
		shadowOf(Looper.getMainLooper()).idle();
		TextView row = screen.findViewById(R.id.tv_devlist_1);
		// The row must show the band's name before it is clicked, so a wrong or empty list fails
		// here rather than in the wait.
		assertEquals(band.getDevice().getName(), row.getText().toString());
		row.performClick();
		// the band's replies come on the main looper, the server's answers from worker threads
		for (int i = 0; i < 400 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** The search's outcome is shown (set up, or failed). */
	private static Callable<Boolean> shown(final DeviceSearchingActivity screen) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// layout_bind_result shows for success and failure alike, so this only marks the
				// end; the result text tells which.
				return screen.findViewById(R.id.layout_bind_result).getVisibility() == View.VISIBLE;
			}
		};
	}

	private static String result(DeviceSearchingActivity screen) {
		return ((TextView) screen.findViewById(R.id.tv_result)).getText().toString();
	}

	@Test
	public void findsTheBandBindsItOnTheServerAndSendsTheGoals() throws Exception {
		BandStandIn band = Rig.band(NAME, MAC, false);
		band.setDeviceNumber(DN);
		band.setFirmwareVersion(1, 6);
		DeviceSearchingActivity screen = open().get();
		pick(screen, band, shown(screen));

		assertEquals(app.getString(R.string.SuccessfulSetUp), result(screen));
		assertEquals(MAC, ConfigHelper.getSharePref(app, "setting", "MAC_KEY", 1));
		assertEquals(DN, ConfigHelper.getSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", 1));
		assertEquals("L28", ConfigHelper.getSharePref(app, "setting", "DEVICE_TYPE", 1));
		assertEquals(6, ConfigHelper.getSharePref(app, "setting", "CURRENT_VER_MINOR_ITEM", 2));
		// bound to this account: another account is refused it
		assertEquals("7782", server.bindDevice(server.addAccount("other@example.com", "secret2", "Other"), DN));
		// the profile and the goals reached the band
		assertEquals(175, band.getLastFrame(0x12)[8] & 0xff);
		// The expected frames come from TabGoalsActivity's helpers; the distance goal of 6 kept in
		// setUp is passed as 6000.
		assertArrayEquals(TabGoalsActivity.GetStepsBytes(8000), band.getLastFrame(0x0d));
		assertArrayEquals(TabGoalsActivity.GetDistanceBytes(6000), band.getLastFrame(0xa2));

		// Next now opens the tabs
		screen.btn_next_clicked(null);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusesABandBoundToAnotherAccountAndASecondBandOfTheSameType() throws Exception {
		// Another account binds this device number first, so pairing has to fail at the server.
		server.bindDevice(server.addAccount("other@example.com", "secret2", "Other"), DN);
		BandStandIn band = Rig.band(NAME, MAC, false);
		band.setDeviceNumber(DN);
		DeviceSearchingActivity screen = open().get();
		pick(screen, band, shown(screen));
		assertEquals(app.getString(R.string.SetUpFailed), result(screen));
		assertEquals(app.getString(R.string.ZefitAlreadyBind) + DN, message());
		// No profile frame reached the band: the refusal comes before the profile is sent.
		assertNull(band.getLastFrame(0x12));

		// this account already has a band of this type: the server refuses it at binding
		server.bindDevice(userId, "00L28W00000000000009");
		// A new device number for the same band, so this time the refusal comes from the same-type
		// rule, not from the earlier binding.
		band.setDeviceNumber("00L28W0000000000FFFF");
		screen.findViewById(R.id.btn_next).performClick(); // "again"
		// Lets the restarted scan run before the band advertises again, as open() does.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		pick(screen, band, shown(screen));
		assertEquals(app.getString(R.string.SetUpFailed), result(screen));
		assertEquals(app.getString(R.string.NotAllowSameTypeBind), message());
		// The MAC stays empty, so neither failure kept this band as the bound one.
		assertEquals("", ConfigHelper.getSharePref(app, "setting", "MAC_KEY", 1));
	}

	@Test
	public void aPulseBandOnOldFirmwareIsSentToUpdateANewerOneIsBoundAndOfferedTheServersFirmware() throws Exception {
		// Picks the pulse model; tearDown resets it.
		PublicData.mSelectDeviceName = PublicData.NAME_ZEFIT2PULSE;
		final BandStandIn band = Rig.band("L38A#0001A2B3", MAC, false);
		band.setDeviceNumber("00L38A0000000000A2B3");
		// With firmware 1.0 the screen sends the user to UpdateFirmware; with 1.6, later in this
		// test, pairing goes ahead.
		band.setFirmwareVersion(1, 0);
		ActivityController<DeviceSearchingActivity> first = open();
		final DeviceSearchingActivity old = first.get();
		// Here the end is the next started activity, not the result layout, because the screen
		// leaves for the update.
		pick(old, band, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(old).peekNextStartedActivity() != null;
			}
		});
		assertEquals(UpdateFirmware.class.getName(), shadowOf(old).getNextStartedActivity().getComponent().getClassName());
		// Nothing was written for 0x04 before the screen left.
		assertNull(band.getLastFrame(0x04));
		// Closed here and removed from opened, so tearDown does not stop it a second time.
		first.pause().stop().destroy();
		opened.remove(first);

		band.setFirmwareVersion(1, 6);
		// The server offers firmware 1.10 for this model, so after pairing the screen goes on to
		// UpdateFirmware.
		server.setFirmware("L38A0000", "1.10", new File("unused.hex"));
		DeviceSearchingActivity screen = open().get();
		pick(screen, band, shown(screen));
		assertEquals(app.getString(R.string.SuccessfulSetUp), result(screen));
		assertEquals("L38", ConfigHelper.getSharePref(app, "setting", "DEVICE_TYPE", 1));
		assertArrayEquals(new byte[] { 0x6e, 0x01, 0x44, 0x00, (byte) 0x8f }, band.getLastFrame(0x44));
		assertEquals(UpdateFirmware.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	private static String message() {
		// The message of the dialog shown last; callers read it once the outcome is shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
