/*
 * Lists every ISO country by its name in the phone's language, as a single-choice list. mCountries
 * is sorted before the names are built from it, so a list position is also the index of that row's
 * Locale. Both the saved-code lookup and the click handler rely on this.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import apps.utils.ConfigHelper;

import cn.talrolor.zefit2.mykronoz.R;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * The country list opened from the advanced settings. The picked country's ISO code is kept in
 * the "setting" prefs under COUNTRY_KEY and is shown ticked when the list opens again.
 */
public class CountryActivity extends Activity {

	public static final String COUNTRY_KEY = "COUNTRY_KEY";

	private ListView lv_country;

	private Locale[] mCountries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.country_view);

		initView();
	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.screens_country_title));

		// Every country the phone knows, by its name in the phone's language
		String[] codes = Locale.getISOCountries();
		mCountries = new Locale[codes.length];
		for (int i = 0; i < codes.length; i++) {
			// An empty language leaves only the country, so getDisplayCountry gives its name in
			// the default language.
			mCountries[i] = new Locale("", codes[i]);
		}
		// Sorts the names by the default locale's rules rather than by character codes.
		final Collator collator = Collator.getInstance();
		Arrays.sort(mCountries, new Comparator<Locale>() {
			public int compare(Locale a, Locale b) {
				return collator.compare(a.getDisplayCountry(), b.getDisplayCountry());
			}
		});
		String[] names = new String[mCountries.length];
		for (int i = 0; i < mCountries.length; i++) {
			names[i] = mCountries[i].getDisplayCountry();
		}

		lv_country = (ListView) findViewById(R.id.lv_country);
		lv_country.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, names));
		lv_country.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// When no country has the saved code, nothing is ticked and the list starts at the top.
		String saved = (String) ConfigHelper.getSharePref(this, "setting", COUNTRY_KEY, 1);
		for (int i = 0; i < mCountries.length; i++) {
			if (mCountries[i].getCountry().equals(saved)) {
				lv_country.setItemChecked(i, true);
				lv_country.setSelection(i);
				break;
			}
		}

		lv_country.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The code is stored, not the name, so the choice still matches after the phone's
				// language changes.
				ConfigHelper.setSharePref(CountryActivity.this, "setting", COUNTRY_KEY,
						mCountries[position].getCountry());
				finish();
			}
		});
	}

	/**
	 * Called by the layout's return button.
	 */
	public void btn_return_clicked(View view) {
		finish();
	}
}
