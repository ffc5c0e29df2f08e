/*
 * Shows payment pages in the web detail view. It turns "action:payViaWeChat:" URLs into a
 * WeixinPayBean and hands it to the hosting PayFragmentActivity. The factory methods store the
 * url, and optionally the app_navigationitem flag, in the arguments. onCreate and
 * hanlderUrlWithWebFragment act on the url, and onPageFinished uses the flag to show or hide the
 * order-list link.
 */
package com.raltenia.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.raltenia.bean.WeixinPayBean;
import com.raltenia.order.PayFragmentActivity;
import com.raltenia.order.R;
import com.raltenia.utils.Constants;
import com.raltenia.utils.LogCat;

public class PayFragment extends DetailWebFragment {
	View vPayList;
	public static DetailWebFragment newInstance(String url){
		PayFragment f = new PayFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		f.setArguments(args);
		return f;
	}

	/**
	 * app_navigationitem decides whether the order-list link appears once a page finishes loading;
	 * newInstance leaves it unset, which reads as false.
	 */
	public static DetailWebFragment newInstance2(String url, boolean app_navigationitem) {
		PayFragment f = new PayFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putBoolean("app_navigationitem", app_navigationitem);
		f.setArguments(args);
		return f;
	}

	public PayFragment() {
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			url = getArguments().getString("url");
		}
		// a WeChat pay request handed on by another page is sent now; the back page loads on the answer
		if (url != null && url.startsWith("action:payViaWeChat:") && hanlderUrlWithWebFragment(url)) {
			url = Constants.BLANK_URL;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_pay;
	}
	
	protected void initVebView(View rootView) {
		needNewActivity = false;
		super.initVebView(rootView);
		vPayList = findViewById(rootView, R.id.tv_fragment_detail_list);
		vPayList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick("http://appok.flowershop.example/Member/Order/Index/");
			}
		});
		// Kept hidden until onPageFinished decides from the arguments whether to show it.
		vPayList.setVisibility(View.GONE);
		LogCat.i("vPayList=" + vPayList.getVisibility());
		showProgressDialog();
	}
	
	@Override
	protected boolean hanlderUrlWithWebFragment(String url) {
		Log.i("huadebug","========hanlderUrl==========payfragment");
		boolean flag = false;
		if(url!=null&&url.startsWith("action:payViaWeChat:")){
			WeixinPayBean bean = WeixinPayBean.getBean(url);
			if(getActivity() instanceof PayFragmentActivity){
				((PayFragmentActivity) getActivity()).sendPayReq(bean);
			}
			// Returns true for any WeChat action URL, even when there is no PayFragmentActivity to
			// send the request to.
			flag = true;
		}else{
			if(url!=null&&url.contains("flowershop.example/pays/weixinpay/pay?")){
				// Adds a marker to WeChat pay page URLs before the base handling. For example,
				// "...weixinpay/pay?id=5" becomes "...weixinpay/pay?id=5&MySelf=Yes".
				url += "&MySelf=Yes";
			}
			flag = super.hanlderUrlWithWebFragment(url);
		}
		return flag;
	}

	@Override
	protected void onPageFinished(String url) {
		super.onPageFinished(url);
		// Ignores blank URLs and runs only while isAddActivity() holds, so a detached fragment's
		// views stay untouched.
		if (!isBlank(url) && isAddActivity()) {
			if (getArguments().getBoolean("app_navigationitem", false)) {
				vPayList.setVisibility(View.VISIBLE);
			} else {
				vPayList.setVisibility(View.GONE);
			}
		}
	}	

}
