/*
 * Pull-to-refresh scroll view that drags a header down by changing its top margin. A drag that
 * starts near the top and moves downward switches to refresh mode. In that mode, touch moves shift
 * the header margin by half the finger travel and are consumed, so the content does not scroll.
 * Lifting or cancelling starts a 500 ms Scroller animation back to minus the header height.
 * computeScroll copies each animated value into the margin, and isRefreshing blocks drag updates
 * meanwhile.
 */
package com.raltenia.widge;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

public class RefreshScrollView extends ScrollView {
    private RelativeLayout headView;
    private float lastY;
    /**
     * Header height measured on the first refresh drag; -1 until then.
     */
    private int headViewHeight=-1;
    private Scroller mScroller;
    private float pressY;
    private int mSlop;

    /**
     * Mode values are only compared with each other; the mode is undecided at each touch-down and
     * fixed by the first move.
     */
    private static final int MODE_REFRESH = 3233;
    private static final int MODE_NORMAL = 3232;
    private static final int MODE_UNDIFINED = 3231;
    private int mode = MODE_UNDIFINED;

    public RefreshScrollView(Context context) {
        super(context);
        init();
    }

    public RefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RefreshScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    private void init(){
        mScroller = new Scroller(getContext());
        mSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The header is the first view of the scroll view's LinearLayout.
        headView = (RelativeLayout) ((LinearLayout) getChildAt(0)).getChildAt(0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        Log.i("huadebug","t="+t+",oldt="+oldt);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Log.i("huadebug","scroll=" +getScrollY()+" , "+computeVerticalScrollRange()+" , "+(getScrollY()+getHeight()));

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressY = lastY = ev.getY();
                mode = MODE_UNDIFINED;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                lastY = -1;
                pressY = -1;
                resetFreshViewHeight();
                break;
            case MotionEvent.ACTION_MOVE:
                float currenY = ev.getY();
                if (mode == MODE_UNDIFINED) {
                    if (pressY == -1) {
                        pressY = ev.getY();
                    }
                    Log.i("huadebug", "currenY = " + currenY + " , pressY = " + pressY);
                    // Being within touch slop of the top and not moving upward selects refresh
                    // mode; returning true consumes this first move without shifting the header.
                    if (getScrollY() <= mSlop && currenY >= pressY) {
                        mode = MODE_REFRESH;
                        return true;
                    } else {
                        mode = MODE_NORMAL;
                    }
                }
                if (mode == MODE_REFRESH) {
                    if (!isRefreshing) {
                        // The int cast applies before halving, so a move from 100 to 111 gives 11
                        // / 2 = 5.
                        int moveY = (int) (currenY - lastY) / 2;
                        setRefreshViewHeight(moveY);
                        lastY = currenY;
                    }
                }
                break;
        }
        if (mode == MODE_REFRESH) {

            return true;
        } else {
            return super.onTouchEvent(ev);
        }
    }
    private boolean isRefreshing=false;
    private void resetFreshViewHeight() {
        LinearLayout.LayoutParams lp= (LinearLayout.LayoutParams) headView.getLayoutParams();
        // Until a drag has measured the header, headViewHeight is -1, so this test needs a top
        // margin of at least 1.
        if(lp.topMargin>=(-headViewHeight)){
            isRefreshing=true;
            Log.i("huadebug","lp.topMargin = "+lp.topMargin+" , - headViewHeight = "+(- headViewHeight));
            // Example: with height 120 and margin 30, the margin animates from 30 by -150 to -120,
            // hiding the header.
            mScroller.startScroll(0, lp.topMargin, 0, (- headViewHeight-lp.topMargin),500);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()){//判断mScroller滚动是否完成
            LinearLayout.LayoutParams lp= (LinearLayout.LayoutParams) headView.getLayoutParams();
            lp.topMargin=mScroller.getCurrY();
            Log.i("huadebug", "mScroller.getCurrY()=" + mScroller.getCurrY());
            // The Scroller's final step yields exactly the end value, so isRefreshing clears once
            // the header is fully hidden.
            if(lp.topMargin==-headViewHeight){
                isRefreshing=false;
            }
            headView.setLayoutParams(lp);
            postInvalidate();
        }
        super.computeScroll();
    }

    private void setRefreshViewHeight(int offset) {
        if(headViewHeight==-1){
            headViewHeight=headView.getHeight();
        }
        Log.i("huadebug","headViewHeight = "+headViewHeight);
        LinearLayout.LayoutParams lp= (LinearLayout.LayoutParams) headView.getLayoutParams();
        lp.topMargin=lp.topMargin+offset;
        // The margin is clamped below at minus the header height but has no upper bound.
        if(lp.topMargin<-headViewHeight){
            lp.topMargin=-headViewHeight;
        }
        headView.setLayoutParams(lp);
    }


}
