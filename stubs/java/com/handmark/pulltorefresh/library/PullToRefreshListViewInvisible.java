// Stand-in for the pull-to-refresh fork's PullToRefreshListViewInvisible, that no registry serves.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A PullToRefreshListView whose header keeps its room while pulled but shows no text: the list's
 * own header tells the state through the OnPullDownListener.
 */
public class PullToRefreshListViewInvisible extends PullToRefreshListView {

    public PullToRefreshListViewInvisible(Context context) {
        super(context);
    }

    public PullToRefreshListViewInvisible(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getIndicatorVisibility() {
        return INVISIBLE;
    }
}
