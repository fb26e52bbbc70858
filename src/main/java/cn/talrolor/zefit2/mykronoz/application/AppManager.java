/*
 * Keeps one static stack of live activities, which each activity joins and leaves itself.
 * finishAllActivity finishes each activity not already finishing, then empties the stack.
 */
package cn.talrolor.zefit2.mykronoz.application;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 应用中打开的 Activity 栈。各 Activity 在 onCreate 中加入、onDestroy 中移出 activityStack。
 */
public class AppManager {

	public static Stack<Activity> activityStack = new Stack<Activity>();

	private static AppManager instance;

	private AppManager() {
	}

	/**
	 * 单一实例
	 */
	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/**
	 * 结束栈中所有 Activity 并清空栈
	 */
	public void finishAllActivity() {
		// Loops over a copy, so changes to the stack during the loop cannot disturb the iteration.
		List<Activity> activities = new ArrayList<Activity>(activityStack);
		for (Activity activity : activities) {
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		activityStack.clear();
	}
}
