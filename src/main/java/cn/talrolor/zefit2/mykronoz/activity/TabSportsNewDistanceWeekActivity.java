/*
 * Shows the distance totals of one week, Monday to Sunday, against the stored distance target, and
 * lets the user step between weeks or jump to the day and month views hosted by MainActivity.
 * onResume anchors calendar and firstDayOfWeek on the app's current date, writes the week's
 * date-range label and asks CloudDataService for that week. The reply comes back through mHandler,
 * where parseData rebuilds mDatas and initCommonDistanceWeekView redraws the chart. The chart can
 * only be built once the shared PublicData.mCommonViewHeight is measured, so getCommonViewHeight
 * draws it again after the first layout. Week changes go through showWeekCalendar, which refuses
 * any week after the current one, followed by getSportData; a successful download broadcast also
 * triggers a new fetch.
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
import cn.talrolor.zefit2.mykronoz.UI.DistanceRecordWeekView;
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
 * 周的当前日期的上一个日期，下一个日期的时候，判断是否等于当前的日期，不能超过当前的日期 
 * 周的当前日期的时候，可以下滑到天界面，上滑到月界面
 * <p>Function: 距离的周详情</p> 
 */
public class TabSportsNewDistanceWeekActivity extends Fragment {
	
	//变量
	private static final String TAG = "TabSportsNewDistanceWeekActivity";
	
	//属性
	private GlobalApp app;
	private TextView title;// 顶部文字信息 星期/天/月
	private ImageButton btn_left;//后退按钮
	private LinearLayout layout_top_title;//顶部样式
	private TextView tv_day;
	private TextView tv_week;
	private TextView tv_months;
	private ImageButton btn_share;//分享
	private ImageButton imagebutton_sub;//线减号
	private ImageButton imagebutton_add;//线加号
	private TextView textview_top;//点击后选择日期
	private TextView textview_bottom;//具体日期
	private LinearLayout common_layout;//中间布局
	private RelativeLayout common_day_layout;//天时显示的区域
	private TextView common_day_tv_left01;
	private TextView common_day_tv_left02;
	private TextView common_day_tv_right01;
	private TextView common_day_tv_right02;
	private RelativeLayout common_weekAndMonth_layout;//周/月时显示的区域
	private TextView common_weekAndMonth_tv_center01;
	private TextView common_weekAndMonth_tv_center02;
	private TextView common_weekAndMonth_tv_center03;
	private LinearLayout common_show_layout;//公共显示的区域
	private ImageView common_show_split01;//首次初始化时
	private ImageView common_show_split02;//依据共同的高度获得设置线段
	private ImageView common_preAndNext_up;//周显示的上拉区域
	private ImageView common_preAndNext_up_down;//天显示的上下拉区域
	private ImageView common_preAndNext_down;//月显示的下拉区域
	
	private SportsEveryDate mSportsEveryDate;
	/**
	 * Filled in init from the display metrics, in pixels; the chart width in
	 * initCommonDistanceWeekView is derived from it.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Static, so one value is shared by every instance of this class; init overwrites it with the
	 * display density, and the chart's pixel sizes multiply by it, e.g. 18*scale gives a spacing
	 * of 36 px at density 2.
	 */
	public static float scale = 1.0f;
	
	/**
	 * Gate for MyLoadCallBack.load: a database reload starts only while this is true, and load
	 * sets it false before starting one.
	 */
	public boolean loadFinish;//判断是否加载完成的
	private DBService dbService;
	private DBService2 dbService2;
	/**
	 * Start of the week on screen; getCloudSportData and CommonThreadGetDBData both read it, so
	 * onResume or showWeekCalendar must set it before either runs.
	 */
	private Date firstDayOfWeek; //绘制日历的开始日期  
    /**
     * The day the shown week is anchored on; showWeekCalendar shifts it by days, and the date
     * picker measures its offset from it.
     */
    private Calendar calendar; //当前日期
	/**
	 * Filled on the worker thread in CommonThreadGetDBData and read afterwards on the UI thread
	 * through runOnUiThread.
	 */
	private List<AllRecordData> mAllRecordDataList = new LinkedList<>();
	private int currentDaySetpsDay = 0;
	/**
	 * Seven entries, Monday first, as parseData builds them; null until the first reply is parsed,
	 * and while null initCommonDistanceWeekView draws nothing.
	 */
	private List<AllRecordData> mDatas; //绘制一周的List数据 
	private SimpleDateFormat df1;
	private SimpleDateFormat df2;
	private SimpleDateFormat df3;
	private int daySteps;
	private int dayEner;
	private int dayTime;
	private int targetSteps;
	private int targetDistance;
	/**
	 * 0 when the heightunit preference is "0", 1 for any other non-null value; showRealAndGoalData
	 * picks the unit label from it.
	 */
	private int lengthunit=0;//长度单位
	/**
	 * Set to "2202" by init while this week view is active; the swipe listener and the reload
	 * callback act only while it holds that value, and each leave action changes it to the
	 * dateType it sends.
	 */
	private String commonShowType = "";
	private View rootView;
	
	private ProgressDialog mProgressDialog = null;//提示框
	private UIHelper uiHelper;
	private CloudDataService cloudDataService;
	/**
	 * Copied from the CloudDataService instance; the handler's case 0 reads it again when the
	 * reply message arrives and parses that copy.
	 */
	public  String respondBody = "";//返回数据
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// app stays null when the fragment is not attached; onResume then falls back to the
		// current date.
		if (getActivity()!=null) {
			app = (GlobalApp)getActivity().getApplication();
		}
		// The inflated view is kept across onCreateView calls, so findView, init and setListeners
		// run once per fragment instance, while the touch listener is registered again on every
		// call.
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
	
	/**
	 * Function: 获取控件
	 */
	private void findView() {
		title = (TextView) rootView.findViewById(R.id.title);
		btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);
		layout_top_title =(LinearLayout) rootView.findViewById(R.id.layout_top_title);
		tv_day = (TextView) rootView.findViewById(R.id.tv_day);
		tv_week = (TextView) rootView.findViewById(R.id.tv_week);
		tv_months = (TextView) rootView.findViewById(R.id.tv_months);
		
		textview_top = (TextView) rootView.findViewById(R.id.textview_top);
		textview_top.setOnClickListener(dateClick);
		textview_bottom = (TextView) rootView.findViewById(R.id.textview_bottom);
		btn_share = (ImageButton) rootView.findViewById(R.id.btn_right_share);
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
		// Reads the text the layout supplies at this point, before any code sets a value; a label
		// longer than 15 characters is drawn at size 15.
		if (common_weekAndMonth_tv_center01.getText().length()>15) {
			common_weekAndMonth_tv_center01.setTextSize(15);
		}
		common_show_layout = (LinearLayout) rootView.findViewById(R.id.common_show_layout);

		// Must run after common_show_layout is found, since it attaches its layout listener to
		// that view.
		getCommonViewHeight();
		common_show_split01 = (ImageView) rootView.findViewById(R.id.common_show_split01);
		common_show_split02 = (ImageView) rootView.findViewById(R.id.common_show_split02);
		common_preAndNext_up = (ImageView) rootView.findViewById(R.id.common_preAndNext_up);
		common_preAndNext_up_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_up_down);
		common_preAndNext_down = (ImageView) rootView.findViewById(R.id.common_preAndNext_down);
		//占位的View设置上边距,空出CommonView的位置
		if (PublicData.mCommonViewHeight!=0) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)common_show_split02.getLayoutParams();
			// The 60-pixel offset matches the top margin that initCommonDistanceWeekView hands to
			// the chart, so the placeholder lines up with it.
			lp.setMargins(0, PublicData.mCommonViewHeight-60, 0, 0);
		}
	}
	
	/**
	 * <p>Function: 获取高度</p>
	 */
	public void getCommonViewHeight() {
		// The height lives in the static PublicData field, so it is measured only on the first
		// layout across the app; later instances reuse the stored value.
		if (PublicData.mCommonViewHeight==0) {
			ViewTreeObserver vto = common_show_layout.getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			    @Override
			    public void onGlobalLayout() {
			    	// Removing the listener first makes this body run once, not on every later
			    	// layout pass.
			    	common_show_layout.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
			        PublicData.mCommonViewHeight = common_show_layout.getMeasuredHeight();  
			        //占位的View设置上边距,空出CommonView的位置
			        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)common_show_split02.getLayoutParams();
					lp.setMargins(0, PublicData.mCommonViewHeight-60, 0, 0);
					// Draws the chart if mDatas is already filled; while mDatas is still null the
					// call does nothing and the chart appears when the cloud reply arrives.
					initCommonDistanceWeekView(mDatas);
			    }
			});
		}
	}
	
	/**
	 * 从云获取数据
	 */
	private void getSportData() {
		// The dialog stays up until mHandler or the download broadcast receiver dismisses it.
		showProgressDialog();
		getCloudSportData(calendar);//获得数据
	}
	
	/**
	 * 更新每天的数据
	 * @param week
	 * @param dis
	 */
	private void updatePerDayData(String week, float dis) {
		if (mDatas!=null) {
			for (AllRecordData allRecordData : mDatas) {
				if (allRecordData.date.equals(week)) {
					allRecordData.dist = dis;
					return;
				}
			}
		}	
	}
	
	/**
	 * <p>Function: 从本地获取到数据</p>
	 */
	private void getDataFromLocal() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		String date = sdf.format(calendar.getTime());//获取日期   
		List<AllRecordData> mAllRecordDataList = new ArrayList<AllRecordData>();
		Date w_begin = firstDayOfWeek;  
        Date w_end = CommonUtil.getLastDayOfWeek(w_begin); 
		String startTime = sdf.format(w_begin);
		String endTime = sdf.format(w_end);
		//获取数据
		int re[] = {0};
		List<SportDataCache> mSportDataCaches = dbService.getCacheDataByDay(startTime, endTime,re);
		if(re[0]==2000){
			showProgressDialog();
		}else{
			Log.d(TAG, "return value: "+re[0]);
			mDatas = new ArrayList<AllRecordData>();
			mDatas.clear();
			mDatas.add(new AllRecordData(0, this.getActivity().getString(R.string.reminder_mon)));
			mDatas.add(new AllRecordData(0,  this.getActivity().getString(R.string.reminder_tues)));
			mDatas.add(new AllRecordData(0,  this.getActivity().getString(R.string.reminder_wed)));
			mDatas.add(new AllRecordData(0,  this.getActivity().getString(R.string.reminder_thu)));
			mDatas.add(new AllRecordData(0,  this.getActivity().getString(R.string.reminder_fri)));
			mDatas.add(new AllRecordData(0,  this.getActivity().getString(R.string.reminder_sat)));
			mDatas.add(new AllRecordData(0,  this.getActivity().getString(R.string.reminder_sun)));
			if (mSportDataCaches!=null) {
				for (SportDataCache mSportDataCache : mSportDataCaches) {
					long mdate = 0;
					float dis = mSportDataCache.sportDataDis;//公里数
					int sportDataCal = mSportDataCache.sportDataCal;//卡路里数
					mdate = (long)mSportDataCache.sportDataDate*3600*24;
					Calendar cal1 = Calendar.getInstance();
			        cal1.setTimeInMillis(mdate * 1000);
			        switch(cal1.get(Calendar.DAY_OF_WEEK)){
			        case 1://日
			        	String tmp = "";
			        	if (this.getActivity()!=null) {
			        		tmp = this.getActivity().getString(R.string.reminder_sun);
						}
			        	updatePerDayData(tmp, dis);
			        	break;
			        case 2://一
			        	tmp = "";
			        	if (this.getActivity()!=null) {
			        		tmp = this.getActivity().getString(R.string.reminder_mon);
						}
			        	updatePerDayData(tmp, dis);
			        	break;
			        case 3://二
			        	tmp = "";
			        	if (this.getActivity()!=null) {
			        		tmp = this.getActivity().getString(R.string.reminder_tues);
						}
			        	updatePerDayData(tmp, dis);
			        	break;
			        case 4://三
			        	tmp = "";
			        	if (this.getActivity()!=null) {
			        		tmp = this.getActivity().getString(R.string.reminder_wed);
						}
			        	updatePerDayData(tmp, dis);
			        	break;
			        case 5://四
			        	tmp = "";
			        	if (this.getActivity()!=null) {
			        		tmp = this.getActivity().getString(R.string.reminder_thu);
						}
			        	updatePerDayData(tmp, dis);
			        	break;
			        case 6://五
			        	tmp = "";
			        	if (this.getActivity()!=null) {
			        		tmp = this.getActivity().getString(R.string.reminder_fri);
						}
			        	updatePerDayData(tmp, dis);
			        	break;
			        case 7://六
			        	tmp = "";
			        	if (this.getActivity()!=null) {
			        		tmp = this.getActivity().getString(R.string.reminder_sat);
						}
			        	updatePerDayData(tmp, dis);
			        	break;
			        }
				}
			}	
		}
	}
	
	/**
	 * <p>Function: 初始化</p>
	 */
	@SuppressWarnings("deprecation")
	private void init() {
		// Switches the shared layout into its week form: date text on top, week tab highlighted,
		// the day area and all three swipe hint images hidden.
		title.setVisibility(View.GONE);
		layout_top_title.setVisibility(View.VISIBLE);
		tv_week.setBackgroundResource(R.drawable.top_week_off_pressed);//选中周时
		textview_top.setVisibility(View.VISIBLE);//日期显示在上面
		// The stored heightunit preference decides the unit label; when it comes back null,
		// lengthunit keeps its current value.
		String sunit = (String) ConfigHelper.getSharePref(getActivity(),
				"setting", "heightunit", 1);
		if (sunit != null) {
			if(sunit.equals("0"))
				lengthunit=0;//ft
			else
				lengthunit=1;
		}
		commonShowType = "2202";
		DisplayMetrics dm = new DisplayMetrics();    
		dm = getResources().getDisplayMetrics(); 
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		Log.d(TAG, ">>width:"+screenWidth+"|height:"+screenHeight);
		scale = dm.density;//屏幕密度因子
		common_show_split01.setVisibility(View.GONE);
		common_show_split02.setVisibility(View.VISIBLE);
		common_day_layout.setVisibility(View.GONE);//隐藏天的布局
		common_weekAndMonth_layout.setVisibility(View.VISIBLE);//显示周键布局
		common_preAndNext_up_down.setVisibility(View.GONE);
		common_preAndNext_up.setVisibility(View.GONE);
		common_preAndNext_down.setVisibility(View.GONE);
		mSportsEveryDate = new SportsEveryDate();
		// Both database helpers are created once here; CommonThreadGetDBData reads the week
		// through dbService2.
		dbService = new DBService(getActivity());
		dbService2 =new DBService2(getActivity());
	}

	public void setListeners() {
		// One shared listener handles all six controls, switching on the view id.
		btn_left.setOnClickListener(clickLister);
		imagebutton_sub.setOnClickListener(clickLister);
		imagebutton_add.setOnClickListener(clickLister);
		btn_share.setOnClickListener(clickLister);
		tv_day.setOnClickListener(clickLister);//TextView添加点击事件
		tv_months.setOnClickListener(clickLister);
	}
	
	// 点击事件处理
	View.OnClickListener clickLister = new View.OnClickListener() {
		
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			
			// Restarts MainActivity with an empty dateType and finishes the current activity.
			case R.id.btn_left:
				Intent mIntent = new Intent(getActivity(), MainActivity.class);//跳转到主界面
				Bundle bundle = new Bundle();//存放信息
				bundle.putString("dateType", "");
				mIntent.putExtras(bundle);
				getActivity().startActivity(mIntent);
				getActivity().finish();
				break;
			
			case R.id.btn_right_share:
				CommonUtil.showShareView(getActivity());
				break;
			
			case R.id.imagebutton_sub://线减号
				// A step back only moves calendar earlier, so the future check in showWeekCalendar
				// cannot refuse it while the current week was allowed, and the fetch follows
				// without testing the result.
				showWeekCalendar(-7);
				getSportData();
				break;
				
			case R.id.imagebutton_add://线添加号
				//此处判断点击加号时日期不能大于当前日期
				 if(showWeekCalendar(7))
					 getSportData();
				break;
				
			case R.id.tv_day://跳转到日
				 // Leaving for the day view: the new MainActivity receives dateType "2201", this
				 // activity finishes, and the transition slides in from the top.
				 commonShowType = "2201";
				 Log.d(TAG, ">>从周下滑到天："+commonShowType);
				 Intent mIntent1 = new Intent(getActivity(), MainActivity.class);//跳转到主界面
				 Bundle bundle1 = new Bundle();//存放信息
				 bundle1.putString("dateType", "2201");
				 mIntent1.putExtras(bundle1);
				 getActivity().startActivity(mIntent1);
				 getActivity().finish();
				 getActivity().overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);//从顶部进入，往底部消失的动画
			     
			     break;
			case R.id.tv_months:
				 // Mirror of the day case, sending dateType "2203" with a transition that slides
				 // in from the bottom.
				 commonShowType = "2203";
				 Log.d(TAG, ">>从周上滑到月："+commonShowType);
				 Intent mIntent2 = new Intent(getActivity(), MainActivity.class);//跳转到主界面
				 Bundle bundle2 = new Bundle();//存放信息
				 bundle2.putString("dateType", "2203");
				 mIntent2.putExtras(bundle2);
				 getActivity().startActivity(mIntent2);
				 getActivity().finish();
				 getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
				break;
			}
		}

	};
	
	
	/**
	 * 日历点击事件 
	 */
	private View.OnClickListener dateClick = new View.OnClickListener() {  
		  
        @SuppressWarnings("deprecation")
		@Override  
        public void onClick(View v) {  
            switch (v.getId()) {  
            
            case R.id.textview_top:
            	// The picker opens on the anchored day, read from a copy, so cancelling the dialog
            	// leaves calendar untouched.
            	Calendar cal=Calendar.getInstance();
    		    cal.setTime(calendar.getTime());
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            		
            		@Override
            		public void onDateSet(DatePicker view,
            					int year, int monthOfYear, int dayOfMonth) {
            					// The chosen date is acted on only while the picker view is still
            					// shown.
            					if(view.isShown())
            					{
            						int offset;
            						SimpleDateFormat s1 = new SimpleDateFormat("yyyyMMdd");
            						s1.setTimeZone(TimeZone.getDefault());
            						Date date1 = null;
        							try {
        								// The chosen day is rebuilt as a yyyyMMdd string in the
        								// default time zone, with the month moved from 0-based to
        								// 1-based and both parts zero-padded; the fifth day of the
        								// third month gives "03" and "05".
        								date1 = s1.parse(year+String.format("%02d", (monthOfYear+1))+String.format("%02d", dayOfMonth));
        							} catch (ParseException e) {
        								e.printStackTrace();
        							}
             	                	// A chosen day after today, as compared through
             	                	// TimesrUtils.getLocalUnixDate, is rejected with a toast, and the
             	                	// week stays where it was.
             	                	if(TimesrUtils.getLocalUnixDate(date1.getTime() / 1000)-TimesrUtils.getLocalUnixDate(System.currentTimeMillis()/1000)>0)
            	                	{
             	                		//选中的日期不能大于当前日期
             	                		Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
             	                		 
            	                	}else{
            	                		
            	                		if ((TimesrUtils.getLocalUnixDate(date1.getTime() / 1000)-TimesrUtils.getLocalUnixDate(System.currentTimeMillis()/1000))>0) {
            	                			offset = (int)(TimesrUtils.getLocalUnixDate(System.currentTimeMillis()/1000)-TimesrUtils.getLocalUnixDate(calendar.getTimeInMillis()/1000));
	                					} else {
	                						// The difference between the chosen date and calendar,
	                						// as computed by TimesrUtils.getLocalUnixDate, becomes the
	                						// shift handed to showWeekCalendar.
	                						offset = (int)(TimesrUtils.getLocalUnixDate(date1.getTime() / 1000)-TimesrUtils.getLocalUnixDate(calendar.getTimeInMillis()/1000));
	                					}
        	                			// showWeekCalendar applies the offset to calendar as a day
        	                			// count and recomputes the week from the shifted day.
        	                			showWeekCalendar(offset);
        	                			// The fetch runs even when showWeekCalendar refused the
        	                			// shift, which reloads the unchanged week.
        	                			getSportData();
            	                	}
            	                
            					}		
            		}
            	},cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH)).show();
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

	// 自定义的触屏监听器
	
	private MainActivity.MyTouchListener mTouchListener = new MainActivity.MyTouchListener() {
		@Override
		public void onTouchEvent(MotionEvent event) {  

			if(event.getAction() == MotionEvent.ACTION_UP)
			{

			}					
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				x1 = event.getX();
				y1 = event.getY();
			}
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
				x2 = event.getX();
				y2 = event.getY();
				Log.d(TAG, ">>>>y1:"+y1+"|y2:"+y2);
				// Vertical travel over 200 pixels is tested first; horizontal movement is only
				// looked at when neither vertical test passes, e.g. a start y of 900 and an end y
				// of 650 is an upward swipe of 250.
				if(y1 - y2 > 200)//向上滑动
				{
					//周上滑到月的页面
					if("2202".equals(commonShowType)){
						 commonShowType = "2203";
						 Log.d(TAG, ">>从周上滑到月："+commonShowType);
						 Intent mIntent = new Intent(getActivity(), MainActivity.class);//跳转到主界面
		                 Bundle bundle = new Bundle();//存放信息
		                 bundle.putString("dateType", "2203");//每次切换一次滑动都需要传值
		                 mIntent.putExtras(bundle);
		                 getActivity().startActivity(mIntent);
		                 getActivity().finish();
		                 getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
					}
				}
				else if(y2 - y1 > 200)//向下滑动
				{
					if("2202".equals(commonShowType)){
						 commonShowType = "2201";
						 Log.d(TAG, ">>从周下滑到天："+commonShowType);
						 Intent mIntent = new Intent(getActivity(), MainActivity.class);//跳转到主界面
						 Bundle bundle = new Bundle();//存放信息
						 bundle.putString("dateType", "2201");
						 mIntent.putExtras(bundle);
						 getActivity().startActivity(mIntent);
						 getActivity().finish();
						 getActivity().overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);//从顶部进入，往底部消失的动画
					}
				}
				else if(x1 - x2 > 50)//向左滑动
				{
				}	
				else if(x2 - x1 > 50)//向右滑动
				{
				}	
			}
		}
	};
	/**
	 * Press and release coordinates, kept between the ACTION_DOWN and ACTION_UP calls of the touch
	 * listener.
	 */
	private float x1;
	private float x2;
	private float y1;
	private float y2;
	
	
	@Override
	public void onResume() {
		Logger.w(TAG, "onResume()-->");
		//定义切换成周时的标准值
		targetSteps = 7000;
		int total_step = (Integer) ConfigHelper.getSharePref(getActivity(),
				"setting", "total_target_steps_key", 2);
		if (total_step > 0)
			targetSteps = total_step;
		targetDistance = 5;
		int shpDistance = (Integer) ConfigHelper.getSharePref(getActivity(),
				"setting", "total_target_distance_key", 2);
		if (shpDistance > 0)
			targetDistance = shpDistance;
		title.setText(R.string.sports_title);	
		if(getActivity()!=null){
			textview_top.setText(getString(R.string.week));//默认显示周
		}
		Log.d(TAG, "<<==Global App:"+app);
		// The week shown is the one holding the app's current date, or today when the app or its
		// date is absent.
		Date curDate = new Date();
		if (app!=null) {
			Log.d(TAG, "<<==Global App is not null");
			curDate = app.getCurDate();
			if (curDate==null) {
				curDate = new Date();
			}
		} else {
			Log.d(TAG, "<<==Global App is null");
		}
		calendar = Calendar.getInstance();
		calendar.setTime(curDate);
		
	    Log.d(TAG, "<<==date:"+new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
	    // firstDayOfWeek must be set before the getSportData call at the end of this method, since
	    // the cloud request reads it.
	    firstDayOfWeek = CommonUtil.getFirstDayOfWeek(calendar.getTime());  
	    Log.d(TAG, "<<==firstDayOfWeek:"+new SimpleDateFormat("yyyy-MM-dd").format(firstDayOfWeek));
	    Date w_begin = firstDayOfWeek;  
        Date w_end = CommonUtil.getLastDayOfWeek(w_begin); //Date 返回Date
        
        //日期格式设置多语言
        //获取系统语言
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // The label layout depends on the system language: English, Chinese and Japanese each have
        // their own, and every other language uses the last branch.
        String language = conf.locale.getLanguage();
        Log.d(TAG, "--------language:"+language);
        //识别语言(按月/天/年分开写)
        if ("en".equals(language)){
        	String month_b = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(w_begin);
			String month_e = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(w_end);
			String day_b = new SimpleDateFormat("dd").format(w_begin);
			String day_e = new SimpleDateFormat("dd").format(w_end);
			// The year shown is that of w_end, the end of the week.
			String year = new SimpleDateFormat("yyyy").format(w_end);
			String day1 = "";
			String day2 = "";
			// dd yields two digits, so parseInt turns "01" into 1 while the suffix is added to the
			// padded text: "01" becomes "01st", "22" becomes "22nd", and 11, 12 and 13 fall
			// through to "th".
			switch (Integer.parseInt(day_b)) {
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
			switch (Integer.parseInt(day_e)) {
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
			// Begin month, begin day with suffix, end month, end day with suffix, then the year,
			// so a week crossing a month boundary shows both month names.
			textview_bottom.setText(month_b+" "+day1+month_e+" "+day2+year);
		} else if ("zh".equals(language)) {
			String month_b = new SimpleDateFormat("MM").format(w_begin);
			String month_e = new SimpleDateFormat("MM").format(w_end);
			String day_b = new SimpleDateFormat("dd").format(w_begin);
			String day_e = new SimpleDateFormat("dd").format(w_end);
			// Both years are printed, so a week crossing a year boundary shows each year.
			String year = new SimpleDateFormat("yyyy").format(w_begin);
			String year_e = new SimpleDateFormat("yyyy").format(w_end);
			textview_bottom.setText(year+"年"+month_b+"月"+day_b+"日"+" - "+year_e+"年"+month_e+"月"+day_e+"日"+" ");
		} else if ("ja".equals(language)) {
			String month_b = new SimpleDateFormat("M").format(w_begin);
			String month_e = new SimpleDateFormat("M").format(w_end);
			String day_b = new SimpleDateFormat("d").format(w_begin);
			String day_e = new SimpleDateFormat("d").format(w_end);
			// Only the begin year is printed in this layout.
			String year = new SimpleDateFormat("yyyy").format(w_begin);
			textview_bottom.setText(year+"年"+month_b + "月"+day_b + "日"+" - "+month_e+"月"+day_e + "日"+" ");
		} else{
			// Day comes before month here, with month names from the default locale and the year
			// of the week's end.
			String month_b = new SimpleDateFormat("MMMM").format(w_begin);
			String month_e = new SimpleDateFormat("MMMM").format(w_end);
			String day_b = new SimpleDateFormat("dd").format(w_begin);
			String day_e = new SimpleDateFormat("dd").format(w_end);
			String year = new SimpleDateFormat("yyyy").format(w_end);
			textview_bottom.setText(day_b + " " +month_b+ " - " +day_e+" "+month_e+" "+year);
		} 
		
		// Shows the loading dialog and starts the cloud request for the week just labelled.
		getSportData();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		Logger.w(TAG, "onPause()-->");
		super.onPause();
	}

	
	private void initCommonDistanceWeekView(List<AllRecordData> allDatas) {
		// Nothing is drawn until the shared chart height is known and data exists; an empty list,
		// as parseData leaves after an unexpected reply, still builds an empty chart.
		if (PublicData.mCommonViewHeight!=0&&allDatas!=null) {
			// Removing the previous chart first keeps exactly one chart in the layout after each
			// refresh.
			common_show_layout.removeAllViews();
			DistanceRecordWeekView allView = new DistanceRecordWeekView(this.rootView.getContext());
			// The width leaves 20 dp of margin: a 1080-pixel screen at density 3 gives a
			// 1020-pixel chart, and the height is the shared measured height.
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int)(screenWidth-20*scale), PublicData.mCommonViewHeight);
			allView.setLayoutParams(params);
			allView.setContentSize((int)(screenWidth-20*scale), PublicData.mCommonViewHeight);
			allView.setMarginTop(PublicData.mCommonViewHeight-60);
			allView.setSpace((int)(18*scale));
			allView.setData(allDatas);
			// The target distance read in onResume is passed as the chart's standard.
			allView.setStandard(targetDistance);
			// The chart calls back through MyLoadCallBack, which may start a database reload of
			// the week.
			allView.setLoadCallBack(new MyLoadCallBack());
			common_show_layout.addView(allView);
		}
		
		
	}
	
	/**
	 * Function: 显示不同时间段的日历(可以改变calendar的状态，防止与当前时间显示错误 )
	 * @param addWeek 偏移的天数
	 * @return true:表示改变成功,false:日期不能大于当前日期
	 */
	public boolean showWeekCalendar(int addWeek) {
		boolean changed = true; 
		// addWeek is a day count, so 7 and -7 move one week, and the date picker can pass any
		// number of days.
		calendar.add(Calendar.DAY_OF_MONTH, addWeek);//加7就是一周
		// Any day of the current week is allowed; a week after it is refused.
		if (CommonUtil.getFirstDayOfWeek(calendar.getTime()).after(CommonUtil.getLastDayOfWeek(new Date()))) {
			Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
			calendar.add(Calendar.DAY_OF_MONTH, -addWeek);//回归原位
			// On refusal firstDayOfWeek and the label stay as they were, so a caller that ignores
			// false reloads the same week.
			changed = false;
		    return changed;
		} else {
			// Success path: the label is rebuilt with the same per-language layouts that onResume
			// uses.
			textview_top.setText(getString(R.string.week));//默认显示周
			Date w_begin = CommonUtil.getFirstDayOfWeek(calendar.getTime());  
	        Date w_end = CommonUtil.getLastDayOfWeek(w_begin);  
			//这里需要多语言
			//获取系统语言
	        Resources res = getResources();
	        Configuration conf = res.getConfiguration();
	        String language = conf.locale.getLanguage();
	        Log.d(TAG, "--------language:"+language);
	        //识别语言
	        if ("en".equals(language)){
	        	String month_b = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(w_begin);
				String month_e = new SimpleDateFormat("MMMM", Locale.ENGLISH).format(w_end);
				String day_b = new SimpleDateFormat("dd").format(w_begin);
				String day_e = new SimpleDateFormat("dd").format(w_end);
				String year = new SimpleDateFormat("yyyy").format(w_end);
				String day1 = "";
				String day2 = "";
				switch (Integer.parseInt(day_b)) {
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
				switch (Integer.parseInt(day_e)) {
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
			} else if ("zh".equals(language)) {
				String month_b = new SimpleDateFormat("MM").format(w_begin);
				String month_e = new SimpleDateFormat("MM").format(w_end);
				String day_b = new SimpleDateFormat("dd").format(w_begin);
				String day_e = new SimpleDateFormat("dd").format(w_end);
				String year = new SimpleDateFormat("yyyy").format(w_begin);
				String year_e = new SimpleDateFormat("yyyy").format(w_end);
				textview_bottom.setText(year+"年"+month_b+"月"+day_b+"日"+" - "+year_e+"年"+month_e+"月"+day_e+"日"+" ");
			} else if ("ja".equals(language)) {
				String month_b = new SimpleDateFormat("M").format(w_begin);
				String month_e = new SimpleDateFormat("M").format(w_end);
				String day_b = new SimpleDateFormat("d").format(w_begin);
				String day_e = new SimpleDateFormat("d").format(w_end);
				String year = new SimpleDateFormat("yyyy").format(w_begin);
				textview_bottom.setText(year+"年"+month_b + "月"+day_b + "日"+" - "+month_e+"月"+day_e + "日"+" ");
			} else{
				String month_b = new SimpleDateFormat("MMMM").format(w_begin);
				String month_e = new SimpleDateFormat("MMMM").format(w_end);
				String day_b = new SimpleDateFormat("dd").format(w_begin);
				String day_e = new SimpleDateFormat("dd").format(w_end);
				String year = new SimpleDateFormat("yyyy").format(w_end);
				textview_bottom.setText(day_b + " " +month_b+ " - " +day_e+" "+month_e+" "+year);
			} 
			// Setting firstDayOfWeek last makes the following getSportData request this new week.
			firstDayOfWeek = w_begin;
		    return changed;
		}
		
	}
	
	@SuppressWarnings("deprecation")
	public void showRealAndGoalData() {
		// Shows the week's target distance in the center area, labelled in miles when lengthunit
		// is 0 and in kilometres otherwise; the number itself is not converted.
		common_day_layout.setVisibility(View.GONE);//隐藏天的布局
		common_weekAndMonth_layout.setVisibility(View.VISIBLE);//显示周键布局
		//确定统一的颜色值
		common_weekAndMonth_tv_center01.setTextColor(Color.parseColor("#FBB040"));
		common_weekAndMonth_tv_center02.setTextColor(Color.parseColor("#FBB040"));
		common_weekAndMonth_tv_center03.setTextColor(Color.parseColor("#FBB040"));
		if (this.getActivity()!=null) {
			if(0 == lengthunit){
				common_weekAndMonth_tv_center03.setText(getString(R.string.feetmiles).toLowerCase());//英里
				common_weekAndMonth_tv_center02.setText(""+targetDistance);
				
			}else{
				common_weekAndMonth_tv_center03.setText(getString(R.string.km).toLowerCase());//公里
				common_weekAndMonth_tv_center02.setText(""+targetDistance);
			}	
		}
		common_show_layout.setVisibility(View.VISIBLE);
	}
	
	public void getCloudSportData(Calendar calendar){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date w_begin = firstDayOfWeek;  
        Date w_end = CommonUtil.getLastDayOfWeek(w_begin); 
		// The request spans the whole week, from midnight of its first day to the last second of
		// its last day, as yyyy-MM-dd HH:mm:ss strings.
		String startTime = sdf.format(w_begin)+" 00:00:00";// 周的开始时间
		String endTime = sdf.format(w_end)+" 23:59:59";// 周的结束时间
		// A new service is made for each request and given mHandler, which receives its result
		// messages; the field keeps it so the handler can read respondBody from it.
		cloudDataService = new CloudDataService(getActivity(), mHandler);
		cloudDataService.setData();
		cloudDataService.getCloudSportData(startTime, endTime, "3");//获取到运动数据返回
		respondBody = cloudDataService.respondBody;//返回的运动数据
		Log.d(TAG, ">>respondBody:"+respondBody);
	}

	public void showProgressDialog() {
		if (getActivity()!=null) {
			String title = getString(R.string.app_name);
			String message = getString(R.string.login_loading);
			// Any dialog still showing is closed before a new one replaces the reference.
			if (mProgressDialog!=null&&mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// Touching outside cannot close this dialog; mHandler and mRecData dismiss it.
			mProgressDialog = DialogUtil.comProDialog(getActivity(), title, message);
			mProgressDialog.setCanceledOnTouchOutside(false);
			if (getActivity()!=null) {
				mProgressDialog.show();// 显示进度条
			}
		}
	}
	
	//==============接收下载数据的广播===============
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// fragment, not just its view.
		getActivity().registerReceiver(mRecData,
				DownloadSportDataService.makeGattUpdateIntentFilter());
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mRecData);
		super.onDestroy();
	}
	
	/**
	 * 处理运动数据下载成功或失败的广播
	 */
	private final BroadcastReceiver mRecData = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Logger.i(TAG, "BroadcastReceiver.action=" + action);
			//监听返回的广播
			if ("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_OK".equals(action)) {
				if (mProgressDialog!=null&&getActivity()!=null) {
					mProgressDialog.dismiss();
				}
				getSportData();//下载数据完成后再获取数据
			} else if ("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_FAIL".equals(action)) {
				if (mProgressDialog!=null&&getActivity()!=null) {
					mProgressDialog.dismiss();
				}
				// A failed download only shows a message; the chart keeps its previous data.
				Toast.makeText(getActivity(), R.string.download_sportdata_fail,Toast.LENGTH_LONG).show();
			}

		}
	};
	
	
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only what 0 leads to a redraw; each other code logs msg.obj and closes the dialog.
			// Every case casts msg.obj to String, so the sender must put a String there.
			switch (msg.what) {
			case 0:
				Log.d(TAG,(String) msg.obj);
				respondBody = cloudDataService.respondBody;//返回的运动数据
				Log.d(TAG, ">>结果："+respondBody);
				parseData(respondBody);
				// parseData has to run before initCommonDistanceWeekView, which draws whatever
				// mDatas holds at that moment.
				showRealAndGoalData();
				initCommonDistanceWeekView(mDatas);
				if (mProgressDialog!=null&&getActivity()!=null) {
					mProgressDialog.dismiss();
				}
				break;
			case 1:
				Log.d(TAG,(String) msg.obj);
				if (mProgressDialog!=null&&getActivity()!=null) {
					mProgressDialog.dismiss();
				}
				break;
			case -1:
				Log.d(TAG,(String) msg.obj);
				if (mProgressDialog!=null&&getActivity()!=null) {
					mProgressDialog.dismiss();
				}
				break;
			case -2:
				Log.d(TAG,(String) msg.obj);
				if (mProgressDialog!=null&&getActivity()!=null) {
					mProgressDialog.dismiss();
				}
				break;
			case -3:
				Log.d(TAG,(String) msg.obj);
				if (mProgressDialog!=null&&getActivity()!=null) {
					mProgressDialog.dismiss();
				}
				break;
			case -4:
				Log.d(TAG,(String) msg.obj);
				if (mProgressDialog!=null&&getActivity()!=null) {
					mProgressDialog.dismiss();
				}
				break;
			case 2:
				Log.d(TAG,(String) msg.obj);
				if (mProgressDialog!=null&&getActivity()!=null) {
					mProgressDialog.dismiss();
				}
				break;
			case 3:
				Log.d(TAG,(String) msg.obj);
				if (mProgressDialog!=null&&getActivity()!=null) {
					mProgressDialog.dismiss();
				}
				break;
			case 4:
				Log.d(TAG,(String) msg.obj);
				if (mProgressDialog!=null&&getActivity()!=null) {
					mProgressDialog.dismiss();
				}
				break;
			}
			super.handleMessage(msg);
		}

	};

	private void parseData(String respondBody) {
		try {
			// mDatas is replaced before any check, so a reply missing the result, message or data
			// keys leaves an empty list and an empty chart.
			mDatas = new ArrayList<AllRecordData>();
			if (respondBody.indexOf("\"result\"")==-1||respondBody.indexOf("\"message\"")==-1||respondBody.indexOf("\"data\"")==-1) {
				return;
			}
			JSONObject jsonObj = new JSONObject(respondBody);
			// Only result "0" fills the week; any other result leaves mDatas empty.
			String result = jsonObj.getString("result");
			mDatas.clear();
			Calendar calendar = Calendar.getInstance();
			Date date = new Date();
			calendar.setTime(date);
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			if ("0".equals(result)) {
				JSONArray jsonArray = jsonObj.getJSONArray("data");
				Log.d(TAG, ">>jsonArray Length:"+jsonArray.length());
				// Keys are the lower-cased weeks names, so "Monday" and "monday" land in the same
				// slot and a repeated day keeps its last distance.
				Map<String, Double> map = new HashMap<String, Double>();
				if(jsonArray != null && !"".equals(jsonArray) && jsonArray.length() > 0){
					for(int i = 0; i < jsonArray.length(); i++){
						
						JSONObject json = jsonArray.getJSONObject(i);
						int steps = json.getInt("steps");
						int cal = json.getInt("cal");
						double dist = json.getDouble("dist");
						String weeks = json.getString("weeks");
						map.put(weeks.toLowerCase(), dist);
					}
				}
				String cur_dist_total = (String) ConfigHelper.getSharePref(getActivity(), "setting",
						"cur_dis_total1", 1);
				String sunit = (String) ConfigHelper.getSharePref(getActivity(), "setting", "heightunit", 1);
				if (sunit != null) {
					if(sunit.equals("0"))
						lengthunit=0;//ft
					else
						lengthunit=1;
				  double distance = 0;
				  try {
						if(0 == lengthunit){
							distance =CommonUtil.Mile2KM(Double.parseDouble(cur_dist_total))*1000;
						}else{
							distance =Double.parseDouble(cur_dist_total)*1000;
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				// Builds seven entries in Monday-to-Sunday order, each labelled with the localized
				// day name and holding the reply's distance for that day, or 0.0 when the day is
				// absent; labels are empty strings when the fragment is detached.
				for(int i = 0; i < 7; i++) {
					String tmp;
					if (i==0) {
						tmp = "";
						if (this.getActivity()!=null) {
			        		tmp = this.getActivity().getString(R.string.reminder_mon);
						}
		        		if(map.containsKey("monday")){
		        			AllRecordData mData = new AllRecordData(0, tmp, map.get("monday").doubleValue());
			        		mDatas.add(mData);
						} else {
							AllRecordData mData = new AllRecordData(0, tmp, 0.0);
							mDatas.add(mData);
						}
					}
					if (i==1) {
						tmp = "";
						if (this.getActivity()!=null) {
				       		tmp = this.getActivity().getString(R.string.reminder_tues);
						}
			       		if(map.containsKey("tuesday")){
			       			AllRecordData mData = new AllRecordData(0, tmp, map.get("tuesday").doubleValue());
			        		mDatas.add(mData);
						} else {
							AllRecordData mData = new AllRecordData(0, tmp, 0.0);
							mDatas.add(mData);
						}
					}
					if (i==2) {
						tmp = "";
						if (this.getActivity()!=null) {
				       		tmp = this.getActivity().getString(R.string.reminder_wed);
						}
			       		if(map.containsKey("wednesday")){
			       			AllRecordData mData = new AllRecordData(0, tmp, map.get("wednesday").doubleValue());
			        		mDatas.add(mData);
						} else {
							AllRecordData mData = new AllRecordData(0, tmp, 0.0);
							if (dayOfWeek == 4) {
								mData = new AllRecordData(0, tmp, 0.0);
							}
							mDatas.add(mData);
						}
					}
					if (i==3) {
						tmp = "";
						if (this.getActivity()!=null) {
				       		tmp = this.getActivity().getString(R.string.reminder_thu);
						}
			       		if(map.containsKey("thursday")){
			       			AllRecordData mData = new AllRecordData(0, tmp, map.get("thursday").doubleValue());
			        		mDatas.add(mData);
						} else {
							AllRecordData mData = new AllRecordData(0, tmp, 0.0);
							if (dayOfWeek == 5) {
								mData = new AllRecordData(0, tmp, 0.0);
							}
							mDatas.add(mData);
						}
					}
					if (i==4) {
						tmp = "";
						if (this.getActivity()!=null) {
				       		tmp = this.getActivity().getString(R.string.reminder_fri);
						}
			       		if(map.containsKey("friday")){
			       			AllRecordData mData = new AllRecordData(0, tmp, map.get("friday").doubleValue());
			        		mDatas.add(mData);
						} else {
							AllRecordData mData = new AllRecordData(0, tmp, 0.0);
							if (dayOfWeek == 6) {
								mData = new AllRecordData(0, tmp, 0.0);
							}
							mDatas.add(mData);
						}
					}
					if (i==5) {
						tmp = "";
						if (this.getActivity()!=null) {
				       		tmp = this.getActivity().getString(R.string.reminder_sat);
						}
			       		if(map.containsKey("saturday")){
			       			AllRecordData mData = new AllRecordData(0, tmp, map.get("saturday").doubleValue());
			        		mDatas.add(mData);
						} else {
							AllRecordData mData = new AllRecordData(0, tmp, 0.0);
							if (dayOfWeek == 7) {
								mData = new AllRecordData(0, tmp, 0.0);
							}
							mDatas.add(mData);
						}
					}
					if (i==6) {
						tmp = "";
						if (this.getActivity()!=null) {
				       		tmp = this.getActivity().getString(R.string.reminder_sun);
						}
			       		if(map.containsKey("sunday")){
			       			AllRecordData mData = new AllRecordData(0, tmp, map.get("sunday").doubleValue());
			        		mDatas.add(mData);
						} else {
							AllRecordData mData = new AllRecordData(0, tmp, 0.0);
							if (dayOfWeek == 1) {
								mData = new AllRecordData(0, tmp, 0.0);
							}
							mDatas.add(mData);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//============================周的滑动线的回调函数===========================
	// 内部类
		private class MyLoadCallBack implements DistanceRecordWeekView.LoadCallBack {
			@Override
			public void load() {
				if (loadFinish) {
					Logger.i(TAG, "MyLoadCallBack-->");
					loadFinish = false;
					// Each load starts a fresh worker thread that reads the week from the
					// database.
					new CommonThreadGetDBData().start();
				}
			}
		}
		
		// 线程从数据库获数据
		private class CommonThreadGetDBData extends Thread {
			@Override
			public synchronized void run() {
				Log.d(TAG, ">>进入CommonThreadGetDBData：");
				mAllRecordDataList.clear();
				currentDaySetpsDay = 0;
				// After clear, adding at index 0 makes these records the whole list.
				mAllRecordDataList.addAll(0, dbService2.getAllRecordDataList2(
						currentDaySetpsDay, 7,firstDayOfWeek));
				
				Logger.i(TAG, "currentDaySetpsDay=" + currentDaySetpsDay
						+ " size=" + mAllRecordDataList.size());

				// Advances the offset to 7, the start of the next seven records; each run resets
				// it to 0 before loading.
				currentDaySetpsDay = currentDaySetpsDay + 7;
				// getActivity() must still be attached when the load finishes, and the posted work
				// updates the views on the UI thread.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showRealAndGoalData();
						Log.d(TAG, ">>commonShowType:"+commonShowType);
						// Skips the redraw if the user has left the week view in the meantime.
						if ("2202".equals(commonShowType)) {
							// The chart gets its own list, not mAllRecordDataList, which the next
							// worker run clears.
							ArrayList<AllRecordData> allDatas = new ArrayList<AllRecordData>();
							for (int i = 0; i < mAllRecordDataList.size(); i++) {
								allDatas.add(mAllRecordDataList.get(i));
							}
							initCommonDistanceWeekView(allDatas);
						}
					}
				});
			}
		}
	//============================周的滑动线的回调函数===========================

}
