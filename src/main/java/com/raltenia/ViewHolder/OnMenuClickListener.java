/*
 * The adapter hands the tapped menu item to its owner through this callback.
 */
package com.raltenia.ViewHolder;

import com.raltenia.bean.FindBean;

public interface OnMenuClickListener {
	
	public void onClickMenu(FindBean.FindItem item);

}
