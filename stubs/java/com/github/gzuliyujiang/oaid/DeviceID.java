// Stand-in for the OAID library's DeviceID (com.github.gzuliyujiang.oaid): the vendors' id services are
// not rebuilt; the id is a UUID made once per install and kept in SharedPreferences.
package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class DeviceID {

    private DeviceID() {
    }

    /** Hands the id to the getter on the main looper, as the vendors' services answer. */
    public static void getOAID(Context context, final IGetter getter) {
        SharedPreferences prefs = context.getSharedPreferences("oaid_stub", Context.MODE_PRIVATE);
        String id = prefs.getString("oaid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("oaid", id).apply();
        }
        final String oaid = id;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getter.onOAIDGetComplete(oaid);
            }
        });
    }
}
