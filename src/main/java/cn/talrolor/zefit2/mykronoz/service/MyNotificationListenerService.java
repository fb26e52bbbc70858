package cn.talrolor.zefit2.mykronoz.service;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

/**
 * The app's notification listener (the user allows it in the system's notification-listener
 * settings, which NotificationActivity opens). Each notification posted or removed on the phone
 * is passed to MyPushMsgService as a broadcast whose "event" extra is the posting app's package.
 */
public class MyNotificationListenerService extends NotificationListenerService {
	private static final String TAG = "MyNotificationListener";

	public static final String ACTION_NEW_NOTIFICATION = "com.appscomm.new_notification_l28w";
	public static final String ACTION_DEL_NOTIFICATION = "com.appscomm.del_notification_l28w";

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		sendNotificationEvent(ACTION_NEW_NOTIFICATION, sbn);
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		sendNotificationEvent(ACTION_DEL_NOTIFICATION, sbn);
	}

	private void sendNotificationEvent(String action, StatusBarNotification sbn) {
		if (sbn == null) {
			return;
		}
		Log.d(TAG, action + " event:" + sbn.getPackageName());
		Intent intent = new Intent(action);
		intent.putExtra("event", sbn.getPackageName());
		// only this app's MyPushMsgService listens for these
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
