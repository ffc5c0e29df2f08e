/*
 * Shows a list of FindBean.FindItem entries as RecyclerView rows inflated from item_mine_menu,
 * with one MineMenuViewHolder per row. Each bind sets the row's title, icon and badge, and sends a
 * tap on the row to the OnMenuClickListener. The adapter keeps the caller's list object itself, so
 * getItemCount always reports that list's current size.
 */
package com.raltenia.ViewHolder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltenia.bean.FindBean;
import com.raltenia.order.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MineMenuAdapter extends RecyclerView.Adapter<MineMenuViewHolder> {
	
	private Context ctx;
	
	private LayoutInflater inf;
	
	private List<FindBean.FindItem> dataList;

	private OnMenuClickListener listener;
	
	/**
	 * The inflater is built once from ctx and reused for every row. Clicks call the listener with
	 * no null check.
	 */
	public MineMenuAdapter(Context ctx, List<FindBean.FindItem> datas, OnMenuClickListener listener) {
		super();
		this.ctx = ctx;
		this.inf = LayoutInflater.from(ctx);
		this.dataList = datas;
		this.listener = listener;
	}

	@Override
	public MineMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passing parent applies the XML layout params, and attachToRoot false leaves adding the
		// row to RecyclerView.
		return new MineMenuViewHolder(inf.inflate(R.layout.item_mine_menu, parent, false));
	}

	@Override
	public void onBindViewHolder(MineMenuViewHolder holder, int position) {
		final FindBean.FindItem item = dataList.get(position);
		String title = item.title.trim();
		// Both branches set visibility because holders are recycled. Without GONE, a reused row
		// would keep a tag shown for an earlier item.
		if(title.contains("纪念日提醒")){
			holder.newTag.setVisibility(View.VISIBLE);
		}else{
			holder.newTag.setVisibility(View.GONE);
		}
		
		// A 9-character title becomes its first 6 characters, a newline, then the last 3. A title
		// of exactly 6 characters stays on one line.
		if(title.length()>6){
			title = title.substring(0, 6) + "\n"+ title.substring(6);
		}
		holder.menuTitle.setText(title);
		ImageLoader.getInstance().displayImage(item.icon, holder.menuImg);
		// Each bind installs a new listener that replaces the recycled row's old one, so a tap
		// reports the item bound last.
		holder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClickMenu(item);
			}
		});
	}

	@Override
	public int getItemCount() {
		return dataList.size();
	}

}
