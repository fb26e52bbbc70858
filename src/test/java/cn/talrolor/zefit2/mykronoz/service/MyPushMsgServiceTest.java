/*
 * Drives MyPushMsgService from phone events to the frames BandStandIn records over a Robolectric
 * GATT link. Providers supply contacts, call log and SMS, the shadow TelephonyManager changes call
 * state, and a notification listener posts app notifications. setUp stores the band's address,
 * turns on four notification switches and hands a BluetoothLeService binder to bindService before
 * it creates the push service. Each test triggers an event, advances the main looper (sleeping
 * where the service measures real time) and compares the last frame written for a command byte.
 */
package cn.talrolor.zefit2.mykronoz.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.CallLog;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;

import band.BandStandIn;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Calls, missed calls, SMS and app notifications reach the band as MyPushMsgService's frames. */
@RunWith(RobolectricTestRunner.class)
public class MyPushMsgServiceTest {
	private static final String MAC = "C0:FF:EE:00:00:02";

	/** The phone's contacts, call log and SMS providers: tables that run the service's own queries. */
	public static class PhoneProvider extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("create table calls (_id integer primary key, type integer, new integer)");
			db.execSQL("create table inbox (_id integer primary key, type integer, read integer,"
					+ " date integer, address text, person text, body text)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.getPath().startsWith("/data/phones/filter/")) {
				// MatrixCursor.addRow needs as many values as columns, so this lookup works only
				// with a one-column projection; only the number 5550100 gets a name, and any other
				// number gets an empty cursor.
				MatrixCursor names = new MatrixCursor(projection);
				if ("5550100".equals(uri.getLastPathSegment())) {
					names.addRow(new Object[] { "Alice" });
				}
				return names;
			}
			return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			db.insert(uri.getLastPathSegment(), null, values);
			// notifyChange tells any ContentObserver on this URI about the insert; without it an
			// observer would never see the new row.
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		}

		@Override
		public String getType(Uri uri) { return null; }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private Application app;
	private BandStandIn band;
	private String deviceName;
	private ServiceController<MyPushMsgService> push;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PublicData.appContext2 = app;
		PublicData.isSynningSportData = false;
		// The bound-device name is a static field that tests overwrite, so it is saved here and
		// put back in tearDown.
		deviceName = PublicData.mBindDeviceName;
		PublicData.mBindDeviceName = PublicData.NAME_ZEFIT2;
		// The connected flag is static and outlives a test, so it is cleared before each one.
		BluetoothLeService.isConnected = false;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		band = new BandStandIn("BAND#0001A2B3", MAC);
		// MAC_KEY holds the same address the band was created with.
		ConfigHelper.setSharePref(app, "setting", "MAC_KEY", MAC);
		for (String sw : new String[] { "NOTI_CALLSW_ITEM_KEY", "NOTI_MISCALLSW_ITEM_KEY",
				"NOTI_SMSSW_ITEM_KEY", "NOTI_SOCSW_ITEM_KEY" }) {
			ConfigHelper.setSharePref(app, "setting", sw, true);
		}
		Robolectric.setupContentProvider(PhoneProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(PhoneProvider.class, "call_log");
		Robolectric.setupContentProvider(PhoneProvider.class, "sms");
		// The binder of this instance is registered so that any bindService for BluetoothLeService
		// gets it, which routes the push service's writes to the band.
		BluetoothLeService ble = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), ble.onBind(new Intent()));
		push = Robolectric.buildService(MyPushMsgService.class).create();
		// Advancing the looper one second lets work the service posted in onCreate run before a
		// test acts.
		idle(1);
	}

	@After
	public void tearDown() {
		push.destroy();
		PublicData.mBindDeviceName = deviceName;
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The service skips call states closer than half a second apart (in real time). */
	private void callState(int state, String number) throws InterruptedException {
		// Sleeping 600 ms keeps back-to-back calls, as in the first test, beyond that gap; idle(3)
		// then runs what the state change posted.
		Thread.sleep(600);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(state, number);
		idle(3);
	}

	private static byte[] frame(int... bytes) {
		byte[] f = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// The cast keeps the low eight bits, so a literal such as 0x8f (143) becomes the
			// signed byte -113 that frames hold.
			f[i] = (byte) bytes[i];
		}
		return f;
	}

	@Test
	public void incomingCallShowsTheContactsNameAndAMissedCallTheirCount() throws Exception {
		ContentValues missed = new ContentValues();
		missed.put("type", CallLog.Calls.MISSED_TYPE);
		missed.put("new", 1);
		// One new missed call is already in the log when the phone rings, so the count sent after
		// the call ends is 1.
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, missed);

		callState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		byte[] call = band.getLastFrame(0xb2);
		// The expected call frame is 56 bytes: header 6e 01 b2, the contact name's ASCII bytes
		// from index 3, zero padding, and 8f at index 55.
		byte[] name = new byte[56];
		System.arraycopy(new byte[] { 0x6e, 0x01, (byte) 0xb2, 'A', 'l', 'i', 'c', 'e' }, 0, name, 0, 8);
		name[55] = (byte) 0x8f;
		assertArrayEquals(name, call);

		// not answered: the band is told of one missed call
		callState(TelephonyManager.CALL_STATE_IDLE, "");
		// Index 5 holds the missed-call count, 1 here.
		assertArrayEquals(frame(0x6e, 0x01, 0xb3, 0x01, 0x02, 1, 0x8f), band.getLastFrame(0xb3));
	}

	@Test
	public void newSmsReachesTheBandWithSenderAndText() throws InterruptedException {
		// The device name changes before the restart, so the new service instance is created with
		// it.
		PublicData.mBindDeviceName = PublicData.NAME_ZEFIT2PULSE;
		// MainActivity restarts the push service (it does whenever a settings page opens)
		push.destroy();
		push = Robolectric.buildService(MyPushMsgService.class).create();
		ContentValues sms = new ContentValues();
		sms.put("type", 1);
		sms.put("read", 0);
		sms.put("date", System.currentTimeMillis());
		sms.put("address", "5550100");
		sms.put("body", "See you at 6");
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1500); // the link comes up a second later, after a tick of the old service's timer
		idle(3);

		byte[] f = band.getLastFrame(0xb6);
		assertNotNull(f);
		assertEquals(0x81, f[3] & 0xff); // one package
		// The sender is shown as the contact name looked up by number, at bytes 4 to 8; byte 44
		// holds the body length 12, and the body follows from byte 45.
		assertEquals("Alice", new String(f, 4, 5));
		assertEquals(12, f[44]);
		assertEquals("See you at 6", new String(f, 45, 12));
	}

	@Test
	public void callFromAnInternationalNumberShowsItOnTheBand() throws Exception {
		callState(TelephonyManager.CALL_STATE_RINGING, "+33155501000");
		byte[] call = band.getLastFrame(0xb2);
		assertNotNull(call);
		// No contact matches this number, so the frame carries the number itself: all 12
		// characters from index 3, '+' included.
		assertEquals("+33155501000", new String(call, 3, 12));
	}

	@Test
	public void unreadSmsOlderThanHalfAMinuteGivesAPulseBandTheCount() throws InterruptedException {
		PublicData.mBindDeviceName = PublicData.NAME_ZEFIT2PULSE;
		ContentValues sms = new ContentValues();
		sms.put("type", 1);
		sms.put("read", 0);
		// The message is dated 60 000 ms back, past half a minute; the expected frame differs from
		// the missed-call frame only at index 4.
		sms.put("date", System.currentTimeMillis() - 60 * 1000);
		sms.put("address", "5550100");
		sms.put("body", "See you at 6");
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1500);
		idle(3);
		assertArrayEquals(frame(0x6e, 0x01, 0xb3, 0x01, 0x08, 1, 0x8f), band.getLastFrame(0xb3));
	}

	@Test
	public void appNotificationPostedThroughTheListenerCountsOnTheBand() {
		MyNotificationListenerService listener =
				Robolectric.buildService(MyNotificationListenerService.class).create().get();
		StatusBarNotification sbn = new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null,
				1000, 0, new Notification(), Process.myUserHandle(), null, 0L);
		listener.onNotificationPosted(sbn);
		idle(3);
		byte[] social = band.getLastFrame(0xb3);
		assertNotNull(social);
		// Only the first five bytes are compared, so the bytes after the header and first data
		// byte go unchecked.
		assertArrayEquals(frame(0x6e, 0x01, 0xb3, 0x01, 0x20), Arrays.copyOf(social, 5));
	}
}
