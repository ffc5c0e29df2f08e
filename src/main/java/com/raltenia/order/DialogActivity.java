/*
 * Shows a full-screen-flagged panel, as wide as the screen and pinned to the bottom, with four
 * choices, and reports the choice to the caller as a result code before closing. Refresh, back and
 * open set PayActivity's result constants; cancel and the back key close without setting one, so
 * the caller gets the default canceled result.
 */
package com.raltenia.order;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class DialogActivity extends Activity implements View.OnClickListener{

	private static int screenHeight;
	private TextView ivRefresh,ivBack,ivOpen,ivFinish;
	View rootView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置activity全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		rootView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.activity_dialog, null);
		// Measuring with unspecified sizes gives the view a height before any layout pass, which
		// init reads to size the window.
		rootView.measure(0, 0);
		setContentView(rootView);
		init();
	}

	private void init() {

		screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		// 获取对话框当前的参数值
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = android.view.WindowManager.LayoutParams.FILL_PARENT;
		// Width fills the screen and gravity pins the window to the bottom; the height set next
		// comes from the measure done in onCreate.
		params.gravity = Gravity.BOTTOM;
		// 高度取布局测量高度
		params.height = rootView.getMeasuredHeight();
		getWindow().setAttributes(params);
		ivRefresh = (TextView) findViewById(R.id.tv_refresh);
		ivRefresh.setOnClickListener(this);
		ivBack = (TextView) findViewById(R.id.tv_back);
		ivBack.setOnClickListener(this);
		ivOpen = (TextView) findViewById(R.id.tv_open);
		ivOpen.setOnClickListener(this);
		ivFinish = (TextView) findViewById(R.id.tv_cancle);
		ivFinish.setOnClickListener(this);

	}
	/**
	 * 结束
	 */
	@Override
	public void finish() {
		super.finish();
		// Every close, from the back key or any button, goes through here, so each one plays the
		// exit animation.
		overridePendingTransition(0, R.anim.dialog_exit);
	}

	/**
	 * 返回键结束
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is routed to finish so it gets the same exit animation and sets no result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_refresh:
			setResult(PayActivity.RESULT_REFRRESH);
			finish();
			break;
		case R.id.tv_back:
			setResult(PayActivity.RESULT_BACK);
			finish();
			break;
		case R.id.tv_open:
			setResult(PayActivity.RESULT_OPEN);
			finish();
			break;
		case R.id.tv_cancle:
			finish();
			break;

		default:
			break;
		}
	}

}
