/*
 * Holds a date string with a sleep value, either an int (sleeps) or a double (dsleeps). Each
 * constructor sets only one of the two, and toString prints only sleeps.
 */
package cn.talrolor.zefit2.mykronoz.model;

/**
 * 全部睡眠记录
 */
public class AllSleepRecordData {
	
	public int sleeps;//睡眠时间
	public String date;//日期
	
	public double dsleeps;
	
	public AllSleepRecordData(){
		
	}
	public AllSleepRecordData(int sleeps, String date) {
		super();
		this.sleeps = sleeps;
		this.date = date;
	}
	
	public  AllSleepRecordData(double dsleeps,String datetime){
		this.dsleeps = dsleeps;
		this.date = datetime;
	}
	
	@Override
	public String toString() {
		return "sleeps:" + sleeps + " date:" + date;
	}

}
