package cn.talrolor.zefit2.mykronoz.service;

import android.content.IntentFilter;

/**
 * <p>Desc: 运动数据下载结果的广播</p>
 * 
 * The sports screens listen for these; LoginActivity sends the OK action once the cloud's sports
 * data is in the local cache.
 */
public class DownloadSportDataService {

	public static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_OK");
		intentFilter.addAction("cn.appscomm.pedometer.service.DOWNLOAD_SPORTDATA_FAIL");
		return intentFilter;
	}
}
