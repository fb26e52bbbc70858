package apps.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 按屏幕宽度缩放界面尺寸。尺寸按 BASE_WIDTH 像素宽的屏幕设计。
 */
public class UIHelper {

	/** 设计稿的屏幕宽度（像素） */
	public static final int BASE_WIDTH = 720;

	private final int screenWidth;

	public UIHelper(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
	}

	/**
	 * 把设计稿上的宽度换算到本屏幕，四舍五入，最小 1 像素。
	 * 例如 1080 像素宽的屏幕上 30 得 45。
	 */
	public int computeWidthScale(int width) {
		int w = Math.round(width * (float) screenWidth / BASE_WIDTH);
		return Math.max(w, 1);
	}
}
