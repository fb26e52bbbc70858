/*
 * Lets the user choose which of two supported bands to set up, stores the choice in
 * PublicData.mSelectDeviceName, asks for coarse location permission if it is not yet granted, and
 * opens SetUpDeviceActivity once it is granted. The activity adds itself to
 * AppManager.activityStack on create and removes itself on destroy. Back, from either the title
 * button or the hardware key, returns to MainActivity with a "dateType" extra chosen from
 * PublicData.ActivityIndex.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import apps.utils.PublicData;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.application.AppManager;

import java.util.Locale;

public class SelectDeviceActivity extends Activity{
	private FrameLayout mLayoutZefit2;
	private FrameLayout mLayoutZefit2Plus;
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_device_view);    			  //初始化页面布局
		AppManager.activityStack.add(this);
		mContext = this;
		initView();
		setClickListener();
	}

	/**
	 * 初始化view
	 */
	public void initView(){	
		final TextView title = (TextView) findViewById(R.id.title);
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		// Language codes ending in zh, en or tw show select_your_device; every other language
		// shows binding_select_accessory.
		if(language.endsWith("zh")){
			title.setText(getString(R.string.select_your_device));
		}else if(language.endsWith("en")){
			title.setText(getString(R.string.select_your_device));
		}else if(language.endsWith("tw")){
			title.setText(getString(R.string.select_your_device));
		}else{
			title.setText(getString(R.string.binding_select_accessory));
		}

		// Translated titles longer than 22 characters are shrunk to 15sp to fit.
		if(title.getText().length() > 22){
			title.setTextSize(15f);
		}
		mLayoutZefit2 = (FrameLayout) findViewById(R.id.layout_zefit2);
		mLayoutZefit2Plus = (FrameLayout) findViewById(R.id.layout_zefit2_pulse);
	}
	public void setClickListener() {
		mLayoutZefit2.setOnClickListener(onclick);
		mLayoutZefit2Plus.setOnClickListener(onclick);
	}
	public View.OnClickListener onclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the two device layouts get this listener, so one of the cases always sets the
			// selection.
			switch (v.getId()){
			case R.id.layout_zefit2:
				PublicData.mSelectDeviceName = PublicData.NAME_ZEFIT2;
				break;
			case R.id.layout_zefit2_pulse:
				PublicData.mSelectDeviceName = PublicData.NAME_ZEFIT2PULSE;
				break;
			}			
			// Permission is requested on every pick, so after a denial the user can try again by
			// tapping again.
			requestPermissions();
		}
	};

	private void requestPermissions(){
		// If permission is already granted the setup screen opens at once; otherwise it opens from
		// onRequestPermissionsResult.
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
			//没有授权时申请定位权限
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},1);
		}else{
			enterSetupDevice();
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.e("TAG","requestcode="+requestCode);
		// The request code is not checked; an empty result, as when the request is interrupted,
		// counts as denied and the user stays on this screen.
		if(grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
			enterSetupDevice();
		}else{
			Log.e("TAG","没有权限!");
		}
	}
	private void enterSetupDevice(){
		Intent intent = new Intent(mContext,SetUpDeviceActivity.class);
		startActivity(intent);
	}
	/**
	 * 返回按钮响应
	 */
	public void btn_return_clicked(View view) {	
		Intent mIntent = new Intent(SelectDeviceActivity.this, MainActivity.class);
		Bundle bundle = new Bundle();  
		// Maps the screen the user came from to the MainActivity item to reopen: 4 is settings, 3
		// is reminders, 2 is goal, and anything else gives an empty string.
		if(PublicData.ActivityIndex == 4){
			bundle.putString("dateType","settings_item_key");
		}else if(PublicData.ActivityIndex == 3){
			bundle.putString("dateType","remind_item_key");
		}else if(PublicData.ActivityIndex == 2){
			bundle.putString("dateType","goal_item_key");
		}else{
			bundle.putString("dateType", "");
		}
		mIntent.putExtras(bundle);
		startActivity(mIntent);
		finish();

	}	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		if (keyCode == KeyEvent.KEYCODE_BACK ) {  
			btn_return_clicked(null); // 返回按钮的处理  
		} 
		// After btn_return_clicked has started MainActivity and called finish, the key is still
		// passed to super.
		return super.onKeyDown(keyCode, event);  
	}

	@Override
	protected void onDestroy() {
		// Keeps AppManager's stack in step with the live activities.
		AppManager.activityStack.remove(this);
		super.onDestroy();
	}

}
