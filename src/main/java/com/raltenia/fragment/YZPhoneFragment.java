/*
 * Verifies a mobile number with a code. The number comes in through the mobile argument, getYZM
 * asks the server to send a code, and upYZM submits the typed code, finishing the activity on
 * success. Both calls go to the same login endpoint with different act values. Each is guarded by
 * a busy flag that onFinishActive clears, so repeated taps send one request at a time. A
 * successful send starts a Timer-driven 60-second countdown whose ticks reach the UI through
 * mHandler, and the send button is re-enabled at zero.
 */
package com.raltenia.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.raltenia.bean.ResultBean;
import com.raltenia.http.HuaHttpClient;
import com.raltenia.http.HuaResponseHandler;
import com.raltenia.order.R;
import com.raltenia.utils.EditTextWithClear;
import com.raltenia.utils.StringUtils;
import com.raltenia.utils.ToastUtils;
import com.raltenia.widge.PhoneEditText;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class YZPhoneFragment extends BaseFragment implements OnClickListener {
	PhoneEditText etPhone;
	EditText etYZM;
	TextView tvSend;
	TextView tvNext;
	Timer mCountDownTimer = null;
	/**
	 * Seconds left on the resend countdown; decremented on the Timer thread and reset to 60 by
	 * startCountDown.
	 */
	int time = 60;
	String mobile;
	private final static int WHAT_COUNT_DWON = 1423;
	private final static int WHAT_SET_CAPTCHA = 123;
	/**
	 * No Looper is passed, so messages run on the thread that constructs the fragment. Tick
	 * messages carry the remaining seconds in arg1, and other codes are ignored.
	 */
	private Handler mHandler = new Handler() {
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
	/**
	 * Busy flags are set before a request and cleared in onFinishActive whether it succeeds or
	 * fails, so taps made during a request are ignored.
	 */
	private boolean isUploadYZM = false;
	private boolean isGettingYZM = false;

	@Override
	protected int getLayoutId() {
		return R.layout.frament_yz_phone;
	}

	/**
	 * Passes the number through arguments so onCreate can read it back, including after the
	 * fragment is re-created.
	 */
	public static YZPhoneFragment newInstance(String mobile) {
		YZPhoneFragment f = new YZPhoneFragment();
		Bundle args = new Bundle();
		args.putString("mobile", mobile);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mobile = getArguments().getString("mobile");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops further ticks so the Timer thread does not keep posting after destroy.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
	}

	@Override
	protected void initView(View rootView) {
		super.initView(rootView);
		etPhone = (PhoneEditText) findViewById(rootView, R.id.et_fragment_register_phone_num);
		etPhone.setText(mobile);
		etYZM = findEditTextById(rootView, R.id.et_fragment_register_phone_yzm);
		
		findViewById(rootView, R.id.iv_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		tvNext = findTextViewById(rootView, R.id.tv_fragment_register_phone_next);

		EditTextWithClear.bindEditTextAndClearView(findViewById(rootView, R.id.iv_phone_clear), etPhone);
		EditTextWithClear.bindEditTextAndClearView(findViewById(rootView, R.id.iv_mail_clear), etYZM);
		EditTextWithClear.bindEditTextAndButton(tvNext, etPhone, etYZM);

		tvSend = findTextViewById(rootView, R.id.tv_fragment_register_phone_yzm);
		tvSend.setOnClickListener(this);
		tvNext.setOnClickListener(this);
		
		etYZM.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on the code keyboard submits the code, the same as the next button.
				if (actionId == EditorInfo.IME_ACTION_DONE){
					upYZM();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_fragment_register_phone_yzm:
			getYZM();
			break;
		case R.id.tv_fragment_register_phone_next:
			upYZM();
			break;
		}
	}

	private void countDown(int time) {
		// Ticks that arrive once isAddActivity() is false leave the views alone.
		if (isAddActivity()) {
			// At zero the button returns to its send label and becomes clickable again; otherwise
			// it shows the remaining seconds.
			if (time == 0) {
				tvSend.setText(getString(R.string.activity_activate_send));
				tvSend.setEnabled(true);
			} else {
				tvSend.setText(getString(R.string.activity_activate_send_intervel, time));
			}
		}
	}

	private void startCountDown() {
		//发送验证码之后启动计时
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		mCountDownTimer = new Timer();
		time = 60;
		tvSend.setText(getString(R.string.activity_activate_send_intervel, time));
		tvSend.setEnabled(false);
		// The first tick comes after 1000 ms, then every 1000 ms. 60 becomes 59 after one second
		// and reaches 0 after sixty, when the task cancels itself and the last message re-enables
		// the button.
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

	private void upYZM() {
		if (!isUploadYZM) {
			String yzm = etYZM.getText().toString();
			// A blank code is rejected locally with a toast; no request is sent and the busy flag
			// is not set.
			if (StringUtils.isBlank(yzm)) {
				ToastUtils.showCenterMsg(getActivity(), "验证码不能为空");
			} else {
				isUploadYZM = true;
				closekeyBoard();
				getBaseActivity().showUnClickableProgressDialog();
				// Re-reads the number from the field, so an edit made after the code was sent is
				// what gets submitted.
				mobile = etPhone.getPhoneNum();
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("mobile", mobile);
				params.put("act", "up_valid_code");
				params.put("yzm", yzm);
				HuaHttpClient.get(getBaseActivity(), "https://app.store.example/api/login/", params, new HuaResponseHandler() {
					public void onSuccessActive(int statusCode, String content) {
						ResultBean bean = ResultBean.getBean(content);
						if (bean != null && bean.isSuccess()) {
							onUpYZMSuccess(bean);
						} else {
							onUpYZMFailure(bean);
						}
					}

					@Override
					public void onFailureActive(int statusCode, String content, Throwable error) {
						ToastUtils.showMsg(getActivity(), R.string.network_unavailable);
					}

					public void onFinishActive() {
						super.onFinishActive();
						isUploadYZM = false;
						// The activity may be gone by the time the response finishes; the dialog
						// is closed only when it still exists.
						if (getBaseActivity() != null) {
							getBaseActivity().closeProgressDialog();
						}
					};
				});
			}
		}

	}

	private void onUpYZMFailure(ResultBean bean) {
		String message = "提交验证码失败";
		// The server message wins when it is non-blank; otherwise a fixed fallback is shown.
		if (bean != null && !StringUtils.isBlank(bean.message)) {
			message = bean.message;
		}
		ToastUtils.showMsg(getActivity(), message);
	}

	private void onUpYZMSuccess(ResultBean bean) {
		// The caller has already checked that bean is non-null and successful.
		ToastUtils.showMsg(getActivity(), bean.message);
		getActivity().finish();
	}

	private void getYZM() {
		if (!isGettingYZM) {
			isGettingYZM = true;
			closekeyBoard();
			getBaseActivity().showUnClickableProgressDialog();
			mobile = etPhone.getPhoneNum();
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("mobile", mobile);
			params.put("act", "get_valid_code");
			HuaHttpClient.get(getBaseActivity(), "https://app.store.example/api/login/", params, new HuaResponseHandler() {
				public void onSuccessActive(int statusCode, String content) {
					ResultBean bean = ResultBean.getBean(content);
					if (bean != null && bean.isSuccess()) {
						onGetYZMSuccess(bean);
					} else {
						onGetYZMFailure(bean);
					}
				}

				@Override
				public void onFailureActive(int statusCode, String content, Throwable error) {
					ToastUtils.showMsg(getActivity(), R.string.network_unavailable);
				}

				public void onFinishActive() {
					super.onFinishActive();
					isGettingYZM = false;
					if (getBaseActivity() != null) {
						getBaseActivity().closeProgressDialog();
					}

				};
			});
		}
	}

	private void onGetYZMFailure(ResultBean bean) {
		String message = "获取验证码失败";
		if (bean != null && !StringUtils.isBlank(bean.message)) {
			message = bean.message;
		}
		ToastUtils.showMsg(getActivity(), message);
	}

	private void onGetYZMSuccess(ResultBean bean) {
		// The countdown starts only after the server confirms a send, so a failed request leaves
		// the button as it was.
		startCountDown();
		ToastUtils.showMsg(getActivity(), bean.message);
	}

}
