/*
 * Runs the sign-in screen: password login, SMS-code login, and sign-in through WeChat, QQ or a
 * hosted web page, handing a callback URL back to the caller on success. Password login first asks
 * the server whether a phone-number account needs extra validation. It then submits credentials by
 * loading a URL in a WebView, whose JavaScript bridge returns the page text for parsing. SMS login
 * requests a code, starts a 60-second resend countdown driven by a Timer and mHandler, and submits
 * the code over HuaHttpClient. WeChat and QQ fetch profile JSON off the UI thread and forward it
 * to the other_login endpoint through the same WebView bridge.
 */
package com.raltenia.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import com.raltenia.bean.AccessTokenQQBean;
import com.raltenia.bean.LoginSmsResultBean;
import com.raltenia.bean.RegOrLoginResultBean;
import com.raltenia.bean.ResultBean;
import com.raltenia.bean.ValidPhoneBean;
import com.raltenia.fragment.WebFragment;
import com.raltenia.http.HuaHttpClient;
import com.raltenia.http.HuaResponseHandler;
import com.raltenia.utils.Constants;
import com.raltenia.utils.EditTextWithClear;
import com.raltenia.utils.HttpUrlConnectionUtils;
import com.raltenia.utils.LogCat;
import com.raltenia.utils.ScreenSizeHelper;
import com.raltenia.utils.StringUtils;
import com.raltenia.utils.ToastUtils;
import com.raltenia.widge.PhoneEditText;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * WeChat SDK handle created in onCreate; onWeixinOauth registers the app id on it before each
	 * authorization request.
	 */
	private IWXAPI api;
	/**
	 * Kept so onDestroy can unregister the same instance it registered with LocalBroadcastManager.
	 */
	private OthersLoginBroadcastReceiver broadcastReceiver;

	EditText etName;
	EditText etPass;
	TextView tvNext;
	TextView tvLogin;
	ImageView ivBanner;

	RelativeLayout llPhone;
	RelativeLayout llMail;

	PhoneEditText etPhone;
	EditText etYZM;
	TextView tvSend;
	LinearLayout ll_userloginset;
	LinearLayout ll_smsloginset;

	TextView tvForget;
	
	public static final String APP_ID_WECHAT = "YOUR_WECHAT_APP_ID";
	static final String APP_ID_QQ = "YOUR_QQ_APP_ID";
	/**
	 * Action the receiver listens for; a matching broadcast carrying TYPE_LOGIN_WEIXIN and a code
	 * continues WeChat login in loginWithWenxin.
	 */
	public static final String ACTION_LOGIN_OTHERS = "hua.com.action.login.others";
	public static final int TYPE_LOGIN_WEIXIN = 11;
	public static final int TYPE_PAY_WEIXIN = 21;

	/**
	 * Drives the SMS resend countdown; time holds the remaining seconds and is decremented on the
	 * Timer's thread, then forwarded to mHandler as arg1.
	 */
	Timer mCountDownTimer = null;
	int time = 60;

	/**
	 * Result code that a started screen returns to tell this screen the user is now logged in; see
	 * onActivityResult.
	 */
	public static final int RESULT_SUCCESS = 4324234;

	private static final int WHAT_COUNT_DWON = 1423;
	private static final int WHAT_SET_CAPTCHA = 123;

	private boolean isLoging = false;
	/**
	 * Receives countdown ticks from the Timer thread so the resend button text is only changed on
	 * the thread that owns this Handler.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case WHAT_COUNT_DWON:
				countDown(msg.arg1);
				break;
			default:
				break;
			}
		}
	};
	private CheckBox password_ishow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
		// Both SDK clients are created once here and reused by onWeixinOauth and onQQOauth.
		api = WXAPIFactory.createWXAPI(this, APP_ID_WECHAT, false);
		mTencent = Tencent.createInstance(APP_ID_QQ, getApplicationContext());
		broadcastReceiver = new OthersLoginBroadcastReceiver();
		IntentFilter filter = new IntentFilter(ACTION_LOGIN_OTHERS);
		// In-app only: no other app can hand this screen a login code.
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);

		ll_userloginset = findLinearLayoutById(R.id.ll_userloginset);
		ll_smsloginset = findLinearLayoutById(R.id.ll_smsloginset);

		llPhone = findRelativeLayoutById(R.id.rl_activity_register_phone);
		llMail = findRelativeLayoutById(R.id.rl_activity_register_mail);
		// The password panel is the default; the two click listeners below swap the selected tab
		// and which input group is visible, so exactly one of the two groups is shown at a time.
		llMail.setSelected(true);
		ll_userloginset.setVisibility(View.VISIBLE);
		llPhone.setSelected(false);
		ll_smsloginset.setVisibility(View.GONE);
		llPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llPhone.setSelected(true);
				llMail.setSelected(false);
				ll_userloginset.setVisibility(View.GONE);
				ll_smsloginset.setVisibility(View.VISIBLE);
			}
		});
		llMail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llMail.setSelected(true);
				llPhone.setSelected(false);
				ll_userloginset.setVisibility(View.VISIBLE);
				ll_smsloginset.setVisibility(View.GONE);
			}
		});

		etPhone = (PhoneEditText) findViewById(R.id.et_fragment_register_phone_num);
		etYZM = findEditTextById(R.id.et_fragment_register_phone_yzm);
		tvNext = findTextViewById(R.id.tv_fragment_register_phone_next);

		// Each clear icon is tied to one field; the next call ties the next-step button to both
		// SMS fields.
		EditTextWithClear.bindEditTextAndClearView(
				findViewById(R.id.iv_phone_clear), etPhone);
		EditTextWithClear.bindEditTextAndClearView(
				findViewById(R.id.iv_mail_clear), etYZM);

		EditTextWithClear.bindEditTextAndButton(tvNext, etPhone, etYZM);
		tvSend = findTextViewById(R.id.tv_fragment_register_phone_yzm);
		tvSend.setOnClickListener(this);
		tvNext.setOnClickListener(this);

		// Pressing Done on the keyboard in the code field submits it the same way as the next-step
		// button; returning true marks the action consumed.
		etYZM.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean isEnter = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					upYZM();
					isEnter = true;
				}
				return isEnter;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering here stops a late WeChat code broadcast from reaching a destroyed screen,
		// and cancelling the timer stops further countdown ticks.
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
		}
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
	}

	private void onWeixinOauth() {
		LogCat.i("onWeixinOauth");
		if (api != null) {
			api.registerApp(APP_ID_WECHAT);
		}
		showMsg("正在处理中");
		// Authorization is only requested when the client is installed and its API is supported;
		// otherwise a client-unavailable message is shown. The resulting code is not returned here
		// but arrives later through the broadcast receiver.
		if (api != null && api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			// The state value is made distinct per request by appending the current time in
			// milliseconds.
			req.state = "wechat_hua" + System.currentTimeMillis();
			api.sendReq(req);
			LogCat.i("onWeixinOauth1");
		} else {
			showMsg(R.string.wechat_client_inavailable);
		}
	}

	private void initView() {
		etName = findEditTextById(R.id.et_activity_login_name);
		etPass = findEditTextById(R.id.et_activity_login_pass);
		tvLogin = findTextViewById(R.id.tv_activity_login_login);
		
		EditTextWithClear.bindEditTextAndClearView(
				findViewById(R.id.iv_name_clear), etName);
		EditTextWithClear.bindEditTextAndClearView(
				findViewById(R.id.iv_pass_clear), etPass);
		
		// The login button is bound to both the name and password fields, mirroring the SMS pair
		// bound in onCreate.
		EditTextWithClear.bindEditTextAndButton(tvLogin, etName, etPass);
		etPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean isEnter = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					login();
					isEnter = true;
				}
				return isEnter;
			}
		});
		ivBanner = findImageViewById(R.id.iv_activity_login_banner);
		int[] screenSize = ScreenSizeHelper.getSize(this);
		// scale banner height to the 1125x384 design size
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ivBanner.getLayoutParams();
		// Height keeps the banner's design aspect ratio: on a 1080 px wide screen, 1080 / 1125 *
		// 384 = 368.64, truncated to 368 px.
		lp.height = (int) (screenSize[0] / 1125f * 384);
		ivBanner.setLayoutParams(lp);

		tvLogin.setOnClickListener(this);
		findViewById(R.id.tv_activity_login_cancel).setOnClickListener(this);
		findViewById(R.id.ll_activity_login_wx).setOnClickListener(this);
		findViewById(R.id.ll_activity_login_qq).setOnClickListener(this);
		findViewById(R.id.ll_activity_login_ali).setOnClickListener(this);
		findViewById(R.id.tv_activity_login_reg).setOnClickListener(this);
		findViewById(R.id.tv_activity_login_forget).setOnClickListener(this);
		findViewById(R.id.tv_activity_login_reg2).setOnClickListener(this);
		findViewById(R.id.tv_activity_login_forget2).setOnClickListener(this);
		findViewById(R.id.tv_activity_login_withsms).setOnClickListener(this);

		// Toggling switches the password field between plain and masked text; the caret is then
		// moved to the end, since replacing the transformation method would otherwise leave it
		// elsewhere.
		password_ishow = (CheckBox) findViewById(R.id.password_ishow);
		password_ishow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					etPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					etPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				etPass.setSelection(etPass.getText().toString().length());
			}
		});
	}
	/**
	 * Holds the phone number last read by upYZM.
	 */
	String mobile;
	/**
	 * Validates the form and then picks a path: a name that looks like a mobile number goes
	 * through checkIfIsFirstLogin, anything else goes straight to Login. The progress dialog
	 * opened here is closed by whichever request callback finishes last.
	 */
	protected void login() {
		String name = etName.getText().toString();
		if (StringUtils.isBlank(name)) {
			showMsg("帐户名不能为空");
			return;
		}
		
		String pass = etPass.getText().toString();
		if (StringUtils.isBlank(pass)) {
			showCenterToast("密码不能为空");
			return;
		}
		int len = pass.length();
		// Length is checked inclusively: 6 and 20 characters pass, 5 or 21 are rejected.
		if (len > 20 || len < 6) {
			showCenterToast("密码长度必须为6-20位");
			return;
		}
		closeKeyBoard(etName);
		closeKeyBoard(etPass);
		showUnClickableProgressDialog();
		if (isMobileNO(name)) {
			checkIfIsFirstLogin(name, pass);
		} else {
			Login(name, pass);
		}
		return;
	}

	/**
	 * Sends the credentials by loading the login URL in a WebView instead of an HTTP client. The
	 * page result comes back through the local_obj bridge's showSource. The WebView is destroyed
	 * once the result has been handled.
	 */
	private void Login(String name, String pass) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("act", "login");
		params.put("login_name", name);
		params.put("pass", pass);
		String url = "https://appok.florist.example/api/login/";
		// initUrl appends the params, plus whatever HuaHttpClient.addParams adds, as an encoded
		// query string.
		url = initUrl(this, url, params);
		final WebView mView = initWebView();
		mView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void showSource(String html) {
				if (html != null) {
					// Strips markup so only the body text is parsed; for example
					// "<body>{...}</body>" becomes "{...}".
					html = html.replaceAll("<[^>]*>", "");
				}
				if (isFinishing()) {
					return;
				}
				final String content = html;
				// JavaScript interface methods are called on a WebView background thread, so
				// parsing, UI updates and destroying the WebView are posted through dataHandler.
				dataHandler.post(new Runnable() {
					@Override
					public void run() {
						RegOrLoginResultBean bean = RegOrLoginResultBean
								.getBean(content);
						if (bean != null && bean.isSuccess()) {
							onLoginSuccess(bean);
						} else {
							onLoginFailure(bean);
						}
						// The dialog opened in login() is closed here for both success and
						// failure.
						closeProgressDialog();
						try {
							mView.destroy();
						} catch (Exception e) {
						}
					}
				});
			}
		}, "local_obj");
		mView.loadUrl(url);
	}

	/**
	 * Asks the server whether this phone account can log in directly. Success continues to Login
	 * with the same credentials. A "continue" answer opens phone validation instead. Anything else
	 * shows the server's message or a default failure text.
	 */
	private void checkIfIsFirstLogin(final String name, final String pass) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("act", "valid_phone");
		params.put("mobile", name);
		params.put("pass", pass);
		HuaHttpClient.get(this, "https://appok.florist.example/api/login/", params,
				new HuaResponseHandler() {
					// Set only when Login takes over, so onFinishActive leaves the progress dialog
					// open for Login's own callback to close.
					boolean continueLoading = false;

					@Override
					public void onSuccessActive(int statusCode, String content) {
						ValidPhoneBean bean = ValidPhoneBean.getBean(content);
						LogCat.i("content=" + content);
						if (bean != null && bean.isSuccess()) {
							continueLoading = true;
							Login(name, pass);
						} else if (bean != null && bean.isContinue()) {
							continueValidPhone(name, pass);
						} else {
							String msg = "登录失败";
							if (bean != null && !StringUtils.isBlank(bean.message)) {
								msg = bean.message;
							}
							ToastUtils.showMsg(LoginActivity.this, msg);
						}
					}

					@Override
					public void onFailureActive(int statusCode, String content,
							Throwable error) {
						showMsg(R.string.network_unavailable);
					}

					@Override
					public void onFinishActive() {
						super.onFinishActive();
						if (!continueLoading) {
							closeProgressDialog();
						}
					}

				});
	}

	/**
	 * 填充验证码手机号
	 * 
	 * @param name
	 * @param pass
	 */
	private void continueValidPhone(final String name, String pass) {
		// Opens the phone-validation screen with the number prefilled under the "mobile" extra;
		// the password is not passed on.
		BaseFragmentActivity.startFragmentActivity(this,
				BaseFragmentActivity.TYPE_VALID_PHONE,
				new BaseFragmentActivity.OnPutExtra() {

					@Override
					public void onAdd(Intent intent) {
						intent.putExtra("mobile", name);
					}
				});
	}

	/**
	 * Matches exactly 11 digits starting with 1, because matches() must cover the whole input:
	 * "13800000000" passes, while "+8613800000000" and "1380000000" fail. A null argument makes
	 * matcher() throw, which is caught and yields false.
	 */
	public static boolean isMobileNO(String mobiles) {
		boolean flag = false;
		try {
			Pattern p = Pattern.compile("1[0-9]{10}$");
			Matcher m = p.matcher(mobiles);
			flag = m.matches();
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	/**
	 * Shows the server's message when present, otherwise a default failure text; bean may be null
	 * when the response could not be parsed.
	 */
	private void onLoginFailure(RegOrLoginResultBean bean) {
		String msg = "登录失败";
		if (bean != null && !StringUtils.isBlank(bean.message)) {
			msg = bean.message;
		}
		ToastUtils.showMsg(this, msg);
	}

	/**
	 * Shared success path for password and third-party login: saves the returned user data, sets
	 * the caller's result and closes the screen.
	 */
	private void onLoginSuccess(RegOrLoginResultBean bean) {
		ToastUtils.showMsg(this, bean.message);
		saveRegPhoneData(bean);
		setLoginSuccessResult();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any screen started from here that finishes with RESULT_SUCCESS counts as a completed
		// login, whatever the request code.
		if (resultCode == RESULT_SUCCESS) {
			setLoginSuccessResult();
			finish();
		}
	}

	/**
	 * Echoes back the callback_url extra this screen was started with, possibly null, under
	 * WebFragment.RESULT_CALL_BACK so the caller knows where to continue.
	 */
	public void setLoginSuccessResult() {
		if (getIntent() != null) {
			String url = getIntent().getStringExtra("callback_url");
			Intent intent = new Intent();
			intent.putExtra("callback_url", url);
			setResult(WebFragment.RESULT_CALL_BACK, intent);
		}
	}

	/**
	 * Routes every registered click, apart from the two tab listeners set in onCreate; the two
	 * register links and the two forgot links each share one handler.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_activity_login_cancel:
			finish();
			break;
		case R.id.tv_activity_login_login:
			login();
			break;
		case R.id.tv_activity_login_reg:
		case R.id.tv_activity_login_reg2:
			reg();
			break;
		case R.id.tv_activity_login_forget:
		case R.id.tv_activity_login_forget2:
			forget();
			break;
		case R.id.tv_fragment_register_phone_yzm:
			getYZM();
			break;
		case R.id.tv_fragment_register_phone_next:
			upYZM();
			break;
		case R.id.ll_activity_login_wx:
			onWeixinOauth();
			break;
		case R.id.ll_activity_login_qq:
			onQQOauth();
			break;
		case R.id.ll_activity_login_ali:
			onAliOauth();
			break;
		default:
			break;
		}
	}

	/**
	 * Password recovery and the web-based sign-in both open a detail fragment on a server page
	 * rather than a native flow.
	 */
	private void forget() {
		BaseFragmentActivity.startDetailFragment(this,
				BaseFragmentActivity.TYPE_FRAGMENT_DETAIL,
				"http://appok.florist.example/member/password/forgot/");
	}

	private void onAliOauth() {
		BaseFragmentActivity.startDetailFragment(this,
				BaseFragmentActivity.TYPE_FRAGMENT_ALI,
				"http://appok.florist.example/Passport/Alipay/Login");
	}

	private void reg() {
		Intent intent = new Intent(this,RegisterActivity.class);
		// Started for a result so that a registration returning RESULT_SUCCESS also completes
		// login through onActivityResult.
		startActivityForResult(intent,0);
	}

	Tencent mTencent;
	/**
	 * Set once a QQ token has been parsed.
	 */
	private boolean hasQQOauth = false;

	private void onQQOauth() {
		if (mTencent == null) {
			showMsg(R.string.qq_client_inavailable);
		} else {
			showMsg("正在处理中");
			// Logging out of any previous QQ session first makes login start a fresh
			// authorization; errors from that are ignored.
			try {
				mTencent.logout(getApplicationContext());
			} catch (Exception e) {
			}
			// Requests the get_simple_userinfo scope. Error, cancel, an empty response and an
			// unparsable token all end in the same generic failure message.
			mTencent.login(this, "get_simple_userinfo", new IUiListener() {

				@Override
				public void onError(UiError error) {
					onLoginFailure();
				}

				@Override
				public void onComplete(Object response) {
					// The callback can arrive after the user has left the screen, so nothing is
					// done once the activity is finishing.
					if (isFinishing()) {
						return;
					}
					if (response != null) {
						String jsonStr = response.toString();
						LogCat.i("qq oauth completed");
						if (!StringUtils.isBlank(jsonStr)) {
							AccessTokenQQBean bean = AccessTokenQQBean
									.getBean(jsonStr);
							if (bean != null) {
								hasQQOauth = true;
								loginWithQQ(bean.openid, bean.access_token);
							} else {
								onLoginFailure();
							}
						} else {
							onLoginFailure();
						}
					} else {
						onLoginFailure();
					}
				}

				@Override
				public void onCancel() {
					onLoginFailure();
				}
			});
		}
	}

	/**
	 * Fetches the QQ user profile on a background thread and forwards it, tagged "qq", to
	 * onOtherLogin.
	 */
	public void loginWithQQ(final String openid, final String access_token) {
		showUnClickableProgressDialog();
		AsyncTask task = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				final String appKey = APP_ID_QQ;
				String path = "https://graph.qq.com/user/get_user_info?access_token="
						+ access_token
						+ "&oauth_consumer_key="
						+ appKey
						+ "&openid="
						+ openid;
				String respone = null;
				try {
					// If the request itself throws, respone stays null and onPostExecute shows
					// failure. If only JSON parsing fails, the raw response is still passed on.
					respone = HttpUrlConnectionUtils.getRespones(
							LoginActivity.this, path);
					JSONObject obj = new JSONObject(respone);
					// The openid is added to the profile JSON as "uid" before forwarding.
					obj.put("uid", openid);
					respone = obj.toString();
				} catch (Exception e) {
				}
				LogCat.i("respone=" + respone);
				return respone;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (isFinishing()) {
					return;
				}
				// A null result closes the dialog and reports failure; otherwise onOtherLogin
				// reopens the dialog and takes over closing it.
				try {
					if (result != null) {
						onOtherLogin((String) result, "qq", openid);
					} else {
						closeProgressDialog();
						showMsg("登录失败");
					}
				} catch (Exception e) {
				}
			}
		};
		task.execute();
	}

	/**
	 * Two steps on a background thread: exchange the WeChat authorization code for an access token
	 * and openid, then fetch the user profile with them. The profile JSON is forwarded, tagged
	 * "weixin", to onOtherLogin.
	 */
	public void loginWithWenxin(final String code) {
		showUnClickableProgressDialog();
		AsyncTask task = new AsyncTask() {
			// Written in doInBackground and read in onPostExecute, which runs after it, so the
			// openid reaches onOtherLogin.
			String openid = null;
			String accessToken = null;
			@Override
			protected Object doInBackground(Object... params) {
				String path = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
						+ APP_ID_WECHAT
						+ "&secret="
						+ "YOUR_WECHAT_APP_SECRET"
						+ "&code=" + code + "&grant_type=authorization_code";
				String respone = HttpUrlConnectionUtils.getRespones(
						LoginActivity.this, path);
				Log.i("huadebug", "access token response received");
				try {
					// A blank token response, or one missing access_token or openid (getString
					// throws), falls through to return null.
					if (!isBlank(respone)) {
						JSONObject codeObj = new JSONObject(respone);
						accessToken = codeObj.getString("access_token");
						openid = codeObj.getString("openid");
						path = "https://api.weixin.qq.com/sns/userinfo?access_token="
								+ accessToken + "&openid=" + openid;
						respone = HttpUrlConnectionUtils.getRespones(
								LoginActivity.this, path);
						return respone;
					}
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// Mirrors loginWithQQ: nothing runs on a finishing screen, and a null result
				// closes the dialog with a failure message.
				if (isFinishing()) {
					return;
				}
				try {
					if (result != null) {
						onOtherLogin((String) result, "weixin", openid);
					} else {
						closeProgressDialog();
						showMsg("登录失败");
					}
				} catch (Exception e) {
				}
			}
		};
		task.execute();
	}

	/**
	 * Builds a GET URL by appending "?" (or "&" if a query already exists) and then "key=value&"
	 * for each param, with values UTF-8 URL-encoded. The result therefore ends with "&", and key
	 * order follows the HashMap. A null url returns null.
	 */
	public static String initUrl(BaseActivity activity, String url,
			HashMap<String, Object> params) {
		StringBuffer sb = new StringBuffer();
		if (url == null) {
			return null;
		}
		try {
			if (url.contains("?")) {
				url += "&";
			} else {
				url += "?";
			}
			// The map passed in is extended by HuaHttpClient.addParams, so the URL carries more
			// keys than the caller put in.
			HashMap<String, Object> paramsHashMap = HuaHttpClient.addParams(
					activity, params);
			if (paramsHashMap != null) {
				Set<String> keySet = paramsHashMap.keySet();
				for (String key : keySet) {
					sb.append(key);
					sb.append("=");
					// A null value makes toString() throw; the catch then skips the append below,
					// so the URL ends with only the "?" or "&" separator.
					sb.append(URLEncoder
							.encode(paramsHashMap.get(key).toString(), "utf-8"));
					sb.append("&");
				}
			}
			url += sb.toString();
		} catch (Exception e) {
		}
		return url;
	}

	private void onOtherLoginOnWeb(final String json_data, final String type,
			final String openid, final RegOrLoginResultBean bean) {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("json_data", json_data);
		params.put("type", type);
		params.put("openid", openid);
		params.put("act", "other_login");
		String url = "http://appok.florist.example/api/other_login/";
		url = initUrl(this, url, params);
		WebView mView = initWebView();
		mView.setWebViewClient(new WebViewClient() {
			boolean isSuccess = true;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (isFinishing()) {
					return;
				}
				if (isSuccess) {
					onLoginSuccess(bean);
				} else {
					onLoginFailure(bean);
				}
				closeProgressDialog();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				isSuccess = false;
			}
		});
		mView.loadUrl(url);
	}

	/**
	 * Sends the third-party profile JSON, its type and openid to the other_login endpoint by
	 * loading the URL in a WebView. The page text comes back through the local_obj bridge and is
	 * handled like a password login result.
	 */
	private void onOtherLogin(final String json_data, final String type,
			final String openid) {
		showUnClickableProgressDialog();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("json_data", json_data);
		params.put("type", type);
		params.put("openid", openid);
		params.put("act", "other_login");
		String url = "http://appok.florist.example/api/other_login/";
		url = initUrl(this, url, params);
		final WebView mView = initWebView();
		mView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void showSource(final String html) {
				if (isFinishing()) {
					return;
				}
				// Posted because the JavaScript bridge runs off the UI thread; tag stripping and
				// parsing happen inside the posted task.
				dataHandler.post(new Runnable() {
					@Override
					public void run() {
						String content = html;
						if (content != null) {
							content = content.replaceAll("<[^>]*>", "");
						}
						RegOrLoginResultBean bean = RegOrLoginResultBean
								.getBean(content);
						LogCat.i("content=" + html);
						if (bean != null && bean.isSuccess()) {
							onLoginSuccess(bean);
						} else {
							onLoginFailure(bean);
						}
						closeProgressDialog();
						try {
							mView.destroy();
						} catch (Exception e) {
						}
					}
				});
			}
		}, "local_obj");
		mView.loadUrl(url);
	}

	private void onLoginFailure() {
		showMsg("登录失败");
	}

	/**
	 * Only WeChat codes are acted on: a missing type extra reads as 0, and any type other than
	 * TYPE_LOGIN_WEIXIN falls through the switch unhandled.
	 */
	private class OthersLoginBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogCat.i("OthersLoginBroadcastReceiver = " + intent);
			if (intent != null) {
				int type = intent.getIntExtra(Constants.EXTRA_KEY_LOGIN_TYPE,
						0);
				switch (type) {
				case TYPE_LOGIN_WEIXIN:
					String code = intent
							.getStringExtra(Constants.EXTRA_KEY_LOGIN_WEXIN_CODE);
					LogCat.i("weixin code received");
					loginWithWenxin(code);
					break;
				}
			}
		}
	}

	/**
	 * Handles one countdown tick on the handler thread: at 0 it restores the send label and
	 * re-enables the button, otherwise it shows the remaining seconds.
	 */
	private void countDown(int time) {
		if (time == 0) {
			tvSend.setText(getString(R.string.activity_activate_send));
			tvSend.setEnabled(true);
		} else {
			tvSend.setText(getString(
					R.string.activity_activate_send_intervel, time));
		}
	}

	private void startCountDown() {
		// Cancelling any previous timer keeps two tasks from decrementing time together after a
		// second successful request.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}

		mCountDownTimer = new Timer();
		time = 60;
		tvSend.setText(getString(R.string.activity_activate_send_intervel,
				time));
		tvSend.setEnabled(false);
		// The first tick fires after one second, then once per second. From 60, the ticks send 59
		// down to 0, so the button is re-enabled after 60 seconds, when the task cancels itself.
		mCountDownTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				time--;
				Message msg = new Message();
				msg.what = WHAT_COUNT_DWON;
				msg.arg1 = time;
				mHandler.sendMessage(msg);
				if (time == 0) {
					cancel();
				}
			}
		}, 1000, 1000);
	}

	private void closekeyBoard() {
		closeKeyBoard(etPhone);
		closeKeyBoard(etYZM);
	}

	private boolean isUploadYZM = false;

	/**
	 * Submits the SMS code. isUploadYZM blocks repeat submissions, from the button and the
	 * keyboard Done action alike, until onFinishActive clears it.
	 */
	private void upYZM() {
		if (isUploadYZM) {
			return;
		}
		mobile = etPhone.getPhoneNum();
		if (StringUtils.isBlank(mobile)) {
			ToastUtils.showCenterMsg(this, "手机号不能为空");
			return;
		}
		// Only length is checked here, unlike password login, which also uses isMobileNO.
		if (mobile.length() != 11) {
			ToastUtils.showCenterMsg(this, "手机号必须为11位");
			return;
		}
		final String yzm = etYZM.getText().toString();
		if (StringUtils.isBlank(yzm)) {
			ToastUtils.showCenterMsg(this, "验证码不能为空");
			return;
		}
		// The flag is set only after validation passes, so a rejected form can be resubmitted at
		// once.
		isUploadYZM = true;
		closekeyBoard();
		showUnClickableProgressDialog();

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);
		params.put("act", "up_login_valid_code");
		params.put("yzm", yzm);
		HuaHttpClient.get(this, "http://appok.florist.example/api/login/", params,
				new HuaResponseHandler() {

					@Override
					public void onSuccessActive(int statusCode, String content) {
						LoginSmsResultBean bean = LoginSmsResultBean
								.getBean(content);
						if (bean != null && bean.isSuccess()) {
							onUpYZMSuccess(bean);
						} else {
							onUpYZMFailure(bean);
						}
					}

					@Override
					public void onFailureActive(int statusCode, String content,
							Throwable error) {
						ToastUtils.showMsg(LoginActivity.this,
								R.string.network_unavailable);
					}

					@Override
					public void onFinishActive() {
						super.onFinishActive();
						// Runs after both success and failure, releasing the guard and the
						// progress dialog.
						isUploadYZM = false;
						closeProgressDialog();
					}
				});

	}

	private void onUpYZMFailure(LoginSmsResultBean bean) {
		String msg = "提交验证码失败";
		if (bean != null && !StringUtils.isBlank(bean.message)) {
			msg = bean.message;
		}
		ToastUtils.showMsg(this, msg);
	}

	/**
	 * Copies the SMS result into a RegOrLoginResultBean so it can go through the same
	 * saveRegPhoneData call that password login uses, then completes like onLoginSuccess.
	 */
	private void onUpYZMSuccess(LoginSmsResultBean bean) {
		ToastUtils.showMsg(this, bean.message);
		RegOrLoginResultBean userbean = new RegOrLoginResultBean();
		userbean.result = bean.result;
		userbean.message = bean.message;
		userbean.showname = bean.showname;
		userbean.username = bean.username;
		Log.i("huadebug", bean.username + "---sms--" + bean.showname);
		saveRegPhoneData(userbean);
		setLoginSuccessResult();
		finish();
	}

	/**
	 * Guards getYZM against overlapping code requests; cleared in onFinishActive.
	 */
	private boolean isGettingYZM = false;

	/**
	 * 获取验证码操作
	 */
	private void getYZM() {
		String mobile = etPhone.getPhoneNum();
		if (StringUtils.isBlank(mobile)) {
			ToastUtils.showCenterMsg(this, "手机号不能为空");
			return;
		}
		if (mobile.length() != 11) {
			ToastUtils.showCenterMsg(this, "手机号必须为11位");
			return;
		}

		// The phone checks come before this guard, so an invalid number still gets a message even
		// while a request is pending.
		if (isGettingYZM) {
			return;
		}
		isGettingYZM = true;
		closekeyBoard();
		showUnClickableProgressDialog();

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);
		params.put("act", "get_login_valid_code");
		HuaHttpClient.get(this, "http://appok.florist.example/api/login/", params,
				new HuaResponseHandler() {

					@Override
					public void onSuccessActive(int statusCode, String content) {
						Log.i("huadebug", "短信登录验证码请求结果:\n" + content);
						ResultBean bean = ResultBean.getBean(content);
						if (bean != null && bean.isSuccess()) {
							onGetYZMSuccess(bean);
						} else {
							onGetYZMFailure(bean);
						}
					}

					@Override
					public void onFailureActive(int statusCode, String content,
							Throwable error) {
						ToastUtils.showMsg(LoginActivity.this,
								R.string.network_unavailable);
					}

					@Override
					public void onFinishActive() {
						super.onFinishActive();
						isGettingYZM = false;
						closeProgressDialog();
					}
				});
	}

	private void onGetYZMFailure(ResultBean bean) {
		String msg = "获取验证码失败";
		if (bean != null && !StringUtils.isBlank(bean.message)) {
			msg = bean.message;
		}
		ToastUtils.showMsg(this, msg);
	}

	private void onGetYZMSuccess(ResultBean bean) {
		// The resend countdown starts only after the server confirms the code was sent; a failed
		// request leaves the button enabled.
		startCountDown();
		ToastUtils.showMsg(this, bean.message);
	}
}
