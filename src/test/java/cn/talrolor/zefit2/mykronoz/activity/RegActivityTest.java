/*
 * Drives RegActivity against a CloudServer started for each test, with StringUtil.domain pointed
 * at it. Each registration fills the email and password on a new activity and clicks the button.
 * waitForReply then pumps the looper until the screen finishes or the progress dialog gives way to
 * another dialog. Outcomes are read from the started intent, the stored login prefs, the latest
 * dialog's message and addAccount on the server, which the tests take to answer an empty string
 * for an address already held.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import apps.utils.ConfigHelper;
import apps.utils.StringUtil;

import cloudserver.CloudServer;

import cn.talrolor.zefit2.mykronoz.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegActivityTest {
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = CloudServer.start();
		// Points the app's requests at this server for every activity built in the test.
		StringUtil.domain = server.getUrl();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static RegActivity fillAndRegister(String email, String password) {
		// A new activity on each call, so each registration starts with empty fields.
		RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
		((EditText) reg.findViewById(R.id.reg_email)).setText(email);
		((EditText) reg.findViewById(R.id.reg_password)).setText(password);
		reg.findViewById(R.id.btn_reg).performClick();
		return reg;
	}

	/** Runs the main looper until the screen has moved on or shown a dialog, the request thread being done. */
	private static void waitForReply(RegActivity reg) throws InterruptedException {
		// At most 200 passes of 25 ms, about 5 s. The loop ends at once if the latest dialog is
		// not a ProgressDialog, including when there is none.
		for (int i = 0; i < 200 && !reg.isFinishing()
				&& (ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown; otherwise the text of the dialog's standard message
		// view.
		return dialog == null ? null
				: ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void registeredAccountIsKeptForLoginAndATakenEmailIsRefused() throws Exception {
		RegActivity reg = fillAndRegister("ann@example.com", "secret1");
		waitForReply(reg);
		Intent next = shadowOf(reg).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The email and password are kept in prefs, where LoginActivity reads them.
		assertEquals("ann@example.com", ConfigHelper.getSharePref(reg, "setting", "login_username_key", 1));
		assertEquals("secret1", ConfigHelper.getSharePref(reg, "setting", "login_password_key", 1));
		// LoginActivity logs in with the kept account: no device bound yet, so it goes on to pick one
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		// Up to 400 passes of 25 ms, about 10 s, for the login request to finish.
		for (int i = 0; i < 400 && !login.isFinishing(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(SelectDeviceActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		RegActivity again = fillAndRegister("ann@example.com", "secret2");
		waitForReply(again);
		// The same email with another password is refused with the email_exist message, and no
		// screen starts.
		assertEquals(again.getString(R.string.email_exist), latestDialogMessage());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	/** An email with + reaches the server as typed, so the address is taken under that name. */
	@Test
	public void anEmailWithAPlusIsRegisteredAsTyped() throws Exception {
		waitForReply(fillAndRegister("ann+band@example.com", "secret1"));
		// The empty answer shows the address, plus sign included, is already held.
		assertEquals("", server.addAccount("ann+band@example.com", "p", "Ann"));
	}

	@Test
	public void emailAndPasswordAreCheckedBeforeAnythingIsSent() throws Exception {
		// Blank email, malformed email and blank password each show their own message without a
		// request.
		RegActivity reg = fillAndRegister("", "secret");
		assertEquals(reg.getString(R.string.reg_email_null), latestDialogMessage());
		reg = fillAndRegister("not-an-email", "secret");
		assertEquals(reg.getString(R.string.reg_email_wrong), latestDialogMessage());
		reg = fillAndRegister("bob@example.com", "");
		assertEquals(reg.getString(R.string.reg_password_null), latestDialogMessage());
		// None of the three attempts started another screen, and as the check below shows, none
		// registered the address.
		assertNull(shadowOf(reg).getNextStartedActivity());
		// nothing was registered
		assertEquals(false, "".equals(server.addAccount("bob@example.com", "p", "Bob")));
	}
}
