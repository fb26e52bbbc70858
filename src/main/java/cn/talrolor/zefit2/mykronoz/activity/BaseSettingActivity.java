/*
 * Edits the user's profile on one screen and passes it on. onCreateView builds the view once, and
 * loadProfile fills the controls from the prefs, falling back to defaults. The birthday lives in
 * year, month and day, the height in the height field in whichever unit is shown, and the weight
 * only as the text of profile_weight. changeUnit and the two wheel popups change these and redraw
 * the buttons. saveProfile checks the values in kg and cm, writes the prefs and posts them to the
 * server on a new thread, whose failure comes back through mHandler; if a band is bound it then
 * starts SynBaseInfoActivity, whose result onActivityResult toasts.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.PublicData;
import apps.utils.StringUtil;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.UI.BirthdayWheelPopupWindow;
import cn.talrolor.zefit2.mykronoz.UI.NewHeightPop;
import cn.talrolor.zefit2.mykronoz.service.HttpResDataService;

import java.util.Calendar;
import java.util.Locale;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/**
 * Settings - my profile: sex, birthday, height, weight and units. Saving stores them in the
 * "setting" prefs the binding sends to the band (SEX_ITEM true for male, YEAR_ITEM, MONTH_ITEM,
 * DAY_ITEM, info_height and info_weight in the chosen unit, heightunit "0" for inches and pounds
 * or "1" for cm and kg), sends them to the server, and to the bound band through
 * SynBaseInfoActivity. The return button in the layout calls MainActivity.btn_return_clicked.
 */
public class BaseSettingActivity extends Fragment {
	private static final String TAG = "BaseSettingActivity";

	/**
	 * File name of the user's face picture in PublicData.SAVE_IMG_PATH; LoginActivity deletes it
	 * when another user logs in.
	 */
	public static final String SAVED_FACE_IMG = "face_img.png";

	/**
	 * Request code of the SynBaseInfoActivity start; onActivityResult handles only this one.
	 */
	private static final int REQUEST_SYN_INFO = 2;
	/** SynBaseInfoActivity's result once the band has the data. */
	private static final int RESULT_DATA_LOADED = 333;
	/**
	 * The what of the message SetUserInfoRunnable sends to mHandler when the server doesn't report
	 * success.
	 */
	private static final int SERVER_FAIL = 1;
	/** The birthday wheel's years start at 1900, as the rest of the app takes them. */
	private static final int FIRST_YEAR = 1900;
	/**
	 * 170 cm / 2.54 = 66.9, which rounds to 67 in.
	 */
	private static final double CM_PER_INCH = 2.54;
	/**
	 * 75 kg / 0.4535924 = 165.3 lb.
	 */
	private static final double KG_PER_POUND = 0.4535924;

	private View rootView;
	private RadioGroup profile_sex, profile_unit;
	private Button profile_birthday, profile_height;
	private EditText profile_weight;
	private TextView profile_weight_label;
	private BirthdayWheelPopupWindow birthdayPop;
	private NewHeightPop heightPop;

	/**
	 * The birthday shown: month runs 1 to 12, and day 1 to 31 until a wheel stops and pulls it
	 * into the month.
	 */
	private int year, month, day;
	/** Height in the unit on screen: inches when imperial, else cm. */
	private double height;
	/**
	 * The unit on screen decides how height and the weight text are read. Only loadProfile and
	 * changeUnit set it.
	 */
	private boolean imperial;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.base_setting_view, container, false);
			profile_sex = (RadioGroup) rootView.findViewById(R.id.profile_sex);
			profile_unit = (RadioGroup) rootView.findViewById(R.id.profile_unit);
			profile_birthday = (Button) rootView.findViewById(R.id.profile_birthday);
			profile_height = (Button) rootView.findViewById(R.id.profile_height);
			profile_weight = (EditText) rootView.findViewById(R.id.profile_weight);
			profile_weight_label = (TextView) rootView.findViewById(R.id.profile_weight_label);
			// Runs before the unit listener is set, so its profile_unit.check doesn't call
			// changeUnit and convert the values just loaded.
			loadProfile();
			profile_unit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Any other checked button means metric.
					changeUnit(checkedId == R.id.profile_imperial);
				}
			});
			profile_birthday.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showBirthdayPop();
				}
			});
			profile_height.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showHeightPop();
				}
			});
			rootView.findViewById(R.id.profile_save).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveProfile();
				}
			});
		} else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	/**
	 * Gives def for null, empty or non-numeric text instead of throwing.
	 */
	private static double parse(String s, double def) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return def;
		}
	}

	/** 170.0 shows as "170", 170.5 as "170.5". */
	private static String format(double value) {
		// Rounds to one decimal first: 66.93 becomes 66.9, and 169.96 becomes 170.0, which shows
		// as "170".
		double rounded = Math.round(value * 10) / 10.0;
		return rounded == Math.floor(rounded) ? String.valueOf((long) rounded) : String.valueOf(rounded);
	}

	private void loadProfile() {
		Context ctx = getActivity();
		boolean male = (Boolean) ConfigHelper.getSharePref(ctx, "setting", "SEX_ITEM", 4);
		profile_sex.check(male ? R.id.profile_male : R.id.profile_female);

		year = (Integer) ConfigHelper.getSharePref(ctx, "setting", "YEAR_ITEM", 2);
		month = (Integer) ConfigHelper.getSharePref(ctx, "setting", "MONTH_ITEM", 2);
		day = (Integer) ConfigHelper.getSharePref(ctx, "setting", "DAY_ITEM", 2);
		// A year before 1900 or after this year falls back to 1990, and a month or day out of
		// range falls back to 1, so the wheel indexes built from them stay in range.
		if (year < FIRST_YEAR || year > Calendar.getInstance().get(Calendar.YEAR)) {
			year = 1990;
		}
		if (month < 1 || month > 12) {
			month = 1;
		}
		if (day < 1 || day > 31) {
			day = 1;
		}
		showBirthday();

		// Only a stored "0" means imperial; any other value shows metric.
		imperial = "0".equals(ConfigHelper.getSharePref(ctx, "setting", "heightunit", 1));
		profile_unit.check(imperial ? R.id.profile_imperial : R.id.profile_metric);
		// Height and weight are stored in the unit shown with them. Unreadable ones fall back to
		// 67 in and 165 lb, or to 170 cm and 75 kg.
		height = parse((String) ConfigHelper.getSharePref(ctx, "setting", "info_height", 1), imperial ? 67 : 170);
		double weight = parse((String) ConfigHelper.getSharePref(ctx, "setting", "info_weight", 1), imperial ? 165 : 75);
		profile_weight.setText(format(weight));
		showHeight();
		profile_weight_label.setText(imperial ? R.string.tabs_profile_weight_lb : R.string.tabs_profile_weight_kg);
	}

	private void showBirthday() {
		profile_birthday.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month, day));
	}

	private void showHeight() {
		if (imperial) {
			// Whole inches split into feet and inches: 67 gives 5 and 7.
			int inches = (int) Math.round(height);
			profile_height.setText(getString(R.string.tabs_profile_height_ft, inches / 12, inches % 12));
		} else {
			profile_height.setText(getString(R.string.tabs_profile_height_cm, format(height)));
		}
	}

	/**
	 * Converts the height and weight on screen to the other unit.
	 */
	private void changeUnit(boolean toImperial) {
		// Picking the unit already shown does nothing, so the values are never converted twice.
		if (toImperial == imperial) {
			return;
		}
		// An empty or unreadable weight reads as 0. It is converted but not written back, so the
		// field stays as it was.
		double weight = parse(profile_weight.getText().toString().trim(), 0);
		if (toImperial) {
			// Imperial heights are whole inches.
			height = Math.round(height / CM_PER_INCH);
			weight = weight / KG_PER_POUND;
		} else {
			// Going back to cm, the height keeps its fraction: 67 in gives 170.18, shown as 170.2.
			height = height * CM_PER_INCH;
			weight = weight * KG_PER_POUND;
		}
		imperial = toImperial;
		if (weight > 0) {
			profile_weight.setText(format(weight));
		}
		showHeight();
		profile_weight_label.setText(imperial ? R.string.tabs_profile_weight_lb : R.string.tabs_profile_weight_kg);
	}

	private void showBirthdayPop() {
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		// One entry for each year from 1900 to this year, so a year's index is year - 1900.
		String[] arrYear = new String[thisYear - FIRST_YEAR + 1];
		for (int i = 0; i < arrYear.length; i++) {
			arrYear[i] = String.valueOf(FIRST_YEAR + i);
		}
		String[] arrMonth = new String[12];
		for (int i = 0; i < 12; i++) {
			arrMonth[i] = String.format(Locale.US, "%02d", i + 1);
		}
		String[] arrDay = new String[31];
		for (int i = 0; i < 31; i++) {
			arrDay[i] = String.format(Locale.US, "%02d", i + 1);
		}
		// The wheels carry ids 1 (year), 2 (month) and 3 (day).
		birthdayPop = new BirthdayWheelPopupWindow(getActivity(), arrYear, year - FIRST_YEAR, arrMonth, month - 1, arrDay,
				day - 1, 5, new OnWheelScrollListener() {
					@Override
					public void onScrollingStarted(WheelView wheel) {
					}

					@Override
					public void onScrollingFinished(WheelView wheel) {
						switch (wheel.getId()) {
						case 1:
							// Index 0 is 1900 on the year wheel and January on the month wheel.
							year = FIRST_YEAR + wheel.getCurrentItem();
							birthdayPop.updateDays();
							break;
						case 2:
							month = wheel.getCurrentItem() + 1;
							birthdayPop.updateDays();
							break;
						case 3:
							day = wheel.getCurrentItem() + 1;
							break;
						default:
							break;
						}
						// updateDays keeps the day inside the month, and so does this.
						Calendar c = Calendar.getInstance();
						// Calendar months start at 0, and the year counts for leap years. In
						// February 2023 the maximum is 28, so a day of 31 becomes 28; in February
						// 2024 it becomes 29.
						c.set(year, month - 1, 1);
						day = Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH));
						showBirthday();
					}
				});
		birthdayPop.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/** Index of the entry of arr whose number (prefix + entry) is nearest to value. */
	private static int nearest(String[] arr, String prefix, double value) {
		// The result is 0 when the array is null or empty, or when no entry parses. Between equal
		// distances the earlier entry wins.
		int best = 0;
		double bestDiff = Double.MAX_VALUE;
		for (int i = 0; arr != null && i < arr.length; i++) {
			double diff = Math.abs(parse(prefix + arr[i].trim(), Double.MAX_VALUE / 2) - value);
			if (diff < bestDiff) {
				bestDiff = diff;
				best = i;
			}
		}
		return best;
	}

	private void showHeightPop() {
		int intItem, decItem;
		if (imperial) {
			// Feet are the first character of each arrHeightFt_Int entry; the second wheel is
			// the inches 0 to 11.
			int inches = (int) Math.round(height);
			intItem = 0;
			// Picks the last entry whose text begins with the feet digit, or the first entry when
			// none does.
			for (int i = 0; PublicData.arrHeightFt_Int != null && i < PublicData.arrHeightFt_Int.length; i++) {
				if (PublicData.arrHeightFt_Int[i].startsWith(String.valueOf(inches / 12))) {
					intItem = i;
				}
			}
			decItem = inches % 12;
		} else {
			// The metric wheels split the height into whole cm and a fraction: 170.2 selects the
			// entry nearest 170 and the one nearest 0.2.
			intItem = nearest(PublicData.arrHeight_Int, "", Math.floor(height));
			decItem = nearest(PublicData.arrHeight_Dec, "0", height - Math.floor(height));
		}
		heightPop = new NewHeightPop(getActivity(), imperial ? PublicData.arrHeightFt_Int : PublicData.arrHeight_Int,
				intItem, imperial ? PublicData.arrHeightFt_Dec : PublicData.arrHeight_Dec, decItem,
				new String[] { "ft in", "cm" }, imperial ? 0 : 1, 5, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the save button takes the wheels' values; any other click just
						// closes the popup.
						if (v.getId() == R.id.HeightWheelSave) {
							takeHeightFromPop();
						}
						heightPop.dismiss();
					}
				});
		heightPop.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Reads the wheels' positions NewHeightPop leaves in PublicData, in the way NewHeightPop
	 * converts them, and turns the height into the unit on screen.
	 */
	private void takeHeightFromPop() {
		try {
			// Unit 0 is the ft-in wheel. An entry beginning with "5" and 7 on the inch wheel give
			// 67 in, or 170.18 cm when metric is shown.
			if (PublicData.heightVal_unit == 0) {
				int inches = Integer.parseInt(PublicData.arrHeightFt_Int[PublicData.heightVal_int].substring(0, 1)) * 12
						+ PublicData.heightVal_dec;
				height = imperial ? inches : inches * CM_PER_INCH;
			} else {
				// The whole-cm and fraction entries are joined as text and parsed. A bad index or
				// text throws and is caught below, leaving the height unchanged.
				double cm = Float.valueOf(PublicData.arrHeight_Int[PublicData.heightVal_int]
						+ PublicData.arrHeight_Dec[PublicData.heightVal_dec]);
				// A metric pick shown in imperial rounds to whole inches: 170 cm gives 67.
				height = imperial ? Math.round(cm / CM_PER_INCH) : cm;
			}
			showHeight();
		} catch (Exception e) {
			Log.w(TAG, "height wheel: " + e);
		}
	}

	private void saveProfile() {
		// An empty weight reads as 0, and the check below refuses it.
		double weight = parse(profile_weight.getText().toString().trim(), 0);
		// The check runs in kg and cm whatever is shown: 165 lb is 74.8 kg, and 67 in is 170.18
		// cm.
		double weightKg = imperial ? weight * KG_PER_POUND : weight;
		double heightCm = imperial ? height * CM_PER_INCH : height;
		// The band takes 20 to 400 kg and 50 to 280 cm (SynBaseInfoActivity).
		if (weightKg < 20 || weightKg > 400 || heightCm < 50 || heightCm > 280) {
			Toast.makeText(getActivity(), R.string.tabs_profile_invalid, Toast.LENGTH_LONG).show();
			return;
		}
		boolean male = profile_sex.getCheckedRadioButtonId() == R.id.profile_male;
		String unit = imperial ? "0" : "1";
		// The prefs keep values in the unit shown. An imperial height is whole inches, such as
		// "67"; a metric height and the weight in either unit keep at most one decimal.
		String sHeight = imperial ? String.valueOf(Math.round(height)) : format(height);
		String sWeight = format(weight);

		Context ctx = getActivity();
		ConfigHelper.setSharePref(ctx, "setting", "SEX_ITEM", male);
		ConfigHelper.setSharePref(ctx, "setting", "YEAR_ITEM", year);
		ConfigHelper.setSharePref(ctx, "setting", "MONTH_ITEM", month);
		ConfigHelper.setSharePref(ctx, "setting", "DAY_ITEM", day);
		ConfigHelper.setSharePref(ctx, "setting", "info_height", sHeight);
		ConfigHelper.setSharePref(ctx, "setting", "info_weight", sWeight);
		ConfigHelper.setSharePref(ctx, "setting", "heightunit", unit);

		// The server takes sex as 0 for male and 1 for female, and the birthday as yyyy-MM-dd; the
		// user id comes from the common prefs.
		String params = "userId=" + ConfigHelper.getCommonSharePref(ctx, "setting", "CURRENT_USERID_ITEM", 1)
				+ "&sex=" + (male ? 0 : 1) + "&birthday=" + String.format(Locale.US, "%04d-%02d-%02d", year, month, day)
				+ "&height=" + sHeight + "&weight=" + sWeight + "&unit=" + unit;
		// The request runs off the main thread and is given the application context, which
		// outlives this fragment.
		new Thread(new SetUserInfoRunnable(ctx.getApplicationContext(), params)).start();

		// With no bound band the save ends here, after the saved toast.
		String watchId = ConfigHelper.GetBind_DN(ctx);
		if (watchId == null || "".equals(watchId)) {
			Toast.makeText(ctx, R.string.tabs_profile_saved, Toast.LENGTH_SHORT).show();
			return;
		}
		// SynBaseInfoActivity takes height in cm and weight in kg, whatever the unit shown.
		Intent intent = new Intent(ctx, SynBaseInfoActivity.class);
		intent.putExtra("sex", male ? "0" : "1");
		intent.putExtra("height", format(heightCm));
		intent.putExtra("weight", format(weightKg));
		intent.putExtra("year", String.valueOf(year));
		intent.putExtra("month", String.valueOf(month));
		intent.putExtra("day", String.valueOf(day));
		intent.putExtra("unit", imperial ? 0 : 1);
		startActivityForResult(intent, REQUEST_SYN_INFO);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_DATA_LOADED, a cancel included, shows the failure toast.
		if (requestCode == REQUEST_SYN_INFO) {
			Toast.makeText(getActivity(), resultCode == RESULT_DATA_LOADED ? R.string.tabs_profile_band_ok
					: R.string.tabs_profile_band_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class SetUserInfoRunnable implements Runnable {
		private final Context context;
		private final String params;

		SetUserInfoRunnable(Context context, String params) {
			this.context = context;
			this.params = params;
		}

		@Override
		public void run() {
			String url = StringUtil.getSetUserInfoStr(context);
			Log.d(TAG, "url:" + url + " params:" + params);
			HttpUtil httpUtil = new HttpUtil(context);
			int status = httpUtil.httpReq("POST", url, params);
			int ret;
			try {
				// A result of 0 from commonParse means success. Any other value, or an exception
				// while parsing, counts as a failure.
				ret = new HttpResDataService(context).commonParse(status, httpUtil.httpResponseResult, "200");
			} catch (Exception e) {
				ret = -1;
			}
			if (ret != 0) {
				// Toasts need the main thread, so the failure goes through mHandler.
				mHandler.sendEmptyMessage(SERVER_FAIL);
			}
		}
	}

	/**
	 * Handles its messages on the looper of the thread that creates the fragment.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The reply may arrive after the fragment is detached; then getActivity is null and
			// nothing is shown.
			if (msg.what == SERVER_FAIL && getActivity() != null) {
				Toast.makeText(getActivity(), R.string.tabs_server_fail, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
