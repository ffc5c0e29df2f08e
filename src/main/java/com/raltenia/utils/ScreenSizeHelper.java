package com.raltenia.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenSizeHelper {

    /** A new {width, height} array in px on each call: callers write into it. */
    public static int[] getSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
