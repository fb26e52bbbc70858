/*
 * Drives the manifest-registered phone-state receiver with broadcasts and reads the toast it
 * leaves, checking that only a ring that goes to IDLE without OFFHOOK is reported as a missed
 * call.
 */
package cn.talrolor.zefit2.mykronoz.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

	/**
	 * Sends one PHONE_STATE broadcast and then runs the main looper until idle, because delivery
	 * is queued there and nothing reaches the receiver before that.
	 */
	private static void phoneState(String state, String number) {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void phoneStateBroadcastReachesCallListenerThroughManifestReceiver() {
		// an answered call (RINGING, OFFHOOK, IDLE) is no missed call
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550001");
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5550001");
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, "5550001");
		assertNull(ShadowToast.getTextOfLatestToast());

		// RINGING straight to IDLE is
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550002");
		// The IDLE broadcast carries no number, so the toast text has to come from the number
		// given at RINGING; the expected string must match character for character, colon
		// included.
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertEquals("miss call： 5550002", ShadowToast.getTextOfLatestToast());
	}
}
