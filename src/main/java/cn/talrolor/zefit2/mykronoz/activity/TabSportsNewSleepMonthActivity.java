/*
 * Shows a month of sleep totals as a bar chart inside a fragment hosted by MainActivity. onResume
 * sets the shared calendar to the first of the current month, fills in the labels and calls
 * getSleepData. getSleepData shows a progress dialog and asks CloudDataService for the month's
 * range, with mHandler as the reply channel. Handler code 0 parses the response into mDatas and
 * redraws, and every other code only dismisses the dialog. The month buttons, the date picker and
 * the broadcast receiver move calendar, firstDayOfMonth and days and then fetch again. Swipes and
 * the day and week tabs restart MainActivity with a different dateType.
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
import cn.talrolor.zefit2.mykronoz.UI.AllMonthSleepRecordView;
import cn.talrolor.zefit2.mykronoz.model.AllSleepRecordData;
import cn.talrolor.zefit2.mykronoz.model.SleepData;
import cn.talrolor.zefit2.mykronoz.model.SleepTime;
import cn.talrolor.zefit2.mykronoz.model.SportsEveryDate;
import cn.talrolor.zefit2.mykronoz.service.CloudDataService;
import cn.talrolor.zefit2.mykronoz.service.DBService;
import cn.talrolor.zefit2.mykronoz.service.DBService2;
import cn.talrolor.zefit2.mykronoz.service.DataService;
import cn.talrolor.zefit2.mykronoz.service.DownloadSleepDataService;

import java.text.DateFormat;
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
 * Keeps all state on the fragment instance. calendar, firstDayOfMonth and days must describe the
 * same month before getCloudSleepData runs, because it builds its range from firstDayOfMonth and
 * days.
 */
public class TabSportsNewSleepMonthActivity extends Fragment{

	private static final String TAG = "TabSportsNewSleepMonthActivity";

	private UIHelper uiHelper;
	private View rootView;

	//top bar
	private TextView title;
	private ImageButton btn_left;//上一个界面
	private ImageButton btn_right_share;//分享
	private ImageButton btn_right_set_sleep;//设置

	private LinearLayout layout_top_title;//顶部按钮
	private TextView tv_day;
	private TextView tv_week;
	private TextView tv_months;
	private TextView textview_top;//Months ,March
	private TextView textview_bottom;//日期
	private ImageButton imagebutton_sub;
	private ImageButton imagebutton_add;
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

	/**
	 * Screen size in pixels, read in init and used to size the chart.
	 */
	private int screenWidth;
	private int screenHeight;

	/**
	 * Display density copied in init and used to turn dp values into pixels. Because it is static,
	 * every instance shares the last value written.
	 */
	public static float scale = 1.0f ;

	/**
	 * Month being shown, always set to day 1 once onResume has run. It stays null until onResume
	 * creates it.
	 */
	private Calendar calendar;

	/**
	 * First day of the displayed month, used as the start of the cloud query and of the database
	 * query.
	 */
	private Date firstDayOfMonth;

	/**
	 * Per-day chart entries, one for each day of the displayed month. initAllMonthSleepView draws
	 * nothing while this is null.
	 */
	private List<AllSleepRecordData> mDatas;

	/**
	 * Goal in hours, drawn as the chart's standard line and shown in the centre text.
	 */
	private int targetSleep; // The target of sleep.

	private DBService dbService;
	/**
	 * Shared between CommonThreadGetDBData's background run and its UI runnable, which copies the
	 * list and then clears it.
	 */
	private List<AllSleepRecordData> mAllMonthSleepRecordDataList = new LinkedList<AllSleepRecordData>();
	public boolean loadMonthSleepFinish;
	/**
	 * Paging offset passed to the database loader and advanced by 7 after each load.
	 */
	private int currentDaySleepsDay = 0;
	/**
	 * Number of days in the displayed month. It starts at 28 until onResume or a month change sets
	 * the real count.
	 */
	private int days = 28;
	private SportsEveryDate mSportsEveryDate;
	private Map<String, List<SleepTime>> mMapOneDaySleepTime;
	private SimpleDateFormat df1;
	private SimpleDateFormat df2;
	private SimpleDateFormat df3;
	private DBService2 dbService2;
	/**
	 * Tracks which view this fragment reports. init sets "4403", and the swipe handler only
	 * navigates while it still holds that value.
	 */
	private String commonShowType = "";

	private ProgressDialog mProgressDialog = null;

	private CloudDataService cloudDataService;
	public String respondBody = "";
	
	/**
	 * Inflates and wires the view only on the first call and reuses rootView afterwards. The touch
	 * listener is registered on every call because onDestroyView unregisters it each time.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(
					R.layout.sports_view_new_step_day, container, false);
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
	 * Looks up the views and then attaches the chart area's height handling. The split line is
	 * placed right away if the height was measured earlier, and otherwise by the layout listener
	 * that getCommonViewHeight adds.
	 */
	private void findView() {
		title = (TextView) rootView.findViewById(R.id.title);
		btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);
		btn_right_share = (ImageButton) rootView.findViewById(R.id.btn_right_share);
		btn_right_set_sleep = (ImageButton) rootView.findViewById(R.id.btn_right_set_sleep);
		layout_top_title = (LinearLayout)rootView.findViewById(R.id.layout_top_title);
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
		 // Drops the font to 15 sp when the label is longer than 15 characters, so long
		 // translations fit.
		 if (common_weekAndMonth_tv_center01.getText().length() > 15) {
			 common_weekAndMonth_tv_center01.setTextSize(15);
		 }
		common_show_layout = (LinearLayout) rootView.findViewById(R.id.common_show_layout);
		//获取主布局的高度，将需要显示的月共用页面加到主布局中，用于管理缩放等其他动作
		getCommonViewHeight();

		common_show_split01 = (ImageView) rootView.findViewById(R.id.common_show_split01);
		common_show_split02 = (ImageView) rootView.findViewById(R.id.common_show_split02);
		common_preAndNext_up = (ImageView) rootView.findViewById(R.id.common_preAndNext_up);
		common_preAndNext_up_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_up_down);
		common_preAndNext_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_down);

		//这用于设置分割线的位置，默认在最下面，修改分割线的margin分割线就可以移动
		if(PublicData.mCommonViewHeight != 0){
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) common_show_split02.getLayoutParams();
			lp.setMargins(0,PublicData.mCommonViewHeight-60, 0, 0);//通过自定义的LayoutParams来调整子view的参数
		}
	}

	/**
	 * Measures the chart area once per process. The height is cached in
	 * PublicData.mCommonViewHeight, so later instances skip the listener.
	 */
	public void getCommonViewHeight(){
		if(PublicData.mCommonViewHeight == 0){
			ViewTreeObserver vto = common_show_layout.getViewTreeObserver();
	        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
	            @Override
	            public void onGlobalLayout() {
	            	// Removes itself first so this one-shot setup runs once, not on every layout
	            	// pass.
	            	common_show_layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	            	PublicData.mCommonViewHeight = common_show_layout.getMeasuredHeight();
	    			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) common_show_split02.getLayoutParams();
	    			lp.setMargins(0,PublicData.mCommonViewHeight-60, 0, 0);//通过自定义的LayoutParams来调整子view的参数
	    			// Draws the chart as soon as the height is known, in case the data arrived
	    			// before layout. If mDatas is still null, nothing is drawn.
	    			initAllMonthSleepView(mDatas);
	            }
	        });
		}
	}

	/**
	 * Moves calendar to the first of the given date's month. It returns false and steps back one
	 * month when that first day is after today. Otherwise it updates the labels, firstDayOfMonth
	 * and days. It does not fetch data.
	 */
	public boolean showMonthData(Date date){
		boolean flag;
		calendar.setTime(date);
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		//判断是否是超过了当天
		Date dd = calendar.getTime();
		// Compares the TimesrUtils.getLocalUnixDate values of the new first day and of now. Only a
		// strictly greater value counts as "after today".
		if(TimesrUtils.getLocalUnixDate(dd.getTime() / 1000) > TimesrUtils.getLocalUnixDate(System.currentTimeMillis() / 1000)){
			flag = false;
			//提示
			Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			// Undoes the move by going back one month from day 1.
			calendar.add(Calendar.MONTH, -1);
		}else{
			flag = true;
			textview_top.setText(getString(R.string.months));
			//根据语言改变对应的月
			Resources res = getResources();
			//获取config
			Configuration conf = res.getConfiguration();
			//获取系统当前语言 中文是zh-CN，英文是en-US等
			String language = conf.locale.getLanguage();
			Log.d(TAG, "--------language:" + language);
			// "en" forces English month abbreviations. "zh" shows the whole range, e.g.
			// 2016年02月01日 - 2016年02月29日, "ja" the year and month. Every other language uses the
			// default locale's abbreviation.
			if("en".equals(language)){
				String s =new SimpleDateFormat("MMM",Locale.ENGLISH).format(calendar.getTime());
				String y = new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(s + " " + y);
			}else if("zh".equals(language)){
				String s=new SimpleDateFormat("MM").format(calendar.getTime());
				String y=new SimpleDateFormat("yyyy").format(calendar.getTime());
				// The last day of the month ends the range, for example 29 for February 2016.
				int tmp = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				textview_bottom.setText(y+"年"+s+ "月01" + "日 - " + y+"年"+s+ "月" + tmp + "日 ");
			}else if("ja".equals(language)){
				String s=new SimpleDateFormat("M").format(calendar.getTime());
				String y=new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(y+"年"+s+"月 ");
			}else {
				String s = new SimpleDateFormat("MMM").format(calendar.getTime());
				String y = new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(s + " " + y);
			}

			// Records the new month so that the next getCloudSleepData call queries it.
			firstDayOfMonth = calendar.getTime();
			int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			days = maxDay;
			Log.d(TAG, ">>>>>>>>>>>>>>>>days:" + days);
		}

		return flag;
	}

	/**
	 * Sets the month-tab look and shows only the week/month centre text, with one split line. It
	 * also creates the database helpers that the loaders use.
	 */
	private void init() {//初始赋值
		title.setVisibility(View.GONE);
		btn_right_set_sleep.setVisibility(View.GONE);
		layout_top_title.setVisibility(View.VISIBLE);
		tv_months.setBackgroundResource(R.drawable.top_months_off_pressed);
		textview_top.setVisibility(View.VISIBLE);

		commonShowType = "4403";
		
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		Log.d(TAG, ">>width:" + screenWidth + "|height:" + screenHeight);
		// The density, for example 3.0, multiplies the dp sizes used in initAllMonthSleepView.
		scale = getResources().getDisplayMetrics().density;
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
	 * Routes the back, share, month-step and tab clicks to clickLister. textview_top gets
	 * dateClick separately in findView.
	 */
	public void setListeners() {
		btn_left.setOnClickListener(clickLister);
		btn_right_set_sleep.setOnClickListener(clickLister);
		imagebutton_sub.setOnClickListener(clickLister);
		imagebutton_add.setOnClickListener(clickLister);
		btn_right_share.setOnClickListener(clickLister);
		tv_day.setOnClickListener(clickLister);
		tv_week.setOnClickListener(clickLister);
	}

	/**
	 * Opens a date picker seeded with the displayed month. A picked day that is not after today
	 * loads that day's whole month.
	 */
	private View.OnClickListener dateClick =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.textview_top://选择日期
					Calendar cal = Calendar.getInstance();
					cal.setTime(calendar.getTime());
					DatePickerDialog dpd = new DatePickerDialog(getActivity(),
							new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
									// Runs the selection only while the picker view is on screen.
									if (view.isShown()) {

										SimpleDateFormat s1 = new SimpleDateFormat("yyyyMMdd");
										s1.setTimeZone(TimeZone.getDefault());
										Date date1 = null;
										try {
											// Rebuilds the date as yyyyMMdd with zero-padded month
											// and day. DatePicker months are 0-based, hence the
											// +1: March 5 becomes "20xx0305".
											date1 = s1.parse(year + String.format("%02d", (monthOfYear + 1))
													+ String.format("%02d", (dayOfMonth)));
										} catch (ParseException e) {
											e.printStackTrace();
										}

										// A positive difference of the TimesrUtils.getLocalUnixDate
										// values means the picked day is after today, and nothing
										// is loaded.
										int offset1 = (int) (TimesrUtils.getLocalUnixDate(date1.getTime() / 1000) - TimesrUtils.getLocalUnixDate(System.currentTimeMillis() / 1000));
										if (offset1 > 0) {
											Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
										}else {
											//联网获取所选日期的数据，并更新数据并展示
											showMonthData(date1);
											getSleepData();
										}
									}
								}
							}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
					dpd.show();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Handles the toolbar and tab buttons. The day and week tabs restart MainActivity with
	 * dateType "4401" or "4402", finish this activity and play the slide-down animation. The back
	 * button does the same with an empty dateType.
	 */
	View.OnClickListener clickLister = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_left:
				Intent mIntent = new Intent(getActivity(),MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("dateType", "");
				mIntent.putExtras(bundle);
				getActivity().startActivity(mIntent);
				getActivity().finish();
				break;
			case R.id.btn_right_share:
				//分享
				CommonUtil.showShareView(getActivity());
				break;
			// Steps back one month and always fetches, because moving backward never reaches a
			// month after today.
			case R.id.imagebutton_sub:
				showMonthCalendar(-1);
				getSleepData();
				break;
			case R.id.imagebutton_add:
				// Fetches only when the step succeeded. When the next month is after today,
				// showMonthCalendar shows a toast, leaves calendar on the current month and keeps
				// the labels unchanged.
				if(showMonthCalendar(1)){
					//联网,拿数据，展示
					getSleepData();
				}
				break;
			case R.id.btn_right_set_sleep:
				//睡眠设置
				Log.d(TAG, ">>btn_right_set_sleep");
				break;
			case R.id.tv_day://去天那儿
				commonShowType = "4401";
				Log.d(TAG, ">>从周下滑到天：" + commonShowType);
				Intent mIntent1 = new Intent(getActivity(),MainActivity.class);
				Bundle bundle1 = new Bundle();
				bundle1.putString("dateType", "4401");
				mIntent1.putExtras(bundle1);
				getActivity().startActivity(mIntent1);
				getActivity().finish();
                getActivity().overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
				break;
			case R.id.tv_week:
				commonShowType = "4402";//从月下滑到周
				Log.d(TAG, ">>从月下滑到周：" + commonShowType);
				Intent mIntent2 = new Intent(getActivity(),MainActivity.class);
				Bundle bundle2 = new Bundle();
				bundle2.putString("dateType", "4402");
				mIntent2.putExtras(bundle2);
				getActivity().startActivity(mIntent2);
				getActivity().finish();
                getActivity().overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Touch-down and touch-up positions in pixels, kept between the ACTION_DOWN and ACTION_UP
	 * events of one gesture.
	 */
	private float x1 =0;
	private float x2 =0;
	private float y1 =0;
	private float y2 =0;

	/**
	 * Receives touch events forwarded by MainActivity. Only a downward swipe longer than 200 px
	 * does anything: it resets calendar to now and, while this is the month view, restarts
	 * MainActivity with the same "4402" dateType the week tab sends. Upward swipes and horizontal
	 * moves over 50 px are detected but ignored.
	 */
	private MainActivity.MyTouchListener mTouchListener =  new MainActivity.MyTouchListener() {
		@Override
		public void onTouchEvent(MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_UP){
			}
			// 当手指按下的时候
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				x1 = event.getX();
				y1 = event.getY();
			}
			// 当手指离开的时候
			if(event.getAction() == MotionEvent.ACTION_UP){
				x2 = event.getX();
				y2 = event.getY();
				Log.d(TAG, ">>>>y1:"+y1 + "|y2:" + y2);
				// The y values grow downward, so y2 - y1 > 200 means a finger moved down more than
				// 200 px, for example from 300 to 550.
				if(y1 - y2 > 200) {
				} else if(y2 - y1 > 200) {
					//显示下拉的周的数据
					 calendar.setTime(new Date());
					if("4403".equals(commonShowType)){
						commonShowType = "4402";//从月下滑到周
						Log.d(TAG, ">>从周下滑到天的详细：" + commonShowType);
						Intent mIntent2 = new Intent(getActivity(),MainActivity.class);
						Bundle bundle2 = new Bundle();
						bundle2.putString("dateType", "4402");
						mIntent2.putExtras(bundle2);
						getActivity().startActivity(mIntent2);
						getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
					}
				}
				 if(x1 - x2 > 50) {
				}else if(x2 - x1 > 50) {
				}
			}
		}
	};

	/**
	 * Reloads on every resume: it rereads the goal, goes back to the current month and fetches it.
	 * Any month chosen earlier is therefore lost when the fragment returns.
	 */
	@Override
	public void onResume() {
		Logger.w(TAG, "onResume()-->");
		//read from sharedpreference
		targetSleep = 8;
		int shpSleep = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_sleep_key", 2);
		if(shpSleep > 0){
			targetSleep = shpSleep;
		}

		title.setText(R.string.sports_title);
		textview_top.setText(getString(R.string.months));

		calendar = Calendar.getInstance();
		// Day 1 first, so that getActualMaximum and firstDayOfMonth refer to the start of this
		// month.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		days = maxDay;
		firstDayOfMonth = calendar.getTime();

		//根据语言改变对应的月
		Resources res = getResources();
		//获取config
		Configuration conf = res.getConfiguration();
		//获取系统当前语言 中文是zh-CN，英文是en-US等
		String language = conf.locale.getLanguage();
		Log.d(TAG, "--------language:" + language);
		if("en".equals(language)){
			String s =new SimpleDateFormat("MMM",Locale.ENGLISH).format(calendar.getTime());
			String y = new SimpleDateFormat("yyyy").format(calendar.getTime());
			textview_bottom.setText(s + " " + y);
		}else if("zh".equals(language)){
			String s=new SimpleDateFormat("MM").format(calendar.getTime());
			String y=new SimpleDateFormat("yyyy").format(calendar.getTime());
			textview_bottom.setText(y+"年"+s+"月01" + "日 - " + y+"年"+s+"月"+ days+ "日 ");
		}else if("ja".equals(language)){
			String s=new SimpleDateFormat("M").format(calendar.getTime());
			String y=new SimpleDateFormat("yyyy").format(calendar.getTime());
			calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			textview_bottom.setText(y+"年"+s+"月 ");
		}else {
			String s = new SimpleDateFormat("MMM").format(calendar.getTime());
			String y = new SimpleDateFormat("yyyy").format(calendar.getTime());
			textview_bottom.setText(s + " " + y);
		}

		getSleepData();
		super.onResume();
	}

	/**
	 * Shows the progress dialog, then starts the cloud request for the month in calendar. The
	 * dialog is closed by mHandler or by the broadcast receiver.
	 */
	private void getSleepData() {
		showProgressDialog();
		if (getActivity() != null) {
			getCloudSleepData(calendar);
		}
	}

	@Override
	public void onPause() {
		Logger.w(TAG, "onPause()-->");
		super.onPause();
	}

	/**
	 * Replaces the chart with a new AllMonthSleepRecordView sized to the screen width minus 40 dp
	 * and to the measured height. It does nothing until the height is known and the data is
	 * non-null. For example, 1080 px at density 3 gives a width of 1080 - 120 = 960.
	 */
	private void initAllMonthSleepView(List<AllSleepRecordData> allDatas) {

		if(PublicData.mCommonViewHeight != 0 && allDatas != null){
			common_show_layout.removeAllViews();
			AllMonthSleepRecordView allView = new AllMonthSleepRecordView(rootView.getContext());
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (screenWidth - 40 * scale),PublicData.mCommonViewHeight);
			allView.setLayoutParams(params);
			allView.setContentSize((int) (screenWidth - 40 * scale),PublicData.mCommonViewHeight);
			allView.setMarginTop(PublicData.mCommonViewHeight-60);
			allView.setSpace((int) (5 * scale));
			allView.setData(allDatas);
			allView.setStandard(targetSleep);
			common_show_layout.addView(allView);
		}
	}

	/**
	 * Shows the goal hours in purple with the hours hint below it, and makes the chart area
	 * visible.
	 */
	public void showRealAndGoalData(){
		common_day_layout.setVisibility(View.GONE);
		common_weekAndMonth_layout.setVisibility(View.VISIBLE);
		common_weekAndMonth_tv_center02.setText(targetSleep + "");
		common_weekAndMonth_tv_center02.setTextColor(Color.parseColor("#7661AA"));
		// getString needs an attached activity, so the hint text is skipped after detach.
		if (getActivity() != null) {
			common_weekAndMonth_tv_center03.setText(getString(R.string.sleeps_hint_hours)+ " " + getString(R.string.bar_title_sleep));
		}
		common_weekAndMonth_tv_center03.setTextColor(Color.parseColor("#A8A8A8"));
		common_show_layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Same month move and label update as showMonthData, but relative: addMonth months from day 1
	 * of the current calendar value. For example, on 15 March with March shown, +1 gives 1 April,
	 * which is after today, so it shows a toast, returns false and goes back to 1 March.
	 */
	public boolean showMonthCalendar(int addMonth){
		boolean flag;
		// Setting day 1 before adding avoids overflow from day 31 into the following month. 31
		// January plus one month would otherwise not stay in February.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.MONTH, addMonth);

		//判断是否是超过了当天
		Date dd = calendar.getTime();
		if(TimesrUtils.getLocalUnixDate(dd.getTime() / 1000) > TimesrUtils.getLocalUnixDate(System.currentTimeMillis() / 1000)){
			flag = false;
			//提示
			Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.MONTH, -1);
		}else{
			flag = true;
			textview_top.setText(getString(R.string.months));
			//根据语言改变对应的月
			Resources res = getResources();
			//获取config
			Configuration conf = res.getConfiguration();
			//获取系统当前语言 中文是zh-CN，英文是en-US等
			String language = conf.locale.getLanguage();
			Log.d(TAG, "--------language:" + language);
			if("en".equals(language)){
				String s =new SimpleDateFormat("MMM",Locale.ENGLISH).format(calendar.getTime());
				String y = new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(s + " " + y);
			}else if("zh".equals(language)){
				String s=new SimpleDateFormat("MM").format(calendar.getTime());
				String y=new SimpleDateFormat("yyyy").format(calendar.getTime());
				int tmp = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				textview_bottom.setText(y+"年"+s+ "月01" + "日 - " + y+"年"+s+ "月" + tmp + "日 ");
			}else if("ja".equals(language)){
				String s=new SimpleDateFormat("M").format(calendar.getTime());
				String y=new SimpleDateFormat("yyyy").format(calendar.getTime());
				calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				textview_bottom.setText(y+"年"+s+"月 ");
			}else {
				String s = new SimpleDateFormat("MMM").format(calendar.getTime());
				String y = new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(s + " " + y);
			}

			firstDayOfMonth = calendar.getTime();
			int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			days = maxDay;
			Log.d(TAG, ">>>>>>>>>>>>>>>>days:" + days);
		}

		return flag;
	}

	/**
	 * 获取云端睡眠数据按月展示
	 * @param calendar
	 */
	public void getCloudSleepData(Calendar calendar){
		// The calendar argument is only formatted, and the result is not used. The range comes
		// from firstDayOfMonth and days.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		sdf.format(calendar.getTime());

		TimeZone tz = TimeZone.getDefault();
		// Raw UTC offset in milliseconds, without any daylight-saving shift.
		int offset = tz.getRawOffset();

		 DateFormat sdf2 = new SimpleDateFormat("yyyy-MM");
		String year_month =  sdf2.format(firstDayOfMonth);

		Date w_begin = firstDayOfMonth;
		Date w_end = null;
		try {
			// Builds the last day as text, for example "2016-02" + "-" + 29 gives "2016-02-29".
			w_end = sdf.parse(year_month + "-" + days);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Calendar c = Calendar.getInstance();
		c.setTime(w_begin);//月的第一天
		// Converts the month's first morning to milliseconds and adds the raw offset.
		long startTime = TimesrUtils.getTimesMorning(c)*1000L + offset;
		c = Calendar.getInstance();
		c.setTime(w_end);//月的最后一天
		// Adding 86400 before the conversion treats getTimesMorning's value as seconds, so the end
		// is the morning after the last day, plus the offset.
		long endTime = ( TimesrUtils.getTimesMorning(c) + 86400) * 1000L + offset;

		// A new service is created for each request. mHandler receives the result, and handler
		// code 0 rereads respondBody from this instance.
		cloudDataService = new CloudDataService(getActivity(), mHandler);
		cloudDataService.setData();
		cloudDataService.getCloudSleepTotalData(startTime, endTime, "1");
		respondBody = cloudDataService.respondBody;
		Log.d(TAG, ">>respondBody:" + respondBody);
	}

	/**
	 * Registers the download-result receiver for the life of the fragment. onDestroy unregisters
	 * it, so the two calls must stay paired.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		getActivity().registerReceiver(mRecData, DownloadSleepDataService.makeGattUpdateIntentFilter());
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mRecData);
		super.onDestroy();
	}

	/**
	 * 睡眠数据下载结果
	 */
	private final BroadcastReceiver mRecData = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			if ("cn.appscomm.pedometer.service.DOWNLOADSLEEP_DATA_OK".equals(action)) {
				if (mProgressDialog != null && getActivity() != null) {
					mProgressDialog.dismiss();
				}
				getSleepData();
			} else if ("cn.appscomm.pedometer.service.DOWNLOADSLEEP_DATA_FAIL".equals(action)) {
				if (mProgressDialog != null && getActivity() != null) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(getActivity(), R.string.download_sportdata_fail, Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Adds hours to the 1-based day entry and rounds the total to two decimals through text. For
	 * example, 7.4567 becomes "7.46" and then 7.46. Days above the list size are skipped.
	 */
	private void updatePerDayData(int day, double sleep) {
		if (mDatas != null && day <= mDatas.size()) { //保护代码
			mDatas.get(day - 1).dsleeps += sleep;
			mDatas.get(day - 1).dsleeps = Double.parseDouble(String.format("%.2f", mDatas.get(day - 1).dsleeps));
		}
	}

	/**
	 * Builds mDatas from the local cache for the month in calendar. When the status code is 2000,
	 * it only shows the progress dialog and leaves mDatas as it was.
	 */
	private void getDataFromLocal() {
		// 获取本地某月数据
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		cal.setTime(calendar.getTime());
		cal.set(Calendar.DAY_OF_MONTH, 1);
		String startDate = sdf.format(cal.getTime());
		cal.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		String endDate = sdf.format(cal.getTime());
		Log.d(TAG, "get month region is :" + startDate + "--" + endDate);
		final int re[] = new int[1];
		List<SleepData> list1 = dbService.getSleepCacheDataList(startDate, endDate, re);
		if (re[0] == 2000) {
			showProgressDialog();
		} else {
			Log.d(TAG, "return value: " + re[0]);
			mDatas = new ArrayList<AllSleepRecordData>();
			// One zero entry per day, labelled "1" to days, so days with no records still show a
			// bar slot.
			for (int i = 0; i < days; i++) {
				mDatas.add(new AllSleepRecordData(0, String.valueOf(i + 1)));
			}
			List<HashMap<String, List<SleepTime>>> listDayResult = DataService
					.getOneDaySleepTimeListByDate2(list1);
			if (listDayResult == null) {
				Log.d(TAG, "GetDayResult is Null");
			} else {
				for (HashMap<String, List<SleepTime>> li : listDayResult) {
					if (li.get("datetime") != null) {
						// Assigns the record to a day by the endTime of its first SleepTime.
						long time1 = li.get("datetime").get(0).endTime;
						long intLightSleep = DataService.totalLightSleep(li) / 1000;
						long intDeepSleep = DataService.totalDeepSleep(li) / 1000;

						// Each total is divided by 1000 and then by 60 to get minutes, and by 60f
						// again when passed on, giving hours. For example, 27,000,000 gives
						// 27,000, then 450, then 7.5. The integer divisions truncate before the
						// last step.
						long totalSleep = (intLightSleep + intDeepSleep) / 60;

						//得到时间
						Calendar cal1 = Calendar.getInstance();
						// Reads the day of month in GMT, not the local zone.
						cal1.setTimeZone(TimeZone.getTimeZone("GMT"));
						cal1.setTimeInMillis(time1);
						// This local days hides the field, which keeps the month length.
						int days = cal1.get(Calendar.DAY_OF_MONTH);
						updatePerDayData(days, totalSleep / 60f);
					}
				}
			}
		}
	}

	/**
	 * Closes any earlier dialog before showing a new one, so repeated fetches never stack dialogs.
	 */
	public void showProgressDialog(){
		if(getActivity() != null) {
			String title = getString(R.string.app_name);
			String message = getString(R.string.login_loading);
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
			mProgressDialog = DialogUtil.comProDialog(getActivity(), title, message);
			if (getActivity() != null) {
				mProgressDialog.show();
			}
		}
	}

	/**
	 * 解析云端返回的月睡眠数据
	 * @param respondBody
	 */
	private void parseData(String respondBody){
		try {
			mDatas = new ArrayList<AllSleepRecordData>();
			if(respondBody.indexOf("\"result\"") != -1 && respondBody.indexOf("\"message\"") != -1
					&& respondBody.indexOf("\"data\"") != -1){
				JSONObject jsonObj = null;
				jsonObj = new JSONObject(respondBody);
				//解析
				String result = jsonObj.getString("result");
				mDatas.clear();
				if("0".equals(result)){
					JSONArray jsonArray = jsonObj.getJSONArray("data");
					Log.d(TAG, ">>jsonArray Length:" + jsonArray.length());
					JSONObject json;

					Map<String, Double> map = new HashMap<String, Double>();
					if (jsonArray != null && !"".equals(jsonArray) && jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							json = jsonArray.getJSONObject(i);
							double lightDuration = json.getDouble("lightDuration");
							double deepDuration = json.getDouble("deepDuration");
							double total = lightDuration + deepDuration;
							String days = json.getString("days");
							// The map key is everything from index 6 on. A lookup matches only
							// when that leaves exactly the two-digit day, as "20160205" gives
							// "05". Duplicate days keep the last entry's total.
							days = days.substring(6);
							map.put(days, total);
						}
					}

					// After the loop above, days refers again to the field, the month length, so
					// one entry is added per day from 1 to the last day.
					for (int i = 1; i <= days; i++) {
						String day = "";
						// Only days 1, 7, 13, 19, 25 and 30 get a label. Other days get an empty
						// label, leaving the axis uncluttered.
						if(i == 1 || i == 7 || i == 13 || i == 19 || i == 25 || i == 30){
							day = i+"";
						}
						String key ;
						// Pads to two digits to match the keys, for example 5 becomes "05".
						if(i<10){
							key = "0"+i;
						}else {
							key = i+"";
						}
						if(map.containsKey(key)){
							AllSleepRecordData mData = new AllSleepRecordData(map.get(key), day);
							Log.d(TAG, ">>month" + i + ":" + map.get(key));
							mDatas.add(mData);
						}else{
							AllSleepRecordData mData = new AllSleepRecordData(0, day);
							mDatas.add(mData);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles CloudDataService replies on the main thread. Code 0 parses respondBody, shows the
	 * goal and draws the chart. Codes -4 to -1 and 1 to 4 only log msg.obj and close the dialog,
	 * so they leave the old chart in place.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -4:
				Log.d(TAG, (String) msg.obj);
				if (mProgressDialog != null && getActivity() != null) {
					mProgressDialog.dismiss();
				}
				break;
			case -3:
				Log.d(TAG, (String) msg.obj);
				if (mProgressDialog != null && getActivity() != null) {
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
				if (mProgressDialog != null && getActivity() != null) {
					mProgressDialog.dismiss();
				}
				break;
			case 0:
				Log.d(TAG, (String) msg.obj);
				respondBody = cloudDataService.respondBody;
				Log.d(TAG, ">>结果：" + respondBody);
				parseData(respondBody);
				showRealAndGoalData();
				initAllMonthSleepView(mDatas);
				if (mProgressDialog != null && getActivity() != null) {
					mProgressDialog.dismiss();
				}
				break;
			case 1:
				Log.d(TAG, (String) msg.obj);
				if (mProgressDialog != null && getActivity() != null) {
					mProgressDialog.dismiss();
				}
				break;
			case 2:
				Log.d(TAG, (String) msg.obj);
				if (mProgressDialog != null && getActivity() != null) {
					mProgressDialog.dismiss();
				}
				break;
			case 3:
				Log.d(TAG, (String) msg.obj);
				if (mProgressDialog != null && getActivity() != null) {
					mProgressDialog.dismiss();
				}
				break;
			case 4:
				Log.d(TAG, (String) msg.obj);
				if (mProgressDialog != null && getActivity() != null) {
					mProgressDialog.dismiss();
				}
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Starts a database load only when loadMonthSleepFinish is true, clearing the flag first so a
	 * second call does not start another thread while one is running.
	 */
	private class MyMonthSleepLoadCallBack implements AllMonthSleepRecordView.LoadCallBack {
		@Override
		public void load() {
			if (loadMonthSleepFinish) {
				Logger.i(TAG, "MyMonthSleepLoadCallBack-->");
				loadMonthSleepFinish = false;
				new CommonThreadGetDBData().start();
			}
		}
	}

	/**
	 * Reads one page of month records on a background thread, then draws them on the UI thread.
	 * loadMonthSleepFinish stays false afterward, so load() starts no further thread until
	 * something sets it true again.
	 */
	private class CommonThreadGetDBData extends Thread {
		@Override
		public synchronized void run() {
			Log.d(TAG, ">>进入CommonThreadGetDBData：");
			mAllMonthSleepRecordDataList.clear();
			mAllMonthSleepRecordDataList.addAll(0,dbService.getAllMonthSleepRecordDataList(currentDaySleepsDay, days, firstDayOfMonth));
			Logger.i(TAG, "currentDaySleepsDay=" + currentDaySleepsDay + " mAllMonthSleepRecordDataList="
							+ mAllMonthSleepRecordDataList.size());
			// Advances the paging offset by 7 for the next load.
			currentDaySleepsDay += 7;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showRealAndGoalData();
					// Copies the shared list before the clear below, so the chart keeps its own
					// list.
					ArrayList<AllSleepRecordData> allDatas = new ArrayList<AllSleepRecordData>();
					for (int i = 0; i < mAllMonthSleepRecordDataList.size(); i++) {
						allDatas.add(mAllMonthSleepRecordDataList.get(i));
					}
					initAllMonthSleepView(allDatas);
					loadMonthSleepFinish = false;
					mAllMonthSleepRecordDataList.clear();
				}
			});
		}
	}

}
