/*
 * A base activity for the app's other screens, offering a loading overlay, toasts, typed view
 * lookups, login state kept in default shared preferences, and WebView setup. saveRegPhoneData
 * writes the auto_username and auto_showname keys. getUserName, getShowName and isLogined read
 * them back, and logout clears them. A WebView built by initWebView reports clicked links through
 * onItemClick. That method first asks handlerUrl to route app action: links to tab broadcasts,
 * sharing, media screens, the dialer or a cart reload, and otherwise opens the link as a detail
 * page. Many helpers skip their work once the activity is finishing.
 */
package com.raltenia.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.raltenia.bean.RegOrLoginResultBean;
import com.raltenia.bean.ShareBean;
import com.raltenia.utils.BroadcastSender;
import com.raltenia.utils.DataWebViewClient;
import com.raltenia.utils.LogCat;
import com.raltenia.utils.NetworkUtil;
import com.raltenia.utils.StringUtils;
import com.raltenia.utils.ToastUtils;

import java.util.HashMap;

public class BaseActivity extends FragmentActivity {

	/**
	 * Key under which the support fragment activity keeps saved fragment state; onCreate clears
	 * it.
	 */
	static final String FRAGMENTS_TAG = "android:support:fragments";
	/**
	 * Shared handler for posted work; onDestroy drops everything still queued on it.
	 */
	Handler dataHandler = new Handler();

	/**
	 * True for null, empty or whitespace-only text, e.g. "  " trims to "" and gives true.
	 */
	public static boolean isBlank(String str) {
		return (str == null) || ("".equals(str.trim()));
	}

	public void showCenterToast(String msg) {
		if (!isFinishing()) {
			ToastUtils.showCenterMsg(this, msg);
		}
	}
	/**
	 * One overlay view, inflated on first use and placed over the content with addContentView;
	 * both show methods reuse it and closeProgressDialog only hides it, so it is never added
	 * twice.
	 */
	private View dialogView;

	/**
	 * Shows the shared overlay with a transparent background, inflating and attaching it only on
	 * the first call.
	 */
	public void showProgressDialog(String msg) {
		if (!isFinishing()) {
			if (dialogView == null) {
				dialogView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.dialog_layout, null);
				LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				addContentView(dialogView, mLayoutParams);
			}
			// The background is reset every time because showUnClickableProgressDialog may have
			// darkened the same view earlier.
			dialogView.setBackgroundColor(Color.TRANSPARENT);
			dialogView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the same overlay dimmed with black at alpha 0x7f, about half opacity, and makes it
	 * clickable so touches stop at the overlay instead of reaching the views beneath;
	 * showProgressDialog does not reset clickable.
	 */
	public void showUnClickableProgressDialog() {
		if (!isFinishing()) {
			if (dialogView == null) {
				dialogView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.dialog_layout, null);
				LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				addContentView(dialogView, mLayoutParams);
			}
			dialogView.setVisibility(View.VISIBLE);
			dialogView.setBackgroundColor(0x7f000000);
			dialogView.setClickable(true);
		}
	}

	/**
	 * Hides with GONE but keeps the view for reuse; before any show call there is nothing to hide.
	 */
	public void closeProgressDialog() {
		if (dialogView != null && !isFinishing()) {
			dialogView.setVisibility(View.GONE);
		}
	}

	public void showMsg(String msg) {
		if (!isFinishing()) {
			Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_LONG).show();
		}
	}

	public void showMsg(int res) {
		if (!isFinishing()) {
			Toast.makeText(BaseActivity.this, res, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Clearing the saved fragment state before super.onCreate, which is where it would be
		// read, stops old fragments from being recreated, so subclasses always add fresh ones.
		if (savedInstanceState != null) {
			savedInstanceState.putParcelable(FRAGMENTS_TAG, null);
		}

		super.onCreate(savedInstanceState);
	}

	/**
	 * 根据控件id查找ImageView
	 */
	public ImageView findImageViewById(int id) {
		// Each find...ById helper returns null both when the id is absent and when the view has
		// another type, instead of failing on the cast.
		View v = findViewById(id);
		if (v instanceof ImageView) {
			v = (ImageView) v;
		} else {
			v = null;
		}
		return (ImageView) v;
	}

	/**
	 * 根据控件id查找TextView
	 */
	public TextView findTextViewById(int id) {
		// instanceof also accepts subclasses, so ids of EditText or Button views succeed here as
		// well.
		View v = findViewById(id);
		if (v instanceof TextView) {
			v = (TextView) v;
		} else {
			v = null;
		}
		return (TextView) v;
	}

	/**
	 * 根据控件id查找LinearLayout
	 */
	public LinearLayout findLinearLayoutById(int id) {
		View v = findViewById(id);
		if (v instanceof LinearLayout) {
			v = (LinearLayout) v;
		} else {
			v = null;
		}
		return (LinearLayout) v;
	}

	/**
	 * 根据控件id查找RelativeLayout
	 */
	public RelativeLayout findRelativeLayoutById(int id) {
		View v = findViewById(id);
		if (v instanceof RelativeLayout) {
			v = (RelativeLayout) v;
		} else {
			v = null;
		}
		return (RelativeLayout) v;
	}
	
	/**
	 * 根据控件id查找EditText
	 */
	public EditText findEditTextById(int id) {
		View v = findViewById(id);
		if (v instanceof EditText) {
			v = (EditText) v;
		} else {
			v = null;
		}
		return (EditText) v;
	}

	/**
	 * 根据控件id查找ScrollView
	 */
	public ScrollView findScrollViewById(int id) {
		View v = findViewById(id);
		if ((v instanceof ScrollView)) {
			v = (ScrollView) v;
		} else {
			v = null;
		}
		return (ScrollView) v;
	}

	/**
	 * 根据控件id查找FrameLayout
	 */
	public FrameLayout findFrameLayoutById(int id) {
		// ScrollView extends FrameLayout, so a ScrollView id also gives a non-null result here.
		View v = findViewById(id);
		if ((v instanceof FrameLayout)) {
			v = (FrameLayout) v;
		} else {
			v = null;
		}
		return (FrameLayout) v;
	}

	/**
	 * 根据控件id查找ListView
	 */
	public ListView findListViewById(int id) {
		View v = findViewById(id);
		if ((v instanceof ListView)) {
			v = (ListView) v;
		} else {
			v = null;
		}
		return (ListView) v;
	}
	
	/**
	 * 根据控件id查找Button
	 */
	public Button findButtonById(int id) {
		View v = findViewById(id);
		if ((v instanceof Button)) {
			v = (Button) v;
		} else {
			v = null;
		}
		return (Button) v;
	}
	
	/**
	 * Hides the soft keyboard through the view's window token, then clears focus; a null view or
	 * missing service makes this a no-op.
	 */
	protected void closeKeyBoard(TextView editText) {
		if (editText != null) {
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				editText.clearFocus();
			}
		}
	}


	
	/**
	 * Returns "" when no channel id was ever stored.
	 */
	public String getChannelId() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String channelId = sp.getString("channel_id", "");
		return channelId;
	}

	public String getSavedUserId() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String userId = sp.getString("user_id", "");
		return userId;
	}
	
	/**
	 * 保存注册或登录结果
	 *
	 * @param bean
	 */
	public void saveRegPhoneData(RegOrLoginResultBean bean) {
		// Only a non-null, successful result is stored; any other case ends in the else branch.
		if (!isFinishing() && bean != null && bean.isSuccess()) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("auto_username", bean.username);
			editor.putString("auto_showname", bean.showname);
			// commit writes synchronously, so isLogined sees the new name right after this
			// returns.
			editor.commit();
			Log.i("huadebug", "sp commit");
		} else {
			Log.i("huadebug", "activity is finish");
		}
	}
	
	/*
	 * 清除会话信息
	 */
	public void logout() {
		if (!isFinishing()) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sp.edit();
			// Putting null removes the key, so getUserName falls back to "" and isLogined becomes
			// false; the cookie keys are set to "" instead.
			editor.putString("auto_username", null);
			editor.putString("auto_showname", null);
			editor.putString("auto_cookie_domain", "");
			editor.putString("auto_cookie_value", "");
			editor.commit();
		}
	}
	
	/**
	 *  设置cookie
	 *  
	 *  @param domain 哪个域名
	 *  @param value 登录string
	 */
	public void syncCookie(String domain, String value) {
		
		// A blank domain or value leaves cookies and storage untouched.
		if (isBlank(domain) || isBlank(value)) {
			return;
		}
	
		LogCat.i("syncCookie=" + domain);
		CookieManager cookieManager = CookieManager.getInstance();
		try {
			cookieManager.setAcceptCookie(true);
			cookieManager.setCookie(domain, value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// CookieSyncManager.getInstance needs an earlier createInstance, as done in initWebView,
		// before this sync can run.
		CookieSyncManager.getInstance().sync();

		// The same domain and value pair is then handed to saveLoginCookie.
		saveLoginCookie(domain, value);
	}
	
	public void saveLoginCookie(String domain, String value) {
	}
	
	/**
	 * 获取cookie
	 */
	public String getLoginCookie() {
		// A finishing activity gets "", the same value as when no cookie was stored.
		if (isFinishing()) {
			return "";
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String cookie = sp.getString("auto_cookie_value", "");
		return cookie;
	}
	
	public void initCookie() {
	}
	
	public String getUserName() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String username = sp.getString("auto_username", "");
		return username;
	}

	public String getShowName() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String showname = sp.getString("auto_showname", "");
		return showname;
	}
	
	/**
	 * Casts the application object, so the app's Application class must be MyApplication or this
	 * throws ClassCastException.
	 */
	public MyApplication getHuaApplication() {
		return ((MyApplication) this.getApplication());
	}
	
	/**
	 * Logged in means the stored username is not blank, so it follows saveRegPhoneData and logout.
	 */
	public boolean isLogined() {
		Log.i("huadebug", "getUserName->" + getUserName());
		return !StringUtils.isBlank(getUserName());
	}

	/**
	 * With the network up, a failure is reported as a bad response (json_error); without it, as
	 * network unavailable.
	 */
	protected void showErrorOnFailure() {
		if (!isFinishing()) {
			if (NetworkUtil.checkNetwork(this)) {
				showMsg(R.string.json_error);
			} else {
				showMsg(R.string.network_unavailable);
			}
		}
	}
	
	/**
	 * Creates the cookie sync manager first, which later CookieSyncManager.getInstance calls in
	 * this method and in syncCookie depend on. It then enables JavaScript, DOM storage and
	 * databases, turns off form, password and app caching, and attaches a DataWebViewClient bound
	 * to this activity.
	 */
	public WebView initWebView() {
		WebView mView = new WebView(this);
		
		// 开启同步线程
		CookieSyncManager.createInstance(this).startSync();
		
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		CookieSyncManager.getInstance().sync();  // 同步cookie
		
		WebSettings settings = mView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSaveFormData(false); // false:禁用表单数据
		settings.setSavePassword(false); // false: 禁止保存密码
		settings.setAppCacheEnabled(false); // false: 禁用缓存数据
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		// LOAD_NO_CACHE makes every load go to the network.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		mView.setWebViewClient(new DataWebViewClient(this));
		
		return mView;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A null token removes every pending callback and message from dataHandler.
		dataHandler.removeCallbacksAndMessages(null);
	}
	/** {@link #initWebView()}之后的webView加载url后，点击事件回调 */
	public void onItemClick(final Activity activity, String url) {
		// Links that handlerUrl consumes stop here; any other link opens a new
		// BaseFragmentActivity with TYPE_FRAGMENT_DETAIL and the url as an extra.
		LogCat.i("onItemClick1");
	    boolean isHandler = handlerUrl(activity, url);
	    LogCat.i("onItemClick2" + isHandler);
	    if (!isHandler) {
	            LogCat.i("onItemClick3" + url);
	            BaseFragmentActivity.startDetailFragment(activity, BaseFragmentActivity.TYPE_FRAGMENT_DETAIL, url);
	    }
	    
	 }
	

	 /**
	  * Returns true when the link was consumed. A null activity returns true without acting. A
	  * null url, or one marked app_action=self or MySelf=Yes, returns false so the caller opens it
	  * as a page. The branches are prefix tests checked in order, e.g. "tel:123" reaches the
	  * dialer branch only after every action: prefix has failed.
	  */
	 public boolean handlerUrl(Activity activity, String url) {
		 boolean isHandler = true;
		 if (activity != null) {
			 // 标记为自身打开的链接不在此处理
			 if (url != null && (url.contains("app_action=self") || url.contains("MySelf=Yes"))) {
				 isHandler = false;
			 } else if (startWith(url, "action:showHomePage")) {
				 BroadcastSender.sendTabBackBroadcast(activity, HomeActivity.FRAGMENT_TYPE_HOME);
			 } else if (startWith(url, "action:showClassesPage")) {
				 BroadcastSender.sendTabBackBroadcast(activity, HomeActivity.FRAGMENT_TYPE_CLASS);
			 } else if (startWith(url, "action:showShoppingCartPage")) {
				 BroadcastSender.sendTabBackBroadcast(activity, HomeActivity.FRAGMENT_TYPE_SHOPPING);
			 } else if (startWith(url, "action:showUserPage")) {
				 BroadcastSender.sendTabBackBroadcast(activity, HomeActivity.FRAGMENT_TYPE_MY);
			 } else if (startWith(url, "action:share")) {
				 getShareInfo(activity, url);
			 } else if (startWith(url, "action:showShake")) {
				 startShakeActivity(activity, url);
			 } else if (startWith(url, "action:takePicture")) {
				 startPictureActivity(activity, url);
			 } else if (startWith(url, "action:pickImage")) {
				 startImgActivity(activity, url);
			 } else if (startWith(url, "action:soundRecord")) {
				 startRecordActivity(activity, url);
			 } else if (startWith(url, "tel")) {
				 startTelIntent(activity, url);
			 } else if (startWith(url, "action:shoppingCartChanged")) {
				 LogCat.i("KEY_STARTWITH_CART");
				 reloadCartInfo(activity);
			 } else {
				 LogCat.i("not handler by base");
				 isHandler = false;
			 }
		 }
		 return isHandler;
	 }
	 
	private static void reloadCartInfo(Activity activity) {
		BroadcastSender.sendReloadCartBroadcast(activity);
	}
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in but does not place the call.
	 */
	private static void startTelIntent(Activity activity, String url) {
		
		Intent intent = new Intent(Intent.ACTION_DIAL,
				Uri.parse(url));
		activity.startActivity(intent);
	}

	/**
	 * Passes the whole url as the token, e.g. "action:pickImage:abc" stays intact, unlike the
	 * record and shake helpers.
	 */
	private void startImgActivity(Activity activity, String url) {
		String[] data = url.split(":");
		Intent intent = new Intent(activity, PictureActivity.class);
		LogCat.i(data.length + "");
		intent.putExtra("token", url);
		activity.startActivityForResult(intent, 0);
	}


	/**
	 * Starts the recorder only when the url splits into exactly three colon parts:
	 * "action:soundRecord:abc" passes token "abc", while "action:soundRecord" alone does nothing.
	 */
	private void startRecordActivity(Activity activity, String url) {
		String[] data = url.split(":");
		Intent intent = new Intent(activity, RecordActivity.class);
		if(data != null && data.length == 3){
			intent.putExtra("token", data[2]);
			activity.startActivityForResult(intent, 0);
		}
	}

	private void startPictureActivity(Activity activity, String url) {
		
	}

	/**
	 * Same three-part rule as recording; the result comes back with request code 0.
	 */
	private void startShakeActivity(Activity activity, String url) {
		String[] data = url.split(":");
		Intent intent = new Intent(activity, ShakeActivity.class);
		if(data != null && data.length == 3){
			intent.putExtra("token", data[2]);
			activity.startActivityForResult(intent, 0);
		}

	}


	/*
	 *  分享
	 */
	
	protected void getShareInfo(Activity activity, String url) {
		// ShareBean.getBean builds the share data from the url; a null bean means nothing is
		// shared.
		ShareBean bean = ShareBean.getBean(url);
		if(bean != null){
			share(bean);
		}
	}
		
	/**
	 * Fills a OnekeyShare dialog from the bean's title, description, picture and link after
	 * initializing ShareSDK. The listener's callbacks do nothing, so this screen does not learn
	 * the outcome.
	 */
	protected void share(ShareBean bean){
		
		String title = bean.share_title;
    	String titleUrl = bean.share_url;
    	String shareContent = bean.share_desc;
    	
		// 初始化ShareSDK
		ShareSDK.initSDK(this);

        // 启动分享GUI
        OnekeyShare oks = new OnekeyShare();
        
		// 分享时Notification的图标和文字
        oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
        
		// 地址是用于微信使用，如不提供微信分享时将不能正常调用
        oks.setAddress("");
        
		// title标题在印象笔记、邮箱、信息、微信（包括好友、朋友圈和收藏）、人人网、QQ空间和微信收藏使用
        oks.setTitle(title);
	    
		// text是分享文本在所有平台都需要用到
		oks.setText(shareContent);
		
		// 设置图片，在使用分享编辑页时，将会有此图片
		oks.setImageUrl(bean.share_pic);
        
		LogCat.i("titleUrl=" + titleUrl);
		// 如果使用了QQ分享，此项必须设置，此项将会在QQ的消息会话和QQ控件的消息分享接口使用
        oks.setUrl(titleUrl);
	    
    	// Non-silent mode shows the share screen to the user instead of sending at once.
    	oks.setSilent(false);
     	oks.setCallback(new PlatformActionListener() {
			@Override
			  public void onError(Platform platform, int action, Throwable throwable) {
			}
			
			@Override
			  public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
			}
			
			@Override
			  public void onCancel(Platform platform, int action) {
			}
         });
        
     	// The dialog is shown on this activity, not on the activity passed to handlerUrl.
     	oks.show(this);
	}

	/*
	 * 
	 * 字符串匹配
	 * 
	 */
	
	public boolean startWith(String url,String start){
		// Null-safe prefix test: a null url or null prefix gives false.
		return url != null && start != null  && url.startsWith(start);
	}

	/**
	 * Static, null-safe substring test with the same null rules as startWith.
	 */
	public static  boolean containsWith(String url,String start){
		return url != null && start != null  && url.contains(start);
	}
}
