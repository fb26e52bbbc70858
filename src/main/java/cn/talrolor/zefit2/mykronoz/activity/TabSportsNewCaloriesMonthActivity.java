/*
 * Shows the daily calorie totals for one calendar month as a chart, with the user's calorie target
 * as its reference line. onResume moves to the current month and calls getSportData, which opens a
 * progress dialog and asks CloudDataService for the month. The service reports through mHandler,
 * and only result code 0 leads to parseData, showRealAndGoalData and initCommonStepMonthView. The
 * fields calendar, firstDayOfMonth and days together describe the displayed month, so they must be
 * updated (by showMonthCalendar or showMonthData) before each fetch. The chart waits for the
 * shared PublicData.mCommonViewHeight, which is measured after the first layout. The day and week
 * tabs, the back button and a downward swipe leave the screen by restarting MainActivity with a
 * dateType extra.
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
import cn.talrolor.zefit2.mykronoz.UI.CaloriesRecordMonthView;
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
 * 运动-总卡路里-月
 */
public class TabSportsNewCaloriesMonthActivity extends Fragment {
    private static final String TAG = "TabSportsNewCaloriesMonthActivity";
    private TextView title;
    private TextView tv_day;
    private TextView tv_week;
    private TextView tv_months;
    private TextView textview_top;
    private TextView textview_bottom;
    private ImageButton btn_left, btn_share;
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
    private LinearLayout layout_top_title;
    private TextView common_weekAndMonth_tv_center03;

    private View rootView;


    private LinearLayout common_show_layout;
    private ImageView common_show_split01;
    private ImageView common_show_split02;
    private ImageView common_preAndNext_up;
    private ImageView common_preAndNext_up_down;//上滑和下滑隐藏布局显示的图片
    private ImageView common_preAndNext_down;

    /**
     * Set from the display density in init and read when sizing the chart; being static, it holds
     * whatever value the last instance wrote.
     */
    public static float scale = 1.0f;//屏幕密度

    /**
     * Cleared and refilled by the CommonThreadGetDBData worker, then read on the UI thread by the
     * Runnable it posts, which hands the chart a copy.
     */
    private List<AllRecordData> mAllRecordDataList = new LinkedList<AllRecordData>();
    private int currentDaySetpsDay = 0;// 为天时记录的是 天，为星期时是星期几。
    /**
     * Starts at 28 but is replaced by the real month length in onResume, showMonthCalendar and
     * showMonthData; it bounds the per-day loops in parseData and getDataFromLocal and supplies
     * the last day of every query range.
     */
    private int days = 28;// 当月的天数
    /**
     * Set to 3303 in init; the swipe handler only switches to the week screen while it still
     * equals 3303, and the worker only redraws in that state.
     */
    private String commonShowType = "";// 判断是天的View还是星期或者月的view显示，3301，3302,3303

    private ProgressDialog mProgressDialog = null;//进度条
    /**
     * Copied from cloudDataService right after a request is sent and again when message 0 arrives;
     * only the copy taken in the handler is parsed.
     */
    public String respondBody = "";//返回结果
    /**
     * Replaced by a new instance on each getCloudSportData call, so handler case 0 reads the body
     * of the latest request.
     */
    private CloudDataService cloudDataService;// 云数据同步服务
    private UIHelper uiHelper;
    private DBService dbService;
    private DBService2 dbService2;

    /**
     * 数据加载完成标记
     */
    public boolean loadFinish;

    /**
     * Always day 1 of the displayed month, because the calendar is pinned to day 1 before it is
     * copied; every query range starts from it.
     */
    private Date firstDayOfMonth;// 存储月的第一天

    /**
     * Created in onResume, so the click, picker and swipe handlers that use it depend on onResume
     * having run; it holds the displayed month pinned to day 1.
     */
    private Calendar calendar;
    /**
     * Holds one entry per day of the displayed month once parseData has run; it is also drawn when
     * the layout height is first measured, which draws nothing while it is still null.
     */
    private List<AllRecordData> mDatas;
    private SportsEveryDate mSportsEveryDate;//数据库请求条件bean实体

    private int targetSteps;// 目标步数
    /**
     * Defaults to 350 kcal and is replaced by the stored preference when that value is positive;
     * it is passed to the chart as its standard and shown as the goal text.
     */
    private int targetCalories;// 目标卡路里
    private int daySteps; //一天内的步数
    private int dayEner; //一天内的卡路里
    private int dayTime; //持续时间
    private int screenWidth; // 获取手机屏幕大小宽度
    private int screenHeight;// 获取手机屏幕大小高度

    // 触屏按下与抬起的坐标
    private float x1;
    private float x2;
    private float y1;
    private float y2;

    /**
     * Receives CloudDataService result codes on the main thread. Only code 0 parses and draws;
     * each other listed code from -4 to 4 just logs msg.obj, cast to String, and closes the
     * progress dialog. Dismissal is skipped once the fragment is detached.
     */
    public Handler mHandler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {


                case -4:
                    Log.d(TAG, (String) msg.obj);

                    if ((mProgressDialog != null) && (getActivity() != null)) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case -3:
                    Log.d(TAG, (String) msg.obj);

                    if ((mProgressDialog != null) && (getActivity() != null)) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case -2:
                    Log.d(TAG, (String) msg.obj);

                    if ((mProgressDialog != null) && (getActivity() != null)) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case -1:
                    Log.d(TAG, (String) msg.obj);
                    if ((mProgressDialog != null) && (getActivity() != null)) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case 0:
                    Log.d(TAG, (String) msg.obj);

                    // The body is read from the service at message time instead of from the copy
                    // taken when the request was sent.
                    respondBody = cloudDataService.respondBody;
                    Log.d(TAG, ">>结果：" + respondBody);
                    // Order matters: parseData rebuilds mDatas first, then the goal text is shown,
                    // then the chart is rebuilt from the fresh list.
                    parseData(respondBody);//解析json
                    showRealAndGoalData();
                    initCommonStepMonthView(mDatas);

                    if ((mProgressDialog != null) && (getActivity() != null)) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case 1:
                    Log.d(TAG, (String) msg.obj);

                    if ((mProgressDialog != null) && (getActivity() != null)) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case 2:
                    Log.d(TAG, (String) msg.obj);

                    if ((mProgressDialog != null) && (getActivity() != null)) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case 3:
                    Log.d(TAG, (String) msg.obj);

                    if ((mProgressDialog != null) && (getActivity() != null)) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case 4:
                    Log.d(TAG, (String) msg.obj);

                    if ((mProgressDialog != null) && (getActivity() != null)) {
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
     * Builds the view tree only on the first call and returns the cached rootView afterwards, so
     * findView, init and setListeners run once per fragment instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        if (rootView == null) {//只有为空才能创建一个实例、setContentView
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

    /**
     * 手动更新数据
     */
    private void getSportData() {

        // The dialog is opened before the request so the handler or the broadcast receiver has one
        // to close; the month range comes from firstDayOfMonth and days, so callers update those
        // first.
        showProgressDialog();
        getCloudSportData(calendar);

    }
    /**
     * Builds the month from the local cache rather than the cloud: the range runs from the first
     * of the month to year-month plus days, for example the 1st to the 30th for a 30-day month.
     */
    private void getDataFromLocal() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat sdf2 = new SimpleDateFormat("yyyy-MM");
        String year_month = sdf2.format(firstDayOfMonth);
        Date w_begin = firstDayOfMonth;
        String startTime = sdf.format(w_begin);
        String endTime = year_month + "-" + days;
        List<SportDataCache> mSportDataCaches = new ArrayList<SportDataCache>();
        // One-element array used as an out-parameter that the query fills with a status code.
        int[] re = { 0 };

        mSportDataCaches = dbService.getCacheDataByDay(startTime, endTime, re);
        // Status 2000 only opens the progress dialog and leaves mDatas as it was; any other status
        // rebuilds the month.
        if (re[0] == 2000) {
            showProgressDialog();
        } else {

            Log.d(TAG, "return value: " + re[0]);


            // Seeds one zero entry per day labelled 1 to days, so every day exists before cached
            // values are written into it.
            mDatas = new ArrayList<>();
            mDatas.clear();
            for (int i = 1; i <= days; i++) {
                mDatas.add( new AllRecordData(0, String.valueOf(i)));
            }
            if (mSportDataCaches != null) {

                int cal;
                Calendar cal1 = Calendar.getInstance();
                cal1.setTimeZone(TimeZone.getTimeZone("GMT"));

                for (SportDataCache mpData : mSportDataCaches) {
                    // Integer division by 1000 drops the remainder, so 1999 becomes 1.
                    cal = mpData.sportDataCal / 1000;
                    // sportDataDate 为自1970年起的天数
                    cal1.setTimeInMillis((long) mpData.sportDataDate * 3600l * 24l * 1000l);
                    // Unpadded day of month, matching the labels seeded above; this local hides
                    // the days field only inside the loop.
                    String days = String.valueOf(cal1.get(Calendar.DAY_OF_MONTH));
                    updatePerDayData(days,cal);
                }

            }
        }
    }
    /**
     * Linear search for the first entry whose label equals day; the calorie value is stored in the
     * steps field. A day with no matching label is ignored, and a later cache row for the same day
     * overwrites an earlier one.
     */
    private void updatePerDayData(String day,int cal){
        if (mDatas != null) {
            for (AllRecordData ad : mDatas) {
                if (ad.date.equals(day)) {
                    ad.steps=cal;
                    break;
                }
            }
        }
    }
    /**
     * Moves the calendar to the month that contains date1 and pins it to day 1. On success it
     * updates the label, firstDayOfMonth and days and returns true; otherwise it returns false.
     */
    public boolean showMonthData(Date date1) {
        boolean flag = false;
        calendar.setTime(date1);

        // 使得日历设置的是这个月第一天的日期。
        calendar.set(Calendar.DAY_OF_MONTH, 1);


        // 若日历超过当前时间，则退回上一个月
        if (TimesrUtils.getLocalUnixDate(calendar.getTimeInMillis() / 1000) > TimesrUtils.getLocalUnixDate(System.currentTimeMillis() / 1000)) {
            // The comparison uses local day numbers, so a month whose first day is after today is
            // refused: the calendar steps back one month and false is returned without touching
            // firstDayOfMonth or days.
            Toast.makeText(getActivity(), R.string.no_more_data,
                    Toast.LENGTH_SHORT).show();
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, -1);
            flag = false;
        } else {
            textview_top.setText(getString(R.string.months));
            Resources res = getResources();

            Configuration conf = res.getConfiguration();
            String language = conf.locale.getLanguage();
            Log.d(TAG, "--------language:" + language);
            // Label by UI language: English gives an abbreviated English month and the year;
            // Chinese gives a range from the 1st to the month's actual last day; Japanese gives
            // the year and unpadded month; any other language gives the month abbreviated in the
            // default locale.
            if ("en".equals(language)) {
                String month = new SimpleDateFormat("MMM", Locale.ENGLISH)
                        .format(calendar.getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar
                        .getTime());
                textview_bottom.setText(month + " " + year);
            } else if ("zh".equals(language)) {
                String month = new SimpleDateFormat("MM").format(calendar
                        .getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar
                        .getTime());
                int tmp = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

                textview_bottom.setText(year + "年" + month + "月01日" + " - "
                        + year + "年" + month + "月" + tmp + "日" + " ");
            } else if ("ja".equals(language)) {
                String month = new SimpleDateFormat("M").format(calendar
                        .getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar
                        .getTime());
                textview_bottom.setText(year + "年" + month + "月" + " ");
            } else {
                String month = new SimpleDateFormat("MMM").format(calendar
                        .getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar
                        .getTime());
                textview_bottom.setText(month + " " + year);
            }
            // firstDayOfMonth and days are updated together after the label, and every later fetch
            // uses them as its range.
            firstDayOfMonth = calendar.getTime();
            days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            Log.d(TAG, ">>>>>>>>>>>>>>>>days:" + days);
            flag = true;
        }
        return flag;

    }

    /**
     * Looks up every widget from rootView; it must run before init and setListeners, which use
     * these fields.
     */
    private void findView() {
        title = (TextView) rootView.findViewById(R.id.title);
        btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);
        layout_top_title=(LinearLayout)rootView.findViewById(R.id.layout_top_title);
        tv_day = (TextView) rootView.findViewById(R.id.tv_day);
        tv_week = (TextView) rootView.findViewById(R.id.tv_week);
        tv_months = (TextView) rootView.findViewById(R.id.tv_months);
        btn_share = (ImageButton) rootView.findViewById(R.id.btn_right_share);

        textview_top = (TextView) rootView.findViewById(R.id.textview_top);

        // The month label opens the date picker; the other buttons get clickLister in
        // setListeners.
        textview_top.setOnClickListener(dateClick);
        textview_bottom = (TextView) rootView.findViewById(R.id.textview_bottom);
        imagebutton_sub = (ImageButton) rootView.findViewById(R.id.imagebutton_sub);
        imagebutton_add = (ImageButton) rootView.findViewById(R.id.imagebutton_add);


        // 月，周的普通显示的布局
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
        // Text longer than 15 characters is shrunk to size 15, in scaled pixels by default, so it
        // fits.
        if (common_weekAndMonth_tv_center01.getText().length() > 15) {
            common_weekAndMonth_tv_center01.setTextSize(15);
        }

        common_show_layout = (LinearLayout) rootView.findViewById(R.id.common_show_layout);
        // This is called after common_show_layout is found and before common_show_split02 is; that
        // works because the split view is only read inside the later layout callback.
        getCommonViewHeight();
        common_show_split01 = (ImageView) rootView.findViewById(R.id.common_show_split01);
        common_show_split02 = (ImageView) rootView.findViewById(R.id.common_show_split02);
        common_preAndNext_up = (ImageView) rootView.findViewById(R.id.common_preAndNext_up);
        common_preAndNext_up_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_up_down);
        common_preAndNext_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_down);
        // When the height is already known from an earlier measurement, the bottom split is placed
        // at once, for example a top margin of 540 for a height of 600.
        if (PublicData.mCommonViewHeight != 0) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) common_show_split02.getLayoutParams();
            lp.setMargins(0, PublicData.mCommonViewHeight - 60, 0, 0);
        }
    }

    /**
     * 获取显示布局的高度
     */
    public void getCommonViewHeight() {

        // Measures only once: PublicData.mCommonViewHeight is read through the class and shared,
        // so after any measurement later views skip the listener.
        if (PublicData.mCommonViewHeight == 0) {
            ViewTreeObserver vto = common_show_layout.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // 当布局完成后立即删除这个监听器
                    common_show_layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // Stores the measured height for reuse, then positions the split and redraws;
                    // the redraw is needed because initCommonStepMonthView does nothing while the
                    // height is still 0.
                    PublicData.mCommonViewHeight = common_show_layout.getMeasuredHeight();
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) common_show_split02.getLayoutParams();
                    lp.setMargins(0, PublicData.mCommonViewHeight - 60, 0, 0);
                    initCommonStepMonthView(mDatas);
                }
            });
        }
    }

    /**
     * Puts the screen into month mode: marks the month tab as selected, hides the day-only widgets
     * and swipe arrows, records screen size and density, and creates the database helpers.
     */
    private void init() {
        title.setVisibility(View.GONE);
        layout_top_title.setVisibility(View.VISIBLE);
        tv_months.setBackgroundResource(R.drawable.top_months_off_pressed);
        textview_top.setVisibility(View.VISIBLE);
        commonShowType = "3303";
        DisplayMetrics dm = new DisplayMetrics();
        dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        Log.d(TAG, ">>width:" + screenWidth + "|height:" + screenHeight);
        // Density turns the layout's unit sizes into pixels in initCommonStepMonthView; at density
        // 3.0, 40 units become 120 px.
        scale = dm.density;//屏幕密度

        common_show_split01.setVisibility(View.GONE);
        common_show_split02.setVisibility(View.VISIBLE);
        common_day_layout.setVisibility(View.GONE);
        common_weekAndMonth_layout.setVisibility(View.VISIBLE);
        common_preAndNext_up_down.setVisibility(View.GONE);//隐藏日历上下滑动图片
        common_preAndNext_up.setVisibility(View.GONE);
        common_preAndNext_down.setVisibility(View.GONE);
        mSportsEveryDate = new SportsEveryDate();
        dbService = new DBService(getActivity());
        dbService2 = new DBService2(getActivity());
    }

    /**
     * tv_months gets no listener, so tapping the current tab does nothing.
     */
    public void setListeners() {
        btn_left.setOnClickListener(clickLister);
        imagebutton_sub.setOnClickListener(clickLister);
        imagebutton_add.setOnClickListener(clickLister);
        btn_share.setOnClickListener(clickLister);
        tv_day.setOnClickListener(clickLister);
        tv_week.setOnClickListener(clickLister);
    }

    /**
     * Opens a DatePickerDialog preset to the calendar's current date.
     */
    private View.OnClickListener dateClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.textview_top:
                    final Calendar cal = Calendar.getInstance();
                    cal.setTime(calendar.getTime());
                    new DatePickerDialog(getActivity(),
                            new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view,
                                                      int year, int monthOfYear, int dayOfMonth) {
                                    // isShown drops callbacks that arrive when the picker view is
                                    // no longer on screen.
                                    if (view.isShown()) {
                                        SimpleDateFormat s1=new SimpleDateFormat("yyyyMMdd");
                                        s1.setTimeZone(TimeZone.getDefault());
                                        Date date1=null;
                                        try {
                                            // monthOfYear is zero-based, so it is raised by one,
                                            // and both parts are zero-padded: month index 1 and
                                            // day 5 give a string ending in 0205 for the yyyyMMdd
                                            // parse.
                                            date1=s1.parse(year+String.format("%02d", monthOfYear+1)+String.format("%02d", dayOfMonth));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        // Difference in local day numbers between the picked date
                                        // and today; any positive value means a future date, which
                                        // shows the no-data toast and changes nothing.
                                        int offset=(int) (TimesrUtils.getLocalUnixDate(date1.getTime()/1000)-TimesrUtils.getLocalUnixDate(System.currentTimeMillis()/1000));
                                        if(offset>0){
                                            Toast.makeText(getActivity(),R.string.no_more_data,Toast.LENGTH_SHORT).show();
                                        }else{
                                            // The picked day only selects its month; showMonthData
                                            // resets to day 1 before getSportData uses the range.
                                            showMonthData(date1);
                                            getSportData();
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
     * Handles back, the month arrows, share and the day/week tabs. Back and the tabs leave the
     * screen by starting MainActivity with a dateType extra and finishing the current activity.
     */
    View.OnClickListener clickLister = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_left:
                    Intent mIntent = new Intent(getActivity(), MainActivity.class);
                    Bundle bundle = new Bundle();
                    // Back passes an empty dateType; the tabs pass 3301 for the day screen and
                    // 3302 for the week screen.
                    bundle.putString("dateType", "");
                    mIntent.putExtras(bundle);
                    getActivity().startActivity(mIntent);
                    getActivity().finish();
                    break;

                case R.id.imagebutton_sub: {
                    // Stepping back a month stays at or before the current month, so the fetch
                    // runs without checking the result.
                    showMonthCalendar(-1);
                    getSportData();
                    break;
                }

                case R.id.imagebutton_add: {
                    // Forward fetches only when showMonthCalendar accepted the new month; on
                    // refusal it has already reverted the calendar and shown a toast.
                    if (showMonthCalendar(+1)) {
                        getSportData();
                    }
                    break;
                }

                case R.id.btn_right_share:
                    CommonUtil.showShareView(getActivity());
                    break;
                case R.id.tv_day: // 3301
                    commonShowType = "3301";
                    Log.d(TAG, ">>从周下滑到天：" + commonShowType);

                    mIntent = new Intent(getActivity(), MainActivity.class);
                    bundle = new Bundle();
                    bundle.putString("dateType", "3301");
                    mIntent.putExtras(bundle);
                    getActivity().startActivity(mIntent);
                    getActivity().finish();

                    // The slide animation is set right after finish so it replaces the default
                    // transition.
                    getActivity().overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);

                    break;
                case R.id.tv_week: // 3302
                    commonShowType = "3302";
                    Log.d(TAG, ">>从月下滑到周：" + commonShowType);

                    mIntent = new Intent(getActivity(), MainActivity.class);
                    bundle = new Bundle();
                    bundle.putString("dateType", "3302");
                    mIntent.putExtras(bundle);
                    getActivity().startActivity(mIntent);
                    getActivity().finish();

                    getActivity().overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * 触屏事件
     */
    private MainActivity.MyTouchListener mTouchListener = new MainActivity.MyTouchListener() {


        // Detects swipes in the host activity's touch stream: a down event stores the start point
        // and an up event stores the end point.
        @Override
        public void onTouchEvent(MotionEvent event) {

            if (event.getAction() == (MotionEvent.ACTION_UP)) {

            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                x1 = event.getX();
                y1 = event.getY();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                x2 = event.getX();
                y2 = event.getY();
                Log.d(TAG, ">>>>y1:"+y1+"|y2:"+y2);
                // Vertical movement over 200 px is checked first, so a diagonal swipe counts as
                // vertical, and only a downward swipe acts; the 50 px horizontal tests run only
                // when the vertical test fails, and both of their branches are empty.
                if (y1 - y2 > 200) {//向上滑
                } else if (y2 - y1 > 200) {//向下滑
                    // The calendar is reset to today before leaving, whether or not the month view
                    // is active.
                    calendar.setTime(new Date());
                    if (commonShowType.equals("3303")) {//在月界面
                        commonShowType = "3302";
                        Log.d(TAG, ">>从月下滑到周：" + commonShowType);

                        Intent mIntent = new Intent(getActivity(), MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("dateType", "3302");
                        mIntent.putExtras(bundle);
                        getActivity().startActivity(mIntent);
                        getActivity().finish();

                        getActivity().overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);

                    }
                } else if (x1 - x2 > 50) {// 向左边滑动到右边
                } else if (x2 - x1 > 50) {// 向右边滑动到左边
                }
            }
        }


    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on every resume, so the screen returns to the current month and fetches again, dropping
     * any month the user had navigated to.
     */
    @Override
    public void onResume() {
        Logger.w(TAG, "onResume()-->");
        // Stored targets are used only when positive; otherwise the defaults of 7000 steps and 350
        // kcal stay.
        targetSteps = 7000;
        int total_step = (Integer) ConfigHelper.getSharePref(
                getActivity(), "setting",
                "total_target_steps_key", 2);
        if (total_step > 0) {
            targetSteps = total_step;
        }
        targetCalories = 350;
        int shpCalories = (Integer) ConfigHelper.getSharePref(
                getActivity(), "setting",
                "total_target_calories_key", 2);
        if(shpCalories>0){
            targetCalories=shpCalories;
        }
        title.setText(R.string.sports_title);

        textview_top.setText(getString(R.string.months));
        // A fresh calendar at the current month, pinned to day 1; days and firstDayOfMonth are
        // taken from it before the label is built and the fetch runs.
        calendar = Calendar.getInstance();

        calendar.set(Calendar.DAY_OF_MONTH, 1);
        days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        firstDayOfMonth = calendar.getTime();
        Resources res = getResources();

        Configuration conf = res.getConfiguration();
        String language = conf.locale.getLanguage();
        Log.d(TAG, "--------language:" + language);
        // Same per-language label as showMonthCalendar; for Chinese the range ends on days, for
        // example 月31日 for a 31-day month.
        if ("en".equals(language)) {
            // 以英文的形式显示月 Jan...
            String month = new SimpleDateFormat("MMM", Locale.ENGLISH)
                    .format(calendar.getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar
                    .getTime());
            textview_bottom.setText(month + " " + year);

        } else if ("zh".equals(language)) {
            String month = new SimpleDateFormat("MM").format(calendar.getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar.getTime());

            textview_bottom.setText(year + "年" + month + "月01日" + " - " + year
                    + "年" + month + "月" + days + "日" + " ");
        } else if ("ja".equals(language)) {
            String month = new SimpleDateFormat("M").format(calendar
                    .getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar
                    .getTime());
            int tmp = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            textview_bottom.setText(year + "年" + month+ "月 ");
        } else {
            String month = new SimpleDateFormat("MMM").format(calendar
                    .getTime());
            String year = new SimpleDateFormat("yyyy").format(calendar
                    .getTime());
            textview_bottom.setText(month + " " + year);
        }
        // getSportData reads firstDayOfMonth and days, which is why they are set above first.
        getSportData();

        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.w(TAG, "onPause()-->");
        super.onPause();
    }

    /**
     * Unregisters the receiver registered in onActivityCreated; the two calls must stay paired,
     * because unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mRecData);
        super.onDestroy();
    }

    /**
     * 广播接收器
     */
    private final BroadcastReceiver mRecData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to two download-service actions: success closes the dialog and fetches the
            // month again, and failure closes it and shows a long toast. Any other action is only
            // logged.
            String action = intent.getAction();
            Logger.i(TAG, "BroadcastReceiver.action=" + action);

            if ("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_OK".equals(action)) {
                if ((mProgressDialog != null) && (getActivity() != null)) {
                    mProgressDialog.dismiss();
                }
                getSportData();
            } else if ("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_FAIL"
                    .equals(action)) {
                if ((mProgressDialog != null) && (getActivity() != null)) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(getActivity(),
                        R.string.download_sportdata_fail, Toast.LENGTH_LONG)
                        .show();
            }
        }
    };


    /**
     * 图表加载回调，加载完成后重新从数据库获取数据
     */
    private class MyLoadCallBack implements CaloriesRecordMonthView.LoadCallBack {
        /**
         * Starts a database reload only when loadFinish is true, and clears the flag first so a
         * second call before the worker finishes does nothing; the worker sets it back after
         * redrawing in month view.
         */
        @Override
        public void load() {
            if (loadFinish) {// 当数据加载完成的时候
                Logger.i(TAG, "MyLoadCallBack-->");
                loadFinish = false;
                CommonThreadGetDBData mThread = new CommonThreadGetDBData();
                mThread.start();
            }

        }
    }


    /**
     * 数据库的获取放在子线程中
     */
    private class CommonThreadGetDBData extends Thread {
        /**
         * Reads the month from dbService2 off the UI thread, then posts the redraw to the UI
         * thread.
         */
        @Override
        public synchronized void run() {

            Log.d(TAG, ">>进入CommonThreadGetDBData：");
            // The shared list is cleared and refilled here, off the UI thread.
            mAllRecordDataList.clear();
            // 当前天设置的步数的天。第一天是以哪个日期开始，哪个日期结束的
            currentDaySetpsDay = 0;
            // The query covers days entries starting at firstDayOfMonth, so those two fields must
            // describe the same month when the thread starts.
            mAllRecordDataList.addAll(0, dbService2.getAllRecordDataList_Calories(days, firstDayOfMonth));
            Logger.i(TAG, "currentDaySetpsDay=" + currentDaySetpsDay + " size=" + mAllRecordDataList.size());
            currentDaySetpsDay += 7;

            // Requires the fragment to still be attached when the query returns.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showRealAndGoalData();
                    Log.d(TAG, ">>commonShowType:" + commonShowType);


                    if (commonShowType.equals("3303")) {//在月界面
                        // The chart receives a copy, not the shared list that the next load
                        // clears.
                        ArrayList<AllRecordData> allDatas = new ArrayList<AllRecordData>();
                        for (int i = 0; i < mAllRecordDataList.size(); i++) {
                            allDatas.add(mAllRecordDataList.get(i));
                        }
                        initCommonStepMonthView(allDatas);
                        // loadFinish is set back only in month view; in any other mode it stays
                        // false, and load() will not start another thread.
                        loadFinish = true;

                    }
                }
            });
        }
    }


    /**
     * Replaces the chart with a new view on each call. Nothing is drawn until the layout height is
     * known and the data is non-null.
     */
    private void initCommonStepMonthView(final List<AllRecordData> allDatas) {
        if (PublicData.mCommonViewHeight != 0) {
            if (allDatas != null) {
                common_show_layout.removeAllViews();
                CaloriesRecordMonthView allView = new CaloriesRecordMonthView(rootView.getContext());
                // Width is the screen width minus 40 density units, for example 1080 − 40 × 3.0 =
                // 960 px; the height is the measured layout height, and the top margin of height −
                // 60 matches the split line set in findView.
                allView.setLayoutParams(new ViewGroup.LayoutParams((int) ((screenWidth - scale * 40)), PublicData.mCommonViewHeight));
                allView.setContentSize((int) (screenWidth - scale * 40), PublicData.mCommonViewHeight);
                allView.setMarginTop(PublicData.mCommonViewHeight - 60);
                // Bar spacing of 5 density units, 15 px at density 3.0.
                allView.setSpace((int) (5 * scale));
                allView.setData(allDatas);

                allView.setStandard(targetCalories);
                common_show_layout.addView(allView);
            }
        }
    }

    /**
     * Shifts the displayed month by addMonth. A month whose first day is after today is refused,
     * reverted and answered with false; on success the label, firstDayOfMonth and days are updated
     * and true is returned.
     */
    public boolean showMonthCalendar(int addMonth) {
        boolean flag = false;
        // Pinning to day 1 first means the comparison below tests the start of the target month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        // 按月偏移
        calendar.add(Calendar.MONTH, addMonth);

        // 若日历超过当前时间，则退回上一个月
        if (TimesrUtils.getLocalUnixDate(calendar.getTimeInMillis() / 1000) > TimesrUtils.getLocalUnixDate(System.currentTimeMillis() / 1000)) {
            // From the current month, +1 lands on next month's first day, which is after today, so
            // the calendar returns to this month and no fetch follows.
            Toast.makeText(getActivity(), R.string.no_more_data,
                    Toast.LENGTH_SHORT).show();
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, -1);
            flag = false;
        } else {
            textview_top.setText(getString(R.string.months));
            Resources res = getResources();

            Configuration conf = res.getConfiguration();
            String language = conf.locale.getLanguage();
            Log.d(TAG, "--------language:" + language);
            if ("en".equals(language)) {
                String month = new SimpleDateFormat("MMM", Locale.ENGLISH)
                        .format(calendar.getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar
                        .getTime());
                textview_bottom.setText(month + " " + year);
            } else if ("zh".equals(language)) {
                String month = new SimpleDateFormat("MM").format(calendar
                        .getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar
                        .getTime());
                int tmp = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

                textview_bottom.setText(year + "年" + month + "月01日" + " - "
                        + year + "年" + month + "月" + tmp + "日" + " ");
            } else if ("ja".equals(language)) {
                String month = new SimpleDateFormat("M").format(calendar
                        .getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar
                        .getTime());
                int tmp = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

                textview_bottom.setText(year + "年" + month + "月 ");
            } else {
                String month = new SimpleDateFormat("MMM").format(calendar
                        .getTime());
                String year = new SimpleDateFormat("yyyy").format(calendar
                        .getTime());
                textview_bottom.setText(month + " " + year);
            }
            firstDayOfMonth = calendar.getTime();
            days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            Log.d(TAG, ">>>>>>>>>>>>>>>>days:" + days);
            flag = true;
        }
        return flag;

    }

    /**
     * Switches to the week/month summary block and shows the calorie target and its unit in
     * orange; the unit string needs an attached activity, so it is skipped when the fragment is
     * detached.
     */
    public void showRealAndGoalData() {
        common_day_layout.setVisibility(View.GONE);
        common_weekAndMonth_layout.setVisibility(View.VISIBLE);
        common_weekAndMonth_tv_center02.setTextColor(Color.parseColor("#F37238"));
        common_weekAndMonth_tv_center03.setTextColor(Color.parseColor("#F37238"));
        common_weekAndMonth_tv_center02.setText("" + targetCalories);
        if (getActivity() != null)
            common_weekAndMonth_tv_center03.setText(getString(R.string.kcal));
        common_show_layout.setVisibility(View.VISIBLE);
    }


    /**
     * 从云端获取运动数据
     *
     * @param calendar
     */
    public void getCloudSportData(final Calendar calendar) {

        // The range covers the whole displayed month: from the 1st at 00:00:00 to the day numbered
        // days at 23:59:59, for example the 28th for a 28-day month.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat sdf2 = new SimpleDateFormat("yyyy-MM");
        String year_month = sdf2.format(firstDayOfMonth);
        Date w_begin = firstDayOfMonth;
        String startTime = sdf.format(w_begin) + " 00:00:00";
        String endTime = (year_month + "-" + days + " 23:59:59");

        // Each request gets a new service bound to mHandler, which receives its result codes.
        cloudDataService = new CloudDataService(getActivity(), mHandler);
        cloudDataService.setData();
        cloudDataService.getCloudSportData(startTime, endTime, "1");
        respondBody = cloudDataService.respondBody;
        Log.d(TAG, ">>respondBody:" + respondBody);

    }

    /**
     * 显示进度条对话框
     */
    public void showProgressDialog() {
        // A detached fragment gets no dialog.
        if (getActivity() == null) {
            return;
        }

        String title = getString(R.string.app_name);
        String message = getString(R.string.login_loading);
        // A dialog still open is closed before a new one replaces the reference.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        mProgressDialog = DialogUtil.comProDialog(getActivity(), title, message);
        // Outside touches do not close it; only the handler or the receiver dismiss it.
        mProgressDialog.setCanceledOnTouchOutside(false);
        if (getActivity() != null) {
            mProgressDialog.show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The receiver's lifetime runs from onActivityCreated to onDestroy, not the view's
        // lifetime.
        getActivity().registerReceiver(mRecData,
                DownloadSportDataService.makeGattUpdateIntentFilter());
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * 解析 {"result":"0","message":"search
     * completion","data":[{"days":"201502","cal":853,"steps":7883},{"days":"20150226","cal":577,"steps":5097}]}
     * @param respondBody
     */
    private void parseData(String respondBody) {

        JSONObject jsonObj;
        try {
            // mDatas is replaced by a new empty list before any checks, so a body lacking result,
            // message or data leaves the chart with no entries.
            mDatas = new ArrayList<AllRecordData>();
            if ((respondBody.indexOf("\"result\"") != -1)
                    && (respondBody.indexOf("\"message\"") != -1)
                    && (respondBody.indexOf("\"data\"") != -1)) {

                jsonObj = new JSONObject(respondBody);
                String result = jsonObj.getString("result");
                mDatas.clear();
                // Only result 0 fills the list; any other result leaves it empty.
                if ("0".equals(result)) {

                    JSONArray jsonArray = jsonObj.getJSONArray("data");


                    Log.d(TAG, ">>jsonArray Length:" + jsonArray.length());
                    Map<String,Integer> map=new HashMap<>();
                    if ((jsonArray != null) && (!"".equals(jsonArray))
                            && (jsonArray.length() > 0)) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            int steps = json.getInt("steps");
                            double cal1 = json.getDouble("cal");
                            // Calories arrive as a double and are truncated, so 853.9 becomes 853.
                            int cal = (int) cal1;
                            // Keeps the characters after the first six: an eight-character
                            // yyyyMMdd value ending in 26 gives key 26, while a six-character
                            // month value gives an empty key that no day matches.
                            String days = json.getString("days").substring(6);
                            String days2 = json.getString("days");
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                           String today= sdf.format(new Date());
                            int cur_cal_total = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
                                    "cur_calories_total", 2);
                            Log.d("CaloriesMonth", "cur_cal_total:" + cur_cal_total);


                            // Keyed by the two-digit day; if a day repeats, the last value wins.
                            map.put(days,cal);
                        }

                    }
                    // Adds one entry per day of the month, in order, whether or not the server
                    // sent that day; missing days get 0.
                    for(int i=1;i<=this.days;i++){
                        String day="";
                        // Only days 1, 7, 13, 19, 25 and 30 carry a label; every other entry has
                        // an empty label.
                        if(i==1||i==7||i==13||i==19||i==25||i==30){
                            day=""+i;
                        }
                        String key;
                        // Zero-padding makes the key match the server form: day 5 looks up 05.
                        if(i<10){
                            key="0"+i;
                        }else{
                            key=""+i;
                        }
                        if(map.containsKey(key)){
                            AllRecordData mData=new AllRecordData(map.get(key), day);
                            Log.d(TAG,">>month"+i+":"+map.get(key));
                            mDatas.add(mData);
                        }else{
                            AllRecordData mData=new AllRecordData(0,day);
                            mDatas.add(mData);
                        }
                    }

                }

            }

        } catch (JSONException e) {
            // A JSON error is only printed; every JSON read happens before the per-day loop, so
            // mDatas is left empty.
            e.printStackTrace();
        }

    }


}
