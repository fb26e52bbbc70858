/*
 * Shows a web page full screen without a title bar, loading the "loadingUrl" extra, or a fixed
 * default address when the intent has no extras, then logs the display size.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;

import cn.talrolor.zefit2.mykronoz.R;

public class ShowWebActivity extends Activity {
	private String loadingUrl;
	private final String TAG = "ShowWebActivity";
	private int widthPixels;
	private int heightPixels;
	public static String strDate = "";
	public static String strTime = "";
	private WebView webview;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "-->>showWebActivity");
		// Must be called before setContentView; Android rejects requesting window features after
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showwebmain);
		
		findView();
		init();		
		// Screen size is read after the page starts loading and is only stored and logged.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		widthPixels = metrics.widthPixels;
		heightPixels = metrics.heightPixels;
		Log.i(TAG, ">>metrics.toString:"+metrics.toString());
		Log.i(TAG, ">>widthPixels:"+widthPixels);
		Log.i(TAG, ">>heightPixels:"+heightPixels);	
		
		setListeners();
	}
	/**
	 * 查找、连接 控件
	 */
	public void findView(){
		webview = (WebView)findViewById(R.id.webview);
		 
	} 
	public void init(){
		Bundle bundle = getIntent().getExtras();
		// Extras without a "loadingUrl" key make getString return null, and that null is passed to
		// loadUrl.
		if(bundle != null){
			loadingUrl = bundle.getString("loadingUrl");		
		}
		else{
			loadingUrl = "http://www.vendor.example/";			
		}
		Log.d(TAG, "cur url is "+loadingUrl);
		webview.loadUrl(loadingUrl);  //加载默认网站
	}
	public void setListeners(){
		
	}
	
	
}
