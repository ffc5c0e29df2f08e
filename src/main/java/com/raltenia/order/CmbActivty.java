/*
 * Shows a web page in a WebView, loading the address passed as the intent extra "url", and turns
 * the page's in-app links into native actions. Every navigation goes through
 * shouldOverrideUrlLoading to handlerUrl(String, WebView). That method hands keyboard links to
 * CMBKeyboardFunc and everything else to handlerUrl(Activity, String), which matches "action:"
 * prefixes and then sends tab broadcasts, opens sharing, starts a child activity, opens the dialer
 * or returns a result and closes. The return button and the back key both go to gobackOrfinish,
 * which uses the current page's address to choose between stepping back in history and closing.
 */
package com.raltenia.order;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cmb.pb.util.CMBKeyboardFunc;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.raltenia.bean.OrderDetailBean;
import com.raltenia.bean.ShareBean;
import com.raltenia.utils.BroadcastSender;
import com.raltenia.utils.LogCat;

import java.util.HashMap;

public class CmbActivty extends Activity{
	
	private WebView mWebView;
	/**
	 * The address loaded in onCreate, read from the launching intent.
	 */
	private String firstUrl = "";
	/**
	 * Substring looked for in the current page address by gobackOrfinish; a page containing it
	 * closes the screen on back instead of going back.
	 */
	private static final String URL_SEND_INFO = "sendinfo";
	private View btn_return;
	private TextView iv_logo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cmbpay);
		mWebView = (WebView) findViewById(R.id.cmbPayWebview);
		
		btn_return = findViewById(R.id.btn_return);
		iv_logo = (TextView) findViewById(R.id.iv_logo);
		mWebView.setScrollbarFadingEnabled(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setBlockNetworkImage(true);

		WebSettings webViewSet = mWebView.getSettings();
		// @.@ Enable Javascript
		webViewSet.setJavaScriptEnabled(true);
		// @.@ 设置自动加载图片或者等到onPageFinished之后再执行
		webViewSet.setLoadsImagesAutomatically(true);
		// @.@ 设置初始缩放比例
		webViewSet.setUseWideViewPort(true);
		// @.@ 设置平面概览,放大所有内容
		webViewSet.setLoadWithOverviewMode(true);
		// @.@ 缓存的设置
		webViewSet.setSaveFormData(false);
		webViewSet.setSavePassword(false);
		webViewSet.setAppCacheEnabled(true);

		webViewSet.setAppCacheMaxSize(1024 * 1024 * 5);// 设置缓冲大小，5M
		webViewSet.setDatabaseEnabled(true);
		webViewSet.setDomStorageEnabled(true);
		// With this mode pages come from the network rather than the cache, even though app cache
		// and its size are set above.
		webViewSet.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// @.@ 关于WebClient的一些设置
		// @.@ 设置需要处理的各种通知和请求的回调
		WebChromeClient wvcc = new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				Log.d("debug", "TITLE=" + title);
				// Each title the page reports replaces the header text, so the header follows
				// navigation inside the WebView.
				iv_logo.setText(title);
			}

		};
		mWebView.setWebChromeClient(wvcc);
		// @.@ 设置处理各种通知&请求事件的回调
		mWebView.setWebViewClient(new WebViewClient() {

			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e("debug","============shouldOverrideUrlLoading=========");
				Log.e("debug", url);
				// Returning true keeps the WebView from loading the address itself; false lets the
				// navigation go ahead.
				return handlerUrl(url, mWebView);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Network images are held back only until the page has loaded.
				view.getSettings().setBlockNetworkImage(false);
			}
		});

		firstUrl = getIntent().getStringExtra("url");
		// 加载url
		mWebView.loadUrl(firstUrl);
		btn_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				gobackOrfinish();
			}
		});
	}

	

	/**
	 * A link whose address contains the keyboard marker anywhere goes to CMBKeyboardFunc and
	 * counts as handled only if no exception is thrown. If one is thrown it is printed and false
	 * is returned, so the WebView loads the link. Every other link goes to the activity-level
	 * dispatcher.
	 */
	public boolean handlerUrl(String url, WebView webview) {
		boolean isHandleByCustom = false;
		if (containsWith(url, "http://cmbls/cmbKeyboard")) {

			try {
				CMBKeyboardFunc func = new CMBKeyboardFunc(this);
				func.HandleUrlCall(webview, url);
				isHandleByCustom = true;
			} catch (Exception e) {

				e.printStackTrace();
			}

		} else {

			isHandleByCustom = handlerUrl(this, url);
		}
		return isHandleByCustom;
	}

	/**
	 * Tests for the substring anywhere in the string, not only at the start; a null on either side
	 * gives false.
	 */
	public static boolean containsWith(String string, String startWith) {
		if (string != null && startWith != null) {
			return string.contains(startWith);
		}
		return false;
	}

	/**
	 * Prefix test used by the action dispatcher; a null on either side gives false, so a null url
	 * matches no prefix branch.
	 */
	public static boolean startWith(String string, String startStirng) {
		if (string != null && startStirng != null) {
			return string.startsWith(startStirng);
		}
		return false;
	}

	/**
	 * Starts from true, so every matched branch counts as handled even when it does nothing
	 * further; only the final else and addresses containing app_action=self or MySelf=Yes give
	 * false, and those load in the WebView. Branches are tested in order and the first match wins,
	 * so "tel" is checked only after every "action:" prefix. With a null activity nothing runs and
	 * true is returned.
	 */
	public boolean handlerUrl(Activity activity, String url) {
		boolean isHandleByCustom = true;
		if (activity != null) {
			if (url != null && (url.contains("app_action=self") ||url.contains("MySelf=Yes"))) {
				return false;
			} else if (startWith(url, "action:showHomePage")) {//首页
				BroadcastSender.sendTabBackBroadcast(activity, HomeActivity.FRAGMENT_TYPE_HOME);
			} else if (startWith(url, "action:showClassesPage")) {//分类
				BroadcastSender.sendTabBackBroadcast(activity, HomeActivity.FRAGMENT_TYPE_CLASS);
			} else if (startWith(url, "action:showShoppingCartPage")) {//购物车
				BroadcastSender.sendTabBackBroadcast(activity, HomeActivity.FRAGMENT_TYPE_SHOPPING);
			} else if (startWith(url, "action:showUserPage")) {//个人中心
				BroadcastSender.sendTabBackBroadcast(activity, HomeActivity.FRAGMENT_TYPE_MY);
			} else if (startWith(url, "action:share")) {//分享
				getShareInfo(activity, url);
			} else if (startWith(url, "action:orderdetail")) {//订单详情（跳转到我的订单）
				getOrderDetailInfo(activity, url);
			} else if (startWith(url, "action:showShake")) {//摇一摇
				startShakeActivity(activity, url);
			} else if (startWith(url, "action:takePicture")) {//拍照
			} else if (startWith(url, "action:pickImage")) {//选择图片
				// 获取图片
				startImgActivity(activity, url);
			} else if (startWith(url, "action:soundRecord")) {
				// 开启录音
				startRecordActivity(activity, url);
			} else if (startWith(url, "tel")) {
				startTelIntent(activity, url);
			} else if (startWith(url, "action:shoppingCartChanged")) {
				// 购物车变化
				LogCat.i("KEY_STARTWITH_CART");
				reloadCartInfo(activity);
			} else {
				LogCat.i("not handler by base");
				isHandleByCustom = false;
			}

		}
		return isHandleByCustom;
	}
	private static void startImgActivity(Activity activity, String url) {
		String[] array = url.split(":");
		Intent intent = new Intent(activity, PictureActivity.class);
		LogCat.i("" + array.length);
		// The whole address is passed as the token, unlike the record and shake cases, which pass
		// only the third colon-separated part.
		intent.putExtra("token", url);
		activity.startActivityForResult(intent, 0);
	}

	private static void startRecordActivity(Activity activity, String url) {
		String[] array = url.split(":");
		Intent intent = new Intent(activity, RecordActivity.class);
		// Only an address with exactly two colons starts the recorder, e.g.
		// "action:soundRecord:ab12" gives the token "ab12"; any other shape starts nothing.
		if (array != null && array.length == 3) {
			intent.putExtra("token", array[2]);
			activity.startActivityForResult(intent, 0);
		}
	}

	/**
	 * Ends this screen with result code 999 and the parsed url as extra "url", leaving the caller
	 * to open it; if no bean can be parsed from the address nothing happens.
	 */
	protected void getOrderDetailInfo(Activity activity, String url) {
		OrderDetailBean bean = OrderDetailBean.getBean(url);
		
		if (bean != null) {//跳转到我的订单
			Intent it = new Intent();
			it.putExtra("url", bean.url);
			setResult(999, it);
			finish();
		}
	}
	protected static void getShareInfo(Activity activity, String url) {
		ShareBean bean = ShareBean.getBean(url);
		if (bean != null) {
			share(activity, bean);
		}
	}

	private static void startShakeActivity(Activity activity, String url) {
		String[] array = url.split(":");
		Intent intent = new Intent(activity, ShakeActivity.class);
		// Same three-part rule as recording: the third part becomes the token, otherwise nothing
		// starts.
		if (array != null && array.length == 3) {
			intent.putExtra("token", array[2]);
			activity.startActivityForResult(intent, 0);
		}
	}

	public void loadurl(String url) {

	}

	public void loadJs(String url) {

	}

	private static void reloadCartInfo(Activity activity) {

		BroadcastSender.sendReloadCartBroadcast(activity);
	}

	private static void startTelIntent(Activity activity, String url) {

		// ACTION_DIAL opens the dialer with the number taken from the tel address filled in;
		// placing the call is left to the user.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		activity.startActivity(intent);
	}

	protected static void share(Activity activity, ShareBean bean) {
		String siteTile = bean.share_title;
		String titleUrl = bean.share_url;
		String comment = bean.share_desc;
		// The SDK is initialised with this activity before the share panel is built and shown.
		ShareSDK.initSDK(activity);
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher,activity.getString(R.string.app_name));
		oks.setAddress("");
		oks.setTitle(siteTile);
		oks.setText(comment);

		oks.setImageUrl(bean.share_pic);
		LogCat.i("titleUrl=" + titleUrl);
		oks.setUrl(titleUrl);
		oks.setSilent(false);
		// 回调
		oks.setCallback(new PlatformActionListener() {

			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {
			}

			@Override
			public void onComplete(Platform arg0, int arg1,
					HashMap<String, Object> arg2) {

			}

			@Override
			public void onCancel(Platform arg0, int arg1) {
			}

		});
		// 启动分享GUI
		oks.show(activity);

	}
	
	@Override
	public void onBackPressed() {
		gobackOrfinish();
	}
	
	/**
	 * Looks only at the current history entry, not earlier ones, and the address checks run in
	 * order with the first match winning. Any exception, such as an empty history leaving no
	 * current item, closes the screen.
	 */
	public void gobackOrfinish() {
		try {
			WebBackForwardList mWebBackForwardList = mWebView
					.copyBackForwardList();

			for (int size = 0; size < mWebBackForwardList.getSize(); size++) {

			}
			WebHistoryItem webHistoryItem = mWebBackForwardList
					.getCurrentItem();
			String lastUrl = webHistoryItem.getUrl();
			LogCat.i("lastUrl=" + lastUrl);
			// Pages tagged for the user page or cart page first broadcast a switch to that home
			// tab, so closing this screen lands on it.
			if (lastUrl.contains("app_back_action=user_page")) {
				// 回到个人中心
				BroadcastSender.sendTabBackBroadcast(this, HomeActivity.FRAGMENT_TYPE_MY);
				finish();
			} else if (lastUrl.contains("http://appok.shop.example/member/remind/default.aspx?channel_id=")) {
				// 回到个人中心
				BroadcastSender.sendTabBackBroadcast(this, HomeActivity.FRAGMENT_TYPE_MY);
				finish();
			} else if (lastUrl.contains("app_back_action=cart_page")) {
				// 回到购物车中心
				BroadcastSender.sendTabBackBroadcast(this, HomeActivity.FRAGMENT_TYPE_SHOPPING);
				finish();
			} else if (lastUrl.contains("app_action=self")) {
				finish();
			} else if (lastUrl.contains(URL_SEND_INFO)
					|| lastUrl.contains("http://appok.shop.example/Member/Payment/BalanceFill")) {
				finish();
			} else if (mWebView.canGoBack()) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					finish();
				}
			} else {
				finish();
			}
		} catch (Exception e) {
			finish();
		}
	}
}
