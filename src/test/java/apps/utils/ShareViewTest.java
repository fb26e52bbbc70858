package apps.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareViewTest {

	@Test
	public void shareSendsAScreenshotOfThePage() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		TextView text = new TextView(activity);
		text.setText("10000 steps");
		activity.setContentView(text);

		CommonUtil.showShareView(activity);

		Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertNotNull(uri);
		assertEquals("content", uri.getScheme());
		assertEquals(activity.getPackageName() + CommonUtil.SHARE_PROVIDER_SUFFIX, uri.getAuthority());
		File png = new File(new File(activity.getCacheDir(), "share"), "share.png");
		assertTrue(png.length() > 0);
	}
}
