package cn.talrolor.zefit2.mykronoz.UI;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import cn.talrolor.zefit2.mykronoz.model.AllRecordData;
import cn.talrolor.zefit2.mykronoz.model.AllSleepRecordData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordBarViewTest {

	private static void drag(RecordBarView view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, 10, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	/** A week of 720 px with 10 px spaces has 81 px bars every 91 px and a marker from 0 to 629. */
	@Test
	public void dragSelectsTheDayUnderTheMarker() {
		List<AllSleepRecordData> week = new ArrayList<AllSleepRecordData>();
		for (int i = 0; i < 7; i++) {
			week.add(new AllSleepRecordData(i + 1.5, "d" + i));
		}
		AllSleepRecordView view = new AllSleepRecordView(RuntimeEnvironment.getApplication());
		view.setContentSize(720, 400);
		view.setMarginTop(340);
		view.setSpace(10);
		view.setData(week);
		view.setStandard(8);

		drag(view, 100, 400); // marker at 300: (300 + 40) / 91 = day 3
		assertEquals(3, view.selectIndex);
		drag(view, 100, 80); // 280, a further drag from where the marker was left
		assertEquals(3, view.selectIndex);
		drag(view, 300, 0); // under half a bar from the left edge: back to 0, the first day
		assertEquals(0, view.selectIndex);
		drag(view, 0, 5000); // stops at 629: (629 + 40) / 91 = 7, past Sunday, so Sunday
		assertEquals(6, view.selectIndex);

		// a month holds 31 places, and the marker stops on the last day the month has
		List<AllRecordData> month = new ArrayList<AllRecordData>();
		for (int i = 1; i <= 28; i++) {
			month.add(new AllRecordData(100 * i, String.valueOf(i)));
		}
		AllMonthStepRecordView monthView = new AllMonthStepRecordView(RuntimeEnvironment.getApplication());
		monthView.setContentSize(960, 400);
		monthView.setMarginTop(340);
		monthView.setSpace(5); // (960 - 150) / 31 = 26 px bars every 31 px
		monthView.setData(month);
		drag(monthView, 0, 320); // (320 + 13) / 31 = day index 10
		assertEquals(10, monthView.selectIndex);
		drag(monthView, 0, 5000);
		assertEquals(27, monthView.selectIndex);
	}
}
