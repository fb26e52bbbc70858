/*
 * Plain holder for one day's sports summary, with public mutable fields and a toString that lists
 * all six.
 */
package cn.talrolor.zefit2.mykronoz.model;

/**
 * 每天的运动汇总（表 tb_sports_every_date 的一行）
 */
public class SportsEveryDate {

	public int date_key_pk_id;//主键
	public long date_time_stamp;//当天零点 秒（TimesrUtils.getTimesMorning）
	public int date_steps;//步数
	public int date_energy;//能量
	/**
	 * Kept in 1/1000 kcal: the sports page shows it divided by 1000, so 352000 appears as 352
	 * kcal.
	 */
	public int date_cal;//卡路里
	public int date_goal_energy;//目标能量

	@Override
	public String toString() {
		return "SportsEveryDate [date_key_pk_id=" + date_key_pk_id + ", date_time_stamp=" + date_time_stamp
				+ ", date_steps=" + date_steps + ", date_energy=" + date_energy + ", date_cal=" + date_cal
				+ ", date_goal_energy=" + date_goal_energy + "]";
	}
}
