// Stand-in for Weibo's IWeiboShareAPI (com.sina.weibo.sdk.api.share): the app's handle on the Weibo client.
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {
    boolean registerApp();
}
