package cn.talrolor.zefit2.mykronoz.service;

import android.content.Context;
import android.util.Log;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a server reply into the code the caller switches on, and keeps what the reply carries
 * where the app reads it later.
 *
 * Codes: the negative request errors of HttpUtil pass through (-2 ClientProtocolException, -3
 * ParseException, -4 IOException); -1 the server did not answer normally (HTTP status not 200
 * or no body); 2 the body is not a server reply (no "result"); 3 the body is not JSON; 0 result
 * "0"; 1 any other result, whose code getResultCode() gives. Binding requests pass their own
 * result codes on instead of 1: type "18" (check) 7789 not bound, type "4" (bind) 7782 bound to
 * another account and 7795 a device of the same type already bound, type "5" (unbind) 7784.
 *
 * Kept on success: type "1" (register), "2" (login) and "7" (user info) the user id, name,
 * bound device and profile; "6" (goals) the cloud goals. Type "18" with result 0 (device bound)
 * and type "4" with 7782 keep the email of the account the device is bound to.
 */
public class HttpResDataService {
	private static final String TAG = "HttpResDataService";

	private Context mContext;

	private String resultCode = "";

	public HttpResDataService(Context context) {
		mContext = context;
	}

	public String getResultCode() {
		return resultCode;
	}

	public int commonParse(int status, String body, String type) {
		resultCode = "";
		if (status < 0) {
			return status;
		}
		if (status != 200 || body == null || "".equals(body)) {
			return -1;
		}
		if (body.indexOf("\"result\"") == -1) {
			return 2;
		}
		try {
			JSONObject json = new JSONObject(body);
			resultCode = json.getString("result");
			JSONObject data = json.optJSONObject("data");
			Log.d(TAG, "type " + type + " result " + resultCode);
			if ("0".equals(resultCode)) {
				if ("1".equals(type) || "2".equals(type) || "7".equals(type)) {
					saveAccount(data);
				} else if ("6".equals(type)) {
					saveGoals(data);
				} else if ("18".equals(type)) {
					saveOtherBindEmail(data);
				}
				return 0;
			}
			if (("18".equals(type) && "7789".equals(resultCode))
					|| ("4".equals(type) && ("7782".equals(resultCode) || "7795".equals(resultCode)))
					|| ("5".equals(type) && "7784".equals(resultCode))) {
				if ("7782".equals(resultCode)) {
					saveOtherBindEmail(data);
				}
				return Integer.parseInt(resultCode);
			}
			return 1;
		} catch (JSONException e) {
			Log.d(TAG, "JSONException: " + e.getMessage());
			return 3;
		}
	}

	private void saveOtherBindEmail(JSONObject data) {
		if (data != null) {
			ConfigHelper.setSharePref(mContext, "setting", "OTHER_BINDEMAIL_ITEM", data.optString("email"));
		}
	}

	/** userId, userName, watchId ("" when none is bound), sex (0 male), birthday yyyy-MM-dd, height, weight, unit (0 inch/lb, 1 cm/kg). */
	private void saveAccount(JSONObject data) {
		if (data == null) {
			return;
		}
		if (data.has("userId")) {
			ConfigHelper.setSharePref(mContext, "setting", "CURRENT_USERID_ITEM", data.optString("userId"));
		}
		if (data.has("userName")) {
			ConfigHelper.setSharePref(mContext, "setting", "CURRENT_NAME_ITEM", data.optString("userName"));
		}
		if (data.has("watchId")) {
			ConfigHelper.setSharePref(mContext, "setting", "CURRENT_BIND_ID_ITEM", data.optString("watchId"));
		}
		if (data.has("sex")) {
			ConfigHelper.setSharePref(mContext, "setting", "SEX_ITEM", data.optInt("sex") == 0);
		}
		String[] birthday = data.optString("birthday").split("-");
		if (birthday.length == 3) {
			try {
				ConfigHelper.setSharePref(mContext, "setting", "YEAR_ITEM", Integer.parseInt(birthday[0].trim()));
				ConfigHelper.setSharePref(mContext, "setting", "MONTH_ITEM", Integer.parseInt(birthday[1].trim()));
				ConfigHelper.setSharePref(mContext, "setting", "DAY_ITEM", Integer.parseInt(birthday[2].trim()));
			} catch (NumberFormatException e) {
				Log.d(TAG, "bad birthday " + data.optString("birthday"));
			}
		}
		if (data.has("height")) {
			ConfigHelper.setSharePref(mContext, "setting", "info_height", data.optString("height"));
		}
		if (data.has("weight")) {
			ConfigHelper.setSharePref(mContext, "setting", "info_weight", data.optString("weight"));
		}
		if (data.has("unit")) {
			ConfigHelper.setSharePref(mContext, "setting", "heightunit", data.optString("unit"));
		}
	}

	/** steps, dist, cal, activity (minutes), sleep (hours). */
	private void saveGoals(JSONObject data) {
		if (data == null) {
			return;
		}
		PublicData.cloud_goal_step = data.optInt("steps", PublicData.cloud_goal_step);
		PublicData.cloud_goal_dis = data.optInt("dist", PublicData.cloud_goal_dis);
		PublicData.cloud_goal_cal = data.optInt("cal", PublicData.cloud_goal_cal);
		PublicData.cloud_goal_activity = data.optInt("activity", PublicData.cloud_goal_activity);
		PublicData.cloud_goal_sleep = data.optInt("sleep", PublicData.cloud_goal_sleep);
	}
}
