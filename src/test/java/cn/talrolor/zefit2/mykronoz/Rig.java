package cn.talrolor.zefit2.mykronoz;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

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
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateFirmwareService.class),
				Robolectric.setupService(UpdateFirmwareService.class).onBind(null));
		if (bound) {
			ConfigHelper.setSharePref(app, "setting", "MAC_KEY", mac);
		}
		return band;
	}
}
