package apps.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.talrolor.zefit2.mykronoz.model.SleepTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Settings-backed rules of CommonUtil and the text checks of login. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

	private final Context c = RuntimeEnvironment.getApplication();

	private void presetSleep(int bedH, int bedM, int awakeH, int awakeM) {
		ConfigHelper.setSharePref(c, "setting", "SLEEP_BEDTIMEH_KEY", bedH);
		ConfigHelper.setSharePref(c, "setting", "SLEEP_BEDTIMEM_KEY", bedM);
		ConfigHelper.setSharePref(c, "setting", "SLEEP_AWAKETIMEH_KEY", awakeH);
		ConfigHelper.setSharePref(c, "setting", "SLEEP_AWAKETIMEM_KEY", awakeM);
	}

	@Test
	public void presetSleepWindow() {
		assertFalse(CommonUtil.isPreSetTimeCrossDay(c));
		assertFalse(CommonUtil.isSleepTimeInPreSet(c, 0, 10));
		presetSleep(22, 0, 7, 0);
		assertTrue(CommonUtil.isPreSetTimeCrossDay(c));
		assertTrue(CommonUtil.isSleepTimeInPreSet(c, 22 * 60 + 30, 23 * 60 + 30));
		assertTrue(CommonUtil.isSleepTimeInPreSet(c, 60, 6 * 60));
		assertFalse(CommonUtil.isSleepTimeInPreSet(c, 20 * 60, 23 * 60));
		assertFalse(CommonUtil.isSleepTimeInPreSet(c, 6 * 60, 8 * 60));
		presetSleep(13, 0, 15, 30);
		assertFalse(CommonUtil.isPreSetTimeCrossDay(c));
		assertTrue(CommonUtil.isSleepTimeInPreSet(c, 13 * 60, 15 * 60 + 30));
		assertFalse(CommonUtil.isSleepTimeInPreSet(c, 23 * 60, 14 * 60));
	}

	@Test
	public void cachedSyncRegionGrowsBackwardsAndStopsAtTheServerDay() {
		// DBOpenHelper.onUpgrade stores -1 as an int
		ConfigHelper.setSharePref(c, "setting", "BEGIN_SYNSPORTDATE", -1);
		CommonUtil.refreshCacheRegion(c);
		assertEquals(-1, PublicData.synSport_date_begin);
		assertEquals(-1, PublicData.synSport_date_end);

		CommonUtil.setSynSportDateToLocal(c, 19700, 19731, 19731);
		CommonUtil.setSynSportDateToLocal(c, 19669, 19700, 19731);
		assertEquals(19669L, ConfigHelper.getSharePref(c, "setting", "BEGIN_SYNSPORTDATE", 3));
		assertEquals(19731L, ConfigHelper.getSharePref(c, "setting", "END_SYNSPORTDATE", 3));
		CommonUtil.setSynSportDateToLocal(c, 19720, 19740, 19735);
		PublicData.synSport_date_begin = 0;
		CommonUtil.refreshCacheRegion(c);
		assertEquals(19669, PublicData.synSport_date_begin);
		assertEquals(19735, PublicData.synSport_date_end);
	}

	@Test
	public void piecesOfOneNightAreMergedByKind() {
		Map<String, List<SleepTime>> day = new HashMap<String, List<SleepTime>>();
		SleepTime a = new SleepTime();
		SleepTime b = new SleepTime();
		SleepTime d = new SleepTime();
		HashMap<String, List<SleepTime>> first = new HashMap<String, List<SleepTime>>();
		first.put("datetime", new ArrayList<SleepTime>(Arrays.asList(a)));
		first.put("deep", new ArrayList<SleepTime>(Arrays.asList(d)));
		HashMap<String, List<SleepTime>> second = new HashMap<String, List<SleepTime>>();
		second.put("datetime", new ArrayList<SleepTime>(Arrays.asList(b)));
		CommonUtil.myAddPieceSleepData(day, first);
		CommonUtil.myAddPieceSleepData(day, second);
		assertEquals(Arrays.asList(a, b), day.get("datetime"));
		assertEquals(Arrays.asList(d), day.get("deep"));
		assertEquals(1, first.get("datetime").size());
	}

	@Test
	public void loginTextChecks() {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", CommonUtil.MD5("123456"));
		assertTrue(CommonUtil.emailFormat("first.last+tag@mail.example.com"));
		assertFalse(CommonUtil.emailFormat("no-at.example.com"));
		assertFalse(CommonUtil.emailFormat("a@b"));
		assertFalse(CommonUtil.emailFormat("a b@example.com"));
		assertFalse(CommonUtil.emailFormat(""));
	}

	@Test
	public void aesWithThePlaceholderKeyDoesNotThrowAndARealKeyEncrypts() {
		assertNull(new AESEncrypty("REPLACE_WITH_AES_KEY_HEX").encrypt("123456"));
		assertNull(new AESEncrypty("00112233").encrypt("123456"));
		// the same as: printf 123456 | openssl enc -aes-128-ecb -K 000102030405060708090a0b0c0d0e0f
		assertEquals("931AD69CD1A31D8308D7F43A84525F59",
				new AESEncrypty("000102030405060708090a0b0c0d0e0f").encrypt("123456"));
	}
}
