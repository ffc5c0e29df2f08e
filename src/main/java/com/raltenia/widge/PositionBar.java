/*
 * Draws a row of page-indicator dots, one ImageView per page, where the current page's dot uses a
 * different drawable. setPageCount only stores the count. Nothing is drawn until setCurrentPage,
 * which discards every dot and rebuilds the row, so the count must be set first.
 */
package com.raltenia.widge;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raltenia.order.R;

public class PositionBar extends LinearLayout {
    private Context mContext;
    private LinearLayout.LayoutParams params;
    private LinearLayout.LayoutParams otherparams;
    private int photoCount;

    public PositionBar(Context context) {
        super(context);
        init(context);
    }

    public PositionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    //根据手机的分辨率从 dp 的单位 转成为 px(像素)
    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    private void init(Context context) {
        mContext = context;
        // Both layouts are 10 dp square and vertically centred, so the current and other dots
        // differ only by drawable.
        params = new LinearLayout.LayoutParams(
                dip2px(context, 10), dip2px(context, 10));
        params.gravity = Gravity.CENTER_VERTICAL;
        otherparams = new LinearLayout.LayoutParams(
                dip2px(context, 10), dip2px(context, 10));
        otherparams.gravity = Gravity.CENTER_VERTICAL;

    }

    public void setPageCount(int count) {
            photoCount = count;
    }


    public void setCurrentPage(int currentPageIndex) {
        removeAllViews();
        int currentDot = R.drawable.dimsmall;
        int otherDot =R.drawable.dimbig;
        int padding = dip2px(getContext(), 2);
        for (int i = 0; i < photoCount; i++) {
            ImageView img = new ImageView(mContext);
            img.setPadding(padding, 0, padding, 0);
            // An index outside 0..photoCount-1 leaves every dot in the unselected style.
            if (currentPageIndex == i) {
                img.setImageResource(currentDot);
                img.setLayoutParams(params);
            } else {
                img.setImageResource(otherDot);
                img.setLayoutParams(otherparams);
            }
            this.addView(img);

        }

    }

}
