/*
 * Holds the external-storage paths where downloaded firmware hex files are saved, and the integer
 * codes that the download and update code posts to Handlers.
 */
package apps.utils;

import android.os.Environment;

import java.io.File;

public class Const {
	public static String SAVE_FIRMWARE_PATH = Environment
			.getExternalStorageDirectory()
			+ File.separator + "L38A_Project.hex";
	public static String SAVE_FIRMWARE_PATH2 = Environment
	.getExternalStorageDirectory()
	+ File.separator + "L38A_Project2.hex";
		
	/**
	 * None of these codes uses the value 2.
	 */
	public static final int DOWN_NOT_NEW = 0;
	public static final int DOWN_LOADING = 1;
	public static final int DOWN_SUCCESS = 3;
	public static final int DOWN_FAILD = 4;

	public static final int UPDATE_PROGRESS = 5;
	public static final int UPDATE_SUCCESS = 6;
	public static final int UPDATE_FAILD = 7;
	public static final int UPDATE_START = 8;
}
