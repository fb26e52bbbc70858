/*
 * Shows the installed version and opens the company site. onCreateView inflates the layout only on
 * its first call and keeps it in rootView. Later calls hand back the same view after taking it out
 * of the parent it still has, since a view can sit in one parent at a time, so the version text
 * and the click listener are set once.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apps.utils.StringUtil;

import cn.talrolor.zefit2.mykronoz.R;

/**
 * Settings - about us: the app's version, and the company web site opened in ShowWebActivity.
 * The return button in the layout calls MainActivity.btn_return_clicked, back to the settings tab.
 */
public class AboutAppActivity extends Fragment {
	private static final String TAG = "AboutAppActivity";

	private View rootView;
	private TextView about_version;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.about_app_view, container, false);
			about_version = (TextView) rootView.findViewById(R.id.about_version);
			// The version name is put into the tabs_about_version string; when it can't be read it
			// is empty.
			about_version.setText(getString(R.string.tabs_about_version, getVersionName()));
			rootView.findViewById(R.id.about_website).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent(getActivity(), ShowWebActivity.class);
					Bundle bundle = new Bundle();
					// The site's address goes to ShowWebActivity as the "loadingUrl" extra.
					bundle.putString("loadingUrl", StringUtil.getCompanyWebStr(getActivity()));
					mIntent.putExtras(bundle);
					getActivity().startActivity(mIntent);
				}
			});
		} else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	/**
	 * versionName from the manifest.
	 */
	private String getVersionName() {
		try {
			return getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "no package info: " + e);
			return "";
		}
	}
}
