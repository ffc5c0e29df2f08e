/*
 * Shows the member-center screen: a logged-in or logged-out header, order-status badges, balance,
 * voucher, point and follow counts, VIP state, and links to member pages. The last UserInfoBean is
 * read from cache in onStart, so each checkIfLogin call from onResume or onSelectedActive can
 * render it at once through resetInfo. When logged in, getUserInfo loads the info URL in a WebView
 * and receives the page text through a JavaScript bridge method, showSource. The parsed bean
 * replaces mBean, is cached under getFragmentKey() and is rendered again.
 */
package com.raltenia.fragment;

import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltenia.bean.UserInfoBean;
import com.raltenia.http.HuaHttpClient;
import com.raltenia.order.BaseFragmentActivity;
import com.raltenia.order.LoginActivity;
import com.raltenia.order.PayFragmentActivity;
import com.raltenia.order.R;
import com.raltenia.utils.IOUtil;
import com.raltenia.utils.LogCat;
import com.raltenia.utils.ScreenSizeHelper;

import java.util.HashMap;

public class UserFragment extends BaseFragment implements OnClickListener {
	LinearLayout llLogined;
	TextView tvManagerAccount;
	LinearLayout llNotLogined;
	RelativeLayout llBanner;
	View vWaitPay;
	View vWaitReceive;
	View vWaitComment;
	TextView tvGuanzhu;
	TextView tvPoints;
	TextView tvVouchers;
	TextView tvBalance;
	TextView tvName;
	TextView tvVip;
	ImageView ivVip;
	int[] screenSize;
	/**
	 * Latest user info; null when logged out or nothing is cached, in which case resetInfo shows
	 * zeros and the regular-member state.
	 */
	UserInfoBean mBean;

	@Override
	public void onStart() {
		super.onStart();
		// onStart runs before onResume in the lifecycle, so the cached bean is already in place
		// when checkIfLogin first renders.
		this.mBean = (UserInfoBean) IOUtil.readObjectFromCache(getFragmentKey());
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_user;
	}

	@Override
	protected void initView(View rootView) {
		super.initView(rootView);
		llBanner = findRelativeLayoutById(rootView, R.id.ll_fragment_user_banner);
		LinearLayout.LayoutParams lpBanner = (LinearLayout.LayoutParams) llBanner.getLayoutParams();
		screenSize = ScreenSizeHelper.getSize(getActivity());
		// Keeps the banner height at 420/1125 of the first value from getSize; e.g. 1080 gives
		// 1080*420/1125 = 403.2, truncated to 403.
		lpBanner.height = (int) (screenSize[0] * 420f / 1125);
		llBanner.setLayoutParams(lpBanner);
		llLogined = findLinearLayoutById(rootView, R.id.ll_fragment_user_logined);
		llNotLogined = findLinearLayoutById(rootView, R.id.ll_fragment_user_not_logined);
		llNotLogined.setOnClickListener(this);

		tvManagerAccount = findTextViewById(rootView, R.id.tv_fragment_user_manager);

		tvName = findTextViewById(rootView, R.id.tv_fragment_user_name);

		vWaitPay = findViewById(rootView, R.id.tv_fragment_user_payment_new);
		vWaitReceive = findViewById(rootView, R.id.tv_fragment_user_receive_new);
		vWaitComment = findViewById(rootView, R.id.tv_fragment_user_evaluate_new);

		tvBalance = findTextViewById(rootView, R.id.tv_fragment_user_balance);
		tvVouchers = findTextViewById(rootView, R.id.tv_fragment_user_vouchers);
		tvPoints = findTextViewById(rootView, R.id.tv_fragment_user_points);
		tvGuanzhu = findTextViewById(rootView, R.id.tv_fragment_user_guanzhu);

		tvVip = findTextViewById(rootView, R.id.tv_fragment_user_type);
		ivVip = findImageViewById(rootView, R.id.iv_fragment_user_type);

		tvManagerAccount.setOnClickListener(this);
		onClick(rootView, R.id.rl_fragment_user_payment, "http://app.store.example/Member/Order/Index?cat=dfk", true);
		onClick(rootView, R.id.ll_fragment_user_receive, "http://app.store.example/Member/Order/Index?cat=jrps", true);
		onClick(rootView, R.id.rl_fragment_user_evaluate, "http://app.store.example/Member/Order/Index?cat=dpj", true);
		findViewById(rootView, R.id.rl_fragment_user_service).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The account screen needs a session; without one, login() is started instead.
				if (isLogined()) {
					BaseFragmentActivity.startFragmentActivity(getActivity(), BaseFragmentActivity.TYPE_FRAGMENT_ACCOUNT);
				} else {
					login();
				}
			}
		});

		onClick(rootView, R.id.ll_fragment_user_balance, "http://app.store.example/Member/Payment/MyVirtualAccount/", true);
		onClick(rootView, R.id.ll_fragment_user_vouchers, "http://app.store.example/Member/Payment/MyCoupon/", true);
		onClick(rootView, R.id.ll_fragment_user_points, "http://app.store.example/Member/Payment/MyScores/", true);
		onClick(rootView, R.id.ll_fragment_user_guanzhu, "http://app.store.example/member/membercenter/guanzhu/", true);
		onClick(rootView, R.id.ll_fragment_user_inquire, "http://app.store.example/Member/Order/Index/");
		onClick(rootView, R.id.ll_fragment_user_record, "http://app.store.example/member/membercenter/liulanjilu/");
		onClick(rootView, R.id.ll_fragment_user_birthnotice, "http://app.store.example/member/remind/", true);

		onClick(rootView, R.id.ll_fragment_help, "http://app.store.example/help/", false);

		// Opens the balance top-up page through PayFragmentActivity rather than through the
		// item-click bindings above.
		findViewById(rootView, R.id.ll_fragment_user_payment).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PayFragmentActivity.startPayFragment(getBaseActivity(), "http://app.store.example/Member/Payment/BalanceFill", false);
			}
		});

		onClick(rootView, R.id.ll_fragment_user_evaluater, "http://app.store.example/Member/Order/ReviewList", true);
		onClick(rootView, R.id.ll_fragment_user_kf, "http://app.store.example/Chat/Index/");
		onClick(rootView, R.id.ll_fragment_user_about, "http://app.store.example/profile/about.htm");
		findViewById(rootView, R.id.tv_fragment_user_more).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BaseFragmentActivity.startFragmentActivity(getActivity(), BaseFragmentActivity.TYPE_FRAGMENT_SETTING);
			}
		});
	}

	/**
	 * Binds a click that passes url to onItemClick; when the view is null or the url is blank, no
	 * listener is set.
	 */
	private void onClick(View v, final String url) {
		if (v == null || isBlank(url)) {
			return;
		}
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(url);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-checks the session on each return to the screen, so a login or logout made elsewhere
		// is reflected.
		checkIfLogin();
	}
	
	@Override
	public void onSelectedActive() {
		super.onSelectedActive();
		// Same refresh when this tab becomes the selected one.
		checkIfLogin();
	}

	/**
	 * Renders mBean into the views, falling back to hidden badges, "0" counts and the
	 * regular-member icon and label when mBean is null.
	 */
	private void resetInfo() {
		boolean waitPay = false;
		boolean waitReceive = false;
		boolean waitComment = false;
		String balance = "0";
		String vouchers = "0";
		String points = "0";
		String guanzhu = "0";
		boolean isVip = false;

		if (mBean != null) {
			waitPay = mBean.isWaitPay();
			waitReceive = mBean.isWaitReceive();
			waitComment = mBean.isWaitComment();
			balance = mBean.balance;
			vouchers = mBean.vouchers;
			points = mBean.points;
			guanzhu = mBean.guanzhu;
			isVip = mBean.isVip();
		}
		vWaitPay.setVisibility(waitPay ? View.VISIBLE : View.GONE);
		vWaitReceive.setVisibility(waitReceive ? View.VISIBLE : View.GONE);
		vWaitComment.setVisibility(waitComment ? View.VISIBLE : View.GONE);

		tvBalance.setText(balance);
		tvVouchers.setText(vouchers);
		tvPoints.setText(points);
		tvGuanzhu.setText(guanzhu);

		if (isVip) {
			ivVip.setImageResource(R.drawable.icon_my_vip);
			tvVip.setText("Vip会员");
		} else {
			ivVip.setImageResource(R.drawable.normal_avatar);
			tvVip.setText("普通会员");
		}

	}

	/**
	 * Toggles the logged-in and logged-out panels. resetInfo runs last in both branches: a
	 * logged-in user sees the cached bean before the network result arrives, and a logged-out user
	 * sees the zeroed defaults because mBean is cleared first.
	 */
	private void checkIfLogin() {
		if (isLogined()) { //如果登录了
			llLogined.setVisibility(View.VISIBLE);
			llNotLogined.setVisibility(View.GONE);
			//获取数据
			getUserInfo();
			// The greeting is left unchanged when no display name is available.
			String name = getBaseActivity().getShowName();
			if (name != null) {
				tvName.setText("你好，" + name);
			}
		} else {//如果没有登录
			mBean = null;
			llLogined.setVisibility(View.GONE);
			llNotLogined.setVisibility(View.VISIBLE);
		}
		resetInfo();
	}

	/**
	 * 获取个人信息
	 */
	private void getUserInfo() {
		// Session parameters are added and folded into the URL before loading; the result arrives
		// later through showSource, not as a return value.
		String url = "https://app.store.example/api/myinfo/";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params = HuaHttpClient.addParams(getBaseActivity(), params);
		url = LoginActivity.initUrl(getBaseActivity(), url, params);
		LogCat.i("url=" + url);
		WebView web = getBaseActivity().initWebView();
		// Registered under the name local_obj before loadUrl, so page script can call showSource
		// during the load.
		web.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void showSource(String content) {
				final String temp;
				if (content != null) {
					// Strips every tag, so a body like <pre>{...}</pre> becomes {...} before
					// parsing; null is passed on unchanged.
					temp = content.replaceAll("<[^>]*>", "");
				} else {
					temp = content;
				}
				// Bridge methods run on a WebView background thread, so parsing and view updates
				// are posted to dataHandler.
				dataHandler.post(new Runnable() {

					@Override
					public void run() {
						try {
							// Nothing happens when isAddActivity() is false. A null bean shows the
							// error state without replacing mBean, and any exception also leads to
							// showErrorOnFailure.
							if (isAddActivity()) {
								UserInfoBean bean = UserInfoBean.getBean(temp);
								if (bean != null) {
									mBean = bean;
									IOUtil.saveObject2Cache(mBean, getFragmentKey());
									resetInfo();
								} else {
									showErrorOnFailure();
								}
							}
						} catch (Exception e) {
							showErrorOnFailure();
						}
					}
				});

			}
		}, "local_obj");
		web.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		// Handles only the manage-account text and the logged-out panel; other views get their own
		// listeners in initView.
		switch (v.getId()) {
		case R.id.tv_fragment_user_manager:
			//管理账户
			BaseFragmentActivity.startFragmentActivity(getActivity(), BaseFragmentActivity.TYPE_FRAGMENT_ACCOUNT);
			break;
		case R.id.ll_fragment_user_not_logined:
			//登录
			login();
			break;
		}

	}
}
