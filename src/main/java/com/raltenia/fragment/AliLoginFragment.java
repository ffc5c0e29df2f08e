/*
 * Runs a web login page on top of DetailWebFragment and watches the urls it navigates to. A url
 * starting with "action:logined" is parsed into an AliBean, whose user data is saved through the
 * base activity. The cart page is then loaded hidden behind a progress dialog, and when it
 * finishes without error the activity returns RESULT_SUCCESS. CookieSyncManager is started in
 * initView, synced on resume and stopped on pause.
 */
package com.raltenia.fragment;

import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;

import com.raltenia.bean.AliBean;
import com.raltenia.order.LoginActivity;
import com.raltenia.utils.LogCat;

public class AliLoginFragment extends DetailWebFragment {
	public static AliLoginFragment newInstance(String url) {
		AliLoginFragment f = new AliLoginFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		f.setArguments(args);
		return f;
	}

	@Override
	protected boolean hanlderUrlWithWebFragment(String url) {
		// Every other url goes to the parent, and its result is returned unchanged.
		boolean handled = true;
		// the login page reports success by redirecting to an "action:logined" url
		if (url.startsWith("action:logined")) {
			AliBean bean = AliBean.getBean(url);
			LogCat.i("bean = " + bean);
			// When the url cannot be parsed, the activity finishes without setting a result.
			if (bean == null) {
				showToast("登录失败");
				getActivity().finish();
			} else {
				LogCat.i("bean" + bean.username + " , " + bean.showname);
				getBaseActivity().saveRegPhoneData(bean);
				LogCat.i("bean" + getBaseActivity().getUserName() + " , "
						+ getBaseActivity().getShowName());
				// This must be set before loadUrl, so that onPageFinished for the cart page treats
				// that load as the end of login.
				isSettingCookie = true;
				String cartUrl = addUserNameForUrl("http://app.shop.example/shopping/ShowCart/");
				showProgressDialog();
				// Hides the cart page while it loads only to complete the login step.
				mWebView.setVisibility(View.INVISIBLE);
				mWebView.loadUrl(cartUrl);
			}
		} else {
			handled = super.hanlderUrlWithWebFragment(url);
		}

		return handled;
	}

	@Override
	public void showTitle(String title) {

	}

	@Override
	protected void onPageFinished(String url) {
		super.onPageFinished(url);
		if (isAddActivity()) {
			// If the cart load fails, the activity stays open and the progress dialog stays up.
			if (isSettingCookie && !mbErrorOccured) {
				getActivity().setResult(LoginActivity.RESULT_SUCCESS);
				getActivity().finish();
				closeProgressDialog();
			}
			CookieSyncManager.createInstance(getActivity()).startSync();
			LogCat.i("url = " + url);
		}
	}

	@Override
	protected void initView(View rootView) {
		// The instance is created before startSync and before the parent sets up the web view.
		CookieSyncManager.createInstance(getActivity());
		CookieSyncManager.getInstance().startSync();
		super.initView(rootView);
	}

	@Override
	public void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().sync();
	}

	@Override
	public void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}

	private boolean isSettingCookie = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments come from newInstance. When present, they set the start url and keep links in
		// this fragment rather than a new activity.
		if (getArguments() != null) {
			url = getArguments().getString("url");
			needNewActivity = false;
		}
	}
}
