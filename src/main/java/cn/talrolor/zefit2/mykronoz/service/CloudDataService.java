package cn.talrolor.zefit2.mykronoz.service;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.StringUtil;

import cn.talrolor.zefit2.mykronoz.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Fetches the signed-in user's sport, sleep and heart-rate data from the cloud on a worker thread.
 * The reply is kept in respondBody and the outcome posted to the handler: what 0 on success,
 * otherwise the HttpResDataService code (-4..-1, 1..3) or 4 when there is no network, always with
 * a String message. With isShowMsgTip a failure is also shown as a toast.
 */
public class CloudDataService {
	private static final String TAG = "CloudDataService";

	private Context mContext;

	private Handler mHandler;

	private String userId = "";

	public String respondBody = "";

	public boolean isShowMsgTip = true;

	public CloudDataService(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/** Reads the user the requests are made for and clears the previous reply. */
	public void setData() {
		userId = (String) ConfigHelper.getCommonSharePref(mContext, "setting", "CURRENT_USERID_ITEM", 1);
		respondBody = "";
	}

	/**
	 * startTime and endTime as "yyyy-MM-dd HH:mm:ss"; type "2" sums by hour ("hours"
	 * yyyyMMddHH), "1" by day ("days" yyyyMMdd), "3" by weekday ("weeks").
	 */
	public void getCloudSportData(String startTime, String endTime, String type) {
		request("POST", StringUtil.getSportDataStr(mContext),
				"personId=" + userId + "&startTime=" + encode(startTime) + "&endTime=" + encode(endTime) + "&queryType=" + type);
	}

	/** The sleep records, with their details, of the days in [startTime, endTime) (milliseconds). */
	public void getCloudSleepRecordData(long startTime, long endTime) {
		request("POST", StringUtil.domain + "/appscomm/api/sleep/record",
				"personId=" + userId + "&startTime=" + startTime + "&endTime=" + endTime);
	}

	/** Sleep durations in hours, type "1" by day ("days"), "2" by weekday ("weeks"). */
	public void getCloudSleepTotalData(long startTime, long endTime, String type) {
		request("POST", StringUtil.getSleepDataStr(mContext),
				"personId=" + userId + "&startTime=" + startTime + "&endTime=" + endTime + "&queryType=" + type);
	}

	/** Heart-rate points; the times come URL-encoded ("yyyy-MM-dd%20HH:mm:ss") and go in the query. */
	public void getCloudHeartRateData(String startTime, String endTime, String type) {
		request("GET", StringUtil.domain + "/appscomm/api/heartrate/record",
				"personId=" + userId + "&startTime=" + startTime + "&endTime=" + endTime + "&queryType=" + type);
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	private void request(final String method, final String url, final String params) {
		new Thread(new Runnable() {
			public void run() {
				HttpUtil httpUtil = new HttpUtil(mContext);
				if (!httpUtil.isNetworkConnected()) {
					report(4, "Not NetworkConnected!");
					return;
				}
				Log.d(TAG, "请求地址：" + url + " " + params);
				int status = httpUtil.httpReq(method, url, params);
				respondBody = httpUtil.httpResponseResult;
				int ret = new HttpResDataService(mContext).commonParse(status, respondBody, "");
				switch (ret) {
					case 0:
						report(0, "GET DATA SUCCESS!");
						break;
					case -1:
						report(-1, "SERVER IS NOT RESPOND!");
						break;
					case -2:
						report(-2, "ClientProtocolException!");
						break;
					case -3:
						report(-3, "ParseException!");
						break;
					case 1:
						report(1, "SERVER RESULT " + respondBody);
						break;
					case 2:
						report(2, "ERROR RESPOND INFO!");
						break;
					case 3:
						report(3, "JSONException!");
						break;
					default:
						report(-4, "IOException!");
						break;
				}
			}
		}).start();
	}

	private void report(final int what, String message) {
		if (what != 0 && isShowMsgTip) {
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(mContext, what == 4 ? R.string.NetWorkError : R.string.HTTPError, Toast.LENGTH_SHORT).show();
				}
			});
		}
		mHandler.obtainMessage(what, message).sendToTarget();
	}
}
