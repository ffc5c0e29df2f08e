// Stand-in for WeChat's IWXAPIEventHandler (com.tencent.mm.sdk.openapi): receives WeChat's answers.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    /** A request started from WeChat; this stand-in never sends one. */
    default void onReq(BaseReq req) {
    }

    void onResp(BaseResp resp);
}
