/*
 * Base class for the app's fragments: onCreateView inflates the layout a subclass names through
 * getLayoutId, looks up an optional loading overlay, then calls the subclass's initView. The
 * overlay is shown and hidden through the progress methods, and a tap on its failure view calls
 * the stored OnReload. Clicks and web links reach onItemClick as url strings and pass through the
 * handlerUrl chain, which turns action: urls into tab broadcasts, sharing, helper activities or a
 * dialer, and opens any url left unconsumed in a detail fragment. Activity results come back
 * through onActivityResult into hooks that subclasses override.
 */
package com.raltenia.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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

import cmb.pb.util.CMBKeyboardFunc;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.raltenia.bean.HuaItem;
import com.raltenia.bean.OrderDetailBean;
import com.raltenia.bean.ShareBean;
import com.raltenia.order.BaseActivity;
import com.raltenia.order.BaseFragmentActivity;
import com.raltenia.order.CmbActivty;
import com.raltenia.order.HomeActivity;
import com.raltenia.order.LoginActivity;
import com.raltenia.order.MyApplication;
import com.raltenia.order.PictureActivity;
import com.raltenia.order.R;
import com.raltenia.order.RecordActivity;
import com.raltenia.order.ShakeActivity;
import com.raltenia.utils.BroadcastSender;
import com.raltenia.utils.LogCat;
import com.raltenia.utils.NetworkUtil;
import com.raltenia.utils.StringUtils;
import com.raltenia.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class BaseFragment extends Fragment {
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions hotImgOptions;
	public boolean forceNewPayPrement = true;

	/**
	 * Set to true in onActivityResult when the request-999 result arrives; nothing in this class
	 * sets it back to false.
	 */
	protected boolean interceptUrlLoad = false;

	protected View mRootView;
	Handler dataHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Rebuilt on every view creation. Empty or failed image uris show the white drawable, and
		// images are cached in memory and on disc.
		hotImgOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.white)
				.showImageOnFail(R.drawable.white).cacheInMemory(true)
				.cacheOnDisc(true).build();

		int layoutid = getLayoutId();
		// A subclass that keeps the default getLayoutId gets 0 and fails here with a
		// RuntimeException instead of inflating nothing.
		if (layoutid == 0) {
			throw new RuntimeException("你忘记写getLayoutId()");
		}
		// Inflated with a null parent, so the layout's root gets no layout params from the
		// container.
		mRootView = inflater.inflate(layoutid, null);
		// Runs before initView, so the overlay fields are already set if a subclass calls the
		// progress methods from initView.
		initLoadingIfNeed(mRootView);

		initView(mRootView);
		return mRootView;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}

	public String getFragmentName() {
		return this.getClass().getName();
	}

	public View findViewById(View root, int id) {
		return root.findViewById(id);
	}

	private View dialogView;
	private View LoadedFailureView;
	private View LodingView;

	/**
	 * Each lookup is null when the layout has no view with that id. The progress methods act only
	 * when dialogView was found.
	 */
	private void initLoadingIfNeed(View root) {

		dialogView = findViewById(root, R.id.ll_loading);
		LodingView = findViewById(root, R.id.parentLayout);
		LoadedFailureView = findViewById(root, R.id.ll_loading_falure);

		if (dialogView != null) {
			// Starts INVISIBLE, so it still takes up layout space until a progress method changes
			// it.
			dialogView.setVisibility(View.INVISIBLE);
		}
		if (LoadedFailureView != null) {
			LoadedFailureView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Reads the field at click time, so the callback stored most recently by
					// showProgressDialogFailure or setOnReload is the one called.
					if (onReload != null) {
						onReload.onReload();
					}
				}
			});
		}

	}

	/**
	 * Same as showProgressDialog, but also paints a translucent black backdrop (alpha 0x7f, about
	 * half) and makes the overlay clickable, so taps do not reach the views beneath it.
	 */
	public void showUnClickableProgressDialog() {
		if (dialogView != null && isAddActivity()) {
			dialogView.setVisibility(View.VISIBLE);
			dialogView.setBackgroundColor(0x7f000000);
			dialogView.setClickable(true);
			LodingView.setVisibility(View.VISIBLE);
			LoadedFailureView.setVisibility(View.GONE);
		}
	}

	public void showProgressDialog() {
		if (dialogView != null && isAddActivity()) {
			dialogView.setVisibility(View.VISIBLE);
			LodingView.setVisibility(View.VISIBLE);
			LoadedFailureView.setVisibility(View.GONE);
		}
	}

	/**
	 * Swaps the loading view for the failure view. A null argument keeps whichever OnReload was
	 * stored before.
	 */
	public void showProgressDialogFailure(OnReload onReload) {
		if (dialogView != null && isAddActivity()) {
			dialogView.setVisibility(View.VISIBLE);
			LodingView.setVisibility(View.GONE);
			LoadedFailureView.setVisibility(View.VISIBLE);
			if (onReload != null) {
				this.onReload = onReload;
			}
		}
	}

	/**
	 * A null list counts as 0 rather than throwing.
	 */
	public static int getListCount(List list) {
		return list != null ? list.size() : 0;
	}

	public OnReload getOnReload() {
		return onReload;
	}

	public void setOnReload(OnReload onReload) {
		this.onReload = onReload;
	}

	/**
	 * Hides with GONE, unlike the INVISIBLE start state.
	 */
	public void closeProgressDialog() {
		if (dialogView != null && isAddActivity()) {
			dialogView.setVisibility(View.GONE);
		}
	}

	public interface OnReload {
		public void onReload();
	}

	public MyApplication getHuaApplication() {
		// Casts without a check, so the fragment must be attached to an activity whose application
		// is a MyApplication.
		return (MyApplication) getActivity().getApplication();
	}

	private OnReload onReload;

	/**
	 * Hook called from onCreateView after the overlay lookup; the default does nothing.
	 */
	protected void initView(View rootView) {

	}

	/**
	 * Subclasses must return a nonzero layout resource, since 0 makes onCreateView throw.
	 */
	protected int getLayoutId() {

		return 0;
	}

	/**
	 * Returns null both when no view has the id and when the view found is of another type,
	 * instead of throwing ClassCastException. The find*ById helpers below follow the same pattern.
	 */
	public ImageView findImageViewById(View rootView, int id) {
		View view = rootView.findViewById(id);
		if (view instanceof ImageView) {
			view = (ImageView) view;
		} else {
			view = null;
		}
		return (ImageView) view;
	}

	public TextView findTextViewById(View rootView, int id) {
		View view = rootView.findViewById(id);
		if (view instanceof TextView) {
			view = (TextView) view;
		} else {
			view = null;
		}
		return (TextView) view;
	}

	public LinearLayout findLinearLayoutById(View rootView, int id) {
		View view = rootView.findViewById(id);
		if (view instanceof LinearLayout) {
			view = (LinearLayout) view;
		} else {
			view = null;
		}
		return (LinearLayout) view;
	}

	public RelativeLayout findRelativeLayoutById(View rootView, int id) {
		View view = rootView.findViewById(id);
		if (view instanceof RelativeLayout) {
			view = (RelativeLayout) view;
		} else {
			view = null;
		}
		return (RelativeLayout) view;
	}

	public EditText findEditTextById(View rootView, int id) {
		View view = rootView.findViewById(id);
		if (view instanceof EditText) {
			view = (EditText) view;
		} else {
			view = null;
		}
		return (EditText) view;
	}

	public ScrollView findScrollViewById(View rootView, int id) {
		View view = rootView.findViewById(id);
		if (view instanceof ScrollView) {
			view = (ScrollView) view;
		} else {
			view = null;
		}
		return (ScrollView) view;
	}

	public FrameLayout findFrameLayoutById(View rootView, int id) {
		View view = rootView.findViewById(id);
		if (view instanceof FrameLayout) {
			view = (FrameLayout) view;
		} else {
			view = null;
		}
		return (FrameLayout) view;
	}

	public ListView findListViewById(View rootView, int id) {
		View view = rootView.findViewById(id);
		if (view instanceof ListView) {
			view = (ListView) view;
		} else {
			view = null;
		}
		return (ListView) view;
	}

	public Button findButtonById(View rootView, int id) {
		View view = rootView.findViewById(id);
		if (view instanceof Button) {
			view = (Button) view;
		} else {
			view = null;
		}
		return (Button) view;
	}

	protected boolean isBlank(String path) {
		return StringUtils.isBlank(path);
	}

	public void showCenterToast(final String message) {
		if (isAddActivity()) {
			ToastUtils.showCenterMsg(getActivity(), message);
		}
	}

	public void showToast(final String message) {
		if (isAddActivity()) {
			ToastUtils.showMsg(getActivity(), message);
		}
	}

	/**
	 * True only while the fragment is added and its activity exists and is not finishing. Any
	 * exception is swallowed and reported as false. The UI helpers use this check to skip work
	 * once the fragment has been detached.
	 */
	public Boolean isAddActivity() {
		try {
			if (isAdded() && getActivity() != null
					&& !getActivity().isFinishing()) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public void showToast(int res) {
		if (isAddActivity()) {
			ToastUtils.showMsg(getActivity(), res);
		}
	}

	/**
	 * Built from the class name alone, so every instance of one fragment class shares the same
	 * key.
	 */
	public String getFragmentKey() {
		return "com_raltenia_order_" + getClass().getName();
	}

	public void updateTheme() {

	}

	/**
	 * Does nothing if the view or the activity is null. The keyboard is hidden through the view's
	 * window token, and focus is cleared after that.
	 */
	protected void closeKeyBoard(TextView editText) {
		if (editText != null && getActivity() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				editText.clearFocus();
			}
		}
	}

	public BaseActivity getBaseActivity() {
		return (BaseActivity) getActivity();
	}

	/**
	 * Picks the message by connectivity: with a network the failure is shown as json_error, and
	 * without one as network_unavailable.
	 */
	protected void showErrorOnFailure() {
		if (isAddActivity()) {
			if (NetworkUtil.checkNetwork(getBaseActivity())) {
				showToast(R.string.json_error);
			} else {
				showToast(R.string.network_unavailable);
			}
		}
	}

	public boolean isLogined() {
		// Delegates to the host activity, which getBaseActivity casts to BaseActivity.
		return getBaseActivity().isLogined();
	}

	protected void setOnClickListener(View v, final HuaItem item) {
		// Logs the item's href, or null, before the argument checks. No listener is set when
		// either argument is null.
		Log.i("huadebug", "=========>\n" + (item != null ? item.href : null));
		if (v != null && item != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					onItemClick(item);
				}
			});
		}
	}

	protected void onItemClick(HuaItem item) {
		onItemClick(item.href);
	}

	/**
	 * Null on either side gives false instead of throwing; containsWith below does the same.
	 */
	public static boolean startWith(String url, String markedUrl) {
		if (url != null && markedUrl != null) {
			return url.startsWith(markedUrl);
		}
		return false;
	}

	public static boolean containsWith(String url, String markedUrl) {
		if (url != null && markedUrl != null) {
			return url.contains(markedUrl);
		}
		return false;
	}

	/**
	 * Web-view variant, checked before the activity-only handlers. A pay url opens CmbActivty with
	 * request code 999, and onActivityResult passes its result to interceptUrlLoad. A keyboard url
	 * goes to CMBKeyboardFunc with the web view and returns false only if that throws. An
	 * action:orderdetail url loads the bean's url into the web view. Any other url falls through
	 * to handlerUrl(activity, url).
	 */
	public boolean handlerUrl(Activity activity, String url, WebView webview) {
		boolean res = true;
		// Matched with contains, so the marker may appear anywhere in the url, for example inside
		// a query string.
		if (containsWith(url, "http://app.shop.example/Pays/CmbOneNetPay/Pay")) {
			Log.e("debug", "hand CMB pay");
			Intent intent = new Intent(getActivity(), CmbActivty.class);
			intent.putExtra("url", url);
			startActivityForResult(intent, 999);
		} else if (containsWith(url, "http://cmbls/cmbKeyboard")) {

			CMBKeyboardFunc func;
			try {
				func = new CMBKeyboardFunc(activity);
				func.HandleUrlCall(webview, url);
			} catch (Exception e) {
				e.printStackTrace();
				res = false;
			}

		} else if (startWith(url, "action:orderdetail")) {
			getOrderDetailInfo(activity, url, webview);
		} else {
			res = handlerUrl(activity, url);
		}

		return res;
	}

	/**
	 * Returns true when consumed. Urls marked app_action=self or MySelf=Yes return false so the
	 * caller loads them itself. A null activity returns true without doing anything, and a null
	 * url falls through to false.
	 */
	public boolean handlerUrl(Activity activity, String url) {
		boolean res = true;

		if (activity != null) {
			// The self-load markers are checked first, so a url like action:share...&MySelf=Yes
			// returns false and is never shared.
			if (url != null
					&& (url.contains("app_action=self") || url
							.contains("MySelf=Yes"))) {
				res = false;
			} else if (startWith(url, "action:showHomePage"))
				BroadcastSender.sendTabBackBroadcast(activity, HomeActivity.FRAGMENT_TYPE_HOME);
			else if (startWith(url, "action:showClassesPage"))
				BroadcastSender.sendTabBackBroadcast(activity, HomeActivity.FRAGMENT_TYPE_CLASS);
			else if (startWith(url, "action:showShoppingCartPage"))
				BroadcastSender.sendTabBackBroadcast(activity, HomeActivity.FRAGMENT_TYPE_SHOPPING);
			else if (startWith(url, "action:showUserPage"))
				BroadcastSender.sendTabBackBroadcast(activity, HomeActivity.FRAGMENT_TYPE_MY);
			else if (startWith(url, "action:share"))
				getShareInfo(activity, url);
			else if (startWith(url, "action:showShake")) {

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
				res = false;
			}
		}
		return res;
	}

	protected void getOrderDetailInfo(Activity activity, String url,
			WebView webview) {

		// Returns silently if OrderDetailBean cannot build a bean from the url; getShareInfo below
		// does the same with ShareBean.
		OrderDetailBean bean = OrderDetailBean.getBean(url);
		if (bean != null) {

			webview.loadUrl(bean.url);
		}
	}

	protected static void getShareInfo(Activity activity, String url) {

		ShareBean bean = ShareBean.getBean(url);
		if (bean != null) {

			share(activity, bean);
		}
	}

	/**
	 * Static, so it needs only the activity. It initialises ShareSDK on every call, then shows the
	 * one-key share panel with the bean's title, description, image and link. The callback methods
	 * are empty, so success, failure and cancel are not passed back to the caller.
	 */
	protected static void share(final Activity activity, final ShareBean bean) {

		String title = bean.share_title;
		String titleUrl = bean.share_url;
		String shareContent = bean.share_desc;
		ShareSDK.initSDK(activity);
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher,
				activity.getString(R.string.app_name));
		oks.setAddress("");
		oks.setTitle(title);
		oks.setText(shareContent);
		oks.setImageUrl(bean.share_pic);
		LogCat.i("titleUrl=" + titleUrl);
		oks.setUrl(titleUrl);
		oks.setSilent(false);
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
		oks.show(activity);
	}

	/**
	 * Unlike the record and shake launchers, this passes the whole url as the token and launches
	 * whatever the number of colon-separated parts; the split is only logged.
	 */
	private static void startImgActivity(Activity activity, String url) {
		String[] data = url.split(":");

		Intent intent = new Intent(activity, PictureActivity.class);
		LogCat.i(data.length + "");
		intent.putExtra("token", url);
		activity.startActivityForResult(intent, 0);
	}

	/**
	 * Needs exactly three colon-separated parts: action:soundRecord:abc gives the token abc, and
	 * any other count starts nothing.
	 */
	private static void startRecordActivity(Activity activity, String url) {
		String[] data = url.split(":");

		Intent intent = new Intent(activity, RecordActivity.class);
		if (data != null && data.length == 3) {
			intent.putExtra("token", data[2]);
			activity.startActivityForResult(intent, 0);
		}
	}

	private static void startPictureActivity(Activity activity, String url) {

	}

	/**
	 * Follows the same three-part token rule as startRecordActivity.
	 */
	private static void startShakeActivity(Activity activity, String url) {
		String[] data = url.split(":");

		Intent intent = new Intent(activity, ShakeActivity.class);
		if (data != null && data.length == 3) {
			intent.putExtra("token", data[2]);
			activity.startActivityForResult(intent, 0);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A shake result routes the returned url through the normal click handling; a picture
		// result hands returned script to loadJs.
		if (resultCode == ShakeActivity.RESULT_SHAKE_OPEN_URL && data != null) {
			String url = data.getStringExtra("url");
			if (!isBlank(url)) {
				onItemClick(getActivity(), url);
			}
		} else if (resultCode == PictureActivity.RESULT_JS && data != null) {
			String js = data.getStringExtra("js");
			if (!isBlank(js)) {
				loadJs(js);
			}
		} else if (resultCode == 999
				&& requestCode == 999) {
			// the CMB payment page handed back a url for this fragment to load
			interceptUrlLoad = true;
			String url = data.getStringExtra("url");
			Log.e("debug", "拦截到返回:" + url);
			// Passes the url to the hook, which does nothing in this class.
			interceptUrlLoad(url);
		}

	}

	protected void interceptUrlLoad(String url) {
	}

	public void loadurl(String url) {

	}

	/**
	 * Receives the script from a PictureActivity result. It does nothing here, so only a subclass
	 * that overrides it runs the script.
	 */
	public void loadJs(String url) {

	}

	private static void reloadCartInfo(Activity activity) {
		// Only the broadcast is sent; the rest of the url is not used.
		BroadcastSender.sendReloadCartBroadcast(activity);
	}

	private static void startTelIntent(Activity activity, String url) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		activity.startActivity(intent);
	}

	/**
	 * With two colon-separated parts it starts LoginActivity plainly. With three parts it also
	 * passes a callback_url built from the third part on the shop host. Any other count starts
	 * nothing.
	 */
	private static void Login(Activity activity, String url) {

		String[] data = url.split(":");
		Intent intent = new Intent(activity, LoginActivity.class);
		LogCat.i("data.length = " + data.length);
		if (data != null && data.length == 3) {

			intent.putExtra("callback_url", "http://app.shop.example/" + data[2]);
			activity.startActivityForResult(intent, 0);
		} else if (data != null && data.length == 2) {

			activity.startActivityForResult(intent, 0);
		}
	}

	/**
	 * Urls that the base handlers don't consume open in a detail fragment.
	 */
	public void onItemClick(Activity activity, String url) {
		LogCat.i("onItemClick1");
		// handlerUrl returns true for a null activity, so in that case nothing is opened.
		boolean isHandler = handlerUrl(activity, url);
		LogCat.i("onItemClick2" + isHandler);
		if (!isHandler) {
			LogCat.i("onItemClick3" + url);
			BaseFragmentActivity.startDetailFragment(activity,
					BaseFragmentActivity.TYPE_FRAGMENT_DETAIL, url);
		}
	}

	protected void onItemClick(String url) {
		onItemClick(getActivity(), url);
	}

	/**
	 * Final, so every selection goes through the attached check; subclasses override
	 * onSelectedActive instead.
	 */
	public final void onSelected() {
		if (isAddActivity()) {
			onSelectedActive();
		}
	}

	/** Active时执行 */
	public void onSelectedActive() {

	}

	protected void onClick(View rootView, int res, final String url) {
		onClick(rootView, res, url, false);
	}

	/**
	 * No listener is set when the view is missing or the url is blank. With needLogined, a tap by
	 * a logged-out user opens LoginActivity instead, and the url is not opened after login.
	 */
	protected void onClick(View rootView, int res, final String url,
			final boolean needLogined) {
		View v = findViewById(rootView, res);
		if (v != null && !isBlank(url)) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (needLogined && !isLogined()) {
						login();
					} else {
						onItemClick(url);
					}
				}
			});
		}
	}

	/**
	 * Uses startActivity, so no result comes back to this fragment.
	 */
	protected void login() {
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		getActivity().startActivity(intent);
	}
}
