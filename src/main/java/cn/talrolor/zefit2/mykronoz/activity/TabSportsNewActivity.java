package cn.talrolor.zefit2.mykronoz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.model.SportsEveryDate;
import cn.talrolor.zefit2.mykronoz.service.DBService2;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Sports overview, the default page of the first tab: one item for each entry of
 * PublicData.mDragListData (filled by PublicData.InitDragListData), showing today's total against
 * its goal. An item opens its day page by restarting MainActivity with its dateType (1101 steps,
 * 2201 distance, 3301 calories, 4401 sleep, 0001 heart rate). The sync button reads today's
 * totals from the band through SynDataActivity2.
 */
public class TabSportsNewActivity extends Fragment {
	private static final String TAG = "TabSportsNewActivity";

	/**
	 * True until the first time this page is shown with a bound band, which syncs on its own
	 * then. LoginActivity clears it when the user has no band yet.
	 */
	public static boolean firstEnter = true;
	/**
	 * Set by LoginActivity once the current month's sports data has come from the server.
	 */
	public static boolean getCurMothDataOK = false;
	/**
	 * True while SynDataActivity2 runs from this page; MyPushMsgService starts no auto-sync then.
	 */
	public static boolean isSyncing = false;
	/**
	 * Display density (px per dp), set when the page is made; the chart views size text and lines
	 * with it.
	 */
	public static float scale = 1f;

	private static final int REQUEST_SYNC = 1;
	/** SynDataActivity2's result once today's totals are stored. */
	private static final int RESULT_DATA_LOADED = 333;
	/** Stride the distance pages use to turn steps into km. */
	public static final double STRIDE_KM = 0.75 / 1000;

	private View rootView;
	private LinearLayout sports_items;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		scale = getResources().getDisplayMetrics().density;
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.tab_sports_new_view, container, false);
			sports_items = (LinearLayout) rootView.findViewById(R.id.sports_items);
			rootView.findViewById(R.id.sports_btn_sync).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startSync();
				}
			});
		} else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// SynDataActivity2 covers this page until it finishes, so a sync is over whenever the
		// page comes back, even if its result was lost.
		isSyncing = false;
		showItems();
		if (firstEnter && isBound()) {
			firstEnter = false;
			startSync();
		}
	}

	private boolean isBound() {
		String watchId = ConfigHelper.GetBind_DN(getActivity());
		return watchId != null && !"".equals(watchId);
	}

	private void startSync() {
		if (isSyncing) {
			return;
		}
		if (!isBound()) {
			// SelectDeviceActivity returns to this page for any index but 2, 3 and 4.
			PublicData.ActivityIndex = 1;
			getActivity().startActivity(new Intent(getActivity(), SelectDeviceActivity.class));
			getActivity().finish();
			return;
		}
		isSyncing = true;
		startActivityForResult(new Intent(getActivity(), SynDataActivity2.class), REQUEST_SYNC);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SYNC) {
			isSyncing = false;
			Log.d(TAG, "sync result " + resultCode);
			if (resultCode == RESULT_DATA_LOADED) {
				saveTodayTotals();
				showItems();
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Copies the day record SynDataActivity2 stored into the cur_* prefs the day, week and month
	 * pages read for today: steps, calories in the band's unit (1/1000 kcal) and distance in km.
	 */
	private void saveTodayTotals() {
		SportsEveryDate today = new DBService2(getActivity()).getSportsEveryDate(Calendar.getInstance());
		if (today == null) {
			return;
		}
		ConfigHelper.setSharePref(getActivity(), "setting", "cur_steps_total", today.date_steps);
		ConfigHelper.setSharePref(getActivity(), "setting", "cur_calories_total", today.date_cal);
		ConfigHelper.setSharePref(getActivity(), "setting", "cur_dis_total1",
				String.format(Locale.US, "%.2f", today.date_steps * STRIDE_KM));
	}

	private int goal(String key, int def) {
		int value = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", key, 2);
		return value > 0 ? value : def;
	}

	private void showItems() {
		sports_items.removeAllViews();
		List<String> items = PublicData.mDragListData;
		if (items == null) {
			return;
		}
		boolean imperial = "0".equals(ConfigHelper.getSharePref(getActivity(), "setting", "heightunit", 1));
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (final String dateType : items) {
			View item = inflater.inflate(R.layout.tab_sports_new_item, sports_items, false);
			TextView title = (TextView) item.findViewById(R.id.sports_item_title);
			TextView value = (TextView) item.findViewById(R.id.sports_item_value);
			TextView goal = (TextView) item.findViewById(R.id.sports_item_goal);
			ProgressBar progress = (ProgressBar) item.findViewById(R.id.sports_item_progress);
			if ("1101".equals(dateType)) {
				int steps = Math.max(0, (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "cur_steps_total", 2));
				int target = goal("total_target_steps_key", 7000);
				title.setText(R.string.tabs_item_steps);
				value.setText(String.valueOf(steps));
				goal.setText(getString(R.string.tabs_item_goal, String.valueOf(target)));
				progress.setProgress(percent(steps, target));
			} else if ("2201".equals(dateType)) {
				double km = 0;
				try {
					km = Double.parseDouble((String) ConfigHelper.getSharePref(getActivity(), "setting", "cur_dis_total1", 1));
				} catch (Exception e) {
					// Unset ("") or not a number.
					km = 0;
				}
				// The goal is kept in the unit shown: miles when the unit setting is "0".
				double shown = imperial ? km / 1.609344 : km;
				int target = goal("total_target_distance_key", 5);
				title.setText(R.string.tabs_item_distance);
				value.setText(getString(imperial ? R.string.tabs_value_miles : R.string.tabs_value_km,
						String.format(Locale.US, "%.2f", shown)));
				goal.setText(getString(R.string.tabs_item_goal, String.valueOf(target)));
				progress.setProgress(percent(shown, target));
			} else if ("3301".equals(dateType)) {
				int cal = Math.max(0, (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "cur_calories_total", 2));
				int target = goal("total_target_calories_key", 350);
				title.setText(R.string.tabs_item_calories);
				value.setText(getString(R.string.tabs_value_kcal, String.valueOf(cal / 1000)));
				goal.setText(getString(R.string.tabs_item_goal, String.valueOf(target)));
				progress.setProgress(percent(cal / 1000.0, target));
			} else if ("4401".equals(dateType)) {
				title.setText(R.string.tabs_item_sleep);
				value.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				goal.setText(getString(R.string.tabs_item_sleep_goal, goal("total_target_sleep_key", 8)));
			} else if ("0001".equals(dateType)) {
				title.setText(R.string.tabs_item_heart_rate);
				value.setVisibility(View.GONE);
				goal.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
			} else {
				continue;
			}
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent(getActivity(), MainActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("dateType", dateType);
					mIntent.putExtras(bundle);
					getActivity().startActivity(mIntent);
					getActivity().finish();
					getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
				}
			});
			sports_items.addView(item);
		}
	}

	private static int percent(double value, int target) {
		return (int) Math.min(100, value * 100 / target);
	}
}
