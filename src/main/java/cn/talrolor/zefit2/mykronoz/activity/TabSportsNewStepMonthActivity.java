/*
 * Shows one month of daily step counts as a bar chart, with the step goal, inside a fragment
 * hosted by MainActivity. onCreateView inflates and wires the views once. onResume sets the range
 * to the current month and calls getSportData, which opens a progress dialog and asks
 * CloudDataService for that range. The service answers through mHandler: code 0 makes parseData
 * build mDatas with one entry per day, then showRealAndGoalData and initCommonStepMonthView draw
 * the goal and the chart. The previous/next buttons and the date picker move calendar,
 * firstDayOfMonth and days before reloading. A downward swipe or the day/week tabs restart
 * MainActivity with a dateType extra instead.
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
import cn.talrolor.zefit2.mykronoz.UI.AllMonthStepRecordView;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host is cast to MainActivity in onCreateView and onDestroyView, so this fragment can only be
 * attached to that activity.
 */
public class TabSportsNewStepMonthActivity extends Fragment {
    // app.log 的tag标志
    private static final String TAG = "TabSportsNewStepMonthActivity";

    // ----------------------------------------------
    public static float scale = (float) 1.0;
    private View rootView;
    /**
     * Pixel width from the display metrics in init; the chart width is this minus 40
     * density-scaled units.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    private UIHelper uiHelper;
    // 顶部标题栏区域
    private TextView title;
    private ImageButton btn_left;
    private ImageButton btn_share;
    private ImageButton imagebutton_sub, imagebutton_add;
    private LinearLayout layout_top_title;
    private TextView tv_day, tv_week, tv_months;
    private TextView textview_top, textview_bottom;
    private LinearLayout common_layout;
    // 公共Layout分隔线
    private ImageView common_show_split01;
    private ImageView common_show_split02;
    // 实时真实数据布局
    private RelativeLayout common_day_layout;
    private TextView common_day_tv_left01;
    private TextView common_day_tv_left02;
    private TextView common_day_tv_right01;
    private TextView common_day_tv_right02;
    // 目标数据布局
    private RelativeLayout common_weekAndMonth_layout;
    private TextView common_weekAndMonth_tv_center01;
    private TextView common_weekAndMonth_tv_center02;
    private TextView common_weekAndMonth_tv_center03;
    // Chart区域
    private LinearLayout common_show_layout;
    // 显示图标上、下切换图标
    private ImageView common_preAndNext_up;
    private ImageView common_preAndNext_up_down;
    private ImageView common_preAndNext_down;

    // ----------------------------------------------
    private List<AllRecordData> mAllRecordDataList = new LinkedList<AllRecordData>();

    /**
     * Reset to 0 and then raised by 7 in CommonThreadGetDBData, where it is only logged.
     */
    private int currentDaySetpsDay = 0;

    private SportsEveryDate mSportsEveryDate;
    private DBService dbService;

    private DBService2 dbService2;

    // 得到年月日
    private Calendar calendar;
    /**
     * Number of days in the shown month, 28 until onResume or a month switch sets it from
     * getActualMaximum; it bounds the per-day loops and gives the last day of the requested range.
     */
    private int days = 28;
    // 当前选中显示的类型【1101:日、1102：周、1103：月】
    private String commonShowType = "";
    // 滑动屏幕触点
    private float x1, x2, y1, y2;

    /**
     * Last dialog made by showProgressDialog; closeProgressDialog dismisses it but keeps the
     * reference.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Raw reply text, copied from cloudDataService right after the request and again when mHandler
     * receives code 0.
     */
    public String respondBody = "";
    /**
     * Chart entries where index 0 is day 1; it is null until the first parse, and
     * initCommonStepMonthView returns without drawing while it is null.
     */
    private List<AllRecordData> mDatas;
    /**
     * Goal shown in the target area, set in onResume from the preference or 7000.
     */
    private int targetSteps;
    private int dayEner;
    private int daySteps;
    private int dayTime;
    /**
     * Only set true by the UI step of CommonThreadGetDBData after it draws the month chart.
     */
    public boolean loadFinish;

    private CloudDataService cloudDataService;

    /**
     * Together with days this defines the requested range; onResume, showMonthCalendar and
     * showMonthData set both fields together.
     */
    private Date firstDayOfMonth;

    /**
     * Opens a date picker from the top label; a picked date in the past or today switches the
     * chart to that date's month and reloads.
     */
    private View.OnClickListener dateClick = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.textview_top:
                    // The picker starts on calendar's date, which is the 1st of the shown month
                    // because every path that sets calendar moves it to the 1st.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(calendar.getTime());
                    new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // Only acts while the picker view is on screen.
                                    if (view.isShown()) {
                                        Date date = null;
                                        SimpleDateFormat s1 = new SimpleDateFormat("yyyyMMdd");
                                        s1.setTimeZone(TimeZone.getDefault());
                                        try {
                                            // DatePicker months start at 0, so 1 is added and both
                                            // parts are zero-padded; month index 0 and day 5 give
                                            // a string ending in "0105". A ParseException leaves
                                            // date null.
                                            date = s1.parse(year + String.format("%02d", monthOfYear + 1) + String.format("%02d", dayOfMonth));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        // Compares the picked date with now through
                                        // TimesrUtils.getLocalUnixDate; a positive difference
                                        // means a future date, which only shows the no-more-data
                                        // toast.
                                        int offset = (int) (TimesrUtils.getLocalUnixDate(date.getTime() / 1000) - TimesrUtils
                                                .getLocalUnixDate(System.currentTimeMillis() / 1000));
                                        if (offset > 0) {
                                            Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
                                        } else {
                                            // showMonthData moves calendar, firstDayOfMonth and
                                            // days to the picked month before getSportData builds
                                            // the range from them.
                                            showMonthData(date);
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation, so inflation, lookups and listener wiring run
        // once per fragment instance.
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

    @Override
    public void onDestroyView() {
    	((MainActivity) getActivity()).unRegisterMyTouchListener(mTouchListener);
    	super.onDestroyView();
    }

    private void findView() {
        title = (TextView) rootView.findViewById(R.id.title);
        btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);
        layout_top_title = (LinearLayout) rootView.findViewById(R.id.layout_top_title);
        tv_day = (TextView) rootView.findViewById(R.id.tv_day);
        tv_week = (TextView) rootView.findViewById(R.id.tv_week);
        tv_months = (TextView) rootView.findViewById(R.id.tv_months);
        textview_top = (TextView) rootView.findViewById(R.id.textview_top);
        // Tapping the top label opens the date picker defined in dateClick.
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
        // Text longer than 15 characters is shrunk to size 15 so it fits.
        if (common_weekAndMonth_tv_center01.getText().length() > 15) {
            common_weekAndMonth_tv_center01.setTextSize(15);
        }

        common_show_layout = (LinearLayout) rootView.findViewById(R.id.common_show_layout);
        // The height listener fires after layout, by which time common_show_split02 below has been
        // assigned for it to use.
        getCommonViewHeight();

        common_show_split01 = (ImageView) rootView.findViewById(R.id.common_show_split01);
        common_show_split02 = (ImageView) rootView.findViewById(R.id.common_show_split02);
        common_preAndNext_up = (ImageView) rootView.findViewById(R.id.common_preAndNext_up);
        common_preAndNext_up_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_up_down);
        common_preAndNext_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_down);
        // When an earlier instance already measured the chart area, the divider is placed 60 px
        // above its bottom straight away.
        if (PublicData.mCommonViewHeight != 0) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) common_show_split02.getLayoutParams();
            lp.setMargins(0, PublicData.mCommonViewHeight - 60, 0, 0);
        }
    }

    // 首次布局完成后测量图表区域高度
    public void getCommonViewHeight() {
        // The height lives in static PublicData, so measuring happens once, the first time any
        // instance finds it 0.
        if (PublicData.mCommonViewHeight == 0) {
            ViewTreeObserver vto = common_show_layout.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes it a one-shot; later layout passes do not
                    // re-measure.
                    common_show_layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    PublicData.mCommonViewHeight = common_show_layout.getMeasuredHeight();
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) common_show_split02.getLayoutParams();
                    lp.setMargins(0, PublicData.mCommonViewHeight - 60, 0, 0);
                    // Draws with whatever mDatas holds; if the cloud reply has not been parsed yet
                    // mDatas is null and nothing is drawn until mHandler code 0.
                    initCommonStepMonthView(mDatas);

                }
            });
        }
    }

    private void init() {
        title.setVisibility(View.GONE);
        layout_top_title.setVisibility(View.VISIBLE);
        // Marks the month tab as the selected one.
        tv_months.setBackgroundResource(R.drawable.top_months_off_pressed);
        textview_top.setVisibility(View.VISIBLE);
        // Month mode; the touch listener only switches views while this is "1103".
        commonShowType = "1103";
        DisplayMetrics dm = new DisplayMetrics();
        dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        Log.d(TAG, ">>width:" + screenWidth + "|height:" + screenHeight);
        // Density such as 3.0 turns the 40-unit and 5-unit chart sizes into 120 px and 15 px.
        scale = dm.density;
        // btn_share is looked up here rather than in findView, so init must run before
        // setListeners, as onCreateView orders them.
        btn_share = (ImageButton) rootView.findViewById(R.id.btn_right_share);
        common_show_split01.setVisibility(View.GONE);
        common_show_split02.setVisibility(View.VISIBLE);
        common_day_layout.setVisibility(View.GONE);
        common_weekAndMonth_layout.setVisibility(View.VISIBLE);
        common_preAndNext_up_down.setVisibility(View.GONE);
        common_preAndNext_up.setVisibility(View.GONE);
        common_preAndNext_down.setVisibility(View.GONE);
        mSportsEveryDate = new SportsEveryDate();
        // Both services are built from the activity context; dbService backs getDataFromLocal and
        // dbService2 backs CommonThreadGetDBData.
        dbService = new DBService(getActivity());
        dbService2 = new DBService2(getActivity());
    }

    public void setListeners() {
        // The month tab gets no listener, so tapping it does nothing.
        btn_left.setOnClickListener(clickLister);
        imagebutton_sub.setOnClickListener(clickLister);
        imagebutton_add.setOnClickListener(clickLister);
        tv_day.setOnClickListener(clickLister);
        tv_week.setOnClickListener(clickLister);
        btn_share.setOnClickListener(clickLister);
    }

    View.OnClickListener clickLister = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Back restarts MainActivity with an empty dateType and closes the current
                // activity.
                case R.id.btn_left: {
                    Intent mIntent = new Intent(getActivity(), MainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("dateType", "");
                    mIntent.putExtras(bundle);
                    getActivity().startActivity(mIntent);
                    getActivity().finish();
                    break;
                }
                case R.id.btn_right_share:
                    CommonUtil.showShareView(getActivity());
                    break;
                case R.id.imagebutton_sub:
                    // Going back a month cannot reach the future, so the reload runs whatever
                    // showMonthCalendar returns.
                    showMonthCalendar(-1);
                    getSportData();
                    break;
                case R.id.imagebutton_add:
                    // Going forward reloads only when showMonthCalendar accepted the move; when it
                    // refused, calendar is back on the previous month.
                    if (showMonthCalendar(1)) {
                        getSportData();
                    }
                    break;
                case R.id.tv_day:
                    // The day tab restarts MainActivity with dateType "1101" and a slide-down
                    // animation.
                    commonShowType = "1101";
                    Log.d(TAG, ">>从周下滑到天：" + commonShowType);
                    Intent mIntent1 = new Intent(getActivity(), MainActivity.class);
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("dateType", "1101");
                    mIntent1.putExtras(bundle1);
                    getActivity().startActivity(mIntent1);
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
                    break;
                case R.id.tv_week:
                    // The week tab restarts MainActivity with dateType "1102", like a downward
                    // swipe.
                    commonShowType = "1102";
                    Log.d(TAG, ">>从月下滑到周：" + commonShowType);
                    Intent mIntent2 = new Intent(getActivity(), MainActivity.class);
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("dateType", "1102");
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

    private MainActivity.MyTouchListener mTouchListener = new MainActivity.MyTouchListener() {

        // Compares the press and release points; only a downward move of more than 200 px has an
        // effect, and vertical moves are checked before horizontal ones.
        public void onTouchEvent(MotionEvent event) {
            // 处理手势事件
            if (event.getAction() == MotionEvent.ACTION_UP) {
            }
            // 当手指按下的时候
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The press point is kept in fields until the matching release arrives.
                x1 = event.getX();
                y1 = event.getY();
            }
            // 当手指离开的时候
            if (event.getAction() == MotionEvent.ACTION_UP) {
                x2 = event.getX();
                y2 = event.getY();
                Log.d(TAG, ">>>>y1:" + y1 + "|y2:" + y2);
                // 从下往上滑动
                if (y1 - y2 > 200) {
                }
                // 从上往下滑动
                else if (y2 - y1 > 200) {
                    // Any downward swipe over 200 px sets calendar to now before the mode check;
                    // in month mode it then switches to the week view.
                    calendar.setTime(new Date());
                    if ("1103".equals(commonShowType)) {
                        commonShowType = "1102";
                        Log.d(TAG, ">>从月下滑到周：" + commonShowType);
                        Intent mIntent = new Intent(getActivity(), MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("dateType", "1102");
                        mIntent.putExtras(bundle);
                        getActivity().startActivity(mIntent);
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
                    }
                }
                // 向左滑
                else if (x1 - x2 > 50) {
                }
                // 向右滑
                else if (x2 - x1 > 50) {
                }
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
        // 7000 is the fallback goal when the stored value is not positive.
        targetSteps = 7000;
        // Reads the stored goal; only a value above 0 replaces the fallback.
        int total_step = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "total_target_steps_key", 2);
        if (total_step > 0) {
            targetSteps = total_step;
        }
        title.setText(R.string.sports_title);
        textview_top.setText(getString(R.string.months));
        // Each resume moves calendar to the 1st of the current month, so a month picked before the
        // fragment paused is not kept.
        calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, 1);
        // The day count comes from the month calendar is in, for example 29 for a leap February.
        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        days = maxDay;
        // firstDayOfMonth keeps the 1st at midnight-independent time of day; only its date part is
        // formatted into the request range.
        firstDayOfMonth = calendar.getTime();
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        String language = conf.locale.getLanguage();
        Log.d(TAG, "--------language:" + language);
        // English gets an abbreviated English month name and the year, for example "Mar" and the
        // year.
        if ("en".equals(language)) {
            SimpleDateFormat sdf2 = new SimpleDateFormat("MMM", Locale.ENGLISH);
            String month = sdf2.format(calendar.getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
            textview_bottom.setText(month + " " + year);
        } else if ("zh".equals(language)) {
            // Chinese shows the full range from day 01 to the last day, for example day 30 for a
            // 30-day month.
            String month = new SimpleDateFormat("MM").format(calendar.getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
            textview_bottom.setText(year + "年" + month + "月01日 - " + year + "年" + month + "月" + days + "日 ");
        } else if ("ja".equals(language)) {
            // Japanese shows only year and month, with the month unpadded.
            String month = new SimpleDateFormat("M").format(calendar.getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
            int tmp = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            textview_bottom.setText(year + "年" + month + "月 ");
        } else {
            // Other languages use the default locale's abbreviated month name.
            SimpleDateFormat sdf2 = new SimpleDateFormat("MMM");
            String month = sdf2.format(calendar.getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
            textview_bottom.setText(month + " " + year);
        }
        // Requests the month just set up; the chart is redrawn when mHandler receives code 0.
        getSportData();
        super.onResume();
    }

    private void getSportData() {
        // The dialog stays up until mHandler, the download broadcast or a later showProgressDialog
        // call dismisses it.
        showProgressDialog();
        getCloudSportData(calendar);
    }

    /**
     * Sets steps on the first entry whose date label equals day; it does nothing when mDatas is
     * null or no label matches.
     */
    private void updatePerDayData(String day, int steps) {
        if (mDatas != null) {
            for (AllRecordData ad : mDatas) {
                if (ad.date.equals(day)) {
                    ad.steps = steps;
                    break;
                }
            }
        }
    }

    /**
     * Builds mDatas from the local cache for the shown month, with labels "1" to days and steps
     * filled from cached rows.
     */
    private void getDataFromLocal() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat sdf2 = new SimpleDateFormat("yyyy-MM");

        String year_month = sdf2.format(firstDayOfMonth);
        Date w_begin = firstDayOfMonth;
        String startTime = sdf.format(w_begin);
        // The end date is the month plus the day count, so a 31-day month ends on "-31".
        String endTime = year_month + "-" + days;
        List<SportDataCache> mSportDataCaches = new ArrayList<SportDataCache>();
        // The DB call reports a status code through this one-element array.
        int[] re = new int[] { 0 };
        mSportDataCaches = dbService.getCacheDataByDay(startTime, endTime, re);
        // For status 2000 it shows the dialog and returns, leaving mDatas as it was.
        if (re[0] == 2000) {
            showProgressDialog();
            return;
        }
        Log.d(TAG, "return value: " + re[0]);
        mDatas = new ArrayList<AllRecordData>();
        mDatas.clear();
        // A zero-step entry for every day, so days with no cached row still get a bar.
        for (int i = 1; i <= days; i++) {
            mDatas.add(new AllRecordData(0, String.valueOf(i)));
        }
        // With a null cache result the zero entries stay as they are.
        if (mSportDataCaches == null) {
            return;
        }

        // 将数据更新到总的记录上
        Calendar cal1 = Calendar.getInstance();
        // GMT keeps the day-of-month from shifting with the device's time zone when the day count
        // is turned into a date.
        cal1.setTimeZone(TimeZone.getTimeZone("GMT"));
        for (SportDataCache mpData : mSportDataCaches) {

            int steps = mpData.sportDataSteps;
            int sportDataCal = mpData.sportDataCal;
            // sportDataDate is multiplied by milliseconds per day; a value of 1 gives 86,400,000
            // ms, which is day "2" in GMT, matching the unpadded labels above.
            cal1.setTimeInMillis(mpData.sportDataDate * 3600L * 24L * 1000L);
            // This local days shadows the field inside the loop, and it is only used as the label
            // to match.
            String days = String.valueOf(cal1.get(Calendar.DAY_OF_MONTH));
            updatePerDayData(days, steps);
        }
    }

    @Override
    public void onPause() {
        Logger.w(TAG, "onPause()-->");
        super.onPause();
    }

    // 初始化月视图图表
    private void initCommonStepMonthView(List<AllRecordData> allDatas) {
        // Without a measured height the chart would have zero height, so drawing waits until the
        // layout listener supplies it.
        if (PublicData.mCommonViewHeight == 0) {
            return;
        }
        if (allDatas == null) {
            return;
        }
        // Clears the previous chart so only one AllMonthStepRecordView is ever inside the layout.
        common_show_layout.removeAllViews();
        AllMonthStepRecordView allView = new AllMonthStepRecordView(rootView.getContext());
        // On a 1080 px wide screen with scale 3 the chart is 1080 - 120 = 960 px wide and as tall
        // as the measured area.
        allView.setLayoutParams(new ViewGroup.LayoutParams((int) (screenWidth - 40 * scale), PublicData.mCommonViewHeight));
        allView.setContentSize((int) (screenWidth - 40 * scale), PublicData.mCommonViewHeight);
        // The same 60 px offset as the divider, so the chart's top margin lines up with
        // common_show_split02.
        allView.setMarginTop(PublicData.mCommonViewHeight - 60);
        // Gap between bars, for example 15 px at scale 3.
        allView.setSpace((int) (5 * scale));
        allView.setData(allDatas);
        common_show_layout.addView(allView);

    }

    // 切换日期
    public boolean showMonthCalendar(int addMonth) {
        // The date is set to the 1st before adding months so that a day like the 31st cannot spill
        // into the following month. The future check compares the 1st of the target month with
        // today, which still allows the current month.
        calendar.set(Calendar.DATE, 1);
        calendar.add(Calendar.MONTH, addMonth);
        if (TimesrUtils.getLocalUnixDate(calendar.getTimeInMillis() / 1000) > TimesrUtils.getLocalUnixDate(System.currentTimeMillis() / 1000)) {
            Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
            // Refused moves go back to the 1st of the month before the target, and days and
            // firstDayOfMonth are not touched, so the range stays on the shown month.
            calendar.set(Calendar.DATE, 1);
            calendar.add(Calendar.MONTH, -1);
            return false;
        } else {
            // From here on the labels are rebuilt with the same per-language formats as onResume.
            textview_top.setText(getString(R.string.months));
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            String language = conf.locale.getLanguage();
            Log.d(TAG, "--------language:" + language);
            if ("en".equals(language)) {
                SimpleDateFormat sdf2 = new SimpleDateFormat("MMM", Locale.ENGLISH);
                String month = sdf2.format(calendar.getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                textview_bottom.setText(month + " " + year);
            } else if ("zh".equals(language)) {
                String month = new SimpleDateFormat("MM").format(calendar.getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                // The last day comes from the new month, so switching to February shows 28 or 29.
                int tmp = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                textview_bottom.setText(year + "年" + month + "月01日 - " + year + "年" + month + "月" + tmp + "日 ");
            } else if ("ja".equals(language)) {
                String month = new SimpleDateFormat("M").format(calendar.getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                int tmp = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                textview_bottom.setText(year + "年" + month + "月 ");
            } else {
                String month = new SimpleDateFormat("MMM").format(calendar.getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                textview_bottom.setText(month + " " + year);
            }
            // The range fields change only on an accepted move, right before the caller reloads.
            firstDayOfMonth = calendar.getTime();
            int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            days = maxDay;
            Log.d(TAG, ">>>>>>>>>>>>>>>>days:" + days);
            return true;
        }
    }

    public boolean showMonthData(Date date) {
        // The picked date is moved to the 1st of its month so the range covers the whole month.
        calendar.setTime(date);
        calendar.set(Calendar.DATE, 1);
        // Same future check as showMonthCalendar, applied to the 1st of the picked month.
        if (TimesrUtils.getLocalUnixDate(calendar.getTimeInMillis() / 1000) > TimesrUtils.getLocalUnixDate(System.currentTimeMillis() / 1000)) {
            Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
            // On a refused month calendar is set one month before it, and the range fields stay as
            // they were.
            calendar.set(Calendar.DATE, 1);
            calendar.add(Calendar.MONTH, -1);
            return false;
        } else {
            textview_top.setText(getString(R.string.months));
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            String language = conf.locale.getLanguage();
            Log.d(TAG, "--------language:" + language);
            if ("en".equals(language)) {
                SimpleDateFormat sdf2 = new SimpleDateFormat("MMM", Locale.ENGLISH);
                String month = sdf2.format(calendar.getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                textview_bottom.setText(month + " " + year);
            } else if ("zh".equals(language)) {
                String month = new SimpleDateFormat("MM").format(calendar.getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                int tmp = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                textview_bottom.setText(year + "年" + month + "月01日 - " + year + "年" + month + "月" + tmp + "日 ");
            } else if ("ja".equals(language)) {
                String month = new SimpleDateFormat("M").format(calendar.getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                textview_bottom.setText(year + "年" + month + "月 ");
            } else {
                SimpleDateFormat sdf2 = new SimpleDateFormat("MMM");
                String month = sdf2.format(calendar.getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar.getTime());
                textview_bottom.setText(month + " " + year);
            }
            // As in showMonthCalendar, firstDayOfMonth and days are set together for getSportData.
            firstDayOfMonth = calendar.getTime();
            int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            days = maxDay;
            Log.d(TAG, ">>>>>>>>>>>>>>>>days:" + days);
            return true;
        }
    }

    // 设置目标数据区域显示
    public void showRealAndGoalData() {
        // Month mode always hides the live-day area and shows the goal area.
        common_day_layout.setVisibility(View.GONE);
        common_weekAndMonth_layout.setVisibility(View.VISIBLE);
        // Both goal texts use the same green, "#18B474".
        common_weekAndMonth_tv_center02.setTextColor(Color.parseColor("#18B474"));
        common_weekAndMonth_tv_center03.setTextColor(Color.parseColor("#18B474"));
        // The goal number comes from targetSteps as set in onResume.
        common_weekAndMonth_tv_center02.setText("" + targetSteps);
        // getString needs an attached activity; when detached, the unit label keeps its old text.
        if (getActivity() != null) {
            common_weekAndMonth_tv_center03.setText(getString(R.string.bar_title_steps));
        }
        common_show_layout.setVisibility(View.VISIBLE);
    }

    /**
     * The range comes from the firstDayOfMonth and days fields; the calendar parameter is not
     * read.
     */
    public void getCloudSportData(Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat sdf2 = new SimpleDateFormat("yyyy-MM");

        String year_month = sdf2.format(firstDayOfMonth);
        Date w_begin = firstDayOfMonth;
        // Day range strings run from "yyyy-MM-01 00:00:00" to the last day at "23:59:59", for
        // example "-30 23:59:59" for a 30-day month.
        String startTime = sdf.format(w_begin) + " 00:00:00";
        String endTime = year_month + "-" + days + " 23:59:59";
        // A new service is built for each request and reports back through mHandler.
        cloudDataService = new CloudDataService(getActivity(), mHandler);
        cloudDataService.setData();
        cloudDataService.getCloudSportData(startTime, endTime, "1");
        // respondBody is read right after the call and read again in mHandler on code 0, where
        // parseData uses it.
        respondBody = cloudDataService.respondBody;
        Log.d(TAG, ">>respondBody:" + respondBody);
    }

    /**
     * 显示对话框
     */
    public void showProgressDialog() {
        // Each call dismisses the dialog stored last, then creates a new dialog and replaces
        // mProgressDialog.
        closeProgressDialog();
        // Without an attached activity no dialog is made and mProgressDialog keeps the old,
        // dismissed one.
        if (getActivity() != null) {
            String title = getString(R.string.app_name);
            String message = getString(R.string.login_loading);
            mProgressDialog = DialogUtil.comProDialog(getActivity(), title, message);
            mProgressDialog.setCanceledOnTouchOutside(false);
            if (getActivity() != null) {
                mProgressDialog.show();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy, so download broadcasts reach the fragment
        // for its whole life.
        getActivity().registerReceiver(mRecData, DownloadSportDataService.makeGattUpdateIntentFilter());
        super.onActivityCreated(savedInstanceState);
    }

    public void closeProgressDialog() {
        // Dismisses only while the activity is attached and not finishing; the field is not
        // cleared, so a second call dismisses the same dialog again.
        if (mProgressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onActivityCreated.
        getActivity().unregisterReceiver(mRecData);
        super.onDestroy();
    }

    private final BroadcastReceiver mRecData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);
            // A finished download reloads the shown month from the cloud.
            if ("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_OK".equals(action)) {
                closeProgressDialog();
                getSportData();
            } else if ("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_FAIL".equals(action)) {
                closeProgressDialog();
                // A failed download only closes the dialog and shows a long toast; the chart stays
                // as it was.
                Toast.makeText(getActivity(), R.string.download_sportdata_fail, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Receives the cloud request results; msg.obj is cast to String for logging in every handled
     * case.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -4: {
                    Log.d(TAG, (String) msg.obj);
                    closeProgressDialog();
                    break;
                }
                case -3: {
                    Log.d(TAG, (String) msg.obj);
                    closeProgressDialog();
                    break;
                }
                case -2: {
                    Log.d(TAG, (String) msg.obj);
                    closeProgressDialog();
                    break;
                }
                case -1: {
                    Log.d(TAG, (String) msg.obj);
                    closeProgressDialog();
                    break;
                }
                case 0: {
                    Log.d(TAG, (String) msg.obj);
                    // Code 0 takes the reply from the service that sent it, which the latest
                    // getCloudSportData call stored in cloudDataService.
                    respondBody = cloudDataService.respondBody;
                    Log.d(TAG, ">>结果：" + respondBody);
                    // parseData replaces mDatas before the goal area and the chart are redrawn
                    // from it, so this order must stay.
                    parseData(respondBody);

                    showRealAndGoalData();
                    initCommonStepMonthView(mDatas);
                    // Every handled code, success or not, closes the progress dialog.
                    closeProgressDialog();
                    break;
                }
                case 1: {
                    Log.d(TAG, (String) msg.obj);
                    closeProgressDialog();
                    break;
                }
                case 2: {
                    Log.d(TAG, (String) msg.obj);
                    closeProgressDialog();
                    break;
                }
                case 3: {
                    Log.d(TAG, (String) msg.obj);
                    closeProgressDialog();
                    break;
                }
                case 4: {
                    Log.d(TAG, (String) msg.obj);
                    closeProgressDialog();
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Loads the month from dbService2 on a worker thread and draws it on the UI thread.
     */
    private class CommonThreadGetDBData extends Thread {

        @Override
        public synchronized void run() {
            Log.d(TAG, ">>进入CommonThreadGetDBData：");
            // The shared list is cleared and refilled on this worker thread; the UI runnable reads
            // it later.
            mAllRecordDataList.clear();
            currentDaySetpsDay = 0;
            // Takes days entries starting from firstDayOfMonth, so both fields must already
            // describe the wanted month.
            mAllRecordDataList.addAll(0, dbService2.getAllRecordDataList(days, firstDayOfMonth));
            Logger.i(TAG, "currentDaySetpsDay=" + currentDaySetpsDay + " size=" + mAllRecordDataList.size());
            currentDaySetpsDay += 7;

            // Views may only be touched on the UI thread, so drawing is posted through the
            // activity.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showRealAndGoalData();
                    Log.d(TAG, ">>commonShowType:" + commonShowType);
                    if ("1103".equals(commonShowType)) {
                        // The chart gets its own copy, so a later reload clearing
                        // mAllRecordDataList does not empty the list the view holds.
                        ArrayList<AllRecordData> allDatas = new ArrayList<AllRecordData>();
                        for (int i = 0; i < mAllRecordDataList.size(); i++) {
                            allDatas.add(mAllRecordDataList.get(i));
                        }
                        initCommonStepMonthView(allDatas);
                        loadFinish = true;
                    }
                }
            });
        }
    }

    /**
     * Turns the cloud reply into mDatas, with one entry per day of the month and steps from the
     * reply or 0.
     */
    private void parseData(String jsonStr) {
        try {
            String days;
            String sDays;
            int steps;
            int cal;
            // mDatas is replaced first, so a reply without the expected keys or with a non-"0"
            // result leaves an empty list and draws an empty chart.
            mDatas = new ArrayList<AllRecordData>();
            // A plain text check for the three keys before parsing skips replies that cannot hold
            // them.
            if (jsonStr.indexOf("\"result\"") != -1 && jsonStr.indexOf("\"message\"") != -1
                    && jsonStr.indexOf("\"data\"") != -1) {
                JSONObject jsonObj = new JSONObject(jsonStr);
                String result = jsonObj.getString("result");
                mDatas.clear();
                if ("0".equals(result)) {
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    Log.d(TAG, ">>jsonArray Length:" + jsonArray.length());
                    // Maps each two-digit day to its steps, so lookups below do not depend on the
                    // order of the array.
                    Map<String, Integer> map = new HashMap<String, Integer>();
                    if (jsonArray != null && !"".equals(jsonArray)
                            && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            steps = json.getInt("steps");
                            cal = json.getInt("cal");
                            // The day key is the part of "days" after the first six characters; an
                            // eight-character value ending in "05" gives "05".
                            days = json.getString("days").substring(6);
                            sDays = json.getString("days");
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                            String day = sdf.format(new Date());
                            int steps_total = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "cur_steps_total", 2);
                            if (day.equals(sDays)) {
                            }
                            // When a day appears twice, the later entry overwrites the earlier
                            // one.
                            map.put(days, steps);
                        }
                    }
                    // this.days reaches the field, because the local days above shadows it.
                    for (int i = 1; i <= this.days; i++) {
                        String day = "";
                        // Only days 1, 7, 13, 19, 25 and 30 get an axis label; the other bars have
                        // an empty one.
                        if (i == 1 || i == 7 || i == 13 || i == 19 || i == 25 || i == 30) {
                            day = "" + i;
                        }
                        String key;
                        // Keys are zero-padded to match the two-digit day keys from the reply, so
                        // day 5 looks up "05".
                        if (i < 10) {
                            key = "0" + i;
                        } else {
                            key = "" + i;
                        }
                        if (map.containsKey(key)) {
                            // A day found in the map gets its steps; a missing day gets 0, so the
                            // list length always equals days.
                            AllRecordData mData = new AllRecordData(map.get(key), day);
                            Log.d(TAG, ">>month" + i + ":" + map.get(key));
                            mDatas.add(mData);
                        } else {
                            AllRecordData mData = new AllRecordData(0, day);
                            mDatas.add(mData);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException leaves mDatas with the entries added before the error.
            e.printStackTrace();
        }
    }
}
