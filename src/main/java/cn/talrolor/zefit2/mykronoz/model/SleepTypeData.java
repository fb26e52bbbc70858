package cn.talrolor.zefit2.mykronoz.model;

/**
 * 
 * <p>Desc:睡眠图表中每个睡眠类型块数据 深睡 浅睡 清醒 </p>	
 */
public class SleepTypeData {

	/**
	 * Pixel positions on the sleep chart, not times. All fields stay 0 until set.
	 */
	public int endTimePx;//结束时间点坐标
	public int startTimePx;//开始时间点坐标
	public int type;//睡眠类型
	
}
