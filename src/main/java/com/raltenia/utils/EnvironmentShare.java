package com.raltenia.utils;

import android.os.Environment;

public class EnvironmentShare {

    /** True when external storage is mounted for reading and writing. */
    public static boolean haveSdCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
