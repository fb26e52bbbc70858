/*
 * Shows the screen that asks the user to switch the band on before searching. The title follows
 * PublicData.currentLang, and the instructions include the name of the device picked earlier. The
 * activity keeps itself in AppManager.activityStack from onCreate to onDestroy. The back key
 * closes it, and the next button opens DeviceSearchingActivity on top of it.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import apps.utils.PublicData;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.application.AppManager;

//请打开手环
public class TurnOnZefit extends Activity {


	private final static String TAG = "SetUpDeviceActivity";
	private static final int REQUEST_ENABLE_BT = 111;
	private TextView top_title_battery;
	private TextView top_title_time;
	private Button btn_next = null;
	private TextView tv_info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.turnon_zefit_view);

		// Added here and removed in onDestroy, so the stack holds this activity only while it
		// exists.
		AppManager.activityStack.add(this);
		initView();
	}


	/**
	 * 初始化查看
	 *
	 *
	 */
	private void initView() {
		TextView title = (TextView)findViewById(R.id.title);
		if("en".equals(PublicData.currentLang))
		{
			title.setText(getResources().getString(R.string.set_up_en));
		}else
		{

			title.setText(getResources().getString(R.string.device_searching));
		}
		btn_next = (Button) findViewById(R.id.btn_next);
		tv_info = (TextView)findViewById(R.id.tv_info);
		// binding_introduce is a format string that takes PublicData.mSelectDeviceName.
		tv_info.setText(String.format(getResources().getString(R.string.binding_introduce),PublicData.mSelectDeviceName));

	}





	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// Passes null because btn_return_clicked ignores its view. Returning true stops the
			// default back handling.
			btn_return_clicked(null);
			result = true;
		}
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	public void btn_return_clicked(View v) {
		finish();
	}

	public void btn_next_clicked(View v) {

		// This screen is not finished, so backing out of the search returns here.
		Intent mIntent = new Intent(TurnOnZefit.this, DeviceSearchingActivity.class);
		startActivity(mIntent);

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		AppManager.activityStack.remove(this);
		super.onDestroy();
	}

}
