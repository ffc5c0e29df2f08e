/*
 * Runs an email registration screen: it checks the address, password and captcha the user typed,
 * then sends them by loading a URL in a WebView, and script in that page passes the response text
 * back through a bridge object named local_obj. Captcha images are downloaded on a worker thread
 * and handed to a main-thread Handler, which shows a bitmap only if its request number matches the
 * number stored in the tag of tvChangeYZM. The isReging flag blocks repeat submits until the
 * bridge callback has finished, and a successful result sets RESULT_SUCCESS and finishes the
 * activity.
 */
package com.raltenia.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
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
import android.widget.TextView;

import com.raltenia.bean.RegOrLoginResultBean;
import com.raltenia.order.LoginActivity;
import com.raltenia.order.R;
import com.raltenia.utils.EditTextWithClear;
import com.raltenia.utils.LogCat;
import com.raltenia.utils.StringUtils;
import com.raltenia.utils.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailRegisterFragment extends BaseFragment implements View.OnClickListener {

	EditText etMail, etPass, etYZM;
	TextView tvReg, tvChangeYZM, tvAlert;
	ImageView ivYZM;
	/**
	 * Starts as the current time modulo 100000, a value from 0 to 99999; the performClick in
	 * initView replaces it through getYZM before any image is requested.
	 */
	int randomYZM = (int) (System.currentTimeMillis() % 100000);

	/**
	 * Set just before the request is sent and cleared only inside the bridge Runnable; while it is
	 * true, reg returns at once.
	 */
	private boolean isReging = false;

	@Override
	protected int getLayoutId() {
		return R.layout.frament_register_mail;
	}

	private CheckBox password_ishow;

	@Override
	protected void initView(View rootView) {
		super.initView(rootView);
		password_ishow = (CheckBox) findViewById(rootView, R.id.password_ishow);
		password_ishow
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							// 设置成可见的password transformation method
							etPass.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
						} else {
							etPass.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
						}
						// 定位光标在文字的末尾
						etPass.setSelection(etPass.getText().toString()
								.length());
					}
				});

		etMail = findEditTextById(rootView, R.id.et_fragment_register_mail_mail);
		etPass = findEditTextById(rootView, R.id.et_fragment_register_mail_pass);
		etYZM = findEditTextById(rootView, R.id.et_fragment_register_mail_yzm);
		tvReg = findTextViewById(rootView, R.id.tv_fragment_register_mail_next);
		ivYZM = findImageViewById(rootView, R.id.iv_yzm);
		tvChangeYZM = findTextViewById(rootView, R.id.tv_fragment_register_mail_yzm);
		tvAlert = findTextViewById(rootView, R.id.tv_fragment_register_mail_alert);

		EditTextWithClear.bindEditTextAndClearView(
				findViewById(rootView, R.id.iv_mail_mail_clear), etMail);
		EditTextWithClear.bindEditTextAndClearView(findViewById(rootView, R.id.iv_mail_pass_clear), etPass);
		EditTextWithClear.bindEditTextAndClearView(findViewById(rootView, R.id.iv_mail_yzm_clear), etYZM);
		EditTextWithClear.bindEditTextAndButton(tvReg, etMail, etPass, etYZM);
		etYZM.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				// Only the Done action submits; any other action returns false, so the default
				// editor handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					reg();
					result = true;
				}
				return result;
			}
		});

		tvChangeYZM.setOnClickListener(this);
		// The listener is attached first so that performClick goes through onClick to getYZM, and
		// the first captcha loads as soon as the view is ready.
		tvChangeYZM.performClick();
		tvReg.setOnClickListener(this);
	}

	private boolean isRightEmail(String email) {
		boolean flag = false;
		try {
			String check = "^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@"
					+ "([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
			Pattern regex = Pattern.compile(check);
			Matcher matcher = regex.matcher(email);
			flag = matcher.matches();
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	/**
	 * Runs the checks in this order: email, empty password, password length, captcha. The first
	 * check that fails shows its message and returns without setting isReging.
	 */
	private void reg() {
		if (isReging) {
			return;
		}
		String email = etMail.getText().toString();
		if (!isRightEmail(email)) {
			tvAlert.setVisibility(View.VISIBLE);
			return;
		}
		tvAlert.setVisibility(View.INVISIBLE);
		String pass = etPass.getText().toString();
		if (StringUtils.isBlank(pass)) {
			showCenterToast("密码不能为空");
			return;
		}
		int len = pass.length();
		// A 5-character password is rejected, 6 and 20 characters pass, and 21 is rejected.
		if (len > 20 || len < 6) {
			showCenterToast("密码长度必须为6-20位");
			return;
		}
		String yzm = etYZM.getText().toString();
		if (isBlank(yzm)) {
			showCenterToast("验证码不能为空");
			return;
		}
		isReging = true;
		closeKeyBoard(etMail);
		closeKeyBoard(etYZM);
		closeKeyBoard(etPass);
		getBaseActivity().showUnClickableProgressDialog();

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("email", email);
		params.put("act", "email_reg");

		params.put("pass", pass);
		params.put("yzm", yzm);

		String url = "https://www.shop.example/api/reg/";
		url = LoginActivity.initUrl(getBaseActivity(), url, params);
		WebView mView = getBaseActivity().initWebView();
		// JavaScript interface methods run on a WebView background thread, so the parsed result is
		// posted to dataHandler before any view is touched.
		mView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void showSource(String html) {
				LogCat.i("content=" + html);
				// If the fragment is no longer attached, nothing is posted, so this path neither
				// closes the dialog nor clears isReging.
				if (isAddActivity()) {
					final String content;
					if (html == null) {
						content = html;
					} else {
						// Strips every tag so that only text reaches the parser; for example
						// "<p>ok</p>" becomes "ok".
						content = html.replaceAll("<[^>]*>", "");
					}
					dataHandler.post(new Runnable() {
						public void run() {
							try {
								RegOrLoginResultBean bean = RegOrLoginResultBean
										.getBean(content);
								// A null bean or a bean that is not successful goes to
								// onRegFailure, which shows the server message.
								if (bean != null && bean.isSuccess()) {
									showToast("注册成功");
									getBaseActivity().saveRegPhoneData(bean);
									getActivity().setResult(LoginActivity.RESULT_SUCCESS);
									getActivity().finish();
								} else {
									onRegFailure(bean);
								}
							} catch (Exception e) {
							}
							// Reached after success, failure or a swallowed exception alike, so
							// the dialog closes and isReging clears in every case that gets this
							// far.
							if (getBaseActivity() != null) {
								getBaseActivity().closeProgressDialog();
							}
							isReging = false;
						}
					});
				}
			}
		}, "local_obj");
		mView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_fragment_register_mail_yzm:
				getYZM();
				break;
			case R.id.tv_fragment_register_mail_next:
				reg();// 注册按钮
				break;
		}
	}

	/**
	 * Each refresh draws a new number from 0 to 99999, stores it as the tag and sends it as the
	 * rmd query value, so images from earlier refreshes can be told apart.
	 */
	private void getYZM() {
		randomYZM = new Random().nextInt(100000);
		tvChangeYZM.setTag(randomYZM);
		LogCat.i("1url=http://www.shop.example/api/yzm/?rmd=" + randomYZM);
		getImage("http://www.shop.example/api/yzm/?rmd=" + randomYZM);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops queued bitmap messages so that none reach the views after the fragment is
		// destroyed.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Built without an explicit Looper, so it handles messages on the thread that creates the
	 * fragment, and worker-thread results arrive there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(android.os.Message msg) {
			if (msg.obj != null && msg.obj instanceof Bitmap) {
				if (!isAddActivity()) {
					return;
				}
				// only show the image belonging to the latest request
				int currentRandom = (Integer) tvChangeYZM.getTag();
				// If the user refreshes twice, the tag becomes 42 and then 77; an image for 42
				// that arrives late carries arg1 42, which is not 77, so it is dropped.
				if (currentRandom == msg.arg1) {
					ivYZM.setImageBitmap((Bitmap) msg.obj);
				}
			}
		}

	};

	private void getImage(final String path) {
		// Copied before the thread starts so the message carries the number this request used,
		// even if a later refresh changes randomYZM.
		final int requestRandom = randomYZM;
		new Thread() {

			public void run() {
				HttpURLConnection conn = null;
				try {
					URL url = new URL(path);
					conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					// Connect and read each time out after 5000 ms, and a status other than 200
					// produces no message.
					if (conn.getResponseCode() == 200) {
						InputStream is = conn.getInputStream();
						byte[] temp = new byte[1024];
						int len;
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						while ((len = is.read(temp)) != -1) {
							baos.write(temp, 0, len);
						}
						is.close();
						byte[] datas = baos.toByteArray();
						Bitmap bitmap = BitmapFactory.decodeByteArray(datas, 0,
								datas.length);
						// decodeByteArray returns null for data that is not an image, and in that
						// case nothing is sent.
						if (bitmap != null) {
							Message message = Message.obtain();
							message.obj = bitmap;
							message.arg1 = requestRandom;
							mHandler.sendMessage(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs on success, on a non-200 status and on an exception, so the connection
					// is always released.
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}

	private void onRegFailure(RegOrLoginResultBean bean) {
		String message;
		// Uses the server's message when it is present and non-blank; otherwise it shows a generic
		// failure text.
		if (bean != null && !StringUtils.isBlank(bean.message)) {
			message = bean.message;
		} else {
			message = "注册失败";
		}
		ToastUtils.showMsg(getActivity(), message);
	}

	protected void onRegSuccess(final RegOrLoginResultBean bean) {
		String url = "https://www.shop.example/api/myinfo/";
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (bean != null) {
			params.put("username", bean.username);
		}

		url = LoginActivity.initUrl(getBaseActivity(), url, params);
		WebView mView = getBaseActivity().initWebView();
		mView.setWebViewClient(new WebViewClient() {
			// Starts true and is cleared by onReceivedError, so onPageFinished can choose between
			// the success path and the network-error path.
			boolean isSuccess = true;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (isAddActivity()) {
					if (isSuccess) {
						showToast("注册成功");
						getBaseActivity().saveRegPhoneData(bean);
						getActivity().setResult(LoginActivity.RESULT_SUCCESS);
						getActivity().finish();
					} else {
						showToast("网络异常,请重新登录");
						getActivity().finish();
					}
					closeProgressDialog();
				}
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
}
