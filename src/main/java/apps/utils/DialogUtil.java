package apps.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import cn.talrolor.zefit2.mykronoz.R;

/**
 * 常用对话框
 */
public class DialogUtil {

	/**
	 * 显示只有确定按钮的提示框
	 */
	public static void commonDialog(Activity activity, String title, String message) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * 创建（不显示）不定进度的等待框，返回键可取消
	 */
	public static ProgressDialog comProDialog(Activity activity, String title, String message) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * 创建（不显示）登录中的等待框
	 */
	public static ProgressDialog logining(Activity activity) {
		return comProDialog(activity, activity.getString(R.string.app_name),
				activity.getString(R.string.base_logining));
	}
}
