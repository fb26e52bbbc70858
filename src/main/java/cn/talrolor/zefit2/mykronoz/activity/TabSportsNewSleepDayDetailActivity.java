/*
 * Shows one day of sleep figures for the day held in a Calendar that it shares with the GlobalApp
 * object. onResume reads the sleep target and the day, labels the date and calls getSleepData.
 * getSleepData opens a progress dialog and asks CloudDataService for that day's totals. The
 * service answers through mHandler, where message 0 runs parseData to fill the detail fields and
 * then updateInfo to recompute the goal percentage. The arrow buttons, the date picker and the
 * download broadcasts change the day or fetch it again. The tabs, the vertical swipes and the
 * sleep pop-up write the day back to GlobalApp and restart MainActivity with a "dateType" extra.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.annotation.SuppressLint;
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
import cn.talrolor.zefit2.mykronoz.application.GlobalApp;
import cn.talrolor.zefit2.mykronoz.model.AllRecordData;
import cn.talrolor.zefit2.mykronoz.model.SleepData;
import cn.talrolor.zefit2.mykronoz.model.SleepTime;
import cn.talrolor.zefit2.mykronoz.service.CloudDataService;
import cn.talrolor.zefit2.mykronoz.service.DBService;
import cn.talrolor.zefit2.mykronoz.service.DBService2;
import cn.talrolor.zefit2.mykronoz.service.DataService;
import cn.talrolor.zefit2.mykronoz.service.DownloadSleepDataService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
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
 * Fragment hosted by MainActivity. The casts in onCreateView and onDestroyView throw
 * ClassCastException under any other host activity.
 */
public class TabSportsNewSleepDayDetailActivity extends Fragment {
	private static String TAG = "TabSportsNewSleepDayDetailActivity";
	private View rootView;
	private TextView title;
	private ImageButton btn_left, btn_share;
	/**
	 * The selected day. onResume sets it from the application or from the current time, and every
	 * day step changes this object in place before it is published back to the application.
	 */
	private Calendar calendar;
	/**
	 * Daily sleep target in hours. updateInfo uses it as the denominator, so onResume must set it
	 * before any fetch result arrives.
	 */
	private int targetSleep;
	private LinearLayout layout_top_title;
	private TextView tv_day, tv_week, tv_months;
	private Button btn_sleep_report, btn_sleep_set;
	/**
	 * bottom title
	 */
	private TextView textview_top, textview_bottom;
	private ImageButton imagebutton_sub, imagebutton_add;
	private GlobalApp app;
	/**
	 * One day's sleep pieces, keyed by label. Only the local database paths (getDataFromLocal and
	 * CommonThreadGetDBData) fill it, and dealData and test read it. The cloud path never touches
	 * it.
	 */
	private Map<String, List<SleepTime>> mMapOneDaySleepTime;
	private List<AllRecordData> mAllRecordDataList = new LinkedList<AllRecordData>();
	private LinearLayout layout_sleep_detail;
	private TextView textview_slept_hours, textview_slept_mins,
			textview_sleep_goal;
	private TextView textview_light_sleep, textview_light_sleep_h,
			textview_light_sleep_m;
	private TextView textview_deep_sleep, textview_deep_sleep_h,
			textview_deep_sleep_m;
	private TextView textview_awake_times, textview_awake_times_h,
			textview_awake_time, textview_awake_time_h, textview_awake_time_m;
	private TextView textview_sleep_time, textview_sleep_time_h,
			textview_sleep_time_m;
	private TextView textview_total_bed_time, textview_total_bed_time_h,
			textview_total_bed_time_m;
	/**
	 * Hour and minute breakdowns written by dealData and by the database thread. parseData writes
	 * its figures straight into the views instead and sets only awake_times among these.
	 */
	private int light_sleep_hours = 0, light_sleep_mins = 0;
	private int deep_sleep_hours = 0, deep_sleep_mins = 0;
	private int awake_times = 0, awake_hours = 0, awake_mins = 0;
	private int sleep_hours = 0, sleep_mins = 0;
	private int total_bed_hours = 0, total_bed_mins = 0;
	private TextView tv_sleep_goal;
	/**
	 * View mode tag. init sets it to "440101", and the swipe listener acts only while it still
	 * holds that value. The tab and report handlers overwrite it just before they restart
	 * MainActivity.
	 */
	private String commonShowType = "";

	/**
	 * Total light plus deep sleep. parseData, dealData and the database thread write these, and
	 * updateInfo reads them to build the goal percentage.
	 */
	private int slept_hours, slept_mins;
	/**
	 * Percentage of the goal reached, rounded with Math.rint. updateInfo and dealData compute it
	 * differently, so the one that runs last decides what is shown.
	 */
	private int slept_goal;
	/**
	 * Display density copied from the DisplayMetrics in init. It is static and public, so it keeps
	 * the value from the most recent init call.
	 */
	public static float scale = 1.0f;
	private int screenWidth;
	private int screenHeight;
	private String reqUrl = "";
	private String reqParams = "";
	private DBService dbService;
	private DBService2 dbService2;
	/**
	 * Touch coordinates. ACTION_DOWN stores x1 and y1, ACTION_UP stores x2 and y2, and the swipe
	 * test compares the pairs.
	 */
	private float x1 = 0;
	private float x2 = 0;
	private float y1 = 0;
	private float y2 = 0;
	private String showTime = "";
	private ImageView common_preAndNext_up, common_preAndNext_up_down,
			common_preAndNext_down;
	/**
	 * The one progress dialog this fragment tracks. showProgressDialog dismisses the previous
	 * dialog before it replaces the reference.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Recreated for each cloud request. mHandler reads its respondBody field when message 0
	 * arrives.
	 */
	private CloudDataService cloudDataService;
	public String respondBody = "";
	private NewSleepPop newSleepPop;
	/**
	 * parseData sends this value as the message "what" when the response body lacks any of the
	 * expected keys.
	 */
	private static final int HIDDEN_DIALOG = 999;

	/**
	 * Keeps rootView across view recreations, so findView, init and setListeners run once per
	 * fragment instance. The touch listener is registered on every call, and onDestroyView removes
	 * it, which keeps the two calls paired.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (getActivity() != null) {
			app = (GlobalApp) getActivity().getApplication();
		}
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.sleeps_view_new_day_detail,
					container, false);
			// Clears the static sleep-mode flag of StartSleepActivity whenever this layout is
			// first built.
			StartSleepActivity.isInSleepMode = false;
			findView();
			init();
			setListeners();
		}
		((MainActivity) getActivity()).registerMyTouchListener(mTouchListener);
		return rootView;
	}

	/**
	 * Unregisters the touch listener registered in onCreateView, so swipes stop reaching this
	 * fragment once its view is gone.
	 */
	@Override
	public void onDestroyView() {
		((MainActivity) getActivity()).unRegisterMyTouchListener(mTouchListener);
		super.onDestroyView();
	}

	/**
	 * Looks up every view in the inflated layout. It must run before init and setListeners,
	 * because both use these fields.
	 */
	private void findView() {
		title = (TextView) rootView.findViewById(R.id.title);
		btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);
		btn_share = (ImageButton) rootView.findViewById(R.id.btn_right_share);
		layout_top_title = (LinearLayout) rootView
				.findViewById(R.id.layout_top_title);
		tv_day = (TextView) rootView.findViewById(R.id.tv_day);
		tv_week = (TextView) rootView.findViewById(R.id.tv_week);
		tv_months = (TextView) rootView.findViewById(R.id.tv_months);

		btn_sleep_report = (Button) rootView
				.findViewById(R.id.btn_sleep_report);
		btn_sleep_set = (Button) rootView.findViewById(R.id.btn_sleep_set);
		/**
		 * bottom date
		 */
		textview_top = (TextView) rootView.findViewById(R.id.textview_top);
		// The date label is wired here rather than in setListeners. Tapping it opens the date
		// picker in dateClick.
		textview_top.setOnClickListener(dateClick);
		textview_bottom = (TextView) rootView
				.findViewById(R.id.textview_bottom);
		imagebutton_sub = (ImageButton) rootView
				.findViewById(R.id.imagebutton_sub);
		imagebutton_add = (ImageButton) rootView
				.findViewById(R.id.imagebutton_add);
		common_preAndNext_up = (ImageView) rootView
				.findViewById(R.id.common_preAndNext_up);
		common_preAndNext_up_down = (ImageView) rootView
				.findViewById(R.id.common_preAndNext_up_down);
		common_preAndNext_down = (ImageView) rootView
				.findViewById(R.id.common_preAndNext_down);

		layout_sleep_detail = (LinearLayout) rootView
				.findViewById(R.id.layout_sleep_detail);
		textview_slept_hours = (TextView) rootView
				.findViewById(R.id.textview_slept_hours);
		textview_slept_mins = (TextView) rootView
				.findViewById(R.id.textview_slept_mins);
		textview_sleep_goal = (TextView) rootView
				.findViewById(R.id.textview_sleep_goal);
		textview_light_sleep = (TextView) rootView
				.findViewById(R.id.textview_light_sleep);
		textview_light_sleep_h = (TextView) rootView
				.findViewById(R.id.textview_light_sleep_h);
		textview_light_sleep_m = (TextView) rootView
				.findViewById(R.id.textview_light_sleep_m);
		textview_deep_sleep = (TextView) rootView
				.findViewById(R.id.textview_deep_sleep);
		textview_deep_sleep_h = (TextView) rootView
				.findViewById(R.id.textview_deep_sleep_h);
		textview_deep_sleep_m = (TextView) rootView
				.findViewById(R.id.textview_deep_sleep_m);
		textview_awake_times = (TextView) rootView
				.findViewById(R.id.textview_awake_times);
		textview_awake_times_h = (TextView) rootView
				.findViewById(R.id.textview_awake_times_h);
		textview_awake_time = (TextView) rootView
				.findViewById(R.id.textview_awake_time);
		textview_awake_time_h = (TextView) rootView
				.findViewById(R.id.textview_awake_time_h);
		textview_awake_time_m = (TextView) rootView
				.findViewById(R.id.textview_awake_time_m);
		textview_sleep_time = (TextView) rootView
				.findViewById(R.id.textview_sleep_time);
		textview_sleep_time_h = (TextView) rootView
				.findViewById(R.id.textview_sleep_time_h);
		textview_sleep_time_m = (TextView) rootView
				.findViewById(R.id.textview_sleep_time_m);
		textview_total_bed_time = (TextView) rootView
				.findViewById(R.id.textview_total_bed_time);
		textview_total_bed_time_h = (TextView) rootView
				.findViewById(R.id.textview_total_bed_time_h);
		textview_total_bed_time_m = (TextView) rootView
				.findViewById(R.id.textview_total_bed_time_m);
	}

	/**
	 * Hides the plain title, shows the day/week/month tab bar with the day tab marked, and hides
	 * the three up/down arrows. It also records the screen size and density and creates the
	 * database helpers.
	 */
	private void init() {

		title.setVisibility(View.GONE);
		layout_top_title.setVisibility(View.VISIBLE);
		tv_day.setBackgroundResource(R.drawable.top_day_off_pressed);
		textview_top.setVisibility(View.VISIBLE);
		// The swipe listener in mTouchListener checks for this exact value before it reacts.
		commonShowType = "440101";
		DisplayMetrics dm = new DisplayMetrics();
		dm = this.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		Log.d(TAG, ">>width:" + screenWidth + "|height:" + screenHeight);
		// Stored in a static field, so other code can read the density without a reference to this
		// fragment.
		scale = dm.density;

		layout_sleep_detail.setVisibility(View.VISIBLE);
		common_preAndNext_up_down.setVisibility(View.GONE);
		common_preAndNext_up.setVisibility(View.GONE);
		common_preAndNext_down.setVisibility(View.GONE);

		// These helpers are used only by the local paths, getDataFromLocal and
		// CommonThreadGetDBData.
		dbService = new DBService(getActivity());
		dbService2 = new DBService2(getActivity());
	}

	/**
	 * Gives one shared listener to the buttons and tabs, and clickLister dispatches by view id.
	 * tv_day gets no listener, so tapping the day tab does nothing.
	 */
	public void setListeners() {
		btn_left.setOnClickListener(clickLister);
		imagebutton_sub.setOnClickListener(clickLister);
		imagebutton_add.setOnClickListener(clickLister);
		btn_share.setOnClickListener(clickLister);
		btn_sleep_report.setOnClickListener(clickLister);
		btn_sleep_set.setOnClickListener(clickLister);
		tv_week.setOnClickListener(clickLister);
		tv_months.setOnClickListener(clickLister);

	}

	/**
	 * Only forwards to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs on every resume. It resolves the target and the day, writes a first date label, calls
	 * showDayCalendar(0) to normalise and publish the day, and then starts the fetch.
	 */
	@Override
	public void onResume() {
		Logger.w(TAG, "onResume()-->");
		targetSleep = 8;
		// A positive stored value replaces the default of 8 hours. If the call returns 0 or a
		// negative value, 8 stays; for example, a stored 7 gives targetSleep 7.
		int shpSleep = (Integer) ConfigHelper.getSharePref(getActivity(),
				"setting", "total_target_sleep_key", 2);
		if (shpSleep > 0) {
			targetSleep = shpSleep;
		}
		Log.d(TAG, "<<==Global App:" + app);
		// Without an application object, or when it has no calendar yet, the fragment falls back
		// to the current time.
		if (app != null) {
			Log.d(TAG, "<<==Global App is not null");
			calendar = app.getCalendar();
			if (calendar == null) {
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
		String language = conf.locale.getLanguage();
		Log.d(TAG, "--------language:" + language);
		// English labels get an ordinal suffix chosen from the numeric day. The day text comes
		// from "dd", so it keeps its leading zero: day 1 shows "01st", day 22 shows "22nd" and day
		// 11 falls to the default "11th".
		if ("en".equals(language)) {
			String week = new SimpleDateFormat("EEEE")
					.format(calendar.getTime());
			String month = new SimpleDateFormat("MMMM", Locale.ENGLISH)
					.format(calendar.getTime());
			String day = new SimpleDateFormat("dd").format(calendar.getTime());
			String year = new SimpleDateFormat("yyyy").format(calendar
					.getTime());
			switch (Integer.parseInt(day)) {
			case 1:
			case 21:
			case 31:
				textview_bottom.setText(week + ", " + month + " " + day + "st "
						+ year);
				break;
			case 2:
			case 22:
				textview_bottom.setText(week + ", " + month + " " + day + "nd "
						+ year);
				break;
			case 3:
			case 23:
				textview_bottom.setText(week + ", " + month + " " + day + "rd "
						+ year);
				break;
			default:
				textview_bottom.setText(week + ", " + month + " " + day + "th "
						+ year);
				break;
			}
		} else if ("zh".equals(language)) {
			// Chinese labels use zero-padded numeric month and day with the year, month and day
			// characters between them.
			String month = new SimpleDateFormat("MM").format(calendar.getTime());
			String day = new SimpleDateFormat("dd").format(calendar.getTime());
			String year = new SimpleDateFormat("yyyy").format(calendar
					.getTime());
			textview_bottom.setText(year + "年" + month + "月" + day + "日");
		} else {
			String week = new SimpleDateFormat("EEEE")
					.format(calendar.getTime());
			String month = new SimpleDateFormat("MMMM").format(calendar
					.getTime());
			String day = new SimpleDateFormat("dd").format(calendar.getTime());
			String year = new SimpleDateFormat("yyyy").format(calendar
					.getTime());
			textview_bottom.setText(week + " " + day + " " + month + " " + year);
		}

		// A shift of zero changes no day, but it still relabels the date and publishes the
		// calendar to the application. If the stored day lies after today, it steps back one day
		// and shows the no-more-data toast.
		showDayCalendar(0);
		Log.e(TAG,"----------------------------111");
		// The fetch runs after the labels are set, so the dialog covers a screen that already
		// shows the new date.
		getSleepData();
		super.onResume();
	}

	@Override
	public void onPause() {
		Logger.w(TAG, "onPause()-->");
		super.onPause();
	}

	/**
	 * Opens the progress dialog, then requests the cloud totals for the current calendar day.
	 * mHandler or the download receiver dismisses the dialog later.
	 */
	private void getSleepData() {
		Log.e(TAG,"----------------------------333");
		showProgressDialog();
		// When the fragment is detached, showProgressDialog has done nothing and no request is
		// sent.
		if (getActivity() != null) {
			getCloudSleepData(calendar);
		}
	}
	/**
	 * Computes the same breakdown as dealData from the local map, but into local variables. It
	 * also adds the total sleep time to the bed total and only logs the deep and bed minutes, so
	 * no field or view changes.
	 */
	private void test(){
		long intLightSleep = DataService.totalLightSleep(mMapOneDaySleepTime) / 1000;
		long intDeepSleep = DataService.totalDeepSleep(mMapOneDaySleepTime) / 1000;
		int totalSleepHours = (int) (intLightSleep + intDeepSleep) / 3600;
		int totalSleepMins = (int) (intLightSleep + intDeepSleep) / 60 % 60;
		long intAwakeDayTime = DataService.totalAwakeTime(mMapOneDaySleepTime) / 1000;
		long intSleepDayTime=DataService.totalSleepTime(mMapOneDaySleepTime)/1000;
		long awaketimes=DataService.awakeTimes(mMapOneDaySleepTime);
		long awakeTimes1=DataService.awakeTimes2(mMapOneDaySleepTime);
		
		int light_sleep_hours = (int) intLightSleep / 3600;
		int light_sleep_mins = (int) intLightSleep / 60 % 60;
		int deep_sleep_hours = (int) intDeepSleep / 3600;
		int deep_sleep_mins = (int) intDeepSleep / 60 % 60;
		int awake_hours = (int) intAwakeDayTime / 3600;
		int awake_mins = (int) intAwakeDayTime / 60 % 60;
		int sleep_hours = (int) intSleepDayTime / 3600;
		int sleep_mins = (int) intSleepDayTime / 60 % 60;
		int total_bed_hours = (int) (intLightSleep + intDeepSleep
				+ intAwakeDayTime + intSleepDayTime) / 3600;
		int total_bed_mins = (int) (intLightSleep + intDeepSleep
				+ intAwakeDayTime + intSleepDayTime) / 60 % 60;
		int awakeMinutes=awake_hours*60+awake_mins;
		int lightSleepMinutes=light_sleep_hours*60+light_sleep_mins;
		int deepDuration=deep_sleep_hours*60+deep_sleep_mins;
		int sleepMinutes=sleep_hours*60+sleep_mins;
		int totalDuration=total_bed_hours*60+total_bed_mins;
		Log.d(TAG,"......deepDuration:"+deepDuration+"  totalDuration"+totalDuration);
	}
	/**
	 * Fills every detail view from mMapOneDaySleepTime. DataService returns milliseconds, which
	 * are turned into seconds and then split. For example, 10800 s of light sleep and 7200 s of
	 * deep sleep give 18000 s, which is 5 h 0 min.
	 */
	private void dealData() {
		long intLightSleep = DataService.totalLightSleep(mMapOneDaySleepTime) / 1000;
		long intDeepSleep = DataService.totalDeepSleep(mMapOneDaySleepTime) / 1000;

		slept_hours = (int) (intLightSleep + intDeepSleep) / 3600;
		slept_mins = (int) (intLightSleep + intDeepSleep) / 60 % 60;

		long intAwakeDayTime = DataService.totalAwakeTime(mMapOneDaySleepTime) / 1000;
		// Uses awakeTimes2 for the count. Only test calls awakeTimes.
		long awaketimes = DataService.awakeTimes2(mMapOneDaySleepTime);
		// The time before falling asleep is added to the awake total, so both the awake figures
		// and the bed total include it.
		long enterSleep = DataService.EnterSleepTime(mMapOneDaySleepTime) / 1000;
		intAwakeDayTime += enterSleep;
		int enterSleep_h = (int) (enterSleep / 3600);
		int enterSleep_m = (int) ((enterSleep / 60) % 60);
		// A result of -1 is replaced by 8, so the goal divisor becomes 9 hours.
		int int_item = (Integer) ConfigHelper.getSharePref(getActivity(),
				"setting", "SLEEP_ITEM", 2);

		if (int_item == -1) {
			int_item = 8;
		}
		// Seconds times 100 over 60 gives minutes times 100, which is divided by (int_item + 1)
		// hours in minutes. With 18000 s and int_item 7, 30000 / 480 is 62.5, and rint rounds half
		// to even, so the result is 62.
		slept_goal = (int) Math
				.rint(((intLightSleep + intDeepSleep) * 100f / 60f) / ((int_item + 1) * 60));

		light_sleep_hours = (int) intLightSleep / 3600;
		light_sleep_mins = (int) intLightSleep / 60 % 60;
		deep_sleep_hours = (int) intDeepSleep / 3600;
		deep_sleep_mins = (int) intDeepSleep / 60 % 60;
		awake_hours = (int) intAwakeDayTime / 3600;
		awake_mins = (int) intAwakeDayTime / 60 % 60;
		// The bed total is light plus deep plus awake, where awake already includes the time to
		// fall asleep.
		total_bed_hours = (int) (intLightSleep + intDeepSleep + intAwakeDayTime) / 3600;
		total_bed_mins = (int) (intLightSleep + intDeepSleep + intAwakeDayTime) / 60 % 60;

		Log.d(TAG, ">>>>>>>>>>>>>>>>>>======commonShowType>" + commonShowType);
		textview_slept_hours.setText(slept_hours + "");
		textview_slept_mins.setText(slept_mins + "");
		textview_sleep_goal.setText(slept_goal + "%");

		textview_light_sleep.setText(light_sleep_hours + " "
				+ getString(R.string.sleeps_hint_hours) + " "
				+ light_sleep_mins + " "
				+ getString(R.string.sleeps_hint_mins));
		textview_light_sleep_h.setText(light_sleep_hours + "");
		textview_light_sleep_m.setText(light_sleep_mins + "");
		textview_deep_sleep.setText(deep_sleep_hours + " "
				+ getString(R.string.sleeps_hint_hours) + " "
				+ deep_sleep_mins + " "
				+ getString(R.string.sleeps_hint_mins));
		textview_deep_sleep_h.setText(deep_sleep_hours + " ");
		textview_deep_sleep_m.setText(deep_sleep_mins + " ");

		textview_awake_times.setText(awaketimes + " ");
		textview_awake_times_h.setText(awaketimes + " ");
		textview_awake_time.setText(awake_hours + " "
				+ getString(R.string.sleeps_hint_hours) + " " + awake_mins
				+ " " + getString(R.string.sleeps_hint_mins));
		textview_awake_time_h.setText(awake_hours + " ");
		textview_awake_time_m.setText(awake_mins + " ");
		textview_sleep_time.setText(slept_hours + " "
				+ getString(R.string.sleeps_hint_hours) + " " + slept_mins
				+ " " + getString(R.string.sleeps_hint_mins));
		// Unlike the combined sleep-time text above, the hour and minute fields show the time
		// taken to fall asleep, not the total slept.
		textview_sleep_time_h.setText(enterSleep_h + " ");
		textview_sleep_time_m.setText(enterSleep_m + " ");
		textview_total_bed_time.setText(total_bed_hours + " "
				+ getString(R.string.sleeps_hint_hours) + "  " + total_bed_mins
				+ " " + getString(R.string.sleeps_hint_mins));
		textview_total_bed_time_h.setText(total_bed_hours + " ");
		textview_total_bed_time_m.setText(total_bed_mins + " ");

	}
	/**
	 * The receiver lives from activity creation to onDestroy, so it keeps getting download
	 * broadcasts while the view is torn down and rebuilt.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		getActivity().registerReceiver(mRecData,
				DownloadSleepDataService.makeGattUpdateIntentFilter());
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mRecData);
		super.onDestroy();

	}

	/**
	 * Builds mMapOneDaySleepTime from cached database rows. It queries the previous day and the
	 * selected day, then keeps only the grouped pieces whose first "datetime" entry ends on the
	 * selected day.
	 */
	private void getDataFromLocal() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		c.setTime(calendar.getTime());
		long t11 = c.getTimeInMillis() / 1000;
		String endDate = sdf.format(c.getTime());
		// The query starts one day earlier so that a night which began the evening before is
		// included.
		c.add(Calendar.DATE, -1);
		String startDate = sdf.format(c.getTime());
		Log.d(TAG, "get local data region" + startDate + "  ," + endDate);
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// This GMT formatter is used only for the log lines below.
		sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
		int[] re = new int[1];
		List<SleepData> list1 = dbService.getSleepCacheDataList(startDate,
				endDate, re);
		// The database call reports its status through re[0]. A value of 2000 shows the progress
		// dialog and returns before the map is reset, so the previous day's pieces stay in place.
		if (re[0] == 2000) {
			showProgressDialog();
			return;
		}
		Log.d(TAG, "return value: " + re[0]);
		for (SleepData ss1 : list1) {
			Log.d(TAG, "get time from db   time :"
					+ sdf1.format(new Date(ss1.sleep_time_stamp)) + " type: "
					+ ss1.sleep_type);
		}
		// Groups the raw rows into pieces. A null result returns with the map already cleared.
		List<HashMap<String, List<SleepTime>>> listDayResult = DataService
				.getOneDaySleepTimeListByDate(list1);
		if (listDayResult != null) {
			Log.d(TAG, "listDay size :" + listDayResult.size());
		}
		// Reset before merging, so pieces from a previously shown day cannot leak in. If no piece
		// matches, the map stays null.
		mMapOneDaySleepTime = null;
		if (listDayResult == null) {
			Log.d(TAG, "GetDayResult is Null");
			return;
		}
		for (HashMap<String, List<SleepTime>> li : listDayResult) {
			if (li.get("datetime") != null) {
				// endTime is in milliseconds, and isSameDay is given seconds, the same unit as
				// t11.
				long time1 = li.get("datetime").get(0).endTime / 1000;
				if (CommonUtil.isSameDay(t11, time1)) {
					if (mMapOneDaySleepTime == null) {
						mMapOneDaySleepTime = new HashMap<String, List<SleepTime>>();
					}
					// merge this piece into the day's sleep map
					CommonUtil.myAddPieceSleepData(mMapOneDaySleepTime, li);
					Log.d(TAG, " In same day : UTC" + time1 + ",local" + t11);
					continue;
				}
				Log.d(TAG, "Not in same day : UTC" + time1 + ",local" + t11);
			}
		}
	}

	/**
	 * Shifts the calendar by addDay days and relabels the date views. It returns false, after
	 * stepping the calendar back one day, when the result lies after today; the check compares
	 * "yyyy-MM-dd" strings. Stepping back from today with addDay 1 returns the calendar to today.
	 */
	public boolean showDayCalendar(int addDay) {
		calendar.add(Calendar.DATE, addDay);
		// The comparison is by calendar day, as "yyyy-MM-dd" strings in the default time zone.
		if (new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()).compareTo(
				new SimpleDateFormat("yyyy-MM-dd").format(new Date())) > 0) {
			Toast.makeText(getActivity(), R.string.no_more_data,
					Toast.LENGTH_SHORT).show();
			// Only one day is undone whatever addDay was. The add button passes 1, and the date
			// picker passes only shifts it has already checked against today.
			calendar.add(Calendar.DATE, -1);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String curDay = sdf.format(calendar.getTime());
			if (app != null) {
				app.setCalendar(calendar);
				app.setCurDate(calendar.getTime());
				app.setCurDateStr(curDay);
			}
			return false;
		}
		// Compares the selected day with today as strings to choose between the "today" labels and
		// the weekday labels.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String curDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar
				.getTime());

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
		// For today, the top label reads "today" and the bottom label carries the weekday in the
		// English, Japanese and default formats.
		if (today.equals(curDate)) {
			textview_top.setText(getString(R.string.today));
			if ("en".equals(language)) {
				String week = new SimpleDateFormat("EEEE").format(calendar
						.getTime());
				String month = new SimpleDateFormat("MMMM", Locale.ENGLISH)
						.format(calendar.getTime());
				String day = new SimpleDateFormat("dd").format(calendar
						.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar
						.getTime());
				switch (Integer.parseInt(day)) {
				case 1:
				case 21:
				case 31:
					textview_bottom.setText(week + ", " + month + " " + day
							+ "st " + year);
					break;
				case 2:
				case 22:
					textview_bottom.setText(week + ", " + month + " " + day
							+ "nd " + year);
					break;
				case 3:
				case 23:
					textview_bottom.setText(week + ", " + month + " " + day
							+ "rd " + year);
					break;
				default:
					textview_bottom.setText(week + ", " + month + " " + day
							+ "th " + year);
					break;
				}	

			} else if ("zh".equals(language)) {
				String month = new SimpleDateFormat("MM").format(calendar
						.getTime());
				String day = new SimpleDateFormat("dd").format(calendar
						.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar
						.getTime());
				textview_bottom.setText(year + "年" + month + "月" + day + "日");

			}else if ("ja".equals(language)) {
				String week = new SimpleDateFormat("EEEE").format(calendar
						.getTime());
				String month = new SimpleDateFormat("M").format(calendar
						.getTime());
				String day = new SimpleDateFormat("d").format(calendar
						.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar
						.getTime());
				textview_bottom.setText(year + "年" + month + "月" + day + "日"+" "+week);
			}			
			else {
				String week = new SimpleDateFormat("EEEE").format(calendar
						.getTime());
				String month = new SimpleDateFormat("MMMM").format(calendar
						.getTime());
				String day = new SimpleDateFormat("dd").format(calendar
						.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar
						.getTime());
				textview_bottom.setText(week + " " + day + " " + month + " "
						+ year);
			}
		} else {
			textview_top.setText(new SimpleDateFormat("EEEE").format(
					calendar.getTime()).toUpperCase());
			if ("en".equals(language)) {
				String month = new SimpleDateFormat("MMMM", Locale.ENGLISH)
						.format(calendar.getTime());
				String day = new SimpleDateFormat("dd").format(calendar
						.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar
						.getTime());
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
				String month = new SimpleDateFormat("MM").format(calendar
						.getTime());
				String day = new SimpleDateFormat("dd").format(calendar
						.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar
						.getTime());
				textview_bottom.setText(year + "年" + month + "月" + day + "日");
			}else if ("ja".equals(language)) {
				String albianMonth = new SimpleDateFormat("MMMM")
						.format(calendar.getTime());
				String month = new SimpleDateFormat("M").format(calendar
						.getTime());
				String day = new SimpleDateFormat("d").format(calendar
						.getTime());
				String year = new SimpleDateFormat("yyyy").format(calendar
						.getTime());
				textview_bottom.setText(year + "年" + month + "月" + day + "日"); 
			}else {
				String month, day, year;
				month = new SimpleDateFormat("MMMM").format(calendar.getTime());
				day = new SimpleDateFormat("dd").format(calendar.getTime());
				year = new SimpleDateFormat("yyyy").format(calendar.getTime());
				textview_bottom.setText(day + " " + month + " " + year);
			}
		}
		return true;
	}

	/**
	 * Builds the same one-day window as getCloudSleepData and sends the same cloud request through
	 * a new CloudDataService tied to mHandler.
	 */
	public void getCloudSleepData1(Calendar calendar) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String time1 = sdf.format(calendar.getTime());
		TimeZone tz = TimeZone.getDefault();
		int offset = tz.getRawOffset();
		long startTime = 0;
		long endTime = 0;
		Calendar c = Calendar.getInstance();
		c.setTime(calendar.getTime());
		startTime = (TimesrUtils.getTimesMorning(c) * 1000L) + offset;
		endTime = ((TimesrUtils.getTimesMorning(c) + 24 * 60 * 60) * 1000L)
				+ offset;
		cloudDataService = new CloudDataService(getActivity(), mHandler);
		cloudDataService.setData();
		cloudDataService.getCloudSleepTotalData(startTime, endTime, "1");
		respondBody = cloudDataService.respondBody;
		Log.d(TAG, ">>respondBody:" + respondBody);

	}

	/**
	 * Requests the day's totals from the cloud. The window starts at the value from
	 * getTimesMorning, taken in seconds and scaled to milliseconds, and ends 24 hours later. Both
	 * ends are moved by the zone's raw offset, for example 28,800,000 ms in UTC+8.
	 */
	public void getCloudSleepData(Calendar calendar) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		String time1 = sdf.format(calendar.getTime());
		TimeZone tz = TimeZone.getDefault();
		// getRawOffset leaves out daylight saving, so during summer time the window is shifted by
		// the standard offset only.
		int offset = tz.getRawOffset();
		long startTime = 0;
		long endTime = 0;
		Calendar c = Calendar.getInstance();
		c.setTime(calendar.getTime());
		startTime = (TimesrUtils.getTimesMorning(c) * 1000L) + offset;
		endTime = ((TimesrUtils.getTimesMorning(c) + 24 * 60 * 60) * 1000L)
				+ offset;
		// The service gets mHandler, and its status messages drive parsing and dialog dismissal
		// there.
		cloudDataService = new CloudDataService(getActivity(), mHandler);
		cloudDataService.setData();
		cloudDataService.getCloudSleepTotalData(startTime, endTime, "1");
		// Only logged here. mHandler reads respondBody from the service again when message 0
		// arrives, and that is the body parseData uses.
		respondBody = cloudDataService.respondBody;
		Log.d(TAG, ">>respondBody:" + respondBody);
	}

	/**
	 * Shows a fresh loading dialog with the app name as title. Nothing is shown when the fragment
	 * is detached.
	 */
	public void showProgressDialog() {
		if (getActivity() != null) {
			String title = getActivity().getString(R.string.app_name);
			String message = getActivity().getString(R.string.login_loading);
			// Dismisses the earlier dialog first, so repeated fetches do not stack dialogs behind
			// one another.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = DialogUtil
					.comProDialog(getActivity(), title, message);
			if (getActivity() != null) {
				mProgressDialog.show();
			}
		}
	}

	/**
	 * Worker thread that reads the selected day's rows from the database, computes the same
	 * figures as dealData but without the time to fall asleep, and then posts them to the views.
	 */
	private class CommonThreadGetDBData extends Thread {
		@Override
		public synchronized void run() {
			Log.d(TAG, ">>进入CommonThreadGetDBData：");
			List<SleepData> mSleepDataList = dbService.getSleepDataList(calendar);
			mMapOneDaySleepTime = DataService
					.getOneDaySleepTimeListlocal(mSleepDataList);
			for (int i = 0; i > mMapOneDaySleepTime.size(); i++) {
				Log.d("TabSportsNewSleepTime", "mMapOneDaySleepTime " + i
						+ ":" + mMapOneDaySleepTime.get(i));
			}

			// Durations come back in milliseconds and are turned into seconds before splitting.
			// For example, 5400 s of deep sleep gives 1 h 30 min.
			long intLightSleep = DataService.totalLightSleep(mMapOneDaySleepTime) / 1000;
			long intDeepSleep = DataService.totalDeepSleep(mMapOneDaySleepTime) / 1000;

			slept_hours = (int) (intLightSleep + intDeepSleep) / 3600;
			slept_mins = (int) (intLightSleep + intDeepSleep) / 60 % 60;

			// The goal uses the same SLEEP_ITEM rule as dealData. For example, 7 h of sleep with
			// int_item 7 gives rint(42000 / 480) = 88.
			long intAwakeDayTime = DataService.totalAwakeTime(mMapOneDaySleepTime) / 1000;
			int int_item = (Integer) ConfigHelper.getSharePref(getActivity(),
					"setting", "SLEEP_ITEM", 2);
			if (int_item == -1) {
				int_item = 8;
			}
			slept_goal = (int) Math
					.rint(((intLightSleep + intDeepSleep) * 100f / 60f) / ((int_item + 1) * 60));
			
			light_sleep_hours = (int) intLightSleep / 3600;
			light_sleep_mins = (int) intLightSleep / 60 % 60;
			deep_sleep_hours = (int) intDeepSleep / 3600;
			deep_sleep_mins = (int) intDeepSleep / 60 % 60;
			awake_hours = (int) intAwakeDayTime / 3600;
			awake_mins = (int) intAwakeDayTime / 60 % 60;
			total_bed_hours = (int) (intLightSleep + intDeepSleep + intAwakeDayTime) / 3600;
			total_bed_mins = (int) (intLightSleep + intDeepSleep + intAwakeDayTime) / 60 % 60;
			
			// Views may only be changed on the main thread, so the results are posted there.
			// Nothing is posted when the fragment has been detached.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, ">>>>>>>>>>>>>>>>>>======commonShowType>"
								+ commonShowType);
						textview_slept_hours.setText(slept_hours + "");
						textview_slept_mins.setText(slept_mins + "");
						textview_sleep_goal.setText(slept_goal + "%");

						textview_light_sleep.setText(light_sleep_hours + " "
								+ getString(R.string.sleeps_hint_hours) + " "
								+ light_sleep_mins + " "
								+ getString(R.string.sleeps_hint_mins));
						textview_light_sleep_h.setText(light_sleep_hours + "");
						textview_light_sleep_m.setText(light_sleep_mins + "");
						textview_deep_sleep.setText(deep_sleep_hours + " "
								+ getString(R.string.sleeps_hint_hours) + " "
								+ deep_sleep_mins + " "
								+ getString(R.string.sleeps_hint_mins));
						textview_deep_sleep_h.setText(deep_sleep_hours + " ");
						textview_deep_sleep_m.setText(deep_sleep_mins + " ");
						
						// awake_times is not computed in this thread, so this shows whatever the
						// last cloud parse stored.
						textview_awake_times.setText(awake_times + " ");
						textview_awake_times_h.setText(awake_times + " ");
						textview_awake_time.setText(awake_hours + " "
								+ getString(R.string.sleeps_hint_hours) + " "
								+ awake_mins + " "
								+ getString(R.string.sleeps_hint_mins));
						textview_awake_time_h.setText(awake_hours + " ");
						textview_awake_time_m.setText(awake_mins + " ");
						
						textview_sleep_time.setText(slept_hours + " "
								+ getString(R.string.sleeps_hint_hours) + " "
								+ slept_mins + " "
								+ getString(R.string.sleeps_hint_mins));
						// Here the sleep-time hour and minute fields show the total slept, while
						// dealData shows the time taken to fall asleep.
						textview_sleep_time_h.setText(slept_hours + " ");
						textview_sleep_time_m.setText(slept_mins + " ");
						
						textview_total_bed_time.setText(total_bed_hours + " "
								+ getString(R.string.sleeps_hint_hours) + "  "
								+ total_bed_mins + " "
								+ getString(R.string.sleeps_hint_mins));
						textview_total_bed_time_h.setText(total_bed_hours + " ");
						textview_total_bed_time_m.setText(total_bed_mins + " ");
					}

				});
			}

		}
	}

	/**
	 * Recomputes the goal from the slept minutes and targetSleep. For example, 6 h 30 min is 390
	 * min, and with a target of 8 that gives 39000 / 480 = 81.25, which rounds to 81%.
	 */
	public void updateInfo() {
		slept_goal = (int) Math.rint((slept_hours * 60 + slept_mins) * 100f / (targetSleep * 60));
		textview_slept_hours.setText(slept_hours + "");
		textview_slept_mins.setText(slept_mins + "");
		textview_sleep_goal.setText(slept_goal + "%");
	}

	/**
	 * listener
	 */
	private View.OnClickListener dateClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.textview_top:
				// A copy, so the picker's initial values do not depend on later changes to
				// calendar.
				final Calendar cal = Calendar.getInstance();
				cal.setTime(calendar.getTime());
				new DatePickerDialog(getActivity(),
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(final DatePicker view,
									int year, int monthOfYear, int dayOfMonth) {
								// The listener acts only while the picker view is on screen.
								if (view.isShown()) {
									SimpleDateFormat s1 = new SimpleDateFormat(
											"yyyyMMdd");
									s1.setTimeZone(TimeZone.getDefault());
									Date date1 = null;
									try {
										// DatePicker months start at 0, so one is added, and month
										// and day are padded to two digits; monthOfYear 0 becomes
										// "01".
										date1 = s1.parse(year + String.format("%02d",(monthOfYear+1))+String.format("%02d",dayOfMonth));
									} catch (ParseException e1) {
										e1.printStackTrace();
									}
									// A positive difference from the current time means the choice
									// lies after today, so a toast is shown and the calendar stays
									// unchanged.
									int offset1 = (int) (TimesrUtils .getLocalUnixDate(date1.getTime() / 1000) - TimesrUtils .getLocalUnixDate(System .currentTimeMillis() / 1000));
									if(offset1>0){
										Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
									}else{
									// The difference from the current calendar is passed to
									// showDayCalendar as a number of days to shift.
									int offset = (int) (TimesrUtils
											.getLocalUnixDate(date1.getTime() / 1000) - TimesrUtils
											.getLocalUnixDate(calendar
													.getTimeInMillis() / 1000));
									showDayCalendar(offset);
									getSleepData();
									}
								}
							}
						}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH)).show();
				break;
			}
		}
	};
	/**
	 * Handles the buttons and tabs by view id. Most branches restart MainActivity with a
	 * "dateType" extra and finish the current activity.
	 */
	View.OnClickListener clickLister = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// Back restarts MainActivity with an empty "dateType".
			case R.id.btn_left:
				Intent mIntent = new Intent(getActivity(),
						MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("dateType", "");
				mIntent.putExtras(bundle);
				getActivity().startActivity(mIntent);
				getActivity().finish();
				break;
			case R.id.imagebutton_sub:
				// Stepping back cannot pass today, so the fetch runs whatever showDayCalendar
				// returns.
				showDayCalendar(-1);
				getSleepData();
				break;
			case R.id.imagebutton_add:
				// Stepping forward fetches only when showDayCalendar accepted the new day.
				boolean flag = showDayCalendar(1);
				if (flag) {
					getSleepData();
				}
				break;
			case R.id.btn_right_share:
				CommonUtil.showShareView(getActivity());
				break;
			// Stores "4401" as the type, publishes the selected day to the application so the next
			// screen opens on it, and restarts MainActivity with the slide-up animation.
			case R.id.btn_sleep_report:
				commonShowType = "4401";
				Log.d(TAG, ">>睡眠从天汇总切换显示到睡眠天详细："
						+ commonShowType);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String curDay = sdf.format(calendar.getTime());
				// The week branch publishes the day the same way before it passes "4402".
				if (app != null) {
					app.setCalendar(calendar);
					app.setCurDate(calendar.getTime());
					app.setCurDateStr(curDay);
				}
				mIntent = new Intent(getActivity(), MainActivity.class);
				bundle = new Bundle();
				bundle.putString("dateType", commonShowType);
				mIntent.putExtras(bundle);
				getActivity().startActivity(mIntent);
				getActivity().finish();
				getActivity().overridePendingTransition(
						R.anim.slide_in_from_bottom,
						R.anim.slide_out_to_top);
				break;
			case R.id.btn_sleep_set:
				setSleep(v);
				break;
			case R.id.tv_week:
				commonShowType = "4402";
				Log.d(TAG, ">>睡眠从天汇总上滑显示到睡眠周："
						+ commonShowType);
				sdf = new SimpleDateFormat("yyyy-MM-dd");
				curDay = sdf.format(calendar.getTime());
				if (app != null) {
					app.setCalendar(calendar);
					app.setCurDate(calendar.getTime());
					app.setCurDateStr(curDay);
				}
				mIntent = new Intent(getActivity(), MainActivity.class);
				bundle = new Bundle();
				bundle.putString("dateType", commonShowType);
				mIntent.putExtras(bundle);
				getActivity().startActivity(mIntent);
				getActivity().finish();
				getActivity().overridePendingTransition(
						R.anim.slide_in_from_bottom,
						R.anim.slide_out_to_top);
				break;
			// The month branch passes "4403" without publishing the calendar first.
			case R.id.tv_months:
				commonShowType = "4403";
				Log.d(TAG, ">>睡眠从天汇总上滑显示到睡眠月："
						+ commonShowType);
				mIntent = new Intent(getActivity(), MainActivity.class);
				bundle = new Bundle();
				bundle.putString("dateType", commonShowType);
				mIntent.putExtras(bundle);
				getActivity().startActivity(mIntent);
				getActivity().finish();
				getActivity().overridePendingTransition(
						R.anim.slide_in_from_bottom,
						R.anim.slide_out_to_top);
				break;
			}
		}

	};

	/**
	 * Fills the hour and minute detail fields from a cloud response and sets slept_hours,
	 * slept_mins and awake_times for updateInfo. A JSONException is only printed, which leaves the
	 * earlier values in place.
	 */
	private void parseData(String respondBody) {
		try {
			Log.d(TAG, "recv.. respondBody:" + respondBody);
			// Plain substring checks done before any JSON parsing. A body without "result",
			// "message" or "data" sends HIDDEN_DIALOG and stops.
			if (respondBody.indexOf("\"result\"") == -1
					|| respondBody.indexOf("\"message\"") == -1
					|| respondBody.indexOf("\"data\"") == -1) {
				Log.d(TAG, "==>>HIDDEN_DIALOG!");
				mHandler.obtainMessage(HIDDEN_DIALOG, "HIDDEN_DIALOG")
						.sendToTarget();
				return;
			}

			JSONObject jsonObj = new JSONObject(respondBody);
			String result = jsonObj.getString("result");
			// Only a result of "0" is read. Any other result leaves all fields and views
			// unchanged.
			if ("0".equals(result)) {
				JSONArray jsonArray = jsonObj.getJSONArray("data");

				Log.d(TAG, ">>jsonArray Length:" + jsonArray.length());

				double sleepDuration = 0d;
				double awakeDuration = 0d;
				double lightDuration = 0d;
				double deepDuration = 0d;
				double totalDuration = 0d;
				int awakeCount = 0;
				// Only the first array element is read. An empty array leaves every duration at
				// zero, so the views show 0 h 0 min and the slept fields become 0.
				if (jsonArray != null && !"".equals(jsonArray)
						&& jsonArray.length() > 0) {
					JSONObject json = jsonArray.getJSONObject(0);
					sleepDuration = json.getDouble("sleepDuration");
					awakeDuration = json.getDouble("awakeDuration");
					lightDuration = json.getDouble("lightDuration");
					deepDuration = json.getDouble("deepDuration");
					// Sleep duration is folded into the awake figure, so the awake views show
					// awake plus sleep while the sleep-time views show sleepDuration alone.
					awakeDuration += sleepDuration;
					totalDuration = awakeDuration + lightDuration
							+ deepDuration;
					awakeCount = json.getInt("awakeCount");
				}
				// Light and deep are added before rounding. For example, 3.2 + 1.9 = 5.1 hours
				// gives 306 minutes, which is 5 h 6 min.
				awake_times = awakeCount;
				// The combined text views such as textview_light_sleep are not touched here, so
				// they keep their earlier text.
				slept_hours = ((int) Math.round(60 * (lightDuration + deepDuration))) / 60;
				slept_mins = ((int) Math.round(60 * (lightDuration + deepDuration))) % 60;
				Log.d(TAG, ">>>>>awakeCount:" + awakeCount);
				// Server durations are treated as hours. They are scaled by 60 and rounded to whole
				// minutes, then split into hours and minutes. For example, 1.75 gives 105 minutes,
				// which is 1 hour 45 minutes.
				textview_light_sleep_h.setText(((int) Math.round(60 * lightDuration)) / 60 + "");
				textview_light_sleep_m.setText(((int) Math.round(60 * lightDuration)) % 60
						+ "");
				textview_deep_sleep_h.setText(((int) Math.round(60 * deepDuration)) / 60 + " ");
				textview_deep_sleep_m.setText(((int) Math.round(60 * deepDuration)) % 60
						+ " ");
				textview_awake_times.setText(awakeCount + " ");
				textview_awake_times_h.setText(awakeCount + " ");
				textview_awake_time_h.setText(((int) Math.round(60 * awakeDuration)) / 60 + " ");
				textview_awake_time_m.setText(((int) Math.round(60 * awakeDuration)) % 60
						+ " ");
				textview_sleep_time_h.setText(((int) Math.round(60 * sleepDuration)) / 60 + " ");
				textview_sleep_time_m.setText(((int) Math.round(60 * sleepDuration)) % 60
						+ " ");
				textview_total_bed_time_h.setText(((int) Math.round(60 * totalDuration)) / 60 + " ");
				textview_total_bed_time_m.setText(((int) Math.round(60 * totalDuration)) % 60
						+ " ");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Receives status messages from CloudDataService on the main thread. Each case listed casts
	 * msg.obj to String for logging, which throws ClassCastException if obj is not a String.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// On message 0 the body is re-read from the service and parsed. parseData must run
			// before updateInfo, because updateInfo reads the slept values that parseData sets.
			case 0:
				Log.d(TAG, (String) msg.obj);
				respondBody = cloudDataService.respondBody;
				Log.d(TAG, ">>结果：" + respondBody);
				parseData(respondBody);
				// Replaces the percentage with the targetSleep-based figure, even when parsing
				// changed nothing.
				updateInfo();
				if (getActivity() != null && mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			// Each of these codes only logs and closes the dialog, so the detail views keep their
			// previous values.
			case 1:
				Log.d(TAG, (String) msg.obj);
				if (getActivity() != null && mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			case 2:
				Log.d(TAG, (String) msg.obj);
				if (getActivity() != null && mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			case 3:
				Log.d(TAG, (String) msg.obj);
				if (getActivity() != null && mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			case 4:
				Log.d(TAG, (String) msg.obj);
				if (getActivity() != null && mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			case -1:
				Log.d(TAG, (String) msg.obj);
				if (getActivity() != null && mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			case -2:
				Log.d(TAG, (String) msg.obj);
				if (getActivity() != null && mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			case -3:
				Log.d(TAG, (String) msg.obj);
				if (getActivity() != null && mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			case -4:
				Log.d(TAG, (String) msg.obj);
				if (getActivity() != null && mProgressDialog != null) {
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
	 * Listens for the sleep download results. A success closes the dialog and fetches the cloud
	 * totals again, and a failure closes it and shows a toast.
	 */
	private final BroadcastReceiver mRecData = new BroadcastReceiver() {
		public void onReceive(Context context,
				Intent intent) {
			String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			if ("cn.appscomm.pedometer.service.DOWNLOADSLEEP_DATA_OK"
					.equals(action)) {
				// The fetch below opens a new dialog, so this one is closed first.
				if (mProgressDialog != null && getActivity() != null) {
					mProgressDialog.dismiss();
				}
				Log.e(TAG,"----------------------------444");
				 // Fetches for the calendar day selected at the moment the broadcast arrives.
				 getSleepData();

			} else if ("cn.appscomm.pedometer.service.DOWNLOADSLEEP_DATA_FAIL"
					.equals(action)) {
				if (mProgressDialog != null && getActivity() != null) {
					mProgressDialog.dismiss();
				}
				// Uses the long toast for the failure message.
				Toast.makeText(getActivity(),
				 R.string.download_sportdata_fail,
				 Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Swipe handling fed by MainActivity. Vertical moves over 200 px are tested before horizontal
	 * ones, so a diagonal move with a large vertical part counts as vertical.
	 */
	private MainActivity.MyTouchListener mTouchListener = new MainActivity.MyTouchListener() {
		@Override
		public void onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
			}
			// ACTION_DOWN records the start point that ACTION_UP compares against.
			if (MotionEvent.ACTION_DOWN == event.getAction()) {
				x1 = event.getX();
				y1 = event.getY();
			}
			if (MotionEvent.ACTION_UP == event.getAction()) {
				x2 = event.getX();
				y2 = event.getY();
				Log.d(TAG, ">>>>y1:" + y1 + "|y2:" + y2);
				// Up swipe: the finger moved up by more than 200 px. For example, y1 800 and y2
				// 500 give 300, which passes.
				if ((y1 - y2) > 200) {
					// 向上滑动
					if ("440101".equals(commonShowType)) {// 睡眠天切换到睡眠周
						// Moving to "4402" also means later swipes are ignored until a new view
						// sets the type back to "440101".
						commonShowType = "4402";
						Log.d(TAG, ">>睡眠从天汇总上滑显示到睡眠天的详细："
								+ commonShowType);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						String curDay = sdf.format(calendar.getTime());
						if (app != null) {
							app.setCalendar(calendar);
							app.setCurDate(calendar.getTime());
							app.setCurDateStr(curDay);
						}
						Intent mIntent = new Intent(getActivity(),
								MainActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("dateType", commonShowType);
						mIntent.putExtras(bundle);
						getActivity().startActivity(mIntent);
						getActivity().finish();
						getActivity().overridePendingTransition(
								R.anim.slide_in_from_bottom,
								R.anim.slide_out_to_top);
					}
				} else if ((y2 - y1) > 200) {
					// 向下滑动
					if ("440101".equals(commonShowType)) {
						// A down swipe passes "4401" and uses the top-entry animations, the
						// reverse of the up swipe.
						commonShowType = "4401";
						Log.d(TAG, ">>睡眠从天汇总上滑显示到睡眠天的详细："
								+ commonShowType);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						String curDay = sdf.format(calendar.getTime());
						if (app != null) {
							app.setCalendar(calendar);
							app.setCurDate(calendar.getTime());
							app.setCurDateStr(curDay);
						}
						Intent mIntent = new Intent(getActivity(),
								MainActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("dateType", commonShowType);
						mIntent.putExtras(bundle);
						getActivity().startActivity(mIntent);
						getActivity().finish();
						getActivity().overridePendingTransition(
								R.anim.slide_in_from_top,
								R.anim.slide_out_to_bottom);
					}
				} else if ((x1 - x2) > 50) {
				} else if ((x2 - x1) > 50) {
				}
			}
		}
	};

	/**
	 * Replaces any open sleep pop-up with a new one and shows it at the bottom centre of the
	 * activity's main view. Its buttons start a sleep session, open the add screen as "4404", or
	 * close the pop-up.
	 */
	public void setSleep(View view) {
		if (newSleepPop != null) {
			newSleepPop.dismiss();
			newSleepPop = null;
		}
		if (newSleepPop == null) {
			newSleepPop = new NewSleepPop(getActivity(), new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					switch (arg0.getId()) {
					case R.id.sleepWheelStart:
						// While the sync flag is set, an alert is shown and the pop-up stays open
						// without starting anything.
						if (PublicData.isSynningSportData) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setTitle(R.string.tips);
							builder.setMessage(R.string.setting_failed);
							builder.setPositiveButton(getString(android.R.string.ok),
									null);
							builder.show();
							break;
						}
						System.out.println(">>>11");
						// Starting a sleep session needs working Bluetooth, so the adapter is
						// checked first.
						final BluetoothManager bluetoothManager = (BluetoothManager) getActivity()
								.getSystemService(Context.BLUETOOTH_SERVICE);
						final BluetoothAdapter mBluetoothAdapter = bluetoothManager
								.getAdapter();

						// Without an adapter a toast is shown and the method returns, which leaves
						// the pop-up open.
						if (mBluetoothAdapter == null) {
							Toast.makeText(getActivity(),
									R.string.error_bluetooth_not_supported,
									Toast.LENGTH_SHORT).show();
							return;
						}

						// When Bluetooth is off, the system enable request is shown and the method
						// returns. The user must tap start again once Bluetooth is on.
						if (!mBluetoothAdapter.isEnabled()) {
							Intent enableBtIntent = new Intent(
									BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivity(enableBtIntent);
							return;
						}
						
						// 跳转到StartSleepActivity
						Intent mIntent = new Intent(getActivity(),
								StartSleepActivity.class);
						// Opens StartSleepActivity on top of the current activity, which keeps
						// running, then closes the pop-up.
						getActivity().startActivity(mIntent);
						getActivity().overridePendingTransition(R.anim.slide_left_in,
								R.anim.slide_right_out);
						newSleepPop.dismiss();
						break;
					case R.id.sleepWheelAdd:
						System.out.println(">>>22");
						// Unlike start, this branch finishes the current activity after it
						// launches MainActivity.
						mIntent = new Intent(getActivity(), MainActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("dateType", "4404");
						mIntent.putExtras(bundle);
						getActivity().startActivity(mIntent);
						getActivity().finish();
						getActivity().overridePendingTransition(R.anim.slide_in_from_bottom,R.anim.slide_out_to_top);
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
		// The anchor view comes from the host activity's layout, not from this fragment's
		// rootView.
		newSleepPop.showAtLocation((View) getActivity().findViewById(R.id.main),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

	}

}
