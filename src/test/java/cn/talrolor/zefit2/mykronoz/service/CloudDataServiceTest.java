/*
 * Uploads sport records to a local CloudServer through HttpUtil and reads them back with
 * CloudDataService, checking that one day's query returns steps and distance summed per hour.
 * setUp starts the server and points StringUtil.domain at it, so every app URL built from that
 * domain reaches it; tearDown stops it after each test.
 */
package cn.talrolor.zefit2.mykronoz.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.StringUtil;

import cloudserver.CloudServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudDataServiceTest {
	private CloudServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = CloudServer.start();
		StringUtil.domain = server.getUrl();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void sportQueryReturnsUploadedDataSummedByHour() throws Exception {
		// The new account's id is stored as the current user in the setting preferences before any
		// request is made.
		String uid = server.addAccount("ann@example.com", "secret", "Ann");
		ConfigHelper.setSharePref(context, "setting", "CURRENT_USERID_ITEM", uid);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		long nine = f.parse("2024-03-05 09:10").getTime();
		// Two records fall in the 09:00 hour of 5 March (09:10 and 09:40), one at 14:00 that day
		// and one on 6 March, outside the queried day.
		String upload = "{\"personId\":\"" + uid + "\",\"details\":["
				+ "{\"startTime\":" + nine + ",\"steps\":100,\"cal\":5,\"dist\":70},"
				+ "{\"startTime\":" + (nine + 30 * 60000) + ",\"steps\":50,\"cal\":2,\"dist\":35},"
				+ "{\"startTime\":" + f.parse("2024-03-05 14:00").getTime() + ",\"steps\":7,\"cal\":1,\"dist\":5},"
				+ "{\"startTime\":" + f.parse("2024-03-06 09:00").getTime() + ",\"steps\":9,\"cal\":1,\"dist\":6}]}";
		HttpUtil httpUtil = new HttpUtil(context);
		assertEquals(200, httpUtil.httpPostWithJSON(StringUtil.getUploadSportDataStr(context), upload));

		final List<Message> got = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain copies the message, since the looper recycles the one handed to
				// handleMessage once it returns.
				got.add(Message.obtain(msg));
			}
		};
		CloudDataService service = new CloudDataService(context, handler);
		service.setData();
		service.getCloudSportData("2024-03-05 00:00:00", "2024-03-05 23:59:59", "2");
		// The result arrives later through handler, so this loop sleeps and drains the main looper
		// every 20 ms for up to ten seconds, stopping at the first message.
		long end = System.currentTimeMillis() + 10000;
		while (got.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, got.get(0).what);
		// The raw body stays in respondBody; its data array has one entry per hour with records.
		JSONArray data = new JSONObject(service.respondBody).getJSONArray("data");
		assertEquals(2, data.length());
		assertEquals("2024030509", data.getJSONObject(0).getString("hours"));
		// 150 = 100 + 50 steps and 105 = 70 + 35 distance from the two records in the 9 o'clock
		// hour; the 6 March record is left out.
		assertEquals(150, data.getJSONObject(0).getInt("steps"));
		assertEquals(105.0, data.getJSONObject(0).getDouble("dist"), 0.001);
		assertEquals("2024030514", data.getJSONObject(1).getString("hours"));
		assertEquals(7, data.getJSONObject(1).getInt("steps"));
	}
}
