// Stand-in for WeChat's BaseReq (com.tencent.mm.sdk.modelbase): a request sent to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    /** One of ConstantsAPI's command types. */
    public abstract int getType();
}
