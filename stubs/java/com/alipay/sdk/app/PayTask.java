// Stand-in for Alipay's PayTask (com.alipay.sdk.app.PayTask): Alipay payment is not rebuilt; every order
// is answered unpaid (user cancelled, 6001) in Alipay's result format.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /** Blocking in the real SDK, so callers run it off the main thread. */
    public String pay(String orderInfo) {
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
