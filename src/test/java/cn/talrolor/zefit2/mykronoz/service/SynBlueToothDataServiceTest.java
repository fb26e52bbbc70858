/*
 * Runs SynBlueToothDataService against Rig's server and band, checking where today's totals end
 * up: the local database, shared preferences and the server. It also checks that a failed upload
 * or an unreachable band ends in the failure broadcast. A receiver registered in setUp collects
 * the OK and FAIL actions. runSync starts the service, pumps the main looper until an action
 * arrives or time runs out, and then requires that the service stopped itself and left auto-sync
 * mode.
 */
package cn.talrolor.zefit2.mykronoz.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;

import apps.utils.ConfigHelper;
import band.BandStandIn;
import cloudserver.CloudServer;
import cn.talrolor.zefit2.mykronoz.Rig;
import cn.talrolor.zefit2.mykronoz.model.SportsEveryDate;

@RunWith(RobolectricTestRunner.class)
public class SynBlueToothDataServiceTest {
	private static final String MAC = "C0:FF:EE:00:00:02";

	/**
	 * Holds the OK and FAIL actions in the order they arrive; runSync stops waiting once the list
	 * holds one.
	 */
	private final List<String> heard = new ArrayList<String>();
	private Application app;
	private CloudServer server;
	private BandStandIn band;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = Rig.server();
		band = Rig.band("L28W#0001A2B3", MAC, true);
		IntentFilter filter = new IntentFilter(SynBlueToothDataService.DOWNLOAD_SPORTDATA_OK);
		filter.addAction(SynBlueToothDataService.DOWNLOAD_SPORTDATA_FAIL);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private ServiceController<SynBlueToothDataService> runSync(Intent start, int seconds) throws InterruptedException {
		ServiceController<SynBlueToothDataService> sync = Robolectric.buildService(SynBlueToothDataService.class, start)
				.create().startCommand(0, 1);
		assertTrue(SynBlueToothDataService.isInAutoSynMode);
		// Each turn advances the looper 100 ms and sleeps 10 ms of real time so that background
		// threads can post; seconds=10 allows up to 100 turns.
		for (int i = 0; i < seconds * 10 && heard.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		// A service that never called stopSelf fails here even if a broadcast was heard.
		assertTrue(shadowOf(sync.get()).isStoppedBySelf());
		sync.destroy();
		assertFalse(SynBlueToothDataService.isInAutoSynMode);
		return sync;
	}

	@Test
	public void storesAndUploadsTheBandsTotals() throws Exception {
		String userId = server.addAccount("sync@example.com", "secret", "Sync");
		ConfigHelper.setSharePref(app, "setting", "CURRENT_USERID_ITEM", userId);
		// Steps 4321, calories 210, energy 77, energy goal 300.
		band.setTotals(4321, 210, 77, 300);
		// Always on with a bound band: MyPushMsgService's timer starts the sync, 20 s (real time) after
		// the push service starts, and Android then runs the intent it started.
		ConfigHelper.setSharePref(app, "setting", "ALWAYS_ON_KEY", true);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_BIND_ID_ITEM", "L28W0001A2B3");
		// The send time is static, so it is reset before the push service starts.
		BluetoothLeService.lastSendCommandTime = 0;
		ServiceController<MyPushMsgService> push = Robolectric.buildService(MyPushMsgService.class).create();
		Intent sync = new Intent(app, SynBlueToothDataService.class), started = null;
		// Polls every 100 ms, up to 400 times (40 s), for the intent the push service starts.
		// filterEquals compares action, component and data, not extras, and returns false while
		// started is null.
		for (int i = 0; i < 400 && !sync.filterEquals(started); i++) {
			Thread.sleep(100);
			started = shadowOf(app).getNextStartedService();
		}
		push.destroy();
		assertTrue(sync.filterEquals(started));
		// The intent the push service started is delivered to a fresh service instance, as Android
		// would run it.
		runSync(started, 10);

		assertEquals(SynBlueToothDataService.DOWNLOAD_SPORTDATA_OK, heard.get(0));
		SportsEveryDate today = new DBService2(app).getSportsEveryDate(Calendar.getInstance());
		assertEquals(4321, today.date_steps);
		assertEquals(210, today.date_cal);
		assertEquals(77, today.date_energy);
		assertEquals(4321, ((Integer) ConfigHelper.getSharePref(app, "setting", "cur_steps_total", 2)).intValue());
		// The distance is stored as text with two decimals; 3241 / 1000 rounded to two places
		// gives this 3.24, matching the server's dist below.
		assertEquals("3.24", ConfigHelper.getSharePref(app, "setting", "cur_dis_total1", 1));
		InputStream in = new URL(server.getUrl() + "/sport/api/get_sport_total?userId=" + userId
				+ "&startTime=0&endTime=" + (System.currentTimeMillis() + 86400000L) + "&queryType=1").openStream();
		// The \A delimiter makes next() return the whole response body in one token.
		String totals = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		assertTrue(totals, totals.contains("\"steps\":4321"));
		assertTrue(totals, totals.contains("\"dist\":3241"));
	}

	@Test
	public void failsWhenTheBandOrTheServerDoesNotAnswer() throws Exception {
		// The server knows no such user: the totals are stored, the upload fails.
		ConfigHelper.setSharePref(app, "setting", "CURRENT_USERID_ITEM", "999999");
		band.setTotals(12, 1, 1, 1);
		runSync(null, 10);
		assertEquals(SynBlueToothDataService.DOWNLOAD_SPORTDATA_FAIL, heard.get(0));
		// The totals stay in the local database although the upload failed.
		assertEquals(12, new DBService2(app).getSportsEveryDate(Calendar.getInstance()).date_steps);

		// A band that takes no connection: the sync gives up.
		heard.clear();
		// The static flag is cleared so the service does not treat the dropped link as still up;
		// the 40 s wait gives the sync time to give up.
		BluetoothLeService.isConnected = false;
		band.dropLink();
		band.setAcceptConnections(false);
		runSync(null, 40);
		assertEquals(SynBlueToothDataService.DOWNLOAD_SPORTDATA_FAIL, heard.get(0));
	}
}
