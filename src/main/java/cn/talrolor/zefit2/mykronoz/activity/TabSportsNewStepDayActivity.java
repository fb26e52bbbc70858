/*
 * Shows one day's step count and an hourly step chart in a fragment, and lets the user move
 * between days or switch to the week or month view. onResume takes the selected day from the
 * GlobalApp calendar, or today if there is none, sets the date labels through showDayCalendar, and
 * then getSportData shows a progress dialog and asks CloudDataService for that day's data. The
 * result comes back through mHandler, where parseData fills current24HSteps and daySteps;
 * showRealAndGoalData then writes the totals and initCommonStepDayView redraws the chart. The
 * fields calendar, daySteps, dayEner, current24HSteps and commonShowType are shared by all of
 * these steps, and every day change is written back to GlobalApp so the other views open on the
 * same day. A broadcast receiver repeats the cloud request when a device download finishes.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.annotation.SuppressLint;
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
import cn.talrolor.zefit2.mykronoz.UI.StepRecordView;
import cn.talrolor.zefit2.mykronoz.application.GlobalApp;
import cn.talrolor.zefit2.mykronoz.model.AllRecordData;
import cn.talrolor.zefit2.mykronoz.model.SportDataCache;
import cn.talrolor.zefit2.mykronoz.model.SportsEveryDate;
import cn.talrolor.zefit2.mykronoz.service.CloudDataService;
import cn.talrolor.zefit2.mykronoz.service.DBService;
import cn.talrolor.zefit2.mykronoz.service.DBService2;
import cn.talrolor.zefit2.mykronoz.service.DataService;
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
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sports - daily steps
 */
public class TabSportsNewStepDayActivity extends Fragment {
    private final static String TAG = "TabSportsNewStepDayActivity";

    private GlobalApp app;
    private Calendar calendar;
    private SimpleDateFormat df1, df2, df3;

    private TextView title;
    private ImageButton btn_left;
    private LinearLayout layout_top_title;
    private TextView tv_day, tv_week, tv_months;
    private TextView textview_top, textview_bottom;
    private ImageButton imagebutton_sub, imagebutton_add, btn_right_share;
    private LinearLayout common_layout;
    private LinearLayout common_show_layout;
    private RelativeLayout common_day_layout, common_weekAndMonth_layout;
    private TextView common_day_tv_left01, common_day_tv_left02;
    private TextView common_day_tv_right01, common_day_tv_right02;
    private TextView common_weekAndMonth_tv_center01, common_weekAndMonth_tv_center02, common_weekAndMonth_tv_center03;
    private ImageView common_show_split01, common_show_split02;
    private ImageView common_preAndNext_up, common_preAndNext_up_down, common_preAndNext_down;

    /**
     * Display size in pixels, read in init; the chart width is derived from screenWidth.
     */
    private int screenWidth, screenHeight;
    /**
     * Display density, used to turn dp-like constants (40, 5) into pixels when sizing the chart;
     * static, so every instance shares the last value set.
     */
    public static float scale = 1f;
    private UIHelper uiHelper;
    /**
     * Steps per hour for the selected day: index 0 holds hour 00 and index 23 holds hour 23.
     * parseData and getDataFromLocal refill it, and the chart reads it.
     */
    private int[] current24HSteps = new int[24];
    /**
     * Totals for the selected day. daySteps can be replaced by the hourly sum, by the cloud result
     * or by the stored cur_steps_total value, depending on which path ran last.
     */
    private int daySteps, dayEner, dayTime;
    private int targetSteps;
    /**
     * Touch-down and touch-up coordinates, compared in mTouchListener to detect a swipe.
     */
    private float x1, x2, y1, y2;
    private SportsEveryDate mSportsEveryDate;
    /**
     * Record list loaded seven entries at a time by CommonThreadGetDBData; currentDaySetpsDay is
     * the offset for the next page.
     */
    private List<AllRecordData> mAllRecordDataList = new LinkedList<AllRecordData>();
    private int currentDaySetpsDay = 0;
    /**
     * Four-character view code: the first two characters are the activity type and the last two
     * the date type, so "1101" is the day view, "1102" the week view and "1103" the month view, as
     * parsed in showRealAndGoalData.
     */
    private String commonShowType = "";

    /**
     * Only one dialog is kept: showProgressDialog closes the old one before it creates a new one.
     */
    private ProgressDialog mProgressDialog = null;
    private View rootView;

    /**
     * The receiver is registered here and unregistered in onDestroy, so it stays active while the
     * view is destroyed and rebuilt.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
          getActivity().registerReceiver(mRecData, DownloadSportDataService.makeGattUpdateIntentFilter());
          super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
          if(getActivity() != null){
        	  app = (GlobalApp)getActivity().getApplication();
          }
          // The inflated view is cached, so findView, init and setListeners run only once per
          // fragment instance. The touch listener, however, is registered on every onCreateView
          // and removed in onDestroyView, which keeps the two calls paired.
          if(rootView == null){  
              rootView = inflater.inflate(R.layout.sports_view_new_step_day, container, false);
              uiHelper = new UIHelper(getActivity());
              findView();
              init();
              setListeners();
          }
          ((MainActivity) getActivity()).registerMyTouchListener(mTouchListener);
          return rootView;
    }

    /**
     * Unregisters the swipe listener, so swipes on MainActivity stop switching views once this
     * view is gone.
     */
    @Override
    public void onDestroyView() {
    	((MainActivity) getActivity()).unRegisterMyTouchListener(mTouchListener);
    	super.onDestroyView();
    }
    
	/**
	 * Skips the dismiss when the host activity is gone or finishing, so the dialog is not
	 * dismissed after its window has been torn down.
	 */
	public void closeProgressDialog() {
		if (mProgressDialog != null && getActivity() != null 
				&& getActivity().isFinishing() == false) {
			mProgressDialog.dismiss();
		}
	}
	
    /**
     * Handles the two download broadcasts named below. On success it requests the day's cloud data
     * again, which opens a new progress dialog; on failure it only closes the dialog and shows a
     * toast. Broadcasts that arrive while the activity is finishing are ignored.
     */
    private final BroadcastReceiver mRecData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if(getActivity().isFinishing() == false){
                String action = intent.getAction();
                Logger.i(TAG, "BroadcastReceiver.action="+action);
                if ("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_OK".equals(action)) {
                    closeProgressDialog();
                    getSportData();
                } else if ("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_FAIL".equals(action)) {
                    closeProgressDialog();
                    Toast.makeText(getActivity(), R.string.download_sportdata_fail, Toast.LENGTH_LONG).show();
                }    		
        	}
        }
    };

    
    /**
	 * find View
	 */
	private void findView() {
		title = (TextView) rootView.findViewById(R.id.title);
		btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);
		layout_top_title = (LinearLayout) rootView.findViewById(R.id.layout_top_title);
		tv_day = (TextView)rootView.findViewById(R.id.tv_day);
		tv_week = (TextView)rootView.findViewById(R.id.tv_week);
		tv_months = (TextView)rootView.findViewById(R.id.tv_months);
		textview_top = (TextView) rootView.findViewById(R.id.textview_top);
		textview_top.setOnClickListener(dateClick);
		textview_bottom = (TextView) rootView.findViewById(R.id.textview_bottom);
		imagebutton_sub = (ImageButton) rootView.findViewById(R.id.imagebutton_sub);
		imagebutton_add = (ImageButton) rootView.findViewById(R.id.imagebutton_add);
		btn_right_share = (ImageButton) rootView.findViewById(R.id.btn_right_share);
		
        common_layout = (LinearLayout) rootView.findViewById(R.id.common_layout);
        
        common_day_layout = (RelativeLayout) rootView.findViewById(R.id.common_day_layout);
        common_day_tv_left01 = (TextView) rootView.findViewById(R.id.common_day_tv_left01);
        common_day_tv_left02 = (TextView) rootView.findViewById(R.id.common_day_tv_left02);
        common_day_tv_right01 = (TextView) rootView.findViewById(R.id.common_day_tv_right01);
        common_day_tv_right02 = (TextView) rootView.findViewById(R.id.common_day_tv_right02);
        // Shrinks the label when the layout's initial text is longer than eight characters; init
        // later replaces this text without resizing it.
        if(common_day_tv_right02.getText().toString().length() > 8){
        	common_day_tv_right02.setTextSize(16f);
        }
        
        common_weekAndMonth_layout = (RelativeLayout) rootView.findViewById(R.id.common_weekAndMonth_layout);
        common_weekAndMonth_tv_center01 = (TextView) rootView.findViewById(R.id.common_weekAndMonth_tv_center01);
        common_weekAndMonth_tv_center02 = (TextView) rootView.findViewById(R.id.common_weekAndMonth_tv_center02);
        common_weekAndMonth_tv_center03 = (TextView) rootView.findViewById(R.id.common_weekAndMonth_tv_center03);
        common_show_layout = (LinearLayout) rootView.findViewById(R.id.common_show_layout);
        getCommonViewHeight();
        
        common_show_split01 = (ImageView) rootView.findViewById(R.id.common_show_split01);
        common_show_split02 = (ImageView) rootView.findViewById(R.id.common_show_split02);
        common_preAndNext_up = (ImageView) rootView.findViewById(R.id.common_preAndNext_up);
        common_preAndNext_up_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_up_down);
        common_preAndNext_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_down);
	}
	
	/**
	 * The chart container has no height until it has been laid out, so a one-shot layout listener
	 * stores the measured height in PublicData.mCommonViewHeight. It then places the divider 60 px
	 * above the bottom and draws the chart. initCommonStepDayView does nothing while that height
	 * is still 0, so this listener is what lets the first chart appear.
	 */
	public void getCommonViewHeight(){
        ViewTreeObserver vto = common_show_layout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Removes the listener on its first call, so later layout passes do not rebuild
				// the chart.
				common_show_layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);//清除监听，避免下次再次监听
				PublicData.mCommonViewHeight = common_show_layout.getMeasuredHeight();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) common_show_split01.getLayoutParams(); 
				lp.setMargins(0, PublicData.mCommonViewHeight - 60, 0, 0);
				initCommonStepDayView(current24HSteps);
			}
        });
	}
	
	/**
	 * Initialization data
	 */
	private void init() {
		// Starts in the day view; showRealAndGoalData and the chart refresh in
		// CommonThreadGetDBData check for this code.
		commonShowType = "1101";
		title.setVisibility(View.GONE);
		layout_top_title.setVisibility(View.VISIBLE);
		tv_day.setBackgroundResource(R.drawable.top_day_off_pressed);
		textview_top.setVisibility(View.VISIBLE);
		
		DisplayMetrics dm = new DisplayMetrics();
		if(getActivity() != null){
			dm = getResources().getDisplayMetrics();
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
			Log.d(TAG, ">>width:" + screenWidth + "|height:" + screenHeight);	

			// The label texts are lower-cased; showRealAndGoalData writes them again each time the
			// totals are refreshed.
			scale = dm.density;	
            common_day_tv_left02.setText(getString(R.string.bar_title_steps).toLowerCase());
            common_day_tv_right02.setText(getString(R.string.sleep_goal).toLowerCase());	
		}
		
        common_show_split01.setVisibility(View.VISIBLE);
        common_show_split02.setVisibility(View.GONE);
        common_preAndNext_up_down.setVisibility(View.GONE);
        common_preAndNext_up.setVisibility(View.GONE);
        common_preAndNext_down.setVisibility(View.GONE);
          

		//取数据，从数据库
        mSportsEveryDate = new SportsEveryDate();
        dbService = new DBService(getActivity());
        dbService2 = new DBService2(getActivity());
	}
	
	/**
	 * Opens a date picker on the selected day. A picked day later than today only shows a toast;
	 * any other day moves the calendar there and reloads the data.
	 */
	@SuppressWarnings("deprecation")
	private View.OnClickListener dateClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.textview_top:
				Calendar cal = Calendar.getInstance();
                cal.setTime(calendar.getTime());

    		new DatePickerDialog(TabSportsNewStepDayActivity.this.getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Limits the action to a picker that is still on screen.
                    if (view.isShown()) {
                        //提取每天日期的Date
                    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    	sdf.setTimeZone(TimeZone.getDefault()); //得到默认的语言地区
                        Date date = null;
						try {
							// monthOfYear is zero-based, so month index 0 becomes "01", and the
							// text is parsed as yyyyMMdd in the default time zone.
							date = sdf.parse(year + String.format("%02d", (monthOfYear + 1)) + String.format("%02d", dayOfMonth));
						} catch (ParseException e) {
							e.printStackTrace();
						}
                        
                        // The picked day and today are both run through
                        // TimesrUtils.getLocalUnixDate, and a positive difference means the picked
                        // day lies in the future.
                        long unixDate = TimesrUtils.getLocalUnixDate(System.currentTimeMillis() / 1000);
                        long diffNowTime = TimesrUtils.getLocalUnixDate(date.getTime() / 1000) - unixDate;
                        int diffNow = (int) diffNowTime;
                        if (diffNow > 0) {
                            Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
                        } else {
                    		// The difference between the picked day and the current calendar day
                    		// is passed directly to showDayCalendar as a number of days to add, so
                    		// the calendar lands on the picked day.
                    		long unixDate1 = TimesrUtils.getLocalUnixDate(date.getTime()/1000);
                    		long unixDate2 = TimesrUtils.getLocalUnixDate(calendar.getTimeInMillis()/1000);
                    		long diffTime = unixDate1 - unixDate2;
                    		
                            int day = (int)diffTime;//先跨获取相差几个单位
                            
                            //显示
                            showDayCalendar(day);
                            
                            //取数据
                            getSportData();
                        }
                    }
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();						
				break;

			default:
				break;
			}
		}
	};
	    
	/**
	 * 监听事件
	 */
	View.OnClickListener clickLister = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// btn_left and the swipe-down gesture both restart MainActivity with an empty dateType
			// and close the current activity. tv_week and tv_months do the same with "1102" and
			// "1103", which opens the week or month view.
			switch(v.getId()){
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
			// Moving back a day needs no check, because showDayCalendar only refuses days after
			// today.
			case R.id.imagebutton_sub:
				showDayCalendar(-1);
				getSportData();
				break;
			// Data is reloaded only when showDayCalendar accepts the next day; on the last day
			// (today) it shows a toast and returns false.
			case R.id.imagebutton_add:		
				if(showDayCalendar(1)){
					getSportData();
				}
				break;
			// Before switching to the week view, the selected day is stored in GlobalApp so the
			// week view opens on the same day.
			case R.id.tv_week:
				commonShowType = "1102";
				Log.d(TAG, ">>从天上滑到周："+ commonShowType);
		        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
		        String curDay = sdf.format(calendar.getTime());
				if(app != null){
					app.setCalendar(calendar);
					app.setCurDate(calendar.getTime());
					app.setCurDateStr(curDay);
				}
				mIntent = new Intent(getActivity(), MainActivity.class);
				bundle = new Bundle();
				bundle.putString("dateType", "1102");
				mIntent.putExtras(bundle);
				getActivity().startActivity(mIntent);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                break;				
			// Unlike the week case, this path does not write the calendar to GlobalApp before
			// restarting MainActivity.
			case R.id.tv_months:
				commonShowType = "1103";
				Log.d(TAG, ">>从周上滑到月："+ commonShowType);
				mIntent = new Intent(getActivity(), MainActivity.class);
				bundle = new Bundle();
				bundle.putString("dateType", "1103");
				mIntent.putExtras(bundle);
				getActivity().startActivity(mIntent);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                break;
            }
         }
     };
     
  
    /**
     * 监听事件
     */
    @SuppressWarnings({ "deprecation" })
	private MainActivity.MyTouchListener mTouchListener = new MainActivity.MyTouchListener() {
      	// The ACTION_DOWN point is kept in x1/y1 and compared with the ACTION_UP point. Vertical
      	// movement is checked first, and any movement of more than 200 px ends the gesture, so a
      	// diagonal swipe counts as vertical.
      	@Override
		public void onTouchEvent(MotionEvent event) {
      		if(event.getAction() == MotionEvent.ACTION_UP) {  
      			
      		}
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                x1 = event.getX();
                y1 = event.getY();
        	}
        	
            if (event.getAction() == MotionEvent.ACTION_UP) {
                x2 = event.getX();
                y2 = event.getY();
                Log.d(TAG, ">>>>y1:" + y1 + "|y2:" + y2);
                // A swipe up (y1 - y2 > 200, for example from 900 to 650) in the day view stores
                // the day and opens the week view. A swipe down of more than 200 px stores the day
                // and restarts MainActivity with an empty dateType and a sideways animation.
                if (y1 -y2 > 200) {
                    //up
                	if("1101".equals(commonShowType)){
                		//切换日周
                		commonShowType = "1102";
                        Log.d(TAG, ">>从天上滑到周："+ commonShowType);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
                        String curDay = sdf.format(calendar.getTime());
                		if(app != null){
                			app.setCalendar(calendar);
                			app.setCurDate(calendar.getTime());
                			app.setCurDateStr(curDay);
                		}
                		
                		Intent mIntent = new Intent(getActivity(), MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("dateType", "1102");
                        mIntent.putExtras(bundle);
                        getActivity().startActivity(mIntent);
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                	}
                    return;
                } else if (y2 - y1 > 200) {
                    //down
                	if("1101".equals(commonShowType)){
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
                        String curDay = sdf.format(calendar.getTime());
                		if(app != null){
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
                        return;
                	}
                    return;
                }

                // Horizontal swipes of more than 50 px are detected, but they only end the
                // handler.
                if (x1 - x2 > 50) {
                    //left
                    return;
                } else if (x2 - x1 > 50) {
                    //right
                    return;
                }
            }           	
      	}
    };
    
	/**
	 * 设置监听
	 */
	public void setListeners() {
		// textview_top is not wired here; findView gives it the date picker listener.
		btn_left.setOnClickListener(clickLister);
		imagebutton_sub.setOnClickListener(clickLister);
		imagebutton_add.setOnClickListener(clickLister);
		tv_week.setOnClickListener(clickLister);
		tv_months.setOnClickListener(clickLister);

		btn_right_share.setOnClickListener(clickLister);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.i(TAG, "requestCode="+requestCode+" resultCode="+resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onResume() {
		Logger.w(TAG, "onResume()-->");
		
		//获取的目标步数
		this.targetSteps = 7000;//默认7000
		// Reads the step goal from shared preferences with the ConfigHelper type code 2. The
		// default of 7000 stays unless the stored value is positive, which keeps the divisor used
		// for the goal percentage above zero.
		int total_step = (Integer)ConfigHelper.getSharePref(getActivity(),"setting", "total_target_steps_key", 2);//计步
		if(total_step > 0){
			this.targetSteps = total_step;
		}
		
		//取日期
        df1 = new SimpleDateFormat("E,MM-dd-yyyy");
        // df2 (MM-dd-yyyy) is only used to compare dates as text in showDayCalendar and isToday;
        // df3 gives the weekday name.
        df2 = new SimpleDateFormat("MM-dd-yyyy");
        df3 = new SimpleDateFormat("EEEE");
		
        Log.d(TAG, "<<==Global App:"+app);
		// The selected day comes from GlobalApp when it has one, so returning from another view
		// keeps the same day; otherwise it is today.
		if(app != null){
			Log.d(TAG, "<<==Global App is not null");
			calendar = app.getCalendar();
			if(calendar == null){
				calendar = Calendar.getInstance();
			}
			
		}else{
			Log.d(TAG, "<<==Global App is null");
			calendar = Calendar.getInstance();
		}
		
		
		title.setText(R.string.sports_title);	
		textview_top.setText(getString(R.string.today));//默认显示当天的日期
        Resources res = getResources(); //resource handle
        Configuration conf = res.getConfiguration();
        String language = conf.locale.getLanguage();
        Log.d(TAG, "--------language:" + language);
        // The bottom label depends on the UI language: English gets an ordinal suffix, Chinese
        // uses year-month-day with CJK unit characters, and other languages use "weekday day month
        // year". showDayCalendar(0) below rewrites this label with the same rules and also covers
        // Japanese.
        if("en".equals(language)){
        	String week = df3.format(calendar.getTime());//获取星期
        	String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar.getTime());//获取月份
        	String day = new SimpleDateFormat("dd").format(calendar.getTime());//获取日
        	String year = new SimpleDateFormat("yyyy").format(calendar.getTime());//获取年
			int days = Integer.parseInt(day);
			// Ordinal suffix from the day of the month: 1, 21 and 31 get "st", 2 and 22 get "nd",
			// 3 and 23 get "rd", and all other days get "th". So "22" becomes "22nd" and "12"
			// falls to the default as "12th".
			switch (days){
				case 1:
				case 21:
				case 31:
					textview_bottom.setText(week + ", " + month + " " + day + "st " + year);
					break;
				case 2:
				case 22:
					textview_bottom.setText(week + ", " + month + " " + day + "nd " + year);
					break;
				case 3:
				case 23:
					textview_bottom.setText(week + ", " + month + " " + day + "rd " + year);
					break;
				default:
					textview_bottom.setText(week + ", " + month + " " + day + "th " + year);
					break;		
			}
        	
        }else if("zh".equals(language)){
        	String month = new SimpleDateFormat("MM").format(calendar.getTime());//获取月份
        	String day = new SimpleDateFormat("dd").format(calendar.getTime());//获取日
        	String year = new SimpleDateFormat("yyyy").format(calendar.getTime());//获取年
        	textview_bottom.setText(year + "年" + month + "月" + day + "日");
        }else{
        	String week = df3.format(calendar.getTime());//获取星期
        	String month = new SimpleDateFormat("MMMM").format(calendar.getTime());//获取月份
        	String day = new SimpleDateFormat("dd").format(calendar.getTime());//获取日
        	String year = new SimpleDateFormat("yyyy").format(calendar.getTime());//获取年
        	textview_bottom.setText(week + " " + day + " " +  month + " " + year);
        }          
        // Adding 0 days applies the date labels and stores the calendar in GlobalApp without
        // moving the day, and only then does the cloud request start.
        showDayCalendar(0);//显示当天的日期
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
		// Pairs with the registerReceiver call in onActivityCreated.
		getActivity().unregisterReceiver(mRecData);		
		super.onDestroy();
	}		

	private DBService2 dbService2;
	/**
	 * Loads the selected day from the local database in the background. It reads the day's totals,
	 * builds the hourly array, reloads the first seven records and then refreshes the totals and
	 * the chart on the UI thread.
	 */
	private class CommonThreadGetDBData extends Thread {
		@Override
		public synchronized void run() {
			Log.d(TAG, ">>进入CommonThreadGetDBData：");
			// A null result zeroes the calories and steps below; the same value, null included, is
			// still passed to DataService.get24HourSportsData2.
			mSportsEveryDate = dbService2.getSportsEveryDate(TabSportsNewStepDayActivity.this.calendar);
			if (mSportsEveryDate != null) {
				dayEner = mSportsEveryDate.date_cal;
				daySteps = mSportsEveryDate.date_steps;
				java.util.Date date = new Date(mSportsEveryDate.date_time_stamp);
				Log.d(TAG, ">>>>>>>>>>>>>>>>22daySteps:" + daySteps + "|dayEner:" + dayEner + "|date:" + CommonUtil.formatDate1(date));
			}else{
				dayEner = 0;
				daySteps = 0;
			}
			dayTime = 0;//默认为0			
			current24HSteps = DataService.get24HourSportsData2(mSportsEveryDate);
			
			//取近7天的数据													
			mAllRecordDataList.clear();
			// The offset is reset to 0 before each load, so the list always holds the first seven
			// records, and the offset then moves on by 7 to point at the next page.
			currentDaySetpsDay = 0;
			mAllRecordDataList.addAll(0, dbService2.getAllRecordDataList2(currentDaySetpsDay, 7));
			Logger.i(TAG, "currentDaySetpsDay="+currentDaySetpsDay+" size="+mAllRecordDataList.size());
			currentDaySetpsDay += 7;
			// If the fragment has already been detached, the UI update is skipped, since
			// runOnUiThread needs the activity.
			if (getActivity() == null) {
			    return;
			}
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					showRealAndGoalData();
					Log.d(TAG, ">>>>>>>>>>>>>>>>>>======commonShowType>"+commonShowType);
					if("1101".equals(commonShowType)){
						initCommonStepDayView(current24HSteps);
					}
				}
			});
		}
	}
	
	private DBService dbService;

	private static final int GET_LOCALDATA_OK = 6998;		

	/**
	 * Reads the selected day's hourly cache from the local database into current24HSteps. re is a
	 * one-element array that the DB call fills as an extra return value.
	 */
	private void getDataFromLocal() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
        String curDay = sdf.format(calendar.getTime());
        String beginTime, endTime;
        beginTime = endTime = curDay;
        List<SportDataCache> mSportDataCaches = new ArrayList<SportDataCache>();
        for (int i = 0; i < 24; i++) {
        	current24HSteps[i] = 0;
        }
        
        // When the returned status is 2000, the cached rows are not used and only the progress
        // dialog is shown; the hourly array stays at zero.
        int re[] = {0};
        mSportDataCaches = dbService.getCacheDataByHours(beginTime, endTime, re);
        if (re[0] == 2000) {
        	showProgressDialog();
        } else {
            Log.d(TAG, "return value: " +  re[0]);
            if (mSportDataCaches != null) {
                daySteps = 0;
                dayEner = 0;
                
                int steps;
                int cal;
                float dis;
                String hours;
                Map<String, Integer> map = new HashMap<String, Integer>();
                for (SportDataCache mSportDataCache: mSportDataCaches) {
                    // Rows are keyed by two-digit hour text, for example hour 7 becomes "07", and
                    // a later row for the same hour replaces an earlier one.
                    steps = mSportDataCache.sportDataSteps;
                    cal = mSportDataCache.sportDataCal;
                    dis = mSportDataCache.sportDataDis;
                    hours = String.format("%02d", mSportDataCache.sportDataHour);
                    
                    map.put(hours + "", steps);
                }

                String key;
                // The keys built here ("00" to "23") match the two-digit format above, so each
                // hour's steps go to the same index and are added to daySteps; hours with no row
                // stay at 0.
                for (int j=0; j<24; j++) {
                	if (j<10) {
                		key = "0" + j;
                	} else {
                		key = j + "";
                	}
                    if (map.containsKey(key)) {
                        daySteps += map.get(key);
                        this.current24HSteps[j] = map.get(key);
                    } else {
                    	current24HSteps[j] = 0;
                    }
                }
            }
        }
	}
	
	
	/**
	 * 显示【日】数据
	 */
    @SuppressWarnings("unused")
    private void initCommonStepDayView(int[] current24StepDataList) {

        // Drawing is skipped until the layout listener has measured the container, because the
        // chart size is derived from that height.
        if (PublicData.mCommonViewHeight == 0 || current24StepDataList == null) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR);
	        
        int sum = 0;
        for (int i = 0; i < current24StepDataList.length; i++) {
        	sum += current24StepDataList[i];
        	Log.d("TabSportsNewStepDay", i+"点："+current24StepDataList[i]);
        }
        
        // When the selected day is today and every hour is 0, the labels are left alone, so a
        // value already shown (for example cur_steps_total written by showRealAndGoalData) is not
        // overwritten with 0. Otherwise the hourly sum becomes daySteps and the goal percentage is
        // recomputed with integer division: 3500 * 100 / 7000 gives 50%.
        if(sum == 0 && isToday()){
        	//今天数据是0
        }else{
        	//实时更新数据到前台
            this.daySteps = sum;
            common_day_tv_left01.setText(this.daySteps + "");//步数
            common_day_tv_right01.setText((this.daySteps *100/targetSteps) + "%");//达成率，daySteps/targetSteps
        }
                    
        // The chart is replaced rather than updated: the old view is removed and a new
        // StepRecordView is added.
        common_show_layout.removeAllViews();
        StepRecordView stepView = new StepRecordView(rootView.getContext());
        stepView.invalidate();
        // The chart width leaves 40 density units free; on a 1080 px screen with density 3 that is
        // 1080 - 120 = 960 px. The height is the measured container height.
        stepView.setLayoutParams(new ViewGroup.LayoutParams((int) (screenWidth - scale * 40), PublicData.mCommonViewHeight));
        stepView.setContentSize((int) (screenWidth - scale * 40), PublicData.mCommonViewHeight);
        // The 60 px top margin matches the divider offset set in getCommonViewHeight.
        stepView.setMarginTop(PublicData.mCommonViewHeight - 60);
        stepView.setSpace((int) (5 * scale));
        stepView.setData(current24StepDataList);//运动数据
        common_show_layout.addView(stepView);
    }
	
    /**
     * 日历上移
     */
	public boolean showDayCalendar(int addDay) {
		//日期操作
		calendar.add(Calendar.DAY_OF_MONTH, addDay);//日期加减 addDay 天
		// 设置日期晚于今天时，不予显示
		if (TimesrUtils.getLocalUnixDate(calendar.getTimeInMillis() / 1000) > TimesrUtils.getLocalUnixDate(System.currentTimeMillis() / 1000)) {
			// On a future day the calendar is moved back by exactly one day, not by addDay, so the
			// previous day is restored only when the step was +1 (the add button). The corrected
			// day is still written to GlobalApp.
			Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
			calendar.add(Calendar.DAY_OF_MONTH, -1);//日期减 1
			 //获取设置日期  
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
	        String curDay = sdf.format(calendar.getTime());
			if(app != null){
				app.setCalendar(calendar);
				app.setCurDate(calendar.getTime());
				app.setCurDateStr(curDay);
			}
			return false;
		} else {	
			//获取当前日期
			String today = df2.format(new Date());
			//获取设置日期
			String curDate = df2.format(calendar.getTime());

	        //获取设置日期  
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
	        String curDay = sdf.format(calendar.getTime());
			if(app != null){
				app.setCalendar(calendar);
				app.setCurDate(calendar.getTime());
				app.setCurDateStr(curDay);
			}
	        
	        String week;
	        String month;
	        String day;
	        String year;
	        
	        Resources res = getResources(); //resource handle
	        Configuration conf = res.getConfiguration();
	        String language = conf.locale.getLanguage();
	        Log.d(TAG, "--------language:" + language);
			// For today the top label shows the "today" string and the bottom label includes the
			// weekday; for other days the top label shows the weekday in upper case and the bottom
			// label leaves it out.
			if(today.equals(curDate)){
				textview_top.setText(getString(R.string.today));//显示今天
			    
				if("en".equals(language)){
			    	week = df3.format(calendar.getTime());//获取星期
			        month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar.getTime());//获取月份
			    	day = new SimpleDateFormat("dd").format(calendar.getTime());//获取日
			        year = new SimpleDateFormat("yyyy").format(calendar.getTime());//获取年
			    	int days = Integer.parseInt(day);
					switch (days){
						case 1:
						case 21:
						case 31:
							textview_bottom.setText(week + ", " + month + " " + day + "st " + year);
							break;
						case 2:
						case 22:
							textview_bottom.setText(week + ", " + month + " " + day + "nd " + year);
							break;
						case 3:
						case 23:
							textview_bottom.setText(week + ", " + month + " " + day + "rd " + year);
							break;
						default:
							textview_bottom.setText(week + ", " + month + " " + day + "th " + year);
							break;		
					}
			    }else if("zh".equals(language)){
			    	month = new SimpleDateFormat("MM").format(calendar.getTime());//获取月份
			    	day = new SimpleDateFormat("dd").format(calendar.getTime());//获取日
			        year = new SimpleDateFormat("yyyy").format(calendar.getTime());//获取年
			    	textview_bottom.setText(year + "年" + month + "月" + day + "日");
			    }else if("ja".equals(language)){
			    	week = df3.format(calendar.getTime());//获取星期
				    month = new SimpleDateFormat("M").format(calendar.getTime());//获取月份
			    	day = new SimpleDateFormat("d").format(calendar.getTime());//获取日
			        year = new SimpleDateFormat("yyyy").format(calendar.getTime());//获取年
			    	textview_bottom.setText(year + "年" + month + "月" + day + "日" + " " + week);
			    }else{
			    	week = df3.format(calendar.getTime());//获取星期
				    month = new SimpleDateFormat("MMMM").format(calendar.getTime());//获取月份
			    	day = new SimpleDateFormat("dd").format(calendar.getTime());//获取日
			        year = new SimpleDateFormat("yyyy").format(calendar.getTime());//获取年
			    	textview_bottom.setText(week + " " + day + " " + month + " " + year);
			    }		
			}else{
				// Same language rules as the "today" case, but without the weekday in the bottom
				// label; the Japanese branch formats the weekday and then discards it.
				textview_top.setText(df3.format(calendar.getTime()).toUpperCase());//显示星期
			    if("en".equals(language)){
			        month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar.getTime());//获取月份
			    	day = new SimpleDateFormat("dd").format(calendar.getTime());//获取日
			        year = new SimpleDateFormat("yyyy").format(calendar.getTime());//获取年
			    	int days = Integer.parseInt(day);
					switch (days){
						case 1:
						case 21:
						case 31:
							textview_bottom.setText(month + " " + day + "st " + year);
							break;
						case 2:
						case 22:
							textview_bottom.setText(month + " " + day + "nd " + year);
							break;
						case 3:
						case 23:
							textview_bottom.setText(month + " " + day + "rd " + year);
							break;
						default:
							textview_bottom.setText(month + " " + day + "th " + year);
							break;		
					}
			    }else if("zh".equals(language)){
			    	month = new SimpleDateFormat("MM").format(calendar.getTime());//获取月份
			    	day = new SimpleDateFormat("dd").format(calendar.getTime());//获取日
			        year = new SimpleDateFormat("yyyy").format(calendar.getTime());//获取年
			    	textview_bottom.setText(year + "年" + month + "月" + day + "日");
			    }else if("ja".equals(language)){
			    	df3.format(calendar.getTime());
				    month = new SimpleDateFormat("M").format(calendar.getTime());//获取月份
			    	day = new SimpleDateFormat("d").format(calendar.getTime());//获取日
			        year = new SimpleDateFormat("yyyy").format(calendar.getTime());//获取年
			    	textview_bottom.setText(year + "年" + month + "月" + day + "日");
			    }else{
				    month = new SimpleDateFormat("MMMM").format(calendar.getTime());//获取月份
			    	day = new SimpleDateFormat("dd").format(calendar.getTime());//获取日
			        year = new SimpleDateFormat("yyyy").format(calendar.getTime());//获取年
			    	textview_bottom.setText(day + " " + month + " " + year);
			    }
			}
		}
		return true;
	}
	
	/**
	 * 显示【日周月】数据
	 */
	public void showRealAndGoalData() {
		// The date type is taken from the last two characters of commonShowType and the activity
		// type from the first two; an empty or too-short code falls back to "01" and "11", the day
		// view for steps.
		String dateType;
		String activityType;
		if("".equals(commonShowType) || commonShowType.length() < 4){
			dateType = "01";
			activityType = "11";
		}else{
			dateType = commonShowType.substring(2, 4);
			activityType = commonShowType.substring(0, 2);			
		}

        //获取模拟步数
        int cur_steps_total = (Integer)ConfigHelper.getSharePref(getActivity(), "setting", "cur_steps_total", 2);
        int cur_calories_total = (Integer)ConfigHelper.getSharePref(getActivity(), "setting", "cur_calories_total", 2); 
        SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd");  
        String str0 = sdf0.format(new Date());
        String str1 = sdf0.format(calendar.getTime());
        Log.i(TAG, "<<===========str0:"+str0+"|str1:"+str1);
        // Only for today, positive stored totals cur_steps_total and cur_calories_total (read with
        // the ConfigHelper type code 2) replace the values loaded for the day.
        if(str0.equals(str1)){
        	//显示模拟的当天数据
            if(cur_steps_total > 0){
            	this.daySteps = cur_steps_total;
            }
        	if(cur_calories_total > 0){
        		this.dayEner = cur_calories_total;
        	}
        }
        
        // For the step activity the view code is set back to "1101", whatever date type was
        // parsed. Date type "01" shows the steps and goal percentage in green, and any other date
        // type shows the goal value instead.
        if("11".equals(activityType)){
        	//计步
        	commonShowType = "1101";
    		common_layout.setVisibility(View.VISIBLE);
	        if("01".equals(dateType) ){
	            common_day_layout.setVisibility(View.VISIBLE);
	            common_weekAndMonth_layout.setVisibility(View.GONE);
	            common_day_tv_left01.setTextColor(Color.parseColor("#18B474"));
	            common_day_tv_left02.setTextColor(Color.parseColor("#18B474"));
	            common_day_tv_right01.setTextColor(Color.parseColor("#18B474"));
	            common_day_tv_right02.setTextColor(Color.parseColor("#18B474"));
	            common_day_tv_left01.setText(this.daySteps + "");//步数
	            
		    	if(getActivity() != null){
		            common_day_tv_left02.setText(getActivity().getString(R.string.bar_title_steps).toLowerCase());
		    	}
	            // Integer division against the positive goal: 7000 steps with a goal of 7000 gives
	            // "100%", and more steps give values above 100.
	            common_day_tv_right01.setText((this.daySteps *100/targetSteps) + "%");//达成率，daySteps/targetSteps
		    	if(getActivity() != null){
		            common_day_tv_right02.setText(getActivity().getString(R.string.sleep_goal).toLowerCase());	
		    	}
	            
	        }else {
	            common_day_layout.setVisibility(View.GONE);
	            common_weekAndMonth_layout.setVisibility(View.VISIBLE);
	            common_weekAndMonth_tv_center02.setText(this.targetSteps + "");//设置目标
		    	if(getActivity() != null){
		            common_weekAndMonth_tv_center03.setText(getActivity().getString(R.string.bar_title_steps));
		    	}
	        }
	        common_show_layout.setVisibility(View.VISIBLE);
	        	
        }
	}
	
	/**
	 * Copied from the service right after the request is made, and read again in mHandler when the
	 * service reports success.
	 */
	public String respondBody = "";
	private CloudDataService cloudDataService;
	
	/**
	 * Requests one calendar day from the cloud, from 00:00:00 to 23:59:59 of the day formatted as
	 * yyyy-MM-dd; the service reports back through mHandler.
	 */
	public void getCloudSportData(Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
        String curDay = sdf.format(calendar.getTime());
        String startTime = curDay + " 00:00:00";
        String endTime = curDay + " 23:59:59";
        
		// A new service is created for each request and stored in cloudDataService, which mHandler
		// reads; a newer request therefore replaces the instance that mHandler reads from.
		cloudDataService = new CloudDataService(getActivity(), mHandler);
		cloudDataService.setData();		
		cloudDataService.getCloudSportData(startTime, endTime,"2");
		respondBody = cloudDataService.respondBody;
		Log.d(TAG, ">>respondBody:" + respondBody);
	}
	
    /**
     * Get Sport Data
     */
    private void getSportData() {
    	// The dialog is opened before the request and closed in mHandler, in any of its cases, or
    	// by the broadcast receiver.
    	showProgressDialog();
    	if(getActivity() != null){
    		getCloudSportData(calendar);//云端获取数据
    	}
    }
    
    /**
     * Closes any earlier dialog first, so repeated calls leave only one on screen; the dialog
     * cannot be dismissed by touching outside it.
     */
    public void showProgressDialog() {
		if(getActivity() != null){
	        String title = getString(R.string.app_name);
			String message = getString(R.string.login_loading);
			closeProgressDialog();
			mProgressDialog = DialogUtil.comProDialog(getActivity(), title, message);
			mProgressDialog.setCanceledOnTouchOutside(false);
			if(getActivity() != null){
				mProgressDialog.show();
			}	    	
    	}
    }
    
    private void parseData(String respondBody) {
    	// The body is parsed only when the key names "result", "message" and "data" all appear in
    	// it as text. A body without them, or with malformed JSON (which is caught), leaves the
    	// previous hourly data and totals unchanged.
    	try {
			if(respondBody.indexOf("\"result\"")!= -1
					&& respondBody.indexOf("\"message\"")!= -1
					&& respondBody.indexOf("\"data\"")!= -1){
				JSONObject jsonObj = new JSONObject(respondBody);
				String result = jsonObj.getString("result");
				if("0".equals(result)){//成功
					JSONArray jsonArray = jsonObj.getJSONArray("data");
					Log.d(TAG, ">>jsonArray Length:" + jsonArray.length());
					
					// On result "0" the hourly array and the step total are rebuilt from the data
					// array; any other result only resets daySteps to 0.
					current24HSteps = new int[24];
                    daySteps = 0;
                    
                    TimeZone tz = TimeZone.getDefault();
                    int rawOffsetHours = tz.getRawOffset() / (60 * 60 * 1000);
                    int offset =  0;
                    
                    Map<String, Integer> map = new HashMap<String, Integer>();
                    if(jsonArray != null && !"".equals(jsonArray) && jsonArray.length() > 0){
                    	int steps = 0;
                    	int cal = 0;
                    	String hours = "";
                    	for(int index = 0; index < jsonArray.length(); index ++) {
                    		JSONObject json = jsonArray.getJSONObject(index);
                    		steps = json.getInt("steps");
                    		cal = json.getInt("cal");
                    		hours = json.getString("hours");
                    		// Only "hours" values of exactly 10 characters are used; their last
                    		// two characters are the hour key. A value ending in "07" goes to key
                    		// "07" and so to index 7. Values of other lengths are skipped.
                    		if(hours.length() == 10 ){
                    			hours = hours.substring(8);
                    			Log.d(TAG, ">>>hours:" + hours);
                    			int h = Integer.parseInt(hours);
                    			int realHour = h + offset;
                    			if(realHour >= 24){
                    				realHour = realHour - 24;
                    			}
            	                // The map key is the two-character hour text. A repeated hour
            	                // replaces the earlier steps, and only keys "00" to "23" are
            	                // picked up by the loop below.
            	                map.put(hours + "", steps);
                    		}
                    	}
                    	
                        String key;
                        // Each hour's steps are added to daySteps and stored in its slot; hours
                        // missing from the response stay 0.
                        for (int j=0; j<24; j++) {
                        	if (j<10) {
                        		key = "0" + j;
                        	} else {
                        		key = j + "";
                        	}
                            if (map.containsKey(key)) {
                                daySteps += map.get(key);
                                this.current24HSteps[j] = map.get(key);
                            } else {
                            	current24HSteps[j] = 0;
                            }
                        }
                    }
				}else{
					daySteps = 0;
				}	
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}		
    }
    
	/**
	 * Receives CloudDataService results. Code 0 means the body is ready: it is parsed, the totals
	 * and chart are refreshed and the dialog is closed. Every other code handled here only logs
	 * the message and closes the dialog.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 0:
				Log.d(TAG, (String) msg.obj);
				respondBody = cloudDataService.respondBody;
				Log.d(TAG, ">>结果：" + respondBody);
				
			    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    String datetimeNow = dateFormat.format(new Date());
				Log.d(TAG, "<<==结束时间：" + datetimeNow);
				
				// parseData must run before the two calls below, because they read the daySteps
				// and current24HSteps it fills.
				parseData(respondBody);
				
				showRealAndGoalData();
				
				initCommonStepDayView(current24HSteps);
								
	            if (mProgressDialog != null) {
	            	if(getActivity() != null){
		                mProgressDialog.dismiss();
	            	}
	            } 				
				break;
			// Unlike most other cases, codes -1, 2, 3 and 4 dismiss the dialog without checking
			// that the activity is still attached.
			case -1:
				Log.d(TAG, (String) msg.obj);
	            if (mProgressDialog != null) {
	                mProgressDialog.dismiss();
	            }
				break;
			case -2:
				Log.d(TAG, (String) msg.obj);
	            if (mProgressDialog != null) {
	            	if(getActivity() != null){
		                mProgressDialog.dismiss();
	            	}
	            }
				break;
			case -3:
				Log.d(TAG, (String) msg.obj);
	            if (mProgressDialog != null) {
	            	if(getActivity() != null){
		                mProgressDialog.dismiss();
	            	}
	            }
				break;
			case -4:
				Log.d(TAG, (String) msg.obj);
	            if (mProgressDialog != null) {
	            	if(getActivity() != null){
		                mProgressDialog.dismiss();
	            	}
	            }
				break;			
			case 1:
				Log.d(TAG, (String) msg.obj);
	            if (mProgressDialog != null) {
	            	if(getActivity() != null){
		                mProgressDialog.dismiss();
	            	}
	            }
				break;
			case 2:
				Log.d(TAG, (String) msg.obj);
	            if (mProgressDialog != null) {
	                mProgressDialog.dismiss();
	            }
				break;
			case 3:
				Log.d(TAG, (String) msg.obj);
	            if (mProgressDialog != null) {
	                mProgressDialog.dismiss();
	            }
				break;
			case 4:
				Log.d(TAG, (String) msg.obj);
	            if (mProgressDialog != null) {
	                mProgressDialog.dismiss();
	            }
				break;
			}
			super.handleMessage(msg);
		}
	};

    /**
     * Compares the selected day with the current date as MM-dd-yyyy text, so the time of day does
     * not matter; returns false when there is no calendar yet.
     */
    private boolean isToday() {
    	if(calendar != null){    		
	    	String today = df2.format(new Date());
			//获取设置日期
			String curDate = df2.format(calendar.getTime());
			Log.d("TabSportsNewDistance", "当前日期："+ today+ ",设置日期："+ curDate);
			
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
	        String curDay = sdf.format(calendar.getTime());
			if(today.equals(curDate)){
				Log.d("TabSportsNewDistance", "当前设置日期是今天");
				return true;
			}
    	}
		return false;
	}
}
