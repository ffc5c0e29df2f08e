// Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh, modified fork) that no
// registry serves. Written from the app's calls: only the members the app uses.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical LinearLayout holding a header text, the refreshable view T and a footer text. When T is
 * scrolled to its top (or bottom) and the finger pulls further in an allowed direction, the header
 * (or footer) grows; released past the threshold, the view starts refreshing and calls the listener.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Directions the user may pull in. */
    public enum Mode {
        /**
         * Unlike the Handmark library, whose Mode also offers MANUAL_REFRESH_ONLY, this stub knows
         * only these four values.
         */
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Told when a pull from the end goes below or past the threshold. */
    public interface OnPullUpListener {
        void releaseToRefresh();

        void pullToRefresh();
    }

    /** Told when a pull from the start goes below or past the threshold. */
    public interface OnPullDownListener {
        void releaseToRefresh();

        void pullToRefresh();
    }

    private static final int STATE_RESET = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;
    private static final float FRICTION = 2f;

    private final T refreshableView;
    private final TextView header;
    private final TextView footer;
    private final int maxPull;
    private final int threshold;
    private final int touchSlop;
    private Mode mode = Mode.PULL_FROM_START;
    private int state = STATE_RESET;
    private boolean fromStart = true;
    private boolean dragging;
    private float downX;
    private float downY;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;
    private OnPullUpListener onPullUpListener;
    private OnPullDownListener onPullDownListener;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    /**
     * Pull-to-refresh attributes such as ptrMode are ignored here, so mode starts as
     * PULL_FROM_START whatever the XML says, while the Handmark library reads them from attrs.
     */
    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        maxPull = (int) (120 * getResources().getDisplayMetrics().density);
        threshold = maxPull / 3;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = createIndicator(context);
        footer = createIndicator(context);
        refreshableView = createRefreshableView(context, attrs);
        super.addView(header, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        super.addView(footer, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Visibility of the header or footer while it is shown; subclasses may hide its text. */
    protected int getIndicatorVisibility() {
        return VISIBLE;
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        onRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    public final void setOnPullUpListener(OnPullUpListener listener) {
        onPullUpListener = listener;
    }

    public final void setOnPullDownListener(OnPullDownListener listener) {
        onPullDownListener = listener;
    }

    public final boolean isRefreshing() {
        return state == STATE_REFRESHING;
    }

    /** Shows the refreshing header and calls the refresh listener, unless already refreshing. */
    public final void setRefreshing() {
        if (!isRefreshing()) {
            fromStart = mode != Mode.PULL_FROM_END;
            startRefreshing();
        }
    }

    /**
     * In this stub both indicators collapse at once, while the Handmark library scrolls the view
     * back to rest with an animation.
     */
    public final void onRefreshComplete() {
        dragging = false;
        state = STATE_RESET;
        setIndicatorHeight(header, 0);
        setIndicatorHeight(footer, 0);
    }

    /** Children declared inside this view in XML belong to the refreshable view. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (refreshableView instanceof ViewGroup) {
            ((ViewGroup) refreshableView).addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mode == Mode.DISABLED || isRefreshing()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startDragIfPulled(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mode == Mode.DISABLED || isRefreshing()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startDragIfPulled(ev);
                }
                if (dragging) {
                    onPull(ev.getY() - downY);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (state == STATE_RELEASE) {
                        startRefreshing();
                    } else {
                        onRefreshComplete();
                    }
                }
                return true;
            default:
                return false;
        }
    }

    private void startDragIfPulled(MotionEvent ev) {
        float dy = ev.getY() - downY;
        if (Math.abs(dy) <= touchSlop || Math.abs(dy) < Math.abs(ev.getX() - downX)) {
            return;
        }
        if (dy > 0 && mode.permitsPullFromStart() && !refreshableView.canScrollVertically(-1)) {
            fromStart = true;
            dragging = true;
        } else if (dy < 0 && mode.permitsPullFromEnd() && !refreshableView.canScrollVertically(1)) {
            fromStart = false;
            dragging = true;
        }
    }

    private void onPull(float dy) {
        float pulled = (fromStart ? dy : -dy) / FRICTION;
        int distance = (int) Math.min(maxPull, Math.max(0, pulled));
        TextView indicator = fromStart ? header : footer;
        setIndicatorHeight(indicator, distance);
        int newState = distance >= threshold ? STATE_RELEASE : STATE_PULL;
        if (newState == state) {
            return;
        }
        state = newState;
        boolean release = newState == STATE_RELEASE;
        indicator.setText(release ? "松开刷新" : fromStart ? "下拉刷新" : "上拉刷新");
        if (fromStart && onPullDownListener != null) {
            if (release) {
                onPullDownListener.releaseToRefresh();
            } else {
                onPullDownListener.pullToRefresh();
            }
        } else if (!fromStart && onPullUpListener != null) {
            if (release) {
                onPullUpListener.releaseToRefresh();
            } else {
                onPullUpListener.pullToRefresh();
            }
        }
    }

    private void startRefreshing() {
        state = STATE_REFRESHING;
        TextView indicator = fromStart ? header : footer;
        indicator.setText("正在刷新…");
        // The indicator jumps straight to its refreshing height here, where the Handmark library
        // scrolls it into place with an animation before the refresh listener is called.
        setIndicatorHeight(indicator, threshold);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            if (fromStart) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    /**
     * Each indicator is a bare TextView with fixed Chinese labels, unlike the Handmark library's
     * loading layouts, which show an arrow or spinner image beside configurable text.
     */
    private TextView createIndicator(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setVisibility(GONE);
        return view;
    }

    private void setIndicatorHeight(TextView view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.height = height;
            view.setLayoutParams(params);
        }
        view.setVisibility(height == 0 ? GONE : getIndicatorVisibility());
    }
}
