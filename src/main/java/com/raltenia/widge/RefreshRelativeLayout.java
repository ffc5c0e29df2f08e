/*
 * Keeps its first child as a ListView and reads that list's scroll offset on each touch-down,
 * while leaving the interception decision to RelativeLayout.
 */
package com.raltenia.widge;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class RefreshRelativeLayout extends RelativeLayout {

    ListView mListView;
    public RefreshRelativeLayout(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    public RefreshRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RefreshRelativeLayout(Context context) {
        super(context);
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children from XML exist by onFinishInflate; the cast throws ClassCastException if the
        // first child is not a ListView.
        mListView=(ListView) getChildAt(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mListView.getScrollY() == 0) {
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
