/*
 * Holds a step count, a date string and a distance. The two-argument constructor leaves dist at
 * 0.0, and toString omits dist.
 */
package cn.talrolor.zefit2.mykronoz.model;

/**
 * 全部运动记录
 */
public class AllRecordData {
	
	public int steps;//步数
	public String date;//日期
	public double dist;  // 距离
	public AllRecordData(){
		
	}
	public AllRecordData(int steps, String date) {
		super();
		this.steps = steps;
		this.date = date;
	}
	
	
	
	public AllRecordData(int steps, String date, double dist) {
		super();
		this.steps = steps;
		this.date = date;
		this.dist = dist;
	}
	@Override
	public String toString() {
		
		return "steps:" + steps + " date:" + date;
	}

}
