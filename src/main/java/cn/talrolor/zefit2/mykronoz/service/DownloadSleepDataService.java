package cn.talrolor.zefit2.mykronoz.service;

import android.content.IntentFilter;

/**
 * <p>Desc: 睡眠数据下载结果的广播</p>
 * 
 * The sleep screens listen for these to close their progress dialog and load the day again.
 */
public class DownloadSleepDataService {

	public static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.appscomm.pedometer.service.DOWNLOADSLEEP_DATA_OK");
		intentFilter.addAction("cn.appscomm.pedometer.service.DOWNLOADSLEEP_DATA_FAIL");
		return intentFilter;
	}
}
