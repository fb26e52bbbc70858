/*
 * Shows one week of calorie totals through CaloriesRecordWeekView and lets the user move between
 * weeks, pick a date, or jump to the day and month views. onResume sets calendar and
 * firstDayOfWeek from the app's current date, writes the week range header, and calls
 * getSportData, which shows a progress dialog and asks CloudDataService for the week. mHandler
 * receives the result code, and on 0 parseData fills mDatas with seven Monday-to-Sunday entries
 * before showRealAndGoalData and initCommonCaloriesWeekView draw them. The chart also needs the
 * layout height in PublicData.mCommonViewHeight, which getCommonViewHeight records after the first
 * layout pass. A broadcast receiver, registered in onActivityCreated and removed in onDestroy,
 * refetches after a download succeeds, and each switch to another view restarts MainActivity with
 * a dateType extra.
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
import cn.talrolor.zefit2.mykronoz.UI.AllRecordView;
import cn.talrolor.zefit2.mykronoz.UI.CaloriesRecordWeekView;
import cn.talrolor.zefit2.mykronoz.application.GlobalApp;
import cn.talrolor.zefit2.mykronoz.model.AllRecordData;
import cn.talrolor.zefit2.mykronoz.model.SportDataCache;
import cn.talrolor.zefit2.mykronoz.model.SportsEveryDate;
import cn.talrolor.zefit2.mykronoz.service.CloudDataService;
import cn.talrolor.zefit2.mykronoz.service.DBService;
import cn.talrolor.zefit2.mykronoz.service.DBService2;
import cn.talrolor.zefit2.mykronoz.service.DownloadSportDataService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabSportsNewCaloriesWeekActivity extends Fragment {
	private static final String TAG = "TabSportsNewCaloriesWeekActivity";
	private GlobalApp app;
	private View rootView;

	/**
	 * Chart data, seven AllRecordData entries in Monday-to-Sunday order whose steps field carries
	 * calories; parseData and getDataFromLocal each replace it with a new list rather than editing
	 * the old one.
	 */
	private List<AllRecordData> mDatas;
	
	private int dayEner;
	private int daySteps;
	private int dayTime;

	private TextView title;
	private SportsEveryDate mSportsEveryDate;
	private SimpleDateFormat df1;
	private SimpleDateFormat df2;
	private SimpleDateFormat df3;
	private ImageButton btn_left;// left
	
	private ImageButton btn_share;// share
	private TextView tv_day;
	private TextView tv_week;
	private TextView tv_months;
	private TextView textview_top;
	private TextView textview_bottom;
	private ImageButton imagebutton_sub;
	private ImageButton imagebutton_add;
	private UIHelper uiHelper;


	private LinearLayout common_layout;//通用布局对象
	
	private RelativeLayout common_day_layout;	//通用布局对象：step:Real/Goal;kal:Real/goal
	private TextView common_day_tv_left01;
	private TextView common_day_tv_left02;
	private TextView common_day_tv_right01;
	private TextView common_day_tv_right02;
	
	private RelativeLayout common_weekAndMonth_layout;	//通用布局对象：Avg/day;avg/day........
	private TextView common_weekAndMonth_tv_center01;
	private TextView common_weekAndMonth_tv_center02;
	private TextView common_weekAndMonth_tv_center03;
	
	private LinearLayout common_show_layout;
	
	private ImageView common_show_split01;
	private ImageView common_show_split02;
	
	private ImageView common_preAndNext_up;
	private ImageView common_preAndNext_up_down;
	private ImageView common_preAndNext_down;
	private LinearLayout layout_top_title;
	private DBService dbService;
	private DBService2 dbService2;
	
	/**
	 * Filled by CommonThreadGetDBData on a worker thread and read on the UI thread inside the
	 * runnable that thread posts.
	 */
	private List<AllRecordData> mAllRecordDataList = new LinkedList<AllRecordData>();
	/**
	 * Offset passed to getAllRecordDataList2_Calories; the thread sets it to 0 before each query
	 * and adds 7 afterwards.
	 */
	private int currentDaySetpsDay = 0;//当第一次从数据库取数据的时候为0
	
	private int screenWidth;
	private int screenHeight;
	/**
	 * Display density set in init; being static, it is shared by every instance. Chart sizes
	 * multiply it with fixed units such as 20 and 18 to get pixels.
	 */
	public static float scale=1;
	
	/**
	 * The selected date. showWeekCalendar shifts it by days and the date picker opens on it;
	 * firstDayOfWeek is derived from it.
	 */
	private Calendar calendar;
	/**
	 * Start of the shown week, read by getCloudSportData, getDataFromLocal and
	 * CommonThreadGetDBData to form their date ranges.
	 */
	private Date firstDayOfWeek;
	
	private int targetSteps;
    private int targetCalories;
	private CloudDataService cloudDataService;
	
	/**
	 * Set to "3302" in init; the swipe handler and the database thread act only while it holds
	 * that value, and the day and month actions overwrite it just before leaving.
	 */
	private String commonShowType = "";
	private ProgressDialog mProgressDialog = null;
	
	public boolean loadFinish;//判断是否从数据库取数据已经完成
	
	/**
	 * Touch positions from ACTION_DOWN and ACTION_UP, compared in mTouchListener to detect a
	 * swipe.
	 */
	private float x1;
	private float x2;
	private float y1;
	private float y2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(getActivity() != null)
		{
			app = (GlobalApp) getActivity().getApplication();
		}
		// The view and its setup are built only once per fragment instance; when the view is
		// recreated the cached rootView is returned and findView, init and setListeners do not run
		// again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.sports_view_new_step_day,
					container, false);
			uiHelper = new UIHelper(getActivity());

			findView();
			init();
			setListeners();
		}
		
		
		((MainActivity) getActivity()).registerMyTouchListener(mTouchListener);
		// The touch listener registered just above is removed in onDestroyView, so each creation
		// and destruction of the view stay paired.
		return rootView;
	}

	/**
	 * Unregisters the listener added in onCreateView; the host must still be a MainActivity here,
	 * as the cast requires.
	 */
	@Override
	public void onDestroyView() {
		((MainActivity) getActivity()).unRegisterMyTouchListener(mTouchListener);
		super.onDestroyView();
	}

	/**
	 * open progress and get data from cloud
	 * */
	private void getSportData() {
	    
		// Week arrows, the date picker, onResume and a successful download broadcast all fetch
		// through here; the dialog is dismissed by mHandler for the codes it handles or by the
		// receiver.
		showProgressDialog();

		getCloudSportData(calendar);
	}

	/**
	 * get data form local database
	 * */
	private void getDataFromLocal() {
		// Builds the week from the local cache instead of the cloud: cached rows between
		// firstDayOfWeek and the week's last day, as yyyy-MM-dd strings, are placed on the entry
		// for their weekday.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.format(calendar.getTime());
		
		List<SportDataCache> mSportDataCaches = new ArrayList<SportDataCache>();
		Date w_begin = firstDayOfWeek;
		Date w_end = CommonUtil.getLastDayOfWeek(w_begin);
		String startTime = sdf.format(w_begin);
		String endTime = sdf.format(w_end);
		
		// A one-element array lets getCacheDataByDay hand back a status code; 2000 only shows the
		// progress dialog and leaves mDatas untouched, any other code rebuilds the week.
		int[] re = { 0 };
		mSportDataCaches = dbService.getCacheDataByDay(startTime,
				endTime, re);

		if (re[0] == 2000) {
			showProgressDialog();
		} else {
			Log.d(TAG, "return value: " + re[0]);

			// final data
			mDatas = new ArrayList<AllRecordData>();
			// Starts with seven zero entries labelled with the localized weekday names, Monday
			// first; updatePerDayData later finds entries by these same labels, so they must match
			// exactly.
			mDatas.clear();
			mDatas.add(new AllRecordData(0, getActivity().getString(R.string.reminder_mon)));
			mDatas.add(new AllRecordData(0, getActivity().getString(R.string.reminder_tues)));
			mDatas.add(new AllRecordData(0, getActivity().getString(R.string.reminder_wed)));
			mDatas.add(new AllRecordData(0, getActivity().getString(R.string.reminder_thu)));
			mDatas.add(new AllRecordData(0, getActivity().getString(R.string.reminder_fri)));
			mDatas.add(new AllRecordData(0, getActivity().getString(R.string.reminder_sat)));
			mDatas.add(new AllRecordData(0, getActivity().getString(R.string.reminder_sun)));
			
			if (mSportDataCaches != null) {
				for (SportDataCache mSportDataCache : mSportDataCaches) {
					// Integer division drops the remainder, so 350999 becomes 350. sportDataDate
					// is used as a day count: 2 becomes 172800 seconds, then 172800000 ms, and the
					// weekday is read from that instant in the default time zone.
					int cal = mSportDataCache.sportDataCal / 1000;
					long mdate = mSportDataCache.sportDataDate * 3600L * 24L;
					Calendar dayCal = Calendar.getInstance();
					dayCal.setTimeInMillis(1000L * mdate);
					String tmp = "";
					// Two cached rows that fall on the same weekday write to the same entry, and
					// the later row replaces the earlier value.
					switch (dayCal.get(Calendar.DAY_OF_WEEK)) {
					case Calendar.SUNDAY:
						if(getActivity() != null)
						{
							tmp = getActivity().getString(R.string.reminder_sun);
						}
						updatePerDayData(tmp, cal);
						break;
					case Calendar.MONDAY:
						if(getActivity() != null)
						{
							tmp = getActivity().getString(R.string.reminder_mon);
						}
						updatePerDayData(tmp, cal);
						break;
					case Calendar.TUESDAY:
						if(getActivity() != null)
						{
							tmp = getActivity().getString(R.string.reminder_tues);
						}						
						updatePerDayData(tmp, cal);
						break;
					case Calendar.WEDNESDAY:
						if(getActivity() != null)
						{
							tmp = getActivity().getString(R.string.reminder_wed);
						}						
						updatePerDayData(tmp, cal);						
						break;
					case Calendar.THURSDAY:
						if(getActivity() != null)
						{
							tmp = getActivity().getString(R.string.reminder_thu);
						}						
						updatePerDayData(tmp, cal);
						break;
					case Calendar.FRIDAY:
						if(getActivity() != null)
						{
							tmp = getActivity().getString(R.string.reminder_fri);
						}						
						updatePerDayData(tmp, cal);						
						break;
					case Calendar.SATURDAY:
						if(getActivity() != null)
						{
							tmp = getActivity().getString(R.string.reminder_sat);
						}						
						updatePerDayData(tmp, cal);
						break;
					}
				}
			}
		}
		
	}

	/**
	 * Writes the calorie value into the steps field of the first mDatas entry whose date label
	 * equals week; nothing changes when mDatas is null or no label matches, as with an empty week
	 * string.
	 */
	private void updatePerDayData(String week, int cal) {
		if(mDatas != null)
		{
			for(AllRecordData record:mDatas)
			{
				if(record.date.equals(week))
				{
					record.steps = cal;
					break;
				}
			}
		}
	}
	
	/**
	 * findview by id
	 * */
	private void findView() {
		title = (TextView) rootView.findViewById(R.id.title);
		btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);
		layout_top_title = (LinearLayout) rootView.findViewById(R.id.layout_top_title);
		tv_day = (TextView) rootView.findViewById(R.id.tv_day);
		tv_week = (TextView) rootView.findViewById(R.id.tv_week);
		tv_months = (TextView) rootView.findViewById(R.id.tv_months);
		btn_share = (ImageButton) rootView.findViewById(R.id.btn_right_share);
		textview_top = (TextView) rootView.findViewById(R.id.textview_top);
		// The top label gets dateClick, which opens the date picker, rather than the shared
		// clickLister.
		textview_top.setOnClickListener(dateClick);
		textview_bottom = (TextView) rootView.findViewById(R.id.textview_bottom);
		imagebutton_sub = (ImageButton) rootView.findViewById(R.id.imagebutton_sub);
		imagebutton_add = (ImageButton) rootView.findViewById(R.id.imagebutton_add);
			
		common_layout = (LinearLayout) rootView.findViewById(R.id.common_layout);
		
		common_day_layout = (RelativeLayout)rootView. findViewById(R.id.common_day_layout);
		common_day_tv_left01 = (TextView) rootView.findViewById(R.id.common_day_tv_left01);
		common_day_tv_left02 = (TextView) rootView.findViewById(R.id.common_day_tv_left02);
		common_day_tv_right01 = (TextView) rootView.findViewById(R.id.common_day_tv_right01);
		common_day_tv_right02 = (TextView) rootView.findViewById(R.id.common_day_tv_right02);
		
		common_weekAndMonth_layout = (RelativeLayout) rootView.findViewById(R.id.common_weekAndMonth_layout);
		common_weekAndMonth_tv_center01 = (TextView) rootView.findViewById(R.id.common_weekAndMonth_tv_center01);
		common_weekAndMonth_tv_center02 = (TextView) rootView.findViewById(R.id.common_weekAndMonth_tv_center02);
		common_weekAndMonth_tv_center03 = (TextView) rootView.findViewById(R.id.common_weekAndMonth_tv_center03);
		
		// Text longer than 15 characters drops to size 15, in scaled pixels as setTextSize(float)
		// uses.
		if(common_weekAndMonth_tv_center01.getText().length() > 15)
		{
			common_weekAndMonth_tv_center01.setTextSize(15);
		}
		
		common_show_layout = (LinearLayout) rootView.findViewById(R.id.common_show_layout);
		// Called before common_show_split02 is looked up below; this works because the listener it
		// adds runs on a later layout pass, by which time the field is assigned.
		getCommonViewHeight();
		
		
		common_show_split01 = (ImageView) rootView.findViewById(R.id.common_show_split01);
		common_show_split02 = (ImageView) rootView.findViewById(R.id.common_show_split02);
		
		common_preAndNext_up = (ImageView) rootView.findViewById(R.id.common_preAndNext_up);
		common_preAndNext_up_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_up_down);
		common_preAndNext_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_down);
		
		// When an earlier instance already measured the height, no listener is added, so the
		// divider's top margin is set here as height minus 60, for example 540 for a 600-pixel
		// area.
		if(PublicData.mCommonViewHeight != 0)
		{
			android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) common_show_split02.getLayoutParams();
	        lp.setMargins(0, PublicData.mCommonViewHeight-60, 0, 0);
		}
	}
	
	/**
	 * 通过註冊OnGlobalLayoutListener監聽器來獲取View的高
	 * 目的是為了自適應各種不同分辨率的android終端的LinearLayout高
	 * */	
    public void getCommonViewHeight()
    {
    	// The height is measured once per process and kept in the static
    	// PublicData.mCommonViewHeight, so later instances skip the listener. The listener removes
    	// itself on its first call, stores the height, places the divider and draws the chart; if
    	// mDatas is still null then, nothing is drawn until the cloud result arrives.
    	if(PublicData.mCommonViewHeight == 0)
    	{
    		ViewTreeObserver vto = common_show_layout.getViewTreeObserver();   
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
    			@SuppressWarnings("deprecation")
				@Override
    			public void onGlobalLayout() {
    				common_show_layout.getViewTreeObserver().removeGlobalOnLayoutListener ( this ); 
    				PublicData.mCommonViewHeight = common_show_layout.getMeasuredHeight();
    		        android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) common_show_split02.getLayoutParams();
    		        lp.setMargins(0, PublicData.mCommonViewHeight-60, 0, 0);
    		        
    		        
    				initCommonCaloriesWeekView(mDatas);
    			}
            
            });
    	}
    }
	
	/**
	 * init data
	 * */
	private void init() {
		// Switches the shared layout to its week form: the day-only block, the first divider and
		// all navigation arrows are hidden, and the week summary block is shown.
		title.setVisibility(View.GONE);
		layout_top_title.setVisibility(View.VISIBLE);
		
		tv_week.setBackgroundResource(R.drawable.top_week_off_pressed);
		textview_top.setVisibility(View.VISIBLE);
		commonShowType = "3302";

		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		Log.d(TAG, ">>width:"+screenWidth+"|height:"+screenHeight);
		// density is the pixels-per-dp factor, for example 3.0 on a 480 dpi screen.
		scale = dm.density;
		
		common_show_split01.setVisibility(View.GONE);
		common_show_split02.setVisibility(View.VISIBLE);
		common_day_layout.setVisibility(View.GONE);
		common_weekAndMonth_layout.setVisibility(View.VISIBLE);

		common_preAndNext_up_down.setVisibility(View.GONE);
		common_preAndNext_up.setVisibility(View.GONE);
		common_preAndNext_down.setVisibility(View.GONE);
		
		
		mSportsEveryDate = new SportsEveryDate();
		// The database services exist only after init, so getDataFromLocal and
		// CommonThreadGetDBData depend on onCreateView having run.
		dbService = new DBService(getActivity());
		dbService2 = new DBService2(getActivity());
	}

	/**
	 * set listeners
	 * */
	public void setListeners() {
		// textview_top gets its listener in findView, and tv_week, the tab for this view, gets
		// none.
		btn_left.setOnClickListener(clickLister);
		imagebutton_sub.setOnClickListener(clickLister);
		imagebutton_add.setOnClickListener(clickLister);
		btn_share.setOnClickListener(clickLister);
		tv_day.setOnClickListener(clickLister);
		tv_months.setOnClickListener(clickLister);		
	}

	
	/**
	 * onClick listener
	 */
	View.OnClickListener clickLister = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Back, day and month leave this screen by starting MainActivity with a dateType extra
			// and finishing the current activity; back passes an empty dateType.
			switch (v.getId()) {
			case R.id.btn_left:
				Intent mIntent = new Intent(getActivity(), MainActivity.class);
				Bundle bundle = new Bundle();
		    	bundle.putString("dateType", "");
		    	mIntent.putExtras(bundle);
				getActivity().startActivity(mIntent);
				getActivity().finish();
				break;

			case R.id.btn_right_share:
				//share
				CommonUtil.showShareView(getActivity());
				break;
			case R.id.imagebutton_sub:
				// Going back fetches whatever showWeekCalendar returns; going forward fetches only
				// when the new week is not in the future.
				showWeekCalendar(-7);
				getSportData();
				break;
			case R.id.imagebutton_add:
				if(showWeekCalendar(7))
				{
					getSportData();
				}
				break;
			case R.id.tv_day:
				commonShowType = "3301";
				Log.d(TAG, ">>从周下滑到天："+commonShowType);
				Intent mIntentDay = new Intent(getActivity(), MainActivity.class);
				Bundle bundleDay = new Bundle();
				bundleDay.putString("dateType", "3301");
		    	mIntentDay.putExtras(bundleDay);
				getActivity().startActivity(mIntentDay);
				getActivity().finish();
				// The day view slides in from the top and the month view from the bottom, the same
				// animations the matching swipes in mTouchListener use.
				getActivity().overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
				break;
			case R.id.tv_months:
				commonShowType = "3303";
				Log.d(TAG, ">>从周上滑到月："+commonShowType);
				Intent mIntentMonth = new Intent(getActivity(), MainActivity.class);
				Bundle bundleMonth = new Bundle();
				bundleMonth.putString("dateType", "3303");
		    	mIntentMonth.putExtras(bundleMonth);
				getActivity().startActivity(mIntentMonth);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
				break;
			}
		}
	};
	
	private android.view.View.OnClickListener dateClick = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.textview_top:

				// The picker opens on a copy of the selected date, so calendar itself changes only
				// through showWeekCalendar.
				Calendar cal = Calendar.getInstance();
				cal.setTime(calendar.getTime());
				
				new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
	                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	                	// The handler's work runs only while the picker view is shown on screen.
	                	if(view.isShown()){
	            			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	            			sdf.setTimeZone(TimeZone.getDefault());
	            			Date tempDate = null;
	            			try {
	            				// The picker's month is zero-based, so it is incremented and
	            				// zero-padded: monthOfYear 0 and day 5 give a yyyyMMdd string
	            				// ending in 0105.
	            				tempDate = sdf.parse(year + String.format("%02d", (monthOfYear + 1))+String.format("%02d", dayOfMonth));
	            			} catch (ParseException e) {
	            				e.printStackTrace();
	            			}
	            			
	            			// Difference of the two TimesrUtils.getLocalUnixDate values. Above zero
	            			// means the picked date lies after today, and no data is shown for it.
	            			int selectDay = (int)(TimesrUtils.getLocalUnixDate(tempDate.getTime()/1000) - TimesrUtils.getLocalUnixDate(System.currentTimeMillis()/1000));
	            			if(selectDay > 0){		            				
	            				Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
	            			}else{
	            				//获得需要增加+的天数
	            				int daggerDay = (int)(TimesrUtils.getLocalUnixDate(tempDate.getTime()/1000) - TimesrUtils.getLocalUnixDate(System.currentTimeMillis()/1000));
	            				if(daggerDay > 0){
	            					daggerDay = (int)(TimesrUtils.getLocalUnixDate(System.currentTimeMillis()/1000) - TimesrUtils.getLocalUnixDate(calendar.getTimeInMillis()/1000));
	            				}else{
	            					// The shift is the picked date's value minus the selected
	            					// calendar date's value, which showWeekCalendar adds to
	            					// calendar as a number of days before the week is fetched.
	            					daggerDay = (int)(TimesrUtils.getLocalUnixDate(tempDate.getTime()/1000) - TimesrUtils.getLocalUnixDate(calendar.getTimeInMillis()/1000));
	            				}
	            				showWeekCalendar(daggerDay);
	            				getSportData();
	            			}
	                	}
	                }
	            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
	                    .get(Calendar.DATE)).show();
				break;
				
			default:
				break;
			}
		}
	};
		
	private MainActivity.MyTouchListener mTouchListener = new MainActivity.MyTouchListener() {

		@Override
		public void onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				x1 = event.getX();
				y1 = event.getY();
			}
			// Only ACTION_UP decides. Vertical travel over 200 pixels switches view and is tested
			// before the 50-pixel horizontal checks, so a diagonal swipe counts as vertical once
			// its vertical part passes 200.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				x2 = event.getX();
				y2 = event.getY();
				Log.d(TAG, ">>>>y1:"+y1+"|y2:"+y2);
				// y1 - y2 above 200 means the finger moved up: down at 900 and up at 650 gives
				// 250, which opens the month view; a tap or short drag does nothing.
				if (y1 - y2 > 200) {
					// swipe up: week -> month
					if ("3302".equals(commonShowType)) {
						commonShowType = "3303";
						Log.d(TAG, ">>从周上滑到月："+commonShowType);
						Intent mIntent = new Intent(getActivity(), MainActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("dateType", "3303");
						mIntent.putExtras(bundle);
						getActivity().startActivity(mIntent);
						getActivity().finish();
						getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
					}
				} else if (y2 - y1 > 200) {
					// swipe down: week -> day
					if ("3302".equals(commonShowType)) {
						commonShowType = "3301";
						Log.d(TAG, ">>从周下滑到天："+commonShowType);
						Intent mIntent = new Intent(getActivity(), MainActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("dateType", "3301");
						mIntent.putExtras(bundle);
						getActivity().startActivity(mIntent);
						getActivity().finish();
						getActivity().overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
					}
				} else if (x1 - x2 > 50) {
					// horizontal swipes are ignored
				} else if (x2 - x1 > 50) {
					// horizontal swipes are ignored
				}
			}
		}
	};

	/**
	 * On success it dismisses the current dialog and then refetches through getSportData, which
	 * opens a new one; on failure it dismisses and shows a long toast. Registration uses
	 * DownloadSportDataService's filter.
	 */
	private final BroadcastReceiver mRecData = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			if ("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_OK"
					.equals(action)) { // 下载成功
				if (mProgressDialog != null && getActivity() != null) {
					mProgressDialog.dismiss();
				}
				//get data from cloud
				getSportData();

			} else if ("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_FAIL"
					.equals(action)) {
				if (mProgressDialog != null && getActivity() != null) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(getActivity(), R.string.download_sportdata_fail,
						Toast.LENGTH_LONG).show();
			} 

		}

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		Logger.w(TAG, "onResume()-->");
		// The defaults 7000 steps and 350 kcal stay unless the stored setting, cast to Integer, is
		// above zero; a stored 0 keeps the default.
		targetSteps = 7000;
		int total_step = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
				"total_target_steps_key", 2);
		if (total_step > 0) {
			targetSteps = total_step;
		}
		targetCalories = 350;
		int shpCalories = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
				"total_target_calories_key", 2);
		if (shpCalories > 0) {
			targetCalories = shpCalories;
		}
		title.setText(R.string.sports_title);
		textview_top.setText(getString(R.string.week));
	
		Log.d(TAG, "<<==Global App:"+app);
		// The week comes from the app's current date when both the app object and its date exist,
		// otherwise from now.
		Date curDate = new Date();
		if(app != null)
		{
			Log.d(TAG, "<<==Global App is not null");
			curDate = app.getCurDate();
			if(curDate == null)
			{
				curDate = new Date();
			}
		}else
		{
			Log.d(TAG, "<<==Global App is null");
		}
		
		
		calendar = Calendar.getInstance();
		calendar.setTime(curDate);
		
		
		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Log.d(TAG, "<<==date:"+mSimpleDateFormat.format(calendar.getTime()));
		// firstDayOfWeek must be set before getSportData, which reads it to build the query range.
		firstDayOfWeek = CommonUtil.getFirstDayOfWeek(calendar.getTime());
		Log.d(TAG, "<<==firstDayOfWeek:"+mSimpleDateFormat.format(firstDayOfWeek));
		
		Date w_begin = firstDayOfWeek;
		Date w_end = CommonUtil.getLastDayOfWeek(w_begin);
		Resources res=getResources(); //Resource对象
        Configuration conf=res.getConfiguration(); //获取设置对象
        String language =  conf.locale.getLanguage();//获取当前系统语言
        Log.d(TAG, "--------language:"+language);
        // The header format follows the system language. English and the default case take the
        // year from the week's end only, Chinese shows both years, Japanese only the start year.
        if("en".equals(language))
        {
		//change time format
        String month_b = new SimpleDateFormat("MMMM",Locale.ENGLISH).format(w_begin); 
        String month_e = new SimpleDateFormat("MMMM",Locale.ENGLISH).format(w_end);
        String day_b = new SimpleDateFormat("dd").format(w_begin); 
        String day_e = new SimpleDateFormat("dd").format(w_end);
        
        // The year shown is that of w_end, the end of the range.
        String year = new SimpleDateFormat("yyyy").format(w_end);
        
        String day1 = "";
        // Ordinal suffix from the numeric day: 1, 21 and 31 get st, 2 and 22 nd, 3 and 23 rd,
        // everything else th, so 11, 12 and 13 get th. The two-digit text is kept, so the first of
        // a month reads 01st.
        switch(Integer.parseInt(day_b))
        {
        	case 1:
        	case 21:
        	case 31:
        		day1 = day_b+"st - ";
        		break;        		
        	case 2:
        	case 22:
        		day1 = day_b+"nd - ";
        		break;
        	case 3:
        	case 23:
        		day1 = day_b+"rd - ";
        		break;
        	default:
        		day1 = day_b+"th - ";
        		break;
        }
        String day2 = "";
        switch(Integer.parseInt(day_e))
        {
        	case 1:
        	case 21:
        	case 31:
        		day2 = day_e+"st ";
        		break;        		
        	case 2:
        	case 22:
        		day2 = day_e+"nd ";
        		break;
        	case 3:
        	case 23:
        		day2 = day_e+"rd ";
        		break;
        	default:
        		day2 = day_e+"th ";
        		break;
        }
        textview_bottom.setText(month_b + " "+day1+month_e+" "+day2+year);        
        }else if("zh".equals(language))
        {
    		//change time format
            String month_b = new SimpleDateFormat("MM").format(w_begin); 
            String month_e = new SimpleDateFormat("MM").format(w_end);
            String day_b = new SimpleDateFormat("dd").format(w_begin); 
            String day_e = new SimpleDateFormat("dd").format(w_end);
            String year = new SimpleDateFormat("yyyy").format(w_begin);
            String year_e = new SimpleDateFormat("yyyy").format(w_end);
            textview_bottom.setText(year+"年"+month_b + "月" + day_b+"日 - "+year_e+"年"+month_e + "月" + day_e+"日 ");
        }else if("ja".equals(language))//日本语
        {
    		//change time format
            String month_b = new SimpleDateFormat("M").format(w_begin); 
            String month_e = new SimpleDateFormat("M").format(w_end);
            String day_b = new SimpleDateFormat("d").format(w_begin); 
            String day_e = new SimpleDateFormat("d").format(w_end);
            String year = new SimpleDateFormat("yyyy").format(w_begin);
            textview_bottom.setText(year+"年"+month_b + "月" + day_b+"日 - "+month_e + "月" + day_e+"日 ");
        }else
        {
    		//change time format
            String month_b = new SimpleDateFormat("MMMM").format(w_begin); 
            String month_e = new SimpleDateFormat("MMMM").format(w_end);
            String day_b = new SimpleDateFormat("dd").format(w_begin); 
            String day_e = new SimpleDateFormat("dd").format(w_end);
            String year = new SimpleDateFormat("yyyy").format(w_end);
            textview_bottom.setText(day_b + " " + month_b + " - " + day_e + " " + month_e + " "+year);
        }

		// Runs on every resume, so returning to the fragment refetches the week from the cloud.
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
		// Pairs with the registration in onActivityCreated; the fragment must still be attached
		// for getActivity() here.
		getActivity().unregisterReceiver(mRecData);
		super.onDestroy();
	}
	
	 /**
	  * Draws only when both the measured height and data exist. It removes any earlier chart so
	  * repeated calls replace it, then sizes the view to the screen width less 20 units: at 1080
	  * pixels and density 3 that is 1020 pixels by the measured height, with spacing 54 pixels and
	  * targetCalories passed as the standard.
	  */
	 private void initCommonCaloriesWeekView(List<AllRecordData> allDatas)
	 {
		 {

			 if(PublicData.mCommonViewHeight != 0 && allDatas != null)
			 {
				 common_show_layout.removeAllViews();//移除所有view for 返回 main界面
				
				 CaloriesRecordWeekView allView = new CaloriesRecordWeekView(rootView.getContext());
				
				 allView.setLayoutParams(new ViewGroup.LayoutParams((int) (screenWidth-20*scale),PublicData.mCommonViewHeight));
				 allView.setContentSize((int) (screenWidth-20*scale), PublicData.mCommonViewHeight);
				 allView.setMarginTop(PublicData.mCommonViewHeight-60);
				 allView.setSpace((int)(18*scale));
				
				 
				 allView.setData(allDatas);
				 allView.setStandard(targetCalories);
				 common_show_layout.addView(allView);

			 }
		 }
	 }
	 
	 
		/**
		 * addWeek is a day count added with Calendar.DATE. The buttons pass -7 or 7, and the date
		 * picker passes any number of days. Returns true and updates the header and firstDayOfWeek
		 * when the result's week is not after the current week. Otherwise it shows a toast, takes
		 * the offset back and returns false, leaving calendar and firstDayOfWeek unchanged.
		 */
		public boolean showWeekCalendar(int addWeek)
		{
			boolean isBog = true;
			
			calendar.add(Calendar.DATE, addWeek);
			// From a date in the current week, +7 lands in next week, whose first day is after
			// this week's last day, so the change is undone and false returned; -7 passes the test
			// and the header is redrawn.
			if(CommonUtil.getFirstDayOfWeek(calendar.getTime()).after(CommonUtil.getLastDayOfWeek(new Date())))
			{
				Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
				calendar.add(Calendar.DATE, -addWeek);
				isBog = false;
			}else
			{
				textview_top.setText(getString(R.string.week));
				
				Date w_begin = CommonUtil.getFirstDayOfWeek(calendar.getTime());
				Date w_end = CommonUtil.getLastDayOfWeek(w_begin);
				Resources res=getResources(); //Resource对象
		        Configuration conf=res.getConfiguration(); //获取设置对象
		        String language =  conf.locale.getLanguage();//获取当前系统语言
		        Log.d(TAG, "--------language:"+language);
		        if("en".equals(language))
		        {
				//change time format
		        String month_b = new SimpleDateFormat("MMMM",Locale.ENGLISH).format(w_begin); 
		        String month_e = new SimpleDateFormat("MMMM",Locale.ENGLISH).format(w_end);
		        String day_b = new SimpleDateFormat("dd").format(w_begin); 
		        String day_e = new SimpleDateFormat("dd").format(w_end);
		        String year = new SimpleDateFormat("yyyy").format(w_end);
		        String day1 = "";
		        switch(Integer.parseInt(day_b))
		        {
		        	case 1:
		        	case 21:
		        	case 31:
		        		day1 = day_b+"st - ";
		        		break;        		
		        	case 2:
		        	case 22:
		        		day1 = day_b+"nd - ";
		        		break;
		        	case 3:
		        	case 23:
		        		day1 = day_b+"rd - ";
		        		break;
		        	default:
		        		day1 = day_b+"th - ";
		        		break;
		        }
		        String day2 = "";
		        switch(Integer.parseInt(day_e))
		        {
		        	case 1:
		        	case 21:
		        	case 31:
		        		day2 = day_e+"st ";
		        		break;        		
		        	case 2:
		        	case 22:
		        		day2 = day_e+"nd ";
		        		break;
		        	case 3:
		        	case 23:
		        		day2 = day_e+"rd ";
		        		break;
		        	default:
		        		day2 = day_e+"th ";
		        		break;
		        }
		        textview_bottom.setText(month_b + " "+day1+month_e+" "+day2+year);		        
		        }else if("zh".equals(language))
		        {
		    		//change time format
		            String month_b = new SimpleDateFormat("MM").format(w_begin); 
		            String month_e = new SimpleDateFormat("MM").format(w_end);
		            String day_b = new SimpleDateFormat("dd").format(w_begin); 
		            String day_e = new SimpleDateFormat("dd").format(w_end);
		            String year = new SimpleDateFormat("yyyy").format(w_begin);
		            String year_e = new SimpleDateFormat("yyyy").format(w_end);
		            textview_bottom.setText(year+"年"+month_b + "月" + day_b+"日 - "+year_e+"年"+month_e + "月" + day_e+"日 ");
		        }else if("ja".equals(language))
		        {
		    		//change time format
		            String month_b = new SimpleDateFormat("M").format(w_begin); 
		            String month_e = new SimpleDateFormat("M").format(w_end);
		            String day_b = new SimpleDateFormat("d").format(w_begin); 
		            String day_e = new SimpleDateFormat("d").format(w_end);
		            String year = new SimpleDateFormat("yyyy").format(w_begin);
		            textview_bottom.setText(year+"年"+month_b + "月" + day_b+"日 - "+month_e + "月" + day_e+"日 ");
		        }else
		        {
		    		//change time format
		            String month_b = new SimpleDateFormat("MMMM").format(w_begin); 
		            String month_e = new SimpleDateFormat("MMMM").format(w_end);
		            String day_b = new SimpleDateFormat("dd").format(w_begin); 
		            String day_e = new SimpleDateFormat("dd").format(w_end);
		            String year = new SimpleDateFormat("yyyy").format(w_end);
		            textview_bottom.setText(day_b + " " + month_b + " - " + day_e + " " + month_e + " "+year);
		        }
		        // firstDayOfWeek moves only on success, and the next cloud query and database read
		        // use it.
		        firstDayOfWeek = w_begin;
			}
			
			return isBog;	
		}
	 
		/**
		 * Shows the week summary block with targetCalories and the localized kcal unit in a fixed
		 * color and makes the chart container visible; called after each parsed cloud result and
		 * from the database thread's UI runnable.
		 */
		public void showRealAndGoalData()
		{
			common_day_layout.setVisibility(View.GONE);
    		common_weekAndMonth_layout.setVisibility(View.VISIBLE);
    		common_weekAndMonth_tv_center02.setTextColor(Color.parseColor("#F37238"));
    		common_weekAndMonth_tv_center03.setTextColor(Color.parseColor("#F37238"));
			common_weekAndMonth_tv_center02.setText(targetCalories+"");
			{
				if(getActivity() != null)
	        	{
	        		common_weekAndMonth_tv_center03.setText(getString(R.string.kcal));
	        	}
			}
    		common_show_layout.setVisibility(View.VISIBLE);
		}
	 
	 


	/**
	 * Queries the cloud for the whole week from firstDayOfWeek, not from the Calendar argument:
	 * the first day at 00:00:00 to the last day at 23:59:59. Results arrive through mHandler, and
	 * respondBody is copied both here and when the handler gets code 0, which is the copy
	 * parseData uses.
	 */
	public void getCloudSportData(Calendar calendarTmp) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date w_begin = firstDayOfWeek;
		Date w_end = CommonUtil.getLastDayOfWeek(w_begin);
		String startTime = sdf.format(w_begin) + " 00:00:00";
		String endTime = sdf.format(w_end) + " 23:59:59";
		
		cloudDataService = new CloudDataService(getActivity(), mHandler);
		cloudDataService.setData();
		cloudDataService.getCloudSportData(startTime,endTime,"3");
		respondBody = cloudDataService.respondBody;
		Log.d(TAG, ">>respondBody:"+respondBody);
	}
	
	/**
	 * show the loading dialog
	 **/
	public void showProgressDialog() {
		if(getActivity() != null)
		{
			String title = getString(R.string.app_name);
			String message = getString(R.string.login_loading);
			// Any dialog this field still holds is dismissed before a new one is made, so repeated
			// fetches do not stack dialogs.
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
			mProgressDialog = DialogUtil.comProDialog(getActivity(),
					title, message);
			mProgressDialog.setCanceledOnTouchOutside(false);
			if(getActivity() != null)
			{
				mProgressDialog.show();
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Registered here and unregistered in onDestroy rather than in onResume and onPause, so
		// broadcasts still arrive while the fragment is paused.
		getActivity().registerReceiver(mRecData, DownloadSportDataService.makeGattUpdateIntentFilter()); // 注册步广播接收者
		super.onActivityCreated(savedInstanceState);
		
	}

	public String respondBody="";
	/**
	 * Only code 0 builds the chart. Every other listed code, negative or positive, logs msg.obj as
	 * a String and dismisses the dialog; unknown codes leave the dialog open.
	 */
	public Handler mHandler = new Handler() {
		// 当有消息发送出来的时候就执行Handler的这个方法
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -4:
				Log.d(TAG, (String) msg.obj);
				if(mProgressDialog != null && getActivity() != null)
				{
					mProgressDialog.dismiss();
				}
				break;
			case -3:
				Log.d(TAG, (String) msg.obj);
				if(mProgressDialog != null && getActivity() != null)
				{
					mProgressDialog.dismiss();
				}
				break;
			case -2:
				Log.d(TAG, (String) msg.obj);
				if(mProgressDialog != null && getActivity() != null)
				{
					mProgressDialog.dismiss();
				}
				break;
			case -1:
				Log.d(TAG, (String) msg.obj);
				if(mProgressDialog != null && getActivity() != null)
				{
					mProgressDialog.dismiss();
				}
				break;
			case 0:
				// cloud data received
				Log.d(TAG, (String) msg.obj);
				respondBody = cloudDataService.respondBody;
				Log.d(TAG, ">>结果："+respondBody);
				// parseData must replace mDatas before showRealAndGoalData and
				// initCommonCaloriesWeekView run, since the chart reads the new list.
				parseData(respondBody);
				showRealAndGoalData();
				initCommonCaloriesWeekView(mDatas);
				if(mProgressDialog != null && getActivity() != null)
				{
					mProgressDialog.dismiss();
				}
				break;
			case 1:
				Log.d(TAG, (String) msg.obj);
				if(mProgressDialog != null && getActivity() != null)
				{
					mProgressDialog.dismiss();
				}
				break;
			case 2:
				Log.d(TAG, (String) msg.obj);
				if(mProgressDialog != null && getActivity() != null)
				{
					mProgressDialog.dismiss();
				}
				break;
			case 3:
				Log.d(TAG, (String) msg.obj);
				if(mProgressDialog != null && getActivity() != null)
				{
					mProgressDialog.dismiss();
				}
				break;
			case 4:
				Log.d(TAG, (String) msg.obj);
				if(mProgressDialog != null && getActivity() != null)
				{
					mProgressDialog.dismiss();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * The body must contain the quoted keys result, message and data, and result must be the
	 * string 0; otherwise mDatas stays an empty list and nothing is drawn. A JSONException is
	 * printed and keeps whatever was added before it.
	 */
	private void parseData(String respondBody)
	{
		try {
			mDatas = new ArrayList<AllRecordData>();
			if(respondBody.indexOf("\"result\"") != -1 && respondBody.indexOf("\"message\"") != -1
				&& respondBody.indexOf("\"data\"") != -1)
			{
				JSONObject jsonObj = new JSONObject(respondBody);
				String result = jsonObj.getString("result");
				mDatas.clear();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				sdf.format(new Date());
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				calendar.get(Calendar.DAY_OF_WEEK);
				if("0".equals(result))
				{
					JSONArray jsonArray = jsonObj.getJSONArray("data");
					Log.d(TAG, ">>jsonArray Length:"+jsonArray.length());
					HashMap<String, Integer> map = new HashMap<String, Integer>();// weekday -> calories
					
					if(jsonArray != null && !"".equals(jsonArray)
							&& jsonArray.length() > 0)
					{
						for(int i=0;i<jsonArray.length();i++)
						{
							JSONObject json = jsonArray.getJSONObject(i);
							int steps = json.getInt("steps");
							int cal = (int)json.getDouble("cal");
							// Weekday names are lowercased to match the fixed keys below, and cal
							// is truncated, so 120.7 becomes 120; a later row for the same weekday
							// replaces the earlier one.
							map.put(json.getString("weeks").toLowerCase(), cal);
						}
					}
					int todayDate= ((Integer)ConfigHelper.getSharePref(getActivity(), "setting",
							"cur_calories_total", 2))/1000;
					// Each pass adds exactly one entry, Monday first, using 0 for weekdays absent
					// from the response: data holding only Friday at 80 gives 0, 0, 0, 0, 80, 0,
					// 0.
					for(int i=0;i<7;i++)
					{
						//0:Monday;6:Sunday
						AllRecordData mData = null;
						String tmp = "";
						if(i == 0)
						{
							if(getActivity() != null)
							{
								tmp = getActivity().getString(R.string.reminder_mon);
							}
							if(map.containsKey("monday"))
							{
								mData = new AllRecordData(map.get("monday"),tmp);
								mDatas.add(mData);
							}else
							{
								mData = new AllRecordData(0, tmp);
								mDatas.add(mData);
							}
						}
						if(i == 1)
						{
							if(getActivity() != null)
							{
								tmp = getActivity().getString(R.string.reminder_tues);
							}
							if(map.containsKey("tuesday"))
							{
								mData = new AllRecordData(map.get("tuesday"),tmp);
								mDatas.add(mData);
							}else
							{
								mData = new AllRecordData(0, tmp);
								mDatas.add(mData);
							}
						}	
						if(i == 2)
						{
							if(getActivity() != null)
							{
								tmp = getActivity().getString(R.string.reminder_wed);
							}
							if(map.containsKey("wednesday"))
							{
								mData = new AllRecordData(map.get("wednesday"),tmp);
								mDatas.add(mData);
							}else
							{
								mData = new AllRecordData(0, tmp);
								mDatas.add(mData);
							}
						}	
						if(i == 3)
						{
							if(getActivity() != null)
							{
								tmp = getActivity().getString(R.string.reminder_thu);
							}
							if(map.containsKey("thursday"))
							{
								mData = new AllRecordData(map.get("thursday"),tmp);
								mDatas.add(mData);
							}else
							{
								mData = new AllRecordData(0, tmp);
								mDatas.add(mData);
							}
						}	
						if(i == 4)
						{
							if(getActivity() != null)
							{
								tmp = getActivity().getString(R.string.reminder_fri);
							}
							if(map.containsKey("friday"))
							{
								mData = new AllRecordData(map.get("friday"),tmp);
								mDatas.add(mData);
							}else
							{
								mData = new AllRecordData(0, tmp);
								mDatas.add(mData);
							}
						}	
						if(i == 5)
						{
							if(getActivity() != null)
							{
								tmp = getActivity().getString(R.string.reminder_sat);
							}
							if(map.containsKey("saturday"))
							{
								mData = new AllRecordData(map.get("saturday"),tmp);
								mDatas.add(mData);
							}else
							{
								mData = new AllRecordData(0, tmp);
								mDatas.add(mData);
							}
						}	
						if(i == 6)
						{
							if(getActivity() != null)
							{
								tmp = getActivity().getString(R.string.reminder_sun);
							}
							if(map.containsKey("sunday"))
							{
								mData = new AllRecordData(map.get("sunday"),tmp);
								mDatas.add(mData);
							}else
							{
								mData = new AllRecordData(0, tmp);
								mDatas.add(mData);
							}
						}	
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts a database reload only when loadFinish is true, and clears it first so further load
	 * calls start no other thread until loadFinish is set true again.
	 */
	private class MyLoadCallBack implements AllRecordView.LoadCallBack
	{

		@Override
		public void load() 
		{
			if(loadFinish)
			{
				Logger.i(TAG,"MyLoadCallBack-->");
				loadFinish = false;
				new CommonThreadGetDBData().start();
			}
		}
		
	}
	
	/**
	 * Reads seven calorie records from firstDayOfWeek on a worker thread and draws them on the UI
	 * thread. run is synchronized on the thread object itself, so separate instances do not wait
	 * for each other. The offset goes to 0 before the query and 7 after, so each run reads from
	 * the start.
	 */
	private class CommonThreadGetDBData extends Thread
	{
		@Override
		public synchronized void run() 
		{
			Log.d(TAG, ">>进入CommonThreadGetDBData：");
			mAllRecordDataList.clear();
			currentDaySetpsDay = 0;
			mAllRecordDataList.addAll(0, dbService2.getAllRecordDataList2_Calories(
					currentDaySetpsDay, 
					7,firstDayOfWeek));
			Logger.i(TAG, "currentDaySetpsDay="+currentDaySetpsDay+" size="+mAllRecordDataList.size());
			currentDaySetpsDay += 7;
			// The fragment must still be attached when the query finishes. The UI runnable copies
			// the shared list into a new ArrayList before drawing, and draws only while
			// commonShowType is 3302.
			getActivity().runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					showRealAndGoalData();
					Log.d(TAG, ">>commonShowType:"+commonShowType);
					if("3302".equals(commonShowType))
					{
						ArrayList<AllRecordData> allDatas = new ArrayList<AllRecordData>();
						for(int i=0;i<mAllRecordDataList.size();i++)
						{
							allDatas.add(mAllRecordDataList.get(i));
						}
						
						initCommonCaloriesWeekView(allDatas);
					} 
				}
			});

		}
	}
	
}
