/*
 * Shows the member reminder web page in a DetailWebFragment, with the scheme flag false, inside
 * the shared single-frame layout.
 */
package com.raltenia.order;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.raltenia.fragment.BaseFragment;
import com.raltenia.fragment.DetailWebFragment;

public class BirthNoticeActivity extends BaseActivity {

	BaseFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_fragment);

        FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		// Runs on every create; because BaseActivity drops saved fragment state, a fresh page
		// fragment is built each time.
		t.replace(R.id.main_frame, DetailWebFragment.newInstance("http://app.flowershop.example/member/remind/", false)).commit();
		
		Log.i("huadebug", "=======================");
		System.out.println("======BirthNoticeActivity=======onCreate==========");
    }
    
}
