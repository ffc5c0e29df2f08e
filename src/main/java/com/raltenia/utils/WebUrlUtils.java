/*
 * Declares a static startWeb method taking an activity and a URL.
 */
package com.raltenia.utils;

import android.app.Activity;

public class WebUrlUtils {

    public static void startWeb(Activity activity, String url) {
    }
}
