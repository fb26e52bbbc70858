/*
 * Help screen shown as a fragment: it fills in the stored firmware version, the app version and
 * the device serial number, and sends each row tap to the right target (firmware update, PDF
 * guides, FAQ and terms pages, support email). A long press on the version row switches the
 * logging and exception-catch flags on or off together. onResume reloads the firmware text, so a
 * version stored while the screen was away shows on return. A pager adapter, a page listener and a
 * battery receiver share the title, dot and status-bar fields. Only the page listener and the
 * receiver write to them.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.DownloadUntils;
import apps.utils.Logger;
import apps.utils.StringUtil;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.application.GlobalApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 帮助页
 *
 */
public class HelpActivity extends Fragment {
    private static final String TAG = "HelpActivity";

    /**
     * Cached inflated layout; while it is non-null, onCreateView returns it and does not inflate
     * or bind again.
     */
    private View rootView;
    /**
     * Reused by the firmware row to hold the intent for the update screen.
     */
    private Intent mIntent;
    private Bundle bundle;

    private TextView top_title_time, top_title_battery,
                     tv_SN;
    private RelativeLayout settinglayout, layout_firmware,
                           download_layout, rl_question, rl_service, layout_contact_support ;
    private WebView webview;
    private ViewPager viewPager;
    private TextView tv_title, tv_hwver;
    // 底部小点图片
    private List<View> dots;
    /**
     * Index of the selected pager page, written by MyPageChangeListener.onPageSelected.
     */
    private int currentItem = 0;
    // 图片标题集合
    private String[] titles;
    // 图片资源id
    private int[] imageResId;
    // 图片集合

    private List<ImageView> imageViews;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation, view lookup and listener setup run only once per fragment instance, even when
        // the view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.help_view2, container, false);
            initView();
            setListeners();
        }
        return rootView;
    }

    private void setFirmwareText() {
        // Both parts come from the "setting" preferences, and the final argument chooses how the
        // value is read. If both are zero or below, the label is blank.
        int majorVer = (int) ConfigHelper.getSharePref(getActivity(), "setting", "CURRENT_VER_MAJOR_ITEM", 2);
        int minorVer = (int) ConfigHelper.getSharePref(getActivity(),"setting","CURRENT_VER_MINOR_ITEM",2);
        if (majorVer>0||minorVer>0){
            String minVer = String.valueOf(minorVer);
            // Only one digit of the minor number is shown. Example: major 1, minor 23 gives "23",
            // whose first character is kept, so the label reads "1.2". Minor 5 shows as "1.5".
            if(minVer.length()>=2&&minVer.substring(0,1).equals("0")){
                minVer = minVer.substring(1,2);
            }else{
                minVer = minVer.substring(0,1);
            }
            tv_hwver.setText(String.valueOf(majorVer)+"."+minVer);
        }else {
            tv_hwver.setText("");
        }
    }

    private void initView() {
        //title
        ((TextView)rootView.findViewById(R.id.title)).setText(R.string.help1);
        //top
        top_title_time = (TextView) rootView.findViewById(R.id.top_title_time);
        top_title_battery = (TextView) rootView.findViewById(R.id.top_title_battery);
        //sn
        tv_SN = (TextView) rootView.findViewById(R.id.tv_Deivice_SN);
        //layout
        settinglayout = (RelativeLayout) rootView.findViewById(R.id.settinglayout);
        layout_firmware = (RelativeLayout) rootView.findViewById(R.id.layout_firmware);
        download_layout = (RelativeLayout) rootView.findViewById(R.id.download_layout);
        rl_question = (RelativeLayout) rootView.findViewById(R.id.layout_frequently_asked_questions);
        rl_service = (RelativeLayout) rootView.findViewById(R.id.layout_terms_service);
        layout_contact_support = (RelativeLayout) rootView.findViewById(R.id.layout_contact_support);
        //设置硬件版本号
        tv_hwver = (TextView)rootView.findViewById(R.id.tv_help_hwver);
        // The value is read here for the first view and again in onResume.
        setFirmwareText();

        TextView textview_app_ver = (TextView) rootView.findViewById(R.id.zefit_version_title);
        // Fallback values, shown when the package lookup throws NameNotFoundException.
        String mAppVersion = "1.0";
        int code = 50;
        try {
            mAppVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            code = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Renders e.g. "<label>: 2.1(build 57)".
        textview_app_ver.setText(getResources().getString(R.string.zefit_version)+": "+mAppVersion + "(" + "build " + code + ")");
        String Sn = (String) ConfigHelper.getSharePref(getActivity(),"setting","CURRENT_BIND_ID_ITEM",1);
        // The bound ID is shown only when it is exactly 20 characters long. Any other length
        // leaves just the "D/N:" prefix.
        if(Sn.length()==20){
            tv_SN.setText("D/N:"+Sn);
        }else {
            tv_SN.setText("D/N:");
        }
        // 开启日志，发送异常到控制台
        openLogData();
    }

    //用于开启Log与发送异常到控制台
    public void openLogData(){
        RelativeLayout layout_zefit_version = (RelativeLayout) rootView.findViewById(R.id.layout_zefit_version);
        // A long press flips both global flags to the same new value and confirms with a toast.
        layout_zefit_version.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String text;
                if (Logger.LOG_SWITCH) {
                    Logger.LOG_SWITCH = false;
                    GlobalApp.mIsCatchException = false;
                    text = "close switch";
                    Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();

                } else {
                    Logger.LOG_SWITCH = true;
                    GlobalApp.mIsCatchException = true;
                    text = "open switch";
                    Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

    }

    public void setListeners() {
        // Every row gets its own ClickListener instance. All of them share one switch that
        // dispatches on the view id.
        settinglayout.setOnClickListener(new ClickListener());
        layout_firmware.setOnClickListener(new ClickListener());
        download_layout.setOnClickListener(new ClickListener());
        rl_question.setOnClickListener(new ClickListener());
        rl_service.setOnClickListener(new ClickListener());
        layout_contact_support.setOnClickListener(new ClickListener());
    }

    /**
     * Opens MainActivity with dateType "settings_item_key", closes the host activity, then sets
     * the slide transition. The transition override comes after startActivity and finish, so it
     * applies to this switch.
     */
    public void btn_return_clicked(View view) {
        Intent mIntent = new Intent(getActivity(), MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("dateType", "settings_item_key");
        mIntent.putExtras(bundle);
        getActivity().startActivity(mIntent);
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.slide_left_in,
                R.anim.slide_right_out);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh on each resume, so a version saved after a firmware update shows up.
        setFirmwareText();
    }

    class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.download_layout:
                    // The try only covers building and showing the dialog. The item callback, and
                    // its startActivity, runs later, outside it.
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                Log.e(TAG, "+++++++++++:::"+getResources().getStringArray(R.array.download)[which]+"/which="+which);
                                // Item index 0 opens the first guide, and any other index opens
                                // the second. The array resource lists the choices in that order.
                                String teststr = which == 0 ? "http://www.vendor.example/assets/user-guide-zefit2.pdf" : "http://www.vendor.example/assets/user-guide-zefit2pulse.pdf";
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(teststr));
                                startActivity(i);
                            }
                        };
                        builder.setItems(R.array.download, listener);
                        builder.create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case R.id.layout_frequently_asked_questions:
                    // The FAQ and terms rows hand their URL to any app that handles ACTION_VIEW.
                    String url = getString(R.string.qa_website);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    break;
                case R.id.layout_terms_service:
                    String url2 =  StringUtil.getServiceAddressStr(getActivity());
                    Log.d(TAG,"请求地址："+url2);
                    Intent i2 = new Intent(Intent.ACTION_VIEW);
                    i2.setData(Uri.parse(url2));
                    startActivity(i2);
                    break;
                case R.id.layout_firmware:
                    // DownloadUntils decides whether a newer firmware exists. If not, only a toast
                    // is shown.
                    if (DownloadUntils.mIsNeedUpdate(getActivity())) {
                        mIntent = new Intent(getActivity(), UpdateFirmwareActivity.class);
                        startActivity(mIntent);
                    } else {
                        Toast.makeText(getActivity(),R.string.not_new, Toast.LENGTH_LONG).show();
                    }

                    break;
                case R.id.layout_contact_support:
                    String sEmail =StringUtil.getEmailStr(getActivity());
                    Locale locale = getResources().getConfiguration().locale;
                    String language = locale.getLanguage();
                    Log.e(TAG,"language======="+language);
                    // A locale language ending in "ja" replaces the address from StringUtil with
                    // the Japanese support address.
                    if(language.endsWith("ja")){
                        sEmail ="support_japan@vendor.example";
                    }
                    Log.d(TAG,"sEmail======="+sEmail);
                    // The same address is used both as the mailto recipient and as the CC entry.
                    String emial[]={sEmail};
                    Uri uri = Uri.parse("mailto:"+sEmail);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    intent.putExtra(Intent.EXTRA_CC,emial);
                    intent.putExtra(Intent.EXTRA_SUBJECT,"["+getResources().getString(R.string.app_name)+" Android APP] Help request");
                    intent.putExtra(Intent.EXTRA_TEXT,"");//邮件内容
                    try {
                        // ActivityNotFoundException is caught here, which covers the case of no
                        // app handling ACTION_SENDTO for mailto.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
            }

        }
    }

    private class MyAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The page count comes from imageResId, while pages come from imageViews, so both must
            // have the same length.
            return imageResId.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity check works because instantiateItem returns the page view itself as the key
            // object.
            return view == object;
        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(imageViews.get(position));
            // The view is added to the pager and also returned as the key object that destroyItem
            // later removes.
            return imageViews.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public Parcelable saveState() {
            // Returning null means no adapter state is saved, and restoreState ignores what it
            // receives.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

    }

    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Position of the dot that is currently focused, so the next selection can reset it to
         * normal.
         */
        private int oldPosition = 0;

        /**
         * This method will be invoked when a new page becomes selected.
         * position: Position index of the new selected page.
         */
        @Override
        public void onPageSelected(int position) {
            currentItem = position;
            // titles and dots are both indexed by page position, so each needs at least getCount()
            // entries.
            tv_title.setText(titles[position]);// 更新图片描述信息
            // The old dot is reset before the new one is set. When the same position is selected
            // again, it ends up focused.
            dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
            dots.get(position).setBackgroundResource(R.drawable.dot_focused);
            oldPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

    }

    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // The defaults 0 and 100 give 0% if the extras are missing.
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // Integer percentage, truncated. Example: level 37 and scale 50 give 3700 / 50 =
                // 74%.
                int curPower = (level * 100) / scale;
                Log.d(TAG, "===电量：" + curPower + "%");
                top_title_battery.setText(curPower + "%");
                // Each battery broadcast also refreshes the clock label in 24-hour HH:mm form,
                // using the default locale.
                SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
                String date = sDateFormat.format(new Date());
                top_title_time.setText(date);
            }
        }

    };
}
