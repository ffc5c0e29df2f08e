/*
 * Converts between pixels and density-independent pixels using the display density from a
 * Context's resources, rounding to the nearest int.
 */
package com.raltenia.utils;

import android.content.Context;

public class DipUtils {
    /**
     * 将px值转换为dip或dp值，保证尺寸大小不变
     *
     * @param context
     * @param px
     *
     * @return context为空时返回0
     */
    public static int px2dip(Context context, int px) {
        if (null == context) {
            return 0;
        }

        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to nearest: 100 px at density 3.0
        // gives 33.33 + 0.5, which becomes 33.
        return (int)(px / scale + 0.5f);
    }

    /**
     * 将dip或dp值转换为px值，保证尺寸大小不变
     *
     * @param context
     * @param dip
     *
     * @return context为空时返回0
     */
    public static int dip2px(Context context, int dip) {
        if (null == context) {
            return 0;
        }

        final float scale = context.getResources().getDisplayMetrics().density;
        // Example: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, which becomes 28; a negative
        // input truncates toward zero instead, so -10 dp at 2.0 gives -19.
        return (int)(dip * scale + 0.5f);
    }
}
