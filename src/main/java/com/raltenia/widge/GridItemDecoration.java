/*
 * Spaces RecyclerView grid cells: every item gets a bottom gap, each item except a row's last gets
 * a right gap, and a flat colour is painted behind all items.
 */
package com.raltenia.widge;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridItemDecoration extends
		RecyclerView.ItemDecoration {
	private int space;
	private int lineChild;
	public GridItemDecoration(int linechild,int space) {
		this.space = space;
		this.lineChild=linechild;
	}

	@Override
	public void getItemOffsets(
			Rect outRect, View view,
			RecyclerView parent, RecyclerView.State state) {
		int childPos=parent.getChildPosition(view);
		// With lineChild 3, positions 2, 5 and 8 end a row and get no right gap.
		if((childPos+1)%lineChild==0){
			outRect.right=0;
		}else{
			outRect.right=space;
		}
		outRect.bottom = space;
	}
	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		super.onDraw(c, parent, state);
		c.drawColor(0xfff3f3f6);
	}
}
