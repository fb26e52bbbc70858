/*
 * Plain holder for one sleep row, filled in one go by the constructor. Its fields stay public and
 * mutable, and toString lists all three for logging.
 */
package cn.talrolor.zefit2.mykronoz.model;

/**
 * 一条睡眠记录（表 tb_sleep / tb_sleep_cache 的一行）：某时刻进入的睡眠状态
 */
public class SleepData {

	public int sleep_key_pk_id;//主键
	public int sleep_type;//睡眠状态
	public long sleep_time_stamp;//时间戳 毫秒

	public SleepData(int sleep_key_pk_id, int sleep_type, long sleep_time_stamp) {
		this.sleep_key_pk_id = sleep_key_pk_id;
		this.sleep_type = sleep_type;
		this.sleep_time_stamp = sleep_time_stamp;
	}

	@Override
	public String toString() {
		return "SleepData [sleep_key_pk_id=" + sleep_key_pk_id + ", sleep_type=" + sleep_type
				+ ", sleep_time_stamp=" + sleep_time_stamp + "]";
	}
}
