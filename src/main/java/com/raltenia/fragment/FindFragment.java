/*
 * Builds the discover tab from a catalog fetched over HTTP, one card per group of items. initView
 * decides whether to draw the held FindBean, refresh it, or wait on the network. loadData is the
 * only path that replaces the bean, and it caches each accepted bean. Every request ends in
 * resetContent, which either shows a reload prompt or calls showContent to rebuild the cards from
 * mBean.
 */
package com.raltenia.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.raltenia.bean.FindBean;
import com.raltenia.http.HuaHttpClient;
import com.raltenia.http.HuaResponseHandler;
import com.raltenia.order.R;
import com.raltenia.utils.DipUtils;
import com.raltenia.utils.IOUtil;

/**
 * Discover tab built from the catalog response. The last good FindBean is kept in mBean so a
 * recreated view can draw at once instead of waiting on the network.
 */
public class FindFragment extends BaseFragment {
	/**
	 * Replaced only by a response holding at least one group; empty, unparsable or failed
	 * responses leave the previous bean in place.
	 */
	private FindBean mBean;
	private LinearLayout llContent;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_find;
	}

	PullToRefreshScrollView mPullRefreshScrollView;

	@Override
	protected void initView(View rootView) {
		super.initView(rootView);
		mPullRefreshScrollView = (PullToRefreshScrollView) rootView
				.findViewById(R.id.pull_refresh_scrollview);
		llContent = findLinearLayoutById(rootView,
				R.id.ll_fragment_find_content);
		mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						loadData();
					}
				});
		// Kept hidden until resetContent confirms there is a bean to draw, so an empty scroll view
		// never flashes on screen.
		mPullRefreshScrollView.setVisibility(View.INVISIBLE);
		// With no bean, show a spinner and fetch; with a bean that needUpdate reports as stale,
		// draw it now and refresh in the background; otherwise just draw it.
		if (mBean == null) {
			showProgressDialog();
			loadData();
		} else if (mBean.needUpdate()) {
			// 更新界面
			resetContent();
			loadData();
		} else {
			resetContent();
		}
	}

	private boolean isLoading = false;

	private void loadData() {
		// A call made while a request is still in flight returns at once, so a refresh cannot
		// stack duplicate requests; onFinishActive clears the flag.
		if (isLoading) {
			return;
		} else {
			isLoading = true;
		}
		HuaHttpClient.get(getBaseActivity(), //
				"http://api.florist.example/api/discover_catalog", //
				null, //
				new HuaResponseHandler() {
					@Override
					public void onSuccessActive(int statusCode, String content) {
						FindBean bean = FindBean.getBean(content);
						// A response is accepted only if it parses and has at least one group; it
						// is then time-stamped and cached under the key "FindBean".
						if (bean != null && getListCount(bean.finds) > 0) {
							mBean = bean;
							mBean.initUpdateTime();
							IOUtil.saveObject2Cache(mBean,
									"FindBean");
						} else {
							// 未成功获取数据
							showToast(R.string.json_error);
						}
					}

					@Override
					public void onFailureActive(int statusCode, String content,
							Throwable throwable) {
						showErrorOnFailure();
					}

					@Override
					public void onFinishActive() {
						super.onFinishActive();
						// Runs after both success and failure, so the flag is always released and
						// the screen is redrawn from whatever bean is now held.
						isLoading = false;
						resetContent();
					}
				});
	}

	private void resetContent() {
		if (mPullRefreshScrollView.isRefreshing()) {
			mPullRefreshScrollView.onRefreshComplete();
		}
		// Reached only if no bean has ever loaded; the failure dialog's reload button calls
		// loadData again.
		if (mBean == null) {
			showProgressDialogFailure(new OnReload() {
				@Override
				public void onReload() {
					loadData();
				}
			});
			mPullRefreshScrollView.setVisibility(View.INVISIBLE);
		} else {
			mPullRefreshScrollView.setVisibility(View.VISIBLE);
			closeProgressDialog();
			showContent();
		}
	}

	private void showContent() {
		if (mBean == null || getListCount(mBean.finds) <= 0) {
			return;
		}
		// Cleared first so repeated redraws replace the cards instead of appending duplicates.
		llContent.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (FindBean.FindItems items : mBean.finds) {
			// Null or empty groups are skipped, so no card without items is added.
			if (items == null || getListCount(items.list) <= 0) {
				continue;
			}
			LinearLayout llFindItems = (LinearLayout) inflater.inflate(
					R.layout.item_fragment_find_parent, llContent, false);
			// Children are inserted from index 1, after the first child that the parent layout
			// already holds; each row or divider increments the index.
			int childIndex = 1;
			for (int i = 0; i < items.list.size(); i++) {
				FindBean.FindItem item = items.list.get(i);
				LinearLayout llItem = (LinearLayout) inflater.inflate(
						R.layout.item_fragment_find_child, llFindItems, false);
				ImageView ivIcon = findImageViewById(llItem,
						R.id.iv_item_fragment_find);
				imageLoader.displayImage(item.icon, ivIcon, hotImgOptions);
				TextView tvTitle = findTextViewById(llItem,
						R.id.tv_item_fragment_find_title);
				TextView tvSubTitle = findTextViewById(llItem,
						R.id.tv_item_fragment_find_subtitle);
				tvTitle.setText(item.title);
				tvSubTitle.setText(item.detail_title);
				llFindItems.addView(llItem, childIndex++);
				// A 1dp divider goes only between rows: for three items, rows land at indices 1, 3
				// and 5 and dividers at 2 and 4.
				if (i < items.list.size() - 1) {
					View vDivider = new View(getActivity());
					LinearLayout.LayoutParams lpDivider = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							DipUtils.dip2px(getActivity(), 1));
					vDivider.setBackgroundColor(getResources().getColor(
							R.color.base_divider));
					llFindItems.addView(vDivider, childIndex++, lpDivider);
				}
				setOnClickListener(llItem, item);
			}
			llContent.addView(llFindItems);
		}
	}

}
