package apps.utils;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取 res/raw 下的 properties 文件
 */
public class PropertiesUtil {

	private static final String TAG = "PropertiesUtil";

	private Properties props = new Properties();

	/**
	 * 载入 raw 资源 resId。读不到时保留已有内容（初始为空），调用方取值时用默认值。
	 */
	public void initResRawPropFile(Context context, int resId) {
		InputStream in = null;
		try {
			in = context.getResources().openRawResource(resId);
			props.load(in);
		} catch (Exception e) {
			Log.e(TAG, "load raw properties " + resId + " failed: " + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public Properties getPropsObj() {
		return props;
	}
}
