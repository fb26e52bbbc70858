/*
 * Shows one week of step counts as a bar chart beside the daily step goal, and lets the user move
 * between weeks, pick a date, or switch to the day or month views. onResume sets calendar from the
 * application's current date, derives firstDayOfWeek and the localized range label, then calls
 * getSportData, which opens a progress dialog and asks CloudDataService for that week. The service
 * reports back through mHandler; on message 0, parseData turns the JSON into seven
 * Monday-to-Sunday entries in mDatas, and showRealAndGoalData and initCommonStepWeekView draw
 * them. The chart is drawn only once the static PublicData.mCommonViewHeight is non-zero;
 * getCommonViewHeight measures it on the first layout and redraws. Swipes, tab taps and the back
 * button leave this view by restarting MainActivity with a "dateType" extra.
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
import cn.talrolor.zefit2.mykronoz.UI.StepRecordWeekView;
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
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Week-mode page hosted by MainActivity. Its view setup, lifecycle callbacks and touch listener
 * all cast getActivity() to MainActivity, so any other host fails with a ClassCastException.
 */
public class TabSportsNewStepWeekActivity extends Fragment {

    private TextView title;
    private ImageButton btn_left;
    private LinearLayout layout_top_title;
    private TextView tv_day;
    private TextView tv_week;
    private TextView tv_months;
	private TextView textview_top;
	private TextView textview_bottom;
	private ImageButton imagebutton_sub;
	private ImageButton imagebutton_add;
	/**
	 * Display density, overwritten in init. Chart sizes given in dp are multiplied by it; for
	 * example, density 2.0 turns the 20 dp side inset into 40 px.
	 */
	public static float scale = 1.0f;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Day the page is centred on. showWeekCalendar moves it, and the week that contains it is the
	 * one shown and fetched. It is created in onResume, so the click handlers depend on onResume
	 * having run first.
	 */
	private Calendar calendar;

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
	 * First day of the displayed week as returned by CommonUtil.getFirstDayOfWeek.
	 * getCloudSportData, getDataFromLocal and the database thread all read it, so it must be
	 * updated before any fetch.
	 */
	private Date firstDayOfWeek;

	/**
	 * Filled by CommonThreadGetDBData on a background thread and copied on the UI thread inside
	 * the same task.
	 */
	private List<AllRecordData> mAllRecordDataList=new LinkedList<AllRecordData>();
	private DBService2 dbService2;
	private DBService dbService;
	private UIHelper uiHelper;
	private int dayTime;
	private int daySteps;
	private int dayEner;
	public boolean loadFinish;
	/**
	 * Offset handed to DBService2; it is reset to 0 at the start of every database load.
	 */
	private int currentDaySetpsDay=0;
	/**
	 * Seven entries, Monday first, built by parseData or getDataFromLocal. It is null until the
	 * first build, and initCommonStepWeekView draws nothing while it is null.
	 */
	private List<AllRecordData> mDatas;
	private View rootView;
	/**
	 * Start of the week that contains the current date, set in onResume. startDateOfCurentWeek
	 * holds the start of the week actually fetched, and parseData logs both.
	 */
	private String firstDayOfCurentWeek = "";
	private String startDateOfCurentWeek = "";
	/**
	 * Set to "1102" in init. The swipe handler acts only while it still holds that value, and the
	 * tab taps overwrite it just before leaving.
	 */
	private String commonShowType = "";

	private ImageButton btn_share;
	private ProgressDialog mProgressDialog = null;
	private CloudDataService cloudDataService;
	/**
	 * Raw reply text, copied from cloudDataService right after the request call and again when
	 * mHandler receives message 0.
	 */
	public String respondBody = "";
	private GlobalApp app;
	private SimpleDateFormat df1;
	private SimpleDateFormat df2;
	private SimpleDateFormat df3;
	/**
	 * Step goal shown by showRealAndGoalData, refreshed from preferences on every onResume.
	 */
	private int targetSteps;
	private static final String TAG = "TabSportsNewStepWeekActivity";

	private SportsEveryDate mSportsEveryDate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(getActivity() != null) {
			app = (GlobalApp) getActivity().getApplication();
		}
		if(rootView == null) {
			// Inflates the layout named sports_view_new_step_day; init then switches it into week
			// mode by hiding the day panel and showing the week/month panel.
			rootView = inflater.inflate( R.layout.sports_view_new_step_day, container, false );
			uiHelper = new UIHelper( getActivity());
			// findView must run before init and setListeners, because both use the view fields it
			// assigns.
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
	 * Binds every view field. common_show_layout is found before getCommonViewHeight attaches its
	 * layout listener. common_show_split02 is assigned afterwards, but the listener only fires at
	 * layout time, which comes after onCreateView returns.
	 */
	private void findView() {
		title = (TextView) rootView.findViewById(R.id.title);
		btn_left = (ImageButton) rootView.findViewById( R.id.btn_left );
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
		btn_share = (ImageButton) rootView.findViewById(R.id.btn_right_share);
		common_weekAndMonth_layout = (RelativeLayout) rootView.findViewById(R.id.common_weekAndMonth_layout);
		common_weekAndMonth_tv_center01 = (TextView) rootView.findViewById(R.id.common_weekAndMonth_tv_center01);
		common_weekAndMonth_tv_center02 = (TextView) rootView.findViewById(R.id.common_weekAndMonth_tv_center02);
		common_weekAndMonth_tv_center03 = (TextView) rootView.findViewById(R.id.common_weekAndMonth_tv_center03);
		// Long text in the first centre label is reduced to size 15; TextView.setTextSize(float)
		// reads that value in sp.
		if (common_weekAndMonth_tv_center01.getText().length() > 15){
			common_weekAndMonth_tv_center01.setTextSize(15);
		}

		common_show_layout = (LinearLayout) rootView.findViewById(R.id.common_show_layout);
		getCommonViewHeight();
		common_show_split01 = (ImageView) rootView.findViewById(R.id.common_show_split01);
		common_show_split02 = (ImageView) rootView.findViewById(R.id.common_show_split02);

		common_preAndNext_up = (ImageView) rootView.findViewById(R.id.common_preAndNext_up);
		common_preAndNext_up_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_up_down);
		common_preAndNext_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_down);

		// The height is static, so once any earlier instance has measured it, the split line is
		// placed right away, 60 px above the bottom of the chart area. For example, a height of
		// 600 gives a top margin of 540.
		if (PublicData.mCommonViewHeight != 0){
			RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) common_show_split02.getLayoutParams();
			lp.setMargins(0, PublicData.mCommonViewHeight-60, 0, 0);
		}
	}

	/**
	 * Registers a one-shot layout listener only while the shared height is still 0. The listener
	 * removes itself on its first callback, stores the measured height, places the split line, and
	 * redraws with mDatas; if mDatas is still null at that moment, nothing is drawn.
	 */
	public void getCommonViewHeight() {
		if (PublicData.mCommonViewHeight == 0){
			ViewTreeObserver vto = common_show_layout.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
				@Override
				public void onGlobalLayout() {
					common_show_layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					PublicData.mCommonViewHeight = common_show_layout.getMeasuredHeight();
					RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) common_show_split02.getLayoutParams();
					lp.setMargins(0, PublicData.mCommonViewHeight-60, 0, 0);
					// Redraws because a reply that arrived before the first layout could not be
					// drawn while the height was still 0.
					initCommonStepWeekView(mDatas);
				}
			});
		}
	}

	/**
	 * Puts the layout into week mode: the plain title is hidden, the day/week/month tab strip is
	 * shown with the week tab highlighted, and the day panel and up/down arrows are hidden. It
	 * also records the screen size and density, and creates the database services.
	 */
	private void init() {
		title.setVisibility(View.GONE);
		layout_top_title.setVisibility(View.VISIBLE);
		tv_week.setBackgroundResource(R.drawable.top_week_off_pressed);
		textview_top.setVisibility(View.VISIBLE);
		commonShowType = "1102";
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels ;
		screenHeight = dm.heightPixels ;
		Log.d(TAG, ">>width:" + screenWidth + "|height:" +screenHeight);
		// Also written to the static field, so every instance sees the density of the latest init.
		scale = dm.density;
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
	 * Date selection on textview_top is wired separately in findView through dateClick.
	 */
	public void setListeners() {
    	btn_left.setOnClickListener(clickLister);
		imagebutton_sub.setOnClickListener(clickLister);
		imagebutton_add.setOnClickListener(clickLister);
		tv_day.setOnClickListener(clickLister);
		tv_months.setOnClickListener(clickLister);
		btn_share.setOnClickListener(clickLister);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		Logger.w("TabSportsNewStepWeekActivity", "onResume()-->");

		// Fallback goal, kept unless the stored preference value is greater than 0; a stored 0 or
		// a negative value keeps 7000.
		targetSteps = 7000;
		int total_step = (Integer)ConfigHelper.getSharePref(getActivity(), "setting", "total_target_steps_key", 2);
		if(total_step >0){
			targetSteps = total_step;
		}

		title.setText(R.string.sports_title);
		textview_top.setText(getString(R.string.week));
		Log.d(TAG, "<<==Global App:"+app);
		Date curDate = new Date();
		if (app != null) {
			Log.d(TAG, "<<==Global App is not null");
			curDate = app.getCurDate();
				// The application may hold no date, so the current moment is used instead.
				if (curDate == null) {
					curDate = new Date();
				}
		}else {
			Log.d(TAG, "<<==Global App is null");
		}
		calendar = Calendar.getInstance();
		calendar.setTime(curDate);

		SimpleDateFormat curSdf = new SimpleDateFormat("yyyy-MM-dd");
		String curTimeStr = curSdf.format(calendar.getTime());
		Log.d(TAG, "<<==date:"+curTimeStr);
		// CommonUtil decides which weekday begins the week; getLastDayOfWeek then gives the
		// matching end day used in the label.
		firstDayOfWeek = CommonUtil.getFirstDayOfWeek(calendar.getTime());
		firstDayOfCurentWeek = new SimpleDateFormat("yyyy-MM-dd").format(firstDayOfWeek);
		Log.d(TAG, "<<==firstDayOfWeek:" + firstDayOfCurentWeek);
		String w_begin = "";
		String w_end = "";
		String day1 = "";
		String day2 = "";
		Date fd = firstDayOfWeek;
		Date ed = CommonUtil.getLastDayOfWeek(fd);

		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		String language = conf.locale.getLanguage();
		Log.d(TAG, "--------language:" + language);
		// The range label depends on the UI language. English adds ordinal suffixes, Chinese shows
		// both years, Japanese shows only the start year, and any other language prints "dd MMMM -
		// dd MMMM yyyy" in the default locale.
		if("en".equals(language)){
			String month_b = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(fd);
			String month_e = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(ed);
			String day_b = new SimpleDateFormat("dd").format(fd);
			String day_e = new SimpleDateFormat("dd").format(ed);
			String year = new SimpleDateFormat("yyyy").format(ed);
			// The suffix comes from the numeric day, while the zero-padded text is kept: "01"
			// gives "01st", "22" gives "22nd", "03" gives "03rd", and "11", "12" and "13" fall
			// through to "th".
			switch (Integer.parseInt(day_b)) {
				case 1:
				case 21:
				case 31:
					day1 = day_b + "st" + " - ";
					break;

				case 2:
				case 22:
					day1 = day_b + "nd" + " - ";
					break;

				case 3:
				case 23:
					day1 = day_b + "rd" + " - ";
					break;

				default:
					day1 = day_b + "th" + " - ";
					break;
			}

			switch (Integer.parseInt(day_e)) {
				case 1:
				case 21:
				case 31:
					day2 = day_e + "st" + " ";
					break;

				case 2:
				case 22:
					day2 = day_e + "nd" + " ";
					break;

				case 3:
				case 23:
					day2 = day_e + "rd" + " ";
					break;

				default:
					day2 = day_e + "th" + " ";
					break;
			}
			w_begin = month_b + " " + day1;
			// The year shown is that of the end of the range.
			w_end = month_e + " " + day2 + year;
			textview_bottom.setText(w_begin +  w_end);
		}else if("zh".equals(language)){
			// Unlike English, both years are printed, so a range that crosses into a new year
			// shows both.
			String month_b = new SimpleDateFormat("MM").format(fd);
			String month_e = new SimpleDateFormat("MM").format(ed);
			String day_b = new SimpleDateFormat("dd").format(fd);
			String day_e = new SimpleDateFormat("dd").format(ed);
			String year = new SimpleDateFormat("yyyy").format(fd);
			String year_e = new SimpleDateFormat("yyyy").format(ed);
			textview_bottom.setText( year + "年" + month_b +  "月" + day_b + "日" + " - " + year_e + "年" + month_e + "月" + day_e + "日" + " ");

		}else if("ja".equals(language)){
			// Single-letter patterns drop leading zeros, so day "05" is printed as "5".
			String month_b = new SimpleDateFormat("M").format(fd);
			String month_e = new SimpleDateFormat("M").format(ed);
			String day_b = new SimpleDateFormat("d").format(fd);
			String day_e = new SimpleDateFormat("d").format(ed);
			String year = new SimpleDateFormat("yyyy").format(fd);
			textview_bottom.setText( year + "年" + month_b +  "月" + day_b + "日" + " - " + month_e + "月" + day_e + "日" + " ");
		}else {
			String month_b = new SimpleDateFormat("MMMM").format(fd);
			String month_e = new SimpleDateFormat("MMMM").format(ed);
			String day_b = new SimpleDateFormat("dd").format(fd);
			String day_e = new SimpleDateFormat("dd").format(ed);
			String year = new SimpleDateFormat("yyyy").format(ed);
			textview_bottom.setText(day_b + " " + month_b + " - " + day_e + " " + month_e + " " + year);
		}

		// Shows the progress dialog and requests the cloud data for firstDayOfWeek's range;
		// drawing waits for mHandler.
		getSportData();

		super.onResume();
	}

	@Override
	public void onPause() {
		Logger.w("TabSportsNewStepWeekActivity", "onPause()-->");
		super.onPause();
	}

	/**
	 * Opens a date picker preset to calendar's day. A picked date later than today only shows a
	 * toast. Otherwise the difference between the picked day and calendar is passed to
	 * showWeekCalendar, which adds it as days, so TimesrUtils.getLocalUnixDate values must differ
	 * by one per day for the page to land on the picked week.
	 */
	private View.OnClickListener dateClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.textview_top:
					Calendar cal = Calendar.getInstance();
					cal.setTime(calendar.getTime());
					DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// Callbacks from a picker that is no longer on screen are ignored.
							if (view.isShown()) {
								SimpleDateFormat s1 = new SimpleDateFormat("yyyyMMdd");
								s1.setTimeZone(TimeZone.getDefault());
								Date date1 = null;
								try {
									// DatePicker months start at 0, so 1 is added and both parts
									// are zero-padded; month 0 and day 7 become "0107" after the
									// year.
									date1 = s1.parse(year + String.format("%02d", (monthOfYear + 1)) + String.format("%02d", dayOfMonth));
								} catch (ParseException e) {
									e.printStackTrace();
								}
								// 首先判断是否超过了当前的日期
								int offset1 = (int) (TimesrUtils.getLocalUnixDate(date1.getTime() / 1000) - TimesrUtils.getLocalUnixDate(System.currentTimeMillis() / 1000));
								// A positive difference means the picked day is after today.
								if (offset1 > 0) {
									Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
								} else {
									int offset = (int) (TimesrUtils.getLocalUnixDate(date1.getTime() / 1000) - TimesrUtils.getLocalUnixDate(System.currentTimeMillis() / 1000));
									if (offset > 0) {
										offset = (int) (TimesrUtils.getLocalUnixDate(System.currentTimeMillis() / 1000) - TimesrUtils.getLocalUnixDate(calendar.getTimeInMillis() / 1000));
									} else {
										offset = (int) (TimesrUtils.getLocalUnixDate(date1.getTime() / 1000) - TimesrUtils.getLocalUnixDate(calendar.getTimeInMillis() / 1000));
									}
									// showWeekCalendar can still refuse the move. getSportData
									// runs either way and then reloads the week already shown.
									showWeekCalendar(offset);
									getSportData();
								}
							}
						}
					}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
					datePickerDialog.show();
					break;
			}
		}
	};

    /**
     * Handles the header and navigation buttons. Each tab tap rebuilds MainActivity with a
     * dateType extra and finishes the current activity; the back button passes an empty dateType.
     */
    View.OnClickListener clickLister = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_left:
                    	Intent mIntent = new Intent(getActivity(),MainActivity.class);
        				Bundle bundle = new Bundle();
        				bundle.putString("dateType","");
        				mIntent.putExtras(bundle);
        				getActivity().startActivity(mIntent);
                        getActivity().finish();
                    break;
				case R.id.imagebutton_sub:
					// Moves back one week; its result is not checked and the data is always
					// reloaded.
					showWeekCalendar(-7);
					getSportData();
					break;
				case R.id.imagebutton_add:
					// Moves forward one week and reloads only when showWeekCalendar accepts the
					// move, so a refused step keeps the current chart.
					if(showWeekCalendar(7)){
						getSportData();
					}
					break;
                case R.id.tv_day:
                	commonShowType = "1101";
    				Log.d(TAG, ">>从周下滑到天：" + commonShowType);
    				Intent mIntent1 = new Intent(getActivity(),MainActivity.class);
    				Bundle bundle1 = new Bundle();
    				bundle1.putString("dateType",commonShowType);
    				mIntent1.putExtras(bundle1);
    				getActivity().startActivity(mIntent1);
                    getActivity().finish();
                    // A tap on the day tab uses the same extra and animation as a downward swipe
                    // in mTouchListener.
                    getActivity().overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
                	break;
                case R.id.tv_months:
                	commonShowType = "1103";
    				Log.d(TAG, ">>从周上滑到月：" + commonShowType);
    				Intent mIntent2 = new Intent(getActivity(),MainActivity.class);
    				Bundle bundle2 = new Bundle();
    				bundle2.putString("dateType",commonShowType);
    				mIntent2.putExtras(bundle2);
    				getActivity().startActivity(mIntent2);
                    getActivity().finish();
                    // A tap on the month tab uses the same extra and animation as an upward swipe.
                    getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                    break;
                case R.id.btn_right_share:
                    CommonUtil.showShareView(getActivity());
                	break;
            }
        }
    };

    /**
     * The calendar argument is passed through, but the range comes from firstDayOfWeek, which
     * showWeekCalendar or onResume must set first.
     */
    private void getSportData() {
		showProgressDialog();
		getCloudSportData(calendar);
	}

	/**
	 * Sets steps on the first entry of mDatas whose date label equals week. If mDatas is null or
	 * no label matches, nothing changes. The labels come from string resources, so they must match
	 * the ones used to build the list.
	 */
	private void updatePerDayData(String week,int steps){

		if(mDatas!=null){
			for(AllRecordData ad:mDatas){
				if(ad.date.equals(week)){
					ad.steps= steps;
					break;
				}
			}
		}
	}
    
    /**
     * Builds mDatas from cached database rows for firstDayOfWeek's range. DBService reports a
     * status through re[0]: 2000 reopens the progress dialog and leaves mDatas as it was, and any
     * other value resets mDatas to seven zero entries, Monday first, before filling in cached
     * steps.
     */
    private void getDataFromLocal() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String date = sdf.format(calendar.getTime());
		List<SportDataCache> mSportDataCaches = new ArrayList<SportDataCache>();

		Date fd = firstDayOfWeek;
		Date ld = CommonUtil.getLastDayOfWeek(fd);

		String startTime = sdf.format(fd);
		startDateOfCurentWeek = startTime;
		String endTime = sdf.format(ld);

		// A one-element array lets getCacheDataByDay return a status code next to the list.
		int[] re = new int[1];
		re[0] = 0;
		mSportDataCaches = dbService.getCacheDataByDay(startTime, endTime, re);
		if (re[0] == 2000){
			showProgressDialog();
		}else {
			Log.d(TAG, "return value: " + re[0]);
			mDatas = new ArrayList<AllRecordData>();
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

					int steps = mSportDataCache.sportDataSteps;
					int sportDataCal = mSportDataCache.sportDataCal;
					// sportDataDate is treated as a count of days since the epoch: value 2 becomes
					// 172800 seconds, and 172800000 ms in the next step.
					long mdate = mSportDataCache.sportDataDate * 3600 * 24L;

					Calendar cal1 = Calendar.getInstance();
					cal1.setTimeInMillis(mdate * 1000);

					// The weekday is taken in the device time zone. Several cached rows for the
					// same weekday overwrite each other, so the last one wins.
					switch (cal1.get(Calendar.DAY_OF_WEEK)) {
						case Calendar.SUNDAY:
							String tmp="";
							if(getActivity()!=null)
								tmp = getActivity().getString(R.string.reminder_sun);
							updatePerDayData(tmp,steps);
							break;

						case Calendar.MONDAY:
							String tmp1="";
							if(getActivity()!=null)
								tmp1 = getActivity().getString(R.string.reminder_mon);
							updatePerDayData(tmp1,steps);
							break;

						case Calendar.TUESDAY:
							String tmp2="";
							if(getActivity()!=null)
								tmp2 = getActivity().getString(R.string.reminder_tues);
							updatePerDayData(tmp2,steps);
							break;

						case Calendar.WEDNESDAY:
							String tmp3="";
							if(getActivity()!=null)
								tmp3 = getActivity().getString(R.string.reminder_wed);
							updatePerDayData(tmp3,steps);
							break;

						case Calendar.THURSDAY:
							String tmp4="";
							if(getActivity()!=null)
								tmp4 = getActivity().getString(R.string.reminder_thu);
							updatePerDayData(tmp4,steps);
							break;

						case Calendar.FRIDAY:
							String tmp5="";
							if(getActivity()!=null)
								tmp5 = getActivity().getString(R.string.reminder_fri);
							updatePerDayData(tmp5,steps);
							break;

						case Calendar.SATURDAY:

							String tmp6="";
							if(getActivity()!=null)
								tmp6 = getActivity().getString(R.string.reminder_sat);
							updatePerDayData(tmp6,steps);
							break;
					}
				}
			}
		}
	}

	/**
	 * Replaces any existing chart with a new StepRecordWeekView. Nothing is drawn until the shared
	 * height is measured and a data list exists. For example, a 720 px screen at density 1.5 gives
	 * a 690 px wide chart with 27 px bar spacing.
	 */
	private void initCommonStepWeekView(List<AllRecordData> allDatas) {
		if(PublicData.mCommonViewHeight !=0){
			if(allDatas != null){
				common_show_layout.removeAllViews();
				StepRecordWeekView stepView = new StepRecordWeekView(rootView.getContext());
				stepView.setLayoutParams(new ViewGroup.LayoutParams(
						(int) (screenWidth - scale * 20),
						PublicData.mCommonViewHeight));
				stepView.setContentSize((int) (screenWidth - scale * 20),PublicData.mCommonViewHeight);
				// Same 60 px offset as the split line in findView, so the chart's baseline lines
				// up with common_show_split02.
				stepView.setMarginTop(PublicData.mCommonViewHeight-60);
				stepView.setSpace((int) (18 * scale));
				stepView.setData2(allDatas);
				common_show_layout.addView(stepView);
			}
		}
	}

    /**
     * Moves calendar by addWeek days and returns true when the new week is accepted. The move is
     * refused when the new week starts after the last day of the week containing today; for
     * example, stepping +7 from the current week is refused.
     */
    public boolean showWeekCalendar(int addWeek){
		boolean re = false;

		// The day offset is applied before any check, so a move past the current week has to be
		// undone by hand in the branch below. A refused step returns false and leaves
		// calendar, firstDayOfWeek and both labels unchanged.
		calendar.add(Calendar.DATE, addWeek);
		if(CommonUtil.getFirstDayOfWeek(calendar.getTime()).after(CommonUtil.getLastDayOfWeek(new Date()))){
			Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
			calendar.add(Calendar.DATE, -addWeek);
		}else{
			re = true;
			textview_top.setText(getString(R.string.week));
			String w_begin = "";
			String w_end = "";
			String day1 = "";
			String day2 = "";
			// Recomputed from the moved calendar; the label below is built exactly as in onResume.
			Date fd = CommonUtil.getFirstDayOfWeek(calendar.getTime());
			Date ed = CommonUtil.getLastDayOfWeek(fd);
			Resources res = getResources();
			Configuration conf = res.getConfiguration();
			String language = conf.locale.getLanguage();
			Log.d(TAG, "--------language:" + language);
			if("en".equals(language)){
				String month_b = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(fd);
				String month_e = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(ed);
				String day_b = new SimpleDateFormat("dd").format(fd);
				String day_e = new SimpleDateFormat("dd").format(ed);
				String year = new SimpleDateFormat("yyyy").format(ed);
				switch (Integer.parseInt(day_b)) {
					case 1:
					case 21:
					case 31:
						day1 = day_b + "st" + " - ";
						break;

					case 2:
					case 22:
						day1 = day_b + "nd" + " - ";
						break;

					case 3:
					case 23:
						day1 = day_b + "rd" + " - ";
						break;

					default:
						day1 = day_b + "th" + " - ";
						break;
				}

				switch (Integer.parseInt(day_e)) {
					case 1:
					case 21:
					case 31:
						day2 = day_e + "st" + " ";
						break;

					case 2:
					case 22:
						day2 = day_e + "nd" + " ";
						break;

					case 3:
					case 23:
						day2 = day_e + "rd" + " ";
						break;

					default:
						day2 = day_e + "th" + " ";
						break;
				}
				w_begin = month_b + " " + day1;
				w_end = month_e + " " + day2 + year;
				textview_bottom.setText(w_begin + w_end);
			}else if("zh".equals(language)){
				String month_b = new SimpleDateFormat("MM").format(fd);
				String month_e = new SimpleDateFormat("MM").format(ed);
				String day_b = new SimpleDateFormat("dd").format(fd);
				String day_e = new SimpleDateFormat("dd").format(ed);
				String year = new SimpleDateFormat("yyyy").format(fd);
				String year_e = new SimpleDateFormat("yyyy").format(ed);
				textview_bottom.setText(year + "年" + month_b +  "月" + day_b + "日" + " - " + year_e + "年" + month_e + "月" + day_e + "日" + " ");
			}else if("ja".equals(language)){
				String month_b = new SimpleDateFormat("M").format(fd);
				String month_e = new SimpleDateFormat("M").format(ed);
				String day_b = new SimpleDateFormat("d").format(fd);
				String day_e = new SimpleDateFormat("d").format(ed);
				String year = new SimpleDateFormat("yyyy").format(fd);
				textview_bottom.setText(year + "年" + month_b +  "月" + day_b + "日" + " - " + month_e + "月" + day_e + "日" + " ");
			}else {
				String month_b = new SimpleDateFormat("MMMM").format(fd);
				String month_e = new SimpleDateFormat("MMMM").format(ed);
				String day_b = new SimpleDateFormat("dd").format(fd);
				String day_e = new SimpleDateFormat("dd").format(ed);
				String year = new SimpleDateFormat("yyyy").format(ed);
				textview_bottom.setText(day_b + " " + month_b + " - " + day_e + " " + month_e + " " + year);
			}
			// Stored last, and only on acceptance, so a following getSportData fetches the newly
			// shown week.
			firstDayOfWeek = fd;
		}
		return re;
	}

	/**
	 * Shows the week/month panel with the goal value and the steps unit in green. The unit text is
	 * set only while attached, because getString needs the host.
	 */
	public void showRealAndGoalData(){
		common_day_layout.setVisibility(View.GONE);
		common_weekAndMonth_layout.setVisibility(View.VISIBLE);
		common_weekAndMonth_tv_center02.setTextColor(Color.parseColor("#18B474"));
		common_weekAndMonth_tv_center03.setTextColor(Color.parseColor("#18B474"));
		common_weekAndMonth_tv_center02.setText("" + targetSteps);
		if(getActivity() != null) {
			common_weekAndMonth_tv_center03.setText(getString(R.string.bar_title_steps));
		}
		common_show_layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Sends a request for the whole week, from "yyyy-MM-dd 00:00:00" on the first day to
	 * "23:59:59" on the last. A new CloudDataService is created each time and bound to mHandler;
	 * the reply used for drawing is read in mHandler when message 0 arrives.
	 */
	public void getCloudSportData(Calendar calendar){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date fd = firstDayOfWeek;
		Date ld = CommonUtil.getLastDayOfWeek(fd);

		startDateOfCurentWeek = sdf.format(fd);
		// The same start date is kept in startDateOfCurentWeek so parseData can log which week it
		// received.
		String startTime = startDateOfCurentWeek + " 00:00:00";
		String endTime = sdf.format(ld) + " 23:59:59";

		cloudDataService = new CloudDataService(getActivity(),mHandler);
		cloudDataService.setData();
		cloudDataService.getCloudSportData(startTime, endTime, "3");
		respondBody = cloudDataService.respondBody;
		Log.d(TAG, ">>respondBody:" + respondBody);
	}

	/**
	 * Does nothing while detached. The dialog cannot be dismissed by touching outside it, so it
	 * stays until closeProgressDialog or the handler closes it.
	 */
	public void showProgressDialog() {
		if(getActivity() != null) {
			String title = getString(R.string.app_name);
			String message = getString(R.string.login_loading);
			// A dialog still open is closed before a new one replaces the field.
			closeProgressDialog();
			mProgressDialog = DialogUtil.comProDialog(getActivity(), title, message);
			mProgressDialog.setCanceledOnTouchOutside(false);
			if (getActivity() != null) {
				mProgressDialog.show();
			}
		}
	}

	/**
	 * Listens for the sport-data download result. On success the week is fetched again; on failure
	 * a long toast is shown. Both branches close the progress dialog, and broadcasts that arrive
	 * while the host is gone or finishing are ignored.
	 */
	private final BroadcastReceiver mRecData = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}

			final String action = intent.getAction();
			Logger.i("TabSportsNewStepWeekActivity", "BroadcastReceiver.action="+action);
			if ("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_OK".equals(action)) {
				closeProgressDialog();
				getSportData();

			} else if ("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_FAIL".equals(action)) {
				closeProgressDialog();
				Toast.makeText(getActivity(), R.string.download_sportdata_fail, Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The receiver registered here is unregistered in onDestroy; the two calls must stay
		// paired.
		getActivity().registerReceiver(mRecData, DownloadSportDataService.makeGattUpdateIntentFilter());
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Dismisses only while the host is alive and not finishing. The field keeps its reference, so
	 * later calls reach the same dialog.
	 */
	public void closeProgressDialog() {
		if (mProgressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mRecData);
		super.onDestroy();
	}

	/**
	 * handle the value from handler
	 */
	public Handler mHandler = new Handler() {
		// Code 0 means the reply is ready: it is parsed, then the goal and the chart are drawn,
		// and the dialog is closed. Codes -4 to -1 and 1 to 4 only log msg.obj and close the
		// dialog. msg.obj is cast to String, so senders must put a String there, and any other
		// code leaves the dialog open.
		@Override public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					Log.d(TAG, (String) msg.obj);
					respondBody = cloudDataService.respondBody;
					Log.d(TAG, ">>结果：" + respondBody);
					// parseData must run before the chart is drawn, because it replaces mDatas.
					parseData(respondBody);
					showRealAndGoalData();
					initCommonStepWeekView(mDatas);
					closeProgressDialog();
					break;
				case -1:
					Log.d(TAG, (String) msg.obj);
					closeProgressDialog();
					break;
				case -2:
					Log.d(TAG, (String) msg.obj);
					closeProgressDialog();
					break;
				case -3:
					Log.d(TAG, (String) msg.obj);
					closeProgressDialog();
					break;
				case -4:
					Log.d(TAG, (String) msg.obj);
					closeProgressDialog();
					break;
				case 1:
					Log.d(TAG, (String) msg.obj);
					closeProgressDialog();
					break;
				case 2:
					Log.d(TAG, (String) msg.obj);
					closeProgressDialog();
					break;
				case 3:
					Log.d(TAG, (String) msg.obj);
					closeProgressDialog();
					break;
				case 4:
					Log.d(TAG, (String) msg.obj);
					closeProgressDialog();
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Rebuilds mDatas from the reply. A body that lacks any of the quoted keys "result", "message"
	 * and "data" leaves mDatas as an empty list. Any JSONException is caught before the first add,
	 * so mDatas is empty in that case too.
	 */
	private void parseData(String respondBody) {
		try {
			Log.d("StepWeek", "系统本周第一天日期：" + firstDayOfCurentWeek +"，选择的周第一天日期："+ startDateOfCurentWeek);
			mDatas = new ArrayList<AllRecordData>();
			if (respondBody.indexOf("\"result\"") != -1 && respondBody.indexOf("\"message\"") != -1 && respondBody.indexOf("\"data\"") != -1) {
				JSONObject jsonObj = new JSONObject(respondBody);
				String result = jsonObj.getString("result");
				mDatas.clear();

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

				// servertime is read as epoch milliseconds and only logged, yet a missing value
				// still throws and aborts parsing.
				Date serverDate = new Date(jsonObj.getLong("servertime"));
				String serverTime = sdf.format(serverDate);
				Log.d("StepWeek", "服务器日期：" + serverTime);

				// A local calendar that hides the field; it is used only to log today's weekday.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());

				int a = calendar.get(Calendar.DAY_OF_WEEK);
				Log.e("StepWeek", ">>>>>>>>>>>>>>:周=" + a);

				// Only a result of "0" fills the list; any other result leaves it empty.
				if ("0".equals(result)) {
					JSONArray jsonArray = jsonObj.getJSONArray("data");
					Log.d("StepWeek", ">>jsonArray Length:" + jsonArray.length());
					Map<String, Integer> map = new HashMap<String, Integer>();
					if(jsonArray != null && !"".equals(jsonArray) && jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							Log.d("StepWeek", "周数据循环次数:" + i);
							JSONObject json = jsonArray.getJSONObject(i);

							int steps = json.getInt("steps");
							int cal = json.getInt("cal");
							String weeks = json.getString("weeks");

							// Keys are lowercased, so "Monday" and "monday" match the same slot,
							// and a later item for the same weekday replaces an earlier one. Each
							// item must have "steps", "cal" and "weeks", or the JSONException ends
							// parsing.
							map.put(weeks.toLowerCase(), steps);
						}
					}

					int currentDaySetps = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "cur_steps_total", 2);

					// Emits exactly seven entries, Monday through Sunday, with 0 for missing days.
					// For example, data holding only {"weeks":"Friday","steps":4200} gives entries
					// 0,0,0,0,4200,0,0.
					for (int i = 0; i < 7; i++) {
						AllRecordData mData = null;
						String tmp = "";
						if (i == 0) {
							if(getActivity() != null) {
								tmp = getActivity().getString(R.string.reminder_mon);
							}
							if (map.containsKey("monday")) {
								mData = new AllRecordData(map.get("monday"), tmp);
								mDatas.add(mData);
							} else {
								mData = new AllRecordData(0, tmp);
								mDatas.add(mData);
							}
						}
						if (i == 1) {
							if(getActivity() != null) {
								tmp = getActivity().getString(R.string.reminder_tues);
							}
							if (map.containsKey("tuesday")) {
								mData = new AllRecordData(map.get("tuesday"), tmp);
								mDatas.add(mData);
							} else {
								mData = new AllRecordData(0, tmp);
								mDatas.add(mData);
							}
						}
						if (i == 2) {
							if(getActivity() != null) {
								tmp = getActivity().getString(R.string.reminder_wed);
							}
							if (map.containsKey("wednesday")) {
								Log.d("StepWeek", "星期三：" + String.valueOf(map.get("wednesday")));
								mData = new AllRecordData(map.get("wednesday"), tmp);
								mDatas.add(mData);
							} else {
								mData = new AllRecordData(0, tmp);
								mDatas.add(mData);
							}
						}
						if (i == 3) {
							if(getActivity() != null) {
								tmp = getActivity().getString(R.string.reminder_thu);
							}
							if (map.containsKey("thursday")) {
								mData = new AllRecordData(map.get("thursday"), tmp);
								mDatas.add(mData);
							} else {
								mData = new AllRecordData(0, tmp);
								mDatas.add(mData);
							}
						}
						if (i == 4) {
							if(getActivity() != null) {
								tmp = getActivity().getString(R.string.reminder_fri);
							}
							if (map.containsKey("friday")) {
								mData = new AllRecordData(map.get("friday"), tmp);
								mDatas.add(mData);
							} else {
								mData = new AllRecordData(0, tmp);
								mDatas.add(mData);
							}
						}
						if (i == 5) {
							if(getActivity() != null) {
								tmp = getActivity().getString(R.string.reminder_sat);
							}
							if (map.containsKey("saturday")) {
								mData = new AllRecordData(map.get("saturday"), tmp);
								mDatas.add(mData);
							} else {
								mData = new AllRecordData(0, tmp);
								mDatas.add(mData);
							}
						}
						if (i == 6) {
							if(getActivity() != null) {
								tmp = getActivity().getString(R.string.reminder_sun);
							}
							if (map.containsKey("sunday")) {
								mData = new AllRecordData(map.get("sunday"), tmp);
								mDatas.add(mData);
							} else {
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

    /*滑动类事件*/
    private float x1 = 0;
    private float x2 = 0;
    private float y1 = 0;
    private float y2 = 0;
    /**
     * Receives touch events forwarded by MainActivity. When the finger lifts, a vertical move of
     * more than 200 px leaves week mode: up opens month and down opens day. The vertical checks
     * come before the horizontal ones, so they take priority. For example, a press at y=900
     * released at y=600 moves 300 px up and opens month.
     */
    private MainActivity.MyTouchListener mTouchListener =  new MainActivity.MyTouchListener() {
        @Override
        public void onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
			}

            // 当手指按下的时候
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                x1 = event.getX();
                y1 = event.getY();
            }
            // 当手指离开的时候
            if (event.getAction() == MotionEvent.ACTION_UP) {
                x2 = event.getX();
                y2 = event.getY();
				Log.d(TAG, ">>>>y1:"+y1+"|y2:"+y2);
                // Screen y grows downwards, so y1 greater than y2 means the finger moved up.
                if ((y1-y2) > 200) {
                	if("1102".equals(commonShowType)){ //"1101"代表天，"1102"代表周，"1103"代表月
                		commonShowType = "1103";
        				Log.d(TAG, ">>从周上滑到月：" + commonShowType);
        				Intent mIntent2 = new Intent(getActivity(),MainActivity.class);
        				Bundle bundle2 = new Bundle();
        				bundle2.putString("dateType",commonShowType);
        				mIntent2.putExtras(bundle2);
        				getActivity().startActivity(mIntent2);
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                	}
				} else if ((y2-y1) > 200) {
					if("1102".equals(commonShowType)){ //"1101"代表天，"1102"代表周，"1103"代表月
						commonShowType = "1101";
						Log.d(TAG, ">>从周下滑到天：" + commonShowType);
						Intent mIntent = new Intent(getActivity(),MainActivity.class);
        				Bundle bundle = new Bundle();
        				bundle.putString("dateType",commonShowType);
        				mIntent.putExtras(bundle);
        				getActivity().startActivity(mIntent);
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
					}
				}else if ((x1-x2) > 50) {
				} else if ((x2-x1) > 50) {
				}
            }
        }
    };

	/**
	 * Starts a database load only while loadFinish is true. The flag is cleared first, so repeated
	 * callbacks start no further thread until loadFinish is set true again.
	 */
	private class MyLoadCallBack implements AllRecordView.LoadCallBack{

		@Override
		public void load() {
			if(loadFinish){
				Logger.i("TabSportsNewStepWeekActivity", "MyLoadCallBack-->");
				loadFinish=false;
				new CommonThreadGetDBData().start();
			}
		}
	}

	/**
	 * Loads seven records from DBService2 starting at firstDayOfWeek, then draws them on the UI
	 * thread, but only while the page is still in week mode.
	 */
	private class CommonThreadGetDBData extends Thread {
		@Override
		public synchronized void run() {
			 Log.d(TAG, ">>进入CommonThreadGetDBData：" );
             mAllRecordDataList.clear();
             currentDaySetpsDay=0;
             // Inserts at index 0 of the list that was just cleared, so the list holds exactly the
             // records returned.
             mAllRecordDataList.addAll(0,dbService2.getAllRecordDataList2(currentDaySetpsDay,7,firstDayOfWeek));

             Logger.i("TabSportsNewStepWeekActivity", "currentDaySetpsDay=" + currentDaySetpsDay + " size="+mAllRecordDataList.size());
             // The counter is advanced past the seven records, but every run resets it to 0 before
             // the query.
             currentDaySetpsDay = currentDaySetpsDay + 7;

			// Views may only be touched on the main thread, so drawing is posted there.
			getActivity().runOnUiThread(new Runnable() {

				 @Override
				 public void run() {
					 showRealAndGoalData();

					 Log.d(TAG, ">>commonShowType:" + commonShowType);
					 if("1102".equals(commonShowType)){//周
						 // The chart receives its own copy, so a later load that clears
						 // mAllRecordDataList does not empty the list being drawn.
						 List<AllRecordData> allDatas = new ArrayList<AllRecordData>();
						 for(int i=0;i<mAllRecordDataList.size();i++){
							 allDatas.add(mAllRecordDataList.get(i));
						 }
						 initCommonStepWeekView(allDatas);
					 }
				 }
			 });
        }
    }
}
