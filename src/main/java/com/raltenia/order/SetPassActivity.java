/*
 * Shows a password-setting screen that reuses the register layout. The intent's "type" extra picks
 * the fragment and the highlighted tab; the phone fragment is the default. The "mm" extra is the
 * mobile number handed to the phone fragment. Both tabs are then disabled, so the initial fragment
 * stays. changeFragment and switchContent hide the current fragment and add or show the target in
 * main_frame.
 */
package com.raltenia.order;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.RelativeLayout;

import com.raltenia.fragment.BaseFragment;
import com.raltenia.fragment.MailRegisterFragment;
import com.raltenia.fragment.SetPhonePassFragment;

import java.util.HashMap;
import java.util.Map;

public class SetPassActivity extends BaseActivity {
	public static final int FRAGMENT_TYPE_PHONE = 1212;
	public static final int FRAGMENT_TYPE_MAIL = 1213;
	BaseFragment mFragment;

	RelativeLayout llPhone;
	RelativeLayout llMail;

	Map<Integer, BaseFragment> fragments = new HashMap<Integer, BaseFragment>();
	/**
	 * Stays phone when the intent carries no "type" extra.
	 */
	int type = FRAGMENT_TYPE_PHONE;
	/**
	 * Null when the intent has no "mm" extra; it is still passed to
	 * SetPhonePassFragment.newInstance.
	 */
	String mobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		if (getIntent() != null) {
			type = getIntent().getIntExtra("type", FRAGMENT_TYPE_PHONE);
			mobile=getIntent().getStringExtra("mm");
		}
		llPhone = findRelativeLayoutById(R.id.rl_activity_register_phone);
		llMail = findRelativeLayoutById(R.id.rl_activity_register_mail);

		// Any other type value selects no tab and installs no fragment, leaving main_frame empty.
		switch (type) {
		case FRAGMENT_TYPE_PHONE:
			llPhone.setSelected(true);
			initView(FRAGMENT_TYPE_PHONE);
			break;
		case FRAGMENT_TYPE_MAIL:
			llMail.setSelected(true);
			initView(FRAGMENT_TYPE_MAIL);
			break;
		default:
			break;
		}
		// Runs after setup, so clicks cannot change the type chosen by the intent.
		llPhone.setEnabled(false);
		llMail.setEnabled(false);

	}

	private void initView(int type) {
		FragmentTransaction t = this.getSupportFragmentManager()
				.beginTransaction();
		// This fragment is not stored in fragments, so a later changeFragment for the same type
		// builds a new instance.
		mFragment = this.getFragmentByType(type);
		if (mFragment != null) {
			t.replace(R.id.main_frame, mFragment).commit();
		}
	}

	public void changeFragment(int type) {
		try {
			synchronized (this) {
				this.getSupportFragmentManager().beginTransaction();
				BaseFragment newFragment = fragments.get(type);
				// Creates a fragment when the type has none cached or nothing is currently shown.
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
			BaseFragment existing = (BaseFragment) this.getSupportFragmentManager()
					.findFragmentByTag(to.getFragmentKey());
			if (existing != null) {
				to = existing;
			}
			// An unadded target is added under its class name; an added one is shown. The previous
			// fragment is hidden, not removed.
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

	private BaseFragment getFragmentByType(int type) {
		BaseFragment baseFragment = null;
		switch (type) {
		case FRAGMENT_TYPE_PHONE:
			baseFragment = SetPhonePassFragment.newInstance(mobile);
			break;
		case FRAGMENT_TYPE_MAIL:
			baseFragment = new MailRegisterFragment();
			break;
		default:
			break;
		}
		return baseFragment;
	}
}
