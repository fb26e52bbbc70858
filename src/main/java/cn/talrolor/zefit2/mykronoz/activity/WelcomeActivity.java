/*
 * Shows a two-page welcome pager with register and login buttons, or jumps straight to the login
 * screen when a username and password are saved and the launching intent did not pass
 * noautologin=1. onCreate adds the activity to AppManager.activityStack, and onDestroy removes it.
 * onCreate also prepares the inflater and UIHelper and reads the extra, then calls initView, which
 * inflates the pages before building the pager and its dot indicators. onPageSelected keeps the
 * highlighted dot and the description text in step with the visible page.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import apps.utils.AESEncrypty;
import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;
import apps.utils.UIHelper;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.application.AppManager;

import java.util.ArrayList;
import java.util.Calendar;

public class WelcomeActivity extends Activity implements ViewPager.OnPageChangeListener {

	private static final String TAG = "WelcomeActivity";

	private ViewPager mViewPager;
	private LinearLayout mGroupPageIcon;
	private ArrayList<View> mDots;
	private ImageView[] mPageIcon;

	private ArrayList<View> mViews;
	private LayoutInflater mLayoutInflater;

	private WelcomPagerAdapter mPagerAdapter;

	private Context mContext;
	private Intent mIntent;

	private UIHelper mUiHelper;

	private TextView tv_desc;
	private Button btn_reg;
	private Button btn_login;
	private TextView tv_title;
	private String[] titles;
	private int noautoLogin = 0;// 是否取消自动登录

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Paired with the removal in onDestroy, so the entry is dropped when this activity is
		// destroyed.
		AppManager.activityStack.add(this);
		CommonUtil.updateGobalcontext(this);
		PublicData.setCurrentLang(WelcomeActivity.this); 

		// 初始换拖拽列表数据
		PublicData.InitDragListData(getApplicationContext());

		// The layout must be set before initView, or its findViewById calls would return null.
		setContentView(R.layout.welcome);

		mLayoutInflater = getLayoutInflater();

		mContext = this;

		mUiHelper = new UIHelper(mContext);

		try {
			// A missing extra gives 0, which leaves forwarding to login enabled; only the value 1
			// turns it off.
			noautoLogin = getIntent().getIntExtra("noautologin", 0);
		} catch (Exception e) {

		}
		// initView depends on the inflater, mUiHelper and noautoLogin set above, so it has to run
		// after them.
		initView();

		// Screen size and density are only logged here; nothing else uses them.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int h = dm.heightPixels;
		int w = dm.widthPixels;
		Log.d(TAG, "h=" + h + "  width=" + w + " density:" + dm.density
				+ " densty dpi:" + dm.densityDpi + " densty scale :"
				+ dm.scaledDensity);

	}

	private void initView() {

		AESEncrypty aesEncrypty = new AESEncrypty(KEY_HEX);
		String tmp = aesEncrypty.encrypt("123456");
		Log.d(TAG, "AES:" + tmp);
		tmp = aesEncrypty.encrypt("654321");
		Log.d(TAG, "AES:" + tmp);

		tv_title = (TextView) findViewById(R.id.title);
		btn_reg = (Button) findViewById(R.id.btn_reg);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_reg.setOnClickListener(new ClickListener());
		btn_login.setOnClickListener(new ClickListener());
		tv_desc = (TextView) findViewById(R.id.tv_desc);

		// initAdvImages must run first because initViewPager hands mViews to the adapter; in the
		// other order the adapter would receive null.
		initAdvImages();
		initViewPager();
		// 按钮文字越长，字号越小
		int movesize = 20;
		// length() is the character count of the button text, and the longer label sets the size
		// for both buttons. For example, a 12-character label gives 17sp, 16 characters give 14sp,
		// and 10 or fewer on both keeps 20sp.
		if (btn_reg.length() > 15 || btn_login.length() > 15) {
			movesize = 14;
		} else if (btn_reg.length() > 10 || btn_login.length() > 10) {
			movesize = 17;
		}

		btn_reg.setTextSize(movesize);
		btn_login.setTextSize(movesize);

		String userName = (String) ConfigHelper.getSharePref(this,
				"setting", "login_username_key", 1);
		String userPwd = (String) ConfigHelper.getSharePref(this,
				"setting", "login_password_key", 1);
		// 已经保存登录信息，直接跳转到登录界面
		if (!"".equals(userName) && !"".equals(userPwd) && noautoLogin != 1) {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}

	}

	public void initViewPager() {

		mViewPager = (ViewPager) findViewById(R.id.adv_pager);
		mGroupPageIcon = (LinearLayout) findViewById(R.id.layout_dot);
		mDots = new ArrayList<View>();
		mDots.add(findViewById(R.id.dot0));
		mDots.add(findViewById(R.id.dot1));

		// There is one indicator per dot view in the layout, which makes two, matching the two
		// pages from initAdvImages. onPageSelected indexes this array by page position, so the
		// counts must agree.
		mPageIcon = new ImageView[mDots.size()];

		mPagerAdapter = new WelcomPagerAdapter(mViews);

		mViewPager.setAdapter(mPagerAdapter);

		mViewPager.setOnPageChangeListener(this);

		for (int i = 0; i < mDots.size(); ++i) {
			ImageView iv = new ImageView(this);
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					mUiHelper.computeWidthScale(30),
					mUiHelper.computeWidthScale(30));
			// The margins are raw pixels, while the width and height go through mUiHelper's width
			// scaling.
			layout.setMargins(10, 10, 10, 10);
			iv.setLayoutParams(layout);
			mPageIcon[i] = iv;
			getResources().getString(R.string.zefit2);
			// The first dot starts selected because the pager opens on page 0.
			if (i == 0 ) {
				String descStr = String.format(
						getResources().getString(R.string.login_introduce), "");

				mPageIcon[i]
						.setBackgroundResource(R.drawable.welcom_icon_select);
			} else {
				String descStr = String.format(
						getResources().getString(R.string.login_introduce2),
						"");
				mPageIcon[i]
						.setBackgroundResource(R.drawable.welcom_icon_normal);
			}
			// Every pass sets the first page's description, so after the loop the text matches
			// page 0.
			tv_desc.setText(String.format(
					getResources().getString(R.string.login_introduce), ""));
			mGroupPageIcon.addView(mPageIcon[i]);
		}

	}

	private void initAdvImages() {

		mViews = new ArrayList<View>();

		View view = mLayoutInflater.inflate(R.layout.welcom_page1, null);
		mViews.add(view);
		View view1 = mLayoutInflater.inflate(R.layout.welcom_page2, null);
		mViews.add(view1);

	}

	/**
	 * Register leaves this activity on the back stack, while login finishes it.
	 */
	class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_reg:
				mIntent = new Intent(WelcomeActivity.this, RegActivity.class);
				startActivity(mIntent);
				break;
			case R.id.btn_login:
				mIntent = new Intent(WelcomeActivity.this, LoginActivity.class);
				startActivity(mIntent);
				finish();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Each pass marks the selected dot again and resets the others, so after the loop only
		// position is highlighted. Page 0 shows login_introduce and any later page shows
		// login_introduce2.
		for (int i = 0; i < mDots.size(); ++i) {
			mPageIcon[position].setBackgroundResource(R.drawable.welcom_icon_select);
			if (position != i) {
				mPageIcon[i]
						.setBackgroundResource(R.drawable.welcom_icon_normal);
			}
			
			String descStr = "";
			if (position == 0) {
				descStr = String.format(getResources().getString(R.string.login_introduce), "");
				getResources().getString(R.string.zefit2);
			} else {
				descStr = String.format(getResources().getString(R.string.login_introduce2), "");
				getResources().getString(R.string.zefit2_Pulse);
			}
			tv_desc.setText(descStr);
		}

	}

	/**
	 * It is public and takes a View, which is the signature Android needs for an android:onClick
	 * handler declared in XML.
	 */
	public void btn_return_clicked(View view) {

		finish();

	}

	private static String KEY_HEX = "REPLACE_WITH_AES_KEY_HEX";

	@Override
	protected void onDestroy() {
		
		AppManager.activityStack.remove(this);  
		super.onDestroy();
	}

	// 测试睡眠 是否在休眠参数范围时代码段
	private void test() {
		// 测试 当前时间的睡眠是否符合规定
		Calendar calendar = Calendar.getInstance();
		// The net offset from now is +4 hours (8h minus 4h), and wake time is one hour later. For
		// example, now = 0 ms gives sleep 14,400,000 ms and wake 18,000,000 ms, which the
		// divisions below turn into 14,400 and 18,000 seconds.
		long sleeptime = calendar.getTimeInMillis() + 8 * 3600 * 1000 - 4 * 3600
				* 1000;
		long awaketime = sleeptime + 1 * 3600 * 1000;
		sleeptime = sleeptime / 1000; // 转换成10位数
		awaketime = awaketime / 1000; // 转换成10位数

		int startTimeMine = TimesrUtils.getUnixMins(sleeptime); // 计算睡觉时间已过的分钟数
		int endTimeMine = TimesrUtils.getUnixMins(awaketime); // 计算苏醒时间已过的分钟数
		// Logs whether that one-hour window falls inside the preset sleep period checked by
		// CommonUtil.
		boolean blInDo = CommonUtil.isSleepTimeInPreSet(
				PublicData.appContext2, startTimeMine, endTimeMine);
		if (blInDo) {
			Log.d(TAG, "sleepTime in PreSetTime");
		} else {
			Log.d(TAG, "sleepTime Not in PreSetTime");
		}
	}
}
