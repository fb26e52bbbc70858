package cn.talrolor.zefit2.mykronoz;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.TimeZone;

import apps.utils.ConfigHelper;
import apps.utils.StringUtil;
import band.BandStandIn;
import cloudserver.CloudServer;
import cn.talrolor.zefit2.mykronoz.service.BluetoothLeService;
import cn.talrolor.zefit2.mykronoz.service.UpdateFirmwareService;

import static org.robolectric.Shadows.shadowOf;

/** What the screen tests share: the two stand-ins, set up as the app finds them on a phone. */
public final class Rig {
	private Rig() {
	}

	/** The cloud server's stand-in, with StringUtil.domain pointed at it; stop it after the test. */
	public static CloudServer server() throws IOException {
		CloudServer server = CloudServer.start();
		StringUtil.domain = server.getUrl();
		return server;
	}

	/**
	 * A band in range at mac with Bluetooth on, the band link services ready for the screens to
	 * bind, and, when bound, the band remembered as binding leaves it (MAC_KEY).
	 */
	public static BandStandIn band(String name, String mac, boolean bound) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BandStandIn band = new BandStandIn(name, mac);
		serve(app, BluetoothLeService.class, Robolectric.setupService(BluetoothLeService.class).onBind(null));
		serve(app, UpdateFirmwareService.class, Robolectric.setupService(UpdateFirmwareService.class).onBind(null));
		if (bound) {
			ConfigHelper.setSharePref(app, "setting", "MAC_KEY", mac);
		}
		return band;
	}

	/**
	 * A zone east of UTC whose date is now UTC's date (as Paris's is but from 23:00 UTC), so its
	 * days begin before UTC's: a day counted in UTC is then one off. Restore the zone after.
	 */
	public static TimeZone eastOfUtc() {
		long half = (1440 - System.currentTimeMillis() / 60000 % 1440) / 2;
		return TimeZone.getTimeZone(String.format("GMT+%02d:%02d", half / 60, half % 60));
	}

	/** Each service answers the screens' bindService for its own intent only. */
	private static void serve(Application app, Class<?> service, IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
				new ComponentName(app, service), binder);
	}
}
