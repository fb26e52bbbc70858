package cn.talrolor.zefit2.mykronoz.model;

/**
 * 一条运动记录（表 tb_sports_data 的一行）
 */
public class SportsData {

	public int sports_key_pk_id;//主键
	public int sport_type;//运动类型
	public long sport_time_stamp;//时间戳
	public int sport_steps;//步数
	public int sport_energy;//能量
	public int sport_cal;//卡路里
}
