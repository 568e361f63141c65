/*
 * Adds nothing to PreferenceActivity; subclasses get its behavior unchanged.
 */
package ui;

import android.preference.PreferenceActivity;

public class BasePreferenceActivity extends PreferenceActivity {
}
