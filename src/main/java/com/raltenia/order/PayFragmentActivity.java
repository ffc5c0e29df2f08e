/*
 * Hosts a PayFragment built from the "url" and "app_navigationitem" extras, and runs a WeChat
 * payment on its behalf. sendPayReq copies a WeixinPayBean into a PayReq, checks the WeChat
 * client, sends the request and caches the bean under "weixinbackurl". When a local broadcast
 * later reports the pay result, the receiver reads that cached bean back, appends a result
 * parameter to its back URL and loads it in the fragment. sendPayReq therefore has to run before
 * the result broadcast arrives.
 */
package com.raltenia.order;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.raltenia.bean.WeixinPayBean;
import com.raltenia.fragment.BaseFragment;
import com.raltenia.fragment.PayFragment;
import com.raltenia.utils.Constants;
import com.raltenia.utils.IOUtil;
import com.raltenia.utils.LogCat;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class PayFragmentActivity extends BaseFragmentActivity{
	public static final int RESULT_BACK_URL = 4213;
	//weixin
	public String prepay_id;
	final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
	PayReq  req;
	OthersLoginBroadcastReceiver receiver;
	WeixinPayBean mBean = null;
	
	private boolean isWaitResult = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		msgApi.registerApp("YOUR_WEIXIN_APP_ID");
		req = new PayReq();
		
		receiver = new OthersLoginBroadcastReceiver();
		IntentFilter filter = new IntentFilter(
				"hua.com.action.login.others");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		LogCat.i("PayFragmentActivity");
	}
	
	/**
	 * Does nothing when activity or url is null; otherwise it starts this activity for a result
	 * with request code 0.
	 */
	public static void startPayFragment(Activity activity, String url, boolean showNavi) {
		if (activity == null || url == null) {
			return;
		}

		Intent intent = new Intent(activity, PayFragmentActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("app_navigationitem", showNavi);
		activity.startActivityForResult(intent, 0);

	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(receiver != null){
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		}
	}

	@Override
	protected BaseFragment getFragmentByType() {
		Intent intent = getIntent();
		return PayFragment.newInstance2(intent.getStringExtra("url"), intent.getBooleanExtra("app_navigationitem", false));
	}
	
	/**
	 * Copies the server-supplied payment fields into the shared PayReq; when mBean is null, req
	 * keeps its previous values.
	 */
	private void genPayReq() {
		if(mBean != null){
			req.appId = "YOUR_WEIXIN_APP_ID";
			req.partnerId = mBean.partnerid;
			req.prepayId = mBean.prepayid;
			req.packageValue = mBean.packages;
			req.nonceStr = mBean.noncestr;
			req.timeStamp = mBean.timestamp;
			req.sign = mBean .sign;
			LogCat.i("req.sign="+req.sign);
		}
	}
	
	
	public void sendPayReq(WeixinPayBean weixinPayBean) {
		mBean = weixinPayBean;
		genPayReq();
		msgApi.registerApp("YOUR_WEIXIN_APP_ID");
		// If the client is missing or too old, no request is sent and the fragment's progress
		// dialog is closed; only a sent request caches the bean for the result receiver.
		if(!msgApi.isWXAppInstalled()){
			showMsg(R.string.wechat_client_inavailable);//未安装微信客户端
			mFragment.closeProgressDialog();
		}else if(!msgApi.isWXAppSupportAPI()){
			showMsg(R.string.wechat_client_inavailable);//您的微信版本不支持此功能
			mFragment.closeProgressDialog();
		}else{
			msgApi.sendReq(req);
			isWaitResult = true;
			LogCat.i("sendPayReq="+mBean.backurl);
			IOUtil.saveObject2Cache(mBean, "weixinbackurl");
		}
	}
	
	private void onWeixinPayResult(String url) {
		mFragment.loadurl(url);
	}

	private class OthersLoginBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogCat.i("OthersLoginBroadcastReceiver = "+intent);
			if(!isFinishing() && intent != null){
				int type = intent.getIntExtra(Constants.EXTRA_KEY_LOGIN_TYPE, 0);
				// A missing error code defaults to -1, which is treated as a failed payment.
				int errCode = intent.getIntExtra(Constants.EXTRA_KEY_LOGIN_WEXIN_ERROR_CODE, -1);
				LogCat.i("OthersLoginBroadcastReceiver errCode = "+errCode);
				switch (type) {
				// WeChat pay result
				case LoginActivity.TYPE_PAY_WEIXIN:
					mBean = (WeixinPayBean) IOUtil.readObjectFromCache("weixinbackurl");
					mFragment.closeProgressDialog();
					if(mBean!=null&&mFragment!=null){
						String url = Constants.URL_BASE+mBean.backurl;
						// Adds the separator the back URL needs: "pay/done" becomes
						// URL_BASE+"pay/done?result=SUCCESS", while "pay/done?id=7" becomes
						// URL_BASE+"pay/done?id=7&result=SUCCESS".
						if(url.indexOf("?")==-1){
							url = url+"?";
						}else{
							url = url+"&";
						}
						if (errCode == 0) {
							showMsg("支付成功");
							url = url+"result=SUCCESS";
							onWeixinPayResult(url);
						} else {
							showMsg("支付失败");
							url = url+"result=FAIL";
							mFragment.loadurl(url);
						}
					}
					
					break;
				default:
					break;
				}
			}
		}
	}
	

}
