package com.raltenia.order.utils;

public class StringUtils {

    /**
     * True for null, empty, or whitespace-only strings.
     */
    public static boolean isBlank(String str) {
        return null == str || "".equals(str.trim());
    }
}
