// Stand-in for the ImmersionBar library (com.gyf.barlibrary), that no registry serves. Written from
// the app's calls: only the members the app uses.
package com.gyf.barlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Collects the wanted status and navigation bar look and applies it to the activity's window in
 * init(). The content is laid out under a transparent status bar unless a status bar colour is
 * given.
 */
public class ImmersionBar {
    private final Activity activity;
    private int statusBarColorRes;
    private int navigationBarColorRes;
    private boolean fullScreen;
    private boolean keyboardEnable;
    private boolean darkFont;
    private float darkFontAlpha;
    private int keyboardMode = -1;

    private ImmersionBar(Activity activity) {
        this.activity = activity;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity);
    }

    public ImmersionBar statusBarColor(int colorRes) {
        statusBarColorRes = colorRes;
        return this;
    }

    public ImmersionBar navigationBarColor(int colorRes) {
        navigationBarColorRes = colorRes;
        return this;
    }

    /** Lets the content also draw under the navigation bar. */
    public ImmersionBar fullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        return this;
    }

    /** Makes the window resize for the soft keyboard when no keyboardMode is given. */
    public ImmersionBar keyboardEnable(boolean enable) {
        keyboardEnable = enable;
        return this;
    }

    public ImmersionBar statusBarDarkFont(boolean darkFont) {
        return statusBarDarkFont(darkFont, 0f);
    }

    /** alpha darkens the status bar where dark status bar icons are not available (before 6.0). */
    public ImmersionBar statusBarDarkFont(boolean darkFont, float alpha) {
        this.darkFont = darkFont;
        darkFontAlpha = alpha;
        return this;
    }

    /** A WindowManager.LayoutParams soft input mode. */
    public ImmersionBar keyboardMode(int mode) {
        keyboardMode = mode;
        return this;
    }

    @SuppressWarnings("deprecation")
    public void init() {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (fullScreen) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        int statusColor = statusBarColorRes != 0
                ? activity.getResources().getColor(statusBarColorRes) : Color.TRANSPARENT;
        if (darkFont && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else if (darkFont && statusBarColorRes == 0) {
            statusColor = Color.argb((int) (darkFontAlpha * 255), 0, 0, 0);
        }
        window.getDecorView().setSystemUiVisibility(flags);
        window.setStatusBarColor(statusColor);
        if (navigationBarColorRes != 0) {
            window.setNavigationBarColor(activity.getResources().getColor(navigationBarColorRes));
        }
        if (keyboardMode != -1) {
            window.setSoftInputMode(keyboardMode);
        } else if (keyboardEnable) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /** The status bar height in pixels, 0 if the system does not name one. */
    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
