/*
 * Checks that WelcomPagerAdapter puts each given view into a ViewPager as one page. After a forced
 * 480 by 800 layout, both views are children of the pager, with the first at x 0 and the second
 * one page width to its right.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomPagerAdapterTest {

	@Test
	public void pagerShowsTheIntroPagesInOrder() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<View> pages = new ArrayList<View>();
		pages.add(new TextView(activity));
		pages.add(new TextView(activity));
		ViewPager pager = new ViewPager(activity);
		// A limit of one keeps the page beside the current one created, so both views get added as
		// children.
		pager.setOffscreenPageLimit(1);
		activity.setContentView(pager);
		pager.setAdapter(new WelcomPagerAdapter(pages));
		// Idling runs the pager's pending page setup before it is measured.
		shadowOf(Looper.getMainLooper()).idle();
		// An exact 480 by 800 measure and layout give each page a width of 480, which is why the
		// second page's left edge is 480.
		pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 480, 800);

		// both pages sit in the pager, the first one shown
		assertEquals(2, pager.getChildCount());
		assertSame(pager, pages.get(0).getParent());
		assertSame(pager, pages.get(1).getParent());
		assertEquals(0, pages.get(0).getLeft());
		assertEquals(480, pages.get(1).getLeft());
	}
}
