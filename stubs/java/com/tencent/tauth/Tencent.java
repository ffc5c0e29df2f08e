// Stand-in for QQ's Tencent (com.tencent.tauth.Tencent): QQ sign-in is not rebuilt; login answers as a
// signed-in user, with an openid kept per install and a fresh access token.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void logout(Context context) {
    }

    /** Answers on the main looper, as QQ does when the user returns from signing in. */
    public int login(Activity activity, String scope, final IUiListener listener) {
        SharedPreferences prefs = activity.getSharedPreferences("tauth_stub", Context.MODE_PRIVATE);
        String openid = prefs.getString("openid_" + appId, null);
        if (openid == null) {
            openid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            prefs.edit().putString("openid_" + appId, openid).apply();
        }
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", openid);
            response.put("access_token", UUID.randomUUID().toString().replace("-", ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
        return 0;
    }
}
