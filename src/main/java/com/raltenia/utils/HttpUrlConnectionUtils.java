package com.raltenia.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUrlConnectionUtils {
    private static final int TIMEOUT = 1000 * 10;

    /**
     * Blocking GET; must run off the UI thread. Returns the body as UTF-8, or null when offline,
     * on an error, or on a status other than 2xx.
     */
    public static String getRespones(Context context, String url) {
        if (!NetworkUtil.checkNetwork(context)) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestProperty("Cache-Control", "no-cache");
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                return null;
            }
            return readString(conn.getInputStream());
        } catch (IOException e) {
            LogCat.i("getRespones " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Reads the stream to its end as UTF-8 and closes it. */
    static String readString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("utf-8");
        } finally {
            in.close();
        }
    }
}
