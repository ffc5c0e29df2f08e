/*
 * Hosts the bottom-tab screen: BottomTabhelper reports tab taps to onItemSelected, which goes
 * through changeFragment and switchContent to show one cached BaseFragment per tab in main_frame.
 * onCreate also starts a version check over Volley. It registers a receiver that switches tabs or
 * reloads the cart badge, and it routes push payloads and an ad URL from the launching intent. The
 * cart count is read by loading a URL in a WebView and getting the page text back through a
 * JavaScript bridge. fragments and mFragment are shared state; mFragment tracks the fragment
 * currently shown, which switchContent hides on the next switch.
 */
package com.raltenia.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.raltenia.bean.NotificationBean;
import com.raltenia.bean.UserCartBean;
import com.raltenia.bean.VersionBean;
import com.raltenia.fragment.BaseFragment;
import com.raltenia.fragment.ClassFrament;
import com.raltenia.fragment.FindFragment;
import com.raltenia.fragment.HomeFragment;
import com.raltenia.fragment.NewUserFragment2;
import com.raltenia.fragment.ShoppingFragment;
import com.raltenia.http.HuaHttpClient;
import com.raltenia.utils.BottomTabhelper;
import com.raltenia.utils.BroadcastSender;
import com.raltenia.utils.Constants;
import com.raltenia.utils.EnvironmentShare;
import com.raltenia.utils.LogCat;
import com.raltenia.utils.SharedPreferencesUtils;
import com.raltenia.utils.StringUtils;
import com.igexin.sdk.PushManager;
import com.sina.weibo.sdk.utils.NetworkHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HomeActivity extends BaseActivity implements BottomTabhelper.MenuItemListener {
	public static final int FRAGMENT_TYPE_HOME = 0;
	public static final int FRAGMENT_TYPE_CLASS = 1;
	public static final int FRAGMENT_TYPE_FOUND = 2;
	public static final int FRAGMENT_TYPE_SHOPPING = 3;
	public static final int FRAGMENT_TYPE_MY = 4;
	public static final String ACTION_TABS = "action.tabs";
	public static final String ACTION_RELOAD_CART_COUNT = "action.reload.count";
	public static final String EXTRA_FRAGMENT_TYPE = "extra_fragment_type";
	BottomTabhelper tabhelper;
	TextView tvCartCount;
	/**
	 * Cache of one fragment per tab type, filled lazily by changeFragment so a tab keeps its state
	 * after the first visit.
	 */
	Map<Integer, BaseFragment> fragments = new HashMap<Integer, BaseFragment>();
	protected int fragmentType = FRAGMENT_TYPE_HOME;
	BaseFragment mFragment;
	protected RequestQueue mQueue;
	private boolean isFirst = true;
	/**
	 * Guards checkVersion against overlapping requests: set when a request is queued, cleared by
	 * either response callback.
	 */
	private boolean isgetNewVersion = false;
	/**
	 * Set by a type 1 push so the check result is shown even when no update exists; cleared after
	 * one message.
	 */
	boolean needShowVersionToast = false;
	private boolean needChangerBanner = true;
	/**
	 * Back presses counted within the reset window; RESET_TIMES is the message code that clears
	 * the count, not a press limit.
	 */
	int keyBackDownTimes = 0;
	private int RESET_TIMES = 5;
	private String channelid;
	private BlankBroadcastReceiver receiver;
	/**
	 * Reacts only to RESET_TIMES, which is posted 1000 ms after the first Back press, so a second
	 * press must come within about a second to exit.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (msg.what == RESET_TIMES) {
				keyBackDownTimes = 0;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("huadebug", "create HomeActivity");
		// The HurlStack rewrite strips Constants.SCHEME_JSON from each URL before it is opened, so
		// requests can carry that prefix (as checkVersion does) and still reach the plain URL.
		mQueue = Volley.newRequestQueue(this, new HurlStack(url -> url.replace(Constants.SCHEME_JSON, "")));
		setContentView(R.layout.activity_main);
		onUmengInit();
		initCacheDir();
		initPush();
		// checkVersion uses mQueue, so it must run after the queue is built above.
		checkVersion();
		// initView looks up the tab bar and badge views, so it must follow setContentView.
		initView();
		receiver = new BlankBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_TABS);
		filter.addAction(ACTION_RELOAD_CART_COUNT);
		receiver = new BlankBroadcastReceiver();
		// Unregistered in onDestroy; the receiver touches tabhelper and tvCartCount, which
		// initView has set by this point.
		registerReceiver(receiver, filter);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean hasShortcut = sp.getBoolean("shortcut", false);
		// A shortcut is requested only when neither the stored flag nor the launcher query reports
		// one; hasShortcut returns true on any query failure, which also skips creation.
		if (!hasShortcut && !hasShortcut(this)) {
			createShortCut();
		}
		// The flag is written whatever the outcome, so creation is tried at most once while this
		// preference persists.
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("shortcut", true);
		edit.commit();
		// Skipped on recreation from saved state so the ad link is not reopened.
		if (savedInstanceState == null && getIntent() != null) {
			String adurl = getIntent().getStringExtra("adurl");
			LogCat.i("adurl2=" + adurl);
			if (adurl != null && adurl.length() >= 1) {
				onItemClick(this, adurl);
			}
		}
		handlerPush(getIntent());
		PushManager.getInstance().initialize(getApplicationContext());
	}

	/**
	 * Parses the customcontent extra as a NotificationBean. Types 2 and 3 with a URL open a detail
	 * screen; type 1 forces a version check that reports its result. A missing extra gives a null
	 * bean and bad JSON throws, and in both cases the intent is left unhandled.
	 */
	private void handlerPush(Intent intent) {
		try {
			String customcontent = intent.getStringExtra("customcontent");
			LogCat.i("stpe0 customcontent=" + customcontent);
			Gson gson = new Gson();
			final NotificationBean bean = gson.fromJson(customcontent, NotificationBean.class);
			LogCat.i("stpe1 bean=" + bean);
			if (bean != null) {
				if (!isFinishing()) {
					if (bean.url != null) {
						// Links on the legacy host are rewritten to the current host before they
						// are opened.
						bean.url = bean.url.replace("legacy.shop.example", "app.shop.example");
					}
					LogCat.i("stpe2 url=" + bean.url + " , " + bean.type);
					if ((bean.type == 2 || bean.type == 3) && !StringUtils.isBlank(bean.url)) {
						// Posted to dataHandler rather than run inline, so the detail screen
						// starts after the current callback returns.
						dataHandler.post(new Runnable() {
							@Override
							public void run() {
								BaseFragmentActivity.startDetailFragment(HomeActivity.this, BaseFragmentActivity.TYPE_FRAGMENT_DETAIL, bean.url);
							}
						});
					} else if (bean.type == 1) {
						if (NetworkHelper.isNetworkAvailable(HomeActivity.this)) {
							// Set before the call so the callbacks report "already latest" or a
							// network error. If a check is already in flight, this call queues
							// nothing and the running request does the reporting.
							needShowVersionToast = true;
							checkVersion();
						} else {
							showMsg("当前网络异常，无法获取新版本信息");
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public boolean isNeedChangerBanner() {
		return needChangerBanner;
	}

	public void setNeedChangerBanner(boolean needChangerBanner) {
		this.needChangerBanner = needChangerBanner;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handlerPush(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		// Drops a pending back-press reset so the handler holds no work for the destroyed
		// activity.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Fetches VersionBean JSON and shows the update dialog when StringUtils.isNweVersion says the
	 * server version is newer and a download URL is present. Both callbacks do nothing once the
	 * activity is finishing, and this includes clearing the guard.
	 */
	private void checkVersion() {
		if (!isgetNewVersion) {
			isgetNewVersion = true;
			StringRequest request = new StringRequest(Constants.SCHEME_JSON + Constants.URL_CHECK_VERSION, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					if (!isFinishing()) {
						isgetNewVersion = false;
						if (!isBlank(response)) {
							try {
								Gson gson = new Gson();
								VersionBean bean = gson.fromJson(response, VersionBean.class);
								String oldversion = StringUtils.getVersionName(getApplicationContext());
								String newversion = bean.version;
								Log.i("huadebug", "isnew=" + StringUtils.isNweVersion(oldversion, newversion));
								if (StringUtils.isNweVersion(oldversion, newversion)) {
									// Pipes become line breaks, e.g. "Fixes|Speed" shows as two
									// lines; a blank description becomes "".
									bean.description = StringUtils.isBlank(bean.description) ? "" : bean.description.replaceAll("\\|", "\n");
									if (!StringUtils.isBlank(bean.downloadUrl)) {
										showNewVersionInfo(bean);
									}
								} else {
									if (needShowVersionToast) {
										showMsg("当前版本已为最新");
										needShowVersionToast = false;
									}
								}
							} catch (Exception e) {
							}
						}
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (!isFinishing()) {
						isgetNewVersion = false;
						if (needShowVersionToast) {
							showMsg("当前网络异常，无法获取新版本信息");
							needShowVersionToast = false;
						}
					}
				}
			});
			mQueue.add(request);
		}
	}

	/**
	 * A Cancel button exists only when enforce is "false". On dismiss, enforce "true" finishes the
	 * activity, so a forced update can't be waved away. The Download button sets enforce to
	 * "false" before cancelling, so choosing it does not close the app.
	 */
	private void showNewVersionInfo(final VersionBean bean) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("发现新版本").setMessage(bean.description).setPositiveButton("下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With no SD card the URL goes to an external viewer; otherwise DownloadApkService
				// fetches it.
				if (!EnvironmentShare.haveSdCard()) {
					downloadAPK(bean.downloadUrl);
				} else {
					Toast.makeText(getApplicationContext(), "正在下载中...", Toast.LENGTH_LONG).show();
					startDownloadService(bean.downloadUrl);
				}
				bean.enforce = "false";
				dialog.cancel();
			}
		});
		if ("false".equals(bean.enforce)) {
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if ("true".equals(bean.enforce)) {
					finish();
				}
			}
		});
		dialog.show();
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (!isLogined()) {
			tvCartCount.setVisibility(View.INVISIBLE);
		}
		// Asks for a cart reload on each resume so the badge reflects changes made on other
		// screens.
		BroadcastSender.sendReloadCartBroadcast(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initPush() {
		PreferenceManager.getDefaultSharedPreferences(this);
	}

	private void onUmengInit() {
		MobclickAgent.updateOnlineConfig(getApplicationContext());
	}

	/**
	 * The home fragment is created and cached up front so changeFragment has a current fragment to
	 * hide. The badge starts hidden until reloadCartInfo reports a non-zero count.
	 */
	private void initView() {
		tabhelper = new BottomTabhelper(findViewById(R.id.ll_activity_main_tabs), getResources());
		tabhelper.setListener(this);
		// 初始化首页
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		mFragment = getFragmentByType(FRAGMENT_TYPE_HOME);
		fragments.put(FRAGMENT_TYPE_HOME, mFragment);
		if (mFragment != null) {
			t.replace(R.id.main_frame, mFragment).commit();
		}
		tvCartCount = findTextViewById(R.id.tv_activity_main_shop_new);
		tvCartCount.setVisibility(View.INVISIBLE);
		reloadCartInfo();
	}

	/**
	 * A cached fragment gets onSelected before it is shown. Otherwise, or when there is no current
	 * fragment, a new one is created and cached in place of any old entry. An unknown type gives
	 * null, which makes switchContent throw internally, so the view stays unchanged.
	 */
	public void changeFragment(int type) {
		try {
			synchronized (this) {
				getSupportFragmentManager().beginTransaction();
				BaseFragment newFragment = fragments.get(type);
				if (newFragment != null && mFragment != null) {
					newFragment.onSelected();
				} else {
					newFragment = getFragmentByType(type);
					fragments.put(type, newFragment);
				}
				LogCat.i("newFragment=" + newFragment);
				switchContent(mFragment, newFragment);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If the fragment manager already holds a fragment under to's key, that instance is used, so
	 * no duplicate is added. Fragments not yet added are added with their class name as tag; added
	 * ones are only shown. commitAllowingStateLoss lets the switch happen even after state has
	 * been saved.
	 */
	public void switchContent(BaseFragment from, BaseFragment to) {
		try {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			BaseFragment existing = (BaseFragment) getSupportFragmentManager().findFragmentByTag(to.getFragmentKey());
			if (existing != null) {
				to = existing;
			}
			if (!to.isAdded()) { // 先判断是否被add过
				transaction.hide(from).add(R.id.main_frame, to, to.getClass().getName()).commitAllowingStateLoss(); // 隐藏当前的fragment，add下一个到Activity中
			} else {
				transaction.hide(from).show(to).commitAllowingStateLoss(); // 隐藏当前的fragment，显示下一个
			}
			// Reached only if the transaction was built without error, keeping mFragment in step
			// with what is shown.
			mFragment = to;
		} catch (Exception e) {
		}
	}

	@Override
	public void onItemSelected(int index) {
		LogCat.i("index=" + index);
		changeFragment(index);
	}

	/**
	 * 根据类型创建新的Fragment
	 */
	private BaseFragment getFragmentByType(int type) {
		BaseFragment baseFragment = null;
		switch (type) {
		case FRAGMENT_TYPE_HOME:
			baseFragment = new HomeFragment();
			break;
		case FRAGMENT_TYPE_CLASS:
			baseFragment = new ClassFrament();
			break;
		case FRAGMENT_TYPE_FOUND:
			baseFragment = new FindFragment();
			break;
		case FRAGMENT_TYPE_SHOPPING:
			baseFragment = new ShoppingFragment();
			break;
		case FRAGMENT_TYPE_MY:
			baseFragment = new NewUserFragment2();
			break;
		}
		// Types outside 0–4 return null.
		return baseFragment;
	}

	private void initCacheDir() {
		try {
			// The "hua" folder is created only when an SD card is present; failures are ignored.
			File parant = new File(Environment.getExternalStorageDirectory(), "hua");
			if (!parant.exists()) {
				if (EnvironmentShare.haveSdCard()) {
					parant.mkdirs();
				}
			}
		} catch (Exception e) {
		}
	}

	private void downloadAPK(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}

	private void startDownloadService(String url) {
		Intent intent = new Intent(HomeActivity.this, DownloadApkService.class);
		intent.putExtra("url", url);
		startService(intent);
	}

	/**
	 * Queries the launcher's favorites table for a row titled with the trimmed app name. Any
	 * exception, such as a missing provider or permission, counts as found, so onCreate then skips
	 * creating a shortcut.
	 */
	public boolean hasShortcut(Activity activity) {
		boolean result = false;
		try {
			String url = "content://" + getAuthorityFromPermission(activity, "com.android.launcher.permission.READ_SETTINGS") + "/favorites?notify=true";
			ContentResolver resolver = activity.getContentResolver();
			Cursor cursor = resolver.query(Uri.parse(url), new String[] { "title", "iconResource" }, "title=?", new String[] { getString(R.string.app_name).trim() }, null);
			if (cursor != null && cursor.moveToFirst()) {
				cursor.close();
				result = true;
			} else {
				if (cursor != null) {
					cursor.close();
				}
				result = false;
			}
		} catch (Exception e) {
			result = true;
		}
		return result;
	}

	/**
	 * Returns the authority of the first installed provider whose read or write permission equals
	 * the given one, in PackageManager order. A null permission returns null. When nothing matches
	 * or the scan fails, com.android.launcher2.settings is used.
	 */
	private String getAuthorityFromPermission(Context context, String permission) {
		if (permission == null) {
			return null;
		} else {
			try {
				List<PackageInfo> packInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
				if (packInfos != null) {
					for (PackageInfo info : packInfos) {
						ProviderInfo[] providers = info.providers;
						if (providers != null) {
							for (ProviderInfo provider : providers) {
								if (permission.equals(provider.readPermission))
									return provider.authority;
								if (permission.equals(provider.writePermission))
									return provider.authority;
							}
						}
					}
				}
			} catch (Exception e) {

			}
		}
		return "com.android.launcher2.settings";
	}

	/**
	 * Broadcasts the launcher install-shortcut intent with the app name and icon, launching
	 * Welcome as a main entry; "duplicate" false asks the launcher not to add a second copy.
	 * Errors are swallowed.
	 */
	public void createShortCut() {
		try {
			final Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			shortcutintent.putExtra("duplicate", false);
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
			Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher);
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			Intent launchIntent = new Intent(this, Welcome.class);
			launchIntent.setAction(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
			sendBroadcast(shortcutintent);
		} catch (Exception e) {

		}

	}

	/**
	 * Loads the signed user_cart URL in a fresh WebView. showSource, exposed to the page as
	 * local_obj, receives the HTML, strips tags and parses the text as UserCartBean. Only a number
	 * other than the string "0" shows the badge; anything else hides it.
	 */
	private void reloadCartInfo() {
		String url = "http://app.shop.example/api/user_cart/";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params = HuaHttpClient.addParams(this, params);
		url = LoginActivity.initUrl(this, url, params);
		LogCat.i("url=" + url);
		WebView mView = initWebView();
		mView.addJavascriptInterface(new Object() {
			@SuppressWarnings("unused")
			@JavascriptInterface
			public void showSource(String html) {
				// Strips every tag, e.g. "<body>3</body>" becomes "3" before parsing.
				String content = html != null ? html.replaceAll("<[^>]*>", "") : html;
				// JavaScript bridge calls arrive off the UI thread, so view updates are posted
				// through dataHandler.
				dataHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (!isFinishing()) {
								UserCartBean bean = UserCartBean.getBean(content);
								LogCat.i("reloadCartInfo=" + content);
								if (bean != null) {
									LogCat.i("reloadCartInfo=" + (bean.number instanceof String));
									if (!"0".equals(bean.number)) {
										tvCartCount.setVisibility(View.VISIBLE);
										LogCat.i("reloadCartInfo=" + bean.number);
										tvCartCount.setText(String.valueOf(bean.number));
									} else {
										tvCartCount.setVisibility(View.INVISIBLE);
									}
								} else {
									tvCartCount.setVisibility(View.INVISIBLE);
								}
							}
						}catch (Exception e) {
						}
					}
				});
			}
		}, "local_obj");
		mView.loadUrl(url);
	}

	/**
	 * Loads the myinfo URL in a fresh WebView whose client keeps default handling and ignores load
	 * errors.
	 */
	protected void initWebViewLogin() {
		String url = "http://app.shop.example/api/myinfo/";

		url = LoginActivity.initUrl(this, url, null);
		WebView mView = initWebView();
		mView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			}
		});
		mView.loadUrl(url);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result reaches the current tab fragment first, then voice search results are
		// handled here.
		if (mFragment != null) {
			mFragment.onActivityResult(requestCode, resultCode, data);
		}
		// The recognized phrase is saved to history, URL-encoded as UTF-8 and opened as a search
		// results screen.
		if (resultCode == VoiceActivity.RESULT_CODE_VOICE && data != null) {
			final String result = data.getStringExtra("key");
			if (!isBlank(result)) {
				saveSearchHistroy(result);
				String key = result;
				try {
					// If encoding fails, the raw phrase goes into the query.
					key = URLEncoder.encode(result, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				final String finalKey = key;
				BaseFragmentActivity.startFragmentActivity(this, BaseFragmentActivity.TYPE_FRAGMENT_SEARCH_RESULT, 0, new BaseFragmentActivity.OnPutExtra() {
					public void onAdd(Intent intent) {
						intent.putExtra("url", "http://app.shop.example/Search.html?q=" + finalKey);
					}
				});
			}
		}
	}

	/**
	 * History is a comma-joined list in the "search" preference, newest first, and a repeated key
	 * moves to the front. Each entry is written with a leading comma: history "a,b" plus key "b"
	 * stores ",b,a". Blank pieces are dropped when the list is read, so the leading comma is
	 * harmless.
	 */
	private void saveSearchHistroy(String key) {
		try {
			LinkedList<String> results = new LinkedList<String>();
			String resultsStr = SharedPreferencesUtils.getValue(this, "search", null);
			if (!StringUtils.isBlank(resultsStr)) {
				List<String> temps = Arrays.asList(resultsStr.split(","));
				if (temps != null) {
					for (String temp : temps) {
						if (!isBlank(temp)) {
							results.add(temp);
						}
					}
				}
			}
			if (results.contains(key)) {
				results.remove(key);
			}
			results.add(0, key);
			StringBuilder sb = new StringBuilder();
			for (String result : results) {
				sb.append(",").append(result);
			}
			SharedPreferencesUtils.saveString(this, "search", sb.toString());
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press only warns and arms a one-second reset; a second press before the
		// reset finishes the activity. Other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			keyBackDownTimes++;
			if (keyBackDownTimes == 1) {
				Toast.makeText(getApplicationContext(), "再按一次退出", Toast.LENGTH_LONG).show();
				mHandler.sendEmptyMessageDelayed(RESET_TIMES, 1000);
			} else {
				keyBackDownTimes = 0;
				finish();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	/**
	 * ACTION_TABS selects the tab at the "index" extra (default 0) in BottomTabhelper.
	 * ACTION_RELOAD_CART_COUNT marks ShoppingFragment for refresh and reloads the badge.
	 */
	public class BlankBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			if (!isFinishing()) {
				String action = intent.getAction();
				LogCat.i("action=" + action);
				if (ACTION_TABS.equals(action)) {
					int index = intent.getIntExtra("index", 0);
					tabhelper.setSelected(index);
				} else if (ACTION_RELOAD_CART_COUNT.equals(action)) {
					ShoppingFragment.needRefresh = true;
					reloadCartInfo();
				}
			}
		}
	}
	
	/**
	 * The result comes back through onActivityResult, which matches on
	 * VoiceActivity.RESULT_CODE_VOICE and not on request code 0.
	 */
	public void searchBySpeech() {
		Intent intent=new Intent(this,VoiceActivity.class);
		startActivityForResult(intent, 0);
	}
}
