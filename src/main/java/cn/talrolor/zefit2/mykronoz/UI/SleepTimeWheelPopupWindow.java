/*
 * Builds a full-width popup with three wheels for picking a sleep time: a two-entry day wheel, an
 * hour wheel showing 00–23 and a minute wheel showing 00–59. The caller passes each wheel's
 * starting index and two shared listeners. All three wheels share one scroll listener, and the
 * save and cancel buttons share one click listener. The ids 1, 2 and 3 given to the wheels let the
 * shared scroll listener tell them apart. The three setters move a wheel after construction.
 */
package cn.talrolor.zefit2.mykronoz.UI;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import cn.talrolor.zefit2.mykronoz.R;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class SleepTimeWheelPopupWindow extends PopupWindow {
	private View mMenuView;
    
    private WheelView wheel_day;
    private WheelView wheel_hour;
    private WheelView wheel_minute;
    
    private Button btn_save = null;
    private Button btn_Cancel = null;
    
    public SleepTimeWheelPopupWindow(Activity context,int visibleItem,
    		int currentDayItem, int currentHourItem, int currentMinuteItem,
    		OnWheelScrollListener onWheelScrollListener,View.OnClickListener itemsOnClick) {
        
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the popup's own width and height, set below, decide its
        // size.
        mMenuView = inflater.inflate(R.layout.wheel_time_sleep_view, null);
        
        
        // Index 0 is yesterday and index 1 is today, so currentDayItem and setWheelDayCurrentItem
        // expect 0 or 1.
        String arr_day[] = new String[]{context.getString(R.string.Yesterday),context.getString(R.string.today1)};
        ArrayWheelAdapter<String> adapter_day = new ArrayWheelAdapter<String>(context,
        		arr_day);
        wheel_day = (WheelView) mMenuView.findViewById(R.id.wheel_sleep_day);
        wheel_day.setViewAdapter(adapter_day);
        // Replaces the id from the layout, so listeners should compare getId() with 1, 2 or 3
        // rather than with the layout ids.
        wheel_day.setId(1);
        
        wheel_hour = (WheelView) mMenuView.findViewById(R.id.wheel_sleep_hour);
        // The range starts at 0, so a wheel index equals the hour itself, and "%02d" shows 7 as
        // "07".
        wheel_hour.setViewAdapter(new NumericWheelAdapter(context, 0, 23, "%02d"));
        wheel_hour.setId(2);
        
        wheel_minute = (WheelView) mMenuView.findViewById(R.id.wheel_sleep_minute);
        wheel_minute.setViewAdapter(new NumericWheelAdapter(context, 0, 59, "%02d"));
        wheel_minute.setId(3);
        
        wheel_day.setVisibleItems(visibleItem);
        wheel_hour.setVisibleItems(visibleItem);
        wheel_minute.setVisibleItems(visibleItem);
        
        wheel_day.setCurrentItem(currentDayItem);
        wheel_hour.setCurrentItem(currentHourItem);
        wheel_minute.setCurrentItem(currentMinuteItem);
        
        wheel_day.addScrollingListener(onWheelScrollListener);
        wheel_hour.addScrollingListener(onWheelScrollListener);
        wheel_minute.addScrollingListener(onWheelScrollListener);
        
        btn_save = (Button) mMenuView.findViewById(R.id.WheelSave);
        btn_Cancel = (Button) mMenuView.findViewById(R.id.WheelCancel);
        
        btn_save.setOnClickListener(itemsOnClick);
        btn_Cancel.setOnClickListener(itemsOnClick);

        this.setContentView(mMenuView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup takes key input, such as Back, while it is shown.
        this.setFocusable(true);
        
        this.setAnimationStyle(R.style.AnimBottom);
        // semi-transparent black background
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        this.setBackgroundDrawable(dw);

  }
    
    /**
     * current is an index into the two-entry day adapter.
     */
    public void setWheelDayCurrentItem(int current){
    	wheel_day.setCurrentItem(current);
    }
    
    public void setWheelHourCurrentItem(int current){
    	wheel_hour.setCurrentItem(current);
    }
    
    public void setWheelMinuteCurrentItem(int current){
    	wheel_minute.setCurrentItem(current);
    }

}
