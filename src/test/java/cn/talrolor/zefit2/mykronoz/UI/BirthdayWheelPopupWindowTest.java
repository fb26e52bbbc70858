package cn.talrolor.zefit2.mykronoz.UI;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BirthdayWheelPopupWindowTest {

	private static String[] numbers(int from, int count) {
		String[] s = new String[count];
		for (int i = 0; i < count; i++) {
			s[i] = String.valueOf(from + i);
		}
		return s;
	}

	/** Dragging the month wheel up one row picks the next month; the day is kept within it. */
	@Test
	public void dayWheelFollowsTheMonthDraggedTo() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> heard = new ArrayList<String>();
		OnWheelScrollListener listener = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				heard.add("started " + wheel.getId());
			}

			public void onScrollingFinished(WheelView wheel) {
				heard.add("finished " + wheel.getId() + " at " + wheel.getCurrentItem());
			}
		};
		// 2020 (index 120 of the years from 1900), January, the 31st
		BirthdayWheelPopupWindow pop = new BirthdayWheelPopupWindow(activity, numbers(1900, 130), 120,
				numbers(1, 12), 0, numbers(1, 31), 30, 5, listener);
		View content = pop.getContentView();
		WheelView month = (WheelView) content.findViewById(2);
		WheelView day = (WheelView) content.findViewById(3);
		assertEquals(30, day.getCurrentItem());

		float row = 40 * activity.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		month.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
		month.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 200 - row * 0.7f, 0));
		month.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 200 - row * 0.7f, 0));
		assertEquals(1, month.getCurrentItem());
		assertEquals("[started 2, finished 2 at 1]", heard.toString());

		pop.updateDays(); // February 2020 has 29 days
		assertEquals(28, day.getCurrentItem());
	}
}
