/*
 * Drives LoginActivity against a CloudServer by typing an email and password and clicking log in.
 * waitForReply idles the main looper while a ProgressDialog is up and the screen has not finished;
 * shownMessage then reads the latest dialog's text. A successful login is checked through the
 * started MainActivity and the "setting" preferences, which also receive the goals, sleep,
 * inactivity and notification settings the account holds on the server. Each failure is checked to
 * leave the screen open, with no username kept.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.PublicData;
import apps.utils.StringUtil;

import cloudserver.CloudServer;

import com.sun.net.httpserver.HttpServer;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.Rig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * The device number the tests bind to the account before logging in.
	 */
	private static final String WATCH_ID = "01L28W00000000000042";
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = Rig.server();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Types the account into the screen and presses log in. */
	private static void logIn(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.login_email)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	/** Runs the main looper until the screen has moved on or shown an answer, the request threads being done. */
	private static void waitForReply(LoginActivity login) throws InterruptedException {
		// At most 400 rounds of 25 ms; the loop ends once the screen finishes or the latest dialog
		// is no longer a ProgressDialog.
		for (int i = 0; i < 400 && !login.isFinishing()
				&& ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String shownMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown yet.
		return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static Object pref(String key) {
		return pref(key, 1);
	}

	/** A "setting" pref; type 1 text, 2 int, 4 boolean as ConfigHelper reads them. */
	private static Object pref(String key, int type) {
		// Read through PublicData.appContext2, so the values come from that context's preferences.
		return ConfigHelper.getSharePref(PublicData.appContext2, "setting", key, type);
	}

	@Test
	public void loginKeepsTheAccountAndGoesToTheMainScreenWithTheBoundBand() throws Exception {
		String userId = server.addAccount("ann@example.com", "secret1", "Ann");
		// The bind has to succeed before login for the app to find a bound band.
		assertEquals("0", server.bindDevice(userId, WATCH_ID));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(login, "ann@example.com", "secret1");
		waitForReply(login);

		assertTrue(login.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("ann@example.com", pref("login_username_key"));
		assertEquals("secret1", pref("login_password_key"));
		assertEquals(userId, pref("CURRENT_USERID_ITEM"));
		assertEquals(WATCH_ID, pref("CURRENT_BIND_ID_ITEM"));
		// The bound device type is kept in a static PublicData field, not in the preferences.
		assertEquals(PublicData.TYPE_l28, PublicData.mBindDeviceType);
	}

	/** An email with + logs in to the account the server keeps under it. */
	@Test
	public void anEmailWithAPlusLogsIn() throws Exception {
		server.addAccount("ann+band@example.com", "secret1", "Ann");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The + has to survive the request for the server to find the account under the same
		// email.
		logIn(login, "ann+band@example.com", "secret1");
		waitForReply(login);
		assertTrue(login.isFinishing());
	}

	@Test
	public void inputIsCheckedFirstAndTheServerRefusesAWrongPasswordOrAnUnknownAccount() throws Exception {
		server.addAccount("ann@example.com", "secret1", "Ann");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// An empty email, a malformed email and an empty password are refused on the screen
		// without a request, so each message is read right after the click.
		logIn(login, "", "secret1");
		assertEquals(login.getString(R.string.reg_email_null), shownMessage());
		logIn(login, "ann@example", "secret1");
		assertEquals(login.getString(R.string.reg_email_wrong), shownMessage());
		logIn(login, "ann@example.com", "");
		assertEquals(login.getString(R.string.reg_password_null), shownMessage());

		// A wrong password and an unknown account are refused by the server, so these need
		// waitForReply.
		logIn(login, "ann@example.com", "secret2");
		waitForReply(login);
		assertEquals(login.getString(R.string.login_username_wrong), shownMessage());
		logIn(login, "bob@example.com", "secret1");
		waitForReply(login);
		assertEquals(login.getString(R.string.login_username_exist), shownMessage());
		// a captive portal's page in place of the server's reply
		HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		portal.createContext("/", ex -> {
			byte[] page = "<html>Sign in to the network</html>".getBytes("UTF-8");
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		portal.start();
		// Points the app's requests at that server; StringUtil.domain is static, and it stays so
		// for the rest of this test.
		StringUtil.domain = "http://127.0.0.1:" + portal.getAddress().getPort();
		logIn(login, "ann@example.com", "secret1");
		waitForReply(login);
		// Stopped right after the reply and before the asserts, so a failing assert does not leave
		// it running.
		portal.stop(0);
		assertEquals(login.getString(R.string.HTTPError), shownMessage());

		// None of the failures finished the screen, started MainActivity or kept the username.
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", pref("login_username_key"));
	}

	@Test
	public void loginBringsBackTheSettingsTheAccountKeepsOnTheServer() throws Exception {
		String userId = server.addAccount("ann@example.com", "secret1", "Ann");
		server.bindDevice(userId, WATCH_ID);
		// as the goals, advanced settings and notification screens store them
		HttpUtil http = new HttpUtil(RuntimeEnvironment.getApplication());
		String who = "userId=" + userId + "&watchId=" + WATCH_ID;
		// steps 12000, activity 45 and sleep 7 come back as the step, active-minutes and sleep
		// goals below.
		http.httpPostWithJSON(StringUtil.domain + "/appscomm/api/sport-info/target/set", "{\"personId\":\"" + userId
				+ "\",\"steps\":12000,\"dist\":9,\"cal\":500,\"activity\":45,\"sleep\":7}");
		// status=0 comes back as the sleep switch being off.
		http.httpReq("post", StringUtil.domain + "/sport/api/set_sleep_remind", who + "&startTime=22:30&endTime=06:45&status=0");
		http.httpReq("post", StringUtil.domain + "/sport/api/set_stay_remind",
				who + "&startTime=09:00&endTime=18:30&interval=90&repeat=1010000&status=1");
		http.httpReq("post", StringUtil.domain + "/sport/api/set_notify_info", who + "&status=1010001");

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(login, "ann@example.com", "secret1");
		waitForReply(login);
		assertTrue(login.isFinishing());
		assertEquals(12000, pref("total_target_steps_key", 2));
		assertEquals(45, pref("total_target_active_minutes_key", 2));
		assertEquals(7, pref("total_target_sleep_key", 2));
		assertEquals(false, pref("AUTOSLEEP_SW_ITEM_KEY", 4));
		// 22:30 and 06:45 are split into separate hour and minute preferences.
		assertEquals(22, pref("SLEEP_BEDTIMEH_KEY", 2));
		assertEquals(30, pref("SLEEP_BEDTIMEM_KEY", 2));
		assertEquals(6, pref("SLEEP_AWAKETIMEH_KEY", 2));
		assertEquals(45, pref("SLEEP_AWAKETIMEM_KEY", 2));
		assertEquals(true, pref("INACTIVITY_SW_KEY", 4));
		assertEquals(90, pref("INACTIVITY_INTERVAL_KEY", 2));
		// Inactivity times come back as minutes of the day: 09:00 gives 9 × 60 = 540, and 18:30
		// gives 18 × 60 + 30 = 1110.
		assertEquals(540, pref("INACTIVITY_START_KEY", 2));
		assertEquals(1110, pref("INACTIVITY_END_KEY", 2));
		assertEquals("1010000", pref("INACTIVITY_WEEKS_KEY", 1));
		// From status 1010001, call, SMS and anti-lost come back on and missed calls off.
		assertEquals(true, pref("NOTI_CALLSW_ITEM_KEY", 4));
		assertEquals(false, pref("NOTI_MISCALLSW_ITEM_KEY", 4));
		assertEquals(true, pref("NOTI_SMSSW_ITEM_KEY", 4));
		assertEquals(true, pref("NOTI_ANTILOST_SW_ITEM_KEY", 4));
	}
}
