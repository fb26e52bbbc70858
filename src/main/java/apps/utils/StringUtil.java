/*
 * Supplies the server endpoint URLs, a few configuration values and watch-type lookups used across
 * the app. Almost every getter follows one pattern: load the raw server properties resource
 * through a fresh PropertiesUtil, look up a key with a domain-based default, then return domain
 * plus a fixed path. Because domain is a mutable static read at call time, reassigning it switches
 * the host for every later URL. Only the terms-of-service and support-email getters return the
 * looked-up property value, and the company-website getter returns website. The two watch-id
 * helpers work on the serial number alone.
 */
package apps.utils;

import android.content.Context;

import cn.talrolor.zefit2.mykronoz.R;

import java.util.Properties;

// Each getter reads the raw server properties, but returns the endpoint built from domain.
public class StringUtil {
	
	/**
	 * Returned unchanged by getCompanyWebStr; it does not follow domain, so switching domain to
	 * testDomain leaves the company site as it is.
	 */
	public static String website = "http://www.vendor.example";
	public static String testDomain = "http://test.vendor.example";
	public static String releaseDomain = "http://app.vendor.example";
	/**
	 * Every getter reads this field at call time rather than caching a URL, so assigning
	 * testDomain here, or anywhere before a request is built, redirects all later endpoints, while
	 * URLs already handed out keep the old host.
	 */
	public static String domain = releaseDomain;
	/**
	 * Each call builds a new PropertiesUtil and loads R.raw.server again, so the raw resource is
	 * parsed once per URL requested; the same holds for every getter below that follows this
	 * pattern.
	 */
	public static String getLoginStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		// The looked-up value stays in a local, and the method returns domain plus the fixed path,
		// so with domain left at releaseDomain the result is releaseDomain + "/sport/api/login"
		// whatever server.login.address holds.
		String loginStr = props.getProperty("server.login.address",domain+"/sport/api/login");
		return domain+"/sport/api/login";
	}
	
	public static String getRegStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		// As in getLoginStr, the result is domain + "/sport/api/reg_for_france" and does not
		// depend on server.reg.address.
		String loginStr = props.getProperty("server.reg.address",domain+"/sport/api/reg_for_france");
		return domain+"/sport/api/reg_for_france";		
	}
	
	public static String getSetSleepStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		// The default given for server.set_sleeptime is the goal-setting path, which differs from
		// what is returned; callers always get domain + "/sport/api/set_sleep_remind".
		String loginStr = props.getProperty("server.set_sleeptime",domain+"/appscomm/api/sport-info/target/set");
		return domain+"/sport/api/set_sleep_remind";
	}

	public static String getSetInactivityStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String loginStr = props.getProperty("server.set_stay_remind",domain+"/appscomm/api/sport-info/target/set");
		return domain+"/sport/api/set_stay_remind";
	}
	
	public static String getInactivityStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String loginStr = props.getProperty("server.get_stay_remind",domain+"/appscomm/api/sport-info/target/");
		// The get/set inactivity pair returns the get_stay_remind and set_stay_remind paths
		// respectively, while both defaults point at the sport-info target path.
		return domain+"/sport/api/get_stay_remind";
	}
	
	public static String getRegImgUrlStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String loginStr = props.getProperty("server.imgpath",domain+"/sportimg/user");
		// Unlike the API getters, this yields the image path root domain + "/sportimg/user", with
		// no trailing slash.
		return domain+"/sportimg/user";
	}
	
	public static String getUploadImgStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		// The default for server.uploadimg is the registration path, but the method returns domain
		// + "/sport/api/set_upload_img_ex".
		String loginStr = props.getProperty("server.uploadimg",domain+"/sport/api/reg_for_france");
		return domain+"/sport/api/set_upload_img_ex";
	}
	
	public static String getSetUserInfoStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String setInfoStr = props.getProperty("server.set.userinfo",domain+"/sport/api/set_user_info");
		return domain+"/sport/api/set_user_info";
	}
	
	public static String getModifyPassStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String setInfoStr = props.getProperty("server.modify.password",domain+"/sport/api/modify_password");
		return domain+"/sport/api/modify_password";
	}
	
	public static String getCheckBindStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		// The fallback here is a loopback address instead of a domain-based URL; the method still
		// returns a URL built from domain.
		String checkBindDeviceStr = props.getProperty("server.bind.check","127.0.0.1");
		return domain+"/sport/api/get_binddevices";
	}
	
	public static String getBindStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String bindStr = props.getProperty("server.bind.bind",domain+"/sport/api/device_bind");
		return domain+"/sport/api/device_bind";
	}
	
	public static String getUnBindStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String unBindDeviceStr = props.getProperty("server.bind.unbind",domain+"/sport/api/device_unbind");
		return domain+"/sport/api/device_unbind";
	}
	
	public static String getUploadFwVerStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		// Same loopback fallback as getCheckBindStr; the returned URL is domain +
		// "/sport/api/set_device_version".
		String getUploadFwVerStr = props.getProperty("server.uploadFwVer","127.0.0.1");
		return domain+"/sport/api/set_device_version";
	}
	
	public static String getCheckFirewareStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String checkFireWareStr = props.getProperty("server.fireware.check",domain+"/common/api/get_firmware_info");
		return domain+"/common/api/get_firmware_info";
	}
	
	public static String getCheckVersionStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		// getDownLoadServerUrl below reads this same key and returns this same URL.
		String checkVersionStr = props.getProperty("server.version.check",domain+"/common/api/check_version");
		return domain+"/common/api/check_version";
	}
	
	public static String getDownloadFwVerStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		// The firmware-version getters return get_device_version and set_device_version under
		// /sport/api, while this default uses the sport-info target path.
		String downloadFwVerStr = props.getProperty("server.downloadFwVer",domain+"/appscomm/api/sport-info/target/");
		return domain+"/sport/api/get_device_version";
	}
	
	public static String getForgotPassStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String forgotPassStr = props.getProperty("server.forgotpwd.address",domain+"/sport/api/forgot_passwd");
		return domain+"/sport/api/forgot_passwd";
	}
	
	public static String getGogalStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String gogalStr = props.getProperty("server.goal.get",domain+"/appscomm/api/sport-info/target/");
		// The returned goal URL has no trailing slash, while the default passed for
		// server.goal.get ends with one; only the returned form reaches callers.
		return domain+"/appscomm/api/sport-info/target";
	}
	
	public static String getSetGogalStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String setGogalStr = props.getProperty("server.goal.set",domain+"/appscomm/api/sport-info/target/set");
		return domain+"/appscomm/api/sport-info/target/set";
	}
	
	public static String getSleepStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String sleepStr = props.getProperty("server.get_sleeptime",domain+"/appscomm/api/sport-info/target/");
		return domain+"/sport/api/get_sleep_remind";
	}
	
	public static String getSetSleepGogalStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String setSleepGogalStr = props.getProperty("server.upload_sleepgoal",domain+"/appscomm/api/sport-info/target/set");
		// Sleep-goal upload goes to /appscomm/api/sleep/target, not to the /sport/api family used
		// by the sleep-remind getters.
		return domain+"/appscomm/api/sleep/target";
	}
	
	public static String getNotiSwitchStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String notiSwitchStr = props.getProperty("server.get_notisw",domain+"/appscomm/api/sport-info/target/");
		// The notification-switch getters return get_notify_info and set_notify_info; the keys
		// server.get_notisw and server.set_notisw do not affect the result.
		return domain+"/sport/api/get_notify_info";
	}
	
	public static String getSetNotiSwitchStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String notiSwitchStr = props.getProperty("server.set_notisw",domain+"/appscomm/api/sport-info/target/");
		return domain+"/sport/api/set_notify_info";
	}
	
	public static String getHeartRateConfigStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String notiSwitchStr = props.getProperty("server.get_heartrate_config",domain+"/appscomm/api/personconfig/getPersonConfig");
		// Heart-rate configuration is read from getPersonConfig and written through
		// uploadPersonConfig, both under /appscomm/api/personconfig.
		return domain+"/appscomm/api/personconfig/getPersonConfig";
	}
	
	public static String getSetHeartRateConfigStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String notiSwitchStr = props.getProperty("server.set_heartrate_config",domain+"/appscomm/api/personconfig/uploadPersonConfig");
		return domain+"/appscomm/api/personconfig/uploadPersonConfig";
	}

	public static String getTokenStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String notiSwitchStr = props.getProperty("server.access.token",domain+"/appscomm/api/token");
		// Returns domain + "/appscomm/api/token"; the value of server.access.token in the raw file
		// has no effect on it.
		return domain+"/appscomm/api/token";
	}
	
	public static String getSyncSwitchStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String syncSwitchStr = props.getProperty("server.get_syncsw",domain+"/appscomm/api/sport-info/target/set");
		// The sync-switch pair returns get_sync_switch and set_sync_switch under /sport/api.
		return domain+"/sport/api/get_sync_switch";
	}
	
	public static String getSetSyncSwitchStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String syncSwitchStr = props.getProperty("server.set_syncsw",domain+"/appscomm/api/sport-info/target/set");
		return domain+"/sport/api/set_sync_switch";
	}
	
	public static String getRemindStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String syncSwitchStr = props.getProperty("server.remind.get",domain+"/sport/api/get_remind_info");
		// The four reminder getters (get, add, delete, modify status) share the /sport/api prefix
		// and differ only in the final segment, e.g. domain + "/sport/api/delete_remind_info" for
		// deletion.
		return domain+"/sport/api/get_remind_info";
	}
	
	public static String getAddRemindStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String syncSwitchStr = props.getProperty("server.remind.add",domain+"/sport/api/add_remind_info");
		return domain+"/sport/api/add_remind_info";
	}

	public static String getDelRemindStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String syncSwitchStr = props.getProperty("server.remind.del",domain+"/sport/api/delete_remind_info");
		return domain+"/sport/api/delete_remind_info";
	}

	public static String getModRemindStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String syncSwitchStr = props.getProperty("server.remind.mod",domain+"/sport/api/modify_remind_status");
		return domain+"/sport/api/modify_remind_status";
	}

	public static String getServiceAddressStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		// Here the property value is returned: a server.terms.service.address entry in the raw
		// file overrides the default, and with no entry the result is domain +
		// "/credits-legal-mentions/", trailing slash included.
		String getServiceAddressStr = props.getProperty("server.terms.service.address",domain+"/credits-legal-mentions/");
		return getServiceAddressStr;
	}
	
	public static String getSportDataStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String downloadFwVerStr = props.getProperty("server.get.sport.data",domain+"/sport/api/get_sport_total");
		// Totals come from two prefixes: sport totals under /sport/api, sleep totals under
		// /appscomm/api/sleep.
		return domain+"/sport/api/get_sport_total";
	}
	public static String getSleepDataStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String downloadFwVerStr = props.getProperty("server.get.sleep.total.data",domain+"/appscomm/api/sleep/total");
		return domain+"/appscomm/api/sleep/total";
	}

	public static String getUploadSportDataStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String downloadFwVerStr = props.getProperty("server.upload.sport.data",domain+"/comm/api/sportdataupload");
		// The returned upload path is domain + "/appscomm/api/comm/api/sportdataupload", which
		// nests comm/api under appscomm/api and differs from the default
		// "/comm/api/sportdataupload".
		return domain+"/appscomm/api/comm/api/sportdataupload";
	}
	public static String getUploadSleepDataStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		String downloadFwVerStr = props.getProperty("server.upload.sleep.data",domain+"/appscomm/api/sleep/record/upload");
		// Sleep records upload under /appscomm/api/sleep, the same prefix as the sleep totals
		// getter.
		return domain+"/appscomm/api/sleep/record/upload";
	}
	
	public static String getEmailStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		// The support email comes from server.support.email when present, otherwise from the
		// literal default; it is not built from domain, so switching domain does not change it.
		String downloadFwVerStr = props.getProperty("server.support.email","support@vendor.example");
		return downloadFwVerStr;
	}
	
	// Characters 2..4 of the watch serial number identify the device type.
	public  static String getTypeByWatchId(Context ct, String Sn) {
        // Sn must be non-null and at least five characters long, or substring throws; for
        // "AB123456" the type code is "123".
        String bindDeviceType = Sn.substring(2, 5);
        // Each branch assigns the constant it just matched, so the returned code always has the
        // same content as the three-character slice.
        if (bindDeviceType.equals(PublicData.TYPE_l28)) {
            bindDeviceType = PublicData.TYPE_l28;
        } else if (bindDeviceType.equals(PublicData.TYPE_L38)) {
            bindDeviceType = PublicData.TYPE_L38;
        }
        return bindDeviceType;
    }

    public  static String getNameByWatchId(Context ct, String Sn) {
        // Uses the same slice as getTypeByWatchId, with the same length precondition on Sn.
        String bindDeviceName = Sn.substring(2, 5);
        if (bindDeviceName.equals(PublicData.TYPE_l28)) {
            // A recognised code is replaced by its display name from PublicData; any other code,
            // e.g. "123", is returned as the raw slice, so callers may see a code where they
            // expect a name.
            bindDeviceName = PublicData.NAME_ZEFIT2;
        } else if (bindDeviceName.equals(PublicData.TYPE_L38)) {
            bindDeviceName = PublicData.NAME_ZEFIT2PULSE;
        }
        return bindDeviceName;
    }
	
	public static String getCompanyWebStr(Context ct){
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		// The fallback for server.company.website.adress is domain, but the method returns website
		// regardless of the file.
		String checkVersionStr = props.getProperty("server.company.website.adress",domain);
		return website;
	}

	public static String getDownLoadServerUrl(Context ct) {
		PropertiesUtil pu = new PropertiesUtil();
		pu.initResRawPropFile(ct, R.raw.server);
		Properties props = pu.getPropsObj();
		// Same key, default and result as getCheckVersionStr.
		String checkVersionStr = props.getProperty("server.version.check",domain+"/common/api/check_version");
		return domain+"/common/api/check_version";
	}

}
