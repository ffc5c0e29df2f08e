/*
 * Shows short Android toasts, at the default spot or centred, and does nothing when the context is
 * null or a text message is blank according to StringUtils.isBlank.
 */
package com.raltenia.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

    public static void showMsg(Context context, String msg) {
        if (context == null || StringUtils.isBlank(msg)) {
            return;
        }

        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showCenterMsg(Context context, String msg) {
        if (context == null || StringUtils.isBlank(msg)) {
            return;
        }

        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        // Zero x and y offsets keep the toast exactly at screen centre.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showMsg(Context context, int res) {
        if (context == null) {
            return;
        }

        Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
    }
}
