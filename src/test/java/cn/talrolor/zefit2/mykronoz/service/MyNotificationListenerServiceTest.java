/*
 * Checks that MyNotificationListenerService turns a posted notification and then a removed one
 * into two application broadcasts, in that order. Each broadcast carries the posting package name
 * as its "event" extra. Robolectric builds the service with create(), the test calls its callbacks
 * directly, and the shadow application records every broadcast intent that is sent.
 */
package cn.talrolor.zefit2.mykronoz.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyNotificationListenerServiceTest {

	@Test
	public void postedAndRemovedNotificationsAreBroadcastWithPostingPackage() {
		Application app = RuntimeEnvironment.getApplication();
		MyNotificationListenerService listener =
				Robolectric.buildService(MyNotificationListenerService.class).create().get();
		StatusBarNotification sbn = new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null,
				1000, 0, new Notification(), Process.myUserHandle(), null, 0L);

		listener.onNotificationPosted(sbn);
		listener.onNotificationRemoved(sbn);

		// Broadcasts are recorded in send order, so index 0 must be the posted event and index 1
		// the removed one.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(2, sent.size());
		assertEquals("com.appscomm.new_notification_l28w", sent.get(0).getAction());
		assertEquals("com.whatsapp", sent.get(0).getStringExtra("event"));
		assertEquals("com.appscomm.del_notification_l28w", sent.get(1).getAction());
		assertEquals("com.whatsapp", sent.get(1).getStringExtra("event"));
	}
}
