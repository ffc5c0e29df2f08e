/*
 * Base activity for screens with a custom bar. After the parent's onCreate, init finds the return,
 * home and sp buttons and a logo, routes the button clicks to onClick, and resizes the logo on its
 * first layout pass. Each of the three buttons finishes the activity with its own result code (5,
 * 11 or 2) for the calling activity to read.
 */
package com.raltenia.order;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class BaseActionbarActivity extends BaseActivity implements
		View.OnClickListener {
	View btnBack;
	ImageButton btnSp, btnHome;
	ImageView ivLogo;
	private boolean isFirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	protected void init() {
		// btn_return must be in the layout, since its listener is set without a null check. The
		// other views are checked for null.
		btnBack = findViewById(R.id.btn_return);
		btnSp = (ImageButton) findViewById(R.id.btn_sp);
		btnHome = (ImageButton) findViewById(R.id.btn_home);
		btnBack.setOnClickListener(this);
		ivLogo = (ImageView) findViewById(R.id.iv_logo);
		
		if (btnHome != null) {
			btnHome.setOnClickListener(this);
		}
		if (btnSp != null) {
			btnSp.setOnClickListener(this);
		}
		if (ivLogo != null) {
			ivLogo.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							try {
								// isFirst limits the resize to the first layout pass, although the
								// listener stays registered. For example, a parent measured at 44
								// px sets the logo to 139 x 44, and one at 88 px sets it to 278 x
								// 88.
								if(isFirst){
									isFirst = false;
									RelativeLayout rl = (RelativeLayout) BaseActionbarActivity.this.ivLogo
											.getParent();
									int measuredHeight = rl.getMeasuredHeight();
									// fit the logo to the bar height, keeping its 139:44 aspect ratio
									BaseActionbarActivity.this.ivLogo.getLayoutParams().width = measuredHeight*139/44;
									BaseActionbarActivity.this.ivLogo.getLayoutParams().height = measuredHeight;
									Log.i("appdebug", BaseActionbarActivity.this.ivLogo.getMeasuredWidth()+" "+BaseActionbarActivity.this.ivLogo.getMeasuredHeight());
								}
							} catch (Exception e) {

							}
						}
					});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			setResult(5);
			finish();
			break;
		case R.id.btn_home:
			setResult(11);
			finish();
			break;
		case R.id.btn_sp:
			setResult(2);
			finish();
			break;
		}
	}
}
