/*
 * Shows one month of daily distance totals as a bar-style chart inside a Fragment hosted by
 * MainActivity. On each resume it resets to the current month, reads the step and distance targets
 * from preferences and builds the header text for the UI language. It then calls getSportData,
 * which opens a progress dialog and asks CloudDataService for the month's range; the reply comes
 * back through mHandler, where parseData rebuilds mDatas with one entry per day and
 * initCommonDistanceMonthView draws it. The fields calendar, firstDayOfMonth and days must move
 * together, because the request range and the number of chart entries come from them. The chart is
 * drawn only once the static PublicData.mCommonViewHeight has been measured, so drawing may happen
 * either in the layout listener or in the handler, whichever comes last. Tapping the day or week
 * tab, or swiping down, restarts MainActivity with a dateType code and finishes the current one.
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
import cn.talrolor.zefit2.mykronoz.UI.DistanceRecordMonthView;
import cn.talrolor.zefit2.mykronoz.model.AllRecordData;
import cn.talrolor.zefit2.mykronoz.model.SportDataCache;
import cn.talrolor.zefit2.mykronoz.model.SportsEveryDate;
import cn.talrolor.zefit2.mykronoz.service.CloudDataService;
import cn.talrolor.zefit2.mykronoz.service.DBService;
import cn.talrolor.zefit2.mykronoz.service.DBService2;
import cn.talrolor.zefit2.mykronoz.service.DownloadSportDataService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabSportsNewDistanceMonthActivity extends Fragment
{
	private final static String TAG = "TabSportsNewDistanceMonthActivity";

	/**
	 * mRecData compares incoming broadcasts against this action, and on a match it dismisses the
	 * dialog and requests the cloud data again.
	 */
	public static final String ACTION_RECV_SPORTDATA_SUCCESS = "cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_OK";

	/**
	 * On this action mRecData dismisses the dialog and shows a download-failure toast instead of
	 * reloading.
	 */
	public static final String ACTION_RECV_SPORTDATA_FAIL = "cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_FAIL";

	/**
	 * Month being shown, kept on day 1 by onResume and the navigation methods so that adding
	 * months cannot overflow the day.
	 */
	private Calendar				calendar;			// 模拟显示
	/**
	 * Snapshot of calendar at day 1, used as the start of every requested or cached date range.
	 */
	private Date					firstDayOfMonth;	// 当前月的
	/**
	 * Survives onDestroyView, so a later onCreateView returns the same tree without inflating or
	 * initialising again.
	 */
	private View					rootView				= null;				// 缓存Fragment
																				// view
	private TextView				title;												// 标题
	private ImageButton				btn_left;											// title
																						// 左边
	private LinearLayout			layout_top_title;									// title
																						// 布局，日，周，月切换
	private TextView				tv_day;
	private TextView				tv_week;
	private TextView				tv_months;
	private TextView				textview_top;										// 切换显示的时间顶部
	private TextView				textview_bottom;									// 切换显示的时间底部
	// 切换按钮
	private ImageButton				imagebutton_sub;
	private ImageButton				imagebutton_add;
	// ----常规房间
	private LinearLayout			common_layout;						// 常规显示大布局
	// --天房间
	private RelativeLayout			common_day_layout;
	private TextView				common_day_tv_left01;				// 当前的步数
	private TextView				common_day_tv_left02;				// 目标步数
	private TextView				common_day_tv_right01;				// 当前卡路里
	private TextView				common_day_tv_right02;				// 目标卡路里
	// --周和月房间
	private RelativeLayout			common_weekAndMonth_layout;
	private TextView				common_weekAndMonth_tv_center01;	// 完成情况
	private TextView				common_weekAndMonth_tv_center02;	// 目标数量
	private TextView				common_weekAndMonth_tv_center03;	// 英里
	// ---- 通用显示
	private LinearLayout			common_show_layout;					// 通用显示布局
	private ImageView				common_show_split01;				// 分隔线01
	private ImageView				common_show_split02;				// 分隔线2
	// 底部箭头
	private ImageView				common_preAndNext_up;
	private ImageView				common_preAndNext_up_down;
	private ImageView				common_preAndNext_down;
	// 分享
	private ImageButton				btn_share;											// title
																						// 右边

	// ---
	private SportsEveryDate			mSportsEveryDate;
	private UIHelper				uiHelper;
	private DBService				dbService;

	/**
	 * targetSteps and targetDistance are reloaded from preferences in onResume; only
	 * targetDistance is shown and passed to the chart as its standard line.
	 */
	private int						dayEner;
	private int						daySteps;
	private int						dayTime;
	private int						targetSteps;
	private int						targetDistance;

	/**
	 * Touch coordinates: ACTION_DOWN fills x1/y1 and ACTION_UP fills x2/y2, and mTouchListener
	 * compares the two pairs to detect swipes.
	 */
	private float					x1								= 0;
	private float					x2								= 0;
	private float					y1								= 0;
	private float					y2								= 0;
	private DBService2				dbService2;
	/**
	 * Filled on a background thread by CommonThreadGetDBData and copied on the UI thread before
	 * being charted.
	 */
	private List<AllRecordData>		mAllRecordDataList				= new LinkedList<AllRecordData>();
	private int						currentDaySetpsDay				= 0;
	/**
	 * Number of days in the shown month; 28 only until onResume runs. It sets the last day of the
	 * request range and the number of chart entries.
	 */
	private int						days							= 28;
	/**
	 * 0 when the "heightunit" preference is "0", otherwise 1; showRealAndGoalData labels 0 as
	 * miles and 1 as kilometres.
	 */
	private int						lengthunit						= 0;
	// ---
	private List<AllRecordData>		mDatas;
	private CloudDataService		cloudDataService;
	/**
	 * Set to "2203" by init for this month view; "2201" and "2202" are the codes sent as dateType
	 * to open the day and week views.
	 */
	private String					commonShowType					= "";
	private int						screenWidth;
	private int						screenHeight;
	/**
	 * Screen density, static and so shared by every instance; converts dp margins to pixels, e.g.
	 * density 3 on a 1080 px screen gives a chart width of 1080 - 120 = 960.
	 */
	public static float				scale							= 1.0f;
	/**
	 * Only one dialog is kept; showProgressDialog dismisses any earlier one before creating a new
	 * one.
	 */
	private ProgressDialog			mProgressDialog					= null;
	public String					respondBody						= "";								// 服务器返回
	// ---

	public boolean					loadFinish = false;

	/**
	 * Views are found and listeners set only on the first call, but the touch listener is
	 * registered on every call because onDestroyView removes it each time. The host activity must
	 * be a MainActivity or the cast fails.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				if (rootView == null) 
				{
					rootView = inflater.inflate(R.layout.sports_view_new_step_day, container, false);
					
					uiHelper = new UIHelper(getActivity());

					/**
					 * 初始化UI组件
					 */
					findView();

					init();

					setListeners();

				}
				((MainActivity) getActivity()).registerMyTouchListener(mTouchListener);
				return rootView;
			}

			/**
			 * Removes the touch listener added in onCreateView so registrations stay balanced
			 * across view recreation.
			 */
			@Override
			public void onDestroyView() {
				((MainActivity) getActivity()).unRegisterMyTouchListener(mTouchListener);
				super.onDestroyView();
			}

	/**
	 * 初始化UI组件
	 */
	private void findView()
	{
		title = (TextView) rootView.findViewById(R.id.title); // 标题标签
		btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);// left按钮

		layout_top_title = (LinearLayout) rootView.findViewById(R.id.layout_top_title);
		tv_day = (TextView) rootView.findViewById(R.id.tv_day);
		tv_week = (TextView) rootView.findViewById(R.id.tv_week);
		tv_months = (TextView) rootView.findViewById(R.id.tv_months);
		textview_top = (TextView) rootView.findViewById(R.id.textview_top);
		// Tapping the top label opens the date picker handled by dateClick.
		textview_top.setOnClickListener(dateClick);
		textview_bottom = (TextView) rootView.findViewById(R.id.textview_bottom);
		imagebutton_sub = (ImageButton) rootView.findViewById(R.id.imagebutton_sub);
		imagebutton_add = (ImageButton) rootView.findViewById(R.id.imagebutton_add);

		common_layout = (LinearLayout) rootView.findViewById(R.id.common_layout);
		// 天
		common_day_layout = (RelativeLayout) rootView.findViewById(R.id.common_day_layout);
		common_day_tv_left01 = (TextView) rootView.findViewById(R.id.common_day_tv_left01);
		common_day_tv_left02 = (TextView) rootView.findViewById(R.id.common_day_tv_left02);
		common_day_tv_right01 = (TextView) rootView.findViewById(R.id.common_day_tv_right01);
		common_day_tv_right02 = (TextView) rootView.findViewById(R.id.common_day_tv_right02);
		// 周月
		common_weekAndMonth_layout = (RelativeLayout) rootView.findViewById(R.id.common_weekAndMonth_layout);
		common_weekAndMonth_tv_center01 = (TextView) rootView.findViewById(R.id.common_weekAndMonth_tv_center01);
		common_weekAndMonth_tv_center02 = (TextView) rootView.findViewById(R.id.common_weekAndMonth_tv_center02);
		common_weekAndMonth_tv_center03 = (TextView) rootView.findViewById(R.id.common_weekAndMonth_tv_center03);
		// Labels longer than 15 characters are shrunk to 15 sp so they fit the layout.
		if (common_weekAndMonth_tv_center01.getText().length() > 15)
		{
			common_weekAndMonth_tv_center01.setTextSize(15);
		}
		// 通用显示
		common_show_layout = (LinearLayout) rootView.findViewById(R.id.common_show_layout);

		// Runs before common_show_split02 is looked up below; this works because the listener body
		// only runs on a later layout pass, after the field has been assigned.
		getCommonViewHeight();

		common_show_split01 = (ImageView) rootView.findViewById(R.id.common_show_split01);
		common_show_split02 = (ImageView) rootView.findViewById(R.id.common_show_split02);
		// 上下切换箭头
		common_preAndNext_up = (ImageView) rootView.findViewById(R.id.common_preAndNext_up);
		common_preAndNext_up_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_up_down);
		common_preAndNext_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_down);
		// 分享
		btn_share = (ImageButton) rootView.findViewById(R.id.btn_right_share);

		// When an earlier instance has already measured the height, the lower split line is placed
		// at once, 60 px above the bottom of the chart area, e.g. height 500 gives a top margin of
		// 440.
		if (PublicData.mCommonViewHeight != 0)
		{
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) common_show_split02.getLayoutParams();
			lp.setMargins(0, PublicData.mCommonViewHeight - 60, 0, 0);
		}
	}

	/**
	 * Measures the chart area once per process: the height is stored in static PublicData, so
	 * later instances skip the listener entirely and use the stored value.
	 */
	public void getCommonViewHeight()
	{
		// 主要检测是否每次都会走动这里，如果每次都绘制，那么会有问题
		// 也就是以前是不是已经已经检测过了
		if (PublicData.mCommonViewHeight == 0)
		{
			ViewTreeObserver vto = common_show_layout.getViewTreeObserver();
			// 有节点改变时
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout() {
					// 移除当前的Listener，即已经走一次
					common_show_layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					// 获取真实高度
					PublicData.mCommonViewHeight = common_show_layout.getMeasuredHeight();
					// 初始化
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) common_show_split02.getLayoutParams();
					lp.setMargins(0, PublicData.mCommonViewHeight - 60, 0, 0);
					// mDatas may still be null here if the cloud reply has not arrived; the draw
					// method then does nothing and the handler draws later.
					initCommonDistanceMonthView(mDatas);
				}
			});
		}
	}

	/**
	 * 初始化数据
	 */
	private void init()
	{
		// Switches the header from a plain title to the day/week/month tab bar and marks the month
		// tab as selected.
		title.setVisibility(View.GONE);
		layout_top_title.setVisibility(View.VISIBLE);

		tv_months.setBackgroundResource(R.drawable.top_months_off_pressed);
		textview_top.setVisibility(View.VISIBLE);
		// -----

		String sunit = (String) ConfigHelper.getSharePref(getActivity(), "setting", "heightunit", 1);
		if (sunit != null)
		{
			if (sunit.equals("0"))
			{
				lengthunit = 0;
			}
			else
			{
				lengthunit = 1;
			}
			
		}
		commonShowType = "2203";
		// -----
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		Log.d(TAG, ">>width:" + screenWidth + "|height:" + screenHeight);
		scale = dm.density;

		// -----------
		// 隐藏，显示布局
		common_show_split01.setVisibility(View.GONE);
		common_show_split02.setVisibility(View.VISIBLE);
		//
		common_day_layout.setVisibility(View.GONE);
		common_weekAndMonth_layout.setVisibility(View.VISIBLE);
		//
		common_preAndNext_up_down.setVisibility(View.GONE);
		common_preAndNext_up.setVisibility(View.GONE);
		common_preAndNext_down.setVisibility(View.GONE);
		//
		mSportsEveryDate = new SportsEveryDate();
		dbService = new DBService(getActivity());
		// ----
		dbService2 = new DBService2(getActivity());
	}

	/**
	 * 设置监听器
	 */
	public void setListeners()
	{
		// tv_months gets no listener, so tapping the tab that is already shown does nothing.
		btn_left.setOnClickListener(clickLister);
		imagebutton_sub.setOnClickListener(clickLister);
		imagebutton_add.setOnClickListener(clickLister);
		btn_share.setOnClickListener(clickLister);
		//
		tv_day.setOnClickListener(clickLister);
		tv_week.setOnClickListener(clickLister);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		// Every resume discards any month the user navigated to and goes back to the current month
		// before reloading.
		Logger.w(TAG, "onResume()-->");
		// -----
		targetSteps = 7000;
		int total_step = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_steps_key", 2);
		if (total_step > 0)
		{
			targetSteps = total_step;
		}
		targetDistance = 5;
		int shpDistance = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
				"total_target_distance_key", 2);
		if (shpDistance > 0)
		{
			targetDistance = shpDistance;
		}
		// --------
		title.setText(R.string.sports_title);
		textview_top.setText(getString(R.string.months));

		// Day 1 is set before reading the month length, so a 30-day month gives days = 30 and
		// firstDayOfMonth its first day.
		calendar = Calendar.getInstance();
		calendar.set(Calendar.DATE, 1);
		days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		firstDayOfMonth = calendar.getTime();
		
		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		String language = conf.locale.getLanguage();
		Log.d(TAG, "--------language:" + language);
		// English shows "MMM yyyy" in English, Chinese shows a full first-to-last-day range,
		// Japanese shows year and month, and any other language shows the month abbreviation in
		// the default locale.
		if ("en".equals(language))
		{
			String month = new SimpleDateFormat("MMM", Locale.ENGLISH).format(calendar.getTime());
			String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
			textview_bottom.setText(month + " " + year);
		}
		else if ("zh".equals(language))
		{
			String month = new SimpleDateFormat("MM").format(calendar.getTime());
			String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
			int m = calendar.getActualMaximum(Calendar.DATE);
			textview_bottom.setText(year + "年" + month + "月" + "01日" + " - " + year + "年" + month + "月" + m + "日 ");
		}
		else if ("ja".equals(language))
		{
			String month = new SimpleDateFormat("M").format(calendar.getTime());
			String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
			int m = calendar.getActualMaximum(Calendar.DATE);
			textview_bottom.setText(year + "年" + month + "月" + " ");
		}
		else
		{
			String month = new SimpleDateFormat("MMM").format(calendar.getTime());
			String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
			textview_bottom.setText(month + " " + year);
		}
		// Loading starts before super.onResume returns, so the dialog appears as soon as the
		// fragment resumes.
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
		// Matches the registration in onActivityCreated; without it the receiver would stay
		// attached to the activity.
		getActivity().unregisterReceiver(mRecData);

		super.onDestroy();
	}

	/**
	 * 组件点击事件监听器
	 */
	View.OnClickListener clickLister = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) {
			// Each tab or back action starts a new MainActivity and finishes the current one, so
			// this fragment does not survive the switch.
			switch (v.getId())
			{
				// Back sends an empty dateType to MainActivity.
				case R.id.btn_left: // 返回
					Intent mIntent = new Intent(getActivity(), MainActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("dateType", "");
					mIntent.putExtras(bundle);
					getActivity().startActivity(mIntent);
					getActivity().finish();
					break;
				// The return value is ignored: the first day of an earlier month always lies
				// before today, so a step back is never rejected.
				case R.id.imagebutton_sub:
					showMonthCalendar(-1);
					getSportData();
					break;
				// A step forward past the current month is rejected, and then nothing is reloaded.
				case R.id.imagebutton_add:
					// ---
					if (showMonthCalendar(1))
					{
						getSportData();
					}
					break;

				case R.id.btn_right_share:
					CommonUtil.showShareView(getActivity());
					break;
				// The slide animation is applied after finish so it covers the change to the
				// restarted activity.
				case R.id.tv_day:
					commonShowType = "2201";
					Log.d(TAG, ">>从周下滑到天：" + commonShowType);
					Intent mIntent1 = new Intent(getActivity(), MainActivity.class);
					Bundle bundle1 = new Bundle();
					bundle1.putString("dateType", "2201");
					mIntent1.putExtras(bundle1);
					getActivity().startActivity(mIntent1);
					getActivity().finish();
					getActivity().overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
					break;

				case R.id.tv_week:
					commonShowType = "2202";
					Log.d(TAG, ">>从月下滑到周：" + commonShowType);
					Intent mIntent2 = new Intent(getActivity(), MainActivity.class);
					Bundle bundle2 = new Bundle();
					bundle2.putString("dateType", "2202");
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

	// 通过将此类添加到观察者
	private MainActivity.MyTouchListener mTouchListener = new MainActivity.MyTouchListener()
	{

		@Override
		public void onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
			}
			// Only DOWN and UP are used; the swipe is judged from these two points alone, with no
			// velocity or intermediate moves.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				x1 = event.getX();
				y1 = event.getY();
			}
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				x2 = event.getX();
				y2 = event.getY();
				Log.d(TAG, ">>>>y1:" + y1 + "|y2:" + y2);
				// Vertical movement is checked before horizontal, so a diagonal swipe with more
				// than 200 px of vertical travel counts as vertical, e.g. y1 = 300 and y2 = 600 is
				// a downward swipe.
				if (y1 - y2 > 200)
				{
					// up
				}
				else if (y2 - y1 > 200)
				{

					// The calendar is reset to today before the week view is opened in a new
					// activity.
					calendar.setTime(new Date());

					// down
					// 判断当前显示
					if ("2203".equals(commonShowType))
					{
						commonShowType = "2202";
						Log.d(TAG, ">>从月下滑到周：" + commonShowType);
						Intent mIntent = new Intent(getActivity(), MainActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("dateType", "2202");
						mIntent.putExtras(bundle);
						getActivity().startActivity(mIntent);
						getActivity().finish();
						getActivity().overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
					}
				}
				else
				{
					// Horizontal swipes over 50 px are recognised but trigger no action.
					if (x1 - x2 > 50)
					{
						// left to right
					}
					else if (x2 - x1 > 50)
					{
						// right to left
					}
				}

			}

		}

	};

	/**
	 * 点击显示当前会显示数据，可以返回数据库中查找
	 * 
	 * @param date1
	 */
	public boolean showMonthData(Date date1)
	{
		// Moves the calendar to day 1 of date1's month, then refreshes the header, firstDayOfMonth
		// and days; returns false if that month start lies after today. dateClick only passes days
		// up to today, so from there the month start never fails the check.
		boolean isOK = true;
 		calendar.setTime(date1);
		calendar.set(Calendar.DATE, 1);
		// Both sides are converted from seconds to local day numbers by TimesrUtils, so the
		// comparison is by calendar day, not by time of day.
		if (TimesrUtils.getLocalUnixDate(calendar.getTimeInMillis() / 1000) > TimesrUtils.getLocalUnixDate(System.currentTimeMillis() / 1000))
		{
			Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
			calendar.set(Calendar.DATE, 1);
			calendar.add(Calendar.MONTH, -1);
			isOK = false;
		}
		else
		{
			textview_top.setText(getString(R.string.months));
			
			Resources res = getResources();
			Configuration conf = res.getConfiguration();
			String language = conf.locale.getLanguage();
			Log.d(TAG, "--------language:" + language);
			if ("en".equals(language))
			{
				String month = new SimpleDateFormat("MMM", Locale.ENGLISH).format(calendar.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(month + " " + year);
			}
			else if ("zh".equals(language))
			{
				String month = new SimpleDateFormat("MM").format(calendar.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				int m = calendar.getActualMaximum(Calendar.DATE);
				textview_bottom.setText(year + "年" + month + "月" + "01日" + " - " + year + "年" + month + "月" + m + "日 ");
			}
			else if ("ja".equals(language))
			{
				String month = new SimpleDateFormat("M").format(calendar.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(year + "年" + month + "月" + " ");
			}
			else
			{
				String month = new SimpleDateFormat("MMM").format(calendar.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(month + " " + year);
			}
			// firstDayOfMonth and days are updated together so the next request covers exactly
			// this month.
			firstDayOfMonth = calendar.getTime();
			days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			Log.d(TAG, ">>>>>>>>>>>>>>>>days:" + days);
		}
		return isOK;
	}

	/**
	 * 显示某月的的数据
	 */
	public boolean showMonthCalendar(int addMonth)
	{
		// Same header and state update as showMonthData, but relative to the shown month: from the
		// current month, +1 reaches next month's first day, which lies after today, so the
		// calendar is stepped back and false is returned.
		boolean isOK = true;
		calendar.set(Calendar.DATE, 1);
		calendar.add(Calendar.MONTH, addMonth);
		// The date is moved to day 1 before the month is added, so month-length overflow cannot
		// skip a month. A later month lies after today and is undone by stepping back one month.
		// False tells the caller not to reload.
		if (TimesrUtils.getLocalUnixDate(calendar.getTimeInMillis() / 1000) > TimesrUtils.getLocalUnixDate(System.currentTimeMillis() / 1000))
		{
			Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
			calendar.set(Calendar.DATE, 1);
			calendar.add(Calendar.MONTH, -1);
			isOK = false;
		}
		else
		{
			textview_top.setText(getString(R.string.months));
			
			Resources res = getResources();
			Configuration conf = res.getConfiguration();
			String language = conf.locale.getLanguage();
			Log.d(TAG, "--------language:" + language);
			if ("en".equals(language))
			{
				String month = new SimpleDateFormat("MMM", Locale.ENGLISH).format(calendar.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(month + " " + year);
			}
			else if ("zh".equals(language))
			{
				String month = new SimpleDateFormat("MM").format(calendar.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				int m = calendar.getActualMaximum(Calendar.DATE);
				textview_bottom.setText(year + "年" + month + "月" + "01日" + " - " + year + "年" + month + "月" + m + "日 ");
			}
			else if ("ja".equals(language))
			{
				String month = new SimpleDateFormat("M").format(calendar.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				int m = calendar.getActualMaximum(Calendar.DATE);
				textview_bottom.setText(year + "年" + month + "月" + " ");
			}
			else
			{
				String month = new SimpleDateFormat("MMM").format(calendar.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(month + " " + year);
			}
			// Only reached when the move is accepted, so a rejected move leaves the request range
			// unchanged.
			firstDayOfMonth = calendar.getTime();
			days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			Log.d(TAG, ">>>>>>>>>>>>>>>>days:" + days);
		}

		return isOK;
	}

	/**
	 * Fills the summary layout with the target distance and its unit label; the number is the same
	 * for both units and only the label changes.
	 */
	public void showRealAndGoalData()
	{
		common_day_layout.setVisibility(View.GONE);
		common_weekAndMonth_layout.setVisibility(View.VISIBLE);
		// 设置显示颜色
		common_weekAndMonth_tv_center01.setTextColor(Color.parseColor("#FBB040"));
		common_weekAndMonth_tv_center02.setTextColor(Color.parseColor("#FBB040"));
		common_weekAndMonth_tv_center03.setTextColor(Color.parseColor("#FBB040"));

		// getString needs an attached fragment, so the labels are skipped once the fragment has
		// been detached.
		if (getActivity() != null)
		{
			// 单位 1 = 公里 0 =英里
			if (lengthunit == 0)
			{
				common_weekAndMonth_tv_center03.setText(getString(R.string.feetmiles).toLowerCase());
				common_weekAndMonth_tv_center02.setText("" + targetDistance);
			}
			else
			{
				common_weekAndMonth_tv_center03.setText(getString(R.string.km).toLowerCase());
				common_weekAndMonth_tv_center02.setText("" + targetDistance);
			}
		}

		common_show_layout.setVisibility(View.VISIBLE);

	}

	/**
	 * The calendar argument is not read; the range comes from firstDayOfMonth and days, e.g. a
	 * 30-day month gives "yyyy-MM-01 00:00:00" to "yyyy-MM-30 23:59:59".
	 */
	public void getCloudSportData(Calendar calendar)
	{
		// 日期
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); // 日期格式
		// 年月格式
		DateFormat sdf2 = new SimpleDateFormat("yyyy-MM");
		String year_month = sdf2.format(firstDayOfMonth);
		Date w_begin = firstDayOfMonth;
		String startTime = sdf.format(w_begin) + " " + "00:00:00";
		String endTime = year_month + "-" + (days) + " " + "23:59:59";

		// A new service is created for each request and bound to mHandler; the handler's success
		// case reads respondBody from this field, so it must hold the most recent service.
		cloudDataService = new CloudDataService(getActivity(), mHandler);
		cloudDataService.setData();

		// 1为月
		cloudDataService.getCloudSportData(startTime, endTime, "1");

		// Copied immediately after the request; mHandler reads it again on success, so the value
		// logged here may not be the final reply.
		respondBody = cloudDataService.respondBody;

		Log.d(TAG, ">>respondBody:" + respondBody);
	}

	/**
	 * 从本地缓存读取当月每天的距离
	 */
	private void getDataFromLocal()
	{
		// The end date uses the unpadded day count, which is always 28 to 31, so it keeps the
		// two-digit yyyy-MM-dd shape.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat sdf2 = new SimpleDateFormat("yyyy-MM");
		String year_month = sdf2.format(firstDayOfMonth);
		Date w_begin = firstDayOfMonth;
		String startTime = sdf.format(w_begin);
		String endTime = year_month + "-" + days;
		// Single-element array used as an out-parameter through which getCacheDataByDay returns
		// its status code.
		int[] re = { 0 };
		List<SportDataCache> mSportDataCaches = dbService.getCacheDataByDay(startTime, endTime, re);
		// Status 2000 only opens the progress dialog and leaves mDatas as it was; any other status
		// rebuilds the month from the cache.
		if (re[0] == 2000)
		{
			showProgressDialog();
		}
		else
		{
			Log.d(TAG, "return value: " + re[0]);
			mDatas = new ArrayList<AllRecordData>();
			mDatas.clear();
			// One zero-distance entry per day, labelled "1" to days, so days without cached data
			// still appear in the chart.
			for (int i = 1; i <= days; i++)
			{
				mDatas.add(new AllRecordData(0, String.valueOf(i)));
			}
			if (mSportDataCaches != null)
			{
				Calendar cal1 = Calendar.getInstance();
				// GMT keeps the day count converted to milliseconds on that exact calendar day,
				// with no shift from the local zone offset; value n maps to n × 86,400,000 ms.
				cal1.setTimeZone(TimeZone.getTimeZone("GMT"));
				for (SportDataCache mpData : mSportDataCaches)
				{
					float dis = mpData.sportDataDis;
					// sportDataDate 为天数，转换为毫秒
					cal1.setTimeInMillis(mpData.sportDataDate * 3600L * 24L * 1000L);
					String day = String.valueOf(cal1.get(Calendar.DAY_OF_MONTH));
					// Several cache rows for the same day overwrite one another, so the last row
					// wins.
					updatePerDayData(day, dis);
				}
			}
		}
	}

	/**
	 * 更新某天的距离
	 */
	private void updatePerDayData(String day, float dis)
	{
		// Linear search by label; the first match is updated and a label with no entry is ignored.
		// Labels must be unpadded, as String.valueOf produces.
		if (mDatas != null)
		{
			Iterator<AllRecordData> iterator = mDatas.iterator();
			while (iterator.hasNext())
			{
				AllRecordData ad1 = iterator.next();
				if (ad1.date.equals(day))
				{
					ad1.dist = dis;
					return;
				}
			}
		}
	}

	/**
	 * 初始化显示数据
	 */
	private void initCommonDistanceMonthView(List<AllRecordData> allDatas)
	{
		// Needs both a measured height and data; otherwise it is a no-op and a later caller draws
		// the chart.
		if (PublicData.mCommonViewHeight != 0 && allDatas != null)
		{
			// Clears old children so repeated draws replace the chart instead of stacking new
			// ones.
			common_show_layout.removeAllViews();
			DistanceRecordMonthView allView = new DistanceRecordMonthView(rootView.getContext());
			// Width is the screen minus 40 dp and height the measured area; the chart's top margin
			// of height - 60 matches the lower split line's position.
			allView.setLayoutParams(new ViewGroup.LayoutParams((int) (screenWidth - scale * 40), PublicData.mCommonViewHeight));
			allView.setContentSize((int) (screenWidth - scale * 40), PublicData.mCommonViewHeight);
			allView.setMarginTop(PublicData.mCommonViewHeight - 60);
			allView.setSpace((int) (5 * scale));
			allView.setData(allDatas);
			allView.setStandard(targetDistance);
			common_show_layout.addView(allView);
		}
	}

	//
	private class CommonThreadGetDBData extends Thread
	{
		@Override
		public synchronized void run() {
			Log.d(TAG, ">>进入CommonThreadGetDBData：");
			// Runs off the UI thread: it clears and refills the shared list from dbService2 for
			// days days starting at firstDayOfMonth, then posts the drawing to the UI thread.
			mAllRecordDataList.clear();

			currentDaySetpsDay = 0;
			mAllRecordDataList
					.addAll(0, dbService2.getAllRecordDataList(days, firstDayOfMonth));
			Logger.i(TAG, "currentDaySetpsDay=" + currentDaySetpsDay + " size=" + mAllRecordDataList.size());
			currentDaySetpsDay = currentDaySetpsDay + 7;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//
					showRealAndGoalData();
					Log.d(TAG, ">>commonShowType:" + commonShowType);
					// Draws only in month mode, on a copy of the list, and only then sets
					// loadFinish.
					if ("2203".equals(commonShowType))
					{
						List<AllRecordData> allDatas = new ArrayList<AllRecordData>();
						for (int i = 0; i < mAllRecordDataList.size(); i++)
						{
							allDatas.add(mAllRecordDataList.get(i));
						}
						initCommonDistanceMonthView(allDatas);
						
						loadFinish = true;
					}
				}
			});
		}
	}

	/**
	 * 日期点击监听
	 */
	View.OnClickListener dateClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			switch (v.getId())
			{
				// The picker opens on the shown calendar date, which is day 1 of the displayed
				// month.
				case R.id.textview_top: // 显示时间控件选择一个日期
					Calendar cal = Calendar.getInstance();
					cal.setTime(calendar.getTime());
					DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener()
					{
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// Acts only while the picker view is on screen.
							if (view.isShown())
							{
								SimpleDateFormat s1 = new SimpleDateFormat("yyyyMMdd");
								s1.setTimeZone(TimeZone.getDefault());
								Date date1 = null;
								try
								{
									// monthOfYear is zero-based, so +1 and padding give e.g. month
									// index 2 and day 5 as "03" and "05".
									date1 = s1.parse(year + String.format("%02d", (monthOfYear + 1))
											+ String.format("%02d", dayOfMonth));
								}
								catch (ParseException e)
								{
									// A parse failure is only logged and leaves date1 null.
									e.printStackTrace();
								}
								// 得到的时间的年月日,限制超过本日
								int offset;
								// Difference in local day numbers between the picked day and
								// today; any positive value is a future day and is rejected with a
								// toast.
								offset = (int) (TimesrUtils.getLocalUnixDate(date1.getTime() / 1000) -
										TimesrUtils.getLocalUnixDate(System.currentTimeMillis() / 1000));
								// ---
								if (offset > 0)
								{
									Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
								}
								else
								{
									showMonthData(date1);
									getSportData();
								}// ---

							}
						}
					}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
					dialog.show();
					break;
				default:
					break;
			}
		}

	};

	/**
	 * 开始下载数据
	 */
	private void getSportData()
	{
		// The dialog is dismissed by mHandler when the reply arrives, or by mRecData on a
		// broadcast.
		showProgressDialog();
		// 从网络获取数据
		getCloudSportData(calendar);
	}

	// 广播接收器
	private final BroadcastReceiver mRecData = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			// A success broadcast starts a fresh cloud request, which opens a new dialog in turn.
			if (ACTION_RECV_SPORTDATA_SUCCESS.equals(action))
			{
				if (mProgressDialog != null && getActivity() != null)
				{
					mProgressDialog.dismiss();
				}
				getSportData();
			}
			else if (ACTION_RECV_SPORTDATA_FAIL.equals(action))
			{
				if (mProgressDialog != null && getActivity() != null)
				{
					mProgressDialog.dismiss();
				}
				Toast.makeText(getActivity(), R.string.download_sportdata_fail, Toast.LENGTH_LONG).show();

			}
		}
	};

	/**
	 * 显示等待对话框
	 */
	public void showProgressDialog()
	{
		// Dismissing any earlier dialog first ensures that at most one is shown; touches outside
		// it do not cancel it.
		if (getActivity() != null)
		{
			String title = getString(R.string.app_name);
			String message = getString(R.string.login_loading);
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
			mProgressDialog = DialogUtil.comProDialog(getActivity(), title, message);
			mProgressDialog.setCanceledOnTouchOutside(false);
			if (getActivity() != null)
			{
				mProgressDialog.show();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Paired with unregisterReceiver in onDestroy, so registration follows the activity's life
		// rather than the view's.
		getActivity().registerReceiver(mRecData, DownloadSportDataService.makeGattUpdateIntentFilter());
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Receives CloudDataService results: every code logs msg.obj as a String and dismisses the
	 * dialog, but only code 0 parses the reply and redraws the chart.
	 */
	public Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
				case -4:
					Log.d(TAG, (String) msg.obj);
					if (mProgressDialog != null && getActivity() != null)
					{
						mProgressDialog.dismiss();
					}
					break;
				case -3:
					Log.d(TAG, (String) msg.obj);
					if (mProgressDialog != null && getActivity() != null)
					{
						mProgressDialog.dismiss();
					}
					break;
				case -2:
					Log.d(TAG, (String) msg.obj);
					if (mProgressDialog != null && getActivity() != null)
					{
						mProgressDialog.dismiss();
					}
					break;
				case -1:
					Log.d(TAG, (String) msg.obj);
					if (mProgressDialog != null && getActivity() != null)
					{
						mProgressDialog.dismiss();
					}
					break;
				case 0:
					Log.d(TAG, (String) msg.obj);
					// Reads the reply from the most recent service instance, which
					// getCloudSportData keeps in cloudDataService.
					respondBody = cloudDataService.respondBody;
					Log.d(TAG, ">>结果：" + respondBody);
					// Order matters: parseData replaces mDatas, then the summary text is set, and
					// the chart is drawn from the new list.
					parseData(respondBody);
					// 显示
					showRealAndGoalData();
					initCommonDistanceMonthView(mDatas);
					//
					if (mProgressDialog != null && getActivity() != null)
					{
						mProgressDialog.dismiss();
					}
					break;
				case 1:
					Log.d(TAG, (String) msg.obj);
					if (mProgressDialog != null && getActivity() != null)
					{
						mProgressDialog.dismiss();
					}
					break;
				case 2:
					Log.d(TAG, (String) msg.obj);
					if (mProgressDialog != null && getActivity() != null)
					{
						mProgressDialog.dismiss();
					}
					break;
				case 3:
					Log.d(TAG, (String) msg.obj);
					if (mProgressDialog != null && getActivity() != null)
					{
						mProgressDialog.dismiss();
					}
					break;
				case 4:
					Log.d(TAG, (String) msg.obj);
					if (mProgressDialog != null && getActivity() != null)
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
	 * Rebuilds mDatas from the JSON reply; if any of the three keys is missing or result is not
	 * "0", mDatas stays an empty, non-null list and the chart is drawn with no bars.
	 */
	private void parseData(String respondBody)
	{
		try
		{
			mDatas = new ArrayList<AllRecordData>();
			if (respondBody.indexOf("\"result\"") != -1 && respondBody.indexOf("\"message\"") != -1
					&& respondBody.indexOf("\"data\"") != -1)
			{
				JSONObject jsonObj = new JSONObject(respondBody);
				String result = jsonObj.getString("result");
				mDatas.clear();
				if ("0".equals(result))
				{
					JSONArray jsonArray = jsonObj.getJSONArray("data");
					Log.d(TAG, ">>jsonArray Length:" + jsonArray.length());
					// 使用map以结果为准
					Map<String, Double> map = new HashMap<String, Double>();
					int steps = 0;
					int cal = 0;
					double dist = 0;
					if (jsonArray != null && !"".equals(jsonArray) && jsonArray.length() > 0)
					{
						for (int i = 0; i < jsonArray.length(); i++)
						{
							JSONObject json = jsonArray.getJSONObject(i);
							steps = json.getInt("steps");
							cal = json.getInt("cal");
							dist = json.getDouble("dist");
							// The local days string shadows the field, taking the two-digit "dd"
							// from a "yyyyMMdd" value; the loop below reaches the field through
							// this.days.
							String days = json.getString("days").substring(6);
							// 是否为今天的数据??
							String sDays = json.getString("days");
							// 是否是当天的
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
							String day = sdf.format(new Date());
							// For today's row the server distance is replaced by the locally
							// stored running total times 1000, first converted from miles when
							// lengthunit is 0; e.g. a stored "3.2" in kilometre mode gives 3200.
							String cur_dist_total = (String) ConfigHelper.getSharePref(getActivity(), "setting", "cur_dis_total1", 1);
							// 单位 1 = 公里 0 =英里
							if (day.equals(sDays))
							{
								// 需要采用之前的日期数据
								String sunit = (String) ConfigHelper.getSharePref(getActivity(), "setting", "heightunit", 1);
								if (sunit != null)
								{
									if (sunit.equals("0"))
									{
										lengthunit = 0;
									}
									else
									{
										lengthunit = 1;
									}
									//
									try
									{
										if (lengthunit == 0)
										{
											dist = CommonUtil.Mile2KM(Double.parseDouble(cur_dist_total)) * 1000;
										}
										else
										{
											dist = Double.parseDouble(cur_dist_total) * 1000;
										}
									}
									catch (NumberFormatException e)
									{
										
										// An unparsable stored total leaves the server's distance
										// for today unchanged.
										e.printStackTrace();
									}
								}
							}
							// ----

							map.put(days, dist);
						}
					}

					for (int i = 1; i <= this.days; i++)
					{
						String day = "";
						// Only days 1, 7, 13, 19, 25 and 30 carry a label; every other day, e.g.
						// day 8, gets an empty label but still has its distance.
						if (i == 1 || i == 7 || i == 13 || i == 19 || i == 25 || i == 30)
						{
							day = "" + i;
						}
						String key = "";
						// Zero-padding matches the "dd" keys, e.g. i = 5 looks up "05"; days
						// missing from the reply get 0.0.
						if (i < 10)
						{
							key = "0" + i;
						}
						else
						{
							key = "" + i;
						}
						if (map.containsKey(key))
						{
							AllRecordData mData = new AllRecordData(0, day, map.get(key).doubleValue());
							Log.d(TAG, ">>month" + i + ":" + map.get(key));
							mDatas.add(mData);
						}
						else
						{
							AllRecordData mData = new AllRecordData(0, day, 0.0);
							mDatas.add(mData);
						}
					}
				}
			}

		}
		catch (JSONException e)
		{
			
			e.printStackTrace();
		}
	}
}
