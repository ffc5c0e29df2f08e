// Stand-in for Weibo's WeiboShareSDK (com.sina.weibo.sdk.api.share): the Weibo client is not rebuilt;
// registering the app is accepted.
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public final class WeiboShareSDK {

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }
        };
    }
}
