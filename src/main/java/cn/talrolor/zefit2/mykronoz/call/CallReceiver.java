package cn.talrolor.zefit2.mykronoz.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Receives the phone-state broadcast and hands each call state to a CallListener. CallListener
 * keeps the last state and number in static fields, so a new listener per broadcast still sees a
 * RINGING followed by IDLE as a missed call.
 */
public class CallReceiver extends BroadcastReceiver {
	private static final String TAG = "CallReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			return;
		}
		String extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		Log.d(TAG, "<<==phone state: " + extraState + "  " + incomingNumber);

		int state;
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(extraState)) {
			state = TelephonyManager.CALL_STATE_RINGING;
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extraState)) {
			state = TelephonyManager.CALL_STATE_OFFHOOK;
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(extraState)) {
			state = TelephonyManager.CALL_STATE_IDLE;
		} else {
			return;
		}
		new CallListener(context).onCallStateChanged(state, incomingNumber);
	}
}
