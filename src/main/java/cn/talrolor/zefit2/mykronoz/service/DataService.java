package cn.talrolor.zefit2.mykronoz.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import apps.utils.PublicData;
import cn.talrolor.zefit2.mykronoz.model.SleepData;
import cn.talrolor.zefit2.mykronoz.model.SleepTime;
import cn.talrolor.zefit2.mykronoz.model.SportDataCache;
import cn.talrolor.zefit2.mykronoz.model.SportsEveryDate;

/**
 * <p>Desc: 睡眠记录转成睡眠块，某天的记录转成 24 小时数据</p>
 * 
 * A sleep record (SleepData) marks the moment a state begins; the state lasts until the next
 * record. Status codes, as AddSleepActivity uploads them: 16 goes to bed, 3 falling asleep, 1
 * light sleep, 0 deep sleep, 2 awake, 17 gets up. Time stamps are milliseconds that hold the local
 * wall-clock time as if it were GMT (the screens read them with a GMT calendar).
 * 
 * A sleep map has one list of pieces per state, under the keys "deep", "light", "awake" and
 * "sleep" (falling asleep), and under "datetime" one piece per night, from going to bed to getting
 * up. Durations are in milliseconds. A null map counts as a day without sleep.
 */
public class DataService {

	private static final int SLEEP_DEEP = 0;
	private static final int SLEEP_LIGHT = 1;
	private static final int SLEEP_AWAKE = 2;
	private static final int SLEEP_ENTER = 3;
	private static final int SLEEP_BEGIN = 16;
	private static final int SLEEP_END = 17;

	/**
	 * 云端某天的睡眠记录合成一张图的数据，无记录时为 null
	 */
	public static Map<String, List<SleepTime>> getOneDaySleepTimeList2(List<SleepData> list) {
		return mergeNights(getNights(list));
	}

	/**
	 * 本地数据库某天的睡眠记录合成一张图的数据，无记录时为 null
	 */
	public static Map<String, List<SleepTime>> getOneDaySleepTimeListlocal(List<SleepData> list) {
		return mergeNights(getNights(list));
	}

	/**
	 * 按晚分开的睡眠块，每晚一张表，无记录时为 null
	 */
	public static List<HashMap<String, List<SleepTime>>> getOneDaySleepTimeListByDate(List<SleepData> list) {
		List<HashMap<String, List<SleepTime>>> nights = getNights(list);
		return nights.isEmpty() ? null : nights;
	}

	/**
	 * Same pieces as getOneDaySleepTimeListByDate; the day, week and month screens file each night
	 * under the day of its "datetime" end.
	 */
	public static List<HashMap<String, List<SleepTime>>> getOneDaySleepTimeListByDate2(List<SleepData> list) {
		return getOneDaySleepTimeListByDate(list);
	}

	/**
	 * Splits the records into nights. A night starts at status 16 (or at the first state record
	 * when no 16 comes first) and ends at status 17 (or at the last record). A piece with no
	 * following record has no end and is left out, and so is a piece of no length.
	 */
	private static List<HashMap<String, List<SleepTime>>> getNights(List<SleepData> list) {
		List<HashMap<String, List<SleepTime>>> nights = new ArrayList<HashMap<String, List<SleepTime>>>();
		if (list == null) {
			return nights;
		}
		List<SleepData> sorted = new ArrayList<SleepData>(list);
		// A stable sort, so a 16 and a 3 with the same time keep their order.
		Collections.sort(sorted, new Comparator<SleepData>() {
			@Override
			public int compare(SleepData a, SleepData b) {
				return Long.compare(a.sleep_time_stamp, b.sleep_time_stamp);
			}
		});

		HashMap<String, List<SleepTime>> night = null;
		long nightStart = 0;
		long pieceStart = 0;
		int pieceType = -1;
		long lastTime = 0;
		for (SleepData data : sorted) {
			long time = data.sleep_time_stamp;
			int type = data.sleep_type;
			if (type == SLEEP_BEGIN) {
				if (night != null) {
					addPiece(night, pieceType, pieceStart, time);
					endNight(nights, night, nightStart, time);
				}
				night = new HashMap<String, List<SleepTime>>();
				nightStart = time;
				pieceType = -1;
			} else if (type == SLEEP_END) {
				if (night != null) {
					addPiece(night, pieceType, pieceStart, time);
					endNight(nights, night, nightStart, time);
					night = null;
				}
			} else if (type >= SLEEP_DEEP && type <= SLEEP_ENTER) {
				if (night == null) {
					night = new HashMap<String, List<SleepTime>>();
					nightStart = time;
				} else {
					addPiece(night, pieceType, pieceStart, time);
				}
				pieceType = type;
				pieceStart = time;
			} else {
				continue;
			}
			lastTime = time;
		}
		if (night != null) {
			endNight(nights, night, nightStart, lastTime);
		}
		return nights;
	}

	private static String keyOf(int type) {
		switch (type) {
			case SLEEP_DEEP:
				return "deep";
			case SLEEP_LIGHT:
				return "light";
			case SLEEP_AWAKE:
				return "awake";
			case SLEEP_ENTER:
				return "sleep";
			default:
				return null;
		}
	}

	private static void addPiece(Map<String, List<SleepTime>> night, int type, long start, long end) {
		String key = keyOf(type);
		if (key == null || end <= start) {
			return;
		}
		List<SleepTime> pieces = night.get(key);
		if (pieces == null) {
			pieces = new ArrayList<SleepTime>();
			night.put(key, pieces);
		}
		pieces.add(newSleepTime(start, end));
	}

	/**
	 * A night is kept only when it holds at least one piece.
	 */
	private static void endNight(List<HashMap<String, List<SleepTime>>> nights,
			HashMap<String, List<SleepTime>> night, long start, long end) {
		if (night.isEmpty()) {
			return;
		}
		List<SleepTime> datetime = new ArrayList<SleepTime>();
		datetime.add(newSleepTime(start, end));
		night.put("datetime", datetime);
		nights.add(night);
	}

	private static SleepTime newSleepTime(long start, long end) {
		SleepTime sleepTime = new SleepTime();
		sleepTime.startTime = start;
		sleepTime.endTime = end;
		return sleepTime;
	}

	private static Map<String, List<SleepTime>> mergeNights(List<HashMap<String, List<SleepTime>>> nights) {
		if (nights.isEmpty()) {
			return null;
		}
		Map<String, List<SleepTime>> map = new HashMap<String, List<SleepTime>>();
		for (HashMap<String, List<SleepTime>> night : nights) {
			for (Map.Entry<String, List<SleepTime>> entry : night.entrySet()) {
				List<SleepTime> pieces = map.get(entry.getKey());
				if (pieces == null) {
					pieces = new ArrayList<SleepTime>();
					map.put(entry.getKey(), pieces);
				}
				pieces.addAll(entry.getValue());
			}
		}
		return map;
	}

	private static long total(Map<String, List<SleepTime>> map, String key) {
		long total = 0;
		if (map == null || map.get(key) == null) {
			return total;
		}
		for (SleepTime sleepTime : map.get(key)) {
			total += sleepTime.endTime - sleepTime.startTime;
		}
		return total;
	}

	/**
	 * 浅睡总时长（毫秒）
	 */
	public static long totalLightSleep(Map<String, List<SleepTime>> map) {
		return total(map, "light");
	}

	/**
	 * 深睡总时长（毫秒）
	 */
	public static long totalDeepSleep(Map<String, List<SleepTime>> map) {
		return total(map, "deep");
	}

	/**
	 * 清醒总时长（毫秒）
	 */
	public static long totalAwakeTime(Map<String, List<SleepTime>> map) {
		return total(map, "awake");
	}

	/**
	 * 入睡（状态 3）总时长（毫秒）
	 */
	public static long totalSleepTime(Map<String, List<SleepTime>> map) {
		return total(map, "sleep");
	}

	/**
	 * Time taken to fall asleep, in milliseconds: for each night, from going to bed to the first
	 * light or deep piece. A night with no light or deep sleep adds nothing.
	 */
	public static long EnterSleepTime(Map<String, List<SleepTime>> map) {
		long total = 0;
		if (map == null || map.get("datetime") == null) {
			return total;
		}
		for (SleepTime night : map.get("datetime")) {
			long firstSleep = firstSleepStart(map, night);
			if (firstSleep >= 0) {
				total += firstSleep - night.startTime;
			}
		}
		return total;
	}

	/**
	 * Start of the first light or deep piece inside the night, or -1 when there is none.
	 */
	private static long firstSleepStart(Map<String, List<SleepTime>> map, SleepTime night) {
		long first = -1;
		String[] keys = { "light", "deep" };
		for (String key : keys) {
			if (map.get(key) == null) {
				continue;
			}
			for (SleepTime piece : map.get(key)) {
				if (piece.startTime >= night.startTime && piece.endTime <= night.endTime
						&& (first < 0 || piece.startTime < first)) {
					first = piece.startTime;
				}
			}
		}
		return first;
	}

	/**
	 * 清醒次数：所有清醒块
	 */
	public static int awakeTimes(Map<String, List<SleepTime>> map) {
		if (map == null || map.get("awake") == null) {
			return 0;
		}
		return map.get("awake").size();
	}

	/**
	 * Times woken from sleep: awake pieces that come after the night's first light or deep piece.
	 * Lying awake before falling asleep does not count.
	 */
	public static int awakeTimes2(Map<String, List<SleepTime>> map) {
		int times = 0;
		if (map == null || map.get("awake") == null || map.get("datetime") == null) {
			return times;
		}
		for (SleepTime night : map.get("datetime")) {
			long firstSleep = firstSleepStart(map, night);
			if (firstSleep < 0) {
				continue;
			}
			for (SleepTime awake : map.get("awake")) {
				if (awake.startTime > firstSleep && awake.endTime <= night.endTime) {
					times++;
				}
			}
		}
		return times;
	}

	/**
	 * Steps of the record's day by hour, 0 to 23, from the hourly sports cache. A null record
	 * gives 24 zeros.
	 */
	public static int[] get24HourSportsData2(SportsEveryDate mSportsEveryDate) {
		int[] steps = new int[24];
		for (SportDataCache cache : getDayCacheData(mSportsEveryDate)) {
			if (cache.sportDataHour >= 0 && cache.sportDataHour < 24) {
				steps[cache.sportDataHour] += cache.sportDataSteps;
			}
		}
		return steps;
	}

	/**
	 * Distance of the record's day by hour, 0 to 23, in kilometres (the cache holds metres). A null
	 * record gives 24 zeros.
	 */
	public static float[] get24HourSportsData2_Distance(SportsEveryDate mSportsEveryDate) {
		float[] distance = new float[24];
		for (SportDataCache cache : getDayCacheData(mSportsEveryDate)) {
			if (cache.sportDataHour >= 0 && cache.sportDataHour < 24) {
				distance[cache.sportDataHour] += cache.sportDataDis / 1000;
			}
		}
		return distance;
	}

	/**
	 * The record's date_time_stamp is the day's local midnight in seconds; its local date names
	 * the cache day.
	 */
	private static List<SportDataCache> getDayCacheData(SportsEveryDate mSportsEveryDate) {
		if (mSportsEveryDate == null) {
			return new ArrayList<SportDataCache>();
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.setTimeZone(TimeZone.getDefault());
		String day = sdf.format(new Date(mSportsEveryDate.date_time_stamp * 1000L));
		int[] re = new int[1];
		return new DBService(PublicData.appContext2).getCacheDataByHours(day, day, re);
	}
}
