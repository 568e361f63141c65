/*
 * Maps a stored color_theme value to a style: light_theme and dark_theme get their own styles, and
 * any other value falls back to AppTheme.
 */
package com.zalrodor.flashlight;

abstract class ThemeResolver
{
    static int styleFor(String p_theme_id) {
        switch (p_theme_id) {
            case "light_theme":
                return R.style.AppTheme0;
            case "dark_theme":
                return R.style.AppTheme1;
            default:
                return R.style.AppTheme;
        }
    }
}
