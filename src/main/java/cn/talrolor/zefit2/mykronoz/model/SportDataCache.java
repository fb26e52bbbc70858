/*
 * Holds one sports sample keyed by a date and an hour, with step, calorie and distance totals. The
 * only constructor requires all five values, and toString prints every field.
 */
package cn.talrolor.zefit2.mykronoz.model;

/**
 * 
 * <p>Desc: 每次运动缓存对象</p>	
 */
public class SportDataCache {
	

	public long sportDataDate;//日期 毫秒数
	  public int  sportDataHour;//小时数 1-24
	  public int  sportDataSteps;//步数
	  public int sportDataCal;//卡路里
	  public float sportDataDis;//距离 单位为千米
	  
	  
	@Override
	public String toString() {
		return "SportDataCache [sportDataDate=" + sportDataDate 
				+ ", sportDataHour="
				+ sportDataHour + ", sportDataSteps=" + sportDataSteps + ", sportDataCal="+ sportDataCal
				+", sportDataDis=" +sportDataDis + "]";
	}
	
	
	public SportDataCache(long sportDataDate, int sportDataHour,
			int sportDataSteps,int sportDataCal,float sportDataDis) {
		
		this.sportDataDate = sportDataDate;
		this.sportDataHour = sportDataHour;
		this.sportDataSteps = sportDataSteps;
		this.sportDataCal = sportDataCal;
		this.sportDataDis = sportDataDis;
	}

}
