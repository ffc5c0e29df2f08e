package com.raltenia.utils;

import android.util.Log;

/** Debug log of the app, on while {@link Constants#DEBUG} is set. */
public class LogCat {
    private static final String TAG = "huadebug";

    public static void i(String msg) {
        if (Constants.DEBUG) {
            Log.i(TAG, String.valueOf(msg));
        }
    }
}
