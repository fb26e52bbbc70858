/*
 * Sends login and device-binding requests through HttpUtil to a local CloudServer and checks the
 * codes HttpResDataService.commonParse makes of the replies, plus what it stores in the setting
 * preferences. commonParse takes the HTTP status, the body HttpUtil kept in httpResponseResult and
 * a request-type string, so each reply is parsed before the next request replaces that body. setUp
 * starts a fresh server for each test and points StringUtil.domain at it.
 */
package cn.talrolor.zefit2.mykronoz.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.StringUtil;

import cloudserver.CloudServer;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpResDataServiceTest {
	private CloudServer server;
	private Context context;
	private HttpUtil http;
	private HttpResDataService parser;

	@Before
	public void setUp() throws Exception {
		server = CloudServer.start();
		StringUtil.domain = server.getUrl();
		context = RuntimeEnvironment.getApplication();
		http = new HttpUtil(context);
		parser = new HttpResDataService(context);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Login sends the password as a hex MD5 with encryptMode=1 and is parsed as type "2"; it gives
	 * 0 here when accepted and 1 when rejected, with the server's own code then in
	 * getResultCode().
	 */
	private int login(String email, String password) {
		int status = http.httpReq("post", StringUtil.getLoginStr(context),
				"account=" + email + "&password=" + password + "&encryptMode=1");
		return parser.commonParse(status, http.httpResponseResult, "2");
	}

	@Test
	public void rejectedLoginGivesOneWithServerCodeAndAcceptedOneKeepsUser() throws Exception {
		String uid = server.addAccount("bob@example.com", "pw", "Bob");
		// Lowercase hex MD5 of the password, padded to 32 digits by %032x so leading zero bytes
		// are kept.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("pw".getBytes("UTF-8"))));

		// A well-formed but wrong hash is rejected with server code 1101; an unknown account gets
		// 1102.
		assertEquals(1, login("bob@example.com", "0123456789abcdef0123456789abcdef"));
		assertEquals("1101", parser.getResultCode());
		assertEquals(1, login("nobody@example.com", md5));
		assertEquals("1102", parser.getResultCode());

		assertEquals(0, login("bob@example.com", md5));
		// An accepted login stores the account id and name as the current user.
		assertEquals(uid, ConfigHelper.getCommonSharePref(context, "setting", "CURRENT_USERID_ITEM", 1));
		assertEquals("Bob", ConfigHelper.getSharePref(context, "setting", "CURRENT_NAME_ITEM", 1));
	}

	/**
	 * Posts to a path under the server's domain and parses with the given type: 18 for the lookup,
	 * 4 for bind, 5 for unbind.
	 */
	private int device(String path, String params, String type) {
		return parser.commonParse(http.httpReq("post", StringUtil.domain + path, params), http.httpResponseResult, type);
	}

	@Test
	public void bindingCodesFollowWhoTheDeviceIsBoundTo() throws Exception {
		String bob = server.addAccount("bob@example.com", "pw", "Bob");
		String carl = server.addAccount("carl@example.com", "pw", "Carl");
		String sn = "01L38A00000000000042";
		// Before any bind the lookup of this watch gives 7789; binding it to Bob gives 0, and
		// repeating the same bind still gives 0.
		assertEquals(7789, device("/sport/api/get_binddevices", "watchId=" + sn, "18"));
		assertEquals(0, device("/sport/api/device_bind", "userId=" + bob + "&watchId=" + sn, "4"));
		assertEquals(0, device("/sport/api/device_bind", "userId=" + bob + "&watchId=" + sn, "4"));
		// Bob binding a second watch gives 7795.
		assertEquals(7795, device("/sport/api/device_bind", "userId=" + bob + "&watchId=01L38A00000000000043", "4"));
		assertEquals(0, device("/sport/api/get_binddevices", "watchId=" + sn, "18"));
		assertEquals("bob@example.com", ConfigHelper.getSharePref(context, "setting", "OTHER_BINDEMAIL_ITEM", 1));
		// Cleared so the next call has to write the email again: Carl's bind of Bob's watch gives
		// 7782 and stores Bob's email.
		ConfigHelper.setSharePref(context, "setting", "OTHER_BINDEMAIL_ITEM", "");
		assertEquals(7782, device("/sport/api/device_bind", "userId=" + carl + "&watchId=" + sn, "4"));
		assertEquals("bob@example.com", ConfigHelper.getSharePref(context, "setting", "OTHER_BINDEMAIL_ITEM", 1));
		// Carl unbinding Bob's watch gives 7784; Bob's unbind gives 0, after which Carl's bind
		// gives 0.
		assertEquals(7784, device("/sport/api/device_unbind", "userId=" + carl + "&watchId=" + sn, "5"));
		assertEquals(0, device("/sport/api/device_unbind", "userId=" + bob + "&watchId=" + sn, "5"));
		assertEquals(0, device("/sport/api/device_bind", "userId=" + carl + "&watchId=" + sn, "4"));
	}

	@Test
	public void unreachableServerGivesIOExceptionCode() throws Exception {
		// Binding port 0 picks a free port; closing it at once leaves nothing listening there, so
		// the connection is refused.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		StringUtil.domain = "http://127.0.0.1:" + port;
		int status = http.httpReq("post", StringUtil.getLoginStr(context), "account=a&password=b");
		// commonParse turns the failed request into -4.
		assertEquals(-4, parser.commonParse(status, http.httpResponseResult, "2"));
	}
}
