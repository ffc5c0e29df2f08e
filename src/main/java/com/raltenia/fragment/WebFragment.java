/*
 * Shows a page in a WebView and connects it to native screens. initView sets up the main WebView
 * and a second WebView for the error page, appends user and device query parameters to the
 * starting url, and loads it. Each navigation goes through shouldOverrideUrlLoading, which offers
 * the url first to handlerUrl and then to hanlderUrlWithWebFragment. The latter turns action: urls
 * into native work (WeChat or Alipay payment, alerts, speech, contact picking, login) and can open
 * http links in a new detail screen. Results from child screens come back through
 * onActivityResult, which reloads, loads a callback url or pushes data into the page as
 * javascript.
 */
package com.raltenia.fragment;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.alipay.sdk.app.PayTask;
import com.raltenia.bean.AlertBean;
import com.raltenia.bean.WeixinPayBean;
import com.raltenia.order.BaseFragmentActivity;
import com.raltenia.order.CmbActivty;
import com.raltenia.order.HomeActivity;
import com.raltenia.order.LoginActivity;
import com.raltenia.order.PayFragmentActivity;
import com.raltenia.order.R;
import com.raltenia.order.VoiceActivity;
import com.raltenia.utils.AppVersionHelper;
import com.raltenia.utils.BroadcastSender;
import com.raltenia.utils.Constants;
import com.raltenia.utils.HttpUrlConnectionUtils;
import com.raltenia.utils.LogCat;
import com.raltenia.utils.NetworkUtil;
import com.raltenia.utils.PayResult;
import com.raltenia.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;
import com.zf.iosdialog.widget.AlertDialog;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;

import org.json.JSONObject;

public class WebFragment extends BaseFragment {

	/**
	 * Url of the most recently finished page; startPayActivity checks it to decide whether the
	 * hosting activity should also close.
	 */
	protected String lastUrl;
	/**
	 * Message codes for mHandler: SDK_PAY_FLAG carries the Alipay result string, SDK_CHECK_FLAG a
	 * value that is shown as a toast.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * Request code for the contact picker; onActivityResult matches it against requestCode.
	 */
	private static final int CODE_PHONEBOOK = 1318;

	/**
	 * Marker substring for send-info pages. A starting url that contains it keeps links in this
	 * WebView, and gobackOrfinish closes the activity instead of going back from such a page.
	 */
	private static final String URL_SEND_INFO = "sendinfo";

	/**
	 * What codes handled by mHanlder; hideErrorLayout posts WHAT_HIDE_ERROR_LAYOUT with a 500 ms
	 * delay.
	 */
	public static final int WHAT_RELOAD = 5;
	public static final int WHAT_HIDE_ERROR_LAYOUT = 15;

	public String url;

	WebView mWebView;
	/**
	 * Shows the offline page after a load error; its links are sent back to mWebView.
	 */
	WebView webViewNoNetwok;
	Dialog dialog = null;
	/**
	 * loadOrStop reads this to choose between stopping the current load and reloading.
	 */
	private boolean isLoading = false;
	/**
	 * Holds the last WebView error code; onPageStarted resets it to this starting value and
	 * onReceivedError overwrites it.
	 */
	int errorCode = 14325;
	/**
	 * Set when the main page fails to load. While it is true, onPageFinished leaves the error
	 * layout showing unless mbBack is set; loadurl, loadOrStop and links from the error page clear
	 * it.
	 */
	protected boolean mbErrorOccured = false;
	private boolean mbReloadPressed = false;
	private boolean mbBack = false;
	private boolean isSendInfo = false;

	/**
	 * Result codes returned by child screens. onActivityResult switches on resultCode, so these
	 * match whatever request started the child.
	 */
	public static final int RESULT_OPEN = 111;
	public static final int RESULT_REFRRESH = 121;
	public static final int RESULT_CALL_BACK = 141;
	public static final int RESULT_BACK = 131;

	/**
	 * startPayActivity sets this as the activity result when it leaves a send-info page. Receiving
	 * it in onActivityResult finishes this activity too, so stacked screens close one after
	 * another.
	 */
	public static final int RESULT_CODE_CLOSE_CART = 64532;

	/**
	 * Handles its messages directly in dispatchMessage, switching on what; WHAT_RELOAD reloads the
	 * starting url through loadCartUrl.
	 */
	Handler mHanlder = new Handler() {
		@Override
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			case WHAT_RELOAD:
				loadCartUrl();
				break;
			case WHAT_HIDE_ERROR_LAYOUT:
				if (llError != null) {
					llError.setVisibility(View.GONE);
				}
				break;
			}
		};
	};
	private LinearLayout llError;

	/**
	 * When true, plain http links without app_action=self or MySelf=Yes open in a new detail
	 * screen instead of this WebView. It is cleared for send-info pages and before a payment back
	 * url is loaded.
	 */
	public boolean needNewActivity = true;

	/**
	 * The url is kept in the arguments so it survives recreation; onCreate reads it back into url.
	 */
	public static WebFragment newInstance(String url) {
		WebFragment fragment = new WebFragment();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			this.url = getArguments().getString("url");
		}
		LogCat.i("this" + this.url);
	}

	/**
	 * Subclasses can override this to bind a different WebView. initView calls it before any
	 * settings are applied, so mWebView must be set when it returns.
	 */
	protected void initVebView(View root) {
		mWebView = (WebView) root.findViewById(R.id.weview);
	}

	/**
	 * Starts cookie syncing and enables cookies before the first load, so pages can set cookies.
	 */
	protected void initCookie() {
		CookieSyncManager.createInstance(getActivity()).startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieSyncManager.getInstance().sync();
	}

	@Override
	protected void initView(final View root) {
		super.initView(root);
		webViewNoNetwok = (WebView) root.findViewById(R.id.weview_no_network);
		this.llError = (LinearLayout) root.findViewById(R.id.ll_error);
		if (this.llError != null) {
			this.llError.setVisibility(View.GONE);
		}
		// Binding must come first, because every settings call below dereferences mWebView.
		initVebView(root);
		// 设置Webview参数

		initCookie();
		mWebView.setScrollbarFadingEnabled(true);// 滚动条渐隐渐现
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Network images stay blocked until the first page finishes, when onPageFinished lifts the
		// block.
		mWebView.getSettings().setBlockNetworkImage(true);// 是否阻止网络图片
		WebSettings webSettings = mWebView.getSettings();

		// 设置WebView属性，能够执行Javascript脚本
		webSettings.setJavaScriptEnabled(true);

		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
		webSettings.setAppCacheEnabled(true);
		webSettings.setAppCacheMaxSize(1024 * 1024 * 5);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// LOAD_NO_CACHE sends every load to the network, even with the app cache and DOM storage
		// enabled.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		LogCat.i("----webview init end----");

		// 设置Web视图
		webViewNoNetwok.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Links in the error page: web:reload reloads or stops the main view, tel links
				// open the dialer, and any other url loads in the main view with mbReloadPressed
				// set and the error flag cleared. Returning true stops the error page itself from
				// navigating.
				if ("web:reload".equals(url)) {
					loadOrStop();
				} else if (startWith(url, "tel")) {
					startTelIntent(url);
				} else {
					mbReloadPressed = true;
					mWebView.loadUrl(url);
					mbErrorOccured = false;
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				Log.i("huadebug", "onJsAlerturl=" + url);
				return super.onJsAlert(view, url, message, result);
			}
		});

		// Closed again in onPageFinished once the first page completes.
		showProgressDialog();

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			@Deprecated
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				// Requests to the shop's one-net pay path open CmbActivty with the url. This
				// callback runs on a WebView background thread, and the request still goes on to
				// default handling.
				if(containsWith(url, "http://app.shop.example/Pays/CmbOneNetPay/Pay")){
					Intent it=new Intent(getActivity(), CmbActivty.class);
					it.putExtra("url", url);
					startActivity(it);
				}
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e("debug", "shouldOverrideUrlLoading:url=" + url);
				// Returning true consumes the url. Returning false lets the WebView load it after
				// the progress dialog is shown. handlerUrl goes first, so
				// hanlderUrlWithWebFragment only sees urls that handlerUrl left.
				if (handlerUrl(getActivity(), url, mWebView)
						|| hanlderUrlWithWebFragment(url)) {
				} else {

					showProgressDialog();

					// The added parameters appear only in this log; the WebView loads the url
					// unchanged.
					LogCat.i("shouldOverrideUrlLoading url ="
							+ addUserNameForUrl(url));

					return false;
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				WebFragment.this.onPageFinished(url);
				Log.e("debug", "onReceivedTitle=" + url);

				// Sets a fixed title for the external cashier host. This runs after the generic
				// title logic in onPageFinished, so it takes effect last.
				if (url.startsWith("https://shouyin.yeepay.com")) {
					showTitle("示例商城收款");
				}

			};

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				onRefreshStart();
				WebFragment.this.errorCode = 14325;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Acts only while attached: shows the error layout, sets mbErrorOccured so the
				// next onPageFinished keeps it visible, and loads the offline page into the second
				// WebView.
				WebFragment.this.errorCode = errorCode;
				if (isAddActivity()) {
					onRefreshFinish();
					if (!isNetworkAvailable()) {
						showToast(R.string.network_unavailable);
					}
					showErrorLayout();
					mbErrorOccured = true;
					Log.i("huadebug", "NO_NETWORK_URL");
					webViewNoNetwok.loadUrl(Constants.NO_NETWORK_URL2);
				}
			}
		});

		// url now holds the version with parameters; openWithSystemWeb and loadCartUrl use this
		// field later.
		url = addUserNameForUrl(url);
		LogCat.i("url init = " + url);
		// A send-info page keeps its http links in this WebView and marks the fragment as in
		// send-info mode.
		if (url != null && url.contains(URL_SEND_INFO)) {
			needNewActivity = false;
			isSendInfo = true;
		}

		Log.i("huadebug","---ready to load...");
		mWebView.loadUrl(url);
	}

	@Override
	protected void interceptUrlLoad(String url) {
		// The history is cleared after the load starts, so goBack cannot return to earlier pages.
		mWebView.loadUrl(url);
		mWebView.clearHistory();// 清空历史
	}

	/**
	 * Empty here; subclasses override it to show the title chosen in onPageFinished or the fixed
	 * cashier title.
	 */
	public void showTitle(String title) {

	}

	/**
	 * Fetches url on a new thread and only logs the response.
	 */
	private void loadData() {

		new Thread() {
			@Override
			public void run() {
				String content = HttpUrlConnectionUtils.getRespones(
						getBaseActivity(), url);
				Log.i("huadebug", "content=" + content);
			}
		}.start();

	}

	/**
	 * The main client calls this after each page finishes, and it acts only while attached. The
	 * error layout is hidden, after a delay, only when no error was recorded or a back navigation
	 * is flagged; both flags are then cleared.
	 */
	protected void onPageFinished(String url) {
		if (isAddActivity()) {
			LogCat.i("onPageFinished=" + url);
			onRefreshFinish();
			closeProgressDialog();
			if (!mbErrorOccured || mbBack) {
				hideErrorLayout();
				mbReloadPressed = false;
				mbBack = false;
			}
			lastUrl = url;
			mWebView.requestFocusFromTouch();
			mWebView.requestFocus(View.FOCUS_DOWN);
			if (mWebView.getSettings().getBlockNetworkImage()) {
				mWebView.getSettings().setBlockNetworkImage(false);
			}

			String title = mWebView.getTitle();
			Log.e("pagedebug", url + ",title=" + title);
			// Titles that are blank or contain the shop host are not shown.
			if (!isBlank(title) && !title.contains("app.shop.example")) {
				showTitle(title);
			}
		}
	}

	protected String addUserNameForUrl(String url) {

		if (url == null) {
			return null;
		}
		try {

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getActivity());

			String channelId = sp.getString("channel_id", "");
			String userId = sp.getString("user_id", "");
			if (!url.contains("?")) {
				url += "?";
			} else {
				url += "&";
			}

			String username = getBaseActivity().getUserName();

			try {
				// If encoding fails, the raw username is appended; the device model is never
				// encoded.
				username = URLEncoder.encode(username, "utf-8");
			} catch (Exception e) {
			}

			url += "channel_id=" + channelId + "&user_id=" + userId + "&device="
					+ Build.MODEL + "&username=" + username
					+ "&sid=app_az&app_version="
					+ AppVersionHelper.getVersionName(getActivity())
					+ "&current_time=" + System.currentTimeMillis();
		} catch (Exception e) {

		}
		return url;
	}

	/**
	 * 重新载入JS回显
	 * 
	 * @param js
	 */
	@Override
	public void loadJs(String js) {
		// Runs js in the current page by loading it as a javascript: url. A semicolon is added
		// here, so callers pass an expression without one.
		js = "javascript:" + js + ";";
		LogCat.i("js = " + js);
		mWebView.loadUrl(js);
	}

	/** 转义后放入JS单引号字符串 **/
	private static String escapeJsString(String value) {
		// Doubles backslashes first, then escapes single quotes, so the backslash added before a
		// quote is not doubled again: it's becomes it\'s. A null value returns null, which
		// concatenation writes as the text null.
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/** 拨打电话 **/
	private void startTelIntent(String mobile) {
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(mobile));
		getActivity().startActivity(intent);
	}

	/**
	 * 当前加载结束以后
	 */
	private void onRefreshFinish() {

	}

	/**
	 * 当前加载开始
	 */
	private void onRefreshStart() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LogCat.i("resultCode=" + resultCode + data);
		// Two separate switches: first on resultCode for actions returned by child screens, then
		// on requestCode for the contact picker. One result can trigger both.
		switch (resultCode) {
		case RESULT_OPEN:
			openWithSystemWeb();
			break;
		case RESULT_REFRRESH:
			refresh();
			break;
		case RESULT_CALL_BACK:
			// A blank callback_url falls back to reloading the current page. Without data, nothing
			// happens, not even the progress dialog.
			if (data != null) {
				String url = data.getStringExtra("callback_url");
				showProgressDialog();
				if (!isBlank(url)) {
					loadurl(url);
				} else {
					refresh();
				}
			}
			break;
		case RESULT_BACK:
			gobackOrfinish();
			break;
		case PayFragmentActivity.RESULT_BACK_URL:
			if (data != null) {
				String backurl = data.getStringExtra("url");
				if (!isBlank(backurl)) {
					LogCat.i("backurl=" + backurl);
					loadurl(backurl);
				}
			}
			break;
		case VoiceActivity.RESULT_CODE_VOICE:
			if (data != null) {
				String speechResult = data.getStringExtra("key");
				if (!isBlank(speechResult)) {
					// The result is escaped so quotes in the recognised text cannot end the
					// javascript string early.
					mWebView.loadUrl("javascript:setSpeechResult('" + escapeJsString(speechResult) + "');");
				}
			}
			break;

		case RESULT_CODE_CLOSE_CART:
			
			// Passes the close request up: this activity finishes as well.
			getActivity().finish();
			
			break;

		default:
			break;
		}

		switch (requestCode) {
		case CODE_PHONEBOOK:
			handlerContactResult(data);
			break;

		default:
			break;
		}
	}

	/**
	 * Reads the picked contact's display name and id, then queries that contact's phone numbers
	 * and calls setPersonSelect once per number. A contact with two numbers gives two calls; one
	 * with none gives none. A cancelled pick with null data throws, and the exception is caught
	 * here.
	 */
	private void handlerContactResult(Intent data) {
		LogCat.i("handlerContactResult");
		try {
			// 处理返回的data,获取选择的联系人信息
			ContentResolver reContentResolverol = getActivity()
					.getContentResolver();
			Uri contactData = data.getData();
			Cursor cursor = getActivity().managedQuery(contactData, null,
					null, null, null);
			cursor.moveToFirst();

			String username = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			LogCat.i("username=" + username);
			String contactId = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts._ID));

			// 获取联系人的电话号码列表
			Cursor phone = reContentResolverol.query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "
							+ contactId, null, null);

			while (phone.moveToNext()) {
				String usernumber = phone
						.getString(phone
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

				String js = "setPersonSelect('" + escapeJsString(username) + "','"
						+ escapeJsString(usernumber) + "')";
				LogCat.i("js=" + js);
				loadJs(js);
			}
			phone.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 刷新加载内容
	 */
	public void refresh() {
		if (isAddActivity() && mWebView != null) {
			// Any running load is stopped before the reload.
			mWebView.stopLoading();
			LogCat.i("refresh");
			mWebView.reload();
		}
	}

	/**
	 * 用系统浏览器打开
	 */
	private void openWithSystemWeb() {
		// Opens the fragment's url field, which includes the appended parameters, rather than the
		// page on screen. It does so only for urls starting with http.
		if (isAddActivity() && mWebView != null && !StringUtils.isBlank(url)
				&& url.startsWith("http")) {
			// 调用系统浏览器打开链接
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(url);
			intent.setData(content_url);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Guarded because onResume can run before mWebView is bound.
			if (mWebView != null) {
				mWebView.onResume();
			}
		} catch (Exception e) {
		}

		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onDestroy() {
		// Clears cache and history before destroy, while the WebView can still be used.
		removeWebview();
		if (mWebView != null) {
			mWebView.destroy();
		}

		super.onDestroy();
	}

	protected void removeWebview() {
		try {
			mWebView.clearCache(true);
			mWebView.clearHistory();
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("huadebug", "needPauseWebview=" + needPauseWebview());
		// Subclasses can return false to keep the WebView running and skip the analytics pause;
		// onResume still resumes both.
		if (needPauseWebview()) {
			try {
				Log.i("huadebug", "samonPause=" + this);
				if (mWebView != null) {
					mWebView.onPause();
				}
			} catch (Exception e) {
			}
			MobclickAgent.onPause(getActivity());
		}
	}

	/** 是否需要暂停Webview **/
	protected boolean needPauseWebview() {
		return true;
	}

	/**
	 * Stops the load if one is running; otherwise reloads. Either way the error flag is cleared.
	 */
	private void loadOrStop() {
		if (isLoading) {
			mWebView.stopLoading();
			mbReloadPressed = false;
			mbErrorOccured = false;
		} else {
			mbReloadPressed = true;
			mWebView.reload();
			mbErrorOccured = false;
		}
	}

	/**
	 * 判断webView是否可以回退，并回退WebView或者关闭Activity
	 * 
	 */
	public void gobackOrfinish() {
		// With interceptUrlLoad set, the activity closes at once. Otherwise the current url
		// decides: user_page and the remind page broadcast a return to the My tab, cart_page a
		// return to the shopping tab, and app_action=self, send-info and balance-fill pages just
		// finish. Only other pages go back in history, and the activity finishes when there is no
		// history. Any exception, such as a null current item, also finishes it.
		if (interceptUrlLoad) {
			getActivity().finish();
		} else {
			try {
				WebBackForwardList clist = mWebView.copyBackForwardList();
				for (int i = 0; i < clist.getSize(); i++) {
				}

				String lastUrl = clist.getCurrentItem().getUrl();
				LogCat.i("lastUrl=" + lastUrl);
				if (lastUrl.contains("app_back_action=user_page")) {
					BroadcastSender.sendTabBackBroadcast(getActivity(), HomeActivity.FRAGMENT_TYPE_MY);
					getActivity().finish();
					return;
				} else if (lastUrl
						.contains("http://app.shop.example/member/remind/default.aspx?channel_id=")) {
					BroadcastSender.sendTabBackBroadcast(getActivity(), HomeActivity.FRAGMENT_TYPE_MY);
					getActivity().finish();
					return;
				} else if (lastUrl.contains("app_back_action=cart_page")) {
					BroadcastSender.sendTabBackBroadcast(getActivity(), HomeActivity.FRAGMENT_TYPE_SHOPPING);
					getActivity().finish();
					return;
				} else if (lastUrl.contains("app_action=self")) {
					getActivity().finish();
					return;
				}

				// 发送信息页和充值页不返回
				if (lastUrl.contains(URL_SEND_INFO)
						|| lastUrl
								.contains("http://app.shop.example/Member/Payment/BalanceFill")) {
					getActivity().finish();
					return;
				}

				if (mWebView.canGoBack()) {
					if (mWebView.canGoBack()) {
						mWebView.goBack(); // goBack()表示返回WebView的上一页面
					} else {
						getActivity().finish();
					}
				} else {
					getActivity().finish();
				}
			} catch (Exception e) {
				getActivity().finish();
			}
		}
	}

	@Override
	public void loadurl(String url) {

		// Clears the error flag before loading, so the next finished page can hide the error
		// layout.
		mbErrorOccured = false;
		String url2Load = addUserNameForUrl(url);
		LogCat.i("loadurl=" + url2Load);
		mWebView.loadUrl(url2Load);
	}

	private void showErrorLayout() {

		if (this.llError != null) {
			this.llError.setVisibility(View.VISIBLE);
		}
	}

	boolean isNetworkAvailable() {
		if (getActivity() == null)
			return false;
		return NetworkUtil.checkNetwork(getActivity());
	}

	private void hideErrorLayout() {
		// Hiding is posted through mHanlder with a 500 ms delay, not done immediately.
		mHanlder.sendEmptyMessageDelayed(WHAT_HIDE_ERROR_LAYOUT, 500);
	}

	protected void loadCartUrl() {
		// Reached through WHAT_RELOAD; it reapplies addUserNameForUrl to the stored url and loads
		// it.
		url = addUserNameForUrl(url);
		mWebView.loadUrl(url);
	}

	public void setNeedNewActivity(boolean needNewActivity) {
		this.needNewActivity = needNewActivity;
	}

	/**
	 * Tests url against each rule in order and returns true if it consumed the url. Non-http urls
	 * that match no rule are consumed too, so the WebView never tries to load them.
	 */
	protected boolean hanlderUrlWithWebFragment(String url) {

		boolean isIntented = false;
		Log.i("huadebug", "==============hanlderUrlWithWebFragment==========");
		if (url != null && url.startsWith("action:payViaWeChat:")) {
			// The WeChat payment JSON arrives HTML-escaped, so &quot; and &amp; are undone before
			// parsing.
			String jsonStr = url.replace("&quot;", "\"").replace("&amp;", "&");
			Log.i("huadebug", "->\n" + jsonStr);
			WeixinPayBean bean = WeixinPayBean.getBean(jsonStr);
			LogCat.i("step2=" + bean);
			LogCat.i("step3=" + getActivity());
			showProgressDialog();
			// Inside a pay screen the request goes out directly; elsewhere a new pay screen starts
			// with the raw JSON.
			if (getActivity() instanceof PayFragmentActivity) {
				((PayFragmentActivity) getActivity()).sendPayReq(bean);
			} else {
				PayFragmentActivity
						.startPayFragment(getActivity(), jsonStr, false);
			}
			isIntented = true;
		} else if (startWith(url,
				"http://app.shop.example/Member/Payment/BalanceFill")) {
			// Inside a pay screen this branch returns false, so the WebView loads the balance-fill
			// page itself.
			if (!(getBaseActivity() instanceof PayFragmentActivity)) {
				startPayActivity(url);
				isIntented = true;
			}
		} else if (url != null && url.startsWith("action:showAlert")) {
			showAlert(url);
			isIntented = true;
		} else if (url != null && url.startsWith("action:setCity")) {
			setCity(url);
			isIntented = true;
		} else if (startWith(url, "action:showSpeechView")) {
			speech(url);
			isIntented = true;
		} else if (url != null && url.equals("action:openPersonSelect")) {// 读取联系人
			selectCantact();
			isIntented = true;
		} else if ("web:reload".equals(url)) {
			loadOrStop();
			isIntented = true;
		} else if (startWith(url, "action:payViaAlipay")) {
			showProgressDialog();
			alipay(url);
			isIntented = true;
		} else if (startWith(url, "action:login")
				&& !startWith(url, "action:logined")) {
			Login(url);
			isIntented = true;
		} else if (needNewActivity && url != null
				&& !url.contains("app_action=self")
				&& !url.contains("MySelf=Yes") && url.startsWith("http")) {

			BaseFragmentActivity.startDetailFragment(getBaseActivity(),
					BaseFragmentActivity.TYPE_FRAGMENT_DETAIL, url);
			isIntented = true;

		} else if (!startWith(url, "http")) {
			// 这里要拦截所有app自身不认识的url
			isIntented = true;
		} else if (url != null
				&& url.startsWith("http://app.shop.example/Member/Payment/BalanceFill")) {
			isSendInfo = false;// 恢复
		}

		return isIntented;
	}

	private void selectCantact() {
		// Failures such as a missing picker app are caught and ignored.
		try {
			Intent pickIntent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			getActivity().startActivityForResult(pickIntent, CODE_PHONEBOOK);
		} catch (Exception e) {
		}
	}

	/**
	 * Does nothing when this.url is null or the bean cannot be parsed. Type message shows a toast.
	 * Type alert shows a dialog with a cancel button, plus a second button when other_button_title
	 * is set, which runs other_button_action as javascript. Other types are ignored.
	 */
	protected void showAlert(String url) {
		Log.i("huadebug", "onJsAlerturlshowAlert=" + url);

		if (this.url != null) {
			final AlertBean bean = AlertBean.getBean(url);
			if (bean == null) {
				return;
			}

			if ("message".equals(bean.type)) {
				showCenterToast(bean.message);
			} else if ("alert".equals(bean.type)) {
				if (isBlank(bean.other_button_title)) {
					new AlertDialog(getActivity())
							.builder()
							.setTitle(bean.title)
							.setMsg(bean.message)
							.setNegativeButton(bean.cancel_button_title,
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {

										}
									}).show();
				} else {
					new AlertDialog(getActivity())
							.builder()
							.setTitle(bean.title)
							.setMsg(bean.message)
							.setNegativeButton(bean.cancel_button_title,
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {

										}
									})
							.setPositiveButton(bean.other_button_title,
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {

											mWebView.loadUrl("javascript:"
													+ bean.other_button_action
													+ ";");

										}
									}).show();
				}
			}
		}
	}

	protected void setCity(String url) {

	}

	/**
	 * Leaving a send-info page for payment also closes this screen and reports
	 * RESULT_CODE_CLOSE_CART to the screen that opened it.
	 */
	private void startPayActivity(String url) {
		PayFragmentActivity.startPayFragment(getBaseActivity(), url, false);
		if (lastUrl!=null&&lastUrl.contains(URL_SEND_INFO)) {
			getActivity().setResult(RESULT_CODE_CLOSE_CART);
			getBaseActivity().finish();
		}
	}

	private void speech(String url) {

		// Started with request code 0; the spoken text returns under resultCode RESULT_CODE_VOICE
		// and is passed to setSpeechResult.
		Intent intent = new Intent(getActivity(), VoiceActivity.class);
		intent.putExtra("url", url);
		getActivity().startActivityForResult(intent, 0);
	}

	/**
	 * regex is matched as plain text with lastIndexOf, not as a pattern. For example,
	 * replaceLast("a%22}b%22}", "%22}", "\"}") gives a%22}b"}. With no match, text comes back
	 * unchanged.
	 */
	public static String replaceLast(String text, String regex,
			String replacement) {
		int pos = text.lastIndexOf(regex);
		if (pos > -1) {
			return text.substring(0, pos) + replacement
					+ text.substring(pos + regex.length(), text.length());
		}
		return text;
	}

	/**
	 * Strips the action prefix and, if the JSON ends with an encoded quote before the brace, turns
	 * the last one into a real quote so JSONObject can parse it. An exception at any step is
	 * printed and no payment starts.
	 */
	protected void alipay(String url) {
		try {
			url = url.replace("action:payViaAlipay:", "");
			if (url.endsWith("%22}")) {
				url = replaceLast(url, "%22}", "\"}");
			}

			JSONObject alipayObject = new JSONObject(url);

			String payInfo = alipayObject.getString("orderstring");
			final String backurl = alipayObject.getString("backurl");
			payInfo = URLDecoder.decode(payInfo, "utf-8");
			// orderstring is URL-decoded and its escaped quotes restored before the sign is split
			// out.
			payInfo = payInfo.replaceAll(Matcher.quoteReplacement("\\\""),
					"\"");

			// Example: a=1&sign="xy"&sign_type="RSA" splits into a=1 and "xy"&sign_type="RSA";
			// cutting at &sign_type and dropping the first and last characters leaves xy.
			String[] infoArrays = payInfo.split("&sign=");
			
			infoArrays[1] = infoArrays[1].split("&sign_type")[0];
			infoArrays[1] = infoArrays[1].substring(1, infoArrays[1].length() - 1);

			Log.i("huadebug", infoArrays[0] + "===" + infoArrays[1]);
			infoArrays[1] = URLEncoder.encode(infoArrays[1], "utf-8");

			// Rebuilds the order with the URL-encoded sign quoted and sign_type fixed to RSA.
			final String payInfo2 = infoArrays[0] +"&sign=\""+infoArrays[1]+"\"&"+"sign_type=\"RSA\"";
			Runnable payRunnable = new Runnable() {

				@Override
				public void run() {
					// 构造PayTask 对象
					PayTask alipay = new PayTask(getActivity());
					String result = alipay.pay(payInfo2);
					Message msg = new Message();

					msg.what = SDK_PAY_FLAG;
					msg.obj = result;

					// 回调网页的
					Bundle bundle = new Bundle();
					bundle.putString("backurl", backurl);
					msg.setData(bundle);

					mHandler.sendMessage(msg);
				}
			};

			// 必须异步调用
			Thread payThread = new Thread(payRunnable);
			// PayTask.pay blocks until the payment finishes, so it runs on its own thread and
			// posts the result to mHandler.
			payThread.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created on the fragment's thread, so results posted from the pay thread are handled there.
	 * Messages that arrive after the fragment is detached are dropped.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (!isAddActivity()) {
				return;
			}
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				boolean isSucc=false;
				PayResult payResult = new PayResult((String) msg.obj);
				payResult.getResult();

				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				String resultStatus = payResult.getResultStatus();
				// Only 9000 counts as success for the back url. 8000 shows a pending message but
				// appends result=FAIL, like any other status.
				if (TextUtils.equals(resultStatus, "9000")) {
					showToast("支付成功");
					isSucc=true;
				} else if (TextUtils.equals(resultStatus, "8000")) {
					showToast("支付结果确认中");
				} else {
					showToast("支付失败");
				}
				closeProgressDialog();
				Bundle bundle = msg.getData();
				if (bundle != null) {
					String backurl = bundle.getString("backurl");
					// Example: backurl pay/done with success becomes URL_BASE +
					// pay/done?result=SUCCESS; a backurl already containing ? gets &result=...
					// instead.
					backurl = Constants.URL_BASE + backurl;
					if (backurl.indexOf("?") == -1) {
						backurl += "?";
					} else {
						backurl += "&";
					}
					if (isSucc) {
						backurl += "result=SUCCESS";
					} else {
						backurl += "result=FAIL";
					}

					LogCat.i("backurl=" + backurl);
					// Clearing this keeps the back page and later links in this WebView.
					needNewActivity = false;
					loadurl(backurl);
				}
				break;
			}
			case SDK_CHECK_FLAG: {
				showToast("检查结果为：" + msg.obj);
				break;
			}
			default:
				break;
			}
		};
	};

	private void realLogin(String url) {

		// Splits on ':'. action:login:cart gives three parts, and the shop host plus cart becomes
		// callback_url. Plain action:login gives two parts and starts login with no callback. Any
		// other count, such as a path containing ':', starts nothing.
		String segments[] = url.split(":");
		Intent it = new Intent(getActivity(), LoginActivity.class);
		if (segments != null && segments.length == 3) {
			String r_url = "http://app.shop.example/" + segments[2];
			it.putExtra("callback_url", r_url);
			getActivity().startActivityForResult(it, 0);
		} else if (segments != null && segments.length == 2) {
			getActivity().startActivityForResult(it, 0);
		}
	}

	private void Login(final String loginurl) {

		// Only acts while attached, because realLogin needs the activity.
		if (isAddActivity()) {
			LogCat.i("islogined=" + getBaseActivity().isLogined());
			realLogin(loginurl);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_web;
	}

	
}
