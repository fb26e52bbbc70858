/*
 * Lets the user ask for a password reset by email. The button listener validates the address and
 * checks connectivity, then shows a progress dialog and starts a worker thread running mRunnable.
 * The runnable posts the encoded email, hands the HTTP status and body to
 * HttpResDataService.commonParse, and sends mHandler a message whose what value equals the parse
 * result. mHandler shows a dialog for each code and dismisses the progress dialog. mProgressDialog
 * and httpUtil are shared by the click path, the worker and the handler, so the dialog is created
 * before the thread starts.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import apps.utils.CommonUtil;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.PublicData;
import apps.utils.StringUtil;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.service.HttpResDataService;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A class which forgot password
 */
public class ForgotPwdActivity extends Activity
{

    private static final String TAG = "ForgotPwdActivity";

    private TextView top_title_time;

    private TextView top_title_battery;

    private Button btn_reset_pwd;

    private EditText reset_email;

    private Intent mIntent;

    /**
     * Stays null until the first valid click, so every handler case checks it before dismissing.
     */
    private ProgressDialog mProgressDialog;
    
    /**
     * Replaced by a new thread on every valid click; nothing joins or stops it.
     */
    private Thread mThread;

    /**
     * Replaced in onCreate by an instance built with this activity as context. Its
     * httpResponseResult field carries the body of the latest request.
     */
    private HttpUtil httpUtil = new HttpUtil();

    private TextView tv_title;

    @SuppressWarnings("unused")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Default language
        PublicData.setCurrentLang(this);

        // Must precede initView, because findViewById looks views up in this layout.
        setContentView(R.layout.forgot_pwd_view);

        httpUtil = new HttpUtil(this);

        mProgressDialog = null;

        // Views are bound before setListeners, which needs btn_reset_pwd to be non-null.
        initView();
        setListeners();
    }

    private void initView()
    {
        tv_title = (TextView) findViewById(R.id.title);
        tv_title.setText(getString(R.string.app_name));

        top_title_time = (TextView) findViewById(R.id.top_title_time);
        top_title_battery = (TextView) findViewById(R.id.top_title_battery);

        reset_email = (EditText) findViewById(R.id.reset_email);

        btn_reset_pwd = (Button) findViewById(R.id.btn_reset_pwd);
    }

    public void setListeners()
    {
        btn_reset_pwd.setOnClickListener(new ClickListener());
    }

    /**
     * Closes the screen. The public void (View) signature is the form an XML onClick handler
     * takes.
     */
    public void btn_return_clicked(View view)
    {
        finish();
    }

    /**
     * Returns true only when the field is non-empty and its trimmed text passes
     * CommonUtil.emailFormat. Otherwise it shows a dialog naming the problem and returns false.
     * The empty test uses the raw text, while the format test uses the trimmed text.
     */
    private boolean check()
    {
        boolean flag = false;
        if ("".equals(reset_email.getText().toString()))
        {
            DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name),
                    getString(R.string.reg_email_null));
        } else
        {
            if (!CommonUtil.emailFormat(reset_email.getText().toString().trim()))
            {
                DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name),
                        getString(R.string.reg_email_wrong));
            } else
            {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Only btn_reset_pwd is handled, and nothing happens unless check() passes.
     */
    class ClickListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            switch (v.getId()) {
            case R.id.btn_reset_pwd:
                if (check())
                {
                    // Without a connection, code 4 goes straight to mHandler and no thread is
                    // started.
                    if (httpUtil.isNetworkConnected())
                    {
                        String title = getString(R.string.app_name);
                        String message = getString(R.string.loading);
                        // The dialog is shown before the worker starts, so the handler finds it
                        // set whatever the result.
                        mProgressDialog = DialogUtil.comProDialog(ForgotPwdActivity.this, title, message);
                        mProgressDialog.show();
                        mThread = new Thread(mRunnable);
                        mThread.start();
                    } else
                    {
                    	mHandler.obtainMessage(4, "Not NetworkConnected!").sendToTarget();
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Runs off the main thread and reports back only through mHandler messages, since dialogs must
     * be shown on the thread that owns mHandler.
     */
    Runnable mRunnable = new Runnable()
    {
        public void run()
        {
            Log.d(TAG, "---mRunnable---");
            String sTempUrlPath = StringUtil.getForgotPassStr(ForgotPwdActivity.this);
            Log.d(TAG, "请求地址：" + sTempUrlPath);
            String sTempType = "post";
            String sTempParams = "email=" + Uri.encode(reset_email.getText().toString().trim()) + "&client=android";
            // httpReq returns the status, and the body is read from httpUtil.httpResponseResult
            // afterwards, so these two steps must stay in this order.
            int httpState = httpUtil.httpReq(sTempType, sTempUrlPath, sTempParams);
            String sTempRespond = httpUtil.httpResponseResult;
            HttpResDataService httpResService = new HttpResDataService(getApplicationContext());
            String sFuncType = "3";
            // The what value sent below always equals result. The obj text is only logged by the
            // handler, except for case 1, whose text is displayed.
            int result = httpResService.commonParse(httpState, sTempRespond, sFuncType);
            Log.i(TAG, "------------->>>:" + result);
            Intent intent;
            switch (result) {
            case 0:
                mHandler.obtainMessage(0, "operation success!").sendToTarget();
                intent = new Intent();

                break;
            case 1:
                // For result 1 the server's result code picks the text: "4000" gives
                // send_email_failed, "4001" gives login_username_exist, and any other code, for
                // example "5000", gives "[5000]ERROR!".
                String sTempResultCode = httpResService.getResultCode();
                String msg = "";
                if ("4000".equals(sTempResultCode))
                {
                    msg = getString(R.string.send_email_failed);
                }else if("4001".equals(sTempResultCode)){
                	msg = getString(R.string.login_username_exist);
                }
                if ("".equals(msg))
                {
                    msg = "[" + sTempResultCode + "]ERROR!";
                }
                Log.e(TAG, "msg=>>" + msg);
                mHandler.obtainMessage(1, msg).sendToTarget();
                break;
            case 2:
                mHandler.obtainMessage(2, "ERROR RESPOND INFO!").sendToTarget();
                break;
            case 3:
                mHandler.obtainMessage(3, "JSONException!").sendToTarget();
                break;
            case -4:
                mHandler.obtainMessage(-4, "IOException!").sendToTarget();
                break;
            case -2:
                mHandler.obtainMessage(-2, "ClientProtocolException!")
                        .sendToTarget();
                break;
            case -3:
                mHandler.obtainMessage(-3, "ParseException!").sendToTarget();
                break;
            case -1:
            	mHandler.obtainMessage(-1, "SERVER IS NOT RESPOND!").sendToTarget();
                break;
            }
        }
    };

    /**
     * Turns the battery extras into a whole percentage and also refreshes the clock in the top
     * bar. For example, level 45 with scale 200 gives 45*100/200 = 22, using integer division; a
     * missing scale defaults to 100.
     */
    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (Intent.ACTION_BATTERY_CHANGED.equals(action))
            {
                int level = intent.getIntExtra("level", 0);

                int scale = intent.getIntExtra("scale", 100);

                int levelBat = ((level * 100) / scale);
                Log.d(TAG, "===电量：" + levelBat + "%");
                top_title_battery.setText(levelBat + "%");
                // Formats the current time as 24-hour HH:mm, for example 09:05.
                SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
                String date = sDateFormat.format(new java.util.Date());
                top_title_time.setText(date);
            }
        }
    };

    /**
     * Created on the activity's thread, so these cases run where dialogs can be shown. Each case
     * logs msg.obj, shows a dialog and dismisses the progress dialog. Only cases 0 and 1 vary
     * their text; the rest show fixed strings.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
            case 0:
            	Log.d(TAG, (String) msg.obj);
                DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.zefit2), getString(R.string.success));
                // Dismissal is skipped once the activity is finishing, so a closing activity's
                // dialog is not touched.
                if(null != mProgressDialog && !isFinishing()){
                	mProgressDialog.dismiss();
                }
                break;
            case 1:
                Log.d(TAG, (String) msg.obj);
                // This is the one case that displays msg.obj, the server-code message built in
                // mRunnable.
                DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), (String) msg.obj);
                if(null != mProgressDialog && !isFinishing()){
                	mProgressDialog.dismiss();
                }
                break;
            case -1:
            	Log.d(TAG, (String) msg.obj);
                DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), "Server not respond");
                if(null != mProgressDialog && !isFinishing()){
                	mProgressDialog.dismiss();
                }
                break;
            case 2:
                Log.d(TAG, (String) msg.obj);
                DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), "ERROR RESPOND INFO");
                if(null != mProgressDialog && !isFinishing()){
                	mProgressDialog.dismiss();
                }
                break;
            case 3:
            	Log.d(TAG, (String) msg.obj);
                DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), "JSONException");
                if(null != mProgressDialog && !isFinishing()){
                	mProgressDialog.dismiss();
                }
                break;
            case -4:
            	Log.d(TAG, (String) msg.obj);
                DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), "IOException");
                if(null != mProgressDialog && !isFinishing()){
                	mProgressDialog.dismiss();
                }
                break;
            case -2:
            	Log.d(TAG, (String) msg.obj);
                DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), "ClientProtocolException");
                if(null != mProgressDialog && !isFinishing()){
                	mProgressDialog.dismiss();
                }
                break;
            case -3:
            	Log.d(TAG, (String) msg.obj);
                DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), "ParseException");
                if(null != mProgressDialog && !isFinishing()){
                	mProgressDialog.dismiss();
                }
                break;
            case 4:
            	Log.d(TAG, (String) msg.obj);
                // Reached only from the click listener, which may not have created a progress
                // dialog, hence the null check.
                DialogUtil.commonDialog(ForgotPwdActivity.this, getString(R.string.app_name), "Not Network Connection");
                if(null != mProgressDialog && !isFinishing()){
                	mProgressDialog.dismiss();
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

}
