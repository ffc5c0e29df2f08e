/*
 * Web fragment for the payment flow. newInstance stores the url in the arguments, and onCreate
 * copies it into the inherited url field. initView binds a back button and a title view, which
 * showTitle keeps in step with the page title. The fragment returns false from needPauseWebview,
 * its back action finishes the host activity, and removeWebview also empties rl_main and stops and
 * destroys the web view.
 */
package com.raltenia.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltenia.order.HomeActivity;
import com.raltenia.order.R;
import com.raltenia.utils.BroadcastSender;
import com.raltenia.utils.LogCat;

public class CMBPayFragment extends WebFragment implements View.OnClickListener {
	protected RelativeLayout rlMain;

	public static CMBPayFragment newInstance(String url) {
		CMBPayFragment fragmetn = new CMBPayFragment();

		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		fragmetn.setArguments(bundle);
		return fragmetn;
	}

	ImageView ivBack;
	private TextView tvTitle;

	@Override
	public void showTitle(String title) {
		super.showTitle(title);
		Log.i("huadebug", "show title =====>  " + title);
		// tvTitle stays null before initView runs or when the layout lacks that id, so such titles
		// reach only the superclass.
		if (tvTitle != null) {
			tvTitle.setText(title);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("jdoe", "==== CMBPayFragment onCreate====");
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Arguments are null only when the fragment was built without newInstance; url then
			// keeps the inherited value.
			url = getArguments().getString("url");
		}
		Log.i("huadebug", "====detail webfragment oncreate url:" + url);
		LogCat.i("step5 url = " + url);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.test_cmb;
	}

	@Override
	protected void initView(View rootView) {
		super.initView(rootView);
		rlMain = findRelativeLayoutById(rootView, R.id.rl_main);
		ivBack = findImageViewById(rootView, R.id.iv_back);
		tvTitle = findTextViewById(rootView, R.id.tv_fragment_detail_title);

		if (ivBack != null) {
			ivBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					gobackOrfinish();
				}
			});
		}
	}

	@Override
	protected boolean needPauseWebview() {
		return false;
	};

	@Override
	protected void onPageFinished(String url) {
		super.onPageFinished(url);
		Log.i("huadebug", "=====onPageFinished========");
		if (!isAddActivity()) {
			return;
		}
	}

	@Override
	protected void setCity(String url) {
	}

	@Override
	protected String addUserNameForUrl(String url) {
		return super.addUserNameForUrl(url);
	}

	@Override
	public void onClick(View v) {
		// Maps the two tab ids to their HomeActivity tab and sends a tab-back broadcast; any other
		// id is ignored.
		switch (v.getId()) {
		case R.id.ll_fragment_detail_tab_classes:
			backMainActivityByTabIndex(HomeActivity.FRAGMENT_TYPE_CLASS);
			break;
		case R.id.ll_fragment_detail_tab_home:
			backMainActivityByTabIndex(HomeActivity.FRAGMENT_TYPE_HOME);
			break;
		default:
			break;
		}
	}

	private void backMainActivityByTabIndex(int i) {
		BroadcastSender.sendTabBackBroadcast(getActivity(), i);

	}

	@Override
	protected void removeWebview() {
		super.removeWebview();
		// Any exception during teardown is swallowed. The web view is removed from rl_main before
		// it is stopped and destroyed.
		try {
			if (rlMain != null) {
				rlMain.removeAllViews();
				if (mWebView != null) {
					mWebView.removeAllViews();
					mWebView.stopLoading();
					mWebView.destroy();
				}
			}
		} catch (Exception e) {

		}

	}

	@Override
	public void gobackOrfinish() {
		// Always finishes the host activity; page history is not consulted.
		getActivity().finish();
	}
}
