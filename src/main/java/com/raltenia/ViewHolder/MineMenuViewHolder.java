/*
 * Holds the four views of one menu row, looked up by id once when the row is created so that each
 * bind can skip that search. The adapter toggles newTag and attaches clicks to rootView.
 */
package com.raltenia.ViewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltenia.order.R;

public class MineMenuViewHolder  extends RecyclerView.ViewHolder{
	
	public View rootView;
	public TextView menuTitle;
	public ImageView menuImg;
	public ImageView newTag;

	public MineMenuViewHolder(View itemView) {
		super(itemView);
		this.rootView = itemView.findViewById(R.id.rootView);
		this.menuTitle = (TextView) itemView.findViewById(R.id.menuTitle);
		this.menuImg = (ImageView) itemView.findViewById(R.id.menuImg);
		this.newTag = (ImageView) itemView.findViewById(R.id.newTag);
	}

	
}
