/*
 * Reads and writes the SDK's string, boolean and long settings in one private preferences file
 * named by PREFS_NAME, kept apart from the host app's default preferences. Each accessor opens
 * that file through the application context, so any Context passed in reaches the same file.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own settings, kept in a preferences file apart from the host app's default preferences.
 */
public final class ConfigStore {

    private static final String PREFS_NAME = "TorromexSDKConfig";

    private ConfigStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue, Context context) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void putString(String key, String value, Context context) {
        // apply() writes to disk in the background: the new value can be read at once in this
        // process, but it may be lost if the process dies right after.
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue, Context context) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static long getLong(String key, long defaultValue, Context context) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static void putLong(String key, long value, Context context) {
        prefs(context).edit().putLong(key, value).apply();
    }
}
