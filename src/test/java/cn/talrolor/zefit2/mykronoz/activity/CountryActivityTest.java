/*
 * Opens CountryActivity, finds a country row by its adapter text and clicks it. It then checks
 * that the country code is kept in the "setting" preferences, that the screen finishes, and that a
 * second instance opens with that row checked.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import apps.utils.ConfigHelper;

import cn.talrolor.zefit2.mykronoz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountryActivityTest {

	/**
	 * Searches the adapter rather than the visible rows, so the row need not be on screen; fails
	 * the test if no item equals name.
	 */
	private static int positionOf(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void pickedCountryIsKeptAndTickedOnReopen() {
		CountryActivity first = Robolectric.buildActivity(CountryActivity.class).setup().get();
		ListView list = (ListView) first.findViewById(R.id.lv_country);
		int france = positionOf(list, "France");
		// Before any choice is kept, no row is checked.
		assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());

		list.performItemClick(null, france, france);
		assertEquals("FR", ConfigHelper.getSharePref(first, "setting", "COUNTRY_KEY", 1));
		assertTrue(first.isFinishing());

		CountryActivity again = Robolectric.buildActivity(CountryActivity.class).setup().get();
		ListView list2 = (ListView) again.findViewById(R.id.lv_country);
		assertEquals(france, list2.getCheckedItemPosition());
	}
}
