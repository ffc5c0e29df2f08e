/*
 * Shows a fixed account menu whose rows are taken from the layout in a set order. Each row is
 * paired by position with a web address, so clicking a row passes its address to onItemClick. The
 * back icon finishes the hosting activity.
 */
package com.raltenia.fragment;

import android.view.View;

import com.raltenia.order.R;

import java.util.ArrayList;
import java.util.List;

public class AccountManagerFragment extends BaseFragment {
	/**
	 * items and urls are parallel lists. Position i in one matches position i in the other, so a
	 * row added here without a matching address would throw IndexOutOfBoundsException when it is
	 * clicked.
	 */
	List<View> items;
	List<String> urls = new ArrayList<String>();

	@Override
	protected void initView(View rootView) {
		super.initView(rootView);
		items = new ArrayList<View>();
		findViewById(rootView, R.id.iv_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getActivity().finish();
					}
				});
		items.add(findViewById(rootView, R.id.ll_fragment_account_info));
		items.add(findViewById(rootView, R.id.ll_fragment_account_receive));
		items.add(findViewById(rootView, R.id.ll_fragment_account_jifen));
		items.add(findViewById(rootView, R.id.ll_fragment_account_daijinquan));
		items.add(findViewById(rootView, R.id.ll_fragment_account_yue));
		items.add(findViewById(rootView, R.id.ll_fragment_account_change_pass));
		items.add(findViewById(rootView, R.id.ll_fragment_account_change_name));
		// one url per item, in the same order as the items above
		urls.add("http://app.shop.example/Member/AccountSetting/PersonInfoManage");
		urls.add("http://app.shop.example/Member/AccountSetting/AddressList/");
		urls.add("http://app.shop.example/Member/Payment/MyScores/");
		urls.add("http://app.shop.example/Member/Payment/MyCoupon/");
		urls.add("http://app.shop.example/Member/Payment/MyVirtualAccount/");
		urls.add("http://app.shop.example/Member/AccountSetting/ChangePwd/");
		urls.add("http://app.shop.example/Member/AccountSetting/ChangeEmail/");
		for (int i = 0; i < items.size(); i++) {
			// Each listener captures its own copy of the counter. For example, the fourth row
			// captures 3 and opens urls.get(3).
			final int index = i;
			items.get(i).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onItemClick(urls.get(index));
				}
			});
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_account;
	}
}
