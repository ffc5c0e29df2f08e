/*
 * Logs in by SMS in two steps: getYZM asks the login endpoint to send a code to the phone number,
 * and upYZM submits the number and the code. A successful send starts a 60-second countdown. A
 * background Timer posts each tick to mHandler, which relabels the send button on the main thread
 * and enables it again at zero. A successful submit stores the returned user fields through the
 * host activity, then finishes it with RESULT_SUCCESS. Separate busy flags for the send and submit
 * requests block duplicates and are cleared in each request's finish callback.
 */
package com.raltenia.fragment;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.raltenia.bean.LoginSmsResultBean;
import com.raltenia.bean.RegOrLoginResultBean;
import com.raltenia.bean.ResultBean;
import com.raltenia.http.HuaHttpClient;
import com.raltenia.http.HuaResponseHandler;
import com.raltenia.order.LoginActivity;
import com.raltenia.order.R;
import com.raltenia.utils.EditTextWithClear;
import com.raltenia.utils.StringUtils;
import com.raltenia.utils.ToastUtils;
import com.raltenia.widge.PhoneEditText;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 短信登录页面
 */
public class LoginWithSmsFragment extends BaseFragment implements
		View.OnClickListener {
	// 手机号码
	PhoneEditText etPhone;
	EditText etYZM;
	TextView tvNext;
	TextView tvSend;

	@Override
	protected int getLayoutId() {
		return R.layout.frament_register_phone;
	}

	/**
	 * Set by upYZM from the phone field on every submit attempt; getYZM uses its own local copy
	 * instead.
	 */
	String mobile;

	@Override
	protected void initView(View rootView) {
		super.initView(rootView);
		etPhone = (PhoneEditText) findViewById(rootView,
				R.id.et_fragment_register_phone_num);
		etYZM = findEditTextById(rootView, R.id.et_fragment_register_phone_yzm);
		tvNext = findTextViewById(rootView, R.id.tv_fragment_register_phone_next);

		EditTextWithClear.bindEditTextAndClearView(
				findViewById(rootView, R.id.iv_phone_clear), etPhone);
		EditTextWithClear.bindEditTextAndClearView(
				findViewById(rootView, R.id.iv_mail_clear), etYZM);
		// 绑定phone、code输入框与下一步按钮
		EditTextWithClear.bindEditTextAndButton(tvNext, etPhone, etYZM);

		tvSend = findTextViewById(rootView, R.id.tv_fragment_register_phone_yzm);
		tvSend.setOnClickListener(this);
		tvNext.setOnClickListener(this);
		// Pressing Done on the code field runs the same submit as the Next button, and the event
		// is consumed only for that action.
		etYZM.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean isConsume = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					upYZM();
					isConsume = true;
				}
				return isConsume;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_fragment_register_phone_yzm:
			// 点击获取验证码
			getYZM();
			break;
		case R.id.tv_fragment_register_phone_next:
			upYZM();
			break;
		}
	}

	private static final int WHAT_COUNT_DWON = 1423;
	Timer mCountDownTimer = null;
	/**
	 * Remaining seconds, written by the timer thread and passed to the handler through msg.arg1.
	 */
	int time = 60;

	private void countDown(int time) {
		// UI updates are skipped when isAddActivity returns false, so a tick that arrives late
		// does not touch the views.
		if (isAddActivity()) {
			if (time == 0) {
				tvSend.setText(getString(R.string.activity_activate_send));
				tvSend.setEnabled(true);
			} else {
				tvSend.setText(getString(
						R.string.activity_activate_send_intervel, time));
			}
		}
	}

	/**
	 * Any earlier timer is cancelled first, so a second successful send restarts from 60 instead
	 * of running two countdowns.
	 */
	private void startCountDown() {
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		mCountDownTimer = new Timer();
		time = 60;
		tvSend.setText(getString(R.string.activity_activate_send_intervel, time));
		tvSend.setEnabled(false);
		// The first tick comes after one second and reads 59; after 60 ticks the value reaches 0,
		// and the task cancels itself.
		mCountDownTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				time--;
				Message msg = new Message();
				msg.what = WHAT_COUNT_DWON;
				msg.arg1 = time;
				mHandler.sendMessage(msg);
				if (time == 0) {
					this.cancel();
				}
			}
		}, 1000, 1000);
	}

	private static final int WHAT_SET_CAPTCHA = 123;
	/**
	 * Moves each timer tick onto the thread that created the handler, because TimerTask runs on
	 * its own thread and cannot touch views.
	 */
	private Handler mHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			case WHAT_COUNT_DWON:
				countDown(msg.arg1);
				break;
			}
		}

	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the countdown so no more ticks are posted after the fragment is destroyed.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
	}

	private void closekeyBoard() {
		closeKeyBoard(etPhone);
		closeKeyBoard(etYZM);
	}

	private boolean isUploadYZM = false;

	private void upYZM() {
		// The busy check comes before validation, so taps made during a request produce no toasts.
		if (isUploadYZM) {
			return;
		}
		mobile = etPhone.getPhoneNum();
		if (StringUtils.isBlank(mobile)) {
			ToastUtils.showCenterMsg(getActivity(), "手机号不能为空");
			return;
		}
		// The digit string from getPhoneNum must be exactly 11 characters long; the same check is
		// repeated in getYZM.
		if (mobile.length() != 11) {
			ToastUtils.showCenterMsg(getActivity(), "手机号必须为11位");
			return;
		}
		String yzm = etYZM.getText().toString();
		if (StringUtils.isBlank(yzm)) {
			ToastUtils.showCenterMsg(getActivity(), "验证码不能为空");
			return;
		}
		// The flag is set only after every check passes, so rejected input never blocks a later
		// attempt.
		isUploadYZM = true;
		closekeyBoard();
		getBaseActivity().showUnClickableProgressDialog();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);
		params.put("act", "up_login_valid_code");
		params.put("yzm", yzm);
		HuaHttpClient.get(getBaseActivity(), "https://api.florist.example/api/login/", params,
				new HuaResponseHandler() {
					public void onSuccessActive(int statusCode, String content) {
						LoginSmsResultBean bean = LoginSmsResultBean
								.getBean(content);
						if (bean != null && bean.isSuccess()) {
							onUpYZMSuccess(bean);
						} else {
							onUpYZMFailure(bean);
						}
					};

					public void onFailureActive(int statusCode, String content,
							Throwable throwable) {
						ToastUtils.showMsg(getActivity(),
								R.string.network_unavailable);
					};

					public void onFinishActive() {
						super.onFinishActive();
						isUploadYZM = false;
						if (getBaseActivity() != null) {
							getBaseActivity().closeProgressDialog();
						}
					};
				});
	}

	/**
	 * Falls back to a fixed message when the response is missing or its message is blank.
	 */
	private void onUpYZMFailure(LoginSmsResultBean bean) {
		String message = "提交验证码失败";
		if (bean != null && !StringUtils.isBlank(bean.message)) {
			message = bean.message;
		}
		ToastUtils.showMsg(getActivity(), message);
	}

	/**
	 * Copies the login fields into a RegOrLoginResultBean so the activity can save them the same
	 * way it saves a registration result.
	 */
	private void onUpYZMSuccess(LoginSmsResultBean bean) {
		ToastUtils.showMsg(getActivity(), (bean.message));
		RegOrLoginResultBean userbean=new RegOrLoginResultBean();
		userbean.result=bean.result;
		userbean.message=bean.message;
		userbean.showname=bean.showname;
		userbean.username=bean.username;
		Log.i("huadebug", bean.username+"---sms--"+bean.showname);
		// Saved before setResult and finish, so the caller that gets RESULT_SUCCESS can already
		// read the stored user.
		getBaseActivity().saveRegPhoneData(userbean);
		
		getBaseActivity().setResult(LoginActivity.RESULT_SUCCESS);
		getBaseActivity().finish();
	}

	private boolean isGettingYZM = false;

	/**
	 * Unlike upYZM, the number is validated before the busy check, so an invalid number still
	 * shows a toast while a request is pending.
	 */
	private void getYZM() {
		String mobile = etPhone.getPhoneNum();
		if (StringUtils.isBlank(mobile)) {
			ToastUtils.showCenterMsg(getActivity(), "手机号不能为空");
			return;
		}
		if (mobile.length() != 11) {
			ToastUtils.showCenterMsg(getActivity(), "手机号必须为11位");
			return;
		}
		if (isGettingYZM) {
			return;
		}
		isGettingYZM = true;
		closekeyBoard();
		getBaseActivity().showUnClickableProgressDialog();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);
		params.put("act", "get_login_valid_code");
		HuaHttpClient.get(getBaseActivity(), "https://api.florist.example/api/login/", params,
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
							Throwable throwable) {
						ToastUtils.showMsg(getActivity(),
								R.string.network_unavailable);
					}

					@Override
					public void onFinishActive() {
						super.onFinishActive();
						isGettingYZM = false;
						if (getBaseActivity() != null) {
							getBaseActivity().closeProgressDialog();
						}
					}
				});
	}

	private void onGetYZMFailure(ResultBean bean) {
		String message = "获取验证码失败";
		if (bean != null && !StringUtils.isBlank(bean.message)) {
			message = bean.message;
		}
		ToastUtils.showMsg(getActivity(), message);
	}

	/**
	 * The countdown, which disables resending, starts only after the server confirms the code was
	 * sent.
	 */
	private void onGetYZMSuccess(ResultBean bean) {
		startCountDown();
		ToastUtils.showMsg(getActivity(), (bean.message));
	}

}
