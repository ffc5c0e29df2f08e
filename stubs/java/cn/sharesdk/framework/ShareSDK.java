// Stand-in for ShareSDK (cn.sharesdk.framework.ShareSDK): the share service is not rebuilt; initSDK accepts the call.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }
}
