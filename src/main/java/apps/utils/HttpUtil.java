package apps.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.Charset;

/**
 * Blocking HTTP requests; callers run them on their own worker threads. Each request returns the
 * HTTP status (200 when the server answered normally), or -2 when the request could not be
 * made (bad address or protocol), -3 when the reply could not be read as text, -4 on an I/O
 * error such as an unreachable server. The reply body is left in httpResponseResult ("" when
 * there is none).
 */
public class HttpUtil {
	private static final String TAG = "HttpUtil";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	private Context mContext;

	public String httpResponseResult = "";

	public HttpUtil() {
	}

	public HttpUtil(Context context) {
		mContext = context;
	}

	/**
	 * method is "get" or "post" in any case; params is a form string such as "a=1&b=2", sent in the
	 * query for GET and as the body for POST.
	 */
	public int httpReq(String method, String url, String params) {
		if ("get".equalsIgnoreCase(method)) {
			if (params != null && params.length() > 0)
				url += (url.indexOf('?') == -1 ? "?" : "&") + params;
			return request("GET", url, null, null);
		}
		return request("POST", url, params, "application/x-www-form-urlencoded; charset=UTF-8");
	}

	public int httpGetReq(String url) {
		return request("GET", url, null, null);
	}

	public int httpPostWithJSON(String url, String json) {
		return request("POST", url, json, "application/json; charset=UTF-8");
	}

	private int request(String method, String url, String body, String contentType) {
		httpResponseResult = "";
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(method);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1)
					bo.write(buf, 0, n);
				in.close();
				httpResponseResult = Charset.forName("UTF-8").newDecoder()
						.onMalformedInput(CodingErrorAction.REPORT)
						.decode(ByteBuffer.wrap(bo.toByteArray())).toString();
			}
			Log.d(TAG, method + " " + url + " -> " + status);
			return status;
		} catch (MalformedURLException e) {
			Log.d(TAG, "bad address " + url + ": " + e);
			return -2;
		} catch (ProtocolException e) {
			Log.d(TAG, "protocol error " + url + ": " + e);
			return -2;
		} catch (CharacterCodingException e) {
			Log.d(TAG, "unreadable reply " + url + ": " + e);
			return -3;
		} catch (IOException e) {
			Log.d(TAG, "I/O error " + url + ": " + e);
			return -4;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public boolean isNetworkConnected() {
		if (mContext == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
