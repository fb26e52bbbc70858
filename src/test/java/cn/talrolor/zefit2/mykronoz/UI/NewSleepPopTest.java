/*
 * Builds a NewSleepPop on a bare Robolectric activity with a listener that records the id of each
 * view it is called for. It then clicks the start, add and cancel views of the pop's content and
 * checks that this one listener got all three ids, in click order.
 */
package cn.talrolor.zefit2.mykronoz.UI;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import cn.talrolor.zefit2.mykronoz.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewSleepPopTest {

	@Test
	public void eachButtonGoesToThePagesListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Integer> clicked = new ArrayList<Integer>();
		NewSleepPop pop = new NewSleepPop(activity, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list keeps the click order, which the index asserts below rely on.
				clicked.add(v.getId());
			}
		});
		View content = pop.getContentView();
		content.findViewById(R.id.sleepWheelStart).performClick();
		content.findViewById(R.id.sleepWheelAdd).performClick();
		content.findViewById(R.id.sleepWheelCancel).performClick();
		assertEquals(3, clicked.size());
		assertEquals(R.id.sleepWheelStart, (int) clicked.get(0));
		assertEquals(R.id.sleepWheelAdd, (int) clicked.get(1));
		assertEquals(R.id.sleepWheelCancel, (int) clicked.get(2));
	}
}
