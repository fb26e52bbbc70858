/*
 * Tests of the Bluetooth step that comes before the band search. The shadow adapter's state is set
 * before the activity is built, because the screen checks it during setup. When the adapter is
 * off, the screen requests ACTION_REQUEST_ENABLE, and receiveResult plays back a refusal and then
 * an approval. When it is on, the screen goes straight to TurnOnZefit.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import cn.talrolor.zefit2.mykronoz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TurnOnBluetoothActivityTest {

	/**
	 * Takes the next started intent from the shadow's queue and gives its target class name.
	 */
	private static String nextScreen(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void bluetoothOffIsAskedForThenTheBandIsTurnedOnAndSearched() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		TurnOnBluetoothActivity activity = Robolectric.buildActivity(TurnOnBluetoothActivity.class).setup().get();
		ShadowActivity screen = shadowOf(activity);
		// The enable request is already queued right after setup, without any click.
		Intent ask = screen.getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());

		// refused: the screen stays and says why; its button asks again
		screen.receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.open_bluetooth_device), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// The click handler is called directly with a null view.
		activity.btn_next_clicked(null);
		ask = screen.getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());

		// allowed: on to TurnOnZefit, whose button starts the search
		screen.receiveResult(ask, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
		Intent next = screen.getNextStartedActivity();
		assertEquals(TurnOnZefit.class.getName(), next.getComponent().getClassName());
		// TurnOnZefit is built from the intent that was actually started, so any extras it carries
		// are kept.
		TurnOnZefit band = Robolectric.buildActivity(TurnOnZefit.class, next).setup().get();
		band.findViewById(R.id.btn_next).performClick();
		assertEquals(DeviceSearchingActivity.class.getName(), nextScreen(band));
	}

	@Test
	public void bluetoothAlreadyOnGoesStraightToTurnOnZefit() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		TurnOnBluetoothActivity activity = Robolectric.buildActivity(TurnOnBluetoothActivity.class).setup().get();
		assertEquals(TurnOnZefit.class.getName(), nextScreen(activity));
		assertTrue(activity.isFinishing());
	}
}
