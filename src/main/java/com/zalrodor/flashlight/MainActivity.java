/*
 * Main screen with torch and SOS toggles that start or stop their services, keeping at most one of
 * them running. The theme comes from the stored color_theme value whenever it is applied. onResume
 * either recreates the screen after a theme change or sets each toggle from its service's
 * serviceRunning flag.
 */
package com.zalrodor.flashlight;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;

import preferences.PreferenceHelper;

public class MainActivity extends Activity {

	private final String logTag = "TAG: " + getClass().getName();

	/**
	 * Assigned in onApplyThemeResource, not in onCreate; onResume reads it.
	 */
	private SharedPreferences prefs;
	private CompoundButton torch;
	private CompoundButton sos;

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		// As in SettingsActivity: the stored choice decides the style, not the resid passed in.
		this.prefs = PreferenceHelper.getDefaultSharedPreferences(this);
		// A missing value falls back to light_theme.
		String theme_id = prefs.getString("color_theme", "light_theme");
		super.onApplyThemeResource(theme, ThemeResolver.styleFor(theme_id), true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(logTag, "onCreate(Bundle savedInstanceState)");

		setContentView(R.layout.activity_main);
		torch = findViewById(R.id.torch);
		sos = findViewById(R.id.sos);
		// The two services share one flash and notification id 0, so starting one stops the other.
		torch.setOnClickListener(view -> switchService(torch.isChecked(), TorchService.class, SosService.serviceRunning, SosService.class, sos));
		sos.setOnClickListener(view -> switchService(sos.isChecked(), SosService.class, TorchService.serviceRunning, TorchService.class, torch));
		findViewById(R.id.settings).setOnClickListener(view -> startActivity(new Intent(this, SettingsActivity.class)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(logTag, "onResume()");

		// SettingsActivity sets theme_changed when another theme is chosen.
		if (prefs.getBoolean("theme_changed", false)) {
			// Cleared before recreate, so the new instance's onResume does not recreate again.
			prefs.edit().putBoolean("theme_changed", false).apply();
			recreate();
			return;
		}
		// The toggles follow the services, for example when a service stopped while this screen
		// was away.
		torch.setChecked(TorchService.serviceRunning);
		sos.setChecked(SosService.serviceRunning);
	}

	/**
	 * on is the toggle's state after the click, and otherRunning is read when the click happens.
	 * Example: with the torch running, tapping SOS stops TorchService, unchecks the torch toggle
	 * and starts SosService.
	 */
	private void switchService(boolean on, Class<?> service, boolean otherRunning, Class<?> other, CompoundButton otherToggle) {
		if (on) {
			if (otherRunning)
				stopService(new Intent(this, other));
			otherToggle.setChecked(false);
			startService(new Intent(this, service));
		} else {
			stopService(new Intent(this, service));
		}
	}
}
