/*
 * Shows one day of walking distance from a cloud service as a summary and a bar chart. The summary
 * shows the day's distance, its percentage of a distance goal, and the distance unit, and the
 * chart has 24 hourly values. onResume reads the goals and the stored date and formats the date
 * header, then calls getSportData, which shows a progress dialog and asks CloudDataService for
 * that day. On success mHandler parses the JSON into current24HDistance and dayDistance, then
 * calls showRealAndGoalData and initCommonDistanceView in that order. The selected day lives in
 * calendar and is written back to GlobalApp. Arrow buttons, a date picker and vertical swipes
 * change the day, or restart MainActivity with a dateType code for the week or month view.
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
import cn.talrolor.zefit2.mykronoz.UI.DistanceRecordDayView;
import cn.talrolor.zefit2.mykronoz.application.GlobalApp;
import cn.talrolor.zefit2.mykronoz.model.AllRecordData;
import cn.talrolor.zefit2.mykronoz.model.SportDataCache;
import cn.talrolor.zefit2.mykronoz.model.SportsEveryDate;
import cn.talrolor.zefit2.mykronoz.service.CloudDataService;
import cn.talrolor.zefit2.mykronoz.service.DBService;
import cn.talrolor.zefit2.mykronoz.service.DBService2;
import cn.talrolor.zefit2.mykronoz.service.DataService;
import cn.talrolor.zefit2.mykronoz.service.DownloadSportDataService;

import java.math.BigDecimal;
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
 * Fragment that must be hosted by MainActivity, because onCreateView and onDestroyView cast
 * getActivity() to it to register the swipe listener.
 */
public class TabSportsNewDistanceDayActivity extends Fragment {

	private static final String TAG = "TabSportsNewDistanceDayActivity";

	private UIHelper uiHelper;
	private View rootView;
	private TextView title;
	private ImageButton btn_left;
	private ImageButton btn_share;
	private LinearLayout layout_top_title;
	private TextView tv_day;
	private TextView tv_week;
	private TextView tv_months;

	private TextView textview_top;
	private TextView textview_bottom;
	private ImageButton imagebutton_sub;
	private ImageButton imagebutton_add;

	private Calendar calendar;
	private SimpleDateFormat df1;
	private SimpleDateFormat df2;
	private SimpleDateFormat df3;

	private LinearLayout common_layout;
	private RelativeLayout common_day_layout;
	private TextView common_day_tv_left01;
	private TextView common_day_tv_left02;
	private TextView common_day_tv_right01;
	private TextView common_day_tv_right02;

	// 全局变量数据
	private GlobalApp app;

	private RelativeLayout common_weekAndMonth_layout;
	private TextView common_weekAndMonth_tv_center01;
	private TextView common_weekAndMonth_tv_center02;
	private TextView common_weekAndMonth_tv_center03;

	// 中间区域布局方式，包括条形图等。
	private LinearLayout common_show_layout;
	// 条形图竖线
	private ImageView common_show_split01;
	// 时间轴竖线
	private ImageView common_show_split02;
	// 滑动位置图标
	private ImageView common_preAndNext_up;
	private ImageView common_preAndNext_up_down;
	private ImageView common_preAndNext_down;

	// 目标步数
	private int targetSteps;
	/**
	 * Paging offset for the record list loaded in CommonThreadGetDBData; that thread resets it to
	 * 0 before the query and advances it by 7 after.
	 */
	private int currentDaySetpsDay = 0;
	private int daySteps;
	private int dayEner;
	private int dayTime;
	/**
	 * Day total in kilometres, built by adding each hour's value; showDayCalendar resets it to 0
	 * and parseData only adds to it.
	 */
	private double dayDistance;
	/**
	 * Distance goal used as the divisor for the percentage; onResume sets it to 5 unless the
	 * stored preference is greater than 0.
	 */
	private int targetDistance;

	private int screenWidth;
	private int screenHeight;
	/**
	 * Display density, set in init and shared by every instance because it is static; sizes such
	 * as 40 * scale turn density-independent amounts into pixels.
	 */
	public static float scale = 1.0f;

	/**
	 * Only stored by setMarginTop; no other method in this class reads it.
	 */
	private int marginTop = 0;

	private SportsEveryDate mSportsEveryDate;

	private List<AllRecordData> mAllRecordDataList = new LinkedList<>();

	private DBService dbService;
	private DBService2 dbService2;
	private CloudDataService cloudDataService;

	private float x1;
	private float x2;
	private float y1;
	private float y2;

	/**
	 * "1101" after init, "2201" once showRealAndGoalData has run, and "2202" or "2203" when
	 * leaving for the week or month view; the swipe handler acts only on "2201".
	 */
	private String commonShowType = "";

	private ProgressDialog mProgressDialog = null;

	// 需要显示的距离数据表
	private float[] current24HDistance = new float[24];

	// 云端数据的返回结果
	public String respondBody = "";

	/**
	 * Preference text parsed as kilometres in showRealAndGoalData, and only when the selected day
	 * is today.
	 */
	private String cur_dist_total;
	// 英制（0）公制（1）
	private int lengthunit = 0;

	/**
	 * Called again each time the view is recreated, so app is refreshed every time while the view
	 * is inflated only once. The touch listener is registered on every call and removed in
	 * onDestroyView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (getActivity() != null) {
			app = (GlobalApp) getActivity().getApplication();
		}

		// Keeps the first inflated view and its wiring, so that findView, init and setListeners
		// run once per fragment instance.
		if (rootView == null) {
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
	 * Unregisters the swipe listener before the view goes, matching the registration done on every
	 * onCreateView.
	 */
	@Override
	public void onDestroyView() {
		((MainActivity) getActivity()).unRegisterMyTouchListener(mTouchListener);
		super.onDestroyView();
	}

	/**
	 * Margin Top
	 */
	public void setMarginTop(int top) {
		// Records the value only; nothing here applies it to a layout.
		marginTop = top;
	}

	private void findView() {
		title = (TextView) rootView.findViewById(R.id.title);
		btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);
		btn_share = (ImageButton) rootView.findViewById(R.id.btn_right_share);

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
		// Checks the text the layout was inflated with, before init replaces it; labels longer
		// than 8 characters are set to size 16.
		if (common_day_tv_right02.getText().toString().length() > 8) {
			common_day_tv_right02.setTextSize(16);
		}

		common_weekAndMonth_layout = (RelativeLayout) rootView.findViewById(R.id.common_weekAndMonth_layout);
		common_weekAndMonth_tv_center01 = (TextView) rootView.findViewById(R.id.common_weekAndMonth_tv_center01);
		common_weekAndMonth_tv_center02 = (TextView) rootView.findViewById(R.id.common_weekAndMonth_tv_center02);
		common_weekAndMonth_tv_center03 = (TextView) rootView.findViewById(R.id.common_weekAndMonth_tv_center03);

		common_show_layout = (LinearLayout) rootView.findViewById(R.id.common_show_layout);

		// The listener registered here fires after layout, by which time common_show_split01 below
		// has been assigned, so the listener can use it.
		getCommonViewHeight();

		common_show_split01 = (ImageView) rootView.findViewById(R.id.common_show_split01);
		common_show_split02 = (ImageView) rootView.findViewById(R.id.common_show_split02);
		common_preAndNext_up = (ImageView) rootView.findViewById(R.id.common_preAndNext_up);
		common_preAndNext_up_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_up_down);
		common_preAndNext_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_down);

		// When an earlier instance has already measured the chart area, the height is in the
		// static PublicData field, and the vertical line is placed at once, 60 pixels above the
		// bottom.
		if (PublicData.mCommonViewHeight != 0) {
			// 背景竖线条处理
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) common_show_split01.getLayoutParams();
			lp.setMargins(0, PublicData.mCommonViewHeight - 60, 0, 0);
		}
	}

	// 功能：获取通用视图的高度
	public void getCommonViewHeight() {
		// Measures the chart area once per process: PublicData.mCommonViewHeight stays 0 until the
		// first layout pass stores it, and later calls skip the listener.
		if (PublicData.mCommonViewHeight == 0) {
			ViewTreeObserver vto = common_show_layout.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Removes itself first so that later layout passes do not measure again or
					// redraw the chart.
					common_show_layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					PublicData.mCommonViewHeight = common_show_layout.getMeasuredHeight();
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) common_show_split01.getLayoutParams();
					lp.setMargins(0, PublicData.mCommonViewHeight - 60, 0, 0);

					// Draws the chart now, because initCommonDistanceView does nothing while the
					// height is still 0.
					initCommonDistanceView(current24HDistance);
				}

			});
		}
	}

	/**
	 * Sets up the one-time state: the header style, the unit from preferences, the screen size and
	 * density, an empty chart, and the database services.
	 */
	private void init() {
		title.setVisibility(View.GONE);
		// 使用新的头部布局
		layout_top_title.setVisibility(View.VISIBLE);
		tv_day.setBackgroundResource(R.drawable.top_day_off_pressed);
		textview_top.setVisibility(View.VISIBLE);

		// 英制（0）公制（1）
		String sunit = (String) ConfigHelper.getSharePref(getActivity(), "setting", "heightunit", 1);
		// Preference "0" selects imperial and any other non-null text selects metric; a null
		// result keeps the default 0, which is imperial.
		if (sunit != null) {
			if (sunit.equals("0"))
				lengthunit = 0;
			else
				lengthunit = 1;
		}

		// Starts in a state the swipe handler ignores, so swipes do nothing until a fetch has
		// shown the summary and set "2201".
		commonShowType = "1101";
		DisplayMetrics dm = new DisplayMetrics();

		if (getActivity() != null) {
			dm = getResources().getDisplayMetrics();
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
			Log.d( TAG,">>width:" + screenWidth + "|height:" + screenHeight );
			scale = dm.density;
			if (getActivity() != null) {
				if (lengthunit == 0)
					common_day_tv_left02.setText(getString(R.string.feetmiles).toLowerCase());
				else
					common_day_tv_left02.setText(getString(R.string.km).toLowerCase());
			}
			if (getActivity() != null)
				common_day_tv_right02.setText(getString(R.string.sleep_goal).toLowerCase());
		}

		// On the first creation the chart height is usually still unknown, so this call may do
		// nothing and the layout listener draws the chart instead.
		initCommonDistanceView(current24HDistance);
		common_show_split01.setVisibility(View.VISIBLE);
		common_show_split02.setVisibility(View.GONE);
		common_preAndNext_up_down.setVisibility(View.GONE);
		common_preAndNext_up.setVisibility(View.GONE);
		common_preAndNext_down.setVisibility(View.GONE);

		mSportsEveryDate = new SportsEveryDate();

		dbService = new DBService(getActivity());
		dbService2 = new DBService2(getActivity());
	}

	public void setListeners() {
		btn_left.setOnClickListener(clickLister);
		imagebutton_sub.setOnClickListener(clickLister);
		imagebutton_add.setOnClickListener(clickLister);
		tv_week.setOnClickListener(clickLister);
		tv_months.setOnClickListener(clickLister);
		btn_share.setOnClickListener(clickLister);
	}

	/**
	 * Routes the header buttons; the day arrows move calendar and refetch, and the week and month
	 * tabs restart MainActivity with a dateType code and finish the current activity.
	 */
	View.OnClickListener clickLister = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent mIntent = null;
			Bundle bundle = null;
			switch (v.getId()) {
			case R.id.btn_left:
				mIntent = new Intent(getActivity(), MainActivity.class);
				bundle = new Bundle();
				bundle.putString("dateType", "");
				mIntent.putExtras(bundle);
				getActivity().startActivity(mIntent);
				getActivity().finish();
				break;
			case R.id.imagebutton_sub:
				// Moving back a day cannot pass today, so the fetch follows without checking the
				// result.
				showDayCalendar(-1);
				getSportData();
				break;
			case R.id.imagebutton_add:
				// showDayCalendar returns false and undoes the step when the next day would be
				// after today, so no fetch is made in that case.
				if (showDayCalendar(1)) {
					getSportData();
				}
				break;
			case R.id.btn_right_share:
				CommonUtil.showShareView(getActivity());
				break;
			// Saves the selected day into GlobalApp before switching, so the week view opens on
			// the same date.
			case R.id.tv_week:
				commonShowType = "2202";
				Log.d( TAG,">>从天上滑到周：" + commonShowType );
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String curDay = sdf.format(calendar.getTime());
				if (app != null) {
					app.setCalendar(calendar);
					app.setCurDate(calendar.getTime());
					app.setCurDateStr(curDay);
				}
				mIntent = new Intent(getActivity(), MainActivity.class);
				bundle = new Bundle();
				bundle.putString("dateType", "2202");
				mIntent.putExtras(bundle);
				getActivity().startActivity(mIntent);
				getActivity().finish();

				getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
				break;
			// Unlike the week tab, this branch switches without writing the selected day to
			// GlobalApp.
			case R.id.tv_months:
				commonShowType = "2203";
				Log.d( TAG,">>从周上滑到月：" + commonShowType );

				mIntent = new Intent(getActivity(), MainActivity.class);
				bundle = new Bundle();
				bundle.putString("dateType", "2203");
				mIntent.putExtras(bundle);
				getActivity().startActivity(mIntent);
				getActivity().finish();

				getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Swipe detection on MainActivity's touch stream: the press position is kept from ACTION_DOWN
	 * and compared at ACTION_UP.
	 */
	private MainActivity.MyTouchListener mTouchListener = new MainActivity.MyTouchListener() {
		@Override
		public void onTouchEvent(MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_UP) {
			}

			// Records the start point that the later ACTION_UP compares against.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// 当手指按下的时候
				x1 = event.getX();
				y1 = event.getY();
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// 当手指离开的时候
				x2 = event.getX();
				y2 = event.getY();

				Log.d( TAG,">>>>y1:" + y1 + "|y2:" + y2 );

				// A vertical move of more than 200 pixels counts as a swipe. For example, pressing
				// at y 900 and lifting at y 650 gives 250, which is an upward swipe.
				if (y1 - y2 > 200) {
					// 上滑
					if ("2201".equals(commonShowType)) {
						commonShowType = "2202";
						Log.d( TAG,">>从天上滑到周：" + commonShowType );

						SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
						String curDay1 = sdf1.format(calendar.getTime());
						if (app != null) {
							app.setCalendar(calendar);
							app.setCurDate(calendar.getTime());
							app.setCurDateStr(curDay1);
						}
						Intent mIntent = new Intent(getActivity(), MainActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("dateType", "2202");
						mIntent.putExtras(bundle);
						getActivity().startActivity(mIntent);
						getActivity().finish();

						getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
					}
				} else if (y2 - y1 > 200) {
					// 下滑
					if ("2201".equals(commonShowType)) {

						// A downward swipe saves the day into GlobalApp, then returns to
						// MainActivity with an empty dateType and a sideways animation.
						SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
						String curDay1 = sdf1.format(calendar.getTime());
						if (app != null) {
							app.setCalendar(calendar);
							app.setCurDate(calendar.getTime());
							app.setCurDateStr(curDay1);
						}

						Intent mIntent = new Intent(getActivity(), MainActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("dateType", "");
						mIntent.putExtras(bundle);
						getActivity().startActivity(mIntent);
						getActivity().finish();

						getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
					}
				} else if (x1 - x2 > 50) {
				} else if (x2 - x1 > 50) {
				}
			}
		}
	};

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
	}

	/**
	 * Runs on each return to the screen: it reloads goals, the formatters and the selected day,
	 * writes the date header, then fetches that day from the cloud.
	 */
	@Override
	public void onResume() {
		Logger.w( TAG,"onResume()-->");

		// Falls back to 7000 steps and a distance goal of 5 unless the stored preference is
		// positive.
		targetSteps = 7000;
		int total_step = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_steps_key", 2);
		if (total_step > 0)
			targetSteps = total_step;
		targetDistance = 5;
		int shpDistance = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_distance_key", 2);
		if (shpDistance > 0)
			targetDistance = shpDistance;

		// These formatters use the default locale, so df3 gives the weekday name in the device
		// language.
		df1 = new SimpleDateFormat("E,MM-dd-yyyy");
		df2 = new SimpleDateFormat("MM-dd-yyyy");
		df3 = new SimpleDateFormat("EEEE");

		Log.d( TAG,"<<==Global App:" + app);
		// Takes the day from GlobalApp when one is stored, so the screen reopens on the last
		// selected date; otherwise it uses now.
		if (app != null) {
			Log.d( TAG,"<<==Global App is not null");
			calendar = app.getCalendar();
			if (calendar == null) {
				calendar = Calendar.getInstance();
			}
		} else {
			Log.d( TAG,"<<==Global App is null");
			calendar = Calendar.getInstance();
		}

		title.setText(R.string.sports_title);

		textview_top.setText(getString(R.string.today));

		// language
		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		String language = conf.locale.getLanguage();
		Log.d( TAG,"--------language:" + language);

		// English dates get an ordinal suffix from the day number: 1, 21 and 31 get "st", 2 and 22
		// get "nd", 3 and 23 get "rd", and every other day, including 11 to 13, gets "th". For
		// example, day 22 gives "22nd".
		if ("en".equals(language)) {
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
		} else if ("zh".equals(language)) {
			String month = new SimpleDateFormat("MM").format(calendar.getTime());
			String day = new SimpleDateFormat("dd").format(calendar.getTime());
			String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
			textview_bottom.setText(year + "年" + month + "月" + day + "日");
		} else {
			String week = df3.format(calendar.getTime());
			String month = new SimpleDateFormat("MMMM").format(calendar.getTime());
			String day = new SimpleDateFormat("dd").format(calendar.getTime());
			String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
			textview_bottom.setText(week + " " + day + " " + month + " " + year);
		}

		// With a step of 0 this stores the day in GlobalApp and rewrites both header lines,
		// replacing the text above with the weekday form when the day is not today.
		showDayCalendar(0);

		// The cloud reply, not the database, supplies the values shown on screen.
		getSportData();

		super.onResume();
	}

	@Override
	public void onPause() {
		Logger.w( TAG,"onPause()-->");
		super.onPause();
	}

	/**
	 * 从云侧获取数据
	 */
	private void getSportData() {

		// The dialog opened here is dismissed by mHandler or by the download broadcast.
		showProgressDialog();
		if (getActivity() != null) {
			getCloudSportData(calendar);
		}
	}

	/** 下载步数信息广播 **/
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Listens for download results from DownloadSportDataService; onDestroy removes the
		// receiver.
		getActivity().registerReceiver(mRecData, DownloadSportDataService.makeGattUpdateIntentFilter());
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Paired with the registration in onActivityCreated.
		getActivity().unregisterReceiver(mRecData);
		super.onDestroy();
	}

	/**
	 * Handles the background download result: success closes the dialog and fetches the day again,
	 * and failure closes it and shows a toast.
	 */
	private final BroadcastReceiver mRecData = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Logger.i( TAG,"BroadcastReceiver.action=" + action);
			if ("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_OK".equals(action)) {
				if ((mProgressDialog != null) && (getActivity() != null))
					mProgressDialog.dismiss();
				// Refetches so the screen shows the data that was just downloaded.
				getSportData();
			} else if ("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_FAIL".equals(action)) {
				if ((mProgressDialog != null) && (getActivity() != null))
					mProgressDialog.dismiss();
				Toast.makeText(getActivity(), R.string.download_sportdata_fail, Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Fills the hourly table from the local cache for the selected day: each hour slot is cleared,
	 * then set from cached rows converted to kilometres.
	 */
	private void getDataFromLocal() {
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
		String curDay = sdf.format(calendar.getTime() );
		List<AllRecordData> currentStepList = new ArrayList<>();
		for (int i = 0; i < 24; i++) {
			current24HDistance [ i ] = 0f;
		}

		int[] re = {0};
		// The service reports a status code through the one-element array re.
		List<SportDataCache> mSportDataCaches = dbService.getCacheDataByHours(curDay, curDay, re);

		// Status 2000 only opens the progress dialog and leaves the table cleared.
		if (re[0] == 2000) {
			showProgressDialog();
		} else {
			Log.d( TAG,"return value: " + re[0]);
			if (mSportDataCaches != null) {

				daySteps = 0;
				Map<String, Float> map = new HashMap<String, Float>();
				dayDistance = 0.0;
				for (SportDataCache mSportDataCache : mSportDataCaches) {
					int sportDataSteps = mSportDataCache.sportDataSteps;
					int sportDataCal = mSportDataCache.sportDataCal;
					float dis = mSportDataCache.sportDataDis;
					String hours = String.format("%02d", mSportDataCache.sportDataHour);

					// Keys are two-digit hours such as "07", which the loop below rebuilds; a
					// later row for the same hour replaces an earlier one.
					map.put(hours + "", dis);
				}
				for (int j = 0; j < 24; j++) {
					String key;
					if (j < 10)
						key = "0" + j;
					else
						key = j + "";
					if (map.containsKey(key)) {
						// Stored values are divided by 1000, so a cached 1250 for hour 7 puts 1.25
						// in slot 7 and adds 1.25 to dayDistance.
						float distance = map.get(key).floatValue() / 1000;
						dayDistance += distance;
						current24HDistance[j] = distance;
					} else {
						current24HDistance[j] = 0f;
					}
				}
			}
		}

	}

	/**
	 * 功能：初始化通用布局视图，对于不同的数据模块，使用不同布局的子UI元素，因此中间区域使用代码方式来加载
	 * */
	private void initCommonDistanceView(float[] data) {
		// Does nothing until the chart height is known and data is present; otherwise it writes
		// the summary from the hourly values and rebuilds the bar chart view.
		if (PublicData.mCommonViewHeight != 0 && data != null) {
			Calendar c = Calendar.getInstance();
			int today = c.get(Calendar.DAY_OF_MONTH);

			// Summed in decimal, so the cut below works on the true total: 1.13 + 1.76 + 0.52 shows
			// 3.41.
			BigDecimal sum = BigDecimal.ZERO;
			for (int i = 0; i < data.length; i++) {
				sum = sum.add(new BigDecimal(String.valueOf(data[i])));
			}
			// The summary uses the sum of the hourly values, not dayDistance.
			float distance = sum.floatValue();
			// With a zero goal the summary is left untouched, which avoids dividing by zero. For
			// today with a zero sum it is also left as showRealAndGoalData wrote it, so the stored
			// band total stays visible.
			if (targetDistance != 0 && (distance != 0 || !isToday())) {
				DecimalFormat df = new DecimalFormat();
				df.setMaximumFractionDigits(2);
				df.setGroupingSize(0);
				df.setRoundingMode(RoundingMode.FLOOR);
				if (lengthunit == 0) {
					// For imperial units the kilometre sum is converted to miles before both the
					// text and the percentage are formed.
					distance = Float.parseFloat( "" + CommonUtil.KM2Mile(distance) );
				}

				// The value is truncated to two decimals without rounding: 3.14159 shows as "3.14"
				// and 2.999 as "2.99", on plain decimal text, so 7.5E-4 shows as "0.00". Values with two
				// or fewer decimals are shown as they are.
				String[] distanceSplit = new BigDecimal(String.valueOf(distance)).toPlainString().split("[.]");
				if (distanceSplit.length > 1 && distanceSplit[1].length() > 2)
					common_day_tv_left01.setText(distanceSplit[0] + "." + distanceSplit[1].substring(0, 2));
				else
					common_day_tv_left01.setText(String.valueOf(distance).substring(0));

				// The percentage is the shown value over the goal: for example, 3.41 with a goal
				// of 5 gives 68.2%.
				common_day_tv_right01.setText(CommonUtil.roundDouble(100 * (distance) / targetDistance, 2) + "%");

			}

			// Clears the previous chart so that each call leaves exactly one chart in the layout.
			common_show_layout.removeAllViews();

			DistanceRecordDayView stepView = new DistanceRecordDayView(this.rootView.getContext());
			// The chart is 40 density units narrower than the screen; for example, 1080 pixels at
			// density 3 gives 960.
			stepView.setLayoutParams(new ViewGroup.LayoutParams((int) (this.screenWidth - 40 * scale),
					PublicData.mCommonViewHeight));
			stepView.setContentSize((int) (this.screenWidth - 40 * scale), PublicData.mCommonViewHeight);
			// 设置上靠近控件顶部的一段距离
			stepView.setMarginTop(PublicData.mCommonViewHeight - 60);
			// The gap between bars is 5 density units, which is 15 pixels at density 3.
			stepView.setSpace((int) (5 * scale));

			stepView.setData(data);
			common_show_layout.addView(stepView);
		}
	}

	/**
	 * Moves calendar by addDay days and returns whether the new day is not after today. It writes
	 * the day back to GlobalApp and rewrites the two header lines for the current language.
	 */
	public boolean showDayCalendar(int addDay) {
		// Clears the day total so that the next parseData adds up only the new day's hours.
		dayDistance = 0;
		calendar.add(Calendar.DATE, addDay);
		boolean returnValue = true;
		// The selected day and the current day are compared after conversion by
		// TimesrUtils.getLocalUnixDate, so a later selected day is rejected.
		if (TimesrUtils.getLocalUnixDate(calendar.getTimeInMillis() / 1000) > TimesrUtils.getLocalUnixDate(System.currentTimeMillis() / 1000)) {
			Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
			// Steps back one day, which undoes the forward arrow's single step, and stores that
			// day.
			calendar.add(Calendar.DATE, -1);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String curDay = sdf.format(calendar.getTime());
			if (app != null) {
				app.setCalendar(calendar);
				app.setCurDate(calendar.getTime());
				app.setCurDateStr(curDay);
			}
			returnValue = false;
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String today = sdf.format(new Date());
			String curDate = sdf.format(calendar.getTime());

			// 存储日期
			String curDay = sdf.format( calendar.getTime());
			if (app != null) {
				app.setCalendar(calendar);
				app.setCurDate(calendar.getTime());
				app.setCurDateStr(curDay);
			}

			// language
			Resources res = getResources();
			Configuration conf = res.getConfiguration();
			String language = conf.locale.getLanguage();
			Log.d( TAG,"--------language:" + language);

			// Today is labelled with the "today" string and gets a bottom line that includes the
			// weekday.
			if (today.equals(curDate)) {
				textview_top.setText(getString(R.string.today));

				if ("en".equals(language)) {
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
				} else if ("zh".equals(language)) {
					String month = new SimpleDateFormat("MM").format(calendar.getTime());
					String day = new SimpleDateFormat("dd").format(calendar.getTime());
					String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
					textview_bottom.setText(year + "年" + month + "月" + day + "日");
				} else if ("ja".equals(language)) { // 日语
					String week = df3.format(calendar.getTime());
					String month = new SimpleDateFormat("M").format(calendar.getTime());
					String day = new SimpleDateFormat("d").format(calendar.getTime());
					String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
					textview_bottom.setText(year+"年"+month+"月"+day+"日"+" "+week);
				} else {
					String week = df3.format(calendar.getTime());
					String month = new SimpleDateFormat("MMMM").format(calendar.getTime());
					String day = new SimpleDateFormat("dd").format(calendar.getTime());
					String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
					textview_bottom.setText(week + " " + day + " " + month + " " + year);
				}
			} else {
				// For other days the weekday goes in capitals on the top line, so the bottom line
				// leaves it out.
				textview_top.setText(df3.format(calendar.getTime()).toUpperCase());

				if ("en".equals(language)) {
					String month = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(calendar.getTime());
					String day = new SimpleDateFormat("dd").format(calendar.getTime());
					String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
					switch (Integer.parseInt(day)) {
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
				} else if ("zh".equals(language)) {
					String month = new SimpleDateFormat("MM").format(calendar.getTime());
					String day = new SimpleDateFormat("dd").format(calendar.getTime());
					String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
					textview_bottom.setText(year + "年" + month + "月" + day + "日");
				} else if ("ja".equals(language)) { // 日语
					df3.format(calendar.getTime());
					String month = new SimpleDateFormat("M").format(calendar.getTime());
					String day = new SimpleDateFormat("d").format(calendar.getTime());
					String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
					textview_bottom.setText(year+"年"+month+"月"+day+"日");
				} else {
					String month = new SimpleDateFormat("MMMM").format(calendar.getTime());
					String day = new SimpleDateFormat("dd").format(calendar.getTime());
					String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
					textview_bottom.setText(day + " " + month + " " + year);
				}
			}
		}

		return returnValue;
	}

	/**
	 * Fills the summary from dayDistance or, for today, from the stored band total, and marks the
	 * screen as the day view so that swipes start working.
	 */
	public void showRealAndGoalData() {
		// This value is the one the swipe handler checks before it navigates.
		commonShowType = "2201";
		common_layout.setVisibility(View.VISIBLE);
		common_day_layout.setVisibility(View.VISIBLE);
		common_weekAndMonth_layout.setVisibility(View.GONE);

		common_day_tv_left01.setTextColor(Color.parseColor("#FBB040"));
		common_day_tv_left02.setTextColor(Color.parseColor("#FBB040"));
		common_day_tv_right01.setTextColor(Color.parseColor("#FBB040"));
		common_day_tv_right02.setTextColor(Color.parseColor("#FBB040"));

		float f = Math.round((float) daySteps * 0.75 / 1000 * 100) / 100.0f;
		cur_dist_total = (String) ConfigHelper.getSharePref(getActivity(), "setting", "cur_dis_total1", 1);
		Log.e("TabSportsNewDistanceDayActivity", "++++++++++++scurdist:" + cur_dist_total);
		// Today shows the band's total once a sync has stored it, as the steps and calories day
		// pages do; initCommonDistanceView shows the server's hours instead when they hold any.
		double dayKm = dayDistance;
		// For today, a non-empty stored total replaces the summed hours; mHandler then calls
		// initCommonDistanceView, which overwrites the summary again when the hours sum to more
		// than zero.
		if (isToday() && !"".equals(cur_dist_total)) {
			dayKm = Double.parseDouble(cur_dist_total);
		}
		double d0 = 0;
		// For example, 2.5 km with a goal of 5 gives 50.0 in metric; in imperial the kilometres
		// are converted to miles first.
		if (lengthunit == 0) {
			d0 = (CommonUtil.KM2Mile(dayKm) * 100) / targetDistance;
		} else {
			d0 = (dayKm * 100) / targetDistance;
		}
		double d = CommonUtil.roundDouble(d0, 2);
		double dis = dayKm;
		if ((lengthunit == 0)) {
			dis = CommonUtil.KM2Mile(dis);
		}
		// Shows the same converted value that the percentage uses, passed through
		// TimesrUtils.getFormatData.
		common_day_tv_left01.setText(TimesrUtils.getFormatData(String.valueOf(dis)));
		if (getActivity() != null) {
			if (lengthunit == 0) {
				common_day_tv_left02.setText(getString(R.string.feetmiles));
			} else {
				common_day_tv_left02.setText(getString(R.string.km));

			}
		}
		common_day_tv_right01.setText(d + "%");
	}


	/**
	 * Asks the cloud for the whole selected day, from 00:00:00 to 23:59:59 of its yyyy-MM-dd date,
	 * and mHandler receives the outcome.
	 */
	public void getCloudSportData(Calendar calendar) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String curDay = sdf.format(calendar.getTime() );
		String startTime = curDay + " 00:00:00";
		String endTime = curDay + " 23:59:59";

		// A new service is made for each request, and mHandler is the Handler passed into it.
		cloudDataService = new CloudDataService(getActivity(), mHandler);
		cloudDataService.setData();
		cloudDataService.getCloudSportData(startTime, endTime, "2");

		// The success branch of mHandler reads respondBody again from the service, and that later
		// value is the one parsed.
		respondBody = cloudDataService.respondBody;
		Log.d( TAG,">>respondBody:" + respondBody);

	}

	/**
	 * Receives the cloud request's result codes. Code 0 parses and displays the data; every other
	 * listed code only logs the message and closes the dialog.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Log.d( TAG,(String) msg.obj);
				// The order matters: parseData fills the table and dayDistance,
				// showRealAndGoalData writes the summary, and initCommonDistanceView redraws the
				// chart and may replace the summary with the hourly sum.
				respondBody = cloudDataService.respondBody;
				Log.d( TAG,">>结果：" + respondBody);

				parseData(respondBody);

				showRealAndGoalData();

				initCommonDistanceView( current24HDistance );

				if ((mProgressDialog != null) && (getActivity() != null)) {
					mProgressDialog.dismiss();
				}

				break;
			// Non-zero codes leave the previous day's numbers and chart on screen.
			case 1:
				Log.d( TAG,(String) msg.obj);
				if ((mProgressDialog != null) && (getActivity() != null))
					mProgressDialog.dismiss();
				break;
			case -1:
				Log.d( TAG,(String) msg.obj);
				if ((mProgressDialog != null) && (getActivity() != null))
					mProgressDialog.dismiss();
				break;
			case 2:
				Log.d( TAG,(String) msg.obj);
				if ((mProgressDialog != null) && (getActivity() != null))
					mProgressDialog.dismiss();
				break;
			case -2:
				Log.d( TAG,(String) msg.obj);
				if ((mProgressDialog != null) && (getActivity() != null))
					mProgressDialog.dismiss();
				break;
			case 3:
				Log.d( TAG,(String) msg.obj);
				if ((mProgressDialog != null) && (getActivity() != null))
					mProgressDialog.dismiss();
				break;
			case -3:
				Log.d( TAG,(String) msg.obj);
				if ((mProgressDialog != null) && (getActivity() != null))
					mProgressDialog.dismiss();
				break;
			case 4:
				Log.d( TAG,(String) msg.obj);
				if ((mProgressDialog != null) && (getActivity() != null))
					mProgressDialog.dismiss();
				break;
			case -4:
				Log.d( TAG,(String) msg.obj);
				if ((mProgressDialog != null) && (getActivity() != null))
					mProgressDialog.dismiss();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Shows a loading dialog that is not cancelled by touches outside it; it does nothing when the
	 * fragment is detached.
	 */
	public void showProgressDialog() {

		if (getActivity() != null) {
			String title = getString(R.string.app_name);
			String message = getString(R.string.login_loading);
			// Closes the previous dialog first, so only the newest one stays referenced and can be
			// dismissed later.
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
			mProgressDialog = DialogUtil.comProDialog(getActivity(), title, message);
			// 设置ProgressDialog 点击外部区域不可取消
			mProgressDialog.setCanceledOnTouchOutside(false);
			// 让ProgressDialog显示
			if (getActivity() != null) {
				mProgressDialog.show();
			}
		}

	}

	/**
	 * Reads the reply into per-hour kilometre values. Only a body with result "0" and a data array
	 * changes the table; any other reply leaves the table as it was.
	 */
	private void parseData(String respondBody) {

		try {
			// All three keys must appear as text before JSON parsing is tried, otherwise the
			// method returns without changes.
			if ((respondBody.indexOf("\"result\"") == -1) || (respondBody.indexOf("\"message\"") == -1)
					|| (respondBody.indexOf("\"data\"") == -1)) {
				return;
			} else {
				JSONObject jsonObj = new JSONObject(respondBody);

				String result = jsonObj.getString("result");
				if ("0".equals(result)) {
					// 获取时间 jsonArray - 列表
					JSONArray jsonArray = jsonObj.getJSONArray("data");
					Log.d( TAG,">>jsonArray Length:" + jsonArray.length());

					// A fresh array replaces the field, so hours missing from the reply end up 0.
					current24HDistance = new float[24];
					daySteps = 0;
					TimeZone tz = TimeZone.getDefault();
					int i = tz.getRawOffset() / 3600000;
					int offset = 0;

					Map<String, Double> map = new HashMap<String, Double>();
					if ((jsonArray != null) && (!"".equals(jsonArray)) && (jsonArray.length() > 0)) {
						for (int i2 = 0; i2 < jsonArray.length(); i2++) {
							/*
							 * { "steps": 0, "cal": 0, "dist": 0, "hours": "2017123110" }
							 */

							JSONObject json = jsonArray.getJSONObject(i2);
							int steps = json.getInt("steps");
							int sportDataEner = json.getInt("cal");
							double dist = json.getDouble("dist");
							String hours = json.getString("hours");
							// Only ten-character hour stamps are used: for example, "2017123110"
							// gives "10" from character 8 on; other lengths are skipped.
							if (hours.length() == 10) {
								hours = hours.substring(8);
								Log.d( TAG,">>>hours:" + hours);

								int h = Integer.parseInt(hours);
								h += offset;
								if (h >= 24) {
									h -= 24;
								}
								// A second entry for the same hour replaces the first.
								map.put(hours + "", dist);
							}

						}

						for (int j = 0; j < 24; j++) {
							String key;
							if (j < 10)
								key = "0" + j;
							else
								key = j + "";
							if (map.containsKey(key)) {
								// The reply's dist is divided by 1000: for example, 1250 for hour
								// "10" puts 1.25 in slot 10 and adds 1.25 to dayDistance.
								float distance = (float) (map.get(key) / 1000);
								dayDistance += distance;
								current24HDistance[j] = distance;
							} else {
								this.current24HDistance[j] = 0f;
							}
						}
					}

				} else {
					// A non-zero result zeroes the step count and leaves the hourly table as it
					// was.
					daySteps = 0;
					// 1：non existent；2：no permission；-1：other errors）
				}

			}
		} catch (JSONException e) {
			// A JSON error stops parsing partway, so the hours read before it keep their new
			// values.
			e.printStackTrace();
		}
	}

	/**
	 * Loads the day from DBService2 off the UI thread, then posts the summary and, in the day
	 * view, the chart back to the UI thread.
	 */
	private class CommonThreadGetDBData extends Thread {
		@Override
		public synchronized void run() {
			Log.d( TAG,">>进入CommonThreadGetDBData：" );

			mSportsEveryDate = dbService2.getSportsEveryDate(calendar);
			if (mSportsEveryDate != null) {
				dayEner = mSportsEveryDate.date_cal;
				daySteps = mSportsEveryDate.date_steps;

				Date date = new Date(mSportsEveryDate.date_time_stamp);
				Log.d( TAG,">>>>>>>>>>>>>>>>22daySteps:" + daySteps + "|dayEner:" + dayEner + "|date:"
						+ CommonUtil.formatDate1(date));
			} else {
				dayEner = 0;
				daySteps = 0;
			}
			dayTime = 0;

			// 获取某天24小时距离数据
			current24HDistance = DataService.get24HourSportsData2_Distance(mSportsEveryDate);

			// Reloads the first 7 records from offset 0 each time the thread runs.
			mAllRecordDataList.clear();
			currentDaySetpsDay = 0;

			mAllRecordDataList.addAll(0, dbService2.getAllRecordDataList2( currentDaySetpsDay, 7));
			Logger.i( TAG,"currentDaySetpsDay=" + currentDaySetpsDay + " size=" + mAllRecordDataList.size());

			currentDaySetpsDay += 7;

			// Views are touched only on the UI thread, and only when the fragment is still
			// attached.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showRealAndGoalData();

						Log.d( TAG,">>>>>>>>>>>>>>>>>>======commonShowType>" + commonShowType);

						// The chart is redrawn only while the screen is in the day view.
						if ("2201".equals(commonShowType)) {
							initCommonDistanceView(current24HDistance);
						}
					}
				});

			}
		}
	}

	/**
	 * Compares the yyyy-MM-dd text of now with that of calendar; a null calendar counts as not
	 * today.
	 */
	private boolean isToday() {
		if (calendar != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String today = sdf.format(new Date());
			String curDate = sdf.format(calendar.getTime());
			Log.d( "TabSportsNewDistance", "当前日期：" + today + ",设置日期：" + curDate);

			String curDay = sdf.format( calendar.getTime());
			if (today.equals(curDate)) {
				Log.d( "TabSportsNewDistance", "当前设置日期是今天");
				return true;
			}
		}
		return false;
	}

	/** 日期对话框处理 **/
	private View.OnClickListener dateClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.textview_top:
				// The picker opens on a copy of the selected day, so changing the picker does not
				// move calendar itself.
				Calendar cal = Calendar.getInstance();
				cal.setTime(calendar.getTime());
				new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Acts only while the picker view is shown.
						if (view.isShown()) {
							SimpleDateFormat s1 = new SimpleDateFormat("yyyyMMdd");
							s1.setTimeZone(TimeZone.getDefault());
							Date date1 = null;
							try {
								// Builds yyyyMMdd text from the picker; monthOfYear counts from 0,
								// hence the + 1.
								date1 = s1.parse(year + String.format("%02d", (monthOfYear + 1))
										+ String.format("%02d", dayOfMonth));
							} catch (ParseException e) {
								e.printStackTrace();
							}
							// A picked date after today, as compared by
							// TimesrUtils.getLocalUnixDate, shows a toast and keeps the current
							// day.
							int offset = (int) (TimesrUtils.getLocalUnixDate(date1.getTime() / 1000)
									- TimesrUtils.getLocalUnixDate(System.currentTimeMillis() / 1000));
							if (offset > 0) {
								Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
							} else {
								// Otherwise the difference from the shown day is passed to
								// showDayCalendar as a day count, then the new day is fetched.
								offset = (int) (TimesrUtils.getLocalUnixDate(date1.getTime() / 1000)
										- TimesrUtils.getLocalUnixDate(calendar.getTimeInMillis() / 1000));
								showDayCalendar(offset);
								getSportData(); // 需要云侧数据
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
}
