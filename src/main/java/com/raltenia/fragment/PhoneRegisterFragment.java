/*
 * Runs the first step of phone registration: enter a phone number, request a verification code,
 * then submit it. getYZM and upYZM each check the number, block repeat taps with a flag, and call
 * the same reg endpoint with act set to get_code or up_code. A successful code request starts a
 * 60-second countdown on a Timer, whose ticks reach the UI through mHandler. A successful
 * submission opens SetPassActivity with the number. The Timer is cancelled before each restart and
 * in onDestroy.
 */
package com.raltenia.fragment;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.raltenia.bean.ResultBean;
import com.raltenia.http.HuaHttpClient;
import com.raltenia.http.HuaResponseHandler;
import com.raltenia.order.R;
import com.raltenia.order.SetPassActivity;
import com.raltenia.utils.EditTextWithClear;
import com.raltenia.utils.StringUtils;
import com.raltenia.utils.ToastUtils;
import com.raltenia.widge.PhoneEditText;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PhoneRegisterFragment extends BaseFragment implements View.OnClickListener {
    private static final int WHAT_SET_CAPTCHA = 123;
    private static final int WHAT_COUNT_DWON = 1423;
    PhoneEditText etPhone;
    EditText etYZM;
    TextView tvNext, tvSend;
    /**
     * At most one Timer exists at a time; startCountDown cancels the old one before creating a new
     * one.
     */
    Timer mCountDownTimer = null;
    /**
     * Seconds left before the send button is re-enabled. The timer thread decrements it and each
     * start resets it to 60.
     */
    int time = 60;
    /**
     * Number last submitted by upYZM; onUpYZMSuccess passes it on, so it must be set before that
     * callback runs.
     */
    String mobile;

    @Override
    protected int getLayoutId() {
        return R.layout.frament_register_phone;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer thread so it does not keep posting ticks after the fragment is
        // destroyed.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        etPhone = (PhoneEditText) findViewById(rootView, R.id.et_fragment_register_phone_num);
        etYZM = findEditTextById(rootView, R.id.et_fragment_register_phone_yzm);
        tvNext = findTextViewById(rootView, R.id.tv_fragment_register_phone_next);
        EditTextWithClear.bindEditTextAndClearView(findViewById(rootView, R.id.iv_phone_clear), etPhone);
        EditTextWithClear.bindEditTextAndClearView(findViewById(rootView, R.id.iv_mail_clear), etYZM);
        EditTextWithClear.bindEditTextAndButton(tvNext, etPhone, etYZM);
        tvSend = findTextViewById(rootView, R.id.tv_fragment_register_phone_yzm);
        tvSend.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        etYZM.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;
                // The Done key on the code field submits just like the next button and consumes
                // the action; other actions get default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    upYZM();
                    flag = true;
                }
                return flag;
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

    /**
     * Called once per tick. For example, 59 shows the interval text with 59, while 0 restores the
     * send label and re-enables the button. Nothing changes once isAddActivity() is false.
     */
    private void countDown(int time) {
        if (isAddActivity()) {
            if (time == 0) {
                tvSend.setText(getString(R.string.activity_activate_send));
                tvSend.setEnabled(true);
            } else {
                tvSend.setText(getString(R.string.activity_activate_send_intervel, time));
            }
        }
    }

    private void startCountDown() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        // Timer runs its task on its own background thread, which is why each tick goes through a
        // Message to mHandler.
        mCountDownTimer = new Timer();
        time = 60;
        tvSend.setText(getString(R.string.activity_activate_send_intervel, time));
        tvSend.setEnabled(false);
        // The first tick comes after one second, then one every second. Sixty ticks take time from
        // 60 to 0, and the task then cancels itself.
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

    /**
     * Built when the fragment is constructed, so it delivers on that thread's looper. It handles
     * only countdown ticks and ignores any other what value.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case WHAT_COUNT_DWON:
                    countDown(msg.arg1);
                    break;
            }

        }

    };
    /**
     * Set while a code submission is pending, so repeat taps or Done presses return early; cleared
     * in onFinishActive.
     */
    private boolean isUploadYZM = false;
    private void upYZM() {
        // Checked before validation, unlike in getYZM, so no toast appears while a submission is
        // pending.
        if (isUploadYZM) {
            return;
        }
        mobile = etPhone.getPhoneNum();
        if (StringUtils.isBlank(mobile)) {
        	ToastUtils.showCenterMsg(getActivity(), "手机号不能为空");
            return;
        }
        // Exactly 11 characters are required. For example, a 10-digit entry stops here with a
        // toast and no request is sent.
        if (mobile.length() != 11) {
        	ToastUtils.showCenterMsg(getActivity(), "手机号必须为11位");
            return;
        }
        String yzm = etYZM.getText().toString();
        if (StringUtils.isBlank(yzm)) {
        	ToastUtils.showCenterMsg(getActivity(), "验证码不能为空");
            return;
        }
        // Set only after every check passes, so a rejected entry never blocks the next attempt.
        isUploadYZM = true;
        closekeyBoard();
        getBaseActivity().showUnClickableProgressDialog();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("mobile", mobile);
        params.put("act", "up_code");
        params.put("yzm", yzm);
        HuaHttpClient.get(getBaseActivity(), "http://appok.flowershop.example/api/reg/", params, new HuaResponseHandler() {
            @Override
            public void onSuccessActive(int statusCode, String content) {
                ResultBean bean = ResultBean.getBean(content);
                if (bean != null && bean.isSuccess()) {
                    onUpYZMSuccess(bean);
                } else {
                    onUpYZMFailure(bean);
                }
            }

            @Override
            public void onFailureActive(int statusCode, String content, Throwable throwable) {
            	ToastUtils.showMsg(getActivity(), R.string.network_unavailable);
            }
            
            @Override
            public void onFinishActive() {
            	super.onFinishActive();
            	// The flag and dialog are reset in the finish callback rather than in the success
            	// or failure ones.
            	isUploadYZM = false;
            	// The null check keeps closeProgressDialog from being called when there is no
            	// activity.
            	if (getBaseActivity() != null) {
					getBaseActivity().closeProgressDialog();
            	}
            }

        });
    }

    private void onUpYZMFailure(ResultBean bean) {
        String message;
        // Uses the server's message when there is one; a null bean or blank message falls back to
        // a fixed text.
        if (bean != null && !StringUtils.isBlank(bean.message)) {
            message = bean.message;
        } else {
            message = "提交验证码失败";
        }
        ToastUtils.showMsg(getActivity(), message);
    }

    private void onUpYZMSuccess(ResultBean bean) {
    	ToastUtils.showMsg(getActivity(), bean.message);
        // Registration continues in SetPassActivity with the phone type and the submitted number
        // under "mm". It is started from the activity, so any result goes to the activity's
        // onActivityResult, not this fragment's.
        Intent intent = new Intent(getActivity(), SetPassActivity.class);
        intent.putExtra("type", SetPassActivity.FRAGMENT_TYPE_PHONE);
        intent.putExtra("mm", mobile);
        getActivity().startActivityForResult(intent, 0);
    }

    private boolean isGettingYZM = false;
    private void getYZM() {
    	// This local number shadows the field, so requesting a code does not change the number
    	// that onUpYZMSuccess later passes on.
    	String mobile = etPhone.getPhoneNum();
    	if (StringUtils.isBlank(mobile)) {
        	ToastUtils.showCenterMsg(getActivity(), "手机号不能为空");
        	return;
    	}
    	if (mobile.length() != 11) {
        	ToastUtils.showCenterMsg(getActivity(), "手机号必须为11位");
        	return;
    	}
    	// Validation runs before this guard, so taps during a pending request still show toasts
    	// for a bad number.
    	if (isGettingYZM) {
    		return;
    	}
    	isGettingYZM = true;
    	closekeyBoard();
    	getBaseActivity().showUnClickableProgressDialog();
    	HashMap<String, Object> params = new HashMap<String, Object>();
    	params.put("mobile", mobile);
    	params.put("act", "get_code");// 获取
        HuaHttpClient.get(getBaseActivity(), "http://appok.flowershop.example/api/reg/", params, new HuaResponseHandler() {
            @Override
            public void onSuccessActive(int statusCode, String content) {
                ResultBean bean = ResultBean.getBean(content);
                if (bean != null && bean.isSuccess()) {
                    onGetYZMSuccess(bean);
                } else {
                    onGetYZMFailure(bean);
                }
            }

            @Override
            public void onFailureActive(int statusCode, String content, Throwable throwable) {
            	ToastUtils.showMsg(getActivity(), R.string.network_unavailable);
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
		String message;
		if (bean != null && !StringUtils.isBlank(bean.message)) {
			message = bean.message;
		} else {
			message = "获取验证码失败";
		}
		ToastUtils.showMsg(getActivity(), message);
	}
    
    private void onGetYZMSuccess(ResultBean bean) {
    	// The countdown starts only after the server reports success, so a failed request leaves
    	// the send button enabled.
    	startCountDown();
    	ToastUtils.showMsg(getActivity(), bean.message);
    }


}
