/*
 * Robolectric tests that open the settings screen from the main screen's settings button and drive
 * its preferences by calling their listeners directly. They check the theme summary, and that only
 * a different theme finishes the screen and restyles the main screen. They also check that the app
 * entries open store pages once something can view links.
 */
package com.zalrodor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import preferences.PreferenceHelper;

/** The settings screen as the main screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same store the app reads, so values committed here reach the activities.
     */
    private final SharedPreferences prefs = PreferenceHelper.getDefaultSharedPreferences(app);

    private SettingsActivity openSettings(MainActivity main) {
        main.findViewById(R.id.settings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is checked to target SettingsActivity, then used to build it.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static Intent click(SettingsActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        // The listener must return false; the activity it started, or null if none, is returned.
        assertFalse(preference.getOnPreferenceClickListener().onPreferenceClick(preference));
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void themeListShowsStoredThemeName() {
        prefs.edit().putString("color_theme", "dark_theme").commit();
        assertEquals("Dark", openSettings(MainActivityTest.launch(app)).findPreference("color_theme").getSummary());
    }

    @Test
    public void choosingAnotherThemeRestylesMainScreen() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SettingsActivity settings = openSettings(main.get());
        Preference theme = settings.findPreference("color_theme");
        // light_theme is already in effect by default, so picking it neither finishes settings nor
        // writes theme_changed.
        assertFalse(theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "light_theme"));
        assertFalse(settings.isFinishing() || prefs.contains("theme_changed"));

        // The listener returns false, which keeps the preference from saving the value itself, yet
        // dark_theme ends up stored.
        assertFalse(theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "dark_theme"));
        assertTrue(settings.isFinishing());
        assertEquals("dark_theme", prefs.getString("color_theme", null));

        // Bringing the main screen back to the front runs its onResume, which sees theme_changed.
        main.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // With a default of true, this passes only if theme_changed was written back as false, as
        // MainActivity's onResume does before recreating.
        assertFalse(prefs.getBoolean("theme_changed", true));
        assertEquals(app.getResources().getResourceName(R.style.AppTheme1), MainActivityTest.appliedStyle(main.get()));
    }

    @Test
    public void appEntriesShowIconsAndOpenStorePages() throws Exception {
        SettingsActivity settings = openSettings(MainActivityTest.launch(app));
        // With no app on the phone to open a link, a tap starts nothing.
        assertNull(click(settings, "privacy"));

        // A made-up activity that views market and https links, so the entries' intents resolve.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);

        // Each entry shows an icon and opens url_store followed by "com.zalrodor." and its key,
        // for example url_store plus "com.zalrodor.sudoku".
        for (String key : new String[] {"audiorecorder", "automaticcallrecorder", "networktools", "flashlight", "compass", "calculator", "sudoku"}) {
            assertNotNull(key, settings.findPreference(key).getIcon());
            assertEquals(app.getString(R.string.url_store) + "com.zalrodor." + key, click(settings, key).getDataString());
        }
        assertEquals(app.getString(R.string.url_store_id), click(settings, "more").getDataString());
        // With a viewer present, privacy now opens url_privacy instead of nothing.
        assertEquals(app.getString(R.string.url_privacy), click(settings, "privacy").getDataString());
    }
}
