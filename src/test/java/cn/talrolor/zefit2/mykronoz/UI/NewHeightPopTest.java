package cn.talrolor.zefit2.mykronoz.UI;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import apps.utils.PublicData;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewHeightPopTest {

	private static final String[] UNITS = { "ft in", "cm" };

	/** Drags the unit wheel (id 3) by one row: down to the unit before, up to the one after. */
	private static void dragUnit(NewHeightPop pop, Activity activity, int rows) {
		WheelView unit = (WheelView) pop.getContentView().findViewById(3);
		float row = 40 * activity.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		unit.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		unit.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 300 - rows * row, 0));
		unit.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 300 - rows * row, 0));
	}

	@Test
	public void switchingTheUnitConvertsTheHeight() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// 170.5 cm: whole-cm index 80 (from 90 cm), tenths index 5
		NewHeightPop pop = new NewHeightPop(activity, PublicData.arrHeight_Int, 80,
				PublicData.arrHeight_Dec, 5, UNITS, 1, 5, null);
		assertEquals(80, PublicData.heightVal_int);
		assertEquals(5, PublicData.heightVal_dec);
		assertEquals(1, PublicData.heightVal_unit);

		// 170 cm is 66 in: 5 ft (index 2, from 3 ft) 6 in
		dragUnit(pop, activity, -1);
		assertEquals(2, PublicData.heightVal_int);
		assertEquals(6, PublicData.heightVal_dec);
		assertEquals(0, PublicData.heightVal_unit);

		// and back: 66 in is 167.64 cm, so 167 cm (index 77) and no tenths
		dragUnit(pop, activity, 1);
		assertEquals(77, PublicData.heightVal_int);
		assertEquals(0, PublicData.heightVal_dec);
		assertEquals(1, PublicData.heightVal_unit);

		// 250 cm is 98 in, 8 ft 2 in: feet stop at 7 (index 4), the inches stay
		NewHeightPop tall = new NewHeightPop(activity, PublicData.arrHeight_Int, 160,
				PublicData.arrHeight_Dec, 0, UNITS, 1, 5, null);
		dragUnit(tall, activity, -1);
		assertEquals(4, PublicData.heightVal_int);
		assertEquals(2, PublicData.heightVal_dec);
	}
}
