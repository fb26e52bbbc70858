package apps.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Typed reads of the "setting" preferences: 1 String, 2 int, 3 long, 4 boolean, 5 float. */
@RunWith(RobolectricTestRunner.class)
public class ConfigHelperTest {

	@Test
	public void storedValuesComeBackByTypeCode() {
		Context c = RuntimeEnvironment.getApplication();
		assertTrue(ConfigHelper.setSharePref(c, "setting", "s", "abc"));
		assertTrue(ConfigHelper.setSharePref(c, "setting", "i", 42));
		assertTrue(ConfigHelper.setSharePref(c, "setting", "l", 1234567890123L));
		assertTrue(ConfigHelper.setSharePref(c, "setting", "b", true));
		assertTrue(ConfigHelper.setSharePref(c, "setting", "f", 1.5f));
		assertEquals("abc", ConfigHelper.getSharePref(c, "setting", "s", 1));
		assertEquals(42, ConfigHelper.getSharePref(c, "setting", "i", 2));
		assertEquals(1234567890123L, ConfigHelper.getSharePref(c, "setting", "l", 3));
		assertEquals(true, ConfigHelper.getSharePref(c, "setting", "b", 4));
		assertEquals(1.5f, ConfigHelper.getSharePref(c, "setting", "f", 5));
		assertEquals("abc", ConfigHelper.getCommonSharePref(c, "setting", "s", ConfigHelper.DATA_STRING));
		// a value of another type than asked for reads as null
		assertEquals(null, ConfigHelper.getSharePref(c, "setting", "i", 3));
		// a type ConfigHelper can't store is refused
		assertFalse(ConfigHelper.setSharePref(c, "setting", "d", 2.5d));
		assertTrue(ConfigHelper.delSharePref(c, "setting", "s"));
		assertEquals("", ConfigHelper.getSharePref(c, "setting", "s", 1));
	}

	@Test
	public void missingKeysAndNoContextGiveTheDefaults() {
		Context c = RuntimeEnvironment.getApplication();
		for (Context ctx : new Context[] { c, null }) {
			assertEquals("", ConfigHelper.getSharePref(ctx, "setting", "none", 1));
			assertEquals(-1, ConfigHelper.getSharePref(ctx, "setting", "none", 2));
			assertEquals(0L, ConfigHelper.getSharePref(ctx, "setting", "none", 3));
			assertEquals(false, ConfigHelper.getSharePref(ctx, "setting", "none", 4));
			assertEquals(0.0f, ConfigHelper.getSharePref(ctx, "setting", "none", 5));
		}
		assertFalse(ConfigHelper.setSharePref(null, "setting", "i", 1));
		// no stored firmware version counts as none
		assertFalse(ConfigHelper.softwareVersionIsExist(c));
		ConfigHelper.setSharePref(c, "setting", "SERVER_FW_MAJOR_VER", 4);
		ConfigHelper.setSharePref(c, "setting", "SERVER_FW_MINOR_VER", 8);
		ConfigHelper.updateLocalSoftwareVersion(c);
		assertTrue(ConfigHelper.softwareVersionIsExist(c));
		assertEquals(8, ConfigHelper.getSharePref(c, "setting", "CURRENT_VER_MINOR_ITEM", 2));
	}
}
