/*
 * Wraps the app's default SharedPreferences, which are cached in a static field on the first call
 * (so the first context passed is the one used), and reads two Popinfo settings from them.
 */
package com.zalrotix.geopop.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Methods
 * - getPrefs(Context context) => SharedPreferences
 * - isPopinfoEnabled(Context context) => boolean
 * - getPopinfoMessageLimit(Context context) => int
 */
public final class PreferenceHelper {
    private static SharedPreferences prefs = null;

    /**
     * @param context Context
     * @return SharedPreferences
     */
    public static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return prefs;
    }

    public static boolean isPopinfoEnabled(Context context) {
        return getPrefs(context).getBoolean("popinfo_enabled", false);
    }

    /**
     * The limit is stored as a string with default "1000"; a non-numeric stored value makes
     * Integer.valueOf throw NumberFormatException.
     */
    public static int getPopinfoMessageLimit(Context context) {
        String limit = getPrefs(context).getString("popinfo_messages_num", "1000");
        return Integer.valueOf(limit);
    }
}
