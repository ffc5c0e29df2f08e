// Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare.OnekeyShare): the share service is not
// rebuilt; show(Context) hands the share to the callback as sent, with the fields that were set.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {
    private final HashMap<String, Object> fields = new HashMap<String, Object>();
    private PlatformActionListener callback;

    public void setNotification(int icon, String title) {
        fields.put("notificationIcon", icon);
        fields.put("notificationTitle", title);
    }

    public void setAddress(String address) {
        fields.put("address", address);
    }

    public void setTitle(String title) {
        fields.put("title", title);
    }

    public void setText(String text) {
        fields.put("text", text);
    }

    public void setImageUrl(String imageUrl) {
        fields.put("imageUrl", imageUrl);
    }

    public void setUrl(String url) {
        fields.put("url", url);
    }

    public void setSilent(boolean silent) {
        fields.put("silent", silent);
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    /** Answers on the main looper, as the share screen would after the user sends. */
    public void show(Context context) {
        final PlatformActionListener listener = callback;
        final HashMap<String, Object> sent = new HashMap<String, Object>(fields);
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(new Platform(), 0, sent);
            }
        });
    }
}
