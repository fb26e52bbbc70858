/*
 * Shows one week of sleep totals as a seven-bar chart inside a fragment of MainActivity, with a
 * date-range label in the system language and moves to other weeks and to the day and month pages.
 * onResume reads the sleep goal, fixes the week from the calendar cursor and calls getSleepData,
 * which opens a progress dialog and asks CloudDataService for weekly totals with mHandler as the
 * callback. Case 0 of mHandler parses respondBody into mDatas (Monday to Sunday) and draws the
 * chart through initAllSleepView. The cursor calendar and firstDayOfWeek are shared by the arrows,
 * the date picker, swipes and the fetch, and the chart height is cached in the static
 * PublicData.mCommonViewHeight. Drawing waits until both that height and mDatas exist, and leaving
 * the page restarts MainActivity with a dateType extra and finishes the current activity.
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
import cn.talrolor.zefit2.mykronoz.UI.AllSleepRecordView;
import cn.talrolor.zefit2.mykronoz.application.GlobalApp;
import cn.talrolor.zefit2.mykronoz.model.AllSleepRecordData;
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
 * Lifecycle order matters: onCreateView builds the views once and registers the touch listener,
 * onActivityCreated registers the download receiver, and onResume sets the goal and the week and
 * then fetches. onDestroyView and onDestroy undo the two registrations.
 */
public class TabSportsNewSleepWeekActivity extends Fragment {

	private static final String TAG = "TabSportsNewSleepWeekActivity";
	private GlobalApp app;
	private ImageButton btn_left;
	private ImageButton btn_right_share;
	private ImageButton btn_right_set_sleep;
	private LinearLayout layout_top_title;
	private TextView tv_day;
	private TextView tv_week;
	private TextView tv_months;
	private TextView textview_top;
	private TextView textview_bottom;
	private ImageButton imagebutton_sub;
	private ImageButton imagebutton_add;
	private TextView title;
	private LinearLayout common_layout;
	private RelativeLayout common_day_layout;
	private TextView common_day_tv_left01;
	private TextView common_day_tv_left02;
	private TextView common_day_tv_right01;
	private TextView common_day_tv_right02;
	private RelativeLayout common_weekAndMonth_layout;
	private TextView common_weekAndMonth_tv_center01;
	private TextView common_weekAndMonth_tv_center02;
	private TextView common_weekAndMonth_tv_center03;
	private LinearLayout common_show_layout;
	private ImageView common_show_split01;
	private ImageView common_show_split02;
	private ImageView common_preAndNext_up;
	private ImageView common_preAndNext_up_down;
	private ImageView common_preAndNext_down;
	
	//查询云端数据的数组集合
	private List<AllSleepRecordData> mDatas;
	
	private UIHelper uiHelper;
	/**
	 * Cursor date for the shown week. The arrows move it by 7 days, the date picker sets it and a
	 * downward swipe resets it to now. Only its week matters, since every reader passes it through
	 * CommonUtil.getFirstDayOfWeek.
	 */
	private Calendar calendar;
	private DBService dbService;
	private CloudDataService cloudDataService;
	/**
	 * Daily sleep goal in hours, shown in the summary box and passed to the chart as its standard
	 * line; onResume resets it to 8 before reading the stored value.
	 */
	private int targetSleep;
	
	private DBService2 dbService2;
	/**
	 * Start of the week used by the label and by both fetch paths. onResume, an accepted
	 * showWeekCalendar move or the date picker must set it before any fetch reads it.
	 */
	private Date firstDayOfWeek;

	private SportsEveryDate mSportsEveryDate;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Display density, static so every instance shares it. init overwrites it, and
	 * initAllSleepView multiplies dp sizes by it.
	 */
	public static float scale = 1.0f;
	
	//view pager 父布局
	private View rootView;
	 
	//异步线程获得数据库的数据集合
	private List<AllSleepRecordData> mAllSleepRecordDataList = new LinkedList<AllSleepRecordData>();
	
	/**
	 * Offset of the next batch the background loader asks dbService for; it grows by 7 after each
	 * batch.
	 */
	private int currentDaySleepsDay = 0; //初始化时日期
	
	/**
	 * The dateType this page stands for. init sets "4402", and the swipe handler acts only while
	 * the field still holds that value, so after one navigation further swipes do nothing.
	 */
	private String commonShowType = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The application and the calendar are refreshed on every call, even when the cached view
		// tree is reused below.
		if(getActivity() != null) {
			app = (GlobalApp) getActivity().getApplication();
			calendar = Calendar.getInstance();
		}
		// rootView outlives onDestroyView, so inflating, finding views, init and listener wiring
		// happen only on the first call; later calls return the same tree.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.sports_view_new_step_day, container, false);
			
			calendar = Calendar.getInstance();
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

	/**
	 * Looks up every view in the shared layout; init and setListeners use these references, so
	 * this must run first.
	 */
	private void findView() {
		title = (TextView) rootView.findViewById(R.id.title);
		btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);
		btn_right_share = (ImageButton)rootView.findViewById(R.id.btn_right_share);
		btn_right_set_sleep = (ImageButton) rootView.findViewById(R.id.btn_right_set_sleep);
		
		layout_top_title = (LinearLayout) rootView.findViewById(R.id.layout_top_title);
		tv_day = (TextView) rootView.findViewById(R.id.tv_day);
		tv_week = (TextView) rootView.findViewById(R.id.tv_week);
		tv_months = (TextView) rootView.findViewById(R.id.tv_months);
		
		textview_top = (TextView) rootView.findViewById(R.id.textview_top);
		textview_top.setOnClickListener(dateClick);
		textview_bottom = (TextView) rootView.findViewById(R.id.textview_bottom);
		imagebutton_sub = (ImageButton) rootView.findViewById(R.id.imagebutton_sub);
		imagebutton_add = (ImageButton) rootView.findViewById(R.id.imagebutton_add);
		common_layout = (LinearLayout) rootView.findViewById(R.id.common_layout);
		common_day_layout = (RelativeLayout) rootView.findViewById(R.id.common_day_layout);
		common_day_tv_left01 = (TextView) rootView.findViewById(R.id.common_day_tv_left01);
		common_day_tv_left02 = (TextView) rootView.findViewById(R.id.common_day_tv_left02);
		common_day_tv_right01 = (TextView) rootView.findViewById(R.id.common_day_tv_right01);
		common_day_tv_right02 = (TextView) rootView.findViewById(R.id.common_day_tv_right02);
		common_weekAndMonth_layout = (RelativeLayout) rootView.findViewById(R.id.common_weekAndMonth_layout);
		common_weekAndMonth_tv_center01 = (TextView) rootView.findViewById(R.id.common_weekAndMonth_tv_center01);
		common_weekAndMonth_tv_center02 = (TextView) rootView.findViewById(R.id.common_weekAndMonth_tv_center02);
		common_weekAndMonth_tv_center03 = (TextView) rootView.findViewById(R.id.common_weekAndMonth_tv_center03);
		// A center label longer than 15 characters is shrunk to text size 15 so it fits the
		// summary box.
		if(common_weekAndMonth_tv_center01.getText().length() > 15){
			common_weekAndMonth_tv_center01.setTextSize(15);
		}
		common_show_layout = (LinearLayout) rootView.findViewById(R.id.common_show_layout);
		// Called before layout so that its listener catches the first layout pass of
		// common_show_layout.
		getCommonViewHeight();
		common_show_split01 = (ImageView) rootView.findViewById(R.id.common_show_split01);
		common_show_split02 = (ImageView) rootView.findViewById(R.id.common_show_split02);
		common_preAndNext_up = (ImageView) rootView.findViewById(R.id.common_preAndNext_up);
		common_preAndNext_up_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_up_down);
		common_preAndNext_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_down);
		// When an earlier page already measured the chart area, the split line goes at once to 60
		// px above that height; otherwise the layout listener places it.
		if(PublicData.mCommonViewHeight != 0){
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) common_show_split02.getLayoutParams();
			lp.setMargins(0, PublicData.mCommonViewHeight-60, 0, 0);
		}
	}
	
	/**
	 * 获得common_show_layoutView 的高度
	 */
	public void getCommonViewHeight(){
		// The measurement runs only while the static height is still 0. The listener removes
		// itself in its first callback so later layouts do not repeat it.
		if(PublicData.mCommonViewHeight == 0){
			ViewTreeObserver vto = common_show_layout.getViewTreeObserver();  
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  
				@Override  
				public void onGlobalLayout() {  
					common_show_layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);  
					PublicData.mCommonViewHeight = common_show_layout.getMeasuredHeight();
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) common_show_split02.getLayoutParams();
					lp.setMargins(0, PublicData.mCommonViewHeight-60, 0, 0);
					// Redraws with whatever data has arrived. If the fetch has not finished,
					// mDatas is null, nothing is drawn and mHandler draws later.
					initAllSleepView(mDatas);
				} 
			});    
		}
	}

	/**
	 * Sets up week mode and reads the display size and density that initAllSleepView uses.
	 */
	private void init() {
		title.setVisibility(View.GONE);
		btn_right_set_sleep.setVisibility(View.GONE);
		layout_top_title.setVisibility(View.VISIBLE);
		tv_week.setBackgroundResource(R.drawable.top_week_off_pressed);
		textview_top.setVisibility(View.VISIBLE);
		commonShowType = "4402";
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		Log.d(TAG, ">>width:"+screenWidth+"|height:"+screenHeight);
		scale = dm.density;//设置变量为最新密度
		// Week mode shows only the second split line and the week/month summary box; the day box
		// and every up/down hint are hidden.
		common_show_split01.setVisibility(View.GONE);
		common_show_split02.setVisibility(View.VISIBLE);
		common_day_layout.setVisibility(View.GONE);
		common_weekAndMonth_layout.setVisibility(View.VISIBLE);
		common_preAndNext_up_down.setVisibility(View.GONE);
		common_preAndNext_up.setVisibility(View.GONE);
		common_preAndNext_down.setVisibility(View.GONE);

		mSportsEveryDate = new SportsEveryDate();
		dbService = new DBService(getActivity());
		dbService2 = new DBService2(getActivity());
		
	}

	/**
	 * tv_week gets no listener; init styles it as the selected tab.
	 */
	public void setListeners() {
		btn_left.setOnClickListener(clickLister);
		btn_right_set_sleep.setOnClickListener(clickLister);
		imagebutton_sub.setOnClickListener(clickLister);
		imagebutton_add.setOnClickListener(clickLister);
		btn_right_share.setOnClickListener(clickLister);
		tv_day.setOnClickListener(clickLister);
		tv_months.setOnClickListener(clickLister);
	}

	/**
	 * Handles the title-bar buttons, the week arrows and the day and month tabs.
	 */
	View.OnClickListener clickLister = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_left:
					// Restarts MainActivity with an empty dateType and finishes the current
					// activity.
					Intent mIntent = new Intent(getActivity(), MainActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("dateType", "");
					mIntent.putExtras(bundle);
					getActivity().startActivity(mIntent);
					getActivity().finish();
					break;
				case R.id.btn_right_set_sleep:
					Log.d(TAG, ">>btn_right_set_sleep");
					break;
				case R.id.imagebutton_sub:
					// A move back is always accepted, so it fetches at once; a move forward
					// fetches only when showWeekCalendar returns true.
					showWeekCalendar(-7);
					getSleepData();
					break;
				case R.id.imagebutton_add:
					if(showWeekCalendar(7)){
						getSleepData();
					}
					break;
				case R.id.btn_right_share:
					CommonUtil.showShareView(getActivity());
					break;
				case R.id.tv_day:
					commonShowType = "4401";
					//从周页面滑到天
					Log.d(TAG,">>从周下滑到天："+commonShowType);
					// Goes to the day page by restarting MainActivity with dateType 4401. The
					// month tab below does the same with 4403 and the opposite slide direction.
					Intent mIntent1 = new Intent(getActivity(), MainActivity.class);
					Bundle bundle1 = new Bundle();
					bundle1.putString("dateType", "4401");
					mIntent1.putExtras(bundle1);
					getActivity().startActivity(mIntent1);
					getActivity().finish();
					getActivity().overridePendingTransition(
							R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);

					break;
				case R.id.tv_months:
					commonShowType = "4403";
					//从周页面滑到月
					Log.d(TAG,">>从周上滑到月："+commonShowType);
					Intent mIntent2 = new Intent(getActivity(), MainActivity.class);
					Bundle bundle2= new Bundle();
					bundle2.putString("dateType", "4403");
					mIntent2.putExtras(bundle2);
					getActivity().startActivity(mIntent2);
					getActivity().finish();
					getActivity().overridePendingTransition(
							R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
					break;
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
		targetSleep = 8;
		// The 2 asks for an int; an absent key reads as -1, so the 8 stays unless a positive target is stored.
		int shpSleep = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_sleep_key", 2);
		if (shpSleep > 0) {
			targetSleep = shpSleep;
		}
		title.setText(R.string.sports_title);
		textview_top.setText(getString(R.string.week));
		
		Log.d(TAG, "<<==Global App:" + app);

		Log.d(TAG, "<<==date:" + new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
		// Recomputed from the cursor, so returning to the page keeps the last week shown.
		firstDayOfWeek  = CommonUtil.getFirstDayOfWeek(calendar.getTime());

		Log.d(TAG, "<<==firstDayOfWeek:" + firstDayOfWeek);
		Date w_begin = firstDayOfWeek;
		Date w_end = CommonUtil.getLastDayOfWeek(w_begin);
		
		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		String language = conf.locale.getLanguage();
		Log.d(TAG, "--------language:" + language);
		// The range label has four formats chosen by the system language; showWeekCalendar builds
		// the same label again.
		if("en".equals(language) ){
			String month_b = new SimpleDateFormat("MMMM",Locale.ENGLISH).format(w_begin);
			String month_e = new SimpleDateFormat("MMMM",Locale.ENGLISH).format(w_end);
			String day_b = new SimpleDateFormat("dd").format(w_begin);
			String day_e = new SimpleDateFormat("dd").format(w_end);
			// The year shown is that of w_end, the end of the week.
			String year = new SimpleDateFormat("yyyy").format(w_end);
			String day1 = "";
			// dd keeps a leading zero, and parseInt ignores it only when choosing the suffix. "21"
			// gives "21st - ", "02" gives "02nd - ", and "11" or "12" fall to default and get
			// "th".
			switch(Integer.parseInt(day_b)){
			case 1:
			case 21:
			case 31:
				day1 = day_b + "st - ";
				break;
			case 2:
			case 22:
				day1 = day_b + "nd - ";
				break;
			case 3:
			case 23:
				day1 = day_b + "rd - ";
				break;
			default:
				day1 = day_b + "th - ";
				break;
			}
			String day2 = "";
			switch(Integer.parseInt(day_e)){
			case 1:
			case 21:
			case 31:
				day2 = day_e + "st ";
				break;
			case 2:
			case 22:
				day2 = day_e + "nd ";
				break;
			case 3:
			case 23:
				day2 = day_e + "rd ";
				break;
			default:
				day2 = day_e + "th ";
				break;
			}
			// English form: month, ordinal day, dash, month, ordinal day, year. Both months are
			// printed even when they are the same.
			textview_bottom.setText(month_b+" "+day1+month_e+" "+day2+year);
		}else if("zh".equals(language) ){
			String month_b = new SimpleDateFormat("MM").format(w_begin);
			String month_e = new SimpleDateFormat("MM").format(w_end);
			String day_b = new SimpleDateFormat("dd").format(w_begin);
			String day_e = new SimpleDateFormat("dd").format(w_end);
			// The Chinese form prints the year of each end, so a week that crosses New Year shows
			// both years.
			String year = new SimpleDateFormat("yyyy").format(w_begin);
			String year_e = new SimpleDateFormat("yyyy").format(w_end);
			textview_bottom.setText(year+"年"+month_b+"月"+day_b+"日 - "+year_e+"年"+month_e+"月"+day_e+"日 ");
		}else if("ja".equals(language) ){
			// Japanese uses the unpadded M and d patterns and prints only the starting year.
			String month_b = new SimpleDateFormat("M").format(w_begin);
			String month_e = new SimpleDateFormat("M").format(w_end);
			String day_b = new SimpleDateFormat("d").format(w_begin);
			String day_e = new SimpleDateFormat("d").format(w_end);
			String year = new SimpleDateFormat("yyyy").format(w_begin);
			textview_bottom.setText(year+"年"+month_b+"月"+day_b+"日 - "+month_e+"月"+day_e+"日 ");
		}else{
			// Other languages take month names from the default locale and put the day before the
			// month.
			String month_b = new SimpleDateFormat("MMMM").format(w_begin);
			String month_e = new SimpleDateFormat("MMMM").format(w_end);
			String day_b = new SimpleDateFormat("dd").format(w_begin);
			String day_e = new SimpleDateFormat("dd").format(w_end);
			String year = new SimpleDateFormat("yyyy").format(w_end);
			textview_bottom.setText(day_b+" "+month_b+" - "+day_e+" "+month_e+" "+year);
		}
		// A move of zero days recomputes firstDayOfWeek and the label. The fetch that follows
		// reads that value.
		showWeekCalendar(0);
		getSleepData();

		super.onResume();
	}

	@Override
	public void onPause() {
		Logger.w(TAG, "onPause()-->");
		super.onPause();
	}
	
	/**
	 * 加载数据库展示视图
	 * 
	 * @param allDatas
	 */
	private void initAllSleepView(List<AllSleepRecordData> allDatas) {
		// Drawing needs both the measured height and data, so whichever runs last, the layout
		// listener or the handler, produces the chart. The gate tests mDatas, while the bars come
		// from the argument.
		if(PublicData.mCommonViewHeight != 0){
			if(mDatas != null ){
				// The old chart is removed first, so repeated calls replace it instead of stacking
				// views.
				common_show_layout.removeAllViews();
				AllSleepRecordView allView = new AllSleepRecordView(rootView.getContext());
				// Width is the screen width less 20 dp. At 1080 px and density 3 that is 1080 - 60
				// = 1020 px, and the 18 dp gap below becomes 54 px.
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) (screenWidth -  20*scale), PublicData.mCommonViewHeight);
				allView.setLayoutParams(layoutParams);
				allView.setContentSize(
						(int) (screenWidth -  20*scale), 
						PublicData.mCommonViewHeight);
				// The chart baseline sits 60 px above the bottom, matching the split02 margin set
				// in findView.
				allView.setMarginTop(PublicData.mCommonViewHeight - 60 );
				allView.setSpace((int) (18*scale));
				allView.setData(allDatas);
				// 设置达标值
				allView.setStandard(targetSleep);
				common_show_layout.addView(allView);
			}
		}
	}
	
	/**
	 * 显示睡眠达标值
	 */
	public void showRealAndGoalData(){
 		// Shows the summary box with the goal in hours. The unit text needs a context, so it is
 		// set only while the fragment is attached.
 		common_day_layout.setVisibility(View.GONE);
		common_weekAndMonth_layout.setVisibility(View.VISIBLE);
		
		common_weekAndMonth_tv_center02.setText(targetSleep + "");
		common_weekAndMonth_tv_center02.setTextColor(Color.parseColor("#7661AA"));

		if(getActivity() != null) {
			common_weekAndMonth_tv_center03.setText(getString(R.string.sleeps_hint_hours)+" "+getString(R.string.bar_title_sleep));
		}
		common_weekAndMonth_tv_center03.setTextColor(Color.parseColor("#A8A8A8"));
		
		common_show_layout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 按天数移动日历并显示所在周的日期范围
	 * 
	 * @param addWeek
	 */
	public boolean showWeekCalendar(int addWeek) {
		// 得到日历
		boolean flag;
		// Worked case: from any day of the current week, +7 lands in next week, whose first day is
		// after this week's last day, so the branch below undoes the move. A move of -7 never
		// takes that branch.
		calendar.add(calendar.DATE, addWeek);
		// A move into a week after the current week is undone. The calendar steps back 7 days and
		// is pinned to Calendar.MONDAY (2). It returns false and leaves the label and
		// firstDayOfWeek unchanged.
		if(CommonUtil.getFirstDayOfWeek(calendar.getTime()).after(CommonUtil.getLastDayOfWeek(new Date()))){
			if(getActivity() != null) {
				Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
			}
			calendar.add(calendar.DATE, -7);
			calendar.set(Calendar.DAY_OF_WEEK, 2); 
			flag =false;
		}else{
			
			// An accepted move rebuilds the range label in the same four formats as onResume.
			textview_top.setText(getString(R.string.week));
			Date w_begin = CommonUtil.getFirstDayOfWeek(calendar.getTime());
			Date w_end = CommonUtil.getLastDayOfWeek(w_begin);
			
			Resources res = getResources();
			Configuration conf = res.getConfiguration();
			String language = conf.locale.getLanguage();
			Log.d(TAG, "--------language:" + language);
			if("en".equals(language) ){
				String month_b = new SimpleDateFormat("MMMM",Locale.ENGLISH).format(w_begin);
				String month_e = new SimpleDateFormat("MMMM",Locale.ENGLISH).format(w_end);
				String day_b = new SimpleDateFormat("dd").format(w_begin);
				String day_e = new SimpleDateFormat("dd").format(w_end);
				String year = new SimpleDateFormat("yyyy").format(w_end);
				String day1 = "";
				switch(Integer.parseInt(day_b)){
				case 1:
				case 21:
				case 31:
					day1 = day_b + "st - ";
					break;
				case 2:
				case 22:
					day1 = day_b + "nd - ";
					break;
				case 3:
				case 23:
					day1 = day_b + "rd - ";
					break;
				default:
					day1 = day_b + "th - ";
					break;
				}
				String day2 = "";
				switch(Integer.parseInt(day_e)){
				case 1:
				case 21:
				case 31:
					day2 = day_e + "st ";
					break;
				case 2:
				case 22:
					day2 = day_e + "nd ";
					break;
				case 3:
				case 23:
					day2 = day_e + "rd ";
					break;
				default:
					day2 = day_e + "th ";
					break;
				}
				textview_bottom.setText(month_b+" "+day1+month_e+" "+day2+year);
			}else if("zh".equals(language) ){
				String month_b = new SimpleDateFormat("MM").format(w_begin);
				String month_e = new SimpleDateFormat("MM").format(w_end);
				String day_b = new SimpleDateFormat("dd").format(w_begin);
				String day_e = new SimpleDateFormat("dd").format(w_end);
				String year = new SimpleDateFormat("yyyy").format(w_begin);
				String year_e = new SimpleDateFormat("yyyy").format(w_end);
				textview_bottom.setText(year+"年"+month_b+"月"+day_b+"日 - "+year_e+"年"+month_e+"月"+day_e+"日 ");
			}else if("ja".equals(language) ){
				String month_b = new SimpleDateFormat("M").format(w_begin);
				String month_e = new SimpleDateFormat("M").format(w_end);
				String day_b = new SimpleDateFormat("d").format(w_begin);
				String day_e = new SimpleDateFormat("d").format(w_end);
				String year = new SimpleDateFormat("yyyy").format(w_begin);
				textview_bottom.setText(year+"年"+month_b+"月"+day_b+"日 - "+month_e+"月"+day_e+"日 ");
			}else{
				String month_b = new SimpleDateFormat("MMMM").format(w_begin);
				String month_e = new SimpleDateFormat("MMMM").format(w_end);
				String day_b = new SimpleDateFormat("dd").format(w_begin);
				String day_e = new SimpleDateFormat("dd").format(w_end);
				String year = new SimpleDateFormat("yyyy").format(w_end);
				textview_bottom.setText(day_b+" "+month_b+" - "+day_e+" "+month_e+" "+year);
			}
			flag= true;
			// Only an accepted move updates firstDayOfWeek, so after a refused move the fetch
			// stays on the current week.
			firstDayOfWeek = w_begin;
		}
		return flag;
	}

	/**
	 * 累加一个星期中某天的睡眠小时数，并保留两位小数
	 * 
	 * @param day
	 * @param sleep
	 */
	private void updatePerDayData(int day, double sleep) {
		// Adds hours to one weekday bar. day counts from 1, so Monday (1) goes to index 0 and
		// Saturday (6) to index 5; a day above the list size is ignored.
		if(mDatas != null){
			
			if(day <= mDatas.size()){
				mDatas.get(day-1).dsleeps += sleep;
				// Rounds to two decimals by formatting and parsing back: 7.456 becomes "7.46",
				// then 7.46. Locale.US keeps a dot as the decimal separator, so parseDouble
				// accepts the text in any device locale.
				mDatas.get(day-1).dsleeps = Double.parseDouble(String.format(Locale.US, "%.2f", mDatas.get(day-1).dsleeps));
			}
		}
	}

	/**
	 * 获得睡眠的数据
	 */
	private void getSleepData() {
		// The dialog opened here is closed by mHandler or by the download receiver. Both the
		// dialog and the fetch need the fragment to be attached.
		showProgressDialog();
		if (getActivity() != null) {
			getCloudSleepData(calendar);
		}
	}

	/**
	 * Coordinates of the last ACTION_DOWN (x1, y1) and ACTION_UP (x2, y2), compared on release to
	 * detect swipes.
	 */
	private float x1;
	private float y1;
	private float x2;
	private float y2;
	
	/**
	 * 屏幕的点击事件
	 */
	private MainActivity.MyTouchListener mTouchListener = new MainActivity.MyTouchListener() {
		@Override
		public void onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {  
			}  
			if (event.getAction() == MotionEvent.ACTION_DOWN) {  
				x1= event.getX();
				y1= event.getY();
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				x2 = event.getX();
				y2 = event.getY();
				Log.d(TAG, ">>>>y1:"+y1+"|y2:"+y2);
				// Vertical moves are tested first against 200 px, so a diagonal swipe that passes
				// that test counts as vertical; the 50 px horizontal cases do nothing. Screen y
				// grows downward, so y1 - y2 > 200 is an upward swipe, which opens the month page.
				if(y1 - y2 > 200) {  
					// 向上滑动  
					if("4402".equals(commonShowType)){
						commonShowType = "4403";
						//从周页面滑到月
						Log.d(TAG,">>从周上滑到月："+commonShowType);
						Intent mIntent = new Intent(getActivity(), MainActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("dateType", "4403");
						mIntent.putExtras(bundle);
						getActivity().startActivity(mIntent);
						getActivity().finish();
						getActivity().overridePendingTransition(
								R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
					}
				}else if(y2 - y1 > 200) {  
					// 向下滑动  
					
					calendar.setTime(new Date());
					if("4402".equals(commonShowType)){
							// A downward swipe opens the day detail page with dateType 440101 and
							// slides in from the top.
							commonShowType = "440101";
						//从周页面滑到天的详细界面
						Log.d(TAG,">>从周下滑到天的详细："+commonShowType);
						Intent mIntent = new Intent(getActivity(), MainActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("dateType", "440101");
						mIntent.putExtras(bundle);
						getActivity().startActivity(mIntent);
						getActivity().finish();
						getActivity().overridePendingTransition(
								R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
					}
				}else if(x1 - x2 > 50 ) {
					// 向左滑动 
				}else if(x2 - x1 > 50 ) {
					// 向右滑动
				}
				
			}  
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Pairs with unregisterReceiver in onDestroy; the filter comes from
		// DownloadSleepDataService.
		getActivity().registerReceiver(mRecData,DownloadSleepDataService.makeGattUpdateIntentFilter());
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mRecData);
		super.onDestroy();
	}
	
	private final BroadcastReceiver mRecData = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			// After a successful device download, the dialog is closed and the week is fetched
			// again, which opens a new dialog. On failure the dialog is closed and only a toast is
			// shown.
			if ("cn.appscomm.pedometer.service.DOWNLOADSLEEP_DATA_OK".equals(action)) {
				if(mProgressDialog != null){
					if(getActivity() != null){
						mProgressDialog.dismiss();
					}
				}
				getSleepData();
			} else if ("cn.appscomm.pedometer.service.DOWNLOADSLEEP_DATA_FAIL".equals(action)) {
				if(mProgressDialog != null){
					if(getActivity() != null){
						mProgressDialog.dismiss();
					}
				}
				Toast.makeText(getActivity(),R.string.download_sportdata_fail, Toast.LENGTH_LONG).show();
			}
		}
	};
	
	/**
	 * Builds the week from the local cache instead of the cloud. It starts with seven zero bars
	 * labelled Monday to Sunday, then adds each day's light and deep totals to its weekday.
	 */
	private void getDataFromLocal() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date w_begin = firstDayOfWeek;
		Date w_end = CommonUtil.getLastDayOfWeek(w_begin);
		String startDate = sdf.format(w_begin);
		String endDate = sdf.format(w_end);

		Log.d(TAG, "get Week region is :" + startDate + "--" + endDate);

		// re is a one-element out parameter filled by getSleepCacheDataList. When it holds 2000,
		// only the progress dialog is shown and mDatas is left as it was.
		int[] re = new int[1];
		List<SleepData> list1 = dbService.getSleepCacheDataList(startDate,
				endDate, re);

		if (re[0] == 2000) {
			this.showProgressDialog();
		} else {
			Log.d(TAG, "return value: " + re[0]);
			mDatas = new ArrayList<AllSleepRecordData>();
			String[] weeks = null;
			weeks = new String[7];
			weeks[0] = getActivity().getString(R.string.reminder_mon);
			weeks[1] = getActivity().getString(R.string.reminder_tues);
			weeks[2] = getActivity().getString(R.string.reminder_wed);
			weeks[3] = getActivity().getString(R.string.reminder_thu);
			weeks[4] = getActivity().getString(R.string.reminder_fri);
			weeks[5] = getActivity().getString(R.string.reminder_sat);
			weeks[6] = getActivity().getString(R.string.reminder_sun);
			for (int i = 0; i < 7; i++) {
				AllSleepRecordData allSleepRecordData = new AllSleepRecordData(0, weeks[i]);
				mDatas.add(allSleepRecordData);
			}

			List<HashMap<String, List<SleepTime>>> listDayResult = DataService
					.getOneDaySleepTimeListByDate2(list1);
			long time1;
			long totalSleep;
			long intLightSleep;
			long intDeepSleep;

			HashMap<String, List<SleepTime>> hashList1;
			double dSleep;
			if (listDayResult == null) {
				Log.d(TAG, "GetDayResult is Null");
			} else {
				for (HashMap<String, List<SleepTime>> li : listDayResult) {
					if (li.get("datetime") != null) {
						hashList1 = li;
						// The weekday comes from the end time of the first entry under "datetime",
						// read in GMT.
						time1 = li.get("datetime").get(0).endTime;
						intLightSleep = DataService.totalLightSleep(hashList1) / 1000;
						intDeepSleep = DataService
								.totalDeepSleep(hashList1) / 1000;
						// Worked case: totals of 3,600,000 and 1,800,000 become 3600 + 1800 = 5400
						// after the division by 1000. The integer division by 60 gives 90 and
						// drops any remainder, and the float division by 60 below gives 1.5.
						totalSleep = (intLightSleep + intDeepSleep) / 60;

						Calendar cal = null;

						cal = Calendar.getInstance();
						cal.setTimeZone(TimeZone.getTimeZone("GMT"));
						cal.setTimeInMillis(time1);
						cal.setFirstDayOfWeek(Calendar.MONDAY);
						// setFirstDayOfWeek does not change DAY_OF_WEEK values (Sunday 1, Monday
						// 2), so subtracting 1 gives Monday 1 through Saturday 6.
						int days = cal.get(Calendar.DAY_OF_WEEK) - 1;
						dSleep = totalSleep / 60f;

						updatePerDayData(days, dSleep);

					}
				}
			}

		}

	}
	
	
	/**
	 * 从网络获得休眠数据
	 * 
	 * @param calendar
	 */
	public void getCloudSleepData(Calendar calendar) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.format(calendar.getTime());
		TimeZone tz = TimeZone.getDefault();
		// Raw offset of the default time zone in milliseconds, without daylight saving. In a UTC+8
		// zone it is 28,800,000, and both bounds below shift by that amount.
		int offset = tz.getRawOffset();
		// 开始时间为每周的第一天
		Date w_begin = firstDayOfWeek;
		// 结束时间为每周的最后一天
		Date w_end = CommonUtil.getLastDayOfWeek(w_begin);

		Calendar c = Calendar.getInstance();
		c.setTime(w_begin);
		// The getTimesMorning value is multiplied by 1000L, so the product is computed as a long.
		long startTime = TimesrUtils.getTimesMorning(c) * 1000L + offset;
		Log.d(TAG,
				">>>>>>>>>>>>>转前开始时间:"
						+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format(new Date(TimesrUtils.getTimesMorning(c) * 1000L)));
		Log.d(TAG,
				">>>>>>>>>>>>>转后开始时间:"
						+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format(new Date(startTime)));
		c = Calendar.getInstance();
		c.setTime(w_end);
		// The end bound is 86,400 past the morning of the week's last day, so the whole last day
		// falls inside the window.
		long endTime = (TimesrUtils.getTimesMorning(c) + 1 * 24 * 60 * 60) * 1000L
				+ offset;
		Log.d(TAG,
				">>>>>>>>>>>>>转前结束时间:"
						+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format(new Date((TimesrUtils.getTimesMorning(c) + 1 * 24 * 60 * 60) * 1000L)));
		Log.d(TAG,
				">>>>>>>>>>>>>转后结束时间:"
						+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format(new Date(endTime)));
		// Each request creates a new service that reports to mHandler. The respondBody read just
		// below is only logged; case 0 of the handler reads it again for parsing.
		cloudDataService = new CloudDataService(getActivity(),mHandler);
		cloudDataService.setData();
		//获取睡眠总数据  周统计
		cloudDataService.getCloudSleepTotalData(startTime, endTime, "2");

		respondBody = cloudDataService.respondBody;
		Log.d(TAG, ">>respondBody:" + respondBody);


	}

	/**
	 * Receives the cloud result on the main thread. Case 0 parses respondBody into mDatas, updates
	 * the goal box and redraws; every other listed code only logs msg.obj and closes the dialog.
	 * Each case casts msg.obj to String.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					Log.d(TAG, (String) msg.obj);
					respondBody = cloudDataService.respondBody;
					Log.d(TAG, ">>结果："+respondBody);
					parseData(respondBody);
					showRealAndGoalData();
					initAllSleepView(mDatas);
					if (mProgressDialog != null) {
						if (getActivity() != null) {
							mProgressDialog.dismiss();
						}
					}
					break;
				case 1:
					Log.d(TAG, (String) msg.obj);
					if(mProgressDialog != null){
						if(getActivity() != null){
							mProgressDialog.dismiss();
						}
					}
					break;
				case 2:
					Log.d(TAG, (String) msg.obj);
					if(mProgressDialog != null){
						if(getActivity() != null){
							mProgressDialog.dismiss();
						}
					}
					break;
				case 3:
					Log.d(TAG, (String) msg.obj);
					if(mProgressDialog != null){
						if(getActivity() != null){
							mProgressDialog.dismiss();
						}
					}
					break;
				case 4:
					Log.d(TAG, (String) msg.obj);
					if(mProgressDialog != null){
						if(getActivity() != null){
							mProgressDialog.dismiss();
						}
					}
					break;
				case -1:
					Log.d(TAG, (String) msg.obj);
					if(mProgressDialog != null){
						if(getActivity() != null){
							mProgressDialog.dismiss();
						}
					}
					break;
				case -2:
					Log.d(TAG, (String) msg.obj);
					if(mProgressDialog != null){
						if(getActivity() != null){
							mProgressDialog.dismiss();
						}
					}
					break;
				case -3:
					Log.d(TAG, (String) msg.obj);
					if(mProgressDialog != null){
						if(getActivity() != null){
							mProgressDialog.dismiss();
						}
					}
					break;
				case -4:
					Log.d(TAG, (String) msg.obj);
					if(mProgressDialog != null){
						if(getActivity() != null){
							mProgressDialog.dismiss();
						}
					}
					break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Last response text copied from cloudDataService; parseData reads it.
	 */
	public String respondBody = "";

	private ProgressDialog mProgressDialog = null;

	/**
	 * Replaces any open progress dialog with a new one, and does nothing while the fragment is
	 * detached.
	 */
	public void showProgressDialog() {
		if (getActivity() != null) {
			String title = getString(R.string.app_name);
			String message = getString(R.string.login_loading);
			// A dialog still open is closed before a new one replaces the reference.
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
			mProgressDialog = DialogUtil.comProDialog(getActivity(), title,message);
			if(getActivity() != null){
				mProgressDialog.show();
			}
		}
	}


	/**
	 * 解析返回的body
	 * 
	 * @param body
	 */
	private void parseData(String body) {
		// mDatas is replaced before parsing. A body missing "result", "message" or "data", a
		// result other than "0", or a JSONException leaves an empty list, and the next draw shows
		// no bars.
		try {
			mDatas = new ArrayList<AllSleepRecordData>();
			if (body.indexOf("\"result\"") != -1
					&& body.indexOf("\"message\"") != -1
					&& body.indexOf("\"data\"") != -1) {
				JSONObject jsonObj = new JSONObject(body);
				String result = jsonObj.getString("result");
				mDatas.clear();
				if ("0".equals(result)) {
					JSONArray jsonArray = jsonObj.getJSONArray("data");
					Log.d(TAG, ">>jsonArray Length:"+jsonArray.length());
					// Maps the lowercased weeks field to light plus deep duration, and a repeated
					// weekday keeps its last value. Example:
					// {"weeks":"Monday","lightDuration":2.5,"deepDuration":1} stores monday = 3.5.
					Map<String, Double> map = new HashMap<String, Double>();
					if (jsonArray != null && !"".equals(jsonArray)
							&& jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject json = jsonArray.getJSONObject(i);
							//总睡眠数据
							
							double lightDuration = json.getDouble("lightDuration");
							double deepDuration = json.getDouble("deepDuration");
							double total = lightDuration + deepDuration;
							String weeks = json.getString("weeks");
							map.put(weeks.toLowerCase(), total);
						}
					}

					// Emits exactly seven entries in order Monday to Sunday, using 0 for a weekday
					// missing from the map. A label stays empty when the fragment is detached.
					for (int i = 0; i < 7; i++) {
						String tmp = "";
						if (i == 0) {
								if(getActivity() != null){
									tmp = getActivity().getString(R.string.reminder_mon);
								}
							if (map.containsKey("monday")) {
								AllSleepRecordData mData = new AllSleepRecordData(
										map.get("monday"), tmp);
								mDatas.add(mData);
							} else {
								AllSleepRecordData mData = new AllSleepRecordData(
										0, tmp);
								mDatas.add(mData);
							}
						}

						if (i == 1) {
							if(getActivity() != null){
								tmp = getActivity().getString(R.string.reminder_tues);
							}
								if (map.containsKey("tuesday")) {
									AllSleepRecordData mData = new AllSleepRecordData(
											map.get("tuesday"), tmp);
									mDatas.add(mData);
								} else {
									AllSleepRecordData mData = new AllSleepRecordData(
											0, tmp);
									mDatas.add(mData);
								}
							}

						if (i == 2) {
								if(getActivity() != null){
									tmp = getActivity().getString(R.string.reminder_wed);
								}
								if (map.containsKey("wednesday")) {
									AllSleepRecordData mData = new AllSleepRecordData(
											map.get("wednesday"), tmp);
									mDatas.add(mData);
								} else {
									AllSleepRecordData mData = new AllSleepRecordData(
											0, tmp);
									mDatas.add(mData);
								}
							}

						if (i == 3) {
							if(getActivity() != null){
								tmp = getActivity().getString(R.string.reminder_thu);
							}
								if (map.containsKey("thursday")) {
									AllSleepRecordData mData = new AllSleepRecordData(
											map.get("thursday"), tmp);
									mDatas.add(mData);
								} else {
									AllSleepRecordData mData = new AllSleepRecordData(
											0, tmp);
									mDatas.add(mData);
								}
							}

						if (i == 4) {
							if(getActivity() != null){
								tmp = getActivity().getString(R.string.reminder_fri);
							}
								if (map.containsKey("friday")) {
									AllSleepRecordData mData = new AllSleepRecordData(
											map.get("friday"), tmp);
									mDatas.add(mData);
								} else {
									AllSleepRecordData mData = new AllSleepRecordData(
											0, tmp);
									mDatas.add(mData);
								}
							}

						if (i == 5) {
							if(getActivity() != null){
								tmp = getActivity().getString(R.string.reminder_sat);
							}
								if (map.containsKey("saturday")) {
									AllSleepRecordData mData = new AllSleepRecordData(
											map.get("saturday"), tmp);
									mDatas.add(mData);
								} else {
									AllSleepRecordData mData = new AllSleepRecordData(
											0, tmp);
									mDatas.add(mData);
								}
							}

						if (i == 6) {
							if(getActivity() != null){
								tmp = getActivity().getString(R.string.reminder_sun);
							}
							if (map.containsKey("sunday")) {
								AllSleepRecordData mData = new AllSleepRecordData(
										map.get("sunday"), tmp);
								mDatas.add(mData);
							} else {
								AllSleepRecordData mData = new AllSleepRecordData(
										0, tmp);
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
	 * AllSleepRecordView 的回调函数
	 */
	private class MySleepLoadCallBack implements AllSleepRecordView.LoadCallBack{
		
		@Override
		public void load() {
			// loadSleepFinish gates the loader, so a second load() while a batch is running starts
			// no thread. It is cleared here and set again on the UI thread once the batch is
			// shown.
			if(loadSleepFinish){
				Logger.i(TAG, "MySleepLoadCallBack-->");
				loadSleepFinish = false;
				new CommonThreadGetDBData().start();
			}
		}
	}


	//异步线程获得数据库的数据
	private class CommonThreadGetDBData extends Thread{
		@Override
		public synchronized void run() {
			Log.d(TAG, ">>进入CommonThreadGetDBData：");
			mAllSleepRecordDataList.clear();
			mAllSleepRecordDataList.addAll(0,dbService.getAllSleepRecordDataList(
					currentDaySleepsDay,7,firstDayOfWeek));
			Logger.i(TAG, "currentDaySleepsDay="+currentDaySleepsDay+" mAllSleepRecordDataList="+mAllSleepRecordDataList.size());
			//更新currentDaySleepsDay
			currentDaySleepsDay = currentDaySleepsDay + 7;

			// Views may be changed only on the UI thread, so the display work is posted through
			// runOnUiThread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showRealAndGoalData();
					// The bars are drawn from a copy because the shared list is cleared right
					// after.
					ArrayList<AllSleepRecordData> allDatas = new ArrayList<AllSleepRecordData>();

					for(int i = 0; i < mAllSleepRecordDataList.size(); i++){
						allDatas.add(mAllSleepRecordDataList.get(i));
					}
					initAllSleepView(allDatas);
					loadSleepFinish = true;
					mAllSleepRecordDataList.clear();
				}
			});
		}
	}
	
	public boolean loadFinish;
	/**
	 * Cleared when a batch starts and set when it is shown; MySleepLoadCallBack starts a batch
	 * only while it is true.
	 */
	public boolean loadSleepFinish;

	//点击日期的回调
	private View.OnClickListener dateClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.textview_top:
					// 初使化Calendar，且读操作
					Calendar cal = Calendar.getInstance();
					// The picker opens on the cursor's date. A copy is taken so that reading it
					// changes nothing.
					cal.setTime(calendar.getTime());
					// 创建DatePickerDialog对象
					DatePickerDialog mDatePicker = new DatePickerDialog(
							getActivity(), new DatePickerDialog.OnDateSetListener() {
						// 绑定监听器
						public void onDateSet(DatePicker view, int year,
											  int monthOfYear, int dayOfMonth) {
							// 判断点击确定还是取消,true点击的为确定
							if (view.isShown()) {
								SimpleDateFormat s1 = new SimpleDateFormat(
										"yyyyMMdd");
								s1.setTimeZone(TimeZone.getDefault());
								Date date1 = null;
								try {
									// DatePicker months count from zero, so monthOfYear + 1 is
									// padded. monthOfYear 0 with dayOfMonth 5 gives "0105" after
									// the year.
									date1 = s1.parse(year
											+ ""
											+ String.format("%02d",
											(monthOfYear + 1))
											+ ""
											+ String.format("%02d", dayOfMonth));
								} catch (ParseException e) {
									e.printStackTrace();
								}
								int format = (int) (TimesrUtils.getLocalUnixDate(date1
										.getTime() / 1000) - TimesrUtils
										.getLocalUnixDate(System.currentTimeMillis() / 1000));
								// A positive difference means the picked day is later than today;
								// a toast is shown and the current week is kept.
								if (format > 0) {
									Toast.makeText(getActivity(),
											R.string.no_more_data,
											Toast.LENGTH_SHORT).show();
								} else {
									if ((int) (TimesrUtils.getLocalUnixDate(date1
											.getTime() / 1000) - TimesrUtils.getLocalUnixDate(System
											.currentTimeMillis() / 1000)) > 0) {
										calendar.setTimeInMillis(System.currentTimeMillis());
									} else {
										// Otherwise the cursor takes the picked day, and the week
										// start and label are rebuilt from it before the fetch.
										calendar.set(year, monthOfYear, dayOfMonth);
									}
									// 使用具体的某天某月某年
									firstDayOfWeek  = CommonUtil.getFirstDayOfWeek(calendar.getTime());
									Log.d(TAG, "<<==firstDayOfWeek:" + firstDayOfWeek);
									Date w_begin = firstDayOfWeek;
									Date w_end = CommonUtil.getLastDayOfWeek(w_begin);
									
									Resources res = getResources();
									Configuration conf = res.getConfiguration();
									String language = conf.locale.getLanguage();
									Log.d(TAG, "--------language:" + language);
									// English and Chinese labels match onResume; every other
									// language takes the day-before-month form in the else branch.
									if("en".equals(language) ){
										String month_b = new SimpleDateFormat("MMMM",Locale.ENGLISH).format(w_begin);
										String month_e = new SimpleDateFormat("MMMM",Locale.ENGLISH).format(w_end);
										String day_b = new SimpleDateFormat("dd").format(w_begin);
										String day_e = new SimpleDateFormat("dd").format(w_end);
										String year2 = new SimpleDateFormat("yyyy").format(w_end);
										String day1 = "";
										switch(Integer.parseInt(day_b)){
										case 1:
										case 21:
										case 31:
											day1 = day_b + "st - ";
											break;
										case 2:
										case 22:
											day1 = day_b + "nd - ";
											break;
										case 3:
										case 23:
											day1 = day_b + "rd - ";
											break;
										default:
											day1 = day_b + "th - ";
											break;
										}
										String day2 = "";
										switch(Integer.parseInt(day_e)){
										case 1:
										case 21:
										case 31:
											day2 = day_e + "st ";
											break;
										case 2:
										case 22:
											day2 = day_e + "nd ";
											break;
										case 3:
										case 23:
											day2 = day_e + "rd ";
											break;
										default:
											day2 = day_e + "th ";
											break;
										}
										textview_bottom.setText(month_b+" "+day1+month_e+" "+day2+year2);
									}else if("zh".equals(language) ){
										String month_b = new SimpleDateFormat("MM").format(w_begin);
										String month_e = new SimpleDateFormat("MM").format(w_end);
										String day_b = new SimpleDateFormat("dd").format(w_begin);
										String day_e = new SimpleDateFormat("dd").format(w_end);
										String year2 = new SimpleDateFormat("yyyy").format(w_begin);
										String year2_e = new SimpleDateFormat("yyyy").format(w_end);
										textview_bottom.setText(year2+"年"+month_b+"月"+day_b+"日 - "+year2_e+"年"+month_e+"月"+day_e+"日 ");
									}else{
										String month_b = new SimpleDateFormat("MMMM").format(w_begin);
										String month_e = new SimpleDateFormat("MMMM").format(w_end);
										String day_b = new SimpleDateFormat("dd").format(w_begin);
										String day_e = new SimpleDateFormat("dd").format(w_end);
										String year2 = new SimpleDateFormat("yyyy").format(w_end);
										textview_bottom.setText(day_b+" "+month_b+" - "+day_e+" "+month_e+" "+year2);
									}
									
									// The fetch runs only after a past or current day has been
									// accepted.
									getSleepData();
								}
							}
						}
					}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
							.get(Calendar.DATE));
					// 显示DatePickerDialog组件
					mDatePicker.show();
					break;
			}
		}
	};
}
