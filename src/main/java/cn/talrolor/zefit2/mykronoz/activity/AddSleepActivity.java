/*
 * Lets the user enter one night's sleep by hand and uploads it as a sleep record. Bedtime and wake
 * time are each held as three picker indexes (day, hour, minute), loaded from the "setting"
 * preferences with fixed defaults, shown in labels, and changed through a wheel popup whose scroll
 * listener writes into those same fields. On save, checkData turns the indexes into two
 * millisecond values and rejects gaps under ten minutes. saveCloudSleepData then builds the JSON
 * body from those values and starts a thread that posts it. The thread hands its outcome code to a
 * main-thread Handler, which shows a success or failure toast.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.PublicData;
import apps.utils.StringUtil;
import apps.utils.TimesrUtils;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.UI.SleepTimeWheelPopupWindow;
import cn.talrolor.zefit2.mykronoz.service.HttpResDataService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/**
 * 手动添加睡眠界面
 */
public class AddSleepActivity extends Fragment {
	private final String TAG = getClass().getName();
	/**
	 * Inflated once and kept; later onCreateView calls return this same view without running the
	 * setup again.
	 */
	private View rootView;//缓存Fragment view

	
	private TextView tv_title;
	private ImageButton btn_left;
	private TextView tv_right;

	private LinearLayout layout_bedtime;
	private LinearLayout layout_awaketime;
	
	//就寝时间
	private TextView   text_bedtime_day;
	private TextView   text_bedtime_hour;
	private TextView    text_bedtime_min;
	
	//起床时间
	private TextView text_awakwtime_day;
	private TextView   text_awakwtime_hour;
	private TextView    text_awakwtime_min;
	
	/**
	 * Current picker indexes for bedtime. The day index is 0 for yesterday and 1 for today; hour
	 * and minute are used directly as clock values. Scrolling changes them before Save, so they
	 * can differ from the labels until Save or Cancel.
	 */
	private int loc_bedtime_day_item;
	private int loc_bedtime_hour_item;
	private int loc_bedtime_min_item;
	
	/**
	 * The same three indexes for wake time, kept apart so the two pickers hold separate values.
	 */
	private int loc_awaketime_day_item;
	private int loc_awakwtime_hour_item;
	private int loc_awaketime_min_item;
	   
    private SleepTimeWheelPopupWindow wheelWindow;
	/**
	 * Selects which index set the shared scroll listener writes: "0" for bedtime, "1" for wake
	 * time. The layout clicks set it before each popup opens.
	 */
	private String type ="0";
	
	/**
	 * Epoch millis of the chosen times, filled only by checkData; saveCloudSleepData reads them,
	 * so it has to run after a passing checkData.
	 */
	private long bedtimelong = 0;
	private long awaketimelong = 0;
	
	/**
	 * Written by saveCloudSleepData just before the upload thread starts, and read by mRunnable on
	 * that thread.
	 */
	private String reqUrl = "";//请求的地址
	private String reqParams = "";//请求的参数
	
	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
		// Only the first call builds the view. The order matters because init reads the labels
		// found by findView and the indexes loaded by getlocVal.
		if (rootView == null) {
			rootView = pInflater.inflate(R.layout.add_sleep_view, pContainer, false);
			findView();
			getlocVal();
			init();
			setListeners();
		}
		return rootView;
	}

	private void findView() {
		tv_title = (TextView)rootView.findViewById(R.id.title);
		btn_left = (ImageButton)rootView.findViewById(R.id.btn_left);
		tv_right = (TextView)rootView.findViewById(R.id.tv_right);
		
		layout_bedtime = (LinearLayout)rootView.findViewById(R.id.layout_bedtime);
		layout_awaketime= (LinearLayout)rootView.findViewById(R.id.layout_awaketime);
		
		text_bedtime_day = (TextView)rootView.findViewById(R.id.text_bedtime_day);
		text_bedtime_hour= (TextView)rootView.findViewById(R.id.text_bedtime_hour);
		text_bedtime_min = (TextView)rootView.findViewById(R.id.text_bedtime_min);
		
         text_awakwtime_day= (TextView)rootView.findViewById(R.id.text_awakwtime_day);
		text_awakwtime_hour= (TextView)rootView.findViewById(R.id.text_awakwtime_hour);
		text_awakwtime_min= (TextView)rootView.findViewById(R.id.text_awakwtime_min);
		
	}
	
	public void getlocVal() {
		// Each value comes from the "setting" preferences and is cast to int.
		loc_bedtime_day_item = (int)ConfigHelper.getSharePref(getActivity(), "setting", 
				"ADDSLEEP_BEDTIME_DAY", 2);
		loc_bedtime_hour_item = (int)ConfigHelper.getSharePref(getActivity(), "setting", 
				"ADDSLEEP_BEDTIME_HOUR", 2);
		loc_bedtime_min_item= (int)ConfigHelper.getSharePref(getActivity(), "setting", 
				"ADDSLEEP_BEDTIME_MIN", 2);
		
		loc_awaketime_day_item = (int)ConfigHelper.getSharePref(getActivity(), "setting", 
				"ADDSLEEP_AWAKETIME_DAY", 2);
		loc_awakwtime_hour_item= (int)ConfigHelper.getSharePref(getActivity(), "setting", 
				"ADDSLEEP_AWAKETIME_HOUR", 2);
		loc_awaketime_min_item = (int)ConfigHelper.getSharePref(getActivity(), "setting", 
				"ADDSLEEP_AWAKETIME_MIN", 2);
		

		
		// A stored -1 is replaced by a default, giving bedtime yesterday 22:30 and wake time today
		// 07:30.
		if (loc_bedtime_day_item == -1) {
			loc_bedtime_day_item = 0;
		}
		if (loc_bedtime_hour_item == -1) {
			loc_bedtime_hour_item = 22;
		}
		if (loc_bedtime_min_item == -1) {
			loc_bedtime_min_item = 30;
		}
		
		if (loc_awaketime_day_item == -1) {
			loc_awaketime_day_item = 1;
		}
		if (loc_awakwtime_hour_item == -1) {
			loc_awakwtime_hour_item = 7;
		}
		if (loc_awaketime_min_item == -1) {
			loc_awaketime_min_item = 30;
		}
	}

	/**
	 * Fills the six labels from the loaded indexes, e.g. hour 7 and minute 30 show as "07" and
	 * "30".
	 */
	public void init() {
		tv_title.setText(getString(R.string.sleep_add_title));
		tv_title.setTextSize(14);
		
		//就寝时间
		setDayTextViewVal(text_bedtime_day, loc_bedtime_day_item);
		text_bedtime_hour.setText(parseTime(loc_bedtime_hour_item));
		text_bedtime_min.setText(parseTime(loc_bedtime_min_item));
		
		//起床时间
		setDayTextViewVal(text_awakwtime_day, loc_awaketime_day_item);
		text_awakwtime_hour.setText(parseTime(loc_awakwtime_hour_item));
		text_awakwtime_min.setText(parseTime(loc_awaketime_min_item));
		

	}

	/**
	 * All four views share one listener class that branches on the clicked view id.
	 */
	public void setListeners() {
		btn_left.setOnClickListener(new ClickListener());
		tv_right.setOnClickListener(new ClickListener());
		
		layout_bedtime.setOnClickListener(new ClickListener());
		
		layout_awaketime.setOnClickListener(new ClickListener());
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

	}
	
	/**
	 * 检查就寝时间和起床时间是否相差10分钟以上
	 * @return
	 */
	public boolean checkData (){
		
		// Builds both times as "yyyy-MM-dd HH:mm" text using today's or yesterday's date, then
		// parses them in the default time zone.
		boolean isNormal = true;
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String mCurDay = mSimpleDateFormat.format(calendar.getTime());
		calendar.add(Calendar.DATE, -1);    
		String mPreDay = mSimpleDateFormat.format(calendar.getTime());
		String bedtimeStr="";
		String awaketimeStr="";
		
		// Only day index 0 means yesterday; any other value is taken as today.
		if (loc_bedtime_day_item == 0){
			//前一天
			bedtimeStr = mPreDay + " "+parseTime(loc_bedtime_hour_item)+":"+parseTime(loc_bedtime_min_item);
		}else {
			//当天
			bedtimeStr = mCurDay + " "+parseTime(loc_bedtime_hour_item)+":"+parseTime(loc_bedtime_min_item);
		}
		
		if (loc_awaketime_day_item == 0){
			//前一天
			awaketimeStr  = mPreDay + " "+parseTime(loc_awakwtime_hour_item)+":"+parseTime(loc_awaketime_min_item);
		}else {
			//当天
			awaketimeStr = mCurDay + " "+parseTime(loc_awakwtime_hour_item)+":"+parseTime(loc_awaketime_min_item);
		}
		
		System.out.println("bedtimeStr:"+bedtimeStr);
		System.out.println("awaketimeStr:"+awaketimeStr);
		
		try {
			SimpleDateFormat sdf  = new  SimpleDateFormat( "yyyy-MM-dd HH:mm");
		         Date dt1 = sdf.parse(bedtimeStr);
		         Date dt2 = sdf.parse(awaketimeStr);
		         
		       //时区
					TimeZone tz = TimeZone.getDefault();
					int offset = tz.getRawOffset();
					
					Log.i(TAG, "------------offset:"+offset+"/h:"+offset/1000/3600);
					
		         // Adding the zone's offset at each picked time makes the millis read as the picked
		         // wall-clock time taken as UTC. In UTC+8, 22:30 local becomes the epoch value of
		         // 22:30 UTC.
		         bedtimelong = dt1.getTime() + tz.getOffset(dt1.getTime());
		         awaketimelong = dt2.getTime() + tz.getOffset(dt2.getTime());
		         
		         // Example: bed yesterday 22:30 and wake today 07:30 gives 540 minutes and passes.
		         // Bed today 22:30 and wake today 22:35 gives 5 minutes and fails, as does any
		         // wake time earlier than bedtime.
		         if (awaketimelong - bedtimelong < 10*60*1000){
		        	 isNormal = false;
		        	 
		        	 Log.e(TAG, "睡眠时间不足10分钟，实际为"+((awaketimelong - bedtimelong)/1000/60));
		         }
		} catch (ParseException e) {
			isNormal = false;
			e.printStackTrace();
		}
		
		return isNormal;
	}
	
	/**
	 * Pads 0 to 9 with a leading zero, so 7 becomes "07". Values of 10 and up, and negatives, are
	 * returned as plain digits.
	 */
	public String parseTime(int val) {
		String strTime = "";
		if (val>=0 && val<10) {
			strTime = "0" + val;
		} else {
			strTime = val + "";
		}
		return strTime;
	}

	/**
	 * Index 0 shows the yesterday text and 1 the today text; any other value leaves the label
	 * unchanged. The parameter type here is the day index, not the field.
	 */
	public void setDayTextViewVal(TextView tv, int type) {
		if (type == 0) {
			tv.setText(getString(R.string.Yesterday));
		} else if (type == 1) {
			tv.setText(getString(R.string.today1));
		}
	}
	
	/**
	 * Shared by the four clickable views; the popup's own Cancel and Save buttons get separate
	 * anonymous listeners.
	 */
	class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Opens the main screen with an empty dateType extra and finishes the host activity,
			// sliding the new screen up from the bottom.
			case R.id.btn_left:
				//点击后，返回到主界面
				Intent mIntent1 = new Intent(getActivity(), MainActivity.class);
				Bundle mBundle1 = new Bundle();
				mBundle1.putString("dateType", "");
				mIntent1.putExtras(mBundle1);
				getActivity().startActivity(mIntent1);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
				break;
				
			// checkData has to pass first: it rejects short or reversed spans and sets the millis
			// that the upload body is built from.
			case R.id.tv_right:
				//保存就寝和起床时间
				if (!checkData()) {
					Toast.makeText(getActivity(), R.string.sleep_time_err, Toast.LENGTH_SHORT).show();
					return;
				}
				
				saveCloudSleepData();
				
				break;

				
			
			case R.id.layout_bedtime:
				//就寝时间
				System.out.println("onclick layout_bedtime");
				 // Any open popup is dismissed and dropped, so the new one starts from the current
				 // bedtime indexes.
				 type = "0";
				if (wheelWindow != null) {
					wheelWindow.dismiss();
					wheelWindow = null;
				}
				
				if (wheelWindow == null) {
					wheelWindow = new SleepTimeWheelPopupWindow(getActivity(), 6, loc_bedtime_day_item,loc_bedtime_hour_item,loc_bedtime_min_item,
						scrollListener, new View.OnClickListener() {
							public void onClick(View v) {
								switch (v.getId()) {
								// Scrolling already changed the indexes, so Cancel reloads all six
								// from the preferences to undo it.
								case R.id.WheelCancel:
									wheelWindow.dismiss();
									getlocVal();
									break;
								// Save copies the scrolled bedtime indexes into the labels and
								// stores them, so the next getlocVal returns them.
								case R.id.WheelSave:
									//24小时时间
									setDayTextViewVal(text_bedtime_day, loc_bedtime_day_item);
									ConfigHelper.setSharePref(getActivity(), "setting", 
											"ADDSLEEP_BEDTIME_DAY", loc_bedtime_day_item);
									
									String strTime = parseTime(loc_bedtime_hour_item);
									text_bedtime_hour.setText(strTime);
									ConfigHelper.setSharePref(getActivity(), "setting", 
											"ADDSLEEP_BEDTIME_HOUR", loc_bedtime_hour_item);

									String minTime = parseTime(loc_bedtime_min_item);
									text_bedtime_min.setText(minTime);
									ConfigHelper.setSharePref(getActivity(), "setting", 
											"ADDSLEEP_BEDTIME_MIN", loc_bedtime_min_item);
									
									wheelWindow.dismiss();
									break;
								}
							}
						});
				}
				wheelWindow.showAtLocation((View) getActivity().findViewById(R.id.main),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

				break;
				
			case R.id.layout_awaketime:
				//起床时间wheel
				System.out.println("onclick layout_awaketime");
				// Switches the shared scroll listener to the wake-time fields before this popup
				// opens.
				type="1";
				if (wheelWindow != null) {
					wheelWindow.dismiss();
					wheelWindow = null;
				}
				
				if (wheelWindow == null) {
					wheelWindow = new SleepTimeWheelPopupWindow(getActivity(), 6, loc_awaketime_day_item,loc_awakwtime_hour_item,loc_awaketime_min_item,
						scrollListener, new View.OnClickListener() {
							public void onClick(View v) {
								switch (v.getId()) {
								// As with the bedtime popup, Cancel restores every index, bedtime
								// ones included, from the preferences.
								case R.id.WheelCancel:
									wheelWindow.dismiss();
									getlocVal();
									break;
								// Save writes the wake-time indexes to the labels and to the
								// preferences under the AWAKETIME keys.
								case R.id.WheelSave:
									//24小时时间
									setDayTextViewVal(text_awakwtime_day, loc_awaketime_day_item);
									ConfigHelper.setSharePref(getActivity(), "setting", 
											"ADDSLEEP_AWAKETIME_DAY", loc_awaketime_day_item);
									
									String strTime = parseTime(loc_awakwtime_hour_item);
									text_awakwtime_hour.setText(strTime);
									ConfigHelper.setSharePref(getActivity(), "setting", 
											"ADDSLEEP_AWAKETIME_HOUR", loc_awakwtime_hour_item);

									String awakeMinTime = parseTime(loc_awaketime_min_item);
									text_awakwtime_min.setText(awakeMinTime);
									ConfigHelper.setSharePref(getActivity(), "setting", 
											"ADDSLEEP_AWAKETIME_MIN", loc_awaketime_min_item);
									
									wheelWindow.dismiss();
									break;
								}
							}
						});
				}
				wheelWindow.showAtLocation((View) getActivity().findViewById(R.id.main),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

				break;
			default:
				break;
			}
		}

	}

	/**
	 * Scrolling writes straight into the loc fields of the picker chosen by type. Wheel id 1 is
	 * the day, 2 the hour and 3 the minute. Cancel reloads these fields from the stored prefs,
	 * so they match the labels again.
	 */
	OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {			
		}

		public void onScrollingFinished(WheelView wheel) {
			
			System.out.println("==========================type:"+type+"|getid:"+wheel.getId());
			
			// Wheel ids other than 1 to 3, or a type other than "0" or "1", change nothing.
			if ("0".equals(type)) {
				if (wheel.getId() == 1) {
					loc_bedtime_day_item = wheel.getCurrentItem();
					Log.e(TAG, "----------------aaa:"+loc_bedtime_day_item);
				} else if (wheel.getId() == 2) {
					loc_bedtime_hour_item = wheel.getCurrentItem();
				} else if (wheel.getId() == 3) {
					loc_bedtime_min_item = wheel.getCurrentItem();
				}
			}else if ("1".equals(type)) {
				if (wheel.getId() == 1) {
					loc_awaketime_day_item = wheel.getCurrentItem();
				} else if (wheel.getId() == 2) {
					loc_awakwtime_hour_item = wheel.getCurrentItem();
				} else if (wheel.getId() == 3) {
					loc_awaketime_min_item = wheel.getCurrentItem();
					Log.e(TAG, "----------------bbb:"+loc_awaketime_day_item);
				}
			}
			
		}
	};
	
	
	/**
	 * 处理上传结果并提示
	 */
	private Handler mHandler = new Handler() {
		// Built with the fragment on the main thread, so upload results are shown there. Every
		// code except 0 shows the same failure text, and nothing is shown once the host activity
		// is gone.
		@Override
		public void handleMessage(Message msg) {
			// The upload thread may finish after the fragment has detached; without a host there
			// is no context for a toast.
			if (getActivity() == null) {
				return;
			}
			
			switch (msg.what) {
				case 0:
					Log.d(TAG, (String)msg.obj);
					Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Log.d(TAG, (String)msg.obj);
					Toast.makeText(getActivity(), R.string.setting_failed, Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Log.d(TAG, (String)msg.obj);
					Toast.makeText(getActivity(), R.string.setting_failed, Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Log.d(TAG, (String)msg.obj);
					Toast.makeText(getActivity(), R.string.setting_failed, Toast.LENGTH_SHORT).show();
					break;
				case 4:
					Log.d(TAG, (String)msg.obj);
					Toast.makeText(getActivity(), R.string.setting_failed, Toast.LENGTH_SHORT).show();
					break;
				case -1:
					Log.d(TAG, (String)msg.obj);
					Toast.makeText(getActivity(), R.string.setting_failed, Toast.LENGTH_SHORT).show();
					break;
				case -2:
					Log.d(TAG, (String)msg.obj);
					Toast.makeText(getActivity(), R.string.setting_failed, Toast.LENGTH_SHORT).show();
					break;
				case -3:
					Log.d(TAG, (String)msg.obj);
					Toast.makeText(getActivity(), R.string.setting_failed, Toast.LENGTH_SHORT).show();
					break;
				case -4:
					Log.d(TAG, (String)msg.obj);
					// This code also skips the toast while the host activity is finishing.
					if (getActivity() != null && !getActivity().isFinishing()) {
						Toast.makeText(getActivity(), R.string.setting_failed, Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * 上传睡眠数据到云端
	 */
	public void saveCloudSleepData() {
		
		// The details list is fixed except for the two times: four entries within the first six
		// minutes after bedtime and one at wake time.
		StringBuilder sb = new StringBuilder("");
		sb.append("{\"startTime\":"+bedtimelong+",\"status\":16},");
		sb.append("{\"startTime\":"+bedtimelong+",\"status\":3},");
		sb.append("{\"startTime\":"+(bedtimelong+180*1000)+",\"status\":1},");
		sb.append("{\"startTime\":"+(bedtimelong+360*1000)+",\"status\":0},");
		sb.append("{\"startTime\":"+awaketimelong+",\"status\":17}");

		long intDeepSleep = (awaketimelong-bedtimelong-(6*60*1000))/1000 ;
		int intDeepH = (int) intDeepSleep/3600;
		int intDeepM = (int) intDeepSleep/60%60;
		
		// The user id comes from the common preferences. The local type below is the bound device
		// type and hides the picker type field.
		String userId = (String) ConfigHelper.getCommonSharePref(PublicData.appContext2,
				"setting", "CURRENT_USERID_ITEM", 1);
		String type = PublicData.mBindDeviceType;
		
		//处理睡眠跨越00:00:00的情况，与手机时间设置相关
		String sleepDate = " ";
		if (CommonUtil.isPreSetTimeCrossDay(PublicData.appContext2)) {
			boolean isCrossAday = false;
			// The span counts as crossing a day when TimesrUtils.getUnixDate gives a later value
			// for the wake time than for bedtime.
			if (TimesrUtils.getUnixDate(awaketimelong/1000) - TimesrUtils.getUnixDate(bedtimelong/1000) > 0) {
				isCrossAday = true;
			} else {
				isCrossAday = false;
			}
			
			if (isCrossAday) {
				sleepDate = "\"sleepDate\":"+(awaketimelong)+",";
			} else {
				boolean isInPreSet = false;
				// Without a day change, the record is dated one day after the wake time only when
				// CommonUtil places the span in the preset window; otherwise it is dated at the
				// wake time.
				isInPreSet = CommonUtil.isSleepTimeInPreSet(PublicData.appContext2, TimesrUtils.getUnixMins(bedtimelong/1000), 
						TimesrUtils.getUnixMins(awaketimelong/1000));
				if (!isInPreSet) {
					//如果睡眠时间，没有跨天，且不在PreSet时间内
					sleepDate = "\"sleepDate\":"+(awaketimelong)+",";
				} else {
					//如果睡眠时间，没有跨天，但是却在PreSet时间内
					sleepDate = "\"sleepDate\":"+(awaketimelong+24*60*60*1000)+",";
				}
			}
		}
		
		Log.d(TAG, "SleepDate is :"+sleepDate);
		
		reqUrl = StringUtil.getUploadSleepDataStr(getActivity());
		// Durations are in minutes, except that sleep and light durations are fixed at 3. For
		// 22:30 to 07:30, totalDuration is 540 and deepDuration is 534, which leaves out the six
		// minutes before the status 0 entry.
		reqParams = "{\"personId\":\""+userId+"\",\"deviceType\":\""+type+"\",\"startTime\":"+
				bedtimelong+",\"endTime\":"+awaketimelong+",\"quality\":99,"+
				"\"sleepDuration\":"+(3)+","+
				"\"awakeDuration\":"+(0)+"," +
				"\"lightDuration\":"+(3)+"," +
				""+sleepDate+
				"\"deepDuration\":"+ ((awaketimelong-bedtimelong- 6*60*1000)/1000/60)+"," +
				"\"totalDuration\":"+(awaketimelong-bedtimelong)/1000/60+","+
				"\"awakeCount\":"+(0)+"," +
				"\"dataType\":"+(1)+","+
				"\"details\":["+sb.toString()+"]}";

		//启动线程上传
		Thread mThread = new Thread(mRunnable); // 创建线程对象
		mThread.start(); // 启动线程

		Log.d(TAG, "regParams :"+reqParams);
	}
	
	/**
	 * 线程
	 */
	Runnable mRunnable = new Runnable() {
		public void run() {
			Log.d(TAG, "---mRunnable---");
			
			Log.d(TAG, ">>云端请求地址："+reqUrl);
			Log.d(TAG, ">>云端请求参数："+reqParams);
			
			// Posts the JSON, takes the response body from the HttpUtil field, and lets
			// HttpResDataService reduce status and body to one result code.
			HttpUtil mHttpUtil = new HttpUtil(getActivity());
			int respondStatus = -1;
			String result = "";
			respondStatus = mHttpUtil.httpPostWithJSON(reqUrl, reqParams);
			result = mHttpUtil.httpResponseResult;

			HttpResDataService mHttpResDataService = new HttpResDataService(getActivity());
			int commonParseRes = mHttpResDataService.commonParse(respondStatus, result, "");
	        Log.i(TAG, "------------->>>:"+commonParseRes);
	        
	        // Each listed code goes to mHandler with the same value as what, so the toast appears
	        // on the main thread. Codes not listed send nothing and show nothing.
	        switch (commonParseRes) {
				case 0://operation success
					mHandler.obtainMessage(0, "operation success!").sendToTarget();
					break;
				case 1:
					// The message sent on is always the server result code in the form
					// "[code]ERROR!".
					String errcode = mHttpResDataService.getResultCode();
					String msg = "";
					if ("".equals(msg)) {
						msg = "["+errcode+"]ERROR!";
					}
					
					Log.e(TAG, "msg=>>"+msg);

					mHandler.obtainMessage(1, msg).sendToTarget();
					break;
				case -1://SERVER IS NOT RESPOND
					mHandler.obtainMessage(-1, "SERVER IS NOT RESPOND!").sendToTarget();
					break;
				case 2://Error Respond Info
					mHandler.obtainMessage(2, "ERROR RESPOND INFO!").sendToTarget();
					break;
				case 3://JSONException
					mHandler.obtainMessage(3, "JSONException!").sendToTarget();
					break;
				case -2://org.apache.http.client.ClientProtocolException
					mHandler.obtainMessage(-2, "ClientProtocolException!").sendToTarget();
					break;
				case -3://ParseException
					mHandler.obtainMessage(-3, "ParseException!").sendToTarget();
					break;
				case -4://java.io.IOException
					mHandler.obtainMessage(-4, "IOException!").sendToTarget();
					break;
				default:
					break;
			}
		}
	};
}
