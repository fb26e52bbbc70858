/*
 * Validates the form on the button click, then posts email and password from a worker thread and
 * turns the outcome of HttpResDataService.commonParse into a Handler message whose what is that
 * same result code. The handler runs on the main thread and either stores the account and opens
 * LoginActivity, or dismisses the progress dialog and shows one of four error texts. The worker
 * reads the response body from the shared httpUtil field that httpReq fills, so the two reads must
 * stay together.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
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
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.PublicData;
import apps.utils.StringUtil;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.service.HttpResDataService;

/**
 * Registers a new account with an email and a password. On success the account is kept where
 * LoginActivity reads it, and LoginActivity is opened to log in with it.
 */
public class RegActivity extends Activity {

	private static final String TAG = "RegActivity";

	private Button btn_reg;

	private EditText reg_email, reg_password;

	private ProgressDialog regProgressDialog = null;

	private HttpUtil httpUtil = null;

	private Thread regThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PublicData.setCurrentLang(this);

		setContentView(R.layout.reg_view);

		httpUtil = new HttpUtil(this);

		initView();
		setListeners();
	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.screens_reg_title));

		btn_reg = (Button) findViewById(R.id.btn_reg);
		reg_email = (EditText) findViewById(R.id.reg_email);
		reg_password = (EditText) findViewById(R.id.reg_password);
		reg_password.setTypeface(Typeface.SANS_SERIF);
	}

	public void setListeners() {
		btn_reg.setOnClickListener(new ClickListener());
	}

	/**
	 * Its public signature taking a View is the form an android:onClick attribute in a layout
	 * needs.
	 */
	public void btn_return_clicked(View view) {
		finish();
	}

	/**
	 * The same checks as LoginActivity: email not empty, email format, password not empty. Each
	 * failure shows its dialog.
	 */
	private boolean check() {
		boolean flag = false;
		if ("".equals(reg_email.getText().toString())) {
			DialogUtil.commonDialog(this, getString(R.string.app_name),
					getString(R.string.reg_email_null));
		} else if (!CommonUtil.emailFormat(reg_email.getText().toString().trim())) {
			DialogUtil.commonDialog(this, getString(R.string.app_name),
					getString(R.string.reg_email_wrong));
		} else if ("".equals(reg_password.getText().toString())) {
			DialogUtil.commonDialog(this, getString(R.string.app_name),
					getString(R.string.reg_password_null));
		} else {
			flag = true;
		}
		return flag;
	}

	class ClickListener implements View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_reg:
				// Registration starts only when every check passes; otherwise the dialog from
				// check() is already on screen.
				if (check()) {
					procReg();
				}
				break;
			}
		}
	}

	/**
	 * 注册处理
	 */
	public void procReg() {
		// Without a network no request is made: message 3 goes straight to the handler, which
		// shows the NetWorkError text.
		if (httpUtil.isNetworkConnected()) {
			regProgressDialog = DialogUtil.comProDialog(this, getString(R.string.app_name),
					getString(R.string.loading));
			regProgressDialog.show();
			// The request runs off the main thread because Android refuses network calls on it.
			regThread = new Thread(regRunnable);
			regThread.start();
		} else {
			regHandler.obtainMessage(3, "Not NetworkConnected!").sendToTarget();
		}
	}

	Runnable regRunnable = new Runnable() {
		public void run() {
			Log.d(TAG, "---regRunnable---");
			String requrl = StringUtil.getRegStr(RegActivity.this);
			Log.d(TAG, "请求地址：" + requrl);
			// The password is sent as LoginActivity sends it, so the account logs in with it.
			String pwd = CommonUtil.MD5(reg_password.getText().toString());
			// The email is trimmed, as check() tested it, and Uri-encoded so characters such as
			// '+' or '&' in it cannot split the form body.
			String params = "email=" + Uri.encode(reg_email.getText().toString().trim())
					+ "&password=" + pwd
					+ "&encryptMode=1";
			int respondStatus = httpUtil.httpReq("post", requrl, params);
			// httpReq leaves the body on the HttpUtil instance, so it is read right after the call
			// on this same thread.
			String respondBody = httpUtil.httpResponseResult;
			HttpResDataService httpResDataService = new HttpResDataService(
					getApplicationContext());
			int ret = httpResDataService.commonParse(respondStatus, respondBody, "1");
			Log.i(TAG, "------------->>>:" + ret);
			// Each outcome becomes a message whose what equals ret, so the handler's cases line up
			// with these.
			switch (ret) {
			case 0:
				regHandler.obtainMessage(0, "REG SUCCESS!").sendToTarget();
				break;
			case 1:
				String resultCode = httpResDataService.getResultCode();
				String msg = "";
				// Server codes 1105 and 1102 get their own texts; any other refusal shows
				// server_not_respond.
				if ("1105".equals(resultCode)) {
					msg = getString(R.string.email_exist);
				} else if ("1102".equals(resultCode)) {
					msg = getString(R.string.login_username_exist);
				}
				if ("".equals(msg)) {
					msg = getResources().getString(R.string.server_not_respond);
				}
				Log.e(TAG, "msg=>>" + msg);
				regHandler.obtainMessage(1, msg).sendToTarget();
				break;
			case -4:
				regHandler.obtainMessage(-4, "IOException!").sendToTarget();
				break;
			case -3:
				regHandler.obtainMessage(-3, "ParseException!").sendToTarget();
				break;
			case -2:
				regHandler.obtainMessage(-2, "ClientProtocolException!").sendToTarget();
				break;
			case -1:
				regHandler.obtainMessage(-1, "SERVER IS NOT RESPOND!").sendToTarget();
				break;
			case 2:
				regHandler.obtainMessage(2, "ERROR RESPOND INFO!").sendToTarget();
				break;
			case 3:
				regHandler.obtainMessage(3, "JSONException!").sendToTarget();
				break;
			default:
				break;
			}
		}
	};

	private void showError(String message) {
		DialogUtil.commonDialog(RegActivity.this, getString(R.string.app_name), message);
		// On the no-network path the progress dialog may never have been created, hence the null
		// check; it is not dismissed once the activity is finishing.
		if (regProgressDialog != null && !isFinishing()) {
			regProgressDialog.dismiss();
		}
	}

	/**
	 * Built when the activity is constructed on the main thread, so it runs the worker's messages
	 * on the UI thread, where views and dialogs may be touched.
	 */
	private Handler regHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, (String) msg.obj);
			switch (msg.what) {
			case 0:
				if (regProgressDialog != null && !isFinishing()) {
					regProgressDialog.dismiss();
				}
				// Kept where LoginActivity reads the account; it logs in with it when it opens.
				ConfigHelper.setSharePref(RegActivity.this, "setting",
						"login_username_key", reg_email.getText().toString().trim());
				ConfigHelper.setSharePref(RegActivity.this, "setting",
						"login_password_key", reg_password.getText().toString());
				// The password is stored as typed, not hashed, because LoginActivity reads it from
				// here.
				ConfigHelper.setSharePref(RegActivity.this, "setting", "logout_key", 0);
				Intent intent = new Intent(RegActivity.this, LoginActivity.class);
				startActivity(intent);
				// finish() removes registration from the back stack, so Back from login does not
				// return to it.
				finish();
				break;
			case 1:
				showError((String) msg.obj);
				break;
			// The results are folded into three texts: -4 and 3 give NetWorkError, -3 and -2 give
			// InvalidNetWork, -1 and 2 give HTTPError.
			case -4:
			case 3:
				showError(getResources().getString(R.string.NetWorkError));
				break;
			case -3:
			case -2:
				showError(getResources().getString(R.string.InvalidNetWork));
				break;
			case -1:
			case 2:
				showError(getResources().getString(R.string.HTTPError));
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
