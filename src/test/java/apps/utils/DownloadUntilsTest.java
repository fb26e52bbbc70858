package apps.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cloudserver.CloudServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadUntilsTest {
	private CloudServer server;
	private final List<Integer> posted = new ArrayList<Integer>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			posted.add(msg.what);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = CloudServer.start();
		StringUtil.domain = server.getUrl();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the main looper until the handler got a final message (anything after DOWN_LOADING). */
	private int awaitResult() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (int what : posted)
				if (what != Const.DOWN_LOADING)
					return what;
			Thread.sleep(20);
		}
		throw new AssertionError("no result, got " + posted);
	}

	@Test
	public void newFirmwareIsDownloadedAndNoneReportsNotNew() throws Exception {
		DownloadUntils.isHaveNewFirmWare(RuntimeEnvironment.getApplication(), handler);
		assertEquals(Const.DOWN_NOT_NEW, awaitResult());

		byte[] hex = ":020000040000FA\n:00000001FF\n".getBytes("US-ASCII");
		File source = File.createTempFile("firmware", ".hex");
		Files.write(source.toPath(), hex);
		server.setFirmware("L38A0000", "1.05", source);
		posted.clear();
		DownloadUntils.isHaveNewFirmWare(RuntimeEnvironment.getApplication(), handler);
		assertEquals(Const.DOWN_SUCCESS, awaitResult());
		assertEquals(Const.DOWN_LOADING, (int) posted.get(0));
		assertArrayEquals(hex, Files.readAllBytes(new File(Const.SAVE_FIRMWARE_PATH).toPath()));

		// the server's 1.5 is no update for a band at 2.0
		Context app = RuntimeEnvironment.getApplication();
		ConfigHelper.setSharePref(app, "setting", "SERVER_FW_MAJOR_VER", 1);
		ConfigHelper.setSharePref(app, "setting", "SERVER_FW_MINOR_VER", 5);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MAJOR_ITEM", 2);
		ConfigHelper.setSharePref(app, "setting", "CURRENT_VER_MINOR_ITEM", 0);
		assertFalse(DownloadUntils.mIsNeedUpdate(app));
	}
}
