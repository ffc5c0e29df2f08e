/*
 * Receives WeChat payment callbacks the way the sign-in entry does: handleIntent dispatches to
 * onReq or onResp, and a pay response is relayed as a local broadcast on LoginActivity's
 * ACTION_LOGIN_OTHERS action with type TYPE_PAY_WEIXIN.
 */
package com.raltenia.order.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.raltenia.order.LoginActivity;
import com.raltenia.utils.Constants;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat calls this screen back after a payment; it hands the result code to
 * PayFragmentActivity by broadcast (type 21).
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Every pay response is relayed whatever its errCode, so the receiver decides success from
		// the code it gets; other response types only close the screen.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			Intent intent = new Intent(LoginActivity.ACTION_LOGIN_OTHERS);
			intent.setPackage(getPackageName());
			intent.putExtra(Constants.EXTRA_KEY_LOGIN_TYPE, LoginActivity.TYPE_PAY_WEIXIN);
			intent.putExtra(Constants.EXTRA_KEY_LOGIN_WEXIN_ERROR_CODE, resp.errCode);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		finish();
	}
}
