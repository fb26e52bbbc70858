/*
 * Tests the password reset screen against a CloudServer holding one account. openFromLogin reaches
 * the screen the way the login link does, by building it from the intent the login screen started.
 * reset types an email, clicks reset and idles the main looper while a ProgressDialog is the
 * latest dialog, then returns the message of the dialog that followed. The server's
 * passwordResetRequests list shows which emails got a reset.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cloudserver.CloudServer;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.Rig;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ForgotPwdActivityTest {
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = Rig.server();
		server.addAccount("ann@example.com", "secret1", "Ann");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The screen as the login screen's "forgot password" link opens it. */
	private static ForgotPwdActivity openFromLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_forgot_password).performClick();
		return Robolectric.buildActivity(ForgotPwdActivity.class, shadowOf(login).getNextStartedActivity())
				.setup().get();
	}

	/** Types the email, presses reset and runs the main looper until the answer is shown. */
	private static String reset(ForgotPwdActivity forgot, String email) throws InterruptedException {
		((EditText) forgot.findViewById(R.id.reset_email)).setText(email);
		forgot.findViewById(R.id.btn_reset_pwd).performClick();
		// Up to 200 rounds of 25 ms; when the screen rejects the input itself, no ProgressDialog
		// shows and the loop ends at once.
		for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void aKnownEmailGetsItsPasswordResetRequested() throws Exception {
		ForgotPwdActivity forgot = openFromLogin();
		// Surrounding spaces are trimmed: the server got the address without them.
		assertEquals(forgot.getString(R.string.success), reset(forgot, " ann@example.com "));
		assertEquals(Arrays.asList("ann@example.com"), server.passwordResetRequests);
	}

	@Test
	public void badInputIsCheckedFirstAndAnUnknownEmailIsRefused() throws Exception {
		ForgotPwdActivity forgot = openFromLogin();
		assertEquals(forgot.getString(R.string.reg_email_null), reset(forgot, ""));
		assertEquals(forgot.getString(R.string.reg_email_wrong), reset(forgot, "ann.example.com"));
		assertEquals(forgot.getString(R.string.login_username_exist), reset(forgot, "bob@example.com"));
		// The unknown email reaches the server but is refused there without adding a reset
		// request.
		assertEquals(0, server.passwordResetRequests.size());
	}
}
