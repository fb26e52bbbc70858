package apps.utils;

/**
 * 心率相关的 GATT 特征 UUID（蓝牙标准的 Heart Rate Measurement，小写，与 UUID.toString() 比较）
 */
public class HeateRateGattAttributes {

	public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
}
