package cn.talrolor.zefit2.mykronoz.model;

import java.io.Serializable;

/**
 * 一段睡眠时间（开始与结束，毫秒）。一天的睡眠按类型放在 Map<String, List<SleepTime>> 中。
 */
public class SleepTime implements Serializable {

	private static final long serialVersionUID = 1L;

	public long startTime;//开始时间 毫秒
	public long endTime;//结束时间 毫秒
}
