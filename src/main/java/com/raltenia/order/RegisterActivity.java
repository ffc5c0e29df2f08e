/*
 * Shows a registration screen with a phone tab and a mail tab, each backed by a fragment placed in
 * the main_frame container. onCreate wires both tab layouts and the return button, then initView
 * installs the phone fragment. A tab click goes through changeFragment, which reuses or creates
 * the fragment for that type and passes it to switchContent; switchContent hides the current
 * fragment, adds or shows the target, and records it in mFragment. When a child activity reports
 * LoginActivity.RESULT_SUCCESS, the same code is passed back and this screen closes.
 */
package com.raltenia.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.raltenia.fragment.BaseFragment;
import com.raltenia.fragment.MailRegisterFragment;
import com.raltenia.fragment.PhoneRegisterFragment;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends BaseActivity {
	/**
	 * Fragment now on screen: changeFragment hides it, and switchContent replaces it with the
	 * target.
	 */
	BaseFragment mFragment;

	RelativeLayout llPhone;
	RelativeLayout llMail;

	private static final int FRAGMENT_TYPE_PHONE = 1212;
	private static final int FRAGMENT_TYPE_MAIL = 1213;
	/**
	 * One fragment per tab type, so going back to a tab reuses its instance and keeps its state.
	 */
	Map<Integer, BaseFragment> fragments = new HashMap<Integer, BaseFragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		llPhone = findRelativeLayoutById(R.id.rl_activity_register_phone);
		// The phone tab starts out selected because initView installs the phone fragment.
		llPhone.setSelected(true);
		llPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeFragment(FRAGMENT_TYPE_PHONE);
				llPhone.setSelected(true);
				llMail.setSelected(false);
			}
		});

		llMail = findRelativeLayoutById(R.id.rl_activity_register_mail);
		llMail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeFragment(FRAGMENT_TYPE_MAIL);
				llMail.setSelected(true);
				llPhone.setSelected(false);
			}
		});

		findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initView();
	}

	private void initView() {
		FragmentTransaction t = this.getSupportFragmentManager()
				.beginTransaction();
		// The first fragment is cached, so switching back to phone later shows this same instance.
		mFragment = this.getFragmentByType(FRAGMENT_TYPE_PHONE);
		fragments.put(FRAGMENT_TYPE_PHONE, mFragment);
		if (mFragment != null) {
			// A replace clears anything already in main_frame before the first fragment goes in;
			// nothing is committed if the type gives null.
			t.replace(R.id.main_frame, mFragment).commit();
		}
	}

	public void changeFragment(int type) {
		try {
			synchronized (this) {
				this.getSupportFragmentManager().beginTransaction();
				BaseFragment newFragment = fragments.get(type);
				// A fresh fragment is built if the type has none cached or if nothing has been
				// shown yet.
				if (newFragment == null || mFragment == null) {
					newFragment = this.getFragmentByType(type);
					fragments.put(type, newFragment);
				}
				switchContent(mFragment, newFragment);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void switchContent(BaseFragment from, BaseFragment to) {
		try {

			FragmentTransaction transaction = this.getSupportFragmentManager()
					.beginTransaction();
			// If the manager already holds a fragment under the target's key, that instance is
			// used, so the same screen is not added twice.
			BaseFragment existing = (BaseFragment) this.getSupportFragmentManager()
					.findFragmentByTag(to.getFragmentKey());
			if (existing != null) {
				to = existing;
			}
			// A target not yet added is added with its class name as tag; an added one is only
			// shown. Either way the old fragment is hidden rather than removed, so its input
			// survives.
			if (!to.isAdded()) {
				transaction.hide(from)
						.add(R.id.main_frame, to, to.getClass().getName())
						.commitAllowingStateLoss();
			} else {
				transaction.hide(from).show(to).commitAllowingStateLoss();
			}
			mFragment = to;
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null for any type other than the two constants.
	 */
	private BaseFragment getFragmentByType(int type) {
		BaseFragment baseFragment = null;
		switch (type) {
		case FRAGMENT_TYPE_PHONE:
			baseFragment = new PhoneRegisterFragment();
			break;
		case FRAGMENT_TYPE_MAIL:
			baseFragment = new MailRegisterFragment();
			break;
		default:
			break;
		}
		return baseFragment;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("huadebug", "====onActivityResult reg activity====");
		super.onActivityResult(requestCode, resultCode, data);
		
		// Success from a child screen is passed up to this screen's caller before closing, so both
		// screens close together.
		if (resultCode == LoginActivity.RESULT_SUCCESS) {

			setResult(LoginActivity.RESULT_SUCCESS);
			finish();
			
		}
	}

}
