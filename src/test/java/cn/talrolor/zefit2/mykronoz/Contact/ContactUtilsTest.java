package cn.talrolor.zefit2.mykronoz.Contact;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactUtilsTest {

	/** The phone's call log, SMS and MMS providers, played by tables that run the real selection. */
	public static class PhoneProvider extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("create table calls (_id integer primary key, type integer, new integer)");
			db.execSQL("create table inbox (_id integer primary key, read integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			db.insert(uri.getLastPathSegment(), null, values);
			return uri;
		}

		@Override
		public String getType(Uri uri) { return null; }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static void add(Context context, Uri uri, String k1, int v1, String k2, int v2) {
		ContentValues values = new ContentValues();
		values.put(k1, v1);
		if (k2 != null) values.put(k2, v2);
		context.getContentResolver().insert(uri, values);
	}

	@Test
	public void countsOnlyNewMissedCallsAndUnreadInboxMessages() {
		Context context = RuntimeEnvironment.getApplication();
		// no providers: nothing to count
		assertEquals(0, ContactUtils.UpdateUnAnsweredCalls(context));
		assertEquals(0, ContactUtils.UpdateUnreadMmsSms(context));

		Robolectric.setupContentProvider(PhoneProvider.class, "call_log");
		Robolectric.setupContentProvider(PhoneProvider.class, "sms");
		Robolectric.setupContentProvider(PhoneProvider.class, "mms");
		Uri calls = CallLog.Calls.CONTENT_URI;
		add(context, calls, "type", CallLog.Calls.MISSED_TYPE, "new", 1);
		add(context, calls, "type", CallLog.Calls.MISSED_TYPE, "new", 1);
		add(context, calls, "type", CallLog.Calls.MISSED_TYPE, "new", 0);   // already seen
		add(context, calls, "type", CallLog.Calls.INCOMING_TYPE, "new", 1); // answered
		Uri sms = Uri.parse("content://sms/inbox");
		Uri mms = Uri.parse("content://mms/inbox");
		add(context, sms, "read", 0, null, 0);
		add(context, sms, "read", 0, null, 0);
		add(context, sms, "read", 1, null, 0);
		add(context, mms, "read", 0, null, 0);
		add(context, mms, "read", 1, null, 0);

		assertEquals(2, ContactUtils.UpdateUnAnsweredCalls(context));
		assertEquals(3, ContactUtils.UpdateUnreadMmsSms(context));
	}
}
