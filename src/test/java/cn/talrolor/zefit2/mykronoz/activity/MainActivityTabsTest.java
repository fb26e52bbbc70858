/*
 * Drives MainActivity under Robolectric against the server from Rig.server() and a BandStandIn
 * band. It checks that each bottom tab and settings entry shows the right fragment. It also checks
 * that goal, reminder and profile changes reach the shared preferences, the reminder table, the
 * server and the frames the band received. Each test creates an account whose id becomes the
 * current user, and tearDown waits for the pages' request threads before stopping the server.
 * Pages open through main(), whose dateType extra picks fragments.get(0). waitFor then pumps the
 * main looper while worker threads and the band reply, so each assertion on toasts, rows or frames
 * runs only once its condition holds.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.PublicData;
import apps.utils.StringUtil;
import band.BandStandIn;
import cloudserver.CloudServer;
import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.Rig;
import cn.talrolor.zefit2.mykronoz.service.DBOpenHelper;

/** MainActivity's bottom tabs and the pages they host: overview, goals, reminders, settings, profile, about, help. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTabsTest {
	/**
	 * MAC address the test band advertises, passed to Rig.band by band().
	 */
	private static final String MAC = "C0:FF:EE:00:00:21";
	/**
	 * Device number stored as CURRENT_BIND_ID_ITEM when a band counts as bound; the help page
	 * shows it after the prefix D/N:.
	 */
	private static final String DN = "00L28W00000000000021";
	/**
	 * Context for every pref read and write in the tests, the same application the activities
	 * under test run in.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Started in setUp and stopped in tearDown; the tests read back what the pages sent by
	 * querying it.
	 */
	private CloudServer server;
	/**
	 * Id returned by addAccount; every server query in the tests is keyed by it.
	 */
	private String uid;

	@Before
	public void setUp() throws Exception {
		server = Rig.server();
		uid = server.addAccount("ann@example.com", "secret1", "Ann");
		// Stored as the current user so the pages' server requests carry this account's id.
		ConfigHelper.setCommonSharePref(app, "setting", "CURRENT_USERID_ITEM", uid);
	}

	@After
	public void tearDown() throws Exception {
		// the pages' request threads end here, not in the next test
		DeviceSearchingActivityTest.requestThreadsEnd();
		server.stop();
	}

	/** Threads other than this one running the app's code (the pages' server requests). */
	private static long requestThreads() {
		// Counts a thread when any frame of its stack is in one of the app's two package prefixes.
		// The caller's thread is excluded because its own stack passes through app code while it
		// waits. Zero means no page request is still running.
		return Thread.getAllStackTraces().entrySet().stream().filter(e -> e.getKey() != Thread.currentThread()
				&& Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("cn.talrolor.")
						|| f.getClassName().startsWith("apps.utils."))).count();
	}

	/** The test band in range; when bound, remembered with its device number as binding leaves it. */
	private BandStandIn band(boolean bound) {
		// Rig.band gets the advertised name, the MAC and whether the band is bound.
		BandStandIn band = Rig.band("L28W#0001A2B3", MAC, bound);
		if (bound) {
			ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", DN);
		}
		return band;
	}

	/** MainActivity as the app starts it: the dateType extra in a bundle. */
	private MainActivity main(String dateType) {
		Intent intent = new Intent(app, MainActivity.class);
		intent.putExtra("dateType", dateType);
		// setup() runs create, start and resume; the idle that follows runs whatever the page
		// posted to the main looper while starting.
		MainActivity m = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return m;
	}

	/**
	 * Runs the main looper, letting request threads and the band answer, until done holds: at most
	 * 15 s of the looper's time, and 20 s of real time for a loaded machine.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Real-time deadline, checked on every pass, so a condition that never holds fails the
		// test instead of hanging it.
		long end = System.currentTimeMillis() + 20000;
		// looperMs grows by 100 each pass, so looper time stops advancing after 150 passes (15000
		// ms). From then on idleFor(0) runs only tasks already due, while real time still lets
		// threads finish until the 20 s deadline.
		for (int looperMs = 0; !done.getAsBoolean() && System.currentTimeMillis() < end; looperMs += 100) {
			// The sleep gives request threads and the band's replies time to run between looper
			// steps.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(looperMs < 15000 ? 100 : 0));
		}
		// Fails with the condition still false once either limit has run out.
		assertTrue(done.getAsBoolean());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static boolean shown(Fragment f) {
		// A page counts as shown only if it is added, not hidden, has a view, and that view sits
		// in a layout; a hidden or detached fragment fails.
		return f.isAdded() && !f.isHidden() && f.getView() != null && f.getView().getParent() != null;
	}

	private JSONObject post(String url, String params) throws Exception {
		// Uses the app's own HttpUtil; a non-JSON answer makes the JSONObject constructor throw
		// and fails the caller.
		HttpUtil http = new HttpUtil(app);
		http.httpReq("POST", url, params);
		return new JSONObject(http.httpResponseResult);
	}

	@Test
	public void bottomTabsShowTheirPagesAndDateTypePicksTheFirstPage() {
		band(false);
		MainActivity m = main("");
		// An empty dateType makes the sports overview the first page.
		assertTrue(m.fragments.get(0) instanceof TabSportsNewActivity);
		assertTrue(shown(m.fragments.get(0)));
		// Tabs d, b and c map in that order to fragments 1, 2 and 3: goals, reminders and
		// settings.
		int[] tabs = { R.id.tab_rb_d, R.id.tab_rb_b, R.id.tab_rb_c };
		Class<?>[] pages = { TabGoalsActivity.class, TabRemindsActivity.class, TabSettingActivity.class };
		for (int i = 0; i < tabs.length; i++) {
			m.findViewById(tabs[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(pages[i].isInstance(m.fragments.get(i + 1)));
			// Exactly one of the four fragments is shown after each click. For tab i it is
			// fragment i + 1; for example, the settings tab (i = 2) shows fragment 3 only.
			for (int j = 0; j < 4; j++) {
				assertEquals("tab " + i + " page " + j, j == i + 1, shown(m.fragments.get(j)));
			}
		}
		// the first tab starts the overview afresh
		m.findViewById(R.id.tab_rb_a).performClick();
		// The overview is not reshown in place: the click starts a new MainActivity with an empty
		// dateType and finishes this one.
		assertEquals("", shadowOf(m).getNextStartedActivity().getStringExtra("dateType"));
		assertTrue(m.isFinishing());

		// Each dateType picks fragments.get(0): the two numeric codes give the steps day and sleep
		// pages, and the three keys give the tab pages.
		String[] types = { "1101", "4404", "goal_item_key", "remind_item_key", "settings_item_key" };
		Class<?>[] first = { TabSportsNewStepDayActivity.class, AddSleepActivity.class, TabGoalsActivity.class,
				TabRemindsActivity.class, TabSettingActivity.class };
		// no tab is checked on a sports page, so a click on the first tab restarts the overview
		int[] checked = { -1, -1, R.id.tab_rb_d, R.id.tab_rb_b, R.id.tab_rb_c };
		for (int i = 0; i < types.length; i++) {
			m = main(types[i]);
			assertTrue(types[i], first[i].isInstance(m.fragments.get(0)) && shown(m.fragments.get(0)));
			// -1 is what RadioGroup reports when no button is checked.
			assertEquals(types[i], checked[i], ((RadioGroup) m.findViewById(R.id.tabs_rg)).getCheckedRadioButtonId());
		}
	}

	@Test
	public void overviewShowsTodaysTotalsAgainstGoalsAndAnItemOpensItsPage() {
		// Steps and calories are set at half their goals: 3500 of 7000 steps, and 175000 stored
		// calories shown as 175 kcal of 350. Both give 50 %.
		ConfigHelper.setSharePref(app, "setting", "cur_steps_total", 3500);
		ConfigHelper.setSharePref(app, "setting", "total_target_steps_key", 7000);
		ConfigHelper.setSharePref(app, "setting", "cur_dis_total1", "2.50");
		ConfigHelper.setSharePref(app, "setting", "cur_calories_total", 175000);
		ConfigHelper.setSharePref(app, "setting", "total_target_calories_key", 350);
		MainActivity m = main("");
		LinearLayout items = (LinearLayout) m.findViewById(R.id.sports_items);
		// Five rows: steps, distance and calories in rows 0 to 2, and heart rate in row 4.
		assertEquals(5, items.getChildCount());
		assertEquals(m.getString(R.string.tabs_item_heart_rate), text(items.getChildAt(4), R.id.sports_item_title));
		String[] values = { "3500", m.getString(R.string.tabs_value_km, "2.50"), m.getString(R.string.tabs_value_kcal, "175") };
		for (int i = 0; i < values.length; i++) {
			assertEquals(values[i], text(items.getChildAt(i), R.id.sports_item_value));
			// The distance row is also expected at 50 %, although no distance goal is set here.
			assertEquals(50, ((ProgressBar) items.getChildAt(i).findViewById(R.id.sports_item_progress)).getProgress());
		}
		assertEquals(m.getString(R.string.tabs_item_goal, "7000"), text(items.getChildAt(0), R.id.sports_item_goal));

		// The distance row restarts MainActivity with dateType 2201, which opens the distance day
		// page.
		items.getChildAt(1).performClick();
		Intent next = shadowOf(m).getNextStartedActivity();
		assertEquals("2201", next.getStringExtra("dateType"));
		assertTrue(m.isFinishing());
		MainActivity page = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertTrue(page.fragments.get(0) instanceof TabSportsNewDistanceDayActivity);
	}

	@Test
	public void overviewSyncsOnFirstEntryWithABandAndShowsTheTotalsTheSyncStored() throws Exception {
		BandStandIn band = band(true);
		// The expected screen values below are 4200 steps and 210000 shown as 210 kcal.
		band.setTotals(4200, 210000, 9, 10);
		// Forces the first-entry path, which is the one that starts a sync; the flag is static, so
		// its value carries across tests.
		TabSportsNewActivity.firstEnter = true;
		MainActivity m = main("");
		ShadowActivity.IntentForResult sync = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(SynDataActivity2.class.getName(), sync.intent.getComponent().getClassName());
		// isSyncing stays true until MainActivity gets the sync screen's result back.
		assertTrue(TabSportsNewActivity.isSyncing);
		SynDataActivity2 syn = Robolectric.buildActivity(SynDataActivity2.class, sync.intent).setup().get();
		// The sync screen talks to the band off the main thread; waitFor pumps the looper until
		// that screen finishes.
		waitFor(syn::isFinishing);
		// Hands MainActivity the sync screen's own result code, as it would receive it.
		shadowOf(m).receiveResult(sync.intent, shadowOf(syn).getResultCode(), new Intent());
		assertFalse(TabSportsNewActivity.isSyncing);
		// The sync stored the band's step total in prefs, and the overview rows show the new
		// totals.
		assertEquals(4200, ConfigHelper.getSharePref(app, "setting", "cur_steps_total", 2));
		LinearLayout items = (LinearLayout) m.findViewById(R.id.sports_items);
		assertEquals("4200", text(items.getChildAt(0), R.id.sports_item_value));
		assertEquals(m.getString(R.string.tabs_value_km, "3.15"), text(items.getChildAt(1), R.id.sports_item_value));
		assertEquals(m.getString(R.string.tabs_value_kcal, "210"), text(items.getChildAt(2), R.id.sports_item_value));
		// only the first entry syncs
		m = main("");
		assertEquals(null, shadowOf(m).getNextStartedActivityForResult());
	}

	@Test
	public void goalsAreSavedSentToTheServerAndToTheBandOrTheUserPicksABand() throws Exception {
		BandStandIn band = band(true);
		// The goals page opens with a bound device number and the band in range.
		MainActivity m = main("goal_item_key");
		((EditText) m.findViewById(R.id.goal_steps)).setText("8000");
		((EditText) m.findViewById(R.id.goal_distance)).setText("6");
		((EditText) m.findViewById(R.id.goal_calories)).setText("400");
		((EditText) m.findViewById(R.id.goal_sleep)).setText("7");
		// Saving stores the goals and sends them to the band and the server; the band's success
		// toast marks the end.
		m.findViewById(R.id.goal_save).performClick();
		String ok = m.getString(R.string.tabs_goals_band_ok);
		waitFor(() -> ShadowToast.showedToast(ok));
		assertEquals(8000, ConfigHelper.getSharePref(app, "setting", "total_target_steps_key", 2));
		assertEquals(6, ConfigHelper.getSharePref(app, "setting", "total_target_distance_key", 2));
		assertEquals(400, ConfigHelper.getSharePref(app, "setting", "total_target_calories_key", 2));
		assertEquals(7, ConfigHelper.getSharePref(app, "setting", "total_target_sleep_key", 2));
		List<byte[]> goalFrames = new ArrayList<byte[]>();
		for (byte[] f : band.getFramesWritten()) {
			// The third byte of each frame tells its kind; 0x0d and 0xa2 separate the goal frames
			// from everything else written.
			if (f[2] == 0x0d || f[2] == (byte) 0xa2) {
				goalFrames.add(f);
			}
		}
		// Three frames, in the order steps, calories, distance. The sleep goal reaches the prefs
		// and the server but is not among them.
		assertEquals(3, goalFrames.size());
		assertArrayEquals(TabGoalsActivity.GetStepsBytes(8000), goalFrames.get(0));
		assertArrayEquals(TabGoalsActivity.GetCalorieBytes(400), goalFrames.get(1));
		// The distance typed as 6 reaches GetDistanceBytes as 6000, a thousandfold.
		assertArrayEquals(TabGoalsActivity.GetDistanceBytes(6000), goalFrames.get(2));
		HttpUtil http = new HttpUtil(app);
		// GET on the server's target path returns the saved goals under data.
		http.httpGetReq(server.getUrl() + "/appscomm/api/sport-info/target/" + uid);
		JSONObject goal = new JSONObject(http.httpResponseResult).getJSONObject("data");
		assertEquals(8000, goal.getInt("steps"));
		assertEquals(7, goal.getInt("sleep"));
		// Waiting until no request thread is left means a late server failure would already have
		// shown its toast before the check below.
		waitFor(() -> requestThreads() == 0);
		assertFalse(ShadowToast.showedToast(m.getString(R.string.tabs_server_fail)));

		// without a bound band the user goes to pick one, and comes back to this tab
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", "");
		// The page is restarted with the binding cleared before saving.
		m = main("goal_item_key");
		m.findViewById(R.id.goal_save).performClick();
		assertEquals(SelectDeviceActivity.class.getName(),
				shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		// ActivityIndex 2 is what the goals page leaves behind so the user returns to its tab.
		assertEquals(2, PublicData.ActivityIndex);
	}

	private List<String> remindRows() {
		List<String> rows = new ArrayList<String>();
		SQLiteDatabase db = new DBOpenHelper(app).getReadableDatabase();
		// Each row is returned as text, week string and set flag joined by spaces, for example
		// Walk 1000000 1.
		Cursor c = db.rawQuery("select remind_text, remind_week, remind_set_ok from tb_remind_notes", null);
		while (c.moveToNext()) {
			rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
		}
		// The cursor and the database are closed on every call, because waitFor may poll this many
		// times.
		c.close();
		db.close();
		return rows;
	}

	private JSONArray serverReminds() throws Exception {
		// Posts the user id to the app's reminder URL and returns the server's data array, one
		// object per reminder.
		return post(StringUtil.getRemindStr(app), "userId=" + uid).getJSONArray("data");
	}

	/** The reminders tab once the server's (empty) list has replaced the table: a stale row goes. */
	private MainActivity remindsLoaded() throws Exception {
		SQLiteDatabase db = new DBOpenHelper(app).getWritableDatabase();
		ContentValues stale = new ContentValues();
		// Row 99 exists only in the table, so its disappearance shows the page has loaded the
		// server's list and rewritten the table.
		stale.put("remind_key_pk_id", 99);
		stale.put("remind_text", "stale");
		stale.put("remind_week", "1111111");
		db.insert("tb_remind_notes", null, stale);
		db.close();
		MainActivity m = main("remind_item_key");
		LinearLayout list = (LinearLayout) m.findViewById(R.id.remind_list);
		// Both the view and the table must be empty: the view alone is already empty before the
		// load ends.
		waitFor(() -> list.getChildCount() == 0 && remindRows().isEmpty());
		return m;
	}

	@Test
	public void remindersAreAddedSwitchedAndDeletedInTheTableAndOnTheServer() throws Exception {
		// Only the device number is stored; no band is created for these reminder steps.
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", DN);
		MainActivity m = remindsLoaded();
		LinearLayout list = (LinearLayout) m.findViewById(R.id.remind_list);

		((CheckBox) ((LinearLayout) m.findViewById(R.id.remind_weeks)).getChildAt(0)).setChecked(true);
		((EditText) m.findViewById(R.id.remind_text)).setText("Walk");
		// Adding saves the reminder in the table and on the server, then the list shows one row.
		m.findViewById(R.id.remind_add).performClick();
		waitFor(() -> list.getChildCount() == 1);
		// The first weekday box sets the first of the seven week characters; the trailing 1 is
		// remind_set_ok.
		assertEquals("[Walk 1000000 1]", remindRows().toString());
		assertEquals("Walk", serverReminds().getJSONObject(0).getString("remindText"));

		list.getChildAt(0).findViewById(R.id.remind_item_switch).performClick();
		// Switching off sets remind_set_ok to 0 in the table and status to 0 on the server.
		waitFor(() -> remindRows().toString().equals("[Walk 1000000 0]"));
		assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.remind_item_switch)).isChecked());
		assertEquals("0", serverReminds().getJSONObject(0).getString("status"));

		list.getChildAt(0).findViewById(R.id.remind_item_delete).performClick();
		// Deleting removes the reminder from the view, the table and the server.
		waitFor(() -> list.getChildCount() == 0 && remindRows().isEmpty());
		assertEquals(0, serverReminds().length());
	}

	@Test
	public void aBandOrServerThatFailsIsReportedAndThePageKeepsItsState() throws Exception {
		// a reminder switch the server refuses goes back as it was
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", DN);
		MainActivity m = remindsLoaded();
		LinearLayout list = (LinearLayout) m.findViewById(R.id.remind_list);
		((CheckBox) ((LinearLayout) m.findViewById(R.id.remind_weeks)).getChildAt(6)).setChecked(true);
		m.findViewById(R.id.remind_add).performClick();
		waitFor(() -> list.getChildCount() == 1);
		// With the server stopped, the switch's request fails.
		server.stop();
		View item = list.getChildAt(0);
		item.findViewById(R.id.remind_item_switch).performClick();
		// the page's own answer: it shows the table again (a toast alone may be a late one of an earlier test's page)
		waitFor(() -> list.getChildAt(0) != item);
		assertTrue(ShadowToast.showedToast(m.getString(R.string.tabs_server_fail)));
		// The switch is back on and the row keeps remind_set_ok 1: the refused change was kept in
		// neither place.
		assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.remind_item_switch)).isChecked());
		assertEquals("[ 0000001 1]", remindRows().toString());

		BandStandIn band = band(true);
		// The band is in range but refuses connections.
		band.setAcceptConnections(false);
		// the band out of reach: the goals page gives up after its wait
		m = main("goal_item_key");
		((EditText) m.findViewById(R.id.goal_steps)).setText("9000");
		m.findViewById(R.id.goal_save).performClick();
		// A dialog shows while the page waits for the band.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19)); // the page waits 18 s
		assertTrue(ShadowToast.showedToast(m.getString(R.string.tabs_goals_band_fail)));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The goal stays saved in prefs even though the band never took it.
		assertEquals(9000, ConfigHelper.getSharePref(app, "setting", "total_target_steps_key", 2));
	}

	@Test
	public void settingsItemsRestartMainActivityWithTheirPageOrOpenTheDeviceScreens() {
		band(false);
		// as a band leaves them: AdvancedActivity can't take the unset -1.-1
		ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MAJOR_ITEM", 1);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MINOR_ITEM", 0);
		MainActivity m = main("settings_item_key");
		// Parallel arrays: clicking ids[i] must restart MainActivity with keys[i] as dateType, and
		// that page must show pages[i] first.
		int[] ids = { R.id.settings_my_profile, R.id.settings_advanced, R.id.settings_notifi, R.id.settings_heart_rate,
				R.id.settings_help, R.id.settings_about_us, R.id.settings_update };
		String[] keys = { "settings_my_profile_item_key", "settings_advanced_settings_item_key", "settings_notifi_item_key",
				"settings_heart_rate_item_key", "settings_help_item_key", "settings_about_us_item_key",
				"settings_update_item_key" };
		Class<?>[] pages = { BaseSettingActivity.class, AdvancedActivity.class, NotificationActivity.class,
				SetHeartRateActivity.class, HelpActivity.class, AboutAppActivity.class, UpdateFirmwareExActivity.class };
		for (int i = 0; i < ids.length; i++) {
			m.findViewById(ids[i]).performClick();
			Intent next = shadowOf(m).getNextStartedActivity();
			assertEquals(keys[i], next.getStringExtra("dateType"));
			MainActivity page = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			assertTrue(keys[i], pages[i].isInstance(page.fragments.get(0)) && shown(page.fragments.get(0)));
		}
		// With no bound band, the device entry goes to device selection.
		m.findViewById(R.id.settings_device).performClick();
		assertEquals(SelectDeviceActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		// ActivityIndex 4 is left so the user returns to the settings tab.
		assertEquals(4, PublicData.ActivityIndex);
		// Once a device number is stored, the same entry opens device setup instead.
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", DN);
		m.findViewById(R.id.settings_device).performClick();
		assertEquals(SetUpDeviceActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		m.findViewById(R.id.settings_reset).performClick();
		assertEquals(ReSetDeviceActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void profileIsSavedSentToTheServerAndThroughSynBaseInfoToTheBand() throws Exception {
		BandStandIn band = band(true);
		MainActivity m = main("settings_my_profile_item_key");
		m.findViewById(R.id.profile_female).performClick();
		((EditText) m.findViewById(R.id.profile_weight)).setText("72.6");
		m.findViewById(R.id.profile_save).performClick();
		// Type code 4 reads a boolean: female is stored as false. Code 2 reads ints and code 1
		// reads strings.
		assertEquals(false, ConfigHelper.getSharePref(app, "setting", "SEX_ITEM", 4));
		// Year, height and unit are the page's defaults when nothing was stored: 1990, 170 cm, and
		// unit 1 for metric.
		assertEquals(1990, ConfigHelper.getSharePref(app, "setting", "YEAR_ITEM", 2));
		assertEquals("170", ConfigHelper.getSharePref(app, "setting", "info_height", 1));
		assertEquals("72.6", ConfigHelper.getSharePref(app, "setting", "info_weight", 1));
		assertEquals("1", ConfigHelper.getSharePref(app, "setting", "heightunit", 1));
		// Polls the server's user info until the new weight appears; a failed request counts as
		// not yet.
		waitFor(() -> {
			try {
				return "72.6".equals(post(StringUtil.getSetUserInfoStr(app), "userId=" + uid).getJSONObject("data").optString("weight"));
			} catch (Exception e) {
				return false;
			}
		});

		// Saving also starts SynBaseInfoActivity for a result, and that screen writes the profile
		// to the band.
		ShadowActivity.IntentForResult sent = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(SynBaseInfoActivity.class.getName(), sent.intent.getComponent().getClassName());
		SynBaseInfoActivity syn = Robolectric.buildActivity(SynBaseInfoActivity.class, sent.intent).setup().get();
		waitFor(syn::isFinishing);
		// MainActivity answers result code 333 with the success toast checked below.
		assertEquals(333, shadowOf(syn).getResultCode());
		byte[] frame = band.getLastFrame(0x0c);
		assertEquals(0x01, frame[3]); // female
		// Height in cm as one unsigned byte.
		assertEquals(170, frame[8] & 0xff);
		// Low byte first: 72.6 kg is 7260, or 0x1C5C, so frame[9] is 0x5C and frame[10] is 0x1C.
		assertEquals(7260, (frame[9] & 0xff) | (frame[10] & 0xff) << 8); // in 10 g
		shadowOf(m).receiveResult(sent.intent, 333, new Intent());
		assertEquals(m.getString(R.string.tabs_profile_band_ok), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void profileInImperialUnitsIsConvertedOnScreenAndReachesTheBandInMetric() {
		band(true);
		ConfigHelper.setSharePref(app, "setting", "YEAR_ITEM", 1975); // as the server gave it at login
		MainActivity m = main("settings_my_profile_item_key"); // no height or weight stored: 170 cm, 75 kg
		View page = m.getWindow().getDecorView();
		m.findViewById(R.id.profile_imperial).performClick();
		// 170 cm is about 66.9 in, shown as 5 ft 7 in (67 in); 75 kg is about 165.3 lb.
		assertEquals(m.getString(R.string.tabs_profile_height_ft, 5, 7), text(page, R.id.profile_height));
		assertEquals("165.3", text(page, R.id.profile_weight));
		// the height wheel, saved as it opens, keeps the height
		m.findViewById(R.id.profile_height).performClick();
		// Saving the wheel without turning it must leave the height as it was.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.HeightWheelSave).performClick();
		assertEquals(m.getString(R.string.tabs_profile_height_ft, 5, 7), text(page, R.id.profile_height));
		m.findViewById(R.id.profile_save).performClick();
		// Imperial values are stored as shown, height in inches and weight in pounds, with unit 0.
		assertEquals("67", ConfigHelper.getSharePref(app, "setting", "info_height", 1));
		assertEquals("165.3", ConfigHelper.getSharePref(app, "setting", "info_weight", 1));
		assertEquals("0", ConfigHelper.getSharePref(app, "setting", "heightunit", 1));
		assertEquals(1975, ConfigHelper.getSharePref(app, "setting", "YEAR_ITEM", 2));
		Intent sent = shadowOf(m).getNextStartedActivityForResult().intent;
		// The band gets metric values: 67 in × 2.54 = 170.18, sent as 170.2 cm, and 165.3 lb
		// converts back to 75 kg.
		assertEquals("170.2", sent.getStringExtra("height"));
		assertEquals("75", sent.getStringExtra("weight"));
		// A default of 1 means a missing unit extra would fail here.
		assertEquals(0, sent.getIntExtra("unit", 1));
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheWebSite() {
		MainActivity m = main("settings_about_us_item_key");
		// The version appears as 1.0 inside the tabs_about_version text.
		assertEquals(m.getString(R.string.tabs_about_version, "1.0"), text(m.getWindow().getDecorView(), R.id.about_version));
		m.findViewById(R.id.about_website).performClick();
		Intent web = shadowOf(m).getNextStartedActivity();
		assertEquals(ShowWebActivity.class.getName(), web.getComponent().getClassName());
		// The address travels in the loadingUrl extra, and ShowWebActivity loads it into its
		// WebView.
		assertEquals(StringUtil.getCompanyWebStr(app), web.getStringExtra("loadingUrl"));
		ShowWebActivity page = Robolectric.buildActivity(ShowWebActivity.class, web).setup().get();
		assertEquals(StringUtil.getCompanyWebStr(app), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void helpListsTheGuidesAndAGuideOpensItsDocument() {
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", DN);
		MainActivity m = main("settings_help_item_key");
		// Help shows the bound device number after D/N:.
		assertEquals("D/N:" + DN, text(m.getWindow().getDecorView(), R.id.tv_Deivice_SN));
		m.findViewById(R.id.download_layout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The download dialog lists the download string array; item 1 is the guide opened below.
		assertArrayEquals(m.getResources().getStringArray(R.array.download), shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(1);
		Intent guide = shadowOf(m).getNextStartedActivity();
		// The guide opens as a VIEW intent on a PDF address, for whatever app handles it.
		assertEquals(Intent.ACTION_VIEW, guide.getAction());
		assertTrue(guide.getDataString().endsWith("user-guide-zefit2pulse.pdf"));
	}
}
