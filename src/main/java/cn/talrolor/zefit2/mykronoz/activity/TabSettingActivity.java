/*
 * Inflates the settings list once and routes every row through one shared click listener keyed by
 * view id. Seven rows call openSettingPage, which starts a fresh MainActivity carrying the row's
 * key and finishes the hosting activity. The device row picks its screen from the stored
 * bound-device name, and the reset row opens ReSetDeviceActivity; both leave the current activity
 * open beneath.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import apps.utils.ConfigHelper;
import apps.utils.PublicData;

import cn.talrolor.zefit2.mykronoz.R;

/**
 * Settings tab: a list of items. Each settings page lives in MainActivity's slot 0, so an item
 * restarts MainActivity with that page's key as "dateType"; the device items open their own
 * activities.
 */
public class TabSettingActivity extends Fragment {

	/**
	 * Kept for the fragment's lifetime, so the inflated list and its listeners survive when the
	 * fragment's view is destroyed and made again.
	 */
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the first call inflates and wires the nine rows. A later call reuses the view,
		// first detaching it from any old parent, because Android refuses to add a view that
		// already has one.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.tab_setting_view, container, false);
			rootView.findViewById(R.id.settings_my_profile).setOnClickListener(clickListener);
			rootView.findViewById(R.id.settings_device).setOnClickListener(clickListener);
			rootView.findViewById(R.id.settings_advanced).setOnClickListener(clickListener);
			rootView.findViewById(R.id.settings_notifi).setOnClickListener(clickListener);
			rootView.findViewById(R.id.settings_heart_rate).setOnClickListener(clickListener);
			rootView.findViewById(R.id.settings_update).setOnClickListener(clickListener);
			rootView.findViewById(R.id.settings_reset).setOnClickListener(clickListener);
			rootView.findViewById(R.id.settings_help).setOnClickListener(clickListener);
			rootView.findViewById(R.id.settings_about_us).setOnClickListener(clickListener);
		} else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	/**
	 * Set by a field initializer at construction, so it is never null when onCreateView wires the
	 * rows.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.settings_my_profile:
				openSettingPage("settings_my_profile_item_key");
				break;
			case R.id.settings_advanced:
				openSettingPage("settings_advanced_settings_item_key");
				break;
			case R.id.settings_notifi:
				openSettingPage("settings_notifi_item_key");
				break;
			case R.id.settings_heart_rate:
				openSettingPage("settings_heart_rate_item_key");
				break;
			case R.id.settings_update:
				openSettingPage("settings_update_item_key");
				break;
			case R.id.settings_help:
				openSettingPage("settings_help_item_key");
				break;
			case R.id.settings_about_us:
				openSettingPage("settings_about_us_item_key");
				break;
			case R.id.settings_device:
				// A bound band is managed in SetUpDeviceActivity; without one the user picks a
				// band, and SelectDeviceActivity's return leads back to this tab (index 4).
				String watchId = ConfigHelper.GetBind_DN(getActivity());
				Intent intent;
				// Null and an empty name both count as no bound band.
				if (watchId != null && !"".equals(watchId)) {
					intent = new Intent(getActivity(), SetUpDeviceActivity.class);
				} else {
					PublicData.ActivityIndex = 4;
					intent = new Intent(getActivity(), SelectDeviceActivity.class);
				}
				getActivity().startActivity(intent);
				break;
			case R.id.settings_reset:
				getActivity().startActivity(new Intent(getActivity(), ReSetDeviceActivity.class));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The key goes under the extra "dateType", the same name the sports tab uses for its page
	 * codes. The transition call must come right after startActivity and finish to replace their
	 * default animation.
	 */
	private void openSettingPage(String key) {
		Intent mIntent = new Intent(getActivity(), MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("dateType", key);
		mIntent.putExtras(bundle);
		getActivity().startActivity(mIntent);
		getActivity().finish();
		getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}
}
