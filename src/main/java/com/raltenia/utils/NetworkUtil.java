package com.raltenia.utils;

import android.content.Context;

public class NetworkUtil {

    /** True when a network is connected. */
    public static boolean checkNetwork(Context context) {
        return DownloadOpeningAdThread.isConnected(context);
    }
}
