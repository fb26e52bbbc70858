/*
 * Detects missed calls from phone-state changes: going from ringing straight to idle, with a
 * number seen while ringing, shows a toast naming that number. The previous state and number are
 * kept in static fields, so all instances share them and the ringing-to-idle rule spans instances.
 * readMissCall counts unread missed calls in the system call log.
 */
package cn.talrolor.zefit2.mykronoz.call;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

public class CallListener extends PhoneStateListener{
	private static final String TAG = "CallListener";
	private static int lastetState = TelephonyManager.CALL_STATE_IDLE;
	private Context context;
	private static String lastCallNo = null;
	
	public CallListener(Context context){
		this.context = context;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		Log.v(TAG, "<<==CallListener call state changed : "+incomingNumber);
		
		TelephonyManager telMng = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Log.d(TAG, "<<==state:"+state+"  "+lastCallNo);
		
		// This check runs before lastetState is updated below. An answered call passes through
		// OFFHOOK, so its later IDLE does not trigger the toast.
		if(lastetState == TelephonyManager.CALL_STATE_RINGING 
				&& state ==TelephonyManager.CALL_STATE_IDLE 	
				&& lastCallNo !=null){
			// 此处处理接到手机未接来电
			Toast.makeText(context, "miss call： "+lastCallNo, Toast.LENGTH_LONG).show();
		}
		lastetState = state;		
		
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			lastCallNo = incomingNumber;
			Log.d(TAG, "<<==RINGING");
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			Log.d(TAG, "<<==IDLE");
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			Log.d(TAG, "<<==OFFHOOK");
			break;
		}
	}
	
	private void procMissedCall(String incomingNumber){
	}
	
	/**
     * 获取未读的未接来电总数
     *
     * @return
     */
    private int readMissCall() {
    	int count = 0;
        // Selects missed-type entries still flagged new (1). Only the row count is used, and a
        // null cursor gives 0.
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.TYPE},
                " " + CallLog.Calls.TYPE + "=? and " + CallLog.Calls.NEW + "=?",
                new String[]{CallLog.Calls.MISSED_TYPE + "",
                        1 + ""},
                CallLog.Calls.DEFAULT_SORT_ORDER);
        if(cursor !=null){
        	count = cursor.getCount();
        	Log.d(TAG, "<<==cursor count is "+ count);
        	cursor.close();
        }
        return count;
    }
}
