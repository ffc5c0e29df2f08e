// Stand-in for Weibo's SsoHandler (com.sina.weibo.sdk.auth.sso): Weibo sign-in is not rebuilt; authorize
// answers as a signed-in user, with a uid kept per install and a fresh token valid for one day.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {
    private final Activity activity;
    private final WeiboAuth auth;

    public SsoHandler(Activity activity, WeiboAuth auth) {
        this.activity = activity;
        this.auth = auth;
    }

    /** Answers on the main looper, as Weibo does when the user returns from signing in. */
    public void authorize(final WeiboAuthListener listener) {
        SharedPreferences prefs = activity.getSharedPreferences("weibo_stub", Context.MODE_PRIVATE);
        String key = "uid_" + auth.getAppKey();
        String uid = prefs.getString(key, null);
        if (uid == null) {
            uid = String.valueOf(1000000000L + (UUID.randomUUID().getLeastSignificantBits() >>> 1) % 9000000000L);
            prefs.edit().putString(key, uid).apply();
        }
        final Bundle values = new Bundle();
        values.putString("uid", uid);
        values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
        values.putString("expires_in", "86400");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
