/*
 * Gives the app's code and its tests one shared preferences store, where color_theme and
 * theme_changed are kept.
 */
package preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {

    /**
     * The app's default shared preferences, where the settings screen stores its choices.
     */
    public static SharedPreferences getDefaultSharedPreferences(Context p_context) {
        return PreferenceManager.getDefaultSharedPreferences(p_context);
    }
}
