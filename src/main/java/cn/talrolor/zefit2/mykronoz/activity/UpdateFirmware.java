/*
 * Shows firmware update instructions for one of two band models and opens the matching download
 * page. initView picks the device name from the intent's "bound" flag, then chooses the title,
 * picture and website text by whether that name equals "ZeFit²". downloadNow repeats the same
 * comparison, so the page it opens matches the text shown. The close image button and
 * btn_return_clicked both just finish the activity.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import apps.utils.Logger;
import apps.utils.PublicData;

import cn.talrolor.zefit2.mykronoz.R;

public class UpdateFirmware extends Activity {
	private final static String TAG = "UpdateFirmware";
	private ImageButton btn_xx;
	// The update pages' "?" names the bound band, the pairing screens the band being paired.
	private String mDeviceName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updatefireware2);
		initView();
	}
	private void initView()
	{
		// A missing "bound" extra counts as false.
		mDeviceName = getIntent().getBooleanExtra("bound", false) ? PublicData.mBindDeviceName : PublicData.mSelectDeviceName;
		TextView title = (TextView)findViewById(R.id.title);
		TextView update_title1 = (TextView)findViewById(R.id.update_title1);
		TextView textView2 = (TextView)findViewById(R.id.textView2);
		TextView textView3 = (TextView)findViewById(R.id.textView3);
		TextView textView4 = (TextView)findViewById(R.id.textView4);
		TextView textView5 = (TextView)findViewById(R.id.textView5);
        ImageView mImgResult = (ImageView)findViewById(R.id.imgResult);
		// Any name other than exactly "ZeFit²", null included, gets the Pulse title, image and
		// website.
		if("ZeFit²".equals(mDeviceName))
		{
			title.setText(R.string.zefit2);
            mImgResult.setImageResource(R.drawable.l28w_update);
			textView2.setText(R.string.update_firmware_website1);
		}else
		{
			title.setText(R.string.zefit2_Pulse);
            mImgResult.setImageResource(R.drawable.l11_update);
			textView2.setText(R.string.update_firmware_website);
		}
		// Each of these resources is a format string that takes the device name.
		String  entry1 = String.format(getResources().getString(R.string.update_firmware_zefit_available),mDeviceName);
		update_title1.setText(entry1);
		entry1 = String.format(getResources().getString(R.string.update_firmware_hint1),mDeviceName);
		textView3.setText(entry1);
		entry1 = String.format(getResources().getString(R.string.update_firmware_hint2),mDeviceName);
		textView4.setText(entry1);
		entry1 = String.format(getResources().getString(R.string.update_firmware_hint3),mDeviceName);
		textView5.setText(entry1);

		btn_xx = (ImageButton) findViewById(R.id.btn_xx);

		btn_xx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	public void btn_return_clicked(View v) {
		finish();
	}

	public void onDestroy() {
		Logger.w(TAG, "onDestroy()-->");
		super.onDestroy();
	}

	public void downloadNow(View v) {
		// Starts from the Pulse website and switches only for "ZeFit²", mirroring the choice made
		// in initView.
		String url = this.getString(R.string.update_firmware_website);
		if("ZeFit²".equals(mDeviceName))
		{
			url = this.getString(R.string.update_firmware_website1);
		}     
		// ACTION_VIEW with the parsed URL lets the system pick an app to open the page.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

}
