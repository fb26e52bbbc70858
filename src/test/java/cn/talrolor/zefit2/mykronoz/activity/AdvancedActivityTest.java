/*
 * Drives MainActivity on its advanced-settings page through Robolectric, against a CloudServer
 * from Rig and a BandStandIn that is bound or not, clicking rows and dialog buttons as a user
 * would. Each test checks where a setting ends up: the last frame the band got for a given number,
 * the "setting" shared preferences and, for the sleep and inactivity reminders, what the server
 * hands back. Band replies and server answers come in later, so waitFor runs the main looper in
 * steps until a preference or dialog shows the outcome. setUp starts the server before any screen
 * opens, and tearDown stops it.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;
import band.BandStandIn;
import cloudserver.CloudServer;
import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.Rig;

@RunWith(RobolectricTestRunner.class)
public class AdvancedActivityTest {
	private static final String MAC = "C0:FF:EE:00:00:51";
	/**
	 * Replaced in each setUp and stopped in each tearDown.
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

	/** The test band in range, bound or not. */
	static BandStandIn band(boolean bound) {
		// Name and MAC are fixed, so every test talks to a band with the same identity; only the
		// bound flag varies between tests.
		return Rig.band("L28W#0001A2B3", MAC, bound);
	}

	/** MainActivity showing one settings page, as the settings list starts it. */
	static MainActivity open(String dateType) {
		// The dateType extra picks the settings page MainActivity shows; every test here passes
		// the advanced settings key.
		Intent intent = new Intent().putExtra("dateType", dateType);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Idling once runs what setup posted before the test clicks anything.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Runs the main looper (and waits for request threads) until done holds; the sync timeouts stay far off. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 100 rounds of a 20 ms real sleep plus 100 ms of looper time: about 2 s of real
		// waiting and 10 s on the looper clock. The sleep gives worker threads real time, and the
		// idle lets their posted results run.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Fails the test if the condition still does not hold after the last round.
		assertTrue(done.getAsBoolean());
	}

	static void yes() {
		// Clicks the positive button of the AlertDialog shown last, which each confirmation in
		// these tests has just opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static Object pref(Activity a, String key, int type) {
		// type selects how the value is read: 1 for text, 2 for int, 4 for boolean. The casts at
		// the call sites depend on passing the matching type.
		return ConfigHelper.getSharePref(a, "setting", key, type);
	}

	static String serverGet(String url) throws Exception {
		try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes next() return the whole body as one token; an empty body
			// would make next() throw NoSuchElementException.
			return s.useDelimiter("\\A").next();
		}
	}

	@Test
	public void pushClockFormatBrightnessAndCaloriesTypeReachTheBandAndAreKept() throws Exception {
		BandStandIn band = band(true);
		MainActivity main = open("settings_advanced_settings_item_key");
		// call push first, on a fresh screen: the band gets the push frame, not the version query
		main.findViewById(R.id.layout_pushset).performClick();
		main.findViewById(R.id.togCall).performClick();
		yes();
		// This preference turns true only once the exchange with the band has gone through; the
		// test with a band that does not answer shows it staying false.
		waitFor(() -> (boolean) pref(main, "is_call_push", 4));
		assertArrayEquals(new byte[] { 0x6e, 1, (byte) 0xb0, 9, (byte) 0x8f }, band.getLastFrame(0xb0));
		assertEquals(null, band.getLastFrame(0x03));
		// with call push on, turning SMS push on needs nothing of the band: only kept
		int frames = band.getFramesWritten().size();
		main.findViewById(R.id.togSMS).performClick();
		assertEquals(true, pref(main, "is_sms_push", 4));
		assertEquals(frames, band.getFramesWritten().size());

		// btn_left2 is clicked before each switch to another row's page.
		main.findViewById(R.id.btn_left2).performClick();
		main.findViewById(R.id.layout_timeformat).performClick();
		main.findViewById(R.id.layout_timeformat_24).performClick();
		yes();
		// time_format_key is kept as text, hence type 1 and the string compare.
		waitFor(() -> "24".equals(pref(main, "time_format_key", 1)));
		assertArrayEquals(new byte[] { 0x6e, 1, 0x34, 0, (byte) 0x8f }, band.getLastFrame(0x34));
		// a date order keeps the band's clock format as kept
		main.findViewById(R.id.layout_dateform).performClick();
		main.findViewById(R.id.layout_date_mm).performClick();
		yes();
		// No preference is checked for the date order, so the success dialog's message is what
		// marks the end of that exchange.
		waitFor(() -> main.getString(R.string.success).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertArrayEquals(new byte[] { 0x6e, 1, 0x34, 0, (byte) 0x8f }, band.getLastFrame(0x34));

		main.findViewById(R.id.img_bri03).performClick();
		// Brightness has no confirmation dialog: the image click alone starts the exchange.
		waitFor(() -> (int) pref(main, "BRIGHTNESS_ITEM_KEY", 2) == 3);
		assertArrayEquals(new byte[] { 0x6e, 1, 0x37, 2, (byte) 0x8f }, band.getLastFrame(0x37));

		main.findViewById(R.id.layout_calores_type).performClick();
		main.findViewById(R.id.rl_active_resting).performClick();
		yes();
		waitFor(() -> (int) pref(main, "CALORIES_TYPE_KEY", 2) == 2);
		assertArrayEquals(new byte[] { 0x6e, 1, (byte) 0xbc, 2, (byte) 0x8f }, band.getLastFrame(0xbc));
	}

	/** The calories type row shows for a pulse band's firmware above 4.8, as 4.10 is. */
	@Test
	public void caloriesTypeRowShowsForAPulseBandAbove4Point8() {
		band(true);
		ConfigHelper.setSharePref(RuntimeEnvironment.getApplication(), "setting", "DEVICE_NAME", PublicData.NAME_ZEFIT2PULSE);
		// Major and minor are kept as separate ints, so minor 10 has to count as above 8 for the
		// row to show.
		ConfigHelper.setSharePref(RuntimeEnvironment.getApplication(), "setting", "CURRENT_VER_MAJOR_ITEM", 4);
		ConfigHelper.setSharePref(RuntimeEnvironment.getApplication(), "setting", "CURRENT_VER_MINOR_ITEM", 10);
		// The preferences are set before open, so the page reads them when it builds its rows.
		assertEquals(View.VISIBLE, open("settings_advanced_settings_item_key").findViewById(R.id.layout_calores_type).getVisibility());
	}

	@Test
	public void aBandThatDoesNotAnswerLeavesPushAndClockFormatAsKept() {
		BandStandIn band = band(true);
		// The band stays in range but refuses connections, so the app's writes cannot complete.
		band.setAcceptConnections(false);
		// A 12-hour format is kept first, so the test can check that the failed change leaves it
		// in place.
		ConfigHelper.setSharePref(RuntimeEnvironment.getApplication(), "setting", "time_format_key", "12");
		MainActivity main = open("settings_advanced_settings_item_key");
		ToggleButton call = (ToggleButton) main.findViewById(R.id.togCall);
		call.performClick();
		yes();
		// Advances the looper clock by 16 s, long enough here for the unanswered request to be
		// given up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		// The click flipped the toggle; after the failure it is back off.
		assertFalse(call.isChecked());
		assertEquals(false, pref(main, "is_call_push", 4));
		assertEquals(main.getString(R.string.setting_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		main.findViewById(R.id.layout_timeformat).performClick();
		main.findViewById(R.id.layout_timeformat_24).performClick();
		yes();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		// The ticks still mark 12-hour, so the screen undoes the choice as well as keeping the old
		// preference.
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_timeformat_12).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.iv_timeformat_24).getVisibility());
		assertEquals("12", pref(main, "time_format_key", 1));
	}

	@Test
	public void presetSleepAndInactivityReachTheBandAndTheServer() throws Exception {
		String uid = server.addAccount("ann@example.com", "secret1", "Ann");
		BandStandIn band = band(true);
		MainActivity main = open("settings_advanced_settings_item_key");
		// The ids are set after open but before save is clicked; the reminders are later read back
		// from the server by this user id.
		ConfigHelper.setSharePref(main, "setting", "CURRENT_USERID_ITEM", uid);
		ConfigHelper.setSharePref(main, "setting", "CURRENT_BIND_ID_ITEM", "00L28W000000A2B3C4D5");

		main.findViewById(R.id.layout_presetsleep).performClick();
		((CheckBox) main.findViewById(R.id.btn_sleepsw)).performClick();
		main.findViewById(R.id.tv_save).performClick();
		yes();
		waitFor(() -> (boolean) pref(main, "AUTOSLEEP_SW_ITEM_KEY", 4));
		// 23, 0, 7, 0 agree with the bedtime and wake hours kept below and with the server's 23:00
		// and 07:00.
		assertArrayEquals(new byte[] { 0x6e, 1, 0x36, 23, 0, 7, 0, (byte) 0x8f }, band.getLastFrame(0x36));
		assertEquals(23, pref(main, "SLEEP_BEDTIMEH_KEY", 2));
		assertEquals(7, pref(main, "SLEEP_AWAKETIMEH_KEY", 2));
		// Reads back, over plain HTTP, what the app uploaded; only substrings of the JSON text are
		// checked.
		String sleep = serverGet(server.getUrl() + "/sport/api/get_sleep_remind?userId=" + uid);
		assertTrue(sleep, sleep.contains("\"startTime\":\"23:00\"") && sleep.contains("\"endTime\":\"07:00\""));

		main.findViewById(R.id.btn_left2).performClick();
		main.findViewById(R.id.layout_inactivity).performClick();
		// The switch plus the first day toggle give a seven-character repeat string with only the
		// first place set.
		main.findViewById(R.id.cbx_inactivitysw).performClick();
		main.findViewById(R.id.togglebutton_time1).performClick();
		main.findViewById(R.id.tv_save).performClick();
		yes();
		// Waits on the repeat string, read as text, which changes only once this save has run.
		waitFor(() -> "1000000".equals(pref(main, "INACTIVITY_WEEKS_KEY", 1)));
		// on, Monday; every 15 minutes from 10:00 to 20:00
		assertArrayEquals(new byte[] { 0x6e, 1, 0x43, 1, (byte) 0x81, 15, 10, 0, 20, 0, 0x64, 0, (byte) 0x8f },
				band.getLastFrame(0x43));
		assertEquals(true, pref(main, "INACTIVITY_SW_KEY", 4));
		String stay = serverGet(server.getUrl() + "/sport/api/get_stay_remind?userId=" + uid);
		assertTrue(stay, stay.contains("\"repeat\":\"1000000\"") && stay.contains("\"interval\":\"15\""));
	}

	@Test
	public void lengthAndWeightUnitRowsOpenTheirListsAndKeepTheChoice() {
		// The band is unbound here; the asserts check only preferences and views.
		band(false);
		MainActivity main = open("settings_advanced_settings_item_key");
		main.findViewById(R.id.layout_lengthunits).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.sv_lengthunits).getVisibility());
		main.findViewById(R.id.layout_lengthunits2).performClick();
		assertEquals(true, pref(main, "is_feetmiles_key", 4));
		// The second length item sets feet/miles and clears the metric flag, so the two booleans
		// are kept as a pair.
		assertEquals(false, pref(main, "is_cent_kilometers_key", 4));
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_lengthunits2).getVisibility());

		main.findViewById(R.id.btn_left2).performClick();
		main.findViewById(R.id.layout_weightunits).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.sv_weightunits).getVisibility());
		main.findViewById(R.id.layout_weightunits1).performClick();
		assertEquals(true, pref(main, "is_kilograms_key", 4));
		// The weight unit is also kept as the localized kilograms string, so the stored value
		// follows the resources' language.
		assertEquals(main.getString(R.string.kilograms), pref(main, "weight_unit_key", 1));
		assertEquals(View.GONE, main.findViewById(R.id.iv_weightunits2).getVisibility());
	}
}
