/*
 * Tests of the welcome screen. The two-page intro pager drives the dot images and the description
 * text, and the register and login buttons open RegActivity and LoginActivity. A saved account in
 * preferences sends the screen straight to login, unless the login screen's back button is what
 * brought it back. Dots are told apart by the drawable resource their background was created from.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apps.utils.ConfigHelper;

import cn.talrolor.zefit2.mykronoz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	/** The drawable resource each page dot was last given, in order. */
	private static int[] dots(WelcomeActivity welcome) {
		ViewGroup group = (ViewGroup) welcome.findViewById(R.id.layout_dot);
		int n = group.getChildCount();
		// The last two children of layout_dot are taken as the dots for pages 0 and 1, so views
		// placed before them do not matter.
		return new int[]{dotRes(group.getChildAt(n - 2)), dotRes(group.getChildAt(n - 1))};
	}

	private static int dotRes(View dot) {
		// getCreatedFromResId gives the resource the background drawable came from, either the
		// select or the normal icon.
		return shadowOf(dot.getBackground()).getCreatedFromResId();
	}

	private static String desc(WelcomeActivity welcome) {
		return ((TextView) welcome.findViewById(R.id.tv_desc)).getText().toString();
	}

	@Test
	public void introPagesAndDotsFollowThePagerAndTheButtonsOpenRegisterAndLogin() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertFalse(welcome.isFinishing());
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.adv_pager);
		assertEquals(2, pager.getAdapter().getCount());
		int select = R.drawable.welcom_icon_select, normal = R.drawable.welcom_icon_normal;
		// The expected texts are the intro strings formatted with an empty argument.
		String intro1 = String.format(welcome.getString(R.string.login_introduce), "");
		String intro2 = String.format(welcome.getString(R.string.login_introduce2), "");
		assertEquals(select, dots(welcome)[0]);
		assertEquals(normal, dots(welcome)[1]);
		assertEquals(intro1, desc(welcome));

		// setCurrentItem updates the dots and text at once; no looper idle is needed before the
		// asserts.
		pager.setCurrentItem(1);
		assertEquals(normal, dots(welcome)[0]);
		assertEquals(select, dots(welcome)[1]);
		assertEquals(intro2, desc(welcome));
		pager.setCurrentItem(0);
		assertEquals(select, dots(welcome)[0]);
		assertEquals(normal, dots(welcome)[1]);
		assertEquals(intro1, desc(welcome));

		// register keeps the welcome screen under it, log in replaces it
		welcome.findViewById(R.id.btn_reg).performClick();
		assertEquals(RegActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		// Register leaves the welcome screen running under it.
		assertFalse(welcome.isFinishing());
		welcome.findViewById(R.id.btn_login).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		// Login finishes the welcome screen.
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void aSavedAccountGoesStraightToLoginUnlessComingBackFromIt() {
		ConfigHelper.setSharePref(RuntimeEnvironment.getApplication(), "setting", "login_username_key", "ann@example.com");
		ConfigHelper.setSharePref(RuntimeEnvironment.getApplication(), "setting", "login_password_key", "secret1");
		ConfigHelper.setSharePref(RuntimeEnvironment.getApplication(), "setting", "logout_key", 1); // logged out: no auto-login
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// With saved credentials, setup alone starts LoginActivity and finishes the welcome
		// screen.
		Intent toLogin = shadowOf(welcome).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		// LoginActivity's back button comes back here with noautologin=1: the screen stays
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		login.findViewById(R.id.btn_left).performClick();
		// The welcome screen is rebuilt from the intent the back button started.
		welcome = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// Nothing is started this time, so the saved account does not redirect again.
		assertNull(shadowOf(welcome).getNextStartedActivity());
		assertFalse(welcome.isFinishing());
	}
}
