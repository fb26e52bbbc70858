package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the app's cloud server, which can't be had here. It listens on 127.0.0.1 at a
 * port it picks; a run points the app at it with {@code StringUtil.domain = server.getUrl()}.
 * It keeps accounts, per-user settings, device bindings, firmware, and the sport, sleep and
 * heart-rate data it is given (by the app's uploads or by the Java calls below), all in memory.
 * Every reply is JSON {"result", "message", "data"}; result "0" is success.
 *
 * Result codes: 1101 wrong password, 1102 unknown account, 1105 email already registered,
 * 4001 forgot password for an unknown email, 7782 device bound to another account, 7784 device
 * not bound to this account, 7789 device not bound, 7795 a device of the same type already bound,
 * 7790 no newer firmware, 1000 nothing stored for the request, 1001 missing parameter.
 *
 * Parameters (form, query or JSON body alike): register email, password (MD5 with
 * encryptMode=1, else plain), userName, sex (0 male, 1 female), birthday (yyyy-MM-dd), height,
 * weight, unit (0 inch/lb, 1 cm/kg); set_user_info userId and any of those profile fields;
 * goals set personId, steps, dist, cal, activity, sleep (read back by GET target/{userId}), and
 * sleep/target personId, sleep (the sleep goal alone);
 * settings (sleep remind, inactivity, notify, sync switch, heart-rate config) userId or personId
 * and the fields to store, returned as given by the matching get; reminders add userId and its
 * fields (answers remindId), delete userId, remindId, modify userId, remindId, status;
 * sportdataupload {"personId", "details":[{"startTime" ms, "steps", "cal", "dist"}]}.
 */
public class CloudServer {

	private HttpServer server;
	private final Map<String, Account> accountsByEmail = new LinkedHashMap<String, Account>();
	private final Map<String, Account> accountsById = new HashMap<String, Account>();
	/** watchId -> userId of the account it is bound to. */
	private final Map<String, String> bindings = new HashMap<String, String>();
	/** watchId -> firmware version the app reported for it. */
	private final Map<String, String> deviceVersions = new HashMap<String, String>();
	/** deviceType (e.g. L38A0000) -> {version, file}. */
	private final Map<String, Object[]> firmware = new HashMap<String, Object[]>();
	/** Emails a password reset was requested for, in order. */
	public final List<String> passwordResetRequests = new ArrayList<String>();
	private int nextUserId = 1001;
	private int nextId = 1;

	private static class Account {
		String userId, email, md5Password, token = "";
		final Map<String, String> profile = new LinkedHashMap<String, String>();
		/** settings kind (goal, sleepremind, ...) -> stored fields. */
		final Map<String, Map<String, Object>> settings = new HashMap<String, Map<String, Object>>();
		final Map<Integer, Map<String, Object>> reminders = new TreeMap<Integer, Map<String, Object>>();
		/** {timeMs, steps, cal, dist} */
		final List<double[]> sport = new ArrayList<double[]>();
		final List<JSONObject> sleep = new ArrayList<JSONObject>();
		/** {timeMs, bpm} */
		final List<long[]> heartRate = new ArrayList<long[]>();
	}

	/** Starts a server on 127.0.0.1 at a free port. */
	public static CloudServer start() throws IOException {
		CloudServer cs = new CloudServer();
		cs.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cs.server.createContext("/", cs.new Router());
		cs.server.start();
		return cs;
	}

	/** The address to put in StringUtil.domain, e.g. "http://127.0.0.1:40123". */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	// ---- Java calls for a run or a test ----

	/** Registers an account (plain password) as the app's register request would; returns its user id. */
	public synchronized String addAccount(String email, String password, String userName) throws JSONException {
		Map<String, String> p = new HashMap<String, String>();
		p.put("email", email);
		p.put("password", password);
		p.put("userName", userName);
		return register(p).optJSONObject("data").optString("userId");
	}

	/** Binds watchId to the account as the app's bind request would; returns the result code. */
	public synchronized String bindDevice(String userId, String watchId) throws JSONException {
		Map<String, String> p = new HashMap<String, String>();
		p.put("watchId", watchId);
		return bind(account(userId), p).getString("result");
	}

	/** Firmware for deviceType (L38A0000, L28W0000): check_version offers it to any lower version. */
	public synchronized void setFirmware(String deviceType, String version, File hexFile) {
		firmware.put(deviceType, new Object[]{version, hexFile});
	}

	/** One sport sample of the user at timeMs. */
	public synchronized void addSport(String userId, long timeMs, int steps, double cal, double dist) {
		account(userId).sport.add(new double[]{timeMs, steps, cal, dist});
	}

	/** One sleep record in the shape the app uploads (startTime, endTime, durations, details). */
	public synchronized void addSleepRecord(String userId, String recordJson) throws JSONException {
		storeSleep(account(userId), new JSONObject(recordJson));
	}

	/** One heart-rate reading of the user at timeMs. */
	public synchronized void addHeartRate(String userId, long timeMs, int bpm) {
		account(userId).heartRate.add(new long[]{timeMs, bpm});
	}

	private Account account(String userId) {
		Account a = accountsById.get(userId);
		if (a == null)
			throw new IllegalArgumentException("no account " + userId);
		return a;
	}

	// ---- HTTP ----

	private class Router implements HttpHandler {
		public void handle(HttpExchange ex) throws IOException {
			String path = ex.getRequestURI().getPath();
			byte[] body = readAll(ex.getRequestBody());
			if (path.startsWith("/firmware/")) {
				sendFirmware(ex, path.substring("/firmware/".length()));
				return;
			}
			JSONObject reply;
			try {
				Map<String, String> p = params(ex.getRequestURI().getRawQuery(), new String(body, "UTF-8"));
				synchronized (CloudServer.this) {
					reply = route(path, p, new String(body, "UTF-8"));
				}
			} catch (JSONException | RuntimeException e) {
				reply = reply("1001", "bad request: " + e.getMessage(), new JSONObject());
			}
			if (reply == null) {
				send(ex, 404, "text/plain", ("no such path " + path).getBytes("UTF-8"));
				return;
			}
			send(ex, 200, "application/json;charset=UTF-8", reply.toString().getBytes("UTF-8"));
		}
	}

	private void sendFirmware(HttpExchange ex, String name) throws IOException {
		Object[] fw;
		synchronized (this) {
			fw = firmware.get(name.replace(".hex", ""));
		}
		if (fw == null) {
			send(ex, 404, "text/plain", "no firmware".getBytes("UTF-8"));
			return;
		}
		ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name + "\"");
		send(ex, 200, "application/octet-stream", Files.readAllBytes(((File) fw[1]).toPath()));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] out) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
			bo.write(buf, 0, n);
		return bo.toByteArray();
	}

	/** Query string and form or JSON body, flattened into one map (JSON arrays kept as text). */
	private static Map<String, String> params(String query, String body) throws JSONException, IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		String b = body.trim();
		for (String part : new String[]{query, b.startsWith("{") ? null : b}) {
			if (part == null || part.isEmpty())
				continue;
			for (String kv : part.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}
		if (b.startsWith("{")) {
			JSONObject j = new JSONObject(b);
			for (Iterator<String> it = j.keys(); it.hasNext(); ) {
				String k = it.next();
				p.put(k, String.valueOf(j.get(k)));
			}
		}
		return p;
	}

	private static JSONObject reply(String result, String message, Object data) {
		try {
			return new JSONObject().put("result", result).put("message", message).put("data", data);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject ok(Object data) {
		return reply("0", "success", data);
	}

	private JSONObject route(String path, Map<String, String> p, String body) throws JSONException {
		if (path.equals("/sport/api/reg_for_france"))
			return register(p);
		if (path.equals("/sport/api/login"))
			return login(p);
		if (path.equals("/sport/api/forgot_passwd")) {
			if (!accountsByEmail.containsKey(p.get("email")))
				return reply("4001", "unknown email", new JSONObject());
			passwordResetRequests.add(p.get("email"));
			return ok(new JSONObject());
		}
		if (path.equals("/common/api/check_version"))
			return checkVersion(p);
		if (path.equals("/sport/api/get_binddevices")) {
			String owner = bindings.get(p.get("watchId"));
			if (owner == null)
				return reply("7789", "device not bound", new JSONObject());
			return ok(new JSONObject().put("watchId", p.get("watchId")).put("email", accountsById.get(owner).email));
		}
		if (path.equals("/sport/api/set_device_version")) {
			deviceVersions.put(p.get("watchId"), p.get("firmwareVersion"));
			return ok(new JSONObject());
		}
		if (path.equals("/sport/api/get_device_version")) {
			String v = deviceVersions.get(p.get("watchId"));
			if (v == null)
				return reply("1000", "no version", new JSONObject());
			return ok(new JSONObject().put("watchId", p.get("watchId")).put("firmwareVersion", v));
		}
		// Everything below belongs to one account.
		String uid = path.startsWith("/appscomm/api/token/") ? path.substring(20)
				: path.startsWith("/appscomm/api/sport-info/target/") && !path.endsWith("/set") ? path.substring(32)
				: first(p, "userId", "personId");
		Account a = uid == null ? null : accountsById.get(uid);
		if (a == null)
			return isApiPath(path) ? reply("1102", "unknown account", new JSONObject()) : null;
		if (path.startsWith("/appscomm/api/token/")) {
			a.token = UUID.randomUUID().toString();
			return ok(new JSONObject().put("accessToken", a.token).put("userId", a.userId));
		}
		if (path.equals("/sport/api/set_user_info")) {
			for (String k : new String[]{"userName", "sex", "birthday", "height", "weight", "unit"})
				if (p.containsKey(k))
					a.profile.put(k, p.get(k));
			return ok(accountData(a));
		}
		if (path.equals("/sport/api/device_bind"))
			return bind(a, p);
		if (path.equals("/sport/api/device_unbind")) {
			if (!a.userId.equals(bindings.get(p.get("watchId"))))
				return reply("7784", "device not bound to this account", new JSONObject());
			bindings.remove(p.get("watchId"));
			return ok(new JSONObject());
		}
		String kind = settingKind(path);
		if (kind != null) {
			if (path.contains("/set") || path.contains("upload") || kind.equals("sleepgoal")) {
				Map<String, Object> s = new LinkedHashMap<String, Object>(p);
				s.remove("userId");
				s.remove("personId");
				a.settings.put(kind, s);
				return ok(new JSONObject(s));
			}
			Map<String, Object> s = a.settings.get(kind);
			return s == null ? reply("1000", "nothing stored", new JSONObject()) : ok(new JSONObject(s));
		}
		if (path.equals("/sport/api/get_remind_info")) {
			JSONArray arr = new JSONArray();
			for (Map<String, Object> r : a.reminders.values())
				arr.put(new JSONObject(r));
			return ok(arr);
		}
		if (path.equals("/sport/api/add_remind_info")) {
			Map<String, Object> r = new LinkedHashMap<String, Object>(p);
			r.remove("userId");
			r.put("remindId", nextId);
			a.reminders.put(nextId++, r);
			return ok(new JSONObject(r));
		}
		if (path.equals("/sport/api/delete_remind_info") || path.equals("/sport/api/modify_remind_status")) {
			Integer id = Integer.valueOf(p.get("remindId"));
			if (!a.reminders.containsKey(id))
				return reply("1000", "no such reminder", new JSONObject());
			if (path.endsWith("delete_remind_info"))
				return ok(new JSONObject(a.reminders.remove(id)));
			a.reminders.get(id).put("status", p.get("status"));
			return ok(new JSONObject(a.reminders.get(id)));
		}
		if (path.equals("/appscomm/api/comm/api/sportdataupload")) {
			JSONArray d = new JSONArray(p.get("details"));
			for (int i = 0; i < d.length(); i++) {
				JSONObject s = d.getJSONObject(i);
				a.sport.add(new double[]{s.getLong("startTime"), s.getInt("steps"), s.getDouble("cal"), s.getDouble("dist")});
			}
			return ok(new JSONObject());
		}
		if (path.equals("/appscomm/api/sleep/record/upload")) {
			storeSleep(a, new JSONObject(body));
			return ok(new JSONObject());
		}
		if (path.equals("/sport/api/get_sport_total"))
			return ok(sportTotals(a, time(p.get("startTime")), time(p.get("endTime")), p.get("queryType"))).put("servertime", System.currentTimeMillis() / 1000);
		if (path.equals("/appscomm/api/sleep/record"))
			return ok(sleepRecords(a, Long.parseLong(p.get("startTime")), Long.parseLong(p.get("endTime"))));
		if (path.equals("/appscomm/api/sleep/total"))
			return ok(sleepTotals(a, Long.parseLong(p.get("startTime")), Long.parseLong(p.get("endTime")), p.get("queryType")));
		if (path.equals("/appscomm/api/heartrate/record"))
			return ok(heartRates(a, time(p.get("startTime")), time(p.get("endTime"))));
		return null;
	}

	private static boolean isApiPath(String path) {
		return path.startsWith("/sport/api/") || path.startsWith("/appscomm/api/");
	}

	/** The kind of per-user setting a path reads or writes, or null. */
	private static String settingKind(String path) {
		if (path.startsWith("/appscomm/api/sport-info/target"))
			return "goal";
		if (path.equals("/appscomm/api/sleep/target"))
			return "sleepgoal";
		if (path.endsWith("_sleep_remind"))
			return "sleepremind";
		if (path.endsWith("_stay_remind"))
			return "inactivity";
		if (path.endsWith("_notify_info"))
			return "notify";
		if (path.endsWith("_sync_switch"))
			return "sync";
		if (path.startsWith("/appscomm/api/personconfig/"))
			return "heartrate";
		return null;
	}

	private static String first(Map<String, String> p, String k1, String k2) {
		return p.containsKey(k1) ? p.get(k1) : p.get(k2);
	}

	private JSONObject register(Map<String, String> p) throws JSONException {
		String email = p.get("email");
		if (email == null || p.get("password") == null)
			return reply("1001", "email and password needed", new JSONObject());
		if (accountsByEmail.containsKey(email))
			return reply("1105", "email already registered", new JSONObject());
		Account a = new Account();
		a.userId = String.valueOf(nextUserId++);
		a.email = email;
		a.md5Password = "1".equals(p.get("encryptMode")) ? p.get("password").toLowerCase(Locale.US) : md5(p.get("password"));
		for (String k : new String[]{"userName", "sex", "birthday", "height", "weight", "unit"})
			if (p.containsKey(k))
				a.profile.put(k, p.get(k));
		accountsByEmail.put(email, a);
		accountsById.put(a.userId, a);
		return ok(accountData(a));
	}

	private JSONObject login(Map<String, String> p) throws JSONException {
		Account a = accountsByEmail.get(p.get("account"));
		if (a == null)
			return reply("1102", "unknown account", new JSONObject());
		String pwd = p.get("password") == null ? "" : p.get("password");
		if (!"1".equals(p.get("encryptMode")))
			pwd = md5(pwd);
		if (!a.md5Password.equalsIgnoreCase(pwd))
			return reply("1101", "wrong password", new JSONObject());
		return ok(accountData(a));
	}

	/** userId, email, userName, the bound device (watchId, "" if none) and the profile fields. */
	private JSONObject accountData(Account a) throws JSONException {
		JSONObject d = new JSONObject(a.profile);
		d.put("userId", a.userId);
		d.put("email", a.email);
		String watch = "";
		for (Map.Entry<String, String> e : bindings.entrySet())
			if (e.getValue().equals(a.userId))
				watch = e.getKey();
		d.put("watchId", watch);
		return d;
	}

	private JSONObject bind(Account a, Map<String, String> p) throws JSONException {
		String watchId = p.get("watchId");
		if (watchId == null || watchId.length() < 5)
			return reply("1001", "watchId needed", new JSONObject());
		String owner = bindings.get(watchId);
		if (owner != null && !owner.equals(a.userId))
			return reply("7782", "device bound to another account", new JSONObject().put("email", accountsById.get(owner).email));
		for (Map.Entry<String, String> e : bindings.entrySet())
			if (e.getValue().equals(a.userId) && !e.getKey().equals(watchId)
					&& e.getKey().substring(2, 5).equals(watchId.substring(2, 5)))
				return reply("7795", "a device of this type is already bound", new JSONObject());
		bindings.put(watchId, a.userId);
		return ok(new JSONObject().put("watchId", watchId).put("userId", a.userId));
	}

	private JSONObject checkVersion(Map<String, String> p) throws JSONException {
		Object[] fw = firmware.get(p.get("deviceType"));
		if (fw == null || compareVersions((String) fw[0], p.get("version")) <= 0)
			return reply("7790", "no newer firmware", new JSONObject());
		return ok(new JSONObject().put("version", fw[0]).put("deviceType", p.get("deviceType"))
				.put("updateurl", getUrl() + "/firmware/" + p.get("deviceType") + ".hex"));
	}

	/** Compares "main.sub" versions part by part as numbers: "1.05" is above "1.4" (5 > 4). */
	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = (b == null ? "0" : b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(i < x.length ? Integer.parseInt(x[i].trim()) : 0, i < y.length ? Integer.parseInt(y[i].trim()) : 0);
			if (c != 0)
				return c;
		}
		return 0;
	}

	private void storeSleep(Account a, JSONObject rec) throws JSONException {
		JSONArray details = rec.optJSONArray("details");
		if (details != null)
			for (int i = 0; i < details.length(); i++)
				details.getJSONObject(i).put("id", nextId++);
		rec.put("id", nextId++);
		a.sleep.add(rec);
	}

	/** Sleep records whose day (sleepDate, else endTime) falls in [start, end), with details. */
	private static JSONArray sleepRecords(Account a, long start, long end) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject r : a.sleep) {
			long t = sleepDay(r);
			if (t >= start && t < end)
				out.put(r);
		}
		return out;
	}

	private static long sleepDay(JSONObject r) {
		return r.has("sleepDate") ? r.optLong("sleepDate") : r.optLong("endTime");
	}

	/** Sleep durations summed per day ("days", type 1) or weekday ("weeks", type 2), in hours. */
	private static JSONArray sleepTotals(Account a, long start, long end, String type) throws JSONException {
		Map<String, double[]> sums = new TreeMap<String, double[]>();
		String[] keys = {"sleepDuration", "awakeDuration", "lightDuration", "deepDuration", "totalDuration", "awakeCount"};
		for (JSONObject r : a.sleep) {
			long t = sleepDay(r);
			if (t < start || t >= end)
				continue;
			String key = "2".equals(type) ? weekday(t) : format("yyyyMMdd", t);
			double[] s = sums.get(key);
			if (s == null)
				sums.put(key, s = new double[keys.length]);
			for (int i = 0; i < keys.length; i++)
				s[i] += r.optDouble(keys[i], 0);
		}
		JSONArray out = new JSONArray();
		for (Map.Entry<String, double[]> e : sums.entrySet()) {
			JSONObject o = new JSONObject().put("2".equals(type) ? "weeks" : "days", e.getKey());
			for (int i = 0; i < keys.length - 1; i++)
				o.put(keys[i], e.getValue()[i] / 60.0);
			o.put("awakeCount", (int) e.getValue()[keys.length - 1]);
			out.put(o);
		}
		return out;
	}

	/** Sport summed by hour ("hours", type 2), day ("days", type 1) or weekday ("weeks", type 3). */
	private static JSONArray sportTotals(Account a, long start, long end, String type) throws JSONException {
		String field = "1".equals(type) ? "days" : "3".equals(type) ? "weeks" : "hours";
		Map<String, double[]> sums = new TreeMap<String, double[]>();
		for (double[] s : a.sport) {
			long t = (long) s[0];
			if (t < start || t / 1000 > end / 1000)
				continue;
			String key = field.equals("days") ? format("yyyyMMdd", t) : field.equals("weeks") ? weekday(t) : format("yyyyMMddHH", t);
			double[] sum = sums.get(key);
			if (sum == null)
				sums.put(key, sum = new double[3]);
			for (int i = 0; i < 3; i++)
				sum[i] += s[i + 1];
		}
		JSONArray out = new JSONArray();
		for (Map.Entry<String, double[]> e : sums.entrySet())
			out.put(new JSONObject().put(field, e.getKey()).put("steps", (int) e.getValue()[0])
					.put("cal", e.getValue()[1]).put("dist", e.getValue()[2]));
		return out;
	}

	/** Heart-rate readings in [start, end], one point each. */
	private static JSONArray heartRates(Account a, long start, long end) throws JSONException {
		JSONArray out = new JSONArray();
		for (long[] h : a.heartRate)
			if (h[0] >= start && h[0] / 1000 <= end / 1000) {
				String t = format("yyyy-MM-dd HH:mm:ss", h[0]);
				out.put(new JSONObject().put("heartMin", h[1]).put("heartMax", h[1]).put("heartAvg", h[1])
						.put("startTime", t).put("endTime", t));
			}
		return out;
	}

	private static String weekday(long t) {
		return new SimpleDateFormat("EEEE", Locale.ENGLISH).format(t);
	}

	private static String format(String pattern, long t) {
		return new SimpleDateFormat(pattern, Locale.US).format(t);
	}

	/** "yyyy-MM-dd HH:mm:ss" in local time, or milliseconds. */
	private static long time(String s) throws JSONException {
		try {
			return s.matches("\\d+") ? Long.parseLong(s) : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s).getTime();
		} catch (ParseException e) {
			throw new JSONException("bad time " + s);
		}
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
