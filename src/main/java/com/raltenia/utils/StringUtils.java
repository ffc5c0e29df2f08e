package com.raltenia.utils;

import android.content.Context;

import com.raltenia.http.HuaHttpClient;

public class StringUtils {

    /**
     * True for null, empty, or whitespace-only strings.
     */
    public static boolean isBlank(String str) {
        return null == str || "".equals(str.trim());
    }

    public static String getVersionName(Context context) {
        return AppVersionHelper.getVersionName(context);
    }

    /**
     * True when newVersion is newer than oldVersion, comparing the dotted numbers part by part
     * (a missing part counts as 0).
     */
    public static boolean isNweVersion(String oldVersion, String newVersion) {
        String[] olds = oldVersion.trim().split("\\.");
        String[] news = newVersion.trim().split("\\.");
        for (int i = 0; i < Math.max(olds.length, news.length); i++) {
            int o = i < olds.length ? versionPart(olds[i]) : 0;
            int n = i < news.length ? versionPart(news[i]) : 0;
            if (n != o) {
                return n > o;
            }
        }
        return false;
    }

    private static int versionPart(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.length() == 0 ? 0 : Integer.parseInt(digits);
    }

    /** Lowercase hex MD5 of str. */
    public static String str2Md5(String str) {
        return HuaHttpClient.str32Md5(str);
    }
}
