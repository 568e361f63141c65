/*
 * Shows the settings screen, applying the theme stored under color_theme before the layout is
 * loaded. The theme list shows the current choice as its summary, and the app, more and privacy
 * entries open store or web pages through openUrl. prefs is assigned only in onApplyThemeResource,
 * and setupThemePreference and onThemeChanged read it, so both rely on that method having run
 * first. A theme change is not saved by the list itself: onThemeChanged writes it, sets
 * theme_changed and finishes the activity.
 */
package com.zalrodor.flashlight;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import preferences.PreferenceHelper;
import ui.BasePreferenceActivity;

public class SettingsActivity extends BasePreferenceActivity {

	private final String logTag = "TAG: " + getClass().getName();

	private SharedPreferences prefs;

	public SettingsActivity() {}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		Log.d(logTag, "onApplyThemeResource(Resources.Theme theme, int resid, boolean first)");
		this.prefs = PreferenceHelper.getDefaultSharedPreferences(this);
		String theme_id = prefs.getString("color_theme", "light_theme");
		// The requested resid is ignored and the style comes from the stored theme id instead, so
		// a missing or unknown id ends up as AppTheme through ThemeResolver.
		super.onApplyThemeResource(theme, ThemeResolver.styleFor(theme_id), true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(logTag, "onCreate(Bundle savedInstanceState)");

		setContentView(R.layout.activity_settings);
		addPreferencesFromResource(R.xml.pref_settings);

		setupThemePreference();

		setupPreferenceIcons();
		setupPrivacyLink();
	}

	private void setupThemePreference() {
		ListPreference color_theme = (ListPreference) findPreference("color_theme");
		String theme_id = prefs.getString("color_theme", "light_theme");
		if (color_theme != null) {
			int i = 0;
			// theme_values and theme_names are read as parallel arrays, so a match at index 1
			// shows theme_names[1] as the summary; with no match the summary is left unchanged.
			while (i <= getResources().getStringArray(R.array.theme_values).length - 1) {
				if (getResources().getStringArray(R.array.theme_values)[i].equals(theme_id)) {
					color_theme.setSummary(getResources().getStringArray(R.array.theme_names)[i]);
				}
				i++;
			}
			// theme_id is captured now, so every later choice is compared against the theme that
			// was active when the screen opened.
			color_theme.setOnPreferenceChangeListener((preference, newValue) -> onThemeChanged(theme_id, preference, newValue));
		}
	}

	private void setupPreferenceIcons() {
		setupPreferenceIcon("audiorecorder", R.drawable.audiorecorder_round);
		setupPreferenceIcon("automaticcallrecorder", R.drawable.automaticcallrecorder_round);
		setupPreferenceIcon("networktools", R.drawable.networktools_round);
		setupPreferenceIcon("flashlight", R.drawable.flashlight_round);
		setupPreferenceIcon("compass", R.drawable.compass_round);
		setupPreferenceIcon("calculator", R.drawable.calculator_round);
		setupPreferenceIcon("sudoku", R.drawable.sudoku_round);

		Preference more = findPreference("more");
		more.setOnPreferenceClickListener(preference -> openStorePage(preference));
	}

	private void setupPreferenceIcon(String preferenceName, int resId) {
		findPreference(preferenceName).setIcon(VectorDrawableCompat.create(getResources(), resId, null));
		// The key doubles as the package suffix, so "sudoku" opens url_store followed by
		// "com.zalrodor.sudoku".
		findPreference(preferenceName).setOnPreferenceClickListener(preference -> openAppPage(preferenceName, preference));
	}

	private void setupPrivacyLink() {
		Preference privacy = findPreference("privacy");
		privacy.setOnPreferenceClickListener(preference -> openPrivacyPolicy(preference));
	}

	private boolean onThemeChanged(String theme_id, Preference preference, Object newValue) {
		String value = newValue.toString();

		// Picking the current theme again does nothing. Otherwise both values are written by hand,
		// and the activity finishes so it picks up the new theme the next time
		// onApplyThemeResource runs.
		if (!theme_id.equals(value)) {
			prefs.edit().putString("color_theme", value).apply();
			prefs.edit().putBoolean("theme_changed", true).apply();
			finish();
		}
		// Returning false tells the ListPreference not to store the value itself, so only the
		// writes above persist a change.
		return false;
	}

	private boolean openPrivacyPolicy(Preference preference) {
		openUrl(getString(R.string.url_privacy));
		return false;
	}

	private boolean openAppPage(String preferenceName, Preference preference) {
		openInStore("com.zalrodor." + preferenceName);
		return false;
	}

	private boolean openStorePage(Preference preference) {
		openUrl(getString(R.string.url_store_id));
		return false;
	}

	private void openInStore(String app) {
		openUrl(getString(R.string.url_store) + app);
	}

	private void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// When no installed app can handle the URL, the click does nothing instead of calling
		// startActivity with no target.
		if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
			startActivity(intent);
		}
	}
}
