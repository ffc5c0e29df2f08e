/*
 * Reads and writes string values in the app's default preferences; writes use apply, so they don't
 * block the caller.
 */
package com.raltenia.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/** Strings in the app's default SharedPreferences, as BaseActivity keeps them. */
public class SharedPreferencesUtils {

    public static String getValue(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void saveString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Same as saveString, under another name.
     */
    public static void save(Context context, String key, String value) {
        saveString(context, key, value);
    }
}
