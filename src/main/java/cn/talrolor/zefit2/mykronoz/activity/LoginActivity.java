/*
 * Signs a user in against a cloud server, then copies that user's saved settings into shared
 * preferences before opening the next screen. procLogin starts a background chain of Runnables:
 * login, token, goal, remind and firmware-version check. That chain ends in messages to
 * regHandler, whose success case starts a second chain for sleep times, notification switches,
 * inactivity alert, always-on sync and the bound watch id; the last step opens device selection or
 * the main screen. Every step runs on its own thread through the shared httpUtil, reads
 * httpUtil.httpResponseResult right after its own request, and only then starts the next step.
 * Separately, getDataHandler takes cloud sport-data results, caches them and schedules further
 * fetches that step backwards in time.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.PublicData;
import apps.utils.StringUtil;
import apps.utils.TimesrUtils;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.application.AppManager;
import cn.talrolor.zefit2.mykronoz.call.CallReceiver;
import cn.talrolor.zefit2.mykronoz.model.SportDataCache;
import cn.talrolor.zefit2.mykronoz.service.CloudDataService;
import cn.talrolor.zefit2.mykronoz.service.DBService;
import cn.talrolor.zefit2.mykronoz.service.HttpResDataService;
import cn.talrolor.zefit2.mykronoz.service.SynBlueToothDataService;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    private static final String TAG = "LoginActivity";

    private Button btn_login;

    private CallReceiver callReceiver;

    private EditText login_email, login_password;

    private TextView login_forgot_password;

    /**
     * Shown by procLogin and dismissed either by an error case in regHandler or by
     * GetFirmWareVerRunnable just before leaving; regHandler's success case leaves it open across
     * the whole settings chain.
     */
    private ProgressDialog loginProgressDialog = null;

    /**
     * Replaced in onCreate by a context-bound HttpUtil before initView can trigger auto-login;
     * every Runnable shares this one instance and reads its httpResponseResult field straight
     * after its own request.
     */
    private HttpUtil httpUtil = new HttpUtil();

    private Thread loginThread;

    private Intent mIntent;

    private CloudDataService cloudDataService = null;

    private String[] titles;

    /**
     * Last cloud sport-data body, copied from cloudDataService in getDataHandler; the Runnables
     * declare local variables of the same name, which shadow this field.
     */
    public String respondBody = "";

    private DBService dbService;

    private final int CLOUD_GET_FAIL = 5604;

    private final int CLOUD_GET_SUCCESS = 5605;

    /**
     * Inclusive day-number window of the current cloud sport fetch: updateLocalData sets End to
     * LastStartDate and Begin 31 days earlier, and parseData and getDataHandler reuse both to
     * label the cache update and the stored sync range.
     */
    private long SynDate_Begin = 0;
    private long SynDate_End = 0;
    private String SynDate_BeginS = "", SynDate_EndS = "";

    /**
     * Set once a sport-data fetch succeeds; the delayed retry in getDataHandler's failure branch
     * checks it, so no retry is made if a success arrived during the 5 second wait.
     */
    private boolean IsGetDataSuccss = false;
    /**
     * Server time from parseData after TimesrUtils.getUnixDate, or -1 when the body has no
     * readable servertime; passed on to CommonUtil.setSynSportDateToLocal.
     */
    private long serverCurDate = 0;

    /**
     * End day of the next backward fetch, copied from the stored BEGIN_SYNSPORTDATE in
     * getDataHandler before updateLocalData runs.
     */
    private long LastStartDate = 0;

    private boolean firstEnter = true;

    /**
     * Rebuilt from scratch by parseData on each response, so it holds only the hourly rows of the
     * latest body.
     */
    private List<SportDataCache> mSportDataCacheList;
    /**
     * The what value CheckNewFirmWare sends to regHandler to hand the fetched firmware version
     * over to the UI thread.
     */
    private final int GET_NEW_FW = 5607;
    /**
     * Written on the CheckNewFirmWare thread and read in regHandler only after the GET_NEW_FW
     * message that follows the write; keeps its previous value when updates are not supported.
     */
    private String serverFWVer = "";
    /**
     * Raw offset of the default time zone in milliseconds, read in onCreate and added to the
     * current time in getDataHandler to get a local day.
     */
    private int offset = 0;

    private boolean canLoginProc = true;

    public boolean isShowMsgTip= false;
    /**
     * First step of the login chain, run on loginThread: it sends the credentials and, on success,
     * starts GetTokenRunnable; every other outcome becomes a regHandler message.
     */
    Runnable loginRunnable = new Runnable() {
        public void run() {
            Log.d(TAG, "---loginRunnable---");
            String requrl = StringUtil.getLoginStr(LoginActivity.this);
            Log.d(TAG, "请求地址：" + requrl);
            // The password goes out as CommonUtil.MD5 of the untrimmed field text, while the
            // account is trimmed and passed through Uri.encode so characters such as '+' or '&' in
            // the address do not break the form body.
            String pwd=CommonUtil.MD5(login_password.getText().toString());
            String httpMethod = "post";
            String params = "account=" + Uri.encode(login_email.getText().toString().trim())
                    + "&password=" + pwd
                    + "&encryptMode=1";
            // httpReq blocks this worker thread and returns a status; the body is left in
            // httpUtil.httpResponseResult, which is why it is read on the next line before
            // anything else can reuse the same HttpUtil.
            int respondStatus = httpUtil.httpReq(httpMethod,
                    requrl, params);

            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(
                    getApplicationContext());
            Log.d(TAG, "login get  respondBody:" + respondBody);
            // commonParse folds the HTTP status and body into one code; the switch sends a
            // regHandler message whose what equals that code, so the UI thread shows the matching
            // dialog.
            int ret = httpResDataService.commonParse(respondStatus, respondBody, "2");

            Log.i(TAG, "------------->>>:" + ret);
            switch (ret) {
                case -4:
                    regHandler.obtainMessage(-4, "IOException!")
                            .sendToTarget();
                    break;
                case -3:
                    regHandler.obtainMessage(-3, "ParseException!")
                            .sendToTarget();
                    break;
                case -2:
                    regHandler.obtainMessage(-2,
                            "ClientProtocolException!").sendToTarget();
                    break;
                case -1:
                    regHandler.obtainMessage(-1,
                            "SERVER IS NOT RESPOND!").sendToTarget();
                    break;
                case 0:
                    // Only a successful login saves the typed address and password; initView reads
                    // them back on the next start to refill the fields and to auto-login unless
                    // logout_key is 1.
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "login_username_key",
                            login_email.getText().toString());
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "login_password_key",
                            login_password.getText().toString());
                    // Starts the next link of the chain from this worker thread; the progress
                    // dialog stays up while the chain runs.
                    new Thread(GetTokenRunnable).start();
                    break;
                case 1:
                    // The server refused the login: known result codes pick a specific text, for
                    // example 1101 gives login_username_wrong, and any other code falls back to
                    // server_not_respond so the dialog is never empty.
                    String resultCode = httpResDataService.getResultCode();
                    String msg = "";
                    if ("1101".equals(resultCode)) {
                        msg = getString(R.string.login_username_wrong);
                    } else if ("1102".equals(resultCode)) {
                        msg = getString(R.string.login_username_exist);
                    } else if ("1105".equals(resultCode)) {
                        msg = getString(R.string.email_exist);
                    }
                    if ("".equals(msg)) {
                        msg = getResources().getString(R.string.server_not_respond);
                    }
                    Log.e(TAG, "msg=>>" + msg);
                    regHandler.obtainMessage(1, msg).sendToTarget();
                    break;
                case 2:
                    regHandler.obtainMessage(2, "ERROR RESPOND INFO!")
                            .sendToTarget();
                    break;
                case 3:
                    // Code 3 is shared with procLogin's no-network case, so both show the same
                    // NetWorkError dialog.
                    regHandler.obtainMessage(3, "JSONException!")
                            .sendToTarget();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Fetches the user's goals with a GET to the goal URL plus '/' and the stored user id, for
     * example requrl + "/123" for id 123, parsed with type "6". Both switch branches start
     * GetRemindRunnable, so a failed goal request does not stop the chain.
     */
    Runnable GetGoalRunnable = new Runnable() {
        public void run() {
            Log.d(TAG, "--GetGoalRunable---");
            String requrl = StringUtil.getGogalStr(LoginActivity.this);
            Log.d(TAG, "请求地址：" + requrl);
            int respondStatus = 0;
            String respondBody = "";
            String uid = (String) ConfigHelper.getCommonSharePref(
                    LoginActivity.this, "setting",
                    "CURRENT_USERID_ITEM",
                    1);
            String params = "personId=" + uid;
            String opUrl = requrl + "/" + uid;
            respondStatus = httpUtil.httpGetReq(opUrl);
            respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(
                    getApplicationContext());
            int ret = httpResDataService.commonParse(respondStatus,
                    respondBody, "6");
            Log.i(TAG, "------------->>>:" + ret);
            switch (ret) {
                case 0:
                    new Thread(GetRemindRunnable).start();
                    break;
                default:
                    new Thread(GetRemindRunnable).start();
                    break;
            }
        }
    };
    /**
     * First link of the second chain, started by regHandler's case 0: it posts userId and the
     * bound device name as watchId, stores the sleep schedule, then starts GetNotiSwRunnable
     * whatever happened.
     */
    Runnable GetSleepTimeRunnable = new Runnable() {
        public void run() {
            Log.d(TAG, "--GetSleepTimeRunable---");
            String requrl = StringUtil.getSleepStr(LoginActivity.this);
            Log.d(TAG, "请求地址：" + requrl);
            String uid = (String) ConfigHelper.getCommonSharePref(
                    LoginActivity.this, "setting",
                    "CURRENT_USERID_ITEM",
                    1);
            String watchId = ConfigHelper.GetBind_DN(LoginActivity.this);
            String params = "userId=" + uid + "&watchId=" + watchId;
            Log.d(TAG, "请求Params：" + params);
            String opUrl = requrl;
            String httpMethod = "POST";

            int respondStatus = httpUtil.httpReq(httpMethod,
                    opUrl, params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(
                    LoginActivity.this);

            try {
                int ret = httpResDataService.commonParse(respondStatus,
                        respondBody, "200");
                Log.i(TAG, "------------->>>:" + ret);
                switch (ret) {
                    case 0:
                        Log.d(TAG, "sleeptime  " + respondBody);
                        parseSleepTimeData(respondBody);

                        break;

                    default:
                        // On any non-zero parse code it falls back to automatic sleep on, bedtime
                        // 23:00 and wake time 07:00, each stored as separate hour and minute
                        // values.
                        ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                "AUTOSLEEP_SW_ITEM_KEY", true);
                        ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                "SLEEP_BEDTIMEH_KEY", 23);
                        ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                "SLEEP_BEDTIMEM_KEY", 0);
                        ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                "SLEEP_AWAKETIMEH_KEY", 7);
                        ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                "SLEEP_AWAKETIMEM_KEY", 0);
                        break;
                }
            } catch (Exception e) {

            }
            // Placed after the try, so an exception while parsing still lets the chain continue.
            new Thread(GetNotiSwRunnable).start();
        }
    };

    /**
     * Stores the inactivity alert from a result/message/data body; start and end arrive as 'H:mm'
     * text and are stored as minutes after midnight, for example '08:30' gives 8*60+30 = 510. A
     * body without one of the three key names returns without touching stored values, while a
     * non-zero result or any exception writes defaults: off, interval 30, 600 to 1200 minutes
     * (10:00 to 20:00), repeat "0000000".
     */
    private void parseInactivityData(String respondBody) {
        try {
            // A plain text search for the quoted key names before JSON parsing; it only checks
            // that each name appears somewhere in the body.
            if (respondBody.indexOf("\"result\"") == -1 || respondBody.indexOf("\"message\"") == -1
                    || respondBody.indexOf("\"data\"") == -1) {
                return;
            }
            JSONObject jsonObj = new JSONObject(respondBody);
            String result = jsonObj.getString("result");
            if ("0".equals(result)) {
                JSONObject jsonObj1 = jsonObj.getJSONObject("data");
                if (jsonObj1 != null && !"".equals(jsonObj1)) {

                    // A status of 1 stores the switch as on; any other number stores off.
                    int stauts = jsonObj1.getInt("status");
                    int intterval = jsonObj1.getInt("interval");
                    String startTime = jsonObj1.getString("startTime");
                    String endTime = jsonObj1.getString("endTime");
                    String repeat = jsonObj1.getString("repeat");

                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "INACTIVITY_SW_KEY", stauts == 1);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "INACTIVITY_INTERVAL_KEY", intterval);

                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "INACTIVITY_WEEKS_KEY", repeat);

                    // A time without ':' splits into one element and is skipped, leaving the
                    // stored value as it was.
                    String[] timelist = startTime.split(":");
                    if (timelist != null) {
                        if (timelist.length > 1) {
                            ConfigHelper.setSharePref(LoginActivity.this,
                                    "setting",
                                    "INACTIVITY_START_KEY",
                                    Integer.parseInt(timelist[0]) * 60
                                            + Integer.parseInt(timelist[1]));
                        }
                    }
                    timelist = endTime.split(":");
                    if (timelist != null) {
                        if (timelist.length > 1) {
                            ConfigHelper.setSharePref(LoginActivity.this,
                                    "setting",
                                    "INACTIVITY_END_KEY",
                                    Integer.parseInt(timelist[0]) * 60
                                            + Integer.parseInt(timelist[1]));
                        }
                    }
                }
            } else {
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "INACTIVITY_SW_KEY", false);
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "INACTIVITY_INTERVAL_KEY", 30);

                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "INACTIVITY_START_KEY", 600);
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "INACTIVITY_END_KEY", 1200);
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "INACTIVITY_WEEKS_KEY", "0000000");
            }
        } catch (Exception e2) {
            // Any failure, including a NumberFormatException from a time part, rewrites all five
            // keys with defaults, overwriting values this call may already have stored.
            ConfigHelper.setSharePref(LoginActivity.this, "setting",
                    "INACTIVITY_SW_KEY", false);
            ConfigHelper.setSharePref(LoginActivity.this, "setting",
                    "INACTIVITY_INTERVAL_KEY", 30);

            ConfigHelper.setSharePref(LoginActivity.this, "setting",
                    "INACTIVITY_START_KEY", 600);
            ConfigHelper.setSharePref(LoginActivity.this, "setting",
                    "INACTIVITY_END_KEY", 1200);
            ConfigHelper.setSharePref(LoginActivity.this, "setting",
                    "INACTIVITY_WEEKS_KEY", "0000000");
        }
    }

    /**
     * Third link of the second chain: same request shape as the sleep and notification steps,
     * stores the inactivity settings through parseInactivityData or the same defaults, then starts
     * GetAlwaysOnRunnable.
     */
    Runnable GetInactivityRunnable = new Runnable() {
        public void run() {
            Log.d(TAG, "--GetGetInactivityRunnable---");
            String requrl = StringUtil.getInactivityStr(LoginActivity.this);
            Log.d(TAG, "请求地址：" + requrl);
            String uid = (String) ConfigHelper.getCommonSharePref(
                    LoginActivity.this, "setting",
                    "CURRENT_USERID_ITEM",
                    1);
            String watchId = ConfigHelper.GetBind_DN(LoginActivity.this);
            String params = "userId=" + uid + "&watchId=" + watchId;
            Log.d(TAG, "请求Params：" + params);
            String opUrl = requrl;
            String httpMethod = "POST";

            int respondStatus = httpUtil.httpReq(httpMethod,
                    opUrl, params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(
                    LoginActivity.this);

            try {
                int ret = httpResDataService.commonParse(respondStatus,
                        respondBody, "200");
                Log.i(TAG, "------------->>>:" + ret);
                switch (ret) {
                    case 0:
                        Log.d(TAG, "getInActivity  " + respondBody);
                        parseInactivityData(respondBody);
                        break;

                    default:
                        ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                "INACTIVITY_SW_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                "INACTIVITY_INTERVAL_KEY", 30);

                        ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                "INACTIVITY_START_KEY", 600);
                        ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                "INACTIVITY_END_KEY", 1200);
                        ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                "INACTIVITY_WEEKS_KEY", "0000000");
                        break;
                }
            } catch (Exception e) {

            }
            // Outside the try, so this link is reached even after a parsing exception.
            new Thread(GetAlwaysOnRunnable).start();
        }
    };

    /**
     * Second link of the second chain: fetches the notification switch string, stores it, then
     * starts GetInactivityRunnable even if the request or parsing failed.
     */
    Runnable GetNotiSwRunnable = new Runnable() {
        public void run() {
            Log.d(TAG, "--Get NotiSwRunable---");
            String requrl = StringUtil.getNotiSwitchStr(LoginActivity.this);
            Log.d(TAG, "请求地址：" + requrl);
            String uid = (String) ConfigHelper.getCommonSharePref(
                    LoginActivity.this, "setting",
                    "CURRENT_USERID_ITEM",
                    1);
            String watchId = ConfigHelper.GetBind_DN(LoginActivity.this);
            String params = "userId=" + uid + "&watchId=" + watchId;
            Log.d(TAG, "请求Params：" + params);
            String opUrl = requrl;
            String httpMethod = "POST";

            int respondStatus = httpUtil.httpReq(httpMethod,
                    opUrl, params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(
                    LoginActivity.this);

            try {
                int ret = httpResDataService.commonParse(respondStatus,
                        respondBody, "200");
                Log.i(TAG, "------------->>>:" + ret);
                switch (ret) {
                    case 0:
                        Log.d(TAG, "sleeptime  " + respondBody);
                        parseNotiSwData(respondBody);

                        break;

                    default:
                        // Any non-zero parse code turns all seven notification switches off.
                        ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                "NOTI_CALLSW_ITEM_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                "NOTI_MISCALLSW_ITEM_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                "NOTI_SMSSW_ITEM_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                "NOTI_EMAILSW_ITEM_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                "NOTI_SOCSW_ITEM_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                "NOTI_CALSW_ITEM_KEY", false);
                        ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                "NOTI_ANTILOST_SW_ITEM_KEY", false);
                        break;
                }
            } catch (Exception e) {

            }
            new Thread(GetInactivityRunnable).start();
        }

        // Maps a seven-character status string to seven switches in the order of the keys below:
        // CALLSW, MISCALLSW, SMSSW, EMAILSW, SOCSW, CALSW, ANTILOST_SW. Only '0' means off, any
        // other character means on; for example "1010000" turns on CALLSW and SMSSW only. Any
        // other length, a non-zero result or an exception sets all seven off, while a missing key
        // name leaves them as stored.
        private void parseNotiSwData(String respondBody) {
            try {
                if (respondBody.indexOf("\"result\"") == -1 || respondBody.indexOf("\"message\"") == -1
                        || respondBody.indexOf("\"data\"") == -1) {
                    return;
                }
                JSONObject jsonObj = new JSONObject(respondBody);
                String result = jsonObj.getString("result");
                if ("0".equals(result)) {
                    JSONObject jsonObj1 = jsonObj.getJSONObject("data");
                    if (jsonObj1 != null && !"".equals(jsonObj1)) {
                        String noTiSw = jsonObj1.getString("status");
                        if (noTiSw != null && noTiSw.length() == 7) {
                            if ('0' == noTiSw.charAt(0)) {
                                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                        "NOTI_CALLSW_ITEM_KEY", false);
                            } else {
                                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                        "NOTI_CALLSW_ITEM_KEY", true);
                            }
                            if ('0' == noTiSw.charAt(1)) {
                                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                        "NOTI_MISCALLSW_ITEM_KEY", false);
                            } else {
                                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                        "NOTI_MISCALLSW_ITEM_KEY", true);
                            }
                            if ('0' == noTiSw.charAt(2)) {
                                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                        "NOTI_SMSSW_ITEM_KEY", false);
                            } else {
                                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                        "NOTI_SMSSW_ITEM_KEY", true);
                            }
                            if ('0' == noTiSw.charAt(3)) {
                                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                        "NOTI_EMAILSW_ITEM_KEY", false);
                            } else {
                                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                        "NOTI_EMAILSW_ITEM_KEY", true);
                            }
                            if ('0' == noTiSw.charAt(4)) {
                                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                        "NOTI_SOCSW_ITEM_KEY", false);
                            } else {
                                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                        "NOTI_SOCSW_ITEM_KEY", true);
                            }
                            if ('0' == noTiSw.charAt(5)) {
                                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                        "NOTI_CALSW_ITEM_KEY", false);
                            } else {
                                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                        "NOTI_CALSW_ITEM_KEY", true);
                            }
                            if ('0' == noTiSw.charAt(6)) {
                                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                        "NOTI_ANTILOST_SW_ITEM_KEY", false);
                            } else {
                                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                        "NOTI_ANTILOST_SW_ITEM_KEY", true);
                            }

                        } else {
                            ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                    "NOTI_CALLSW_ITEM_KEY", false);
                            ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                    "NOTI_MISCALLSW_ITEM_KEY", false);
                            ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                    "NOTI_SMSSW_ITEM_KEY", false);
                            ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                    "NOTI_EMAILSW_ITEM_KEY", false);
                            ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                    "NOTI_SOCSW_ITEM_KEY", false);
                            ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                    "NOTI_CALSW_ITEM_KEY", false);
                            ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                    "NOTI_ANTILOST_SW_ITEM_KEY", false);
                        }

                    }
                } else {
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "NOTI_CALLSW_ITEM_KEY", false);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "NOTI_MISCALLSW_ITEM_KEY", false);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "NOTI_SMSSW_ITEM_KEY", false);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "NOTI_EMAILSW_ITEM_KEY", false);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "NOTI_SOCSW_ITEM_KEY", false);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "NOTI_CALSW_ITEM_KEY", false);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "NOTI_ANTILOST_SW_ITEM_KEY", false);
                }
            } catch (Exception e2) {
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "NOTI_CALLSW_ITEM_KEY", false);
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "NOTI_MISCALLSW_ITEM_KEY", false);
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "NOTI_SMSSW_ITEM_KEY", false);
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "NOTI_EMAILSW_ITEM_KEY", false);
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "NOTI_SOCSW_ITEM_KEY", false);
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "NOTI_CALSW_ITEM_KEY", false);
                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                        "NOTI_ANTILOST_SW_ITEM_KEY", false);
            }
        }
    };

    /**
     * Last link of the second chain: it posts the stored CURRENT_BIND_ID_ITEM as watchId, then
     * hands over to the UI thread to close the progress dialog and leave this screen.
     */
    Runnable GetFirmWareVerRunnable = new Runnable() {
        public void run() {
            Log.d(TAG, "-- GetFirmWareVerRunnable ---");
            String requrl = StringUtil.getDownloadFwVerStr(LoginActivity.this);
            String sn = (String) ConfigHelper.getSharePref(LoginActivity.this,
                    "setting", "CURRENT_BIND_ID_ITEM", 1);
            Log.d(TAG, "请求地址：" + requrl);
            String httpMethod = "post";
            String params = "watchId=" + sn;
            int respondStatus = httpUtil.httpReq(httpMethod, requrl, params);

            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(
                    getApplicationContext());
            int ret = httpResDataService.commonParse(respondStatus,
                    respondBody, "20");
            Log.i(TAG, "------------->>>:" + ret);
            // Dismissing the dialog and starting activities touch the UI, so they are posted to
            // regHandler, which was created on the main thread.
            regHandler.post(new Runnable() {
                public void run() {

                    if (loginProgressDialog != null && !isFinishing()) {
                        loginProgressDialog.dismiss();
                    }
                    Intent intent = new Intent();
                    String Sn = (String) ConfigHelper.getSharePref(LoginActivity.this,
                            "setting", "CURRENT_BIND_ID_ITEM", 1);
                    // A bind id that is missing or not exactly 20 characters sends the user to
                    // device selection; a 20-character id sets PublicData's device type and name
                    // from it and opens MainActivity. This activity finishes either way.
                    if (Sn == null || Sn.length() != 20) {
                        intent.setClass(LoginActivity.this,
                                SelectDeviceActivity.class);
                        PublicData.ActivityIndex = 1;
                        TabSportsNewActivity.firstEnter = false;
                        startActivity(intent);
                        finish();
                    } else {
                        Log.d(TAG, "login 11111");
                        PublicData.mBindDeviceType = StringUtil.getTypeByWatchId(
                               LoginActivity.this, Sn);
                        PublicData.mBindDeviceName = StringUtil.getNameByWatchId(
                                LoginActivity.this, Sn);
                        intent.setClass(LoginActivity.this,
                                MainActivity.class);
                        startActivity(intent);
                        finish();
                    }


                }
            });

        }
    };


    /**
     * Second step after login: posts to the token URL plus '/' and the stored user id, with
     * applyCode taken from the current_password_item_key preference. On success the chain goes on
     * to GetGoalRunnable; any other code jumps straight to regHandler's case 0, skipping goals,
     * reminders and the firmware version check.
     */
    Runnable GetTokenRunnable = new Runnable() {
        public void run() {
            Log.d(TAG, "--GetTokenRunable---");
            String requrl = StringUtil.getTokenStr(LoginActivity.this);

            String userId = (String) ConfigHelper.getCommonSharePref(
                    LoginActivity.this, "setting",
                    "CURRENT_USERID_ITEM",
                    1);
            String password = (String) ConfigHelper.getSharePref(LoginActivity.this,
                    "setting", "current_password_item_key",
                    1);
            requrl += "/" + userId;
            String Params = "appId=YOUR_APP_ID&applyCode=" + password;
            Log.d(TAG, "请求地址：" + requrl);
            int respondStatus = 0;
            String respondBody = "";

            respondStatus = httpUtil.httpReq("POST", requrl,
                    Params);
            respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(
                    getApplicationContext());
            int ret = httpResDataService.commonParse(respondStatus,
                    respondBody, "8");
            Log.i(TAG, "------------->>>:" + ret);
            switch (ret) {
                case 0:
                    new Thread(GetGoalRunnable).start();
                    break;
                default:
                    regHandler.obtainMessage(0, "LOGIN SUCCESS!")
                            .sendToTarget();
                    break;
            }
        }
    };

    /**
     * Fourth link of the second chain. Unlike its neighbours it reads and writes preferences
     * through PublicData.appContext2 rather than this activity. A non-zero parse code stores
     * ALWAYS_ON_KEY as false, and the chain always moves on to GetFirmWareVerRunnable.
     */
    Runnable GetAlwaysOnRunnable = new Runnable() {
        public void run() {
            Log.d(TAG, "--GetAlwaysOnRunnable---");
            String requrl = StringUtil.getSyncSwitchStr(LoginActivity.this);

            String opUrl = requrl;
            String httpMethod = "post";
            String uid = (String) ConfigHelper.getCommonSharePref(
                    PublicData.appContext2, "setting",
                    "CURRENT_USERID_ITEM",
                    1);
            String watchId = ConfigHelper.GetBind_DN(PublicData.appContext2);
            Log.d(TAG, "请求地址：" + requrl);
            String params = "userId=" + uid + "&watchId=" + watchId;
            Log.d(TAG, "请求Params：" + params);

            int respondStatus = httpUtil.httpReq(httpMethod, opUrl,
                    params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(
                    getApplicationContext());

            int ret = httpResDataService.commonParse(respondStatus,
                    respondBody, "200");
            Log.i(TAG, "------------->>>:" + ret);
            Message msg = Message.obtain();

            switch (ret) {
                case 0:
                    parseSyncONSwData(respondBody);

                    break;
                default:
                    ConfigHelper.setSharePref(PublicData.appContext2, "setting",
                            "ALWAYS_ON_KEY", false);
                    break;
            }
            new Thread(GetFirmWareVerRunnable).start();
        }
    };

    /**
     * Stores ALWAYS_ON_KEY as true only when data.status is exactly "1". A missing key name or a
     * result other than "0" writes nothing, so the earlier value stays; a JSON error writes false.
     */
    private void parseSyncONSwData(String respondBody) {
        if (respondBody.indexOf("\"result\"") == -1
                || respondBody.indexOf("\"message\"") == -1
                || respondBody.indexOf("\"data\"") == -1) {
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(respondBody);
            String result = jsonObj.getString("result");
            if ("0".equals(result)) {
                JSONObject jsonObj1 = jsonObj.getJSONObject("data");
                if (jsonObj1 != null && !"".equals(jsonObj1)) {
                    String syncON = jsonObj1.getString("status");
                    ConfigHelper.setSharePref(PublicData.appContext2, "setting",
                            "ALWAYS_ON_KEY", syncON.equals("1"));
                }
            }

        } catch (Exception e) {

            ConfigHelper.setSharePref(PublicData.appContext2, "setting",
                    "ALWAYS_ON_KEY", false);
        }

    }

    /**
     * Runs on the main thread and receives results from the CloudDataService made in onCreate or
     * updateLocalData; what 0 is success and anything else is failure.
     */
    private Handler getDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Success path: parse and cache the body, record the synced window, flag the
                    // month as loaded and broadcast DOWNLOAD_SPORTDATA_OK before deciding whether
                    // to fetch further back.
                    IsGetDataSuccss = true;
                    Log.d(TAG, "get data success\nresult data :"
                            + cloudDataService.respondBody);

                    respondBody = cloudDataService.respondBody;
                    parseData(respondBody);

                    // Both bounds stay 0 until updateLocalData has run, so a response before that
                    // leaves the stored sync range alone.
                    if (SynDate_End > 0 && SynDate_Begin > 0) {
                        Log.d(TAG, "appcontext" + PublicData.appContext2
                                + SynDate_Begin + "," + SynDate_End + "," + serverCurDate);
                        CommonUtil.setSynSportDateToLocal(PublicData.appContext2,
                                SynDate_Begin, SynDate_End, serverCurDate);
                        Log.d(TAG, "appcontext2" + PublicData.appContext2);
                    }

                    TabSportsNewActivity.getCurMothDataOK = true;

                    broadcastUpdate("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_OK");

                    long startDate_old = 0;
                    try {
                        // startDate_old stays 0 if the preference cannot be read as a Long; the
                        // empty catch keeps that from stopping the handler.
                        startDate_old = (Long) ConfigHelper.getSharePref(
                                PublicData.appContext2, "setting", "BEGIN_SYNSPORTDATE", 3);
                    } catch (Exception e) {

                    }


                    // Local seconds, (now + offset) / 1000, go through TimesrUtils.getUnixDate
                    // into the same unit as the stored begin value, which is then subtracted. A
                    // gap under 93 schedules another fetch ending at the stored begin 10 seconds
                    // later; otherwise the activity finishes after 2 seconds. For example a gap of
                    // 62 fetches again, a gap of 93 finishes.
                    if (TimesrUtils.getUnixDate((System.currentTimeMillis() + offset) / 1000) - startDate_old < 93) {
                        LastStartDate = startDate_old;
                        getDataHandler.postDelayed(new Runnable() {
                            public void run() {
                                // Follow-up fetches run with cloudDataService.isShowMsgTip
                                // cleared.
                                cloudDataService.isShowMsgTip = false;
                                updateLocalData();
                            }
                        }, 10000);
                    } else {
                        getDataHandler.postDelayed(new Runnable() {
                            public void run() {

                                finish();

                            }
                        }, 2000);
                    }

                    break;
                default:
                    // Failure: the same window is requested again after 5 seconds unless a success
                    // has arrived in the meantime.
                    getDataHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (!IsGetDataSuccss) {
                                updateLocalData();
                            }
                        }
                    }, 5000);
                    break;
            }
        }
    };

    private void broadcastUpdate(final String action) {
        // The intent carries only the action, no extras.
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Closes when not null and drops any IOException; initView calls it in finally so both streams
     * are closed even when the copy stops partway.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Counts call-log entries of type 3 whose new flag is 1, newest first, logging each one's
     * number, type and date as yyyy-MM-dd HH:mm:ss. Returns 0 when the query gives no cursor.
     */
    private int readMissCall() {
        int result = 0;
        final int MISS_TYPE = 3;
        Cursor cursor = getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE},
                " type=? and new=?", new String[]{("" + MISS_TYPE), "1"},
                "date desc");
        if (cursor != null) {
            result = cursor.getCount();
            Log.d(TAG, "<<==cursor count is " + result);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            while (cursor.moveToNext()) {

                String number = cursor.getString(cursor
                        .getColumnIndex(CallLog.Calls.NUMBER));
                String type = cursor.getString(cursor
                        .getColumnIndex(CallLog.Calls.TYPE));
                String date = cursor.getString(cursor
                        .getColumnIndex(CallLog.Calls.DATE));

                // CallLog stores DATE as milliseconds since the epoch, so the text is parsed as a
                // long before formatting.
                Date d = new Date(Long.valueOf(date).longValue());
                String sdate = sdf.format(d);
                Log.d(TAG, "<<<==miss call" + " number=" + number + "/type="
                        + type + "/date=" + sdate);
            }
            cursor.close();
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initView looks up views, httpUtil must be replaced before
        // initView may auto-login, and setListeners needs the buttons that initView assigns.
        // offset and cloudDataService come afterwards, as only getDataHandler uses them.
        super.onCreate(savedInstanceState);
        PublicData.setCurrentLang(this);
        CommonUtil.updateGobalcontext(LoginActivity.this);
        CommonUtil.refreshCacheRegion(this);
        // The contains check keeps a second add of the same activity out of the shared stack.
        if (!AppManager.activityStack.contains(this)) {
            AppManager.activityStack.add(this);
        }
        setContentView(R.layout.login_view);
        dbService = new DBService(this);
        httpUtil = new HttpUtil(this);
        initView();
        setListeners();

        cloudDataService = new CloudDataService(this, getDataHandler);
        mSportDataCacheList = new ArrayList<SportDataCache>();

        TimeZone tz = TimeZone.getDefault();
        offset = tz.getRawOffset();

        // Every creation of this screen clears SynBlueToothDataService.isNeedSynSleepData.
        SynBlueToothDataService.isNeedSynSleepData = false;
    }

    protected void onDestroy() {
        // 取消activity堆栈管理
        if (AppManager.activityStack.contains(this)) {
            AppManager.activityStack.remove(this);
        }
        super.onDestroy();
    }

    private void initView() {
        // Copy the bundled firmware image from the assets to external storage
        InputStream is = null;
        FileOutputStream fos = null;
        // The target file is rewritten each time this runs; a copy error is only printed and the
        // view setup below still runs.
        try {
            String filePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath()
                    + "/L38A_Project.hex";
            is = getAssets().open("L38A_Project");
            fos = new FileOutputStream(new File(filePath));
            byte[] buffer = new byte[1024];
            int byteCount = -1;
            // Copies in 1024-byte chunks and writes only byteCount bytes each pass, so a short
            // last chunk adds no stale bytes from the buffer.
            while ((byteCount = is.read(buffer)) != -1) {
                fos.write(buffer, 0, byteCount);
            }
            fos.flush();
            is.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(is);
            closeQuietly(fos);
        }
        TextView title = (TextView) findViewById(R.id.title);
        // 首字大写
        title.setText(getString(R.string.btn_login).substring(0, 1)
                .toUpperCase()
                + getString(R.string.btn_login).substring(1).toLowerCase());

        btn_login = (Button) findViewById(R.id.btn_login);

        login_email = (EditText) findViewById(R.id.login_email);
        login_password = (EditText) findViewById(R.id.login_password);
        login_password.setTypeface(Typeface.SANS_SERIF);
        login_forgot_password = (TextView) findViewById(R.id.login_forgot_password);

        top_title_time = (TextView) findViewById(R.id.top_title_time);
        top_title_battery = (TextView) findViewById(R.id.top_title_battery);

        // The last argument picks the value type, as the casts show: 1 for the two strings, 2 for
        // the int logout flag.
        String share_login_username = (String) ConfigHelper.getSharePref(this,
                "setting", "login_username_key",
                1);

        String share_login_password = (String) ConfigHelper.getSharePref(this,
                "setting", "login_password_key",
                1);
        int isLoginOut = (Integer) ConfigHelper.getSharePref(this, "setting",
                "logout_key", 2);
        // Auto-login needs both saved values non-empty and logout_key other than 1; when both
        // values exist the fields are refilled either way, so the user only has to tap the button.
        if (!("".equals(share_login_username) || "".equals(share_login_password))) {

            login_email.setText(share_login_username);
            login_password.setText(share_login_password);
            if (isLoginOut != 1) {
                procLogin();
            }
            Log.d(TAG, "Not Need Del Cache Data");
        }

    }

    public void setListeners() {
        // One ClickListener class serves both views and tells them apart by id.
        btn_login.setOnClickListener(new ClickListener());
        login_forgot_password.setOnClickListener(new ClickListener());
    }

    class ClickListener implements View.OnClickListener {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login_forgot_password:
                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this,
                            ForgotPwdActivity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_login:

                    // check shows its own dialog on failure, so nothing happens here when it
                    // returns false.
                    if (check()) {
                        String share_login_username = (String) ConfigHelper.getSharePref(LoginActivity.this, "setting",
                                "login_username_key", 1);
                        // A different account from the one last saved wipes both cache tables and
                        // the stored sports and sleep data before logging in, so the new user does
                        // not see the previous user's records. The typed address is trimmed here,
                        // while the saved one was stored as typed.
                        if (!login_email.getText().toString().trim().equals(share_login_username)) {
                            Log.d(TAG, "Must Clean  Cache Data");
                            dbService.delAllSportsCacheData();
                            dbService.delAllSleepCacheData();
                            dbService.deleteSportsData();
                            dbService.deleteSleepData();
                        }


                        procLogin();
                    }
                    break;
            }
        }
    }

    /**
     * 返回按钮
     */
    public void btn_return_clicked(View view) {
        // Reached from the layout; WelcomeActivity gets the extra noautologin set to 1 before this
        // screen closes.
        Intent mIntent = new Intent(this, WelcomeActivity.class);
        mIntent.putExtra("noautologin", 1);
        startActivity(mIntent);
        finish();
    }

    private boolean check() {
        // Checks an empty address, then the format of the trimmed address through
        // CommonUtil.emailFormat, then an empty password; only the first failure is shown, and
        // true is returned only when all three pass.
        boolean flag = false;
        if ("".equals(login_email.getText().toString())) {
            DialogUtil.commonDialog(this, getString(R.string.app_name),
                    getString(R.string.reg_email_null));
        } else if (!CommonUtil.emailFormat(login_email.getText().toString().trim())) {
            DialogUtil.commonDialog(this, getString(R.string.app_name),
                    getString(R.string.reg_email_wrong));
        }
        else if ("".equals(login_password.getText().toString())) {
            DialogUtil.commonDialog(this, getString(R.string.app_name),
                    getString(R.string.reg_password_null));
        } else {
            flag = true;
        }
        return flag;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 登陆处理
     */
    public void procLogin() {
        // Without a network it reuses regHandler's code 3, so the NetWorkError dialog appears and
        // no request is made. Each call starts a fresh login thread, and loginThread keeps only
        // the latest.
        if (httpUtil.isNetworkConnected()) {
            loginProgressDialog = DialogUtil.logining(this);
            loginProgressDialog.show();
            loginThread = new Thread(loginRunnable);
            loginThread.start();
        } else {
            regHandler.obtainMessage(3, "Not NetworkConnected!").sendToTarget();
        }
    }

    /**
     * Main-thread end point of both chains. Error codes show a dialog and close the progress
     * dialog; code 0 saves goals and starts the settings chain; GET_NEW_FW stores the firmware
     * version and then sends code 0 to itself.
     */
    private Handler regHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -4:
                    Log.d(TAG, (String) msg.obj);
                    DialogUtil.commonDialog(
                            LoginActivity.this,
                            getString(R.string.app_name),
                            getResources().getString(R.string.NetWorkError));
                    if (loginProgressDialog != null && !isFinishing()) {
                        loginProgressDialog.dismiss();
                    }
                    break;
                // Codes -3 and -2 both show the InvalidNetWork text.
                case -3:
                    Log.d(TAG, (String) msg.obj);
                    DialogUtil.commonDialog(LoginActivity.this,
                            getString(R.string.app_name),
                            getResources()
                                    .getString(R.string.InvalidNetWork));
                    if (loginProgressDialog != null && !isFinishing()) {
                        loginProgressDialog.dismiss();
                    }
                    break;
                case -2:
                    Log.d(TAG, (String) msg.obj);
                    DialogUtil.commonDialog(
                            LoginActivity.this,
                            getString(R.string.app_name),
                            getResources().getString(R.string.InvalidNetWork));
                    if (loginProgressDialog != null && !isFinishing()) {
                        loginProgressDialog.dismiss();
                    }

                    break;
                // Code -1 (no response) and code 2 (bad response) share the HTTPError text.
                case -1:
                case 2:
                    Log.d(TAG, (String) msg.obj);
                    DialogUtil.commonDialog(
                            LoginActivity.this,
                            getString(R.string.app_name),
                            getResources().getString(R.string.HTTPError));

                    if (loginProgressDialog != null && !isFinishing()) {
                        loginProgressDialog.dismiss();
                    }
                    break;
                case 0:
                    Log.d(TAG, (String) msg.obj);
                    // Success: clearing logout_key lets the next launch auto-login. The
                    // PublicData.cloud_goal_* values are copied into the local target keys,
                    // cur_steps_total is zeroed and the saved face image is deleted before the
                    // settings chain starts; the progress dialog stays open for
                    // GetFirmWareVerRunnable to close.
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "logout_key", 0);
                    PublicData.InitDragListData(getApplicationContext());
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "total_target_steps_key", PublicData.cloud_goal_step);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "total_target_distance_key", PublicData.cloud_goal_dis);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "total_target_calories_key", PublicData.cloud_goal_cal);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "total_target_active_minutes_key", PublicData.cloud_goal_activity);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "total_target_sleep_key", PublicData.cloud_goal_sleep);
                    ConfigHelper.setSharePref(LoginActivity.this, "setting",
                            "cur_steps_total", 0);
                    File imgfile2 = new File(PublicData.SAVE_IMG_PATH,
                            BaseSettingActivity.SAVED_FACE_IMG);
                    if (imgfile2.exists()) {
                        imgfile2.delete();
                    }
                    new Thread(GetSleepTimeRunnable).start();
                    break;
                case 1:
                    // Shows the text chosen in loginRunnable's case 1 directly.
                    Log.d(TAG, (String) msg.obj);
                    DialogUtil.commonDialog(
                            LoginActivity.this,
                            getString(R.string.app_name),
                            (String) msg.obj);
                    if (loginProgressDialog != null && !isFinishing()) {
                        loginProgressDialog.dismiss();
                    }
                    break;
                case 3:
                    Log.d(TAG, (String) msg.obj);
                    // Also reached from procLogin without a network and from a JSON error during
                    // login.
                    DialogUtil.commonDialog(
                            LoginActivity.this,
                            getString(R.string.app_name),
                            getResources().getString(R.string.NetWorkError));
                    if (loginProgressDialog != null && !isFinishing()) {
                        loginProgressDialog.dismiss();
                    }
                    break;
                case GET_NEW_FW:
                    Log.i(TAG, "GET NEW FW.....................");

                    if (PublicData.mIsSupportUpdate) {
                        // The version text is split on literal dots, so "2.07" gives major 2 and
                        // minor 7 and "1.5.3" gives 1 and 5. The empty result of parseServerNewFW
                        // splits into one element and stores nothing.
                        String[] verlist = serverFWVer.split("\\.");
                        try {
                            if (verlist != null && verlist.length > 1) {
                                int serverFWMainVer = Integer.parseInt(verlist[0]
                                        .trim());
                                int serverFWsubVer = Integer.parseInt(verlist[1]
                                        .trim());
                                try {
                                    int localFWMainVer = (Integer) ConfigHelper.getSharePref(
                                            LoginActivity.this, "setting",
                                            "SERVER_FW_MAJOR_VER", 2);
                                    int localFWsubVer = (Integer) ConfigHelper.getSharePref(
                                            LoginActivity.this, "setting",
                                            "SERVER_FW_MINOR_VER", 2);
                                } catch (Exception e) {

                                }
                                // Both parts are parsed before either write, so a non-numeric part
                                // leaves both keys unchanged.
                                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                        "SERVER_FW_MAJOR_VER",
                                        serverFWMainVer);
                                ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                        "SERVER_FW_MINOR_VER",
                                        serverFWsubVer);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    // Always goes on to the success case, whether or not a version was stored.
                    regHandler.obtainMessage(0, "LOGIN SUCCESS!")
                            .sendToTarget();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void parseSleepTimeData(String respondBody) {
        // Stores AUTOSLEEP_SW_ITEM_KEY as on when the trimmed status is "1" and splits 'H:mm'
        // times into hour and minute keys, for example "22:45" gives 22 and 45. A result other
        // than "0", a missing key name or an exception writes nothing here, so earlier values
        // stay; a parse error midway keeps the keys written before it.
        try {
            if (respondBody.indexOf("\"result\"") == -1 || respondBody.indexOf("\"message\"") == -1
                    || respondBody.indexOf("\"data\"") == -1) {
                return;
            }
            JSONObject jsonObj = new JSONObject(respondBody);
            String result = jsonObj.getString("result");
            if ("0".equals(result)) {
                JSONObject jsonObj1 = jsonObj.getJSONObject("data");
                if (jsonObj1 != null && !"".equals(jsonObj1)) {

                    String bedTime = jsonObj1.getString("startTime");
                    String awakeTime = jsonObj1.getString("endTime");
                    String status = jsonObj1.getString("status");
                    Log.d(TAG, "startTime:" + bedTime + "   awaketime:" + awakeTime + "  status:" + status);
                    if (status != null && status.trim().equals("1")) {
                        ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                "AUTOSLEEP_SW_ITEM_KEY", true);
                    } else {
                        ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                "AUTOSLEEP_SW_ITEM_KEY", false);
                    }
                    String[] timelist = bedTime.split(":");
                    if (timelist != null) {
                        if (timelist.length > 1) {
                            ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                    "SLEEP_BEDTIMEH_KEY", Integer.parseInt(timelist[0]));
                            ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                    "SLEEP_BEDTIMEM_KEY", Integer.parseInt(timelist[1]));
                        }
                    }
                    timelist = awakeTime.split(":");
                    if (timelist != null) {
                        if (timelist.length > 1) {
                            ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                    "SLEEP_AWAKETIMEH_KEY", Integer.parseInt(timelist[0]));
                            ConfigHelper.setSharePref(LoginActivity.this, "setting",
                                    "SLEEP_AWAKETIMEM_KEY", Integer.parseInt(timelist[1]));
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * 解析返回内容
     *
     * @param respondBody
     */
    private void parseData(String respondBody) {
        // Turns a cloud body into hourly SportDataCache rows and hands them to dbService for the
        // window SynDate_Begin to SynDate_End.
        try {
            if (respondBody.indexOf("\"result\"") == -1 || respondBody.indexOf("\"message\"") == -1
                    || respondBody.indexOf("\"data\"") == -1) {
                return;
            }
            JSONObject jsonObj = new JSONObject(respondBody);
            String result = jsonObj.getString("result");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // Dates in the hours field are read as GMT, so the same text gives the same day number
            // on any phone.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            // Cleared before the result check, so a body with a non-zero result also leaves the
            // list empty.
            mSportDataCacheList.clear();

            if ("0".equals(result)) {
                JSONArray jsonArray = jsonObj.getJSONArray("data");

                Log.d(TAG, ">>jsonArray Length:" + jsonArray.length());

                try {
                    // servertime is optional; when it is missing or unreadable serverCurDate
                    // becomes -1.
                    serverCurDate = jsonObj.getLong("servertime");
                    serverCurDate = TimesrUtils.getUnixDate(serverCurDate);
                } catch (Exception e) {
                    serverCurDate = -1;
                }
                Log.d(TAG, "serverTime is " + serverCurDate);
                if (jsonArray != null && !"".equals(jsonArray) && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        int steps = json.getInt("steps");// 计步次数
                        int cal = json.getInt("cal");// 卡里路
                        float dis = (float) json.getDouble("dist");// 距离

                        String mDatetime = json.getString("hours");
                        // Only 10-character values of the form yyyyMMddHH are used: the first 8
                        // characters give the date and the last 2 the hour, so a value ending in
                        // 19 gives hour 19. Rows of any other length, or with a date that fails to
                        // parse, are skipped without dropping the rest of the body.
                        if (mDatetime.length() == 10) {
                            String mHours = mDatetime.substring(8);// 2014051319
                            String mDate = mDatetime.substring(0, 8);
                            Log.d(TAG, "date :" + mDate + "  >>>hours:" + mHours);

                            long iDate = 0;
                            try {
                                iDate = TimesrUtils.getUnixDate(sdf.parse(mDate).getTime() / 1000);
                                int iHours = Integer.parseInt(mHours);
                                // 将云端得到的数据存入缓存数组内
                                SportDataCache mspData = new SportDataCache(iDate, iHours, steps,
                                        cal, dis);
                                Log.d(TAG, "new cache data : " + mspData);
                                mSportDataCacheList.add(mspData);
                            } catch (ParseException e) {
                                Log.d(TAG, "parse date error");

                            }

                        }
                    }
                }

                try {
                    // Day numbers are turned back into yyyy-MM-dd text by multiplying by
                    // 24*3600*1000 ms; with Begin 31 days before End the update covers 32 calendar
                    // days. Errors here are ignored, so getDataHandler still records the sync.
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                    String startTime = sdf1.format(new Date((SynDate_Begin) * 24 * 3600 * 1000));
                    String endTime = sdf1.format(new Date((SynDate_End) * 24 * 3600 * 1000));
                    dbService.upDateSportsCacheData(mSportDataCacheList, startTime, endTime);
                    Log.d(TAG, "update local date region :" + startTime + "---" + endTime);
                } catch (Exception e) {

                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void updateLocalData() {
        // Recreates the service when it is null so a fetch can still be sent.
        if (cloudDataService == null) {

            cloudDataService = new CloudDataService(this, getDataHandler);
        }
        long oldStartDate = LastStartDate;

        // Requests the 32-day window that ends on LastStartDate; for example 16000 gives days
        // 15969 to 16000, sent from 00:00:00 of the first day to 23:59:59 of the last with data
        // type "2". The result arrives later on getDataHandler, which may call this again, so
        // fetches step backwards one window at a time.
        SynDate_End = oldStartDate;
        SynDate_Begin = SynDate_End - 31;

        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd");// 设置日期格式

        try {
            String startTime = sdf.format(new Date((SynDate_Begin) * 24 * 3600 * 1000)) + " 00:00:00";
            String endTime = sdf.format(new Date((SynDate_End) * 24 * 3600 * 1000)) + " 23:59:59";
            cloudDataService.setData();
            cloudDataService.getCloudSportData(startTime, endTime, "2");
            Log.d(TAG, "update date regon is " + startTime + "  -- " + endTime);
        } catch (Exception e) {

        }
    }

    private String parseServerNewFW(String rst) {
        String server_newver = "";
        // Returns data.version when result is "0" and an empty string otherwise; missing key names
        // or a JSON error also give "", which regHandler treats as no version.
        try {
            if (rst.indexOf("\"result\"") == -1 || rst.indexOf("\"message\"") == -1
                    || rst.indexOf("\"data\"") == -1) {
                return server_newver;
            }
            JSONObject jsonObj = new JSONObject(rst);
            String result = jsonObj.getString("result");
            if ("0".equals(result)) {
                JSONObject jsonObj1 = jsonObj.getJSONObject("data");
                server_newver = jsonObj1.getString("version");
                Log.d("TAG", "Check Server FW ver :" + server_newver);
            }
        } catch (JSONException e) {

        }
        return server_newver;

    }

    /**
     * Fetches reminders with userId and watchId and lets commonParse handle them with type "10";
     * the result is only logged, and CheckNewFirmWare always follows.
     */
    Runnable GetRemindRunnable = new Runnable() {
        public void run() {
            Log.d(TAG, "--GetRemindRunable---");
            String requrl = StringUtil.getRemindStr(LoginActivity.this);
            Log.d(TAG, "请求地址：" + requrl);
            String uid = (String) ConfigHelper.getCommonSharePref(
                    LoginActivity.this, "setting",
                    "CURRENT_USERID_ITEM",
                    1);
            String watchId = ConfigHelper.GetBind_DN(LoginActivity.this);
            String params = "userId=" + uid + "&watchId=" + watchId;
            Log.d(TAG, "请求地址：" + requrl + "params" + params);

            int respondStatus = httpUtil.httpReq("post", requrl, params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService = new HttpResDataService(
                    LoginActivity.this);
            int ret = httpResDataService.commonParse(respondStatus,
                    respondBody, "10");
            Log.i(TAG, "------------->>>:" + ret);
            new Thread(CheckNewFirmWare).start();

        }
    };

    private TextView top_title_time, top_title_battery;

    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On ACTION_BATTERY_CHANGED shows level*100/scale with integer division, so level 45
            // of scale 50 shows 90%, and refreshes the HH:mm clock at the same time. Missing
            // extras default to 0 and 100, which gives 0%.
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // 取得当前电量
                int level = intent.getIntExtra("level", 0);
                // 取得总的电量
                int scale = intent.getIntExtra("scale", 100);
                // 换算成手机当前电量的百分比
                int percent = level * 100 / scale;
                Log.d(TAG, "===电量：" + percent + "%");
                top_title_battery.setText(percent + "%");

                SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
                String date = sDateFormat.format(new java.util.Date());
                top_title_time.setText(date);
            }
        }

    };

    Runnable CheckNewFirmWare = new Runnable() {
        public void run() {
            // When updates are supported, asks the version URL about the bound watch family: a
            // bound name containing "L38" queries L38A0000, any other name L28W0000, both with
            // version=0.
            if (PublicData.mIsSupportUpdate) {
                Log.d(TAG, "---CheckNewFireWare---");
                String requrl = StringUtil
                        .getCheckVersionStr(LoginActivity.this);
                if (ConfigHelper.GetBind_DN(LoginActivity.this).indexOf("L38") != -1) {
                    requrl += "?deviceType=L38A0000&deviceName=L38A0000&version=0";
                } else {
                    requrl += "?deviceType=L28W0000&deviceName=L28W0000&version=0";
                }
                Log.d(TAG, "请求地址：" + requrl);

                // The status returned by httpGetReq is not checked; parseServerNewFW gives "" for
                // any unusable body.
                httpUtil.httpGetReq(requrl);
                String respondBody = httpUtil.httpResponseResult;
                serverFWVer = parseServerNewFW(respondBody);

            }

            // Sent whether or not a request was made, so the chain reaches regHandler's success
            // case either way.
            regHandler.obtainMessage(GET_NEW_FW, "GET_NEW_FW!").sendToTarget();
        }

    };

}
