/*
 * Sends app-wide broadcasts. One starts HomeActivity and announces a tab index under
 * "action.tabs", and the other asks for a cart count reload under "action.reload.count". A null
 * activity sends nothing.
 */
package com.raltenia.utils;

import android.app.Activity;
import android.content.Intent;

import com.raltenia.order.HomeActivity;

public class BroadcastSender {

    public static void sendTabBackBroadcast(Activity act, int tabIndex) {
        if(null!=act){
            Intent tabsIntent = new Intent();
            tabsIntent.setAction("action.tabs");
            tabsIntent.putExtra("index", tabIndex);
            LogCat.i("index=" + tabIndex);
            // The index travels as the "index" extra, and HomeActivity is started before the
            // broadcast goes out.
            act.startActivity(new Intent(act,HomeActivity.class));
            act.sendBroadcast(tabsIntent);
        }
    }
    public static void sendReloadCartBroadcast(Activity act) {
        if(null!=act){
            LogCat.i("sendReloadCartBroadcast");
            Intent reloadIntent = new Intent();
            reloadIntent.setAction("action.reload.count");
            act.sendBroadcast(reloadIntent);
        }
    }
}
