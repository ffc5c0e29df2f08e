/*
 * Shows a payment page in a WebView and turns special links, load errors and the back key into
 * native actions. The main WebView loads the URL from the "dest" extra. Its client either consumes
 * a link through hanlderUrl or lets it load behind a progress dialog. On a load error, an error
 * layout is shown and a fallback page is loaded into a second WebView, whose links are sent back
 * into the main one. The mbErrorOccured, mbReloadPressed and mbBack flags are shared between these
 * callbacks and decide when the error layout is hidden again.
 */
package com.raltenia.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.raltenia.utils.Constants;
import com.raltenia.utils.NetworkUtil;
import com.raltenia.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("JavascriptInterface")
public class PayActivity extends BaseActionbarActivity implements View.OnClickListener {

	public static final int RESULT_OPEN = 111;
	public static final int RESULT_REFRRESH = 121;
	public static final int RESULT_BACK = 131;
	ProgressBar bar;
	ImageView ivBadge;

	View vHome, vCart,vClassify,vStory,vMy;
	Dialog dialog = null;
	View bottom;
	WebView  mWebView;
	String url = "";
	
	int webViewCount = 1;
	List<View> tabs = new ArrayList<View>();
	private boolean isLoading = false;

	public static final int WHAT_RELOAD = 5;
	int errorCode = 14325;

	private LinearLayout llError;
	WebView webViewNoNetwok;
	/**
	 * Created in a field initializer, so it runs on the thread that builds the activity. It turns
	 * reload requests into a history step back or a finish, and hides the error layout when a
	 * delayed hide message arrives.
	 */
	Handler mHanlder = new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case WHAT_RELOAD:
				gobackOrfinish();
				break;
			case WHAT_HIDE_ERROR_LAYOUT:
				llError.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};
	private Menu mOptionsMenu;
	private boolean mbErrorOccured = false;
	private boolean mbReloadPressed = false;

	public static final int WHAT_HIDE_ERROR_LAYOUT = 15;
	private boolean mbBack = false;
	protected RequestQueue mQueue;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case PayActivity.RESULT_REFRRESH:
			refresh();
			break;
		case PayActivity.RESULT_OPEN:
			openWithSystemWeb();
			break;
		case RESULT_BACK:
			gobackOrfinish();
			break;
		default:
			break;
		}
	}

	private void refresh() {
		if (!isFinishing() && mWebView != null) {
			mWebView.stopLoading();
			mWebView.reload();
		}
	}
	
	private void openWithSystemWeb() {
		if (!isFinishing() && mWebView != null && !StringUtils.isBlank(url) && url.startsWith("http")) {
			Intent intent = new Intent();
	    	intent.setAction("android.intent.action.VIEW");
	    	Uri content_url = Uri.parse(url);
	    	intent.setData(content_url);
	    	startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_pay);
		super.onCreate(savedInstanceState);
		url = getIntent().getStringExtra("dest");
		Log.i("huadebug", "url = "+url);
		initView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.btn_home:
			Intent intent = new Intent(this, DialogActivity.class);
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.dialog_enter, 0);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Stops the page if isLoading is set, otherwise reloads it and marks the reload as
	 * user-requested; in both branches the error flag is cleared first.
	 */
	private  void loadOrStop(){
		if(isLoading){
			mWebView.stopLoading();
			mbReloadPressed = false;
			mbErrorOccured = false;
		}else{
			mbReloadPressed = true;
			mWebView.reload();
			mbErrorOccured = false;
		}
	}
	
	private void loadurl(String url) {
		mbErrorOccured = false;
		mWebView.loadUrl(url);
	}
	

	/**
	 * Cookies are enabled and synced before any page loads, so the first request can already send
	 * stored cookies.
	 */
	private void initView() {

		webViewNoNetwok = (WebView) findViewById(R.id.weview_no_network);
		CookieSyncManager.createInstance(this).startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieSyncManager.getInstance().sync();

		llError = (LinearLayout) findViewById(R.id.ll_error);
		llError.setVisibility(View.GONE);

		mWebView = (WebView) findViewById(R.id.weview);
		// The fallback page's own links never navigate that view: every branch returns true, and
		// ordinary links are loaded into the main WebView instead.
		webViewNoNetwok.setWebViewClient(new WebViewClient() {
			
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("huadebug", "url = "+url);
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

			public void onPageFinished( WebView view, String url) {
				super.onPageFinished(view, url);
			}

		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
		});
		
		showProgressDialog("");

		// Returning true from shouldOverrideUrlLoading stops the WebView from loading the URL;
		// only URLs that hanlderUrl does not consume get the progress dialog and load normally.
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("huadebug", "url = "+url);
				boolean handler = hanlderUrl(url);
				if(handler){
					//handlder URL 并阻止此URL继续加载
				}else{
					showProgressDialog("");
				}
				return handler;
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(!isFinishing()){
					Log.i("huadebug", "onPageFinished = " + url);
					onRefreshFinish();
					closeProgressDialog();
					// Because onPageFinished also fires after a failed load, the error layout is
					// hidden only when no error was recorded, or when the finish follows a back
					// navigation.
					if(!mbErrorOccured || mbBack){
						hideErrorLayout();
						mbReloadPressed = false;
						mbBack = false;
					}
				}
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				onRefreshStart();
				// Each new page resets the stored error code to its initial value, so a code seen
				// later belongs to the current load.
				errorCode = 14325;
			}

			// Setting mbErrorOccured here keeps the following onPageFinished from hiding the error
			// layout.
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				PayActivity.this.errorCode = errorCode;
				if(!isFinishing()){
					onRefreshFinish();
					if(!isNetworkAvailable()){
						showToat(R.string.network_unavailable);
					}
					showErrorLayout();
					mbErrorOccured = true;

					Log.i("huadebug", "NO_NETWORK_URL");
					webViewNoNetwok.loadUrl(Constants.NO_NETWORK_URL);
				}
			}
			
		});

		mWebView.loadUrl(url);
	}

	/**
	 * Returns true when the URL is consumed here: "web:reload" toggles stop and reload, "tel" URLs
	 * open the dialer, and the two "action:" prefixes are swallowed with no further effect.
	 */
	protected boolean hanlderUrl(String url) {
		boolean handler = false;
		if ("web:reload".equals(url)) {
			loadOrStop();
			handler = true;
		} else if (startWith(url, "tel")) {
			startTelIntent(url);
			handler = true;
		}else if (startWith(url, "action:username")) {
			handler = true;
		}else if (startWith(url, "action:shoppingCartStatus")) {
			handler = true;
		}
		return handler;
	}

	protected void startTelIntent(String url) {
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		startActivity(intent);
	}

	@SuppressLint("AddJavascriptInterface") 
	private class LoadError {

		public LoadError() {
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void reload() {
			mHanlder.sendEmptyMessage(WHAT_RELOAD);
		}

	}

	@Override
	protected void onDestroy() {
		// Blanks the page and detaches the view from its parent before destroy(), so the destroyed
		// WebView is no longer part of the layout.
		mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		((ViewGroup) mWebView.getParent()).removeView(mWebView);
		mWebView.destroy();
		super.onDestroy();
	}

	private void showErrorLayout() {
		llError.setVisibility(View.VISIBLE);

	}

	boolean isNetworkAvailable() {
		return getApplicationContext() == null ? false : NetworkUtil.checkNetwork(getApplicationContext());
	}

	private void hideErrorLayout() {
		// The hide is delayed by 200 ms and carried out by mHanlder.
		mHanlder.sendEmptyMessageDelayed(WHAT_HIDE_ERROR_LAYOUT, 200);
	}
	
	private void showToat(int res) {
		Context context = getApplicationContext();
		if(!isFinishing() && context != null){
			Toast.makeText(context, res, Toast.LENGTH_LONG).show();
		}
	}

	private void gobackOrfinish() {
		// Exceptions thrown by the WebView are ignored, so the back action ends either in a
		// history step or in no change.
		try {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				mbErrorOccured = false;
			} else {
				this.finish();
			}
		} catch (Exception e) {
		}
	}

	private void goforward() {
		try {
			if (mWebView.canGoForward()) {
				mWebView.canGoForward();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The back key is always consumed here, so the default finish happens only through
		// gobackOrfinish when there is no history left.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			gobackOrfinish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;

	}

	private void onRefreshFinish() {
		if (mWebView != null && !isFinishing()) {

		}
	}

	private void onRefreshStart() {
		if (mWebView != null && !isFinishing()) {

		}
	}

	private void initDialog() {
		// Builds a new confirmation dialog only when none is showing; confirming dismisses it and
		// finishes the activity, cancelling only dismisses it.
		if(dialog == null || !dialog.isShowing()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);  
			builder.setMessage(R.string.str_finish_dialog_content);  
			builder.setTitle(R.string.str_finish_dialog_title);  
			builder.setPositiveButton(R.string.str_finish_dialog_confirm, new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}

			});
			builder.setNegativeButton(R.string.str_finish_dialog_cancel, new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();				
				}

			});  
			dialog =  builder.create(); 
			dialog.show();
		}
	}

}
