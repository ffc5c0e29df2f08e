/*
 * Measures the grid's full height itself: onMeasure takes the first item of each row, measures it
 * at one column's width, adds its height and decoration insets, and uses the sum unless the parent
 * fixed the height.
 */
package com.raltenia.widge;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * A GridLayoutManager whose height wraps its rows, for a RecyclerView inside a ScrollView.
 */
public class WrappableGridLayoutManager extends GridLayoutManager {

	public WrappableGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/** Measure through onMeasure below, not RecyclerView's own auto-measure. */
	@Override
	public boolean isAutoMeasureEnabled() {
		return false;
	}

	@Override
	public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state,
			int widthSpec, int heightSpec) {
		int width = View.MeasureSpec.getSize(widthSpec);
		int span = getSpanCount();
		int height = 0;
		Rect decor = new Rect();
		int count = state.getItemCount();
		// Only the first item of each row is measured, so each row counts as tall as that item; 7
		// items in 3 columns measure positions 0, 3 and 6.
		for (int row = 0; row * span < count; row++) {
			View child = recycler.getViewForPosition(row * span);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			int childWidthSpec = View.MeasureSpec.makeMeasureSpec(width / span, View.MeasureSpec.EXACTLY);
			int childHeightSpec = ViewGroup.getChildMeasureSpec(
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 0,
					lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height);
			child.measure(childWidthSpec, childHeightSpec);
			calculateItemDecorationsForChild(child, decor);
			height += child.getMeasuredHeight() + decor.top + decor.bottom;
			// Returns the temporary view to the recycler so layout can reuse it.
			recycler.recycleView(child);
		}
		if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY) {
			height = View.MeasureSpec.getSize(heightSpec);
		}
		setMeasuredDimension(width, height);
	}
}
