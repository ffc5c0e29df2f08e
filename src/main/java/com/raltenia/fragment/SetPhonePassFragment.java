/*
 * Final step of phone registration: the user sets a password for the mobile number passed in
 * through newInstance. submit() checks for a 6–20 character length and puts the mobile, the action
 * and the password into a URL loaded in a WebView obtained from the base activity. The reply is
 * expected back through a JavaScript interface named local_obj calling showSource; its text is
 * stripped of tags, parsed as a RegOrLoginResultBean and handled on the main thread through
 * dataHandler. On success the data is saved, the activity result is set to RESULT_SUCCESS and the
 * activity finishes; otherwise the server's message is shown. isSubmiting blocks repeat
 * submissions until a reply has been handled.
 */
package com.raltenia.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.raltenia.bean.RegOrLoginResultBean;
import com.raltenia.order.LoginActivity;
import com.raltenia.order.R;
import com.raltenia.utils.EditTextWithClear;
import com.raltenia.utils.LogCat;
import com.raltenia.utils.StringUtils;
import com.raltenia.utils.ToastUtils;

import java.util.HashMap;

public class SetPhonePassFragment extends BaseFragment implements
		OnClickListener {
	private static final String KEY_MOBILE = "key_mobile";
	int[] itemIconSize;
	int[] ScreenSize;
	String mobile;
	EditText etPass;
	TextView tvSubmit;
	/**
	 * True from sending a request until its reply has been handled; while true, submit() does
	 * nothing.
	 */
	private boolean isSubmiting = false;
	private CheckBox password_ishow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mobile stays null when the fragment was created without arguments.
		if (getArguments() != null) {
			mobile = getArguments().getString(KEY_MOBILE);
		}
	}

	/**
	 * Storing the mobile in the arguments bundle lets the framework hand it back to onCreate after
	 * the fragment is recreated.
	 */
	public static SetPhonePassFragment newInstance(String mobile) {

		SetPhonePassFragment f = new SetPhonePassFragment();

		Bundle bundle = new Bundle();
		bundle.putString(KEY_MOBILE, mobile);

		f.setArguments(bundle);
		return f;
	}

	@Override
	protected void initView(View rootView) {
		super.initView(rootView);
		etPass = findEditTextById(rootView,
				R.id.et_fragment_setpass_phone_pass);
		tvSubmit = findTextViewById(rootView,
				R.id.tv_fragment_setpass_phone_submit);
		EditTextWithClear.bindEditTextAndClearView(
				findViewById(rootView, R.id.iv_phone_clear), etPass);
		EditTextWithClear.bindEditTextAndButton(tvSubmit, etPass);
		tvSubmit.setOnClickListener(this);
		etPass.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The keyboard Done action takes the same path as the submit button.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submit();
					return true;
				}
				return false;

			}
		});
		password_ishow = (CheckBox) findViewById(rootView, R.id.password_ishow);

		password_ishow
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// Checked shows the password as plain text, unchecked masks it; the cursor
						// is then put back at the end of the text.
						if (isChecked) {
							etPass.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());

						} else {
							etPass.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
						}
						etPass.setSelection(etPass.getText().toString()
								.length());

					}
				});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.frament_setpass_phone;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_fragment_setpass_phone_submit:
			submit();
			break;
		default:
			break;
		}
	}

	private void submit() {
		if (!isSubmiting) {
			String pass = etPass.getText().toString();
			if (StringUtils.isBlank(pass)) {
				showCenterToast("密码不能为空");
			} else if (pass.length() > 20 || pass.length() < 6) {
				showCenterToast("密码长度必须为6-20位");
			} else {
				isSubmiting = true;
				closeKeyBoard(etPass);
				// The non-cancellable dialog and the flag together keep the user from sending
				// twice.
				getBaseActivity().showUnClickableProgressDialog();
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("mobile", mobile);
				params.put("act", "up_pass");
				params.put("pass", pass);
				String url = "https://app.shop.example/api/reg/";
				url = LoginActivity.initUrl(getBaseActivity(), url, params);
				// the URL carries the password, so it is not logged
				Log.i("huadebug", "URL_UP_PASS");
				WebView mView = getBaseActivity().initWebView();
				// The WebView bridge calls showSource off the main thread, so the work is posted
				// to dataHandler; the regex strips tags, so "<p>{...}</p>" becomes "{...}".
				mView.addJavascriptInterface(new Object() {
					@JavascriptInterface
					public void showSource(final String html) {
						String content = html;
						if (html != null) {
							content = html.replaceAll("<[^>]*>", "");
						}
						final String finalContent = content;
						dataHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									// Returning here also skips the dialog close and the flag
									// reset below.
									if (!isAddActivity())
										return;
									RegOrLoginResultBean bean = RegOrLoginResultBean
											.getBean(finalContent);
									LogCat.i("content=" + finalContent);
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
								// Reached after success, after failure and after a swallowed
								// exception, so the dialog is closed and submitting is re-enabled
								// in each of those cases.
								if (getBaseActivity() != null)
									getBaseActivity().closeProgressDialog();
								isSubmiting = false;
							}
						});
					}
				}, "local_obj");
				mView.loadUrl(url);
			}
		}
	}

	/**
	 * 设置密码失败
	 */
	private void onRegFailure(RegOrLoginResultBean bean) {
		String message;
		// The server's message is preferred; the fixed text is used when the bean is null or its
		// message is blank.
		if (bean != null && !StringUtils.isBlank(bean.message)) {
			message = bean.message;
		} else {
			message = "设置密码失败";
		}
		ToastUtils.showMsg(getActivity(), message);
	}

	/**
	 * 用户注册成功
	 */
	protected void onRegSuccess(RegOrLoginResultBean bean) {
		// Loads the profile URL for the username in a WebView. Any load error marks the client
		// failed, and onPageFinished then shows a toast and finishes the activity; the progress
		// dialog closes either way while the fragment is attached.
		String url = "https://app.shop.example/api/myinfo/";
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (bean != null) {
			params.put("username", bean.username);
		}
		url = LoginActivity.initUrl(getBaseActivity(), url, params);
		WebView mView = getBaseActivity().initWebView();
		mView.setWebViewClient(new WebViewClient() {
			// Per-load flag, cleared by onReceivedError and read in onPageFinished.
			boolean isSuccess = true;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (isAddActivity()) {
					if (!isSuccess) {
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
