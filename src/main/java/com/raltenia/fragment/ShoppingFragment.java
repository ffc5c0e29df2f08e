/*
 * Shows the shopping cart page in a pull-to-refresh WebView built on WebFragment. Every load goes
 * through loadCartUrl, which adds the user name (through the base class) and a timestamp. The
 * WebView is also set to skip the cache, so each load asks the server again. Reloads come from the
 * pull gesture, from refresh(), and from onSelectedActive when the shared needRefresh flag is set.
 * onPageFinished ends the pull-to-refresh indicator.
 */
package com.raltenia.fragment;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.raltenia.order.R;
import com.raltenia.utils.BroadcastSender;
import com.raltenia.utils.LogCat;

/**
 * 
 * 购物车页面
 * 
 */
public class ShoppingFragment extends WebFragment {
	PullToRefreshWebView mPullRefreshWebView;
	boolean isFirst = true;
	/**
	 * Static, so it is shared by every instance and can be set from elsewhere. It is cleared
	 * before the reload, so one request causes exactly one reload on the next selection.
	 */
	public static boolean needRefresh=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = "http://api.shop.example/shopping/ShowCart/";
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_shopping;
	}
	
	@Override
	public void onDestroy() {
		LogCat.i("onDestroy=pauseTimers");
		// Exceptions are swallowed so that super.onDestroy() still runs if the WebView is
		// unusable.
		try{
			mWebView.clearCache(true);
			mWebView.clearHistory();
		}catch(Exception e){
			
		}
		super.onDestroy();
		
	}

	@Override
	protected void initVebView(View rootView) {
		mPullRefreshWebView = (PullToRefreshWebView) rootView
				.findViewById(R.id.pull_refresh_webview);
		mWebView = mPullRefreshWebView.getRefreshableView();
		// With app cache off and LOAD_NO_CACHE set, cart contents are always fetched from the
		// network, while DOM storage and databases stay available to the page.
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		mPullRefreshWebView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<WebView> refreshView) {
						loadCartUrl();
						mWebView.requestFocusFromTouch();
						mWebView.requestFocus(View.FOCUS_DOWN);
						// Tells other listeners the cart was reloaded, alongside this view's own
						// reload.
						BroadcastSender.sendReloadCartBroadcast(getBaseActivity());
					}
				});
	}

	@Override
	public void refresh() {
		// Guards against calls before the view exists or after detachment, when mWebView or the
		// activity would be missing.
		if (isAddActivity() && mWebView != null) {
			mPullRefreshWebView.setRefreshing();
			loadCartUrl();
		}
	}

	@Override
	protected String addUserNameForUrl(String url) {
		// The current time in milliseconds is appended so every cart URL differs and no cached
		// response can match it.
		return super.addUserNameForUrl(url)
				+ "&time="+System.currentTimeMillis();
	}

	@Override
	protected void loadCartUrl() {
		url = "http://api.shop.example/shopping/ShowCart/";
		url = addUserNameForUrl(url);
		LogCat.i("loadCartUrl="+url);
		mWebView.loadUrl(url);
	}
	
	@Override
	protected void onPageFinished(String url) {
		super.onPageFinished(url);
		// The indicator is completed only when a pull refresh is actually showing; the focus
		// requests then let the page take touch and key input.
		if (isAddActivity() && mPullRefreshWebView.isRefreshing()) {
			mPullRefreshWebView.onRefreshComplete();
		}
		mWebView.requestFocusFromTouch();
		mWebView.requestFocus(View.FOCUS_DOWN);
	}
	@Override
	protected void removeWebview() {
		mPullRefreshWebView.removeAllViews();
	}
	@Override
	public void onSelectedActive() {
		super.onSelectedActive();
		if(needRefresh){
			needRefresh=false;
			loadCartUrl();
		}
	}
}
