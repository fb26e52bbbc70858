/*
 * Shows one day of sleep data in a support Fragment and moves between days and other sleep views.
 * onResume reads the sleep target and the shared calendar from GlobalApp. It then calls
 * showDayCalendar to check and label the day, and getSleepData to open a progress dialog and ask
 * CloudDataService for that day's time window. When mHandler receives message 0, parseData turns
 * the JSON response into mMapOneDaySleepTime plus bed and wake times. updateInfo then derives the
 * totals and goal percentage and calls initSleepView to draw the chart. Day buttons, the date
 * picker and a download-complete broadcast all repeat this load. View switches and vertical swipes
 * store the calendar in GlobalApp and relaunch MainActivity with a dateType code.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.Logger;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.UI.NewSleepPop;
import cn.talrolor.zefit2.mykronoz.UI.SleepRecordView;
import cn.talrolor.zefit2.mykronoz.application.GlobalApp;
import cn.talrolor.zefit2.mykronoz.model.AllRecordData;
import cn.talrolor.zefit2.mykronoz.model.SleepData;
import cn.talrolor.zefit2.mykronoz.model.SleepTime;
import cn.talrolor.zefit2.mykronoz.model.SportsEveryDate;
import cn.talrolor.zefit2.mykronoz.service.CloudDataService;
import cn.talrolor.zefit2.mykronoz.service.DBService;
import cn.talrolor.zefit2.mykronoz.service.DBService2;
import cn.talrolor.zefit2.mykronoz.service.DataService;
import cn.talrolor.zefit2.mykronoz.service.DownloadSleepDataService;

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
 * Day summary of the sleep tab, hosted by MainActivity. getActivity() is cast to MainActivity to
 * forward touches, and MainActivity is relaunched for every switch to another view.
 */
public class TabSportsNewSleepDayActivity extends Fragment {
	
	/**
	 * Message code that parseData posts to mHandler when the response text lacks any of the
	 * result, message or data keys.
	 */
	private static final int HIDDEN_DIALOG = 999;
	private static String TAG = "TabSportsNewSleepDayActivity";
	private View rootView;
	private TextView title, textview_top, textview_bottom;
	private ImageButton imagebutton_sub, imagebutton_add , btn_left , btn_share;
	private TextView textview_slept_hours, textview_slept_mins, textview_sleep_goal;
	private TextView tv_day_light , tv_day_deep , tv_day_awake; 
	private Button btn_sleep_report ;
	private Button  btn_sleep_set;
	private TextView tv_day,  tv_week , tv_months;
	/**
	 * Public and static, so the density last read by init is shared by every instance;
	 * initSleepView multiplies it by 40 and 378 to size the chart in pixels.
	 */
	public static float scale = 1.0F;// 密度
	private LinearLayout sleepLayout,  sleeptime_layout , layout_top_title;
	private ImageView common_preAndNext_up , common_preAndNext_up_down , common_preAndNext_down;
	private TextView tv_sleep_bedTime , tv_sleep_wakeuptime ;
	

	/**
	 * df2 (MM-dd-yyyy) compares the shown day with today as strings, df3 (EEEE) gives the weekday
	 * name for the top label and the Japanese date, and df1 is only built in init.
	 */
	private SimpleDateFormat df1, df2, df3;
	
	private int currentDaySetpsDay = 0; // 当天步数
	
	
	private int screenWidth, screenHeight;
	private GlobalApp app;
	
	/**
	 * Rebuilt by parseData from each cloud response as a flat list of SleepData points, in
	 * response order.
	 */
	private List<SleepData> mDatas = null;
	private List<AllRecordData> mAllRecordDataList = new LinkedList<AllRecordData>();
    
	private DBService dbService;
	private DBService2 dbService2;
	
	/**
	 * Sleep segments for the day on screen; null means no data, and initSleepView then hides the
	 * bed and wake time row. showDayCalendar and parseData clear it at the start of each date
	 * change and each parse.
	 */
	private Map<String, List<SleepTime>> mMapOneDaySleepTime;
	private SportsEveryDate mSportsEveryDate;

	private int light_sleep_hours = 0;
	private int light_sleep_mins = 0;
	private int deep_sleep_hours = 0;
	private int deep_sleep_mins = 0;
	private int awake_times = 0;
	private int awake_hours = 0;
	private int awake_mins = 0;
	private int sleep_hours = 0;
	private int sleep_mins = 0; 
	private int total_bed_hours = 0; // 躺在床上的总时间
	private int total_bed_mins = 0; 
	/**
	 * Both values are raw startTime values from the response. initSleepView formats them with a
	 * GMT calendar, so the shown hour and minute are the UTC clock time of the stored value.
	 */
	private long sleep_startbed_Time = 0;// 上床时间
	private long sleep_wakeup_time = 0; // 起床时间
	
	private int slept_hours;
	private int slept_mins;
	/**
	 * Rounded percentage of the target that was slept; it is not capped, so long nights give
	 * values over 100.
	 */
	private int slept_goal;
	/**
	 * Target in hours; onResume sets it from the total_target_sleep_key preference and falls back
	 * to 8 when the stored value is not positive.
	 */
	private int targetSleep; //目标睡眠
		
	/**
	 * Day on screen. onResume takes it from GlobalApp when one is stored, else uses now;
	 * showDayCalendar moves it and writes it back to GlobalApp so the week, month and detail views
	 * open on the same date.
	 */
	private Calendar calendar;
	
	/**
	 * View code that is also sent to MainActivity as dateType: 4401 is this day summary (set in
	 * init), 440101 the day detail, 4402 the week and 4403 the month.
	 */
	private String commonShowType = "";
	private String reqUrl = "";
	private String reqParams = "";
	
	private String showTime = "";
	private ProgressDialog mProgressDialog = null;
	private CloudDataService cloudDataService;
	/**
	 * Read from CloudDataService right after the request call and again when message 0 arrives;
	 * only the copy read in mHandler is parsed.
	 */
	public String respondBody = "";
	
	private NewSleepPop newSleepPop;

	// 滑动手势的起止坐标
	private float x1, x2, y1, y2;
	
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
        // Paired with unregisterReceiver in onDestroy, so download broadcasts reach this fragment
        // while it exists, even after its view is rebuilt.
        getActivity().registerReceiver(mRecData, DownloadSleepDataService.makeGattUpdateIntentFilter()); 
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * rootView is cached, so findView, init and setListeners run only on the first call and later
	 * calls reuse the same widgets. The touch listener is added on every call and removed in
	 * onDestroyView, which keeps one registration per live view.
	 */
	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  
			Bundle savedInstanceState) {  
		
		// app stays null without an activity; every later write of the date to GlobalApp checks
		// for null first.
		if(getActivity() != null)
			app = (GlobalApp) getActivity().getApplication();
		   
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.sleeps_view_new_day, container, false);
			StartSleepActivity.isInSleepMode = false;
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
	
	// 广播接收器
	private final BroadcastReceiver mRecData = new BroadcastReceiver() {

		// A download-complete broadcast closes the dialog and loads the day again from the cloud.
		// A failure broadcast closes it and shows a toast. Any other action is only logged.
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);	

			if ("cn.appscomm.pedometer.service.DOWNLOADSLEEP_DATA_OK".equals(action)) {				
				if(mProgressDialog != null && getActivity() != null)
					mProgressDialog.dismiss();
				//同步成功就显示数据				
				getSleepData();
			} else if ("cn.appscomm.pedometer.service.DOWNLOADSLEEP_DATA_FAIL"
					.equals(action)) { // 同步数据失败
				if(mProgressDialog != null && getActivity() != null)
					mProgressDialog.dismiss();
				Toast.makeText(getActivity(), R.string.download_sportdata_fail, Toast.LENGTH_LONG).show();
			}
		}
	};

	private void printTime() {
	}
	 
    /**
     * Reads cached sleep points for the shown day and the day before from the local database and
     * groups them into pieces by day. It keeps only the pieces whose first segment ends on the
     * shown day and merges them into mMapOneDaySleepTime, which stays null if none match.
     */
    private void getDataFromLocal()
    {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	Calendar c = Calendar.getInstance();
		c.setTime(calendar.getTime());
		
    	//毫秒转换为秒
    	long t11 = c.getTimeInMillis()/1000L;
    	String endDate = sdf.format(c.getTime());
    	// Two-day window: endDate is the shown day and startDate the day before, both as
    	// yyyy-MM-dd strings, so a night that began the previous evening is included.
    	c.add(Calendar.DATE, -1); // 将日期值取前一天
    	String startDate = sdf.format(c.getTime());
    	
    	Log.d(TAG,"get local data region" + startDate + "  ,"+ endDate);
    	SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
    	
    	// One-element array used as an out parameter, in which the database call stores a status
    	// in re[0]. A value of 2000 only opens the progress dialog; any other value goes on to
    	// grouping.
    	int[] re = new int[1] ;

    	List<SleepData> list1 = dbService.getSleepCacheDataList(startDate, endDate,re);

    	Log.d(TAG , "list1总数：" + list1.size() );
    	for(int i = 0; i < list1.size() ; i++)
    	{
    		Log.d(TAG , "list1:" + i + "=" + list1.get(i));
    	}
    	if (re[0] == 2000)
    	{
    		showProgressDialog();
    	}else
    	{
    		Log.d(TAG,"return value: "+re[0] );
    		
    		for (SleepData ss1:list1){
    			 Log.d(TAG,"get time from db   time :" + sdf1.format(new Date(ss1.sleep_time_stamp)) + " type: " + ss1.sleep_type);
    			
    		}
    		List<HashMap<String, List<SleepTime>>> listDayResult = DataService.getOneDaySleepTimeListByDate2(list1);
    		
    		if (listDayResult != null){
    			Log.d(TAG, "listDay size :" + listDayResult.size());
    		}
    		mMapOneDaySleepTime = null;
    		if (listDayResult == null)
    		{
    			Log.d(TAG,"GetDayResult is Null");
    		}else
    		{
	    		for (HashMap<String, List<SleepTime>> li : listDayResult)
	    		{
	    			if (li.get("datetime")!= null)
	    			{
		    			// endTime is in milliseconds, so it is divided by 1000 before isSameDay
		    			// compares it with t11 in seconds.
		    			long time = li.get("datetime").get(0).endTime ;
		    			
		    			if (CommonUtil.isSameDay(t11, time/1000))
		    			{
		    				if(mMapOneDaySleepTime == null)
		    					mMapOneDaySleepTime = new HashMap<String, List<SleepTime>>();
		    				CommonUtil.myAddPieceSleepData(mMapOneDaySleepTime , li);
		    				Log.d(TAG," In same day : UTC" + time/1000 + ",local" + t11 );
		    			}else
		    			{
		    				Log.d(TAG,"Not in same day : UTC" + time/1000 + ",local" + t11);
		    			}
	    			}
	    		}
    		}
    	}
    }
    
    /**
     * The dialog is opened before the request and closed by mHandler or mRecData. Without an
     * activity, neither a dialog nor a request is made.
     */
    private void getSleepData(){
		showProgressDialog();
		if(getActivity() != null) {
				getCloudSleepData(calendar);
		}
	}
    
	/**
	 * Must run before init and setListeners, which use these fields. textview_top gets its
	 * date-picker listener here rather than in setListeners.
	 */
	private  void findView() {
		title = (TextView) rootView.findViewById(R.id.title);
		
		//header include标签管理
		btn_left = (ImageButton)rootView.findViewById(R.id.btn_left);  
		btn_share = (ImageButton)rootView.findViewById(R.id.btn_right_share);
		layout_top_title = (LinearLayout)rootView.findViewById(R.id.layout_top_title);
		
		// 中间标题部分管理
		tv_day = (TextView) rootView.findViewById(R.id.tv_day);
		tv_week = (TextView) rootView.findViewById(R.id.tv_week);
		tv_months = (TextView) rootView.findViewById(R.id.tv_months);
		
		//底部部分管理
		btn_sleep_report = (Button) rootView.findViewById(R.id.btn_sleep_report);
		btn_sleep_set = (Button) rootView.findViewById(R.id.btn_sleep_set);
		
		textview_top = (TextView) rootView.findViewById(R.id.textview_top);
		textview_top.setOnClickListener(dateClick);
		
		textview_bottom = (TextView) rootView.findViewById(R.id.textview_bottom);
		imagebutton_sub = (ImageButton) rootView.findViewById(R.id.imagebutton_sub);
		imagebutton_add = (ImageButton) rootView.findViewById(R.id.imagebutton_add);
		
		 
		common_preAndNext_up = (ImageView) rootView.findViewById(R.id.common_preAndNext_up);
		common_preAndNext_up_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_up_down);
		common_preAndNext_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_down);
		
		sleepLayout = (LinearLayout) rootView.findViewById(R.id.sleep_layout);
		
		textview_slept_hours = (TextView) rootView.findViewById(R.id.textview_slept_hours);
		textview_slept_mins = (TextView) rootView.findViewById(R.id.textview_slept_mins);
		textview_sleep_goal = (TextView) rootView.findViewById(R.id.textview_sleep_goal);
		
		tv_day_light = (TextView) rootView.findViewById(R.id.tv_day_light);
		tv_day_deep = (TextView) rootView.findViewById(R.id.tv_day_deep);
		tv_day_awake = (TextView) rootView.findViewById(R.id.tv_day_awake);
		tv_sleep_wakeuptime = (TextView) rootView.findViewById(R.id.sleep_wakeuptime);
		tv_sleep_bedTime = (TextView) rootView.findViewById(R.id.sleep_bedtime);
		
		sleeptime_layout = (LinearLayout) rootView.findViewById(R.id.sleeptime2_layout);
		// The bed and wake time row starts hidden; initSleepView shows it only when a day has
		// segments.
		sleeptime_layout.setVisibility(View.INVISIBLE);
		
	}

	/**
	 * Uses views found by findView. It marks the day tab, sets commonShowType to 4401, reads the
	 * screen width and density used to size the chart, and creates both database services.
	 */
	private void init() {
		//初始化界面默认加载时间
		title.setVisibility(View.GONE);
		layout_top_title.setVisibility(View.VISIBLE);
		tv_day.setBackgroundResource(R.drawable.top_day_off_pressed);
		textview_top.setVisibility(View.VISIBLE);
		commonShowType = "4401"; // 默认显示天
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		Log.d(TAG, ">>width:" + screenWidth + "|height:" + screenHeight);
		// 得到密度
		scale = dm.density;
		
		df1 = new SimpleDateFormat("E,MM-dd-yyyy");
		df2 = new SimpleDateFormat("MM-dd-yyyy");
		df3 = new SimpleDateFormat("EEEE");
		
		// 上一日,下一日按钮隐藏
		common_preAndNext_up_down.setVisibility(View.GONE);
		common_preAndNext_up.setVisibility(View.GONE);
		common_preAndNext_down.setVisibility(View.GONE);

		dbService = new DBService(getActivity());
		dbService2 = new DBService2(getActivity());
	}
 
	/**
	 * tv_day gets no listener, so tapping the current day tab does nothing.
	 */
	public void setListeners() {
		btn_left.setOnClickListener(clickLister);
		btn_share.setOnClickListener(clickLister);
		
		imagebutton_sub.setOnClickListener(clickLister);
		imagebutton_add.setOnClickListener(clickLister);
		btn_sleep_report.setOnClickListener(clickLister);
		btn_sleep_set.setOnClickListener(clickLister);
		
		tv_week.setOnClickListener(clickLister);
		tv_months.setOnClickListener(clickLister);
	}

	/**
	 * Each view switch (back, report, week, month) starts a new MainActivity with a dateType extra
	 * and finishes the current activity. Report and week first store the calendar in GlobalApp;
	 * month and back do not.
	 */
	View.OnClickListener clickLister = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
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
					CommonUtil.showShareView(getActivity());
					break;
				// The result is not checked here; showDayCalendar refuses only days after today.
				case R.id.imagebutton_sub: {
					showDayCalendar(-1);
					// 获取数据
					getSleepData();
					break;
				}
				// showDayCalendar returns false and steps back a day when the next day is after
				// today, so no fetch is made for a future date.
				case R.id.imagebutton_add:
					if(showDayCalendar(+1)) {
						// 获取数据
						getSleepData();
					}
					break;
				case R.id.btn_sleep_report:
					  	commonShowType = "440101"; //详细
						Log.d(TAG, ">>睡眠从天详细切换显示到睡眠天汇总：" + commonShowType);
						
						SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd");
						String curDay = dff.format(calendar.getTime());
						
						if (app != null) {
							app.setCalendar(calendar);
							app.setCurDate(calendar.getTime());
							app.setCurDateStr(curDay);
						}

						Intent mIntent0 = new Intent(getActivity(), MainActivity.class);
						Bundle bundle0 = new Bundle();
						bundle0.putString("dateType", "440101");
						mIntent0.putExtras(bundle0);
						getActivity().startActivity(mIntent0);
						getActivity().finish();
						getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
					break;
				case R.id.btn_sleep_set:
					setSleep(v);
					break;
				case R.id.tv_week:
					  	commonShowType = "4402";
						Log.d(TAG, ">>睡眠从天详细切换显示到睡眠周：" + commonShowType);
						
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
						String curDayy = df.format(calendar.getTime());
						
						if (app != null) {
							app.setCalendar(calendar);
							app.setCurDate(calendar.getTime());
							app.setCurDateStr(curDayy);
						}

						Intent mIntent1 = new Intent(getActivity(), MainActivity.class);
						Bundle bundle1 = new Bundle();
						bundle1.putString("dateType", "4402");
						mIntent1.putExtras(bundle1);
						getActivity().startActivity(mIntent1);
						getActivity().finish();
						getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
					break;
				case R.id.tv_months:
					commonShowType = "4403";
					Log.d(TAG, ">>睡眠从天详细切换显示到睡眠月：" + commonShowType);
					
					Intent mIntent2 = new Intent(getActivity(), MainActivity.class);
					Bundle bundle2 = new Bundle();
					bundle2.putString("dateType", "4403");
					mIntent2.putExtras(bundle2);
					getActivity().startActivity(mIntent2);
					getActivity().finish();
					getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
					break;
			}
		}

	};
	
    /**
     * MainActivity forwards its touch events here. A vertical move of more than 200 pixels is
     * tested before horizontal moves, so a diagonal swipe counts as vertical. For example, down at
     * y=900 and up at y=600 gives 300, which opens the day detail (440101). A downward move opens
     * MainActivity with an empty dateType. Both act only while commonShowType is 4401. Horizontal
     * moves over 50 pixels are recognised but do nothing.
     */
    private MainActivity.MyTouchListener mTouchListener = new MainActivity.MyTouchListener() {
		@Override
		public void onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
			}
			// 在 ACTION_DOWN 取起点，在 ACTION_UP 取终点，两者之差即为滑动位移
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				x1 = event.getX(); 
				y1 = event.getY();
			}
			
			if(event.getAction() == MotionEvent.ACTION_UP){
				x2 = event.getX();
				y2 = event.getY();
				
				Log.d(TAG, ">>>>y1:" + y1 + "|y2:" + y2);
				
				//上下比较
				if (y1-y2 > 200) {
					if("4401".equals(commonShowType)) {
						commonShowType = "440101";
						Log.d(TAG, ">>睡眠从天汇总上滑显示到睡眠天的详细：" + commonShowType);
						
						SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd");
						String curDay = dff.format(calendar.getTime());
						
						if (app != null) {
							app.setCalendar(calendar);
							app.setCurDate(calendar.getTime());
							app.setCurDateStr(curDay);
						}
	
						Intent mIntent = new Intent(getActivity(), MainActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("dateType", "440101");
						mIntent.putExtras(bundle);
						getActivity().startActivity(mIntent);
						getActivity().finish();
						getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
					}
				} else if (y2-y1 > 200) {
					if("4401".equals(commonShowType)) {
						SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd");
						String curDay = dff.format(calendar.getTime());
						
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
				//左右比较
				else if ((x1 - x2) > 50) { // 左滑
				} else if ((x2 - x1) > 50) { // 右滑
				}
				
				
			} 
			
		}

	};
	
	/** 标题文本框的点击事件 */
	private View.OnClickListener dateClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.textview_top:
				Calendar cal = Calendar.getInstance();
				cal.setTime(calendar.getTime());
				new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// Only acts while the picker view is still displayed.
						if (view.isShown()) {
							Date date1 = null;
							SimpleDateFormat s1 = new SimpleDateFormat("yyyyMMdd");
							s1.setTimeZone(TimeZone.getDefault());
							try {
								// DatePicker months start at 0, so 1 is added and month and day
								// are zero-padded; month 2 and day 5 give a string ending in 0305.
								date1 = s1.parse(year+String.format("%02d",(month+1))+String.format("%02d", day));
							} catch (ParseException e) {
								e.printStackTrace();
							}
							
							// A positive difference means the picked day is after today, so it is
							// refused with a toast and the shown day stays the same.
							int offset1 = (int) (TimesrUtils.getLocalUnixDate(date1.getTime()/1000) - TimesrUtils.getLocalUnixDate(System.currentTimeMillis() / 1000));  
							
							if(offset1 > 0) {
								Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
							} else {
								// Difference between the picked day and the shown day, passed to
								// showDayCalendar as a day step; for example, picking three days
								// before the shown day gives -3.
								int offset = (int) (TimesrUtils.getLocalUnixDate(date1.getTime()/1000) - TimesrUtils.getLocalUnixDate(calendar.getTimeInMillis() / 1000));  
								
								showDayCalendar(offset);
								getSleepData();
							}
						}
						
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
				break;
			}
		}
		
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs on every return to the fragment. It reloads the target and the date from GlobalApp,
	 * sets the labels, then lets showDayCalendar(0) check the date against today and relabel it
	 * before the cloud load starts.
	 */
	@Override
	public void onResume() {
		Logger.w(TAG, "onResume()-->");
		
		targetSleep = 8;
		// The preference is cast to int; a value of 0 or less keeps the default of 8 hours.
		int shpSleep = (int) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_sleep_key", 2);
    	if(shpSleep > 0) {
    		targetSleep = shpSleep;
    	} 
		
		Log.d(TAG, "<<==Global App:" + app);
		
		if(app != null) {
			Log.d(TAG, "<<==Global App is not null");
			calendar = app.getCalendar();
			if(calendar == null) {
				calendar = Calendar.getInstance();
			}
		} else {
			Log.d(TAG, "<<==Global App is null");
			calendar = Calendar.getInstance();
		}
		
        title.setText(R.string.sports_title);
        textview_top.setText(getString(R.string.today));
        
        Resources res = getResources();
		Configuration conf = res.getConfiguration();
		String language = conf.locale.getLanguage(); //获得当前语言
		Log.d(TAG ,"--------language:" + language);
		
		// English adds an ordinal suffix: 1, 21 and 31 get st, 2 and 22 get nd, 3 and 23 get rd,
		// and every other day, including 11, 12 and 13, gets th.
		if("en".equals(language)) {
			String week = new SimpleDateFormat("EEEE").format(calendar.getTime());
			String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar.getTime());
			String day = new SimpleDateFormat("dd").format(calendar.getTime());
			String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
			
			// parseInt turns the zero-padded day into a number for the switch, but the label keeps
			// the padded text, so day 5 shows as 05th.
			switch (Integer.parseInt(day)) {
				case 1: case 21: case 31:
					textview_bottom.setText(week + ", " + month + " " + day + "st " + year);
					break;
				case 2: case 22:
					textview_bottom.setText(week + ", " + month + " " + day + "nd " + year);
					break;
				case 3: case 23:
					textview_bottom.setText(week + ", " + month + " " + day + "rd " + year);
					break;
				default:
					textview_bottom.setText(week + ", " + month + " " + day + "th " + year);
					break;
			}
			
			// The segment captions are set only here, upper-cased for English; showDayCalendar
			// does not touch them.
			tv_day_light.setText(getString(R.string.light_sleep).toUpperCase());
			tv_day_deep.setText(getString(R.string.deep_sleep).toUpperCase());
			tv_day_awake.setText(getString(R.string.awake_times).toUpperCase());
			
		} else if("zh".equals(language)) {
			String month = new SimpleDateFormat("MM").format(calendar.getTime());
			String day = new SimpleDateFormat("dd").format(calendar.getTime());
			String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
			textview_bottom.setText(year + "年" + month + "月" + day + "日");
			tv_day_light.setText(getString(R.string.light_sleep));
			tv_day_deep.setText(getString(R.string.deep_sleep));
			tv_day_awake.setText(getString(R.string.awake_times));
		} else {
			String week = new SimpleDateFormat("EEEE").format(calendar.getTime());
			String month = new SimpleDateFormat("MMMM").format(calendar.getTime());
			String day = new SimpleDateFormat("dd").format(calendar.getTime());
			String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
			textview_bottom.setText(week + " " + day + " " + month + " " + year);
			tv_day_light.setText(getString(R.string.light_sleep));
			tv_day_deep.setText(getString(R.string.deep_sleep));
			tv_day_awake.setText(getString(R.string.awake_times));
		}
		
        showDayCalendar(0); // 加载数据
        	getSleepData();
		
		super.onResume();
	}

	@Override
	public void onPause() {
		Logger.w(TAG, "onPause()-->");
		super.onPause();
	}

	@Override
	public void onDestroy() {	
		//反注册receiver
		getActivity().unregisterReceiver(mRecData); 
		super.onDestroy();
	}
	
	/**
	 * Draws the datas argument, but whether the row is shown depends on the field
	 * mMapOneDaySleepTime; both callers pass that same field.
	 */
	private void initSleepView(Map<String, List<SleepTime>> datas) {
		
		sleepLayout.removeAllViews();
		
		if (mMapOneDaySleepTime == null) {

			sleeptime_layout.setVisibility(View.INVISIBLE);
		} else {
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			cal.setTimeInMillis(sleep_startbed_Time);
			// Hours and minutes under 10 get a leading zero, so 7:05 shows as 07:05.
			tv_sleep_bedTime.setText((cal.get(Calendar.HOUR_OF_DAY)<10?"0"+cal.get(Calendar.HOUR_OF_DAY): cal.get(Calendar.HOUR_OF_DAY)) + ":" 
					 + (cal.get(Calendar.MINUTE)<10?"0"+cal.get(Calendar.MINUTE): cal.get(Calendar.MINUTE)));
			
			cal.setTimeInMillis(sleep_wakeup_time);
			tv_sleep_wakeuptime.setText((cal.get(Calendar.HOUR_OF_DAY )<10?"0"+cal.get(Calendar.HOUR_OF_DAY): cal.get(Calendar.HOUR_OF_DAY))
					+ ":" + (cal.get(Calendar.MINUTE )<10?"0"+cal.get(Calendar.MINUTE ): cal.get(Calendar.MINUTE)));
			
			sleeptime_layout.setVisibility(View.VISIBLE);
			
			SleepRecordView view = new SleepRecordView(rootView.getContext());
			// Chart size is the screen width minus 40 density units by 378 density units; at
			// density 2 on a 1080-pixel-wide screen this is 1000 by 756 pixels.
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) (screenWidth - scale * 40), (int) (scale * 378)); 
			view.setLayoutParams(layoutParams); 
			
			view.setContentSize((int) (screenWidth - scale * 40), (int) (scale * 378));
			//调用数据重绘图
			view.setData(datas);
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			sleepLayout.addView(view);
		}
	}
	
	/**
	 * 日历逻辑
	 */
	public boolean showDayCalendar(int addDay) {  
		mMapOneDaySleepTime = null;
		calendar.add(Calendar.DATE, addDay);

		boolean result = false;
		// A day is refused only when its date is after today's date, so today stays allowed.
		if(TimesrUtils.getLocalUnixDate(calendar.getTimeInMillis() / 1000) > TimesrUtils.getLocalUnixDate(System.currentTimeMillis() / 1000)) {
			
			Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
			calendar.add(Calendar.DATE, -1); // 将日期值取前一天
			
			SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd");
			String curDay = dff.format(calendar.getTime());
			
			if (app != null) {
				app.setCalendar(calendar);
				app.setCurDate(calendar.getTime());
				app.setCurDateStr(curDay);
			}
			
			result = false;
			return result;
		}

		// Both dates are formatted with df2, so they match whenever they fall on the same calendar
		// day, whatever the time of day.
		String today = df2.format(new Date());
		String curDate = df2.format(calendar.getTime());

		// 保存切换后的Date和DateStr
		SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd");
		String curDay = dff.format(calendar.getTime());
		
		if (app != null) {
			app.setCalendar(calendar);
			app.setCurDate(calendar.getTime());
			app.setCurDateStr(curDay);
		}
		
		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		String language = conf.locale.getLanguage(); //获得当前语言
		Log.d(TAG ,"--------language:" + language);
		
		// Today shows the word today on top and the weekday in the bottom line; other days show
		// the upper-cased weekday on top and only the date below.
		if (today.equals(curDate)) { // 日历中的时间是否为今日
            	textview_top.setText(getString(R.string.today));
			
			if("en".equals(language)) {
				String week = new SimpleDateFormat("EEEE").format(calendar.getTime());
				String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar.getTime());
				String day = new SimpleDateFormat("dd").format(calendar.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				
				switch (Integer.parseInt(day)) {
					case 1: case 21: case 31:
						textview_bottom.setText(week + ", " + month + " " + day + "st " + year);
						break;
					case 2: case 22:
						textview_bottom.setText(week + ", " + month + " " + day + "nd " + year);
						break;
					case 3: case 23:
						textview_bottom.setText(week + ", " + month + " " + day + "rd " + year);
						break;
					default:
						textview_bottom.setText(week + ", " + month + " " + day + "th " + year);
						break;
				}
				
			} else if("zh".equals(language)) {
				String month = new SimpleDateFormat("MM").format(calendar.getTime());
				String day = new SimpleDateFormat("dd").format(calendar.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(year + "年" + month + "月" + day + "日");
				
			} else if("ja".equals(language)) {
				String week = df3.format(calendar.getTime());
				String month = new SimpleDateFormat("M").format(calendar.getTime());
				String day = new SimpleDateFormat("d").format(calendar.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(year + "年" + month + "月" + day + "日 " + week);
				
			} else {
				String week = new SimpleDateFormat("EEEE").format(calendar.getTime());
				String month = new SimpleDateFormat("MMMM").format(calendar.getTime());
				String day = new SimpleDateFormat("dd").format(calendar.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(week + " " + day + " " + month + " " + year);
				
			}
		} else { // 不是今日
			textview_top.setText(df3.format(calendar.getTime()).toUpperCase());
			if("en".equals(language)) {
				String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar.getTime());
				String day = new SimpleDateFormat("dd").format(calendar.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				
				switch (Integer.parseInt(day)) {
					case 1: case 21: case 31:
						textview_bottom.setText(month + " " + day + "st " + year);
						break;
					case 2: case 22:
						textview_bottom.setText(month + " " + day + "nd " + year);
						break;
					case 3: case 23:
						textview_bottom.setText(month + " " + day + "rd " + year);
						break;
					default:
						textview_bottom.setText(month + " " + day + "th " + year);
						break;
				}
				
				
			} else if("zh".equals(language)) {
				String month = new SimpleDateFormat("MM").format(calendar.getTime());
				String day = new SimpleDateFormat("dd").format(calendar.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(year + "年" + month + "月" + day + "日");
				
			} else if("ja".equals(language)) {
				df3.format(calendar.getTime());
				String month = new SimpleDateFormat("M").format(calendar.getTime());
				String day = new SimpleDateFormat("d").format(calendar.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(year + "年" + month + "月" + day + "日");
				
			} else {
				String month = new SimpleDateFormat("MMMM").format(calendar.getTime());
				String day = new SimpleDateFormat("dd").format(calendar.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(day + " " + month + " " + year);
				
			}
		}
		
		result = true;
		return result;
 
	}

	
	public void showRealAndGoalData() {

		if("".equals(commonShowType) || commonShowType.length() < 4) {
			
		} else {
			
			commonShowType.substring(2, 4);
			commonShowType.substring(0, 2);
		}
		
	}
	
	/**
	 * Builds the request window for the shown day. getTimesMorning gives the day's start in
	 * seconds, which is turned into milliseconds with the zone's raw offset added. endTime is
	 * 86400 seconds later. At a raw offset of +8 hours, both ends move by 28,800,000 ms. The raw
	 * offset leaves out daylight saving. The response arrives later through mHandler.
	 */
	public void getCloudSleepData(Calendar calendar) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.format(calendar.getTime());
		
		TimeZone tz = TimeZone.getDefault();
		int offset = tz.getRawOffset();
		
		Calendar c = Calendar.getInstance();
		c.setTime(calendar.getTime());
		long startTime = TimesrUtils.getTimesMorning(c)*1000L + offset;
		long endTime = (TimesrUtils.getTimesMorning(c) + 86400)*1000L + offset;
		
		cloudDataService = new CloudDataService(getActivity(), mHandler);
		cloudDataService.setData();
		cloudDataService.getCloudSleepRecordData(startTime,endTime);
		respondBody = cloudDataService.respondBody;
		Log.d(TAG, ">>respondBody:" + respondBody);
	}


	/**
	 * Receives CloudDataService results. Message 0 means the response is ready: it is parsed,
	 * counted and drawn, then the dialog closes. Codes -4 to -1 and 1 to 4 only log msg.obj and
	 * close the dialog. Every listed case casts msg.obj to String.
	 */
	public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
            case -4:
                Log.d(TAG, (String)msg.obj);
                if(mProgressDialog != null && getActivity() != null)
					mProgressDialog.dismiss();
                break;
            case -3:
                Log.d(TAG, (String)msg.obj);
                if(mProgressDialog != null && getActivity() != null)
					mProgressDialog.dismiss();
                break;
            case -2:
                Log.d(TAG, (String)msg.obj);
                if(mProgressDialog != null && getActivity() != null)
					mProgressDialog.dismiss();
                break;
            case -1:
                Log.d(TAG, (String)msg.obj);
                if(mProgressDialog != null && getActivity() != null)
					mProgressDialog.dismiss();
                break;
            case 0:
                Log.d(TAG, (String)msg.obj);
        		respondBody = cloudDataService.respondBody;
        		Log.d(TAG, ">>结果：" + respondBody);
        		parseData(respondBody);// 解析数据
        		showRealAndGoalData();
        		updateInfo();//更新界面信息
                if(mProgressDialog != null && getActivity() != null)
					mProgressDialog.dismiss();
                break;
            case 1:
                Log.d(TAG, (String)msg.obj);
                if(mProgressDialog != null && getActivity() != null)
					mProgressDialog.dismiss();
                break;
            case 2:
                Log.d(TAG, (String)msg.obj);
                if(mProgressDialog != null && getActivity() != null)
					mProgressDialog.dismiss();
                break;
            case 3:
                Log.d(TAG, (String)msg.obj);
                if(mProgressDialog != null && getActivity() != null)
					mProgressDialog.dismiss();
                break;
            case 4:
                Log.d(TAG, (String)msg.obj);
                if(mProgressDialog != null && getActivity() != null)
					mProgressDialog.dismiss();
                break;
            default:
                break;
            }
        	super.handleMessage(msg);
        }
    };
    
    //显示进度条
    public void showProgressDialog() {
    	if(getActivity() != null) {
    		String title = getString(R.string.app_name);
    		String message = getString(R.string.login_loading);
    		
    		if (mProgressDialog != null)
    			mProgressDialog.dismiss();
    		mProgressDialog = DialogUtil.comProDialog(getActivity(), title, message);
    		if(getActivity() != null)
    			mProgressDialog.show();
    	}
    }
	
	
	 // 解析数据
	   	private void parseData(String respondBody) {
	   		try {
		   		mMapOneDaySleepTime = null;
		   		// A plain text search for the three quoted keys, done before any JSON parsing.
		   		if(respondBody.indexOf("\"result\"") == -1 || respondBody.indexOf("\"message\"") == -1 || respondBody.indexOf("\"data\"") == -1) {
		   			Log.d(TAG, "==>>HIDDEN_DIALOG!");
		   			mHandler.obtainMessage(HIDDEN_DIALOG, "HIDDEN_DIALOG").sendToTarget();
		   		} else {

		   	        JSONObject jsonObj = new JSONObject(respondBody);
		   	        String result = jsonObj.getString("result");//返回的状态码
		   	        if("0".equals(result)) {
		   	        	
		   	        	JSONArray jsonArray = jsonObj.getJSONArray("data");
		   	        	Log.d(TAG, ">>jsonArray Length:" + jsonArray.length());
		   	        	
		   	        	Log.d(TAG, "sleep respondBodydata : " + respondBody);
		   	        	
		   	        	// A new list on every successful parse, so points from the previous day
		   	        	// never mix in.
		   	        	mDatas = new ArrayList<SleepData>();
		   	        	if (jsonArray != null && !"".equals(jsonArray) && jsonArray.length() > 0) {
		   	        		
		   	        		for(int i=0; i<jsonArray.length(); i++) {
		   	        			JSONObject json = jsonArray.getJSONObject(i);
			   	        		JSONArray jsonArray2 = json.getJSONArray("details");
			   	        		if (jsonArray2 != null && !"".equals(jsonArray2) && jsonArray2.length() > 0) {
			   	        			for(int j=0; j<jsonArray2.length(); j++) {

			   	        				JSONObject json2 = jsonArray2.getJSONObject(j);
			   	        				
										int id = json2.getInt("id");
			   	        				int sleep_type = json2.getInt("status");
			   	        				long sleep_time_stamp = json2.getLong("startTime");
			   	        				// 睡眠时间
			   	        				if(i == 0 && j == 0) {
			   	        					sleep_startbed_Time = sleep_time_stamp;
			   	        				} else if(j == jsonArray2.length()-1) {
			   	        					sleep_wakeup_time = sleep_time_stamp;
			   	        				}

										SleepData mData = new SleepData(id, sleep_type, sleep_time_stamp);
										Logger.i(TAG, "getSleepDataList->mData=" + mData);

										mDatas.add(mData);
			   	        			}
			   	        		}
		   	        		}

			   	        	// Only reached when data has items; an empty data array leaves the map
			   	        	// null.
			   	        	mMapOneDaySleepTime = DataService.getOneDaySleepTimeList2(mDatas);
		   	        	}
		   	        	
		   	        }
		   		}
	   		} catch (JSONException e) {
	   			e.printStackTrace();
	   		}
	   	}
	   	
	// 更新信息
	   	public void updateInfo() {
	   		
	   		long totalLightSleep = DataService.totalLightSleep(mMapOneDaySleepTime);
			long totalDeepSleep = DataService.totalDeepSleep(mMapOneDaySleepTime);
			long intLightSleep = totalLightSleep / 1000;
			long intDeepSleep = totalDeepSleep / 1000;
			Log.d(TAG, "-----------3222:" + intLightSleep + "|" + intDeepSleep);
			// 总共睡眠时间小时
			slept_hours = (int) (intLightSleep + intDeepSleep) / 3600;
			// 总共睡眠时间分钟
			slept_mins = (int) (intLightSleep + intDeepSleep) / 60 % 60;

			// 醒来的时间
			long totalAwakeDayTime = DataService.totalAwakeTime(mMapOneDaySleepTime);
			long intAwakeDayTime = totalAwakeDayTime / 1000;
			// 醒来的次数
			awake_times = DataService.awakeTimes(mMapOneDaySleepTime);

			// 睡眠目标（小时），无自定义目标时使用默认值
			int int_item = 8;
			try {
				// The read is wrapped in try, so any failure falls back to 8 hours; values below 1
				// also become 8.
				int_item = (int) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_sleep_key", 2);
			} catch (Exception e) {
				int_item = 8;
				e.printStackTrace();
			}

			if(int_item < 1) {
				int_item = 8;
			}

			// Slept minutes times 100 divided by the target in minutes, then rounded. With 19200 s
			// and an 8-hour target: 19200 * 100 / 60 = 32000, 32000 / 480 = 66.67, giving 67%.
			slept_goal = (int) Math.rint(((intLightSleep + intDeepSleep) * 100f / 60) / (int_item * 60));

			// 浅睡眠时间小时
			light_sleep_hours = (int) (intLightSleep) / 3600;
			// 浅睡眠时间分钟
			light_sleep_mins = (int) (intLightSleep) / 60 % 60;
			// 深度睡眠时间小时
			deep_sleep_hours = (int) (intDeepSleep) / 3600;
			// 深度睡眠时间分钟
			deep_sleep_mins = (int) (intDeepSleep) / 60 % 60;

			// 醒来的时间小时
			awake_hours = (int) intAwakeDayTime / 3600;
			// 醒来的时间分钟
			awake_mins = (int) (intAwakeDayTime) / 60 % 60;

			// 总共花在床上的时间的小时
			total_bed_hours = (int)(intLightSleep+intDeepSleep+intAwakeDayTime)/3600;
			// 总共花在床上的时间的分钟
			total_bed_mins = (int)(intLightSleep+intDeepSleep+intAwakeDayTime)/60%60;

			// Drawn before the labels are written, using the same map the totals came from.
			initSleepView(mMapOneDaySleepTime);

			textview_slept_hours.setText("" + slept_hours);
			textview_slept_mins.setText("" + slept_mins);
			textview_sleep_goal.setText(slept_goal + "%");
	   	}
	   	
	   	/**
		 * 显示睡眠设置弹窗
		 * 
		 * @param view 触发弹窗的视图
		 */
		public void setSleep(View view) {
			// 弹窗已存在时先关闭
			if (newSleepPop != null) {
				newSleepPop.dismiss();
				newSleepPop = null;
			}

			if (newSleepPop == null) {
				// 初始化睡眠设置弹窗
				newSleepPop = new NewSleepPop(getActivity(), new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// 弹窗菜单项的点击处理
						switch (arg0.getId()) {
						case R.id.sleepWheelStart:
							System.out.println(">>>11");
							// While a sync is running, the alert is shown and the popup stays
							// open.
							if(PublicData.isSynningSportData) {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle(R.string.tips);
								builder.setMessage(R.string.setting_failed);
								builder.setPositiveButton(getString(android.R.string.ok),
										null);
								builder.show();
								return;
							}
							// 检查蓝牙
							BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
							BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
							// No adapter means the device has no Bluetooth; the popup stays open.
							if (mBluetoothAdapter == null) {
								Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported,Toast.LENGTH_SHORT).show();
								return;
							}

							if (!mBluetoothAdapter.isEnabled()) {
								// 发送开启蓝牙请求
								Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
								// Started with startActivity, so no result returns here and the
								// popup stays open after the request.
								startActivity(enableBtIntent);
								return;
							}
							// 判断是否绑定或存在设备
							PublicData.BindingPedometer = PublicData
									.isBindingPedometer(getActivity(), 1);
							if (PublicData.BindingPedometer) {
								// 跳转到设置的睡眠界面
								Intent mIntent = new Intent(getActivity(), StartSleepActivity.class);
								getActivity().startActivity(mIntent);
								getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
							}
							newSleepPop.dismiss();
							break;
						case R.id.sleepWheelAdd:
							System.out.println(">>>22");
							Intent mIntent1 = new Intent(getActivity(), MainActivity.class);
							Bundle bundle1 = new Bundle();
							bundle1.putString("dateType", "4404");
							mIntent1.putExtras(bundle1);
							getActivity().startActivity(mIntent1);
							getActivity().finish();
							getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
							newSleepPop.dismiss();
							break;
						case R.id.sleepWheelCancel:
							System.out.println(">>>33");
							newSleepPop.dismiss();
							break;
						default:
							newSleepPop.dismiss();
							break;
						}
					}
				});
			}
			// 显示出来
			newSleepPop.showAtLocation((View) getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	   	
	/**
	 * Computes the same totals as updateInfo, but from the local database on its own thread. It
	 * writes the fragment fields from that thread and posts the view updates to the UI thread.
	 */
	private class CommonThreadGetDBData extends Thread {
 
		public CommonThreadGetDBData(){
			
		}
		
		@Override
		public synchronized void run() {
			
			Log.d(TAG, ">>进入CommonThreadGetDBData：");
			
				// Reads points for the day in calendar as it is when the thread runs.
				List<SleepData> mSleepDataList = dbService.getSleepDataList(calendar);
				mMapOneDaySleepTime = DataService.getOneDaySleepTimeListlocal(mSleepDataList);
				
				long totalLightSleep = DataService.totalLightSleep(mMapOneDaySleepTime);
				long totalDeepSleep = DataService.totalDeepSleep(mMapOneDaySleepTime);
				long intLightSleep = totalLightSleep / 1000;
				long intDeepSleep = totalDeepSleep / 1000;
				// 总共睡眠时间小时
				slept_hours = (int) (intLightSleep + intDeepSleep) / 3600;
				// 总共睡眠时间分钟
				slept_mins = (int) (intLightSleep + intDeepSleep) / 60 % 60;

				// 醒来的时间
				long totalAwakeDayTime = DataService.totalAwakeTime(mMapOneDaySleepTime);
				long intAwakeDayTime = totalAwakeDayTime / 1000;
				// 醒来的次数
				awake_times = DataService.awakeTimes(mMapOneDaySleepTime);

				// 睡眠目标
				int int_item = (int) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_sleep_key", 2);

				if (int_item < 1)
					int_item = 8;

				slept_goal = (int) Math.rint(((intLightSleep + intDeepSleep) * 100f / 60) / (int_item * 60));

				// 浅睡眠时间小时
				light_sleep_hours = (int) (intLightSleep) / 3600;
				// 浅睡眠时间分钟
				light_sleep_mins = (int) (intLightSleep) / 60 % 60;
				// 深度睡眠时间小时
				deep_sleep_hours = (int) (intDeepSleep) / 3600;
				// 深度睡眠时间分钟
				deep_sleep_mins = (int) (intDeepSleep) / 60 % 60;

				// 醒来的时间小时
				awake_hours = (int) intAwakeDayTime / 3600;
				// 醒来的时间分钟
				awake_mins = (int) (intAwakeDayTime) / 60 % 60;

				// 总共花在床上的时间的小时
				total_bed_hours = (int)(intLightSleep+intDeepSleep+intAwakeDayTime)/3600;
				// 总共花在床上的时间的分钟
				total_bed_mins = (int)(intLightSleep+intDeepSleep+intAwakeDayTime)/60%60;
				
				

				// If the fragment has lost its activity by now, the computed values stay in the
				// fields and no view is updated.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showRealAndGoalData();
							Log.d(TAG, ">>>>>>>>>>>>>>>>>>======commonShowType>" + commonShowType);
							if ("4401".equals(commonShowType)) {
							}
							
							initSleepView(mMapOneDaySleepTime);
							
							textview_slept_hours.setText("" + slept_hours);// 睡眠时间统计（小时）
							textview_slept_mins.setText("" + slept_mins);// 睡眠时间统计（分钟）
							textview_sleep_goal.setText(slept_goal + "%");// 睡眠百分比
						}
					});
				}
		}
		 
	}
}
