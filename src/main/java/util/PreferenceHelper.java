package util;

import android.content.SharedPreferences;

/**
 * One-line writes to SharedPreferences.
 */
public class PreferenceHelper {

    /**
     * Writes one boolean and commits it before returning.
     */
    public static void putBoolean(SharedPreferences preferences, String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }
}
