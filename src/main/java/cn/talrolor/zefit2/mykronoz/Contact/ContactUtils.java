package cn.talrolor.zefit2.mykronoz.Contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.util.Log;

/**
 * Counts read from the phone's providers for MyPushMsgService: the missed calls not yet seen and
 * the unread SMS and MMS. Each count is 0 when a provider gives no cursor or refuses the query.
 */
public class ContactUtils {
	private static final String TAG = "ContactUtils";

	private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");
	private static final Uri MMS_INBOX = Uri.parse("content://mms/inbox");

	/**
	 * 获取未读的未接来电总数
	 *
	 * @return missed calls still flagged as new in the call log
	 */
	public static int UpdateUnAnsweredCalls(Context context) {
		int count = countRows(context, CallLog.Calls.CONTENT_URI,
				CallLog.Calls.TYPE + "=? and " + CallLog.Calls.NEW + "=?",
				new String[] { CallLog.Calls.MISSED_TYPE + "", 1 + "" });
		Log.d(TAG, "<<==unanswered calls: " + count);
		return count;
	}

	/**
	 * 获取未读短信和彩信总数
	 *
	 * @return unread SMS in the inbox plus unread MMS in the inbox
	 */
	public static int UpdateUnreadMmsSms(Context context) {
		int count = countRows(context, SMS_INBOX, "read=?", new String[] { "0" })
				+ countRows(context, MMS_INBOX, "read=?", new String[] { "0" });
		Log.d(TAG, "<<==unread sms and mms: " + count);
		return count;
	}

	private static int countRows(Context context, Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { "_id" },
					selection, selectionArgs, null);
			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			// e.g. SecurityException when the phone's permission has not been granted
			Log.w(TAG, "query " + uri + " failed: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}
}
