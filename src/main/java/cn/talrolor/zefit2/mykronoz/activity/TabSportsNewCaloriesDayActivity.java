/*
 * Shows one day's calories as a total, a goal percentage and a 24-bar hourly chart, with controls
 * to move the shown day and to switch to week or month views. Loading starts in onResume:
 * getSportData shows a progress dialog, getCloudSportData starts a CloudDataService request bound
 * to mHandler, and on message 0 the handler parses the JSON reply into current24HCalories and
 * dayEner, updates the labels and redraws the chart. The shown day lives in calendar and is
 * written back to GlobalApp after each accepted change. The chart is drawn only once the layout
 * height has been measured and cached in PublicData.mCommonViewHeight. Switching views restarts
 * MainActivity with a dateType extra.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.Logger;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;
import apps.utils.UIHelper;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.UI.CaloriesRecordDayView;
import cn.talrolor.zefit2.mykronoz.application.GlobalApp;
import cn.talrolor.zefit2.mykronoz.model.AllRecordData;
import cn.talrolor.zefit2.mykronoz.model.SportDataCache;
import cn.talrolor.zefit2.mykronoz.model.SportsEveryDate;
import cn.talrolor.zefit2.mykronoz.service.CloudDataService;
import cn.talrolor.zefit2.mykronoz.service.DBService;
import cn.talrolor.zefit2.mykronoz.service.DBService2;
import cn.talrolor.zefit2.mykronoz.service.DownloadSportDataService;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by a MainActivity, because onCreateView and onDestroyView cast the host to
 * register the swipe listener, and every view switch restarts MainActivity.
 */
public class TabSportsNewCaloriesDayActivity extends Fragment {
	/**
	 * Static, so it is shared by every instance; init sets it from the display density. It
	 * converts the 40 and 5 unit sizes used for chart width and bar spacing into pixels; at
	 * density 2.0 the chart is screenWidth minus 80 px wide.
	 */
	public static float scale = 1.0f;//px密度
	private static final String TAG = "TabSportsNewCaloriesDay";
	private View rootView;
	private LinearLayout common_layout,//包括总步数，卡路里视图，顶部标题隐藏后，只用这一个布局
			   	layout_top_title;
	private ImageButton btn_left,
							btn_share;
	private TextView title,
							tv_day,
							tv_week,
							tv_months,
							textview_top,//显示：今天、明天
							textview_bottom,//显示：Saturday,01-14-2017
							common_day_tv_left01,//5255
							common_day_tv_left02,//Cal
							common_day_tv_right01,//125%
							common_day_tv_right02,//Goals
							common_weekAndMonth_tv_center01,
							common_weekAndMonth_tv_center02,
							common_weekAndMonth_tv_center03;
	private RelativeLayout common_day_layout,
										common_weekAndMonth_layout;//包括左右柱状视图和中间数据，7天，4周，12月
	private LinearLayout common_show_layout;//每天、周、月的视图
	private ImageView common_show_split01,
							common_show_split02,
							common_preAndNext_up,
							common_preAndNext_up_down,
							common_preAndNext_down;
	private ImageButton imagebutton_add,
						imagebutton_sub;//"+","-"
	/**
	 * onResume sets the defaults 7000 and 350 and replaces them with stored preferences only when
	 * those are positive, so targetCalories is never zero when it is used as a divisor.
	 */
	private int targetSteps,//目标步数
				targetCalories,//目标卡路里
				daySteps,//一天的步数
				dayTime;//一天中运动的时间（用于运动视图）
	/**
	 * Day total in kcal. parseData sums it from the cloud reply, and showRealAndGoalData may
	 * overwrite it with the stored total when the shown day is today.
	 */
	private double dayEner;//一天的卡路里
	/**
	 * Index i holds the calories of hour i, from 0 to 23. parseData replaces the array with a new
	 * one instead of clearing it, so code must read the field after parsing, not hold an older
	 * reference.
	 */
	private float[] current24HCalories = new float[24];
	private SimpleDateFormat df1,
									df2,
									df3;
	private int screenWidth,
								screenHeight ;//记录屏幕宽度和高度
	/**
	 * The four coordinates hold the down and up positions of the last gesture seen by
	 * mTouchListener.
	 */
	private float x1 = 0;
	private float x2 = 0;
	private float y1 = 0;
	private float y2 = 0;
	private DBService dbService;
	private DBService2 dbService2;
	private SportsEveryDate mSportsEveryDate;//每天数据包括总步数信息
	private List<AllRecordData> mAllRecordDataList = new LinkedList<AllRecordData>();//一天中的具体数据
	/**
	 * Holds the shown day. onResume takes it from GlobalApp when one is stored, and every accepted
	 * date move writes it back, so other screens open on the same day.
	 */
	private Calendar calendar;
	private int currentDaySetpsDay = 0;
	/**
	 * "3301" marks the day view. Clicks and swipes set "3302" or "3303" just before switching, and
	 * the swipe handler acts only while the value is "3301".
	 */
	private String commonShowType = "";
	private ProgressDialog mProgressDialog = null;
	private CloudDataService cloudDataService;
	/**
	 * Holds the reply body copied from cloudDataService; mHandler copies it again when message 0
	 * arrives.
	 */
	public String respondBody = "";
	private UIHelper uiHelper;
	//日期日历
	private View.OnClickListener dateClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.textview_top:
                // The picker starts on the shown day, not on today.
                Calendar cal = Calendar.getInstance();
                cal.setTime(calendar.getTime());
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                            {
                                // Reacts only while the picker's view is shown.
                                if (view.isShown()) {
									SimpleDateFormat s1 = new SimpleDateFormat("yyyyMMdd");
									// 注意本地的时区才可以
									s1.setTimeZone(TimeZone.getDefault());
									Date date1 = null;
									try {
										// The picker's month is zero-based, hence the +1. Zero
										// padding keeps the string at exactly eight digits to
										// match yyyyMMdd.
										date1 = s1.parse(year + String.format("%02d", (monthOfYear + 1)) + String.format("%02d", dayOfMonth));
									} catch (ParseException e) {
										e.printStackTrace();
									}
									//计算所选日期与当前显示日期、与今天的天数偏移,用时间戳计算
									int offset = (int)(TimesrUtils.getLocalUnixDate(date1.getTime()/1000)- TimesrUtils.getLocalUnixDate(calendar.getTimeInMillis()/1000));

									// Difference from today; a positive value means a future day,
									// which is refused with a toast.
									int offset1 = (int)(TimesrUtils.getLocalUnixDate(date1.getTime()/1000)- TimesrUtils.getLocalUnixDate(System.currentTimeMillis()/1000));
									if(offset1 > 0){//不能选择未来日期
										Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
									}else{
										showDayCalendar(offset);
										getSportData();
									}
                                }
                            }
                        }, cal.get(Calendar.YEAR), // 传入年份
                        cal.get(Calendar.MONTH), // 传入月份
                        cal.get(Calendar.DAY_OF_MONTH) // 传入天数
                ).show();
                break;
			}
		}
	};
	//点击事件监听器
	View.OnClickListener clickLister = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Back restarts MainActivity with an empty dateType and finishes the current host.
			case R.id.btn_left:
				Intent mIntent = new Intent(getActivity(), MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("dateType", "");
				mIntent.putExtras(bundle);
				getActivity().startActivity(mIntent);
				getActivity().finish();
				break;
			case R.id.btn_right_share:
				CommonUtil.showShareView(getActivity());
				break;
			case R.id.imagebutton_sub:
				// A backward step always lands on or before today, so its result is not checked.
				showDayCalendar(-1);
				getSportData();
				break;
			case R.id.imagebutton_add:
				// showDayCalendar returns false and undoes the step when the next day would pass
				// today, and in that case no reload is started.
				if(showDayCalendar(1)){
					getSportData();
				}
				break;
			// The calendar is saved to GlobalApp before the restart, so the week view opens on the
			// shown day.
			case R.id.tv_week:
				commonShowType = "3302";
				Log.d(TAG, ">>从天上滑到周：" + commonShowType);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String curDay = sdf.format(calendar.getTime());
                if (app != null) {
					app.setCalendar(calendar);
					app.setCurDate(calendar.getTime());
					app.setCurDateStr(curDay);
				}
				Intent mIntent1 = new Intent(getActivity(), MainActivity.class);
				Bundle bundle1 = new Bundle();
				bundle1.putString("dateType", "3302");
				mIntent1.putExtras(bundle1);
				getActivity().startActivity(mIntent1);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
				break;
			// Nothing is saved here, so the month view uses the calendar showDayCalendar last
			// wrote to GlobalApp, which it does on every date change.
			case R.id.tv_months:
				commonShowType = "3303";
				Log.d(TAG, ">>从周上滑到月：" + commonShowType);
				Intent mIntent2 = new Intent(getActivity(), MainActivity.class);
				Bundle bundle2 = new Bundle();
				bundle2.putString("dateType", "3303");
				mIntent2.putExtras(bundle2);
				getActivity().startActivity(mIntent2);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
				break;
			}
		}
	};
	private GlobalApp app;
	/**
	 * Only message 0 loads data: it copies the body from the service, parses it, and refreshes the
	 * totals and the chart. Every other listed code just logs msg.obj and closes the dialog. Each
	 * case casts msg.obj to String.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:{
					Log.d(TAG, (String) msg.obj);

					// Reads the body held by the service when the message arrives, not the copy
					// taken when the request started.
					respondBody = cloudDataService.respondBody;
					Log.d(TAG, ">>结果：" + respondBody);
					//解析返回的数据
					parseData(respondBody);
					showRealAndGoalData();
					initCommonCaloriesDayView(current24HCalories);

					// getActivity() is null once the fragment is detached, and the dialog is then
					// left alone.
					if (mProgressDialog != null && getActivity() != null) {
						mProgressDialog.dismiss();
					}
					break;
				}
				case 1:{
					Log.d(TAG, (String) msg.obj);
					if (mProgressDialog != null && getActivity() != null) {
						mProgressDialog.dismiss();
					}
					break;
				}
				case 2:{
					Log.d(TAG, (String) msg.obj);
					if (mProgressDialog != null && getActivity() != null) {
						mProgressDialog.dismiss();
					}
					break;
				}
				case 3:{
					Log.d(TAG, (String) msg.obj);
					if (mProgressDialog != null && getActivity() != null) {
						mProgressDialog.dismiss();
					}
					break;
				}
				case 4:{
					Log.d(TAG, (String) msg.obj);
					if (mProgressDialog != null && getActivity() != null) {
						mProgressDialog.dismiss();
					}
					break;
				}
				case -1:{
					Log.d(TAG, (String) msg.obj);
					if (mProgressDialog != null && getActivity() != null) {
						mProgressDialog.dismiss();
					}
					break;
				}
				case -2:{
					Log.d(TAG, (String) msg.obj);
					if (mProgressDialog != null && getActivity() != null) {
						mProgressDialog.dismiss();
					}
					break;
				}
				case -3:{
					Log.d(TAG, (String) msg.obj);
					if (mProgressDialog != null && getActivity() != null) {
						mProgressDialog.dismiss();
					}
					break;
				}
				case -4:{
					Log.d(TAG, (String) msg.obj);
					if (mProgressDialog != null && getActivity() != null) {
						mProgressDialog.dismiss();
					}
					break;
				}
			}
            super.handleMessage(msg);
		}
	};
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Paired with unregisterReceiver in onDestroy.
		getActivity().registerReceiver(mRecData, DownloadSportDataService.makeGattUpdateIntentFilter());
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(getActivity() != null){
			app = (GlobalApp)getActivity().getApplication();
		}

		if(rootView == null){
			rootView = inflater.inflate(R.layout.sports_view_new_step_day, container,false);
			uiHelper = new UIHelper(getActivity());
			findView();
			init();
			setListeners();
		}
		((MainActivity) getActivity()).registerMyTouchListener(mTouchListener);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		((MainActivity) getActivity()).unRegisterMyTouchListener(mTouchListener);
		super.onDestroyView();
	}

	private void findView() {
		title= (TextView) rootView.findViewById(R.id.title);
		btn_left= (ImageButton) rootView.findViewById(R.id.btn_left);
		layout_top_title = (LinearLayout) rootView.findViewById(R.id.layout_top_title);
		tv_day = (TextView) rootView.findViewById(R.id.tv_day);
		tv_week = (TextView) rootView.findViewById(R.id.tv_week);
		tv_months = (TextView) rootView.findViewById(R.id.tv_months);
		btn_share = (ImageButton) rootView.findViewById(R.id.btn_right_share);
		textview_top = (TextView) rootView.findViewById(R.id.textview_top);
		textview_top.setOnClickListener(dateClick);
		textview_bottom  = (TextView) rootView.findViewById(R.id.textview_bottom);
		imagebutton_sub = (ImageButton) rootView.findViewById(R.id.imagebutton_sub);
		imagebutton_add = (ImageButton) rootView.findViewById(R.id.imagebutton_add);
		common_layout = (LinearLayout) rootView.findViewById(R.id.common_layout);
		//每天布局控件
		common_day_layout = (RelativeLayout) rootView.findViewById(R.id.common_day_layout);
		common_day_tv_left01 = (TextView) rootView.findViewById(R.id.common_day_tv_left01);
		common_day_tv_left02 = (TextView) rootView.findViewById(R.id.common_day_tv_left02);
		common_day_tv_right01 = (TextView) rootView.findViewById(R.id.common_day_tv_right01);
		common_day_tv_right02 = (TextView) rootView.findViewById(R.id.common_day_tv_right02);
		// A goal label longer than 8 characters is shrunk to size 16.
		if(common_day_tv_right02.getText().toString().length()>8){
			common_day_tv_right02.setTextSize(16);
		}
		//周和月布局控件
		common_weekAndMonth_layout = (RelativeLayout) rootView.findViewById(R.id.common_weekAndMonth_layout);
		common_weekAndMonth_tv_center01 = (TextView) rootView.findViewById(R.id.common_weekAndMonth_tv_center01);
		common_weekAndMonth_tv_center02 = (TextView) rootView.findViewById(R.id.common_weekAndMonth_tv_center02);
		common_weekAndMonth_tv_center03 = (TextView) rootView.findViewById(R.id.common_weekAndMonth_tv_center03);
		common_show_layout = (LinearLayout) rootView.findViewById(R.id.common_show_layout);
		// Runs before common_show_split01 is looked up. This works because the layout listener
		// only fires after findView has returned and the field is set.
		getCommonViewHeight();
		common_show_split01 = (ImageView) rootView.findViewById(R.id.common_show_split01);
		common_show_split02 = (ImageView) rootView.findViewById(R.id.common_show_split02);
		common_preAndNext_up = (ImageView) rootView.findViewById(R.id.common_preAndNext_up);
		common_preAndNext_up_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_up_down);
		common_preAndNext_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_down);
		// When an earlier instance has already measured the height, the separator is placed 60 px
		// above the bottom of the chart area right away.
		if(PublicData.mCommonViewHeight != 0){
			RelativeLayout.LayoutParams lp =(RelativeLayout.LayoutParams)common_show_split01.getLayoutParams();
			lp.setMargins(0,PublicData.mCommonViewHeight-60, 0, 0);
		}
	}

	/**
	 * Measures the chart area once per process, because the height is kept in a static field. The
	 * listener removes itself after the first layout, stores the height, places the separator and
	 * draws the chart with the current data. Until then initCommonCaloriesDayView draws nothing.
	 */
	public void getCommonViewHeight() {
		//动态获取高度并设置分隔条的位置
		if(PublicData.mCommonViewHeight == 0){
			ViewTreeObserver vto = common_show_layout.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
				@Override
				public
				void onGlobalLayout () {
					common_show_layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					PublicData.mCommonViewHeight = common_show_layout.getMeasuredHeight();

					RelativeLayout.LayoutParams lp =(RelativeLayout.LayoutParams)common_show_split01.getLayoutParams();
					lp.setMargins(0, PublicData.mCommonViewHeight-60, 0, 0);
					initCommonCaloriesDayView(current24HCalories);
				}
			});
		}
	}
	/**
	 * 从云端拿数据
	 */
	private void getSportData() {
		showProgressDialog();
		if(getActivity() != null){
			getCloudSportData(calendar);
		}
	}

	/**
	 * 从本地拿数据
	 */
	private void getDataFromLocal(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String curDay = sdf.format(calendar.getTime());
		List<SportsEveryDate> mSportsEveryDateList = new ArrayList<SportsEveryDate>();

		for(int i = 0 ;i < 24;i++){
			current24HCalories[i] = 0;
		}
		int re[] = {0};
		List<SportDataCache> mSportDataCaches = dbService.getCacheDataByHours(curDay,curDay, re);
		if(re[0]==2000){
			showProgressDialog();
		}else{
			Log.d(TAG, "return value: " + re[0]);
			if(mSportDataCaches != null){
				//日数据包括总步数、卡路里、距离、小时,跟数据库字段保持一致
				int sportDataSteps;
				int sportDataCal;
				float sportDataDis;
				String sportDataHour;
				daySteps=0;//一天中的步骤
				dayEner=0;//一天中Kcal
				Map<String, Integer> map = new HashMap<String, Integer>();
				for(SportDataCache mSportDataCache:mSportDataCaches){
					sportDataSteps = mSportDataCache.sportDataSteps;
					sportDataCal = mSportDataCache.sportDataCal;
					sportDataDis =  mSportDataCache.sportDataDis;
					sportDataHour = String.format("%02d", mSportDataCache.sportDataHour);
					map.put(sportDataHour+"", sportDataCal);
				}
				for (int i = 0; i < 24; i++) {
					String key = "";
					if(i<10){
						key = "0"+i+"";
					}else{
						key = i+"";
					}
					if (map.containsKey(key)) {
						dayEner += map.get(key)/1000;
						current24HCalories[i] = map.get(key)/1000;
					}else{
						current24HCalories[i] = 0;
					}
				}

			}
		}

	}

	/**
	 * The visibility values 8 and 0 are View.GONE and View.VISIBLE.
	 */
	private void init() {
		title.setVisibility(8);
		layout_top_title.setVisibility(0);
		tv_day.setBackgroundResource(R.drawable.top_day_off_pressed);
		textview_top.setVisibility(0);
		commonShowType = "3301";
		
		DisplayMetrics dm = new DisplayMetrics();
		if(getActivity() != null){
			dm = getResources().getDisplayMetrics();
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
			Log.d(TAG, ">>width:" + screenWidth + "|height:" + screenHeight);
			scale=dm.density;
			if(getActivity() != null){
				// showRealAndGoalData later sets this label again without lowercasing it.
				common_day_tv_left02.setText(getString(R.string.kcal).toLowerCase());
			}
			
			if(getActivity() != null){
				common_day_tv_right02.setText(getString(R.string.sleep_goal).toLowerCase());
			}
			
		}
		// current24HCalories is still all zeros here, so at most an empty chart is drawn, and only
		// if the height is already known.
		initCommonCaloriesDayView(current24HCalories);
		
		common_show_split01.setVisibility(0);
		common_show_split02.setVisibility(8);
		common_preAndNext_up_down.setVisibility(8);
		common_preAndNext_up.setVisibility(8);
		common_preAndNext_down.setVisibility(8);
		mSportsEveryDate = new SportsEveryDate();

		dbService = new DBService(getActivity().getApplicationContext());
		dbService2 = new DBService2(getActivity());
	}

	/** 设置监听 */
	public void setListeners() {
		btn_left.setOnClickListener(clickLister);
		imagebutton_sub.setOnClickListener(clickLister);
		imagebutton_add.setOnClickListener(clickLister);
		btn_share.setOnClickListener(clickLister);

		tv_week.setOnClickListener(clickLister);
		tv_months.setOnClickListener(clickLister);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs on every resume. It reloads the goals, builds the date formats, restores calendar and
	 * then reloads the data. The labels set in this method are overwritten by the
	 * showDayCalendar(0) call near the end.
	 */
	@Override
	public void onResume() {
		Logger.w(TAG, "onResume()-->");
        targetSteps = 7000;
        // Non-positive stored values keep the default of 7000.
        int total_step = (Integer)ConfigHelper.getSharePref(getActivity(), "setting", "total_target_steps_key", 2);
		if(total_step > 0){
			targetSteps = total_step;
		}
        targetCalories = 350;
        int shpCalories = (Integer)ConfigHelper.getSharePref(getActivity(), "setting", "total_target_calories_key", 2);
		if(shpCalories > 0){
			targetCalories = shpCalories;
		}
        // df2 is used to compare days and df3 to give the weekday name, both in the default
        // locale.
        df1=new SimpleDateFormat("E,MM-dd-yyyy");//返回一个SimpleDateFormat,此处使用默认语言环境的默认格式。
		df2=new SimpleDateFormat("MM-dd-yyyy");//返回一个SimpleDateFormat,此处使用默认语言环境的默认格式。
		df3=new SimpleDateFormat("EEEE");//返回一个SimpleDateFormat,此处使用默认语言环境的默认格式。
		Log.d(TAG,"<<==Global App:"+app);
		if(app!=null){
			Log.d(TAG, "<<==Global App is not null");
            calendar = app.getCalendar();
			if(calendar == null){
                calendar = Calendar.getInstance();
			}
		}else{
			Log.d(TAG,"<<==Global App is null");
            calendar = Calendar.getInstance();
		}

		title.setText(R.string.sports_title);
		textview_top.setText(getString(R.string.today));

		Resources res = getResources();
		Configuration conf = res.getConfiguration(); 
		String language = conf.locale.getLanguage(); 
		Log.d(TAG, "--------language:"+language);
		// The English suffix comes from the day of month: 1, 21 and 31 take st; 2 and 22 take nd;
		// 3 and 23 take rd; the rest, including 11 to 13, take th. Because "dd" keeps the leading
		// zero, day 2 shows as "02nd".
		if("en".equals(language)){
			String week = df3.format(calendar.getTime());
			String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar.getTime());
	        String day = new SimpleDateFormat("dd").format(calendar.getTime());
	        String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
	        
	        switch (Integer.parseInt(day)) {
			case 1:
			case 21:
			case 31:
				textview_bottom.setText(week+", "+month+" "+day+"st "+year);
				break;
			case 2:
			case 22:
				textview_bottom.setText(week+", "+month+" "+day+"nd "+year);
				break;
			case 3:
			case 23:
				textview_bottom.setText(week+", "+month+" "+day+"rd "+year);
				break;
			default:
				textview_bottom.setText(week+", "+month+" "+day+"th "+year);
				break;
			}
		}else if("zh".equals(language)){//中文日期
			String month = new SimpleDateFormat("MM").format(calendar.getTime());
	        String day = new SimpleDateFormat("dd").format(calendar.getTime());
	        String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
			textview_bottom.setText(year+"年"+month+"月"+day+"日");
		}else {//默认样式
			String week = df3.format(calendar.getTime());
			String month = new SimpleDateFormat("MMMM").format(calendar.getTime());
	        String day = new SimpleDateFormat("dd").format(calendar.getTime());
	        String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
			textview_bottom.setText(week+" "+day+" "+month+" "+year);
		}
		//根据当前时间显示视图
		showDayCalendar(0);
		getSportData();
		super.onResume();
	}

	@Override
	public void onPause() {
		Logger.w(TAG, "onPause()-->");
		super.onPause();
	}
	@Override
	public void onDestroy() {
		// Undoes the registration made in onActivityCreated.
		getActivity().unregisterReceiver(mRecData);
		super.onDestroy();
	}

	/**
	 * Does nothing until the chart height is known. The sum of all bars becomes the total shown.
	 */
	private void initCommonCaloriesDayView(float[] data) {
		if(PublicData.mCommonViewHeight != 0  && data != null){
			Calendar c = Calendar.getInstance();
			int day = c.get(Calendar.DAY_OF_MONTH);
			float calories = 0f;
			for (int i = 0; i < data.length; i++) {
				calories += data[i];
				Log.d("TabSportsNewCaloriesDay",i+":"+data[i]);
			}

			// When today's sum is zero, the text is left as it is, so values from
			// showRealAndGoalData stay visible.
			if(calories != 0 || !isToday()){
				DecimalFormat df = new DecimalFormat();
				df.setMaximumFractionDigits(2);
				df.setGroupingSize(0);
				df.setRoundingMode(RoundingMode.FLOOR);
				String caloriesStr = String.valueOf(calories);
				Log.d(TAG, "caloriesStr length:"+caloriesStr.length());
				// Cuts the total to two decimals without rounding, so "123.456" shows as "123.45";
				// shorter fractions are shown unchanged.
				String[] caloriesSplit = caloriesStr.split("[.]");
				if(caloriesSplit.length>1 && caloriesSplit[1].length()>2){
					common_day_tv_left01.setText(caloriesSplit[0]+"."+caloriesSplit[1].substring(0, 2));
				}else{
					common_day_tv_left01.setText(String.valueOf(calories).substring(0));
				}

				// Percentage of the goal with two decimals; 175 kcal against a goal of 350 shows
				// "50.0%".
				common_day_tv_right01.setText(CommonUtil.roundDouble((100f * calories / (float)targetCalories),2)+"%");
			}
			// The chart is rebuilt on each call: the old view is removed, and a new one fills the
			// screen width minus 40 units at the cached height, with the same 60-px offset used
			// for the separator.
			common_show_layout.removeAllViews();
			CaloriesRecordDayView stepView = new CaloriesRecordDayView(rootView.getContext());
			stepView.setLayoutParams(new ViewGroup.LayoutParams((int) (screenWidth-40*scale), PublicData.mCommonViewHeight));
			stepView.setContentSize((int) (screenWidth-40*scale), PublicData.mCommonViewHeight);
			stepView.setMarginTop(PublicData.mCommonViewHeight-60);
			stepView.setSpace((int) (5*scale));
			stepView.setData(data);
			common_show_layout.addView(stepView);
		}
	}
	//格式化上下日期
	public boolean showDayCalendar(int addDay){
		// Moves the shown date by addDay. If the result is after today, it steps back exactly
		// one day and returns false, so only a one-day forward move is fully undone.
		calendar.add(Calendar.DATE, addDay);
		// This compares calendar days, so the time of day held in calendar does not count.
		if(TimesrUtils.getLocalUnixDate(calendar.getTimeInMillis() / 1000) > TimesrUtils.getLocalUnixDate(System.currentTimeMillis() / 1000)){
			// The earlier date is restored by the step back below, so the labels are not touched
			// on this path.
			Toast.makeText(getActivity(),R.string.no_more_data, Toast.LENGTH_SHORT).show();
			//超过今天则退回一天
			calendar.add(Calendar.DATE, -1);
			// Even a refused move writes the restored date to GlobalApp.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String curDay = sdf.format(calendar.getTime());
            if (app != null) {
				app.setCalendar(calendar);
				app.setCurDate(calendar.getTime());
				app.setCurDateStr(curDay);
			}
			return false;
		}
		//跟今天比，如果是今天显示今天，否则显示星期
		String today = df2.format(new Date());
		String curDate = df2.format(calendar.getTime());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String curDay = sdf.format(calendar.getTime());
        // Each accepted move stores the new date in GlobalApp, which the week and month views
        // read.
        if (app != null) {
			app.setCalendar(calendar);
			app.setCurDate(calendar.getTime());
			app.setCurDateStr(curDay);
		}
		Resources res = getResources();
		Configuration conf = res.getConfiguration(); 
		String language = conf.locale.getLanguage(); 
		Log.d(TAG, "--------language:"+language);
		// For today, the top label says today and the bottom label gives the full date with the
		// weekday.
		if(today.equals(curDate)){
			textview_top.setText(getString(R.string.today));
			if("en".equals(language)){
				String week = df3.format(calendar.getTime());
				String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar.getTime());
		        String day = new SimpleDateFormat("dd").format(calendar.getTime());
		        String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
		        
		        switch (Integer.parseInt(day)) {
				case 1:
				case 21:
				case 31:
					textview_bottom.setText(week+", "+month+" "+day+"st "+year);
					break;
				case 2:
				case 22:
					textview_bottom.setText(week+", "+month+" "+day+"nd "+year);
					break;
				case 3:
				case 23:
					textview_bottom.setText(week+", "+month+" "+day+"rd "+year);
					break;
				default:
					textview_bottom.setText(week+", "+month+" "+day+"th "+year);
					break;
				}
			}else if("zh".equals(language)){//中文日期
				String month = new SimpleDateFormat("MM").format(calendar.getTime());
		        String day = new SimpleDateFormat("dd").format(calendar.getTime());
		        String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(year+"年"+month+"月"+day+"日");
			}else if("ja".equals(language)){//日语日期
				//日本语的日期格式：2017年1月26日 木曜日
				String week = df3.format(calendar.getTime());
				String month = new SimpleDateFormat("M").format(calendar.getTime());
		        String day = new SimpleDateFormat("d").format(calendar.getTime());
		        String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(year+"年"+month+"月"+day+"日 "+week);
			}else {//默认样式
				String week = df3.format(calendar.getTime());
				String month = new SimpleDateFormat("MMMM").format(calendar.getTime());
		        String day = new SimpleDateFormat("dd").format(calendar.getTime());
		        String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(week+" "+day+" "+month+" "+year);
			}
		}else {
			// For any other day, the top label shows the weekday in capitals, and the bottom label
			// normally shows the date alone.
			textview_top.setText(df3.format(calendar.getTime()).toUpperCase());
			if("en".equals(language)){
                java.text.SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM", Locale.ENGLISH);
                String month = simpleDateFormat.format(calendar.getTime());
		        String day = new SimpleDateFormat("dd").format(calendar.getTime());
		        String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
		        switch (Integer.parseInt(day)) {
				case 1:
				case 21:
				case 31:
					textview_bottom.setText(month+" "+day+"st "+year);
					break;
				case 2:
				case 22:
					textview_bottom.setText(month+" "+day+"nd "+year);
					break;	
				case 3:
				case 23:
					textview_bottom.setText(month+" "+day+"rd "+year);
					break;
				default:
					textview_bottom.setText(month+" "+day+"th "+year);
					break;
				}
			}else if("zh".equals(language)){//中文日期
				String month = new SimpleDateFormat("MM").format(calendar.getTime());
				String day = new SimpleDateFormat("dd").format(calendar.getTime());
		        String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
		        textview_bottom.setText(year+"年"+month+"月"+day+"日");
			}else if("ja".equals(language)){//日语日期
				String week = df3.format(calendar.getTime());
				String month = new SimpleDateFormat("M").format(calendar.getTime());
		        String day = new SimpleDateFormat("d").format(calendar.getTime());
		        String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(year+"年"+month+"月"+day+"日");
			}else {//默认样式
				String month = new SimpleDateFormat("MMMM").format(calendar.getTime());
		        String day = new SimpleDateFormat("dd").format(calendar.getTime());
		        String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(day+" "+month+" "+year);
			}
		}
		return true;
	}
	//显示真实数据及目标数据
	public void showRealAndGoalData(){
		commonShowType="3301";
		common_layout.setVisibility(0);
		common_day_layout.setVisibility(0);
		common_weekAndMonth_layout.setVisibility(8);
		common_day_tv_left01.setTextColor(Color.parseColor("#F37238"));
		common_day_tv_left02.setTextColor(Color.parseColor("#F37238"));
		common_day_tv_right01.setTextColor(Color.parseColor("#F37238"));
		common_day_tv_right02.setTextColor(Color.parseColor("#F37238"));
		
		int cur_steps_total = (Integer)ConfigHelper.getSharePref(getActivity(), "setting", "cur_steps_total", 2);
        int cur_calories_total = (Integer)ConfigHelper.getSharePref(getActivity(), "setting", "cur_calories_total", 2);
		Log.d(TAG, "cur_steps_total:" +cur_steps_total+ ",cur_caloris_total:" + cur_calories_total);
		SimpleDateFormat sdf0= new SimpleDateFormat("yyyy-MM-dd");
		String str0 = sdf0.format(new Date());	
		String str1 = sdf0.format(calendar.getTime());
		Log.i(TAG, "<<===========str0:"+str0+"|str1:"+str1);
		// For today only, positive totals kept in preferences take the place of the values from
		// the cloud.
		if(str0.equals(str1)){//只有当前选择日期跟当前日期相等才取当前数据
			if(cur_steps_total > 0 ){
				daySteps = cur_steps_total;
			}
			if(cur_calories_total > 0 ){
				// The division is done on ints before the cast, so a stored 123456 becomes 123.0.
				dayEner = (double)(cur_calories_total/1000);
			}
		}
		
		// Percentage of the goal rounded to two decimals; dayEner 175 against a goal of 350 gives
		// 50.0.
		double d1 = CommonUtil.roundDouble((dayEner*100) / (double)targetCalories,2);
		String caloriesStr = String.valueOf(dayEner);
		// Cuts to two decimals without rounding, e.g. "12.3456" shows as "12.34".
		String[] caloriesSplit = caloriesStr.split("[.]");
		if(caloriesSplit.length>1 && caloriesSplit[1].length()>2){
			common_day_tv_left01.setText(caloriesSplit[0]+"."+caloriesSplit[1].substring(0,2));
		}else{
			common_day_tv_left01.setText(String.valueOf(dayEner).substring(0));
		}
		if(getActivity() != null){
			common_day_tv_left02.setText(getString(R.string.kcal));
		}
			
		
		common_day_tv_right01.setText(d1+"%");
		//当数据太大时，文字过长，将字体调小
		if(common_day_tv_right01.getText().length()>6||common_day_tv_left01.getText().length()>6){
			common_day_tv_left01.setTextSize(28);
			common_day_tv_right01.setTextSize(28);
		}
		common_show_layout.setVisibility(0);
	}

	/**
	 * Asks for the whole local day from 00:00:00 to 23:59:59. Each call makes a new
	 * CloudDataService bound to mHandler, and setData is called before the request.
	 */
	public void getCloudSportData(Calendar calendar) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String curDay = sdf.format(calendar.getTime());
		String startTime = curDay+" 00:00:00";
		String endTime = curDay+" 23:59:59";
		cloudDataService = new CloudDataService(getActivity(), mHandler);
		cloudDataService.setData();
		cloudDataService.getCloudSportData(startTime,endTime,"2");
		respondBody = cloudDataService.respondBody;
		Log.d(TAG, ">>respondBody:" + respondBody);
	}
	//显示进度条
	public void showProgressDialog() {
		if(getActivity() != null){
			String title = getString(R.string.app_name);
			String message = getString(R.string.login_loading);
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
			mProgressDialog = DialogUtil.comProDialog(this.getActivity(), title, message);
			mProgressDialog.setCanceledOnTouchOutside(false);//设置点击进度对话框外的区域对话框不消失
			mProgressDialog.show();
		}
	}
	/**
	 * 解析云端返回的JSON数据，按小时统计卡路里
	 * @param respondBody
	 */
	private void parseData(String respondBody) {
		try {
			if(respondBody.indexOf("\"result\"")!=-1&&respondBody.indexOf("\"message\"")!=-1&&respondBody.indexOf("\"data\"")!=-1){
				JSONObject jsonObj = new JSONObject(respondBody);
				String result = jsonObj.getString("result");
				if ("0".equals(result)) {// 返回相应数据
					JSONArray jsonArray = jsonObj.getJSONArray("data");
					Log.d(TAG,">>jsonArray Length:"+jsonArray.length());
					// The array and the total are reset before summing, so an empty data array
					// leaves every hour at zero.
					current24HCalories = new float[24];
					dayEner=0.0;
                    // 获取当前时区
                    TimeZone tz = TimeZone.getDefault();
                    // 计算偏移量，转换为小时
                    int zoneOffsetIn = (tz.getRawOffset() / (60 * 60 * 1000));
					int offset = 0;

					Map<String, Double> map = new HashMap<String, Double>();
					if(null != jsonArray && !"".equals(jsonArray)&&jsonArray.length()>0){
						for (int i = 0; i < jsonArray.length(); i++)
						{// 遍历JSONArray
							JSONObject json = jsonArray.getJSONObject(i);

							int calendar_step = json.getInt("steps");
							double calendar_cal = json.getDouble("cal");
							int calendar_cal_d = (int) (calendar_cal*1000);
							String hours = json.getString("hours");
							// Only ten-character hours values are used. Characters 8 and 9 give
							// the hour key, so a value ending in "07" fills slot 7. A later entry
							// for the same hour replaces an earlier one.
							if(hours.length()==10){
								hours = hours.substring(8);
								Log.d(TAG, ">>>hours:"+hours);
								int realHour = Integer.parseInt(hours)+offset;
								if(realHour>=24){
									realHour = realHour-24;
								}
								map.put(hours+"", calendar_cal);
							}
						}

						// Keys are built with two digits to match the substring taken above.
						for (int i = 0; i < 24; i++) {
							String key = "";
							if(i<10){
								key = "0"+i+"";
							}else{
								key = i+"";
							}
							if (map.containsKey(key)) {
								double dalCal = map.get(key);
								// The total is summed from the raw values before each hour is
								// formatted.
								dayEner += dalCal;

								try{
									// If formatting through TimesrUtils throws, the value is
									// formatted to two decimals with String.format.
									current24HCalories[i] = Float.parseFloat(TimesrUtils.getFormatData(String.valueOf(dalCal)));
								}catch(Exception e){
									String calStr = String.format("%.2f",dalCal);
									if(calStr.indexOf(".")!=-1){
										current24HCalories[i] = Float.parseFloat(String.format("%.2f",dalCal));
									}else{
										current24HCalories[i] = (float)dayEner;
									}
								}
							}else{
								current24HCalories[i] = 0;
							}
						}
						// The total is formatted the same way after all 24 hours are summed.
						try{
							dayEner = Double.parseDouble(TimesrUtils.getFormatData(String.valueOf(dayEner)));
						}catch(Exception e){
							String calStr = String.format("%.2f",dayEner);
							if(calStr.indexOf(".")!=-1){
								dayEner = Double.parseDouble(String.format("%.2f",dayEner));
							}
						}
					}
				} else {
					// A result other than "0" clears the day total and the hourly values.
					current24HCalories = new float[24];
					dayEner=0.0;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断当前日期是否是今天
	 * @return
     */
	private boolean isToday() {
		boolean flag = false;
		if(calendar == null){
			return flag;
		}
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String SelectdDay = sdf.format(new Date());
        String curDay = sdf.format(calendar.getTime());
        Log.d(TAG, "当前日期：" + SelectdDay + ",设置日期：" + curDay);
        String curOfDay = sdf.format(calendar.getTime());
        if(SelectdDay.equals(curOfDay)){
            Log.d(TAG, "当前设置日期是今天");
            flag = true;
        }
		return flag;
	}

	//屏幕滑动事件代理
	private MainActivity.MyTouchListener mTouchListener = new MainActivity.MyTouchListener() {

		@Override
		public void onTouchEvent(MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_UP){
			}
			// 处理手势事件
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				x1 = event.getX();
				y1 = event.getY();
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				x2 = event.getX();
				y2 = event.getY();
				Log.d(TAG, ">>>>y1:"+y1+"|y2:"+y2);
				// Screen y grows downward, so y1 - y2 > 200 means the finger moved up, e.g. from
				// 900 to 650.
				if (y1 - y2 > 200) {// 上滑
						if("3301".equals(commonShowType)){
							commonShowType = "3302";
							Log.d(TAG, ">>从天上滑到周：" + commonShowType);
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            String curDay = sdf.format(calendar.getTime());
                            if (app != null) {
								app.setCalendar(calendar);
								app.setCurDate(calendar.getTime());
								app.setCurDateStr(curDay);
							}
							Intent mIntent = new Intent(getActivity(), MainActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("dateType", "3302");
							mIntent.putExtras(bundle);
							getActivity().startActivity(mIntent);
							getActivity().finish();
							getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
						}
				} else if (y2 - y1 > 200) {// 下滑
						if("3301".equals(commonShowType)){
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            String curDay = sdf.format(calendar.getTime());
                            // The calendar is saved before the restart so the next screen keeps
                            // the shown day.
                            if (app != null) {
								app.setCalendar(calendar);
								app.setCurDate(calendar.getTime());
								app.setCurDateStr(curDay);
							}
							Intent mIntent = new Intent(getActivity(), MainActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("dateType", "");
							mIntent.putExtras(bundle);
							getActivity().startActivity(mIntent);
							getActivity().finish();
							getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
						}
				}
				if (x1 - x2 > 50) {// 左滑
				}else if (x2 - x1 > 50) {// 右滑
				}
			}
		}
	};

	/**
	 * On a download success it closes the dialog and reloads from the cloud, which opens a new
	 * dialog. On a failure it closes the dialog and shows a toast.
	 */
	private final BroadcastReceiver mRecData = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			if ("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_OK".equals(action))
			{// 下载运动数据完毕
				if (mProgressDialog != null && getActivity() != null) {
					mProgressDialog.dismiss();
				}
				getSportData();
			}else if("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_FAIL".equals(action)){
				if (mProgressDialog != null && getActivity() != null) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(getActivity(), R.string.download_sportdata_fail, Toast.LENGTH_LONG).show();
			}
		}
	};
}
