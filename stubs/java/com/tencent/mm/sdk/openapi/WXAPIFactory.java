// Stand-in for WeChat's WXAPIFactory (com.tencent.mm.sdk.openapi): WeChat sign-in and pay are not rebuilt.
// A sign-in request is answered as a signed-in user (a code) through the app's <package>.wxapi.WXEntryActivity;
// a pay request is answered unpaid (user cancelled) through <package>.wxapi.WXPayEntryActivity.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayResp;

public final class WXAPIFactory {
    private static final String EXTRA_TYPE = "wxapi_stub_type";
    private static final String EXTRA_ERR_CODE = "wxapi_stub_err_code";
    private static final String EXTRA_CODE = "wxapi_stub_code";
    private static final String EXTRA_STATE = "wxapi_stub_state";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    /** The context is only kept here: callers make the api in field initializers. */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        // appId and checkSignature are ignored here; in the WeChat SDK, checkSignature makes the
        // api verify the signing certificate of the installed WeChat.
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                // Always true; nothing is registered with WeChat.
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                // Always true here, whether or not WeChat is on the device, unlike the WeChat SDK,
                // which checks for the installed app.
                return true;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Intent intent = new Intent();
                String entry;
                if (req instanceof SendAuth.Req) {
                    String state = ((SendAuth.Req) req).state;
                    entry = ".wxapi.WXEntryActivity";
                    intent.putExtra(EXTRA_ERR_CODE, BaseResp.ERR_OK);
                    intent.putExtra(EXTRA_CODE, "wxcode-" + state);
                    intent.putExtra(EXTRA_STATE, state);
                } else if (req.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
                    entry = ".wxapi.WXPayEntryActivity";
                    intent.putExtra(EXTRA_ERR_CODE, BaseResp.ERR_USER_CANCEL);
                } else {
                    return false;
                }
                intent.putExtra(EXTRA_TYPE, req.getType());
                String pkg = context.getPackageName();
                intent.setComponent(new ComponentName(pkg, pkg + entry));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
                    return false;
                }
                BaseResp resp;
                if (intent.getIntExtra(EXTRA_TYPE, 0) == ConstantsAPI.COMMAND_SENDAUTH) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(EXTRA_CODE);
                    auth.state = intent.getStringExtra(EXTRA_STATE);
                    resp = auth;
                } else {
                    resp = new PayResp();
                }
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ERR_USER_CANCEL);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
