/*
 * Main tabbed screen of the app. On creation it copies the bound device name and type and the
 * language setup into shared static state, registers itself in AppManager's activity stack and
 * restarts the push service. It then builds a four-slot fragment list: slot 0 is chosen from the
 * "dateType" intent extra and slots 1 to 3 are fixed, and it hands the list to FragmentTabAdapter
 * together with the radio group. Moving to another sub-page or back to the overview is done by
 * starting this activity again with a new "dateType" and finishing the current one. The set*Color
 * helpers highlight the active tab, so the four tab buttons must be looked up before any of them
 * is called. The screen also passes every touch event to the registered listeners and asks for a
 * second back press within a second before it exits.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.DownloadUntils;
import apps.utils.Logger;
import apps.utils.PublicData;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.application.AppManager;
import cn.talrolor.zefit2.mykronoz.service.MyPushMsgService;
import cn.talrolor.zefit2.mykronoz.service.SynBlueToothDataService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity {

    private static final String TAG = "MainActivity";

    private RadioGroup rgs;
    /**
     * Order matters: the adapter reports the position in this list as the index in the tab
     * callback. Slot 0 holds whatever page the "dateType" branch picked, and slots 1, 2 and 3 hold
     * goals, reminders and settings. For the goal, reminder and settings keys the same kind of
     * page is therefore created twice, once at slot 0 and once at its fixed slot.
     */
    public List<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Each of these references is filled at the end of onCreate, either by a fresh instantiate
     * call or, when state is being restored, by a lookup under the class name in the saved bundle;
     * in that second case a missing entry leaves it null.
     */
    private TabSportsNewActivity tabSportsNewActivity;
    private TabRemindsActivity tabRemindsActivity;
    private TabSettingActivity tabSettingActivity;
    private TabGoalsActivity tabGoalsActivity;
    private TabSportsNewStepDayActivity tabSportsNewStepDayActivity;
    private TabSportsNewStepWeekActivity tabSportsNewStepWeekActivity;
    private TabSportsNewStepMonthActivity tabSportsNewStepMonthActivity;
    private TabSportsNewDistanceDayActivity tabSportsNewDistanceDayActivity;
    private TabSportsNewDistanceWeekActivity tabSportsNewDistanceWeekActivity;
    private TabSportsNewDistanceMonthActivity tabSportsNewDistanceMonthActivity;
    private TabSportsNewCaloriesDayActivity tabSportsNewCaloriesDayActivity;
    private TabSportsNewCaloriesWeekActivity tabSportsNewCaloriesWeekActivity;
    private TabSportsNewCaloriesMonthActivity tabSportsNewCaloriesMonthActivity;
    private TabSportsNewSleepDayActivity tabSportsNewSleepDayActivity;
    private TabSportsNewSleepDayDetailActivity tabSportsNewSleepDayDetailActivity;
    private TabSportsNewSleepWeekActivity tabSportsNewSleepWeekActivity;
    private TabSportsNewSleepMonthActivity tabSportsNewSleepMonthActivity;

    //二次需要点击确认退出
    private int keyBackClickCount = 0;

    /**
     * Sets the resource configuration's locale to French and pushes it back through
     * updateConfiguration, so strings loaded after the call resolve against French resources.
     */
    private void setFranceTest() {
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        conf.locale =  Locale.FRENCH;
        res.updateConfiguration(conf, dm);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the add in onCreate so that a destroyed instance does not stay in the shared
        // stack that finishAllActivity walks when the app exits.
        if (AppManager.activityStack.contains(this)) {
            AppManager.activityStack.remove(this);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DownloadUntils.sycnL38ASoftwareVersion(getApplicationContext());
        Log.d(TAG, "是否需要升级："+DownloadUntils.mIsNeedUpdate(getApplicationContext()));

         // The trailing 1 is passed to ConfigHelper unchanged, and the result is cast to String,
         // so whatever is stored under these keys must be a string or null.
         PublicData.mBindDeviceName = (String)ConfigHelper.getSharePref(this, "setting", "DEVICE_NAME", 1);
         PublicData.mBindDeviceType = (String)ConfigHelper.getSharePref(this, "setting", "DEVICE_TYPE", 1);

        PublicData.setCurrentLang(MainActivity.this);

        PublicData.InitDragListData(getApplicationContext());
        PublicData.getCurSystemLang(MainActivity.this);

        // Clears the service's static flag every time this screen is created, including each
        // relaunch done by tab 0 and by the return button.
        SynBlueToothDataService.isInAutoSynMode = false;


        // The contains check keeps a single entry for this instance, even though every relaunch
        // pushes a new instance onto the stack.
        if (!AppManager.activityStack.contains(this)) {
            AppManager.activityStack.add(this);
        }

        //启动消息推送
        Intent intent = new Intent(this, MyPushMsgService.class);
        // Stopping before starting forces the service to restart, rather than leaving an already
        // running instance untouched.
        this.stopService(intent);
        this.startService(intent);

        CommonUtil.updateGobalcontext(this);

        PublicData.SAVE_IMG_PATH = getFilesDir().toString();

        // The layout must be set before the findViewById calls below. The color helpers used in
        // the "dateType" branch dereference the tab buttons, so those lookups also have to come
        // before that branch.
        setContentView(R.layout.main_view);

        tab_rb_a = (RadioButton)findViewById(R.id.tab_rb_a);
        tab_rb_b = (RadioButton)findViewById(R.id.tab_rb_b);
        tab_rb_c = (RadioButton)findViewById(R.id.tab_rb_c);
        tab_rb_d = (RadioButton)findViewById(R.id.tab_rb_d);

        // getExtras returns null when the intent carries no extras, for example on a launch
        // without the bundle; the null check further down covers that case.
        Bundle bundle = getIntent().getExtras();

        // Collects the character length of the longest of the four tab labels, so that one shared
        // text size can be chosen for all of them.
        int maxlen=0;
        if(tab_rb_a.getText().length()>maxlen){
            maxlen = tab_rb_a.getText().length();
        }
        if(tab_rb_b.getText().length()>maxlen){
            maxlen = tab_rb_b.getText().length();
        }
        if(tab_rb_c.getText().length()>maxlen){
            maxlen = tab_rb_c.getText().length();
        }
        if(tab_rb_d.getText().length()>maxlen){
            maxlen = tab_rb_d.getText().length();
        }

        // Longer labels get smaller text. Worked example: if the longest label has 11 characters,
        // it fails the >14 and >12 tests and passes >9, so all four buttons get size 13. A length
        // of exactly 9 or less gets size 15.
        if(maxlen>14){
            tab_rb_a.setTextSize(8);
            tab_rb_b.setTextSize(8);
            tab_rb_c.setTextSize(8);
            tab_rb_d.setTextSize(8);
        }else if(maxlen>12){
            tab_rb_a.setTextSize(10);
            tab_rb_b.setTextSize(10);
            tab_rb_c.setTextSize(10);
            tab_rb_d.setTextSize(10);
        }else if(maxlen>9){
            tab_rb_a.setTextSize(13);
            tab_rb_b.setTextSize(13);
            tab_rb_c.setTextSize(13);
            tab_rb_d.setTextSize(13);
        }else{
            tab_rb_a.setTextSize(15);
            tab_rb_b.setTextSize(15);
            tab_rb_c.setTextSize(15);
            tab_rb_d.setTextSize(15);
        }

        // getString yields null if the bundle lacks the key. Every comparison below calls equals
        // on the literal, so a null or empty value simply falls through to the default overview
        // page.
        String dateType = "";
        if(bundle != null){
            dateType = bundle.getString("dateType");
        }
        Log.d(TAG, "=====dateType:"+dateType);

        // Each sport code places the matching detail page in slot 0 and highlights the first tab.
        // None of these branches calls setChecked, so the radio group keeps the checked state from
        // the layout.
        if("0001".equals(dateType)){
            //心率
            setSportColor();
            fragments.add(new TabSportsNewHeartRateActivity());
        }else if("1101".equals(dateType)){
            //步数-天
            setSportColor();
            fragments.add(new TabSportsNewStepDayActivity());
        }else if("1102".equals(dateType)){
            //步数-周
            setSportColor();
            fragments.add(new TabSportsNewStepWeekActivity());
        }else if("1103".equals(dateType)){
            //步数-月
            setSportColor();
            fragments.add(new TabSportsNewStepMonthActivity());
        }else if("2201".equals(dateType)){
            //距离-天
            setSportColor();
            fragments.add(new TabSportsNewDistanceDayActivity());
        }else if("2202".equals(dateType)){
            //距离-周
            setSportColor();
            fragments.add(new TabSportsNewDistanceWeekActivity());
        }else if("2203".equals(dateType)){
            //距离-月
            setSportColor();
            fragments.add(new TabSportsNewDistanceMonthActivity());
        }else if("3301".equals(dateType)){
            //卡路里-天
            setSportColor();
            fragments.add(new TabSportsNewCaloriesDayActivity());
        }else if("3302".equals(dateType)){
            //卡路里-周
            setSportColor();
            fragments.add(new TabSportsNewCaloriesWeekActivity());
        }else if("3303".equals(dateType)){
            //卡路里-月
            setSportColor();
            fragments.add(new TabSportsNewCaloriesMonthActivity());
        }else if("4401".equals(dateType)){
            //睡眠-天
            setSportColor();
            fragments.add(new TabSportsNewSleepDayActivity());
        }else if("440101".equals(dateType)){
            //睡眠-天-历史记录详情
            setSportColor();
            fragments.add(new TabSportsNewSleepDayDetailActivity());
        }else if("4402".equals(dateType)){
            //睡眠-周
            setSportColor();
            fragments.add(new TabSportsNewSleepWeekActivity());
        }else if("4403".equals(dateType)){
            //睡眠-月
            setSportColor();
            fragments.add(new TabSportsNewSleepMonthActivity());
        }else if("4404".equals(dateType)){
            //手动增加睡眠
            setSportColor();
            fragments.add(new AddSleepActivity());
        }else if("settings_item_key".equals(dateType)){
            //设置
            fragments.add(new TabSettingActivity());
            // The check happens before the extra listener is attached below, so it cannot trigger
            // that callback. This is why the highlight color is set by hand right after it.
            tab_rb_c.setChecked(true);
            setSettingColor();
        }else if("settings_my_profile_item_key".equals(dateType)){
            //个人信息
            fragments.add(new BaseSettingActivity());
            tab_rb_c.setChecked(true);
            setSettingColor();
        }else if("settings_advanced_settings_item_key".equals(dateType)){
            //高级设置
            fragments.add(new AdvancedActivity());
            tab_rb_c.setChecked(true);
            setSettingColor();
        }else if("settings_notifi_item_key".equals(dateType)){
            //消息提醒
            fragments.add(new NotificationActivity());
            tab_rb_c.setChecked(true);
            setSettingColor();
        }else if("settings_heart_rate_item_key".equals(dateType)){
            //心率设置
            fragments.add(new SetHeartRateActivity());
            tab_rb_c.setChecked(true);
            setSettingColor();
        }else if("settings_help_item_key".equals(dateType)){
            //帮助
            fragments.add(new HelpActivity());
            tab_rb_c.setChecked(true);
            setSettingColor();
        }else if("settings_about_us_item_key".equals(dateType)){
            //关于我们
            fragments.add(new AboutAppActivity());
            tab_rb_c.setChecked(true);
            setSettingColor();
        }else if("remind_item_key".equals(dateType)){
            //提醒
            fragments.add(new TabRemindsActivity());
            tab_rb_b.setChecked(true);
            setReminderColor();
        }else if("goal_item_key".equals(dateType)){
            //目标
            fragments.add(new TabGoalsActivity());
            tab_rb_d.setChecked(true);
            setGoalColor();
        }else if("settings_update_item_key".equals(dateType)){
            fragments.add(new UpdateFirmwareExActivity());
            tab_rb_c.setChecked(true);
            setSettingColor();
        }else{
            // Reached for an empty, missing or unknown "dateType". The tab 0 handler and the plain
            // app launch both end up here.
            fragments.add(new TabSportsNewActivity());
            setSportColor();
        }

        fragments.add(new TabGoalsActivity());
        fragments.add(new TabRemindsActivity());
        fragments.add(new TabSettingActivity());

        rgs = (RadioGroup) findViewById(R.id.tabs_rg);

        // The adapter shows the fragments inside R.id.tab_content and switches between them when
        // the radio group changes. The extra listener is called after each switch with the index
        // of the list slot.
        FragmentTabAdapter tabAdapter = new FragmentTabAdapter(this, fragments,R.id.tab_content, rgs);
        tabAdapter.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener(){

            @Override
            public void OnRgsExtraCheckedChanged(RadioGroup radioGroup,
                                                 int checkedId, int index) {
                Logger.i(TAG, "Extra---- " +
                        index + " checked!!! ");

                // Tab 0 does not keep the current slot 0 page. Instead it relaunches the activity
                // with an empty "dateType", which takes the default branch and puts the overview
                // back in slot 0. The other indices only update the highlight colors.
                if(index == 0){
                    Logger.i(TAG, ">>重新进入");
                    setSportColor();
                    Intent mIntent = new Intent(MainActivity.this,MainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("dateType", "");
                    mIntent.putExtras(bundle);
                    startActivity(mIntent);
                    // finish comes right after startActivity so that the old instance leaves the
                    // back stack. The transition override is called after finish so that it
                    // replaces the default animation for this switch.
                    finish();
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                }else if(index == 1){
                    setGoalColor();
                }else if(index == 2){
                    setReminderColor();
                }else if(index == 3){
                    setSettingColor();
                }

            }

        });

        // A null bundle means a fresh start, so new fragment objects are built. Otherwise the
        // fragments are looked up in the saved state under their class names, which are the same
        // keys used on the fresh path.
        if (savedInstanceState == null) {
            Log.d(TAG, "<<==MainActivity--savedInstanceState is null");

            tabSportsNewActivity = (TabSportsNewActivity)TabSportsNewActivity.instantiate(this, TabSportsNewActivity.class.getName());
            tabGoalsActivity = (TabGoalsActivity)TabGoalsActivity.instantiate(this, TabGoalsActivity.class.getName());
            tabRemindsActivity = (TabRemindsActivity)TabRemindsActivity.instantiate(this, TabRemindsActivity.class.getName());
            tabSettingActivity = (TabSettingActivity)TabSettingActivity.instantiate(this, TabSettingActivity.class.getName());

            tabSportsNewStepDayActivity = (TabSportsNewStepDayActivity)TabSportsNewStepDayActivity.instantiate(this, TabSportsNewStepDayActivity.class.getName());
            tabSportsNewStepWeekActivity = (TabSportsNewStepWeekActivity)TabSportsNewStepWeekActivity.instantiate(this, TabSportsNewStepWeekActivity.class.getName());
            tabSportsNewStepMonthActivity = (TabSportsNewStepMonthActivity)TabSportsNewStepMonthActivity.instantiate(this, TabSportsNewStepMonthActivity.class.getName());

            tabSportsNewDistanceDayActivity = (TabSportsNewDistanceDayActivity)TabSportsNewDistanceDayActivity.instantiate(this, TabSportsNewDistanceDayActivity.class.getName());
            tabSportsNewDistanceWeekActivity = (TabSportsNewDistanceWeekActivity)TabSportsNewDistanceWeekActivity.instantiate(this, TabSportsNewDistanceWeekActivity.class.getName());
            tabSportsNewDistanceMonthActivity = (TabSportsNewDistanceMonthActivity)TabSportsNewDistanceMonthActivity.instantiate(this, TabSportsNewDistanceMonthActivity.class.getName());

            tabSportsNewCaloriesDayActivity = (TabSportsNewCaloriesDayActivity)TabSportsNewCaloriesDayActivity.instantiate(this, TabSportsNewCaloriesDayActivity.class.getName());
            tabSportsNewCaloriesWeekActivity = (TabSportsNewCaloriesWeekActivity)TabSportsNewCaloriesWeekActivity.instantiate(this, TabSportsNewCaloriesWeekActivity.class.getName());
            tabSportsNewCaloriesMonthActivity = (TabSportsNewCaloriesMonthActivity)TabSportsNewCaloriesMonthActivity.instantiate(this, TabSportsNewCaloriesMonthActivity.class.getName());

            tabSportsNewSleepDayActivity = (TabSportsNewSleepDayActivity)TabSportsNewSleepDayActivity.instantiate(this, TabSportsNewSleepDayActivity.class.getName());
            tabSportsNewSleepDayDetailActivity = (TabSportsNewSleepDayDetailActivity)TabSportsNewSleepDayDetailActivity.instantiate(this, TabSportsNewSleepDayDetailActivity.class.getName());
            tabSportsNewSleepWeekActivity = (TabSportsNewSleepWeekActivity)TabSportsNewSleepWeekActivity.instantiate(this, TabSportsNewSleepWeekActivity.class.getName());
            tabSportsNewSleepMonthActivity = (TabSportsNewSleepMonthActivity)TabSportsNewSleepMonthActivity.instantiate(this, TabSportsNewSleepMonthActivity.class.getName());

        }else{
            Log.d(TAG, "<<==MainActivity--savedInstanceState is not null");

            tabSportsNewActivity = (TabSportsNewActivity) this.getSupportFragmentManager().getFragment(savedInstanceState, TabSportsNewActivity.class.getName());
            tabGoalsActivity = (TabGoalsActivity) this.getSupportFragmentManager().getFragment(savedInstanceState, TabGoalsActivity.class.getName());
            tabRemindsActivity = (TabRemindsActivity) this.getSupportFragmentManager().getFragment(savedInstanceState, TabRemindsActivity.class.getName());
            tabSettingActivity = (TabSettingActivity) this.getSupportFragmentManager().getFragment(savedInstanceState, TabSettingActivity.class.getName());

            tabSportsNewStepDayActivity = (TabSportsNewStepDayActivity) this.getSupportFragmentManager().getFragment(savedInstanceState, TabSportsNewStepDayActivity.class.getName());
            tabSportsNewStepWeekActivity = (TabSportsNewStepWeekActivity) this.getSupportFragmentManager().getFragment(savedInstanceState, TabSportsNewStepWeekActivity.class.getName());
            tabSportsNewStepMonthActivity = (TabSportsNewStepMonthActivity) this.getSupportFragmentManager().getFragment(savedInstanceState, TabSportsNewStepMonthActivity.class.getName());

            tabSportsNewDistanceDayActivity = (TabSportsNewDistanceDayActivity) this.getSupportFragmentManager().getFragment(savedInstanceState, TabSportsNewDistanceDayActivity.class.getName());
            tabSportsNewDistanceWeekActivity = (TabSportsNewDistanceWeekActivity) this.getSupportFragmentManager().getFragment(savedInstanceState, TabSportsNewDistanceWeekActivity.class.getName());
            tabSportsNewDistanceMonthActivity = (TabSportsNewDistanceMonthActivity) this.getSupportFragmentManager().getFragment(savedInstanceState, TabSportsNewDistanceMonthActivity.class.getName());

            tabSportsNewCaloriesDayActivity = (TabSportsNewCaloriesDayActivity) this.getSupportFragmentManager().getFragment(savedInstanceState, TabSportsNewCaloriesDayActivity.class.getName());
            tabSportsNewCaloriesWeekActivity = (TabSportsNewCaloriesWeekActivity) this.getSupportFragmentManager().getFragment(savedInstanceState, TabSportsNewCaloriesWeekActivity.class.getName());
            tabSportsNewCaloriesMonthActivity = (TabSportsNewCaloriesMonthActivity) this.getSupportFragmentManager().getFragment(savedInstanceState, TabSportsNewCaloriesMonthActivity.class.getName());

            tabSportsNewSleepDayActivity = (TabSportsNewSleepDayActivity) this.getSupportFragmentManager().getFragment(savedInstanceState, TabSportsNewSleepDayActivity.class.getName());
            tabSportsNewSleepDayDetailActivity = (TabSportsNewSleepDayDetailActivity) this.getSupportFragmentManager().getFragment(savedInstanceState, TabSportsNewSleepDayDetailActivity.class.getName());
            tabSportsNewSleepWeekActivity = (TabSportsNewSleepWeekActivity) this.getSupportFragmentManager().getFragment(savedInstanceState, TabSportsNewSleepWeekActivity.class.getName());
            tabSportsNewSleepMonthActivity = (TabSportsNewSleepMonthActivity) this.getSupportFragmentManager().getFragment(savedInstanceState, TabSportsNewSleepMonthActivity.class.getName());

        }
    }

    /**
     * Only logs and calls super. Nothing is put into the bundle here under the class-name keys
     * that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "<<==onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //连续点击计数清零
        keyBackClickCount = 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK){
            // The switch uses the value before the increment. The first press (0) shows a toast
            // and schedules a reset; a second press before the reset (1) exits; any later press
            // does nothing.
            switch (keyBackClickCount++) {
                case 0:
                    Toast.makeText(this, getResources().getString(R.string.press_again_exit), Toast.LENGTH_SHORT).show();
                    // After 1000 ms the timer thread sets the counter back to 0. So a second press
                    // counts only if it comes within one second of the first one, and each first
                    // press creates a new Timer.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            keyBackClickCount = 0;
                        }
                    }, 1000);
                    break;
                case 1:
                    // Finishes every activity in the shared stack before finishing this one, and
                    // System.exit then ends the process, so the break after it is never reached.
                    AppManager.getAppManager().finishAllActivity();

                    Log.d(TAG, " exec finish....");
                    finish();
                    System.exit(0);
                    break;
                default:
                    break;
            }
            // Returning true consumes every back press, including the first one, so the default
            // back handling never finishes the activity by itself.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Callback that a fragment implements to receive raw touch events from the host activity. The
     * fragment registers it through registerMyTouchListener and removes it through
     * unRegisterMyTouchListener.
     */
    public interface MyTouchListener {
        public void onTouchEvent(MotionEvent event);
    }

    // 保存MyTouchListener接口的列表
    private ArrayList<MyTouchListener> myTouchListeners = new ArrayList<MyTouchListener>();

    /**
     * 提供给Fragment通过getActivity()方法来注册自己的触摸事件的方法
     * @param listener
     */
    public void registerMyTouchListener(MyTouchListener listener) {
        // Nothing prevents duplicates: a listener added twice gets each event twice, and the list
        // keeps it until it is removed.
        myTouchListeners.add(listener);
    }

    /**
     * 提供给Fragment通过getActivity()方法来取消注册自己的触摸事件的方法
     * @param listener
     */
    public void unRegisterMyTouchListener(MyTouchListener listener) {
        // ArrayList.remove deletes only the first matching entry and does nothing if the listener
        // is not present.
        myTouchListeners.remove(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every listener sees the event before normal dispatch runs. The return value comes only
        // from super, so a listener cannot consume or block the event.
        for (MyTouchListener listener : myTouchListeners) {
            listener.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Package-private tab buttons found in onCreate. The color helpers highlight the active tab
     * through them: a = sport, b = reminder, c = settings, d = goal.
     */
    RadioButton tab_rb_a;
    RadioButton tab_rb_b;
    RadioButton tab_rb_c;
    RadioButton tab_rb_d;

    /**
     * Relaunches this activity with the settings key, so slot 0 becomes TabSettingActivity and the
     * settings button is checked. It uses the same finish and transition steps as the tab 0
     * handler.
     */
    public void btn_return_clicked(View view){
        Intent mIntent = new Intent(this,MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("dateType", "settings_item_key");
        mIntent.putExtras(bundle);
        startActivity(mIntent);
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    /**
     * Each of the four helpers gives exactly one button the top bar color from resources and sets
     * the other three to the same fixed color, so only one tab is ever highlighted after a call.
     */
    private void setSportColor(){
        tab_rb_a.setTextColor(getResources().getColor(R.color.top_bar_color));
        tab_rb_b.setTextColor(Color.parseColor("#A6A8AB"));
        tab_rb_c.setTextColor(Color.parseColor("#A6A8AB"));
        tab_rb_d.setTextColor(Color.parseColor("#A6A8AB"));
    }
    private void setGoalColor(){
        tab_rb_d.setTextColor(getResources().getColor(R.color.top_bar_color));
        tab_rb_a.setTextColor(Color.parseColor("#A6A8AB"));
        tab_rb_b.setTextColor(Color.parseColor("#A6A8AB"));
        tab_rb_c.setTextColor(Color.parseColor("#A6A8AB"));
    }
    private void setReminderColor(){
        tab_rb_b.setTextColor(getResources().getColor(R.color.top_bar_color));
        tab_rb_a.setTextColor(Color.parseColor("#A6A8AB"));
        tab_rb_c.setTextColor(Color.parseColor("#A6A8AB"));
        tab_rb_d.setTextColor(Color.parseColor("#A6A8AB"));
    }
    private void setSettingColor(){
        tab_rb_c.setTextColor(getResources().getColor(R.color.top_bar_color));
        tab_rb_a.setTextColor(Color.parseColor("#A6A8AB"));
        tab_rb_b.setTextColor(Color.parseColor("#A6A8AB"));
        tab_rb_d.setTextColor(Color.parseColor("#A6A8AB"));
    }
}
