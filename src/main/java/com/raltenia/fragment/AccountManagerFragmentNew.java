/*
 * Shows an account menu whose groups and rows come from a server response rather than from the
 * layout. Every onResume calls loadData, which sends a GET unless one is already in flight. A
 * parsed FindBean with at least one group replaces menuBean and is cached under "FindBean". When
 * the request finishes, the flag is cleared and showContent rebuilds menuContent from menuBean. A
 * failed or empty response leaves menuBean unchanged, so any earlier menu is redrawn as it was.
 */
package com.raltenia.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltenia.bean.FindBean;
import com.raltenia.http.HuaHttpClient;
import com.raltenia.http.HuaResponseHandler;
import com.raltenia.order.R;
import com.raltenia.utils.DipUtils;
import com.raltenia.utils.IOUtil;

import java.util.ArrayList;
import java.util.List;

public class AccountManagerFragmentNew extends BaseFragment {
	List<String> urls = new ArrayList<String>();
	private FindBean menuBean;
	private LinearLayout menuContent;
	/**
	 * Keeps overlapping requests from starting when the fragment resumes again before the previous
	 * request finishes.
	 */
	private boolean isLoading = false;
	@Override
	protected void initView(View rootView) {
		super.initView(rootView);
		findViewById(rootView, R.id.iv_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().finish();
					}
				});
		menuContent = findLinearLayoutById(rootView, R.id.ll_fragment_menu_content);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_account_new;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		loadData();
	}

	private void loadData() {
		// A resume during a pending request is ignored instead of queued.
		if(!isLoading){
			isLoading = true;
			HuaHttpClient.get(getBaseActivity(), "http://app.shop.example/api/myinfo/accountmanage/",
					null, new HuaResponseHandler() {

						@Override
						public void onSuccessActive(int statusCode, String content) {
							FindBean bean = FindBean.getBean(content);
							// A missing bean or an empty group list counts as a parse error, and
							// the previous menuBean is kept.
							if(bean == null || getListCount(bean.finds) <= 0){
								showToast(R.string.json_error);
							} else {
								AccountManagerFragmentNew.this.menuBean = bean;
								// Called before saving, so the cached copy includes whatever this
								// sets.
								AccountManagerFragmentNew.this.menuBean.initUpdateTime();
								IOUtil.saveObject2Cache(AccountManagerFragmentNew.this.menuBean, "FindBean");
							}
						}

						@Override
						public void onFailureActive(int statusCode,
								String content, Throwable throwable) {
							showErrorOnFailure();
						}

						@Override
						public void onFinishActive() {
							super.onFinishActive();
							// Cleared here rather than in the success or failure handlers, so the
							// next onResume can request again whatever the outcome.
							isLoading = false;
							showContent();
						}
					});
		}
	}
	
	private void showContent() {
		if(menuBean != null && getListCount(menuBean.finds) > 0){
			// Clearing first stops repeated resumes from stacking duplicate groups.
			menuContent.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(AccountManagerFragmentNew.this.getActivity());
			for (final FindBean.FindItems items : menuBean.finds) {
				// A null group or a group with no rows produces no card at all.
				if (items != null && getListCount(items.list) > 0) {
					LinearLayout llFindItems = (LinearLayout) inflater.inflate(
							R.layout.item_fragment_find_parent, menuContent, false);
					// items and dividers are inserted after the first child of the parent layout
					int childIndex = 1;
					for (int i = 0; i < items.list.size(); i++) {
						final FindBean.FindItem item = items.list.get(i);
						LinearLayout llItem = (LinearLayout) inflater.inflate(
								R.layout.menu_item, llFindItems, false);
						ImageView ivIcon = findImageViewById(llItem,
								R.id.iv_item_fragment_find);
						// The icon is hidden for every row, so only the title and subtitle show.
						ivIcon.setVisibility(View.GONE);
						TextView tvTitle = findTextViewById(llItem,
								R.id.tv_item_fragment_find_title);
						TextView tvSubTitle = findTextViewById(llItem,
								R.id.tv_item_fragment_find_subtitle);
						tvTitle.setText(item.title);
						tvSubTitle.setText(item.detail_title);
						llFindItems.addView(llItem, childIndex++);
						// Dividers go only between rows. For three rows, childIndex places them
						// row 1, divider 2, row 3, divider 4, row 5.
						if (i < items.list.size() - 1) {
							View vDivider = new View(getActivity());
							LinearLayout.LayoutParams lpDivider = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									DipUtils.dip2px(getActivity(), 1));
							vDivider.setBackgroundColor(getResources()
									.getColor(R.color.base_divider));
							// The divider is 1dp high and inset 10dp on the left only.
							lpDivider.setMargins(
									DipUtils.dip2px(getActivity(), 10), 0, 0, 0);
							llFindItems.addView(vDivider, childIndex++, lpDivider);
						}
						llItem.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								 onItemClick(getActivity(), item.href);
							}
						});
					}
					// Each group is appended after its rows are filled, so groups keep the
					// server's order.
					menuContent.addView(llFindItems);
				}
			}
		}
	}
}
