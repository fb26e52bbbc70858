/*
 * Shows a bottom popup with three wheels for picking a year, month and day, each filled from a
 * string array the caller passes in. One caller-supplied scroll listener is attached to all three
 * wheels, which get the ids 1, 2 and 3 so the listener can tell them apart. updateDays is public
 * so the day wheel can be cut to the length of the selected month again after the year or month
 * changes. A touch released above the pop_layout view closes the window.
 */
package cn.talrolor.zefit2.mykronoz.UI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import cn.talrolor.zefit2.mykronoz.R;

import java.util.Arrays;
import java.util.Calendar;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class BirthdayWheelPopupWindow extends PopupWindow
{
	private View mMenuView;
	private WheelView wheelYearView;
	private WheelView wheelMonthView;
	private WheelView wheelDayView;
	private String[] arrYear;
	private String[] arrDay;
	private Activity context;
	private ArrayWheelAdapter<String> dayAdapter;
	
	/**
	 * The current*Item arguments are wheel indexes, not values. currentDayItem is applied after
	 * updateDays, so the day list has already been cut to the chosen month when that index is set.
	 */
	@SuppressWarnings("deprecation")
	public BirthdayWheelPopupWindow(Activity context, String[] arrYear,
			int currentYearItem, String[] arrMonth, int currentMonthItem,
			String[] arrDay, int currentDayItem, int visibleItems,
			OnWheelScrollListener wheelScrollListener)
	{
		super(context);
		this.context = context;
		this.arrYear = arrYear;
		this.arrDay = arrDay;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.wheel_birthday_view, null);

		wheelYearView = (WheelView) mMenuView.findViewById(R.id.year);
		wheelMonthView = (WheelView) mMenuView.findViewById(R.id.month);
		wheelDayView = (WheelView) mMenuView.findViewById(R.id.day);

		ArrayWheelAdapter<String> yearAdapter=new ArrayWheelAdapter<String>(context, arrYear);
		yearAdapter.setItemResource(R.layout.wheel_text_item);
		yearAdapter.setItemTextResource(R.id.text);
		wheelYearView.setViewAdapter(yearAdapter);
		wheelYearView.setVisibleItems(visibleItems);
		wheelYearView.setCurrentItem(currentYearItem);
		wheelYearView.addScrollingListener(wheelScrollListener);
		wheelYearView.setId(1);
		
		ArrayWheelAdapter<String> monthAdapter=new ArrayWheelAdapter<String>(context, arrMonth);
		monthAdapter.setItemResource(R.layout.wheel_text_item);
		monthAdapter.setItemTextResource(R.id.text);
		wheelMonthView.setViewAdapter(monthAdapter);
		wheelMonthView.setVisibleItems(visibleItems);
		wheelMonthView.setCurrentItem(currentMonthItem);
		wheelMonthView.addScrollingListener(wheelScrollListener);
		wheelMonthView.setId(2);
		
		// This call must come after the year and month wheels have their current items, because
		// updateDays reads both of them to size the day adapter.
		updateDays();
		wheelDayView.setVisibleItems(visibleItems);
		wheelDayView.setCurrentItem(currentDayItem);
		wheelDayView.addScrollingListener(wheelScrollListener);
		wheelDayView.setId(3);

		this.setContentView(mMenuView);
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.AnimBottom);
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);

		// dismiss when touched above the popup layout
		mMenuView.setOnTouchListener(new OnTouchListener()
		{

			public boolean onTouch(View v, MotionEvent event)
			{

				// pop_layout's top edge, in the content view's coordinates, is where the visible
				// panel starts. A release above it, over the dimmed area, dismisses the popup.
				// Returning true consumes every touch on the content view.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					if (y < height)
					{
						dismiss();
					}
				}
				return true;
			}
		});
	}

	/**
	 * Rebuilds the day adapter from the first maxDays entries of arrDay, where maxDays is the real
	 * length of the selected month. It then clamps the current day into the new range. Example:
	 * index 30 (the 31st) with February 2021 selected gives maxDays 28, so the wheel animates to
	 * index 27. If arrDay is shorter than maxDays, Arrays.copyOf pads the copy with nulls.
	 */
	@SuppressLint("NewApi")
	public void updateDays()
	{
		Calendar calendar = Calendar.getInstance();
		// The day is set to 1 before the year and month change, so a leftover day such as the 31st
		// cannot roll the calendar into the following month.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// The year is the one arrYear shows at the wheel's index. Month indexes are 0-based,
		// like Calendar.MONTH. For example, "2020" and index 1 give February 2020, which has 29
		// days.
		calendar.set(Calendar.YEAR, Integer.parseInt(arrYear[wheelYearView.getCurrentItem()]));
		calendar.set(Calendar.MONTH, wheelMonthView.getCurrentItem());
		
		int maxDays=calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		dayAdapter = new ArrayWheelAdapter<String>(context, Arrays.copyOf(arrDay,maxDays));
		dayAdapter.setItemResource(R.layout.wheel_text_item);
		dayAdapter.setItemTextResource(R.id.text);
		wheelDayView.setViewAdapter(dayAdapter);
		int curDay = Math.min(maxDays, wheelDayView.getCurrentItem() + 1);
		wheelDayView.setCurrentItem(curDay - 1, true);
	}
}
