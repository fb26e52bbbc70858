/*
 * Shows one day of heart-rate samples in a chart, with date captions, day-by-day arrows and a date
 * picker. The view is built once in onCreateView through findView, init and setListeners. Each
 * onResume restores the selected day from GlobalApp, rewrites the captions, clears the sample list
 * and asks CloudDataService for that day. The service is given mHandler, and mHandler's success
 * case passes the response body to parseData, which fills the list and resets the chart. The
 * arrows, the date picker and the download broadcast receiver all follow the same path: move
 * `calendar` through showDayCalendar, clear heartRateDataList, then call getCloudHeartRateData.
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
import cn.talrolor.zefit2.mykronoz.UI.HeartRateChartView;
import cn.talrolor.zefit2.mykronoz.application.GlobalApp;
import cn.talrolor.zefit2.mykronoz.model.HeartRateData;
import cn.talrolor.zefit2.mykronoz.service.CloudDataService;
import cn.talrolor.zefit2.mykronoz.service.DownloadSportDataService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its inflated view across onCreateView calls, so view lookups and listener setup run once
 * per fragment instance while onResume refreshes the data each time the page is shown.
 */
public class TabSportsNewHeartRateActivity extends Fragment
{
	private static final String TAG = "TabSportsNewHeartRateA";
	private View rootView;
	private TextView tv_day;
	private TextView tv_week;
	private TextView tv_months;
    private TextView textview_top;
    private TextView textview_bottom;
	
	private TextView title;
	private ImageButton btn_left;
	private ImageButton btn_right_share;
	private ImageButton imagebutton_sub;
	private ImageButton imagebutton_add;

    private RelativeLayout common_day_layout;
    private TextView common_day_tv_left01;
    private TextView common_day_tv_left02;
    private TextView common_day_tv_right01;
    private TextView common_day_tv_right02;

    private LinearLayout common_layout;
    private RelativeLayout common_weekAndMonth_layout;
    private TextView common_weekAndMonth_tv_center01;
    private TextView common_weekAndMonth_tv_center02;
    private TextView common_weekAndMonth_tv_center03;
    private ImageView common_preAndNext_up;
    private ImageView common_preAndNext_up_down;
    private ImageView common_preAndNext_down;

    private LinearLayout heartUnit;
    
	private SimpleDateFormat df2;
	private SimpleDateFormat df3;
	private SimpleDateFormat df1;
    private LinearLayout common_show_layout;
	private ImageView common_show_split01;
	private ImageView common_show_split02;


	private LinearLayout layout_top_title;
    /**
     * Holds the screen density read in init, for example 2.0 on a 2x screen; being public and
     * static, it is shared by every instance and the last one to run init sets it.
     */
    public static float scale = 1;
    private HeartRateChartView heartRateChartView;
    /**
     * Samples for the selected day. parseData appends to this list, so every path that fetches a
     * day clears it first; otherwise the chart would mix samples from two days.
     */
    private List<HeartRateData> heartRateDataList;
    private UIHelper uiHelper;
    private GlobalApp app;
    private float x1 = 0;
    private float x2 = 0;
    private float y1 = 0;
    private float y2 = 0;

	/**
	 * Day, week or month code: init sets "1101" for this day view, and the tab handlers set "1102"
	 * or "1103" just before leaving, passing the same code as dateType.
	 */
	private String commonShowType = "";
	/**
	 * The selected day. onResume restores it from GlobalApp and showDayCalendar moves it, writing
	 * each change back to GlobalApp so MainActivity and later resumes see the same day.
	 */
	private Calendar calendar;

    /**
     * The single loading dialog. showProgressDialog replaces it, and the handler and the broadcast
     * receiver dismiss it.
     */
    private ProgressDialog mProgressDialog = null;
    private CloudDataService cloudDataService;
    /**
     * Last raw response copied from the CloudDataService; the handler's success case rereads it
     * before parsing.
     */
    public String respondBody = "";

    private static final int GET_LOCALDATA_OK = 6998;
    private int screenHeight;
    private int screenWidth;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Registered here and unregistered in onDestroy, so download broadcasts reach this
        // fragment for its whole lifetime, including while it is paused.
        getActivity().registerReceiver(mRecData, DownloadSportDataService.makeGattUpdateIntentFilter());
        super.onActivityCreated(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState)
	{
		// The cast requires the host application object to be a GlobalApp. If no activity is
		// attached yet, app stays null, and later code checks for that before syncing dates.
		if (getActivity() != null)
		{
			app =(GlobalApp)getActivity().getApplication();
		}

		// Reusing rootView means a fragment whose view is requested again keeps its widgets and
		// listeners instead of inflating a fresh layout.
		if (rootView == null)
		{
			rootView = inflater.inflate(R.layout.sports_view_new_step_day,
					container, false);
			uiHelper = new UIHelper(getActivity());
			// Order matters: init and setListeners both use widgets that findView looks up.
			findView();
			init();
			setListeners();
		}
		return rootView;
	}
	
	/**
	 * 控件初始化
	 */
	private void findView()
	{
		title = (TextView) rootView.findViewById(R.id.title);
		btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);
		
		layout_top_title = (LinearLayout) rootView.findViewById(R.id.layout_top_title);
		
		tv_day = (TextView) rootView.findViewById(R.id.tv_day);
		tv_week = (TextView) rootView.findViewById(R.id.tv_week);
		tv_months = (TextView) rootView.findViewById(R.id.tv_months);
		
		// The day, week and month tabs are hidden on this page, though setListeners still attaches
		// handlers to the week and month tabs.
		tv_day.setVisibility(View.GONE);
		tv_week.setVisibility(View.GONE);
		tv_months.setVisibility(View.GONE);
        textview_top = (TextView)rootView.findViewById(R.id.textview_top);
        // Tapping the top date caption opens the date picker handled by dateClick.
        textview_top.setOnClickListener(dateClick);
        textview_bottom = (TextView)rootView.findViewById(R.id.textview_bottom);

		imagebutton_sub = (ImageButton) rootView.findViewById(R.id.imagebutton_sub);
		imagebutton_add = (ImageButton) rootView.findViewById(R.id.imagebutton_add);
		btn_right_share = (ImageButton)rootView.findViewById(R.id.btn_right_share);

        common_layout = (LinearLayout)rootView.findViewById(R.id.common_layout);

        common_day_layout = (RelativeLayout) rootView.findViewById(R.id.common_day_layout);
        common_day_tv_left01 = (TextView)rootView.findViewById(R.id.common_day_tv_left01);
        common_day_tv_left02 = (TextView)rootView.findViewById(R.id.common_day_tv_left02);
        common_day_tv_right01 = (TextView)rootView.findViewById(R.id.common_day_tv_right01);
        common_day_tv_right02 = (TextView)rootView.findViewById(R.id.common_day_tv_right02);
        // Shrinks this caption when its layout text is longer than 8 characters. init later
        // replaces the text with the range string, and the size set here stays.
        if(common_day_tv_right02.getText().toString().length() > 8){
            common_day_tv_right02.setTextSize(16);
        }
        common_weekAndMonth_layout = (RelativeLayout) rootView.findViewById(R.id.common_weekAndMonth_layout);
        common_weekAndMonth_tv_center01 = (TextView)rootView.findViewById(R.id.common_weekAndMonth_tv_center01);
        common_weekAndMonth_tv_center02 = (TextView)rootView.findViewById(R.id.common_weekAndMonth_tv_center02);
        common_weekAndMonth_tv_center03 = (TextView)rootView.findViewById(R.id.common_weekAndMonth_tv_center03);
        common_show_layout = (LinearLayout)rootView.findViewById(R.id.common_show_layout);
        // The summary strip starts hidden, but getCommonViewHeight still registers a listener that
        // reads its measured height once layout runs.
        common_show_layout.setVisibility(View.GONE);
        getCommonViewHeight();
        heartUnit = (LinearLayout)rootView.findViewById(R.id.heartUnit);
        heartUnit.setVisibility(View.VISIBLE);
        common_show_split01 = (ImageView)rootView.findViewById(R.id.common_show_split01);
		common_show_split02 = (ImageView)rootView.findViewById(R.id.common_show_split02);
		common_preAndNext_up = (ImageView)rootView.findViewById(R.id.common_preAndNext_up);
		common_preAndNext_up_down = (ImageView)rootView.findViewById(R.id.common_preAndNext_up_down);
		common_preAndNext_down = (ImageView)rootView.findViewById(R.id.common_preAndNext_down);


        // The list shared by parseData and the chart, created once per view.
        heartRateDataList = new ArrayList<>();
        heartRateChartView = (HeartRateChartView)rootView.findViewById(R.id.heartRateChart);
        heartRateChartView.setVisibility(View.VISIBLE);
        // A static switch on the chart class. It starts false here, and parseData later sets it to
        // false for today and true for any other day.
        HeartRateChartView.isShowWholeDay = false;
        List<HeartRateData> heartRateDatas = new ArrayList<HeartRateData>();
        // An empty list and the current time give the chart a blank first state until the cloud
        // reply arrives. The large left caption is handed over after setData and before init, the
        // same order parseData uses.
        heartRateChartView.setData(heartRateDatas, Calendar.getInstance());
        heartRateChartView.setTextView(common_day_tv_left01);
        heartRateChartView.init();
        common_show_split01.setVisibility(View.GONE);
        common_preAndNext_down.setVisibility(View.GONE);
    }

    /**
     * Builds 50 synthetic samples five minutes apart, going back from now, with the first
     * timestamp 300 seconds before now. Values start at 100, and the step sign flips whenever i is
     * a multiple of 6: i=0 gives 100 and flips j to -1, i=1 gives 99, i=6 gives 94 and flips j
     * back, and i=7 gives 107.
     */
    private List<HeartRateData> makeData(){
        Calendar calendar = Calendar.getInstance();
        long time =calendar.getTimeInMillis()/1000;
        int j = 1;
        List<HeartRateData> heartRateDatas = new ArrayList<HeartRateData>();
        for(int i=0; i<50; i++){
            time -= 5*60;
            heartRateDatas.add(new HeartRateData(time, i*j+100));
            if(i%6==0){
                j = -j;
            }
            Log.i(TAG, "==>>heartRateDatas:" + String.valueOf(heartRateDatas.get(i)));
        }
        return heartRateDatas;
    }


    /**
     * The strip's height is only known after layout, so a one-shot global-layout listener reads
     * it. The listener removes itself first so it runs only for the first pass, stores the height
     * in PublicData, and sets the first divider's top margin to that height minus 60 pixels.
     */
    public void getCommonViewHeight(){
        ViewTreeObserver vto2 = common_show_layout.getViewTreeObserver();
        vto2.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                common_show_layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                PublicData.mCommonViewHeight = common_show_layout.getMeasuredHeight();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) common_show_split01.getLayoutParams();
                // For example, a measured height of 200 gives a top margin of 140.
                lp.setMargins(0, PublicData.mCommonViewHeight - 60, 0, 0);
            }
        });
    }
    
	/**
	 * Variable initialization
	 */
	private void init(){
        commonShowType = "1101";
		title.setText(getString(R.string.set_heart_rate_title));
		title.setVisibility(View.VISIBLE);
		layout_top_title.setVisibility(View.VISIBLE);
		tv_day.setBackgroundResource(R.drawable.top_day_off_pressed);
        textview_top.setVisibility(View.VISIBLE);

        DisplayMetrics dm = new DisplayMetrics();
        // Display and preference setup needs an attached activity; without one, screenWidth,
        // screenHeight and scale keep their defaults.
        if(getActivity() != null) {
            dm = getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
            Log.d(TAG, ">>width:" + screenWidth + "|height:" + screenHeight);
            scale = dm.density;
            common_day_tv_left01.setTextColor(Color.parseColor("#000000"));
            common_day_tv_left01.setTextSize(48);
            common_day_tv_left02.setVisibility(View.GONE);
            // Both bounds are read with 2 as the last getSharePref argument. A returned -1 is
            // replaced by 40 for the lower bound and 180 for the upper, so two such values make
            // the caption read "40-180".
            int prefBLine = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "HEART_RATE_MIN_BPM", 2);
            prefBLine = (-1 == prefBLine) ? 40 : prefBLine;
            int prefTLine = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "HEART_RATE_MAX_BPM", 2);
            prefTLine = (-1 == prefTLine) ? 180 : prefTLine;
            common_day_tv_right01.setText(prefBLine + "-" + prefTLine);
            common_day_tv_right02.setText(getString(R.string.range));
            common_day_tv_right01.setTextColor(Color.parseColor("#e83227"));
            common_day_tv_right02.setTextColor(Color.parseColor("#e83227"));
        }

		// The strip's second divider and all three arrow icons are hidden in the day view.
		common_show_split02.setVisibility(View.GONE);
		common_preAndNext_up_down.setVisibility(View.GONE);
		common_preAndNext_up.setVisibility(View.GONE);
		common_preAndNext_down.setVisibility(View.GONE);

	}
	
	/**
	 * Control binding event
	 */
	public void setListeners(){
		// The back button, both arrows, the share button and the week and month tabs all share
		// clickLister, which branches on the view id.
		btn_left.setOnClickListener(clickLister);
		imagebutton_sub.setOnClickListener(clickLister);
		imagebutton_add.setOnClickListener(clickLister);
		tv_week.setOnClickListener(clickLister);
		tv_months.setOnClickListener(clickLister);
        btn_right_share.setOnClickListener(clickLister);
	}
	
	/***
	 * Top event
	 */
	View.OnClickListener clickLister = new View.OnClickListener(){
		public void onClick(View v){
			switch (v.getId()){

				// Back restarts MainActivity with an empty dateType and closes the current host
				// activity.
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
				// Previous day: the day moves before the fetch, so the request uses the new date.
				// Stepping back from a day no later than today cannot pass the future limit, so
				// showDayCalendar's result is not checked here.
				case R.id.imagebutton_sub:
					heartRateDataList.clear();
					showDayCalendar(-1);
                    showProgressDialog();
                    if(getActivity() != null) {
                        getCloudHeartRateData(calendar);
                    }


					break;
				// Next day: showDayCalendar returns false, and steps back, when the new day would
				// be after today. In that case nothing is fetched and no dialog is shown.
				case R.id.imagebutton_add:
					boolean in = showDayCalendar(1);

					if(in){
                        heartRateDataList.clear();
                        showProgressDialog();
                        if(getActivity() != null) {
                            getCloudHeartRateData(calendar);
                        }
					}
					break;
				// Week tab: the selected day is saved to GlobalApp so MainActivity can read it,
				// then MainActivity is restarted with dateType "1102".
				case R.id.tv_week:
					commonShowType = "1102";
					Log.d(TAG, ">>从天上滑到周：" + commonShowType);

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					String curDay = sdf.format(calendar.getTime());
					
					if(app != null){
						app.setCalendar(calendar);
						app.setCurDate(calendar.getTime());
						app.setCurDateStr(curDay);
					}

					Intent mIntent1 = new Intent(getActivity(), MainActivity.class);
					Bundle bundle1 = new Bundle();
					bundle1.putString("dateType", "1102");
					mIntent1.putExtras(bundle1);
					getActivity().startActivity(mIntent1);
					getActivity().finish();

					// The transition override is called right after startActivity and finish so
					// the slide animation applies to this switch.
					getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
					break;
				// Month tab: unlike the week branch, this one writes nothing to GlobalApp before
				// leaving; the value last saved by showDayCalendar is what remains there.
				case R.id.tv_months:
					commonShowType = "1103";
					Log.d(TAG, ">>从周上滑到月：" + commonShowType);


					Intent mIntent2 = new Intent(getActivity(), MainActivity.class);
					Bundle bundle2 = new Bundle();
					bundle2.putString("dateType", "1103");
					mIntent2.putExtras(bundle2);
					getActivity().startActivity(mIntent2);
					getActivity().finish();

					getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
					break;
			}
		}
	};
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.i(TAG, "requestCode=" + requestCode + " resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume()
    {
        Logger.w(TAG, "onResume()-->");
        // The formatters are rebuilt on each resume with the default locale at that moment, so a
        // language change made while paused shows up in the date captions.
        df1 = new SimpleDateFormat("E,MM-dd-yyyy");
        df2 = new SimpleDateFormat("MM-dd-yyyy");
        df3 = new SimpleDateFormat("EEEE");
        Log.d(TAG, "<<==Global App:" + app);
        // Reading the day from GlobalApp lets a day picked earlier survive leaving and returning;
        // with no app, or no stored calendar, the day falls back to now.
        if(app != null){
            Log.d(TAG, "<<==Global App is not null");
            calendar = app.getCalendar();
            if(null == calendar){
                calendar = Calendar.getInstance();
            }
        }else{
            Log.d(TAG, "<<==Global App is null");
            calendar = Calendar.getInstance();
        }
        // Both captions are first written as if the day were today. showDayCalendar(0) below then
        // rewrites them for the day actually selected.
        title.setText(R.string.set_heart_rate_title);
        textview_top.setText(getString(R.string.today));
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        String language = conf.locale.getLanguage();
        Log.d(TAG, "--------language:" + language);
        // English adds an ordinal suffix to the day of month: 1, 21 and 31 take "st", 2 and 22
        // take "nd", 3 and 23 take "rd", and every other day takes "th". So day 12 gives "12th"
        // and day 22 gives "22nd".
        if("en".equals(language)) {
            String week = df3.format(calendar.getTime());
            String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar.getTime());
            String day = new SimpleDateFormat("dd").format(calendar.getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
            switch (Integer.parseInt(day)) {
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
            String month = new SimpleDateFormat("MM").format(calendar.getTime());
            String day = new SimpleDateFormat("dd").format(calendar.getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
            textview_bottom.setText(year + "年" + month + "月" + day + "日");

        }else {
            String week = df3.format(calendar.getTime());
            String month = new SimpleDateFormat("MMMM").format(calendar.getTime());
            String day = new SimpleDateFormat("dd").format(calendar.getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
            textview_bottom.setText(week + " " + day + " " + month + " " + year);
        }
        // Adding zero days keeps the date but reruns the full caption logic. That covers the
        // weekday caption for a day other than today and the Japanese format, neither of which the
        // code above handles.
        showDayCalendar(0);

        // The fetch runs only while attached, because the service is constructed with the
        // activity.
        if(getActivity() != null) {
            // parseData appends, so a return to the page fetches the day into an empty list.
            heartRateDataList.clear();
            getCloudHeartRateData(calendar);
            // The dialog opens after the request starts. mHandler closes it when the service
            // reports back, or mRecData closes it on a download broadcast.
            showProgressDialog();
        }

        super.onResume();
    }
    
    @Override
    public void onPause()
    {
        Logger.w(TAG, "onPause()-->");
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Pairs with the registration in onActivityCreated, and needs getActivity() to still be
        // non-null at this point.
        getActivity().unregisterReceiver(mRecData);
        super.onDestroy();
    }
    
    
    
    /*********************************************
     * show day date
     *********************************************/
    public boolean showDayCalendar(int addDay){
    	boolean flag = true;

        calendar.add(Calendar.DATE, addDay);
        // Zero-padded yyyyMMdd strings put year, month and day most significant first, so a later
        // day always compares as larger. The comparison therefore ignores the time of day.
        if (new SimpleDateFormat("yyyyMMdd").format(calendar.getTime()).compareTo(new SimpleDateFormat("yyyyMMdd").format(new Date())) > 0) {
        	Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
            // Stepping back one day exactly undoes a +1 move. A larger forward jump would only be
            // reduced by one, so the date picker checks the future limit itself before calling
            // this method.
            calendar.add(Calendar.DATE, -1);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String curDay = sdf.format(calendar.getTime());

			// A refused move is still written to GlobalApp, which keeps GlobalApp in step with
			// calendar.
			if (app != null) {
				app.setCalendar(calendar);
				app.setCurDate(calendar.getTime());
				app.setCurDateStr(curDay);
			}

			flag = false;
        } else {            
        	// df2 compares whole days to decide whether the selected day is today. df2 is set only
        	// in onResume, so this method relies on onResume having run first.
        	String today = df2.format(new Date());
            String curDate = df2.format(calendar.getTime());

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String curDay = sdf.format(calendar.getTime());

			if (app != null) {
				app.setCalendar(calendar);
				app.setCurDate(calendar.getTime());
				app.setCurDateStr(curDay);
			}

			Resources res = getResources();
	        Configuration conf = res.getConfiguration();
	        String language = conf.locale.getLanguage();
	        Log.d(TAG, "--------language:" + language);
	        
            // For today, the top caption shows the today label and the bottom line includes the
            // weekday. For other days, the weekday goes in upper case at the top and is left out
            // of the bottom line.
            if (today.equals(curDate)) {
                textview_top.setText(getString(R.string.today));
                
                if("en".equals(language)) {
                    String week = df3.format(calendar.getTime());
                    String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    
                    switch(Integer.parseInt(day)) {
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

                } else if("zh".equals(language)){
                	String month = new SimpleDateFormat("MM").format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    textview_bottom.setText(year + "年" + month + "月" + day + "日");
                    
                } else if("ja".equals(language)){
                	String week = df3.format(calendar.getTime());
                	String month = new SimpleDateFormat("M").format(calendar.getTime());
                    String day = new SimpleDateFormat("d").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    textview_bottom.setText(year + "年" + month + "月" + day + "日 " + week);
                	
                } else {
                    String week = df3.format(calendar.getTime());
                	
                    String month = new SimpleDateFormat("MMMM").format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    textview_bottom.setText(week + " " + day + " " + month + " " + year);
                }
            } else {
            	// Any day other than today shows its full weekday name in upper case as the top
            	// caption.
            	textview_top.setText(df3.format(calendar.getTime()).toUpperCase());
            
            	if("en".equals(language)) {
                	String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar.getTime());
	                String day = new SimpleDateFormat("dd").format(calendar.getTime());
	                String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
	                
                    switch(Integer.parseInt(day)) {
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
                } else if("zh".equals(language)){
                	String month = new SimpleDateFormat("MM").format(calendar.getTime());
                    String day = new SimpleDateFormat("dd").format(calendar.getTime());
                    String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                    textview_bottom.setText(year + "年" + month + "月" + day + "日");
                } else if("ja".equals(language)){
                	String week = df3.format(calendar.getTime());         	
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
        }
        
        return flag;
    }

    /**
     * Requests one whole day, from 00:00:00 to 23:59:59, for the given calendar. Each call builds
     * a fresh CloudDataService with mHandler, and the handler's case 0 reads the response body
     * from whichever service the most recent call created. The respondBody copied right after the
     * request is whatever that service holds at that moment.
     */
    public void getCloudHeartRateData(Calendar calendar){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String curDay = sdf.format(calendar.getTime());

        // "%20" is a URL-encoded space, so the start becomes the date, a space, and midnight,
        // ready to go into a query string.
        String startTime = curDay + "%2000:00:00";
        String endTime = curDay + "%2023:59:59";
        cloudDataService = new CloudDataService(getActivity(), mHandler);
        cloudDataService.setData();
        cloudDataService.getCloudHeartRateData(startTime, endTime, "2");
        respondBody = cloudDataService.respondBody;
        Log.d(TAG, ">>respondBody:" + respondBody);
    }

    /**
     * Shows the shared loading dialog titled with the app name. An outside touch does not close
     * it, so it stays until the handler or the receiver dismisses it.
     */
    public void showProgressDialog() {
        if(getActivity() != null) {
            String title = getString(R.string.app_name);
            String message = getString(R.string.login_loading);
            // A dialog still open is closed before a new one replaces the reference.
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
            mProgressDialog = DialogUtil.comProDialog(getActivity(), title, message);
            mProgressDialog.setCanceledOnTouchOutside(false);
            if(getActivity() != null) {
                mProgressDialog.show();
            }
        }
    }

    /**
     * Receive the broadcast
     */
    private final BroadcastReceiver mRecData = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context mContext, Intent intent)
        {
            String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);

            if ("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_OK".equals(action))
            {
                if(mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }
                heartRateDataList.clear();
                // Needs calendar to be set, which onResume ensures. This fetch opens no new
                // dialog.
                getCloudHeartRateData(calendar);
            }
            else if ("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_FAIL".equals(action))
            {
                if(mProgressDialog != null && getActivity() != null) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(getActivity(), R.string.download_sportdata_fail, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Opens a date picker seeded with the selected day. A separate Calendar copy supplies the
     * initial fields.
     */
    private View.OnClickListener dateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.textview_top:
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(calendar.getTime());
                    new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Acts only while the picker view is still shown on screen.
                            if (view.isShown()) {

                                SimpleDateFormat s1 = new SimpleDateFormat("yyyyMMdd");
                                s1.setTimeZone(TimeZone.getDefault());
                                Date date1 = null;
                                try {
                                    // DatePicker months are zero-based, hence the +1. Both fields
                                    // are zero-padded to fit yyyyMMdd, so month index 2 and day 5
                                    // end the string in "0305".
                                    date1 = s1.parse(year + String.format("%02d", monthOfYear + 1) + String.format("%02d", dayOfMonth));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                // getLocalUnixDate is applied to the picked date and to now, and
                                // the difference is used as a number of days. A positive value
                                // means the picked day is after today, and it is refused before
                                // calendar moves.
                                int offset = (int) (TimesrUtils.getLocalUnixDate(date1.getTime() / 1000) - TimesrUtils.getLocalUnixDate(System.currentTimeMillis() / 1000));
                                if (offset > 0) {
                                    Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // This second difference is measured from the selected day, so
                                // showDayCalendar lands exactly on the picked day. For example,
                                // selected day 10 and picked day 7 give an offset of -3.
                                offset = (int) (TimesrUtils.getLocalUnixDate(date1.getTime() / 1000) - TimesrUtils.getLocalUnixDate(calendar.getTimeInMillis() / 1000));
                                showDayCalendar(offset);
                                heartRateDataList.clear();
                                getCloudHeartRateData(calendar);
                            }
                        }
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
                    break;
            }
        }
    };

    /**
     * Handles the service's outcome by msg.what. Every listed code logs msg.obj, so each one
     * expects a String there, and then closes the dialog. Only code 0 also reads the response and
     * parses it into the chart.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -4:
                    Log.d(TAG, (String) msg.obj);
                    if(mProgressDialog != null && getActivity() != null) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case -3:
                    Log.d(TAG, (String) msg.obj);
                    if(mProgressDialog != null && getActivity() != null) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case -2:
                    Log.d(TAG, (String) msg.obj);
                    if (mProgressDialog != null && getActivity() != null) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case -1:
                    Log.d(TAG, (String) msg.obj);
                    if(mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case 0:
                    Log.d(TAG, (String) msg.obj);
                    // getCloudHeartRateData replaces cloudDataService on each call, so this reads
                    // the body from the most recent request.
                    respondBody = cloudDataService.respondBody;
                    Log.d(TAG, ">>结果：" + respondBody);
                    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
                    Date curDate = new Date(System.currentTimeMillis());
                    String   endTime = formatter.format(curDate);
                    Log.d(TAG, "<<==结束时间："+ endTime);
                    // Parsing happens before the dialog closes, so the chart is filled before the
                    // loading dialog goes away.
                    parseData(respondBody);

                    if(mProgressDialog != null && getActivity() != null) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case 1:
                    Log.d(TAG, (String)msg.obj);
                    if(mProgressDialog != null && getActivity() != null) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case 2:
                    Log.d(TAG, (String)msg.obj);
                    if(mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case 3:
                    Log.d(TAG, (String)msg.obj);
                    if(mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case 4:
                    Log.d(TAG, (String)msg.obj);
                    if(mProgressDialog != null)
                    {
                        mProgressDialog.dismiss();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Accepts only a body containing the "result", "message" and "data" keys with result "0". Each
     * data entry adds one sample: heartAvg as the value, startTime as epoch seconds. The chart is
     * then reset with the whole list. A malformed entry or time stops the loop, leaves the samples
     * added so far in the list, and skips the chart update.
     */
    private void parseData(String respondBody){
        try {
            // This substring check skips JSON parsing for bodies that cannot hold the expected
            // keys; it matches the quoted names anywhere in the text.
            if(respondBody.indexOf("\"result\"") != -1 && respondBody.indexOf("\"message\"") != -1 && respondBody.indexOf("\"data\"") != -1) {
                JSONObject jsonObj = new JSONObject(respondBody);
                String result = jsonObj.getString("result");
                if("0".equals(result)) {
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    Log.d(TAG, ">>jsonArray Length:" + jsonArray.length());
                    TimeZone tz = TimeZone.getDefault();
                    int timeZone = tz.getRawOffset() / 3600000;
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    if(jsonArray != null && !"".equals(jsonArray) && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            int heartMin = json.getInt("heartMin");
                            int heartMax = json.getInt("heartMax");
                            int heartAvg = json.getInt("heartAvg");
                            String start = json.getString("startTime");
                            String end = json.getString("endTime");
                            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
                            // startTime is parsed in the device's default time zone, so "08:30:00"
                            // becomes the epoch second of 08:30 local time on that day.
                            java.util.Date date = formatter.parse(start);
                            HeartRateData heartRateData = new HeartRateData();
                            // Only heartAvg and startTime reach the chart. heartMin, heartMax and
                            // endTime are still read with getInt and getString, so a missing one
                            // throws and ends the loop.
                            heartRateData.heartRate_value = heartAvg;
                            heartRateData.heartRate_time_stamp = date.getTime()/1000;
                            Log.e(TAG, "aaaa:" + heartRateData.heartRate_time_stamp);
                            heartRateDataList.add(heartRateData);
                        }
                    }
                    Log.e(TAG, "----------a");
                    Calendar currentCalendar = Calendar.getInstance();
                    // Year, month and date are compared field by field: isShowWholeDay becomes
                    // false for today and true for any other day.
                    if(calendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)
                            && calendar.get(Calendar.MONTH)==currentCalendar.get(Calendar.MONTH)
                            && calendar.get(Calendar.DATE)==currentCalendar.get(Calendar.DATE)){
                        HeartRateChartView.isShowWholeDay = false;
                    } else {
                        HeartRateChartView.isShowWholeDay =true;
                    }
                    // Same order as in findView: setData, then setTextView, then init.
                    heartRateChartView.setData(heartRateDataList, calendar);
                    heartRateChartView.setTextView(common_day_tv_left01);
                    heartRateChartView.init();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
