/*
 * Drives SelectDeviceActivity under Robolectric. A tap on a band row records that band's name in
 * PublicData.mSelectDeviceName. While coarse location isn't granted, the tap asks for it, and
 * SetUpDeviceActivity opens only on a granted result. The return button starts MainActivity on the
 * tab chosen by PublicData.ActivityIndex and finishes the screen.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apps.utils.PublicData;
import cn.talrolor.zefit2.mykronoz.R;

@RunWith(RobolectricTestRunner.class)
public class SelectDeviceActivityTest {

	@After
	public void tearDown() {
		// mSelectDeviceName and ActivityIndex are static, so without this reset the band picked
		// and the index 3 set below would carry over into later tests in the same process.
		PublicData.mSelectDeviceName = "";
		PublicData.ActivityIndex = 0;
	}

	@Test
	public void pickingABandAsksForLocationThenOpensItsSetUpAndReturnGoesBackByActivityIndex() {
		// setup() takes the activity through create, start and resume, so its rows are laid out
		// and can take clicks.
		SelectDeviceActivity screen = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
		screen.findViewById(R.id.layout_zefit2_pulse).performClick();
		assertEquals(PublicData.NAME_ZEFIT2PULSE, PublicData.mSelectDeviceName);
		// location not granted yet: asked for, and a refusal keeps the screen
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);
		// Robolectric records the permission request as a started activity; dropping it here lets
		// the assertNull below see only what the denied result itself starts.
		shadowOf(screen).getNextStartedActivity(); // the system's permission dialog
		screen.onRequestPermissionsResult(1, asked, new int[] { PackageManager.PERMISSION_DENIED });
		// A denied result starts nothing, so the user stays on the list.
		assertNull(shadowOf(screen).getNextStartedActivity());
		screen.onRequestPermissionsResult(1, asked, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(SetUpDeviceActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// granted: the other band goes straight on
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		screen.findViewById(R.id.layout_zefit2).performClick();
		assertEquals(PublicData.NAME_ZEFIT2, PublicData.mSelectDeviceName);
		assertEquals(SetUpDeviceActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// return: to the tab the settings were opened from
		PublicData.ActivityIndex = 3;
		screen.btn_return_clicked(null);
		Intent main = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// ActivityIndex 3 leads to the intent extra dateType "remind_item_key".
		assertEquals("remind_item_key", main.getStringExtra("dateType"));
		assertTrue(screen.isFinishing());
	}
}
