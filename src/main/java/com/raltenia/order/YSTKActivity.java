/*
 * Splash screen that holds back the main Flutter screen until the user has agreed to the privacy
 * terms, and remembers that agreement in shared preferences. onCreate sets up full-screen bars and
 * the splash image, then calls initYSTK, which either opens MainActivity at once or shows
 * YinSiTiaoKuanDialog with this activity as its listener. When the user agrees, onYSTKClick stores
 * the flag and schedules toMain after 3000 ms. Tapping the splash image opens the main screen
 * immediately, and onDestroy cancels the pending delayed start.
 */
package com.raltenia.order;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.gyf.barlibrary.ImmersionBar;
import com.raltenia.order.dialog.YinSiTiaoKuanDialog;
import com.raltenia.order.huaorderflutter.MainActivity;

import io.flutter.embedding.android.FlutterActivity;

public class YSTKActivity extends FlutterActivity implements YinSiTiaoKuanDialog.OnYSTKlistener {

    //隐私条款
    private YinSiTiaoKuanDialog yinSiTiaoKuanDialog = null;
    //启动背景图
    private ImageView imgBg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .navigationBarColor(R.color.color_white)
                .fullScreen(true)
                .init();
        setContentView(R.layout.activity_ystk);
        imgBg = (ImageView) this.findViewById(R.id.iv_to_main);

        // Display width in pixels picks the splash drawable: a screen wider than 2400 px gets the
        // big variant, and any other screen keeps the image set in the layout.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;  // 宽度（PX）
        int height = metric.heightPixels;
        if (width > 2400) {
            imgBg.setImageResource(R.drawable.splash01_v3_big);
        }

        // On an agreed launch this calls toMain, which finishes the activity, yet the click
        // listener below is still attached.
        initYSTK();

        findViewById(R.id.iv_to_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toMain();
            }
        });

    }

    private void toMain() {
        Intent intent = new Intent(YSTKActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back on the main screen does not
        // come back here.
        finish();
    }


    private void initYSTK() {
        // The same file and key are written in onYSTKClick; the false default makes a first launch
        // show the dialog.
        SharedPreferences preferences = getSharedPreferences("com.raltenia.order_preferences", Context.MODE_PRIVATE);
        boolean is_agree = preferences.getBoolean("user_agree_ystk", false);
        if (is_agree) {
            toMain();
        } else {
            yinSiTiaoKuanDialog = new YinSiTiaoKuanDialog(YSTKActivity.this, YSTKActivity.this);
            yinSiTiaoKuanDialog.show();
            // Returning true consumes every key event, Back included, so only the dialog's buttons
            // can close it.
            yinSiTiaoKuanDialog.setOnKeyListener((dialog, keyCode, event) -> true);
        }
    }

    @Override
    public void onYSTKClick() {
        SharedPreferences preferences = getSharedPreferences("com.raltenia.order_preferences", Context.MODE_PRIVATE);
        // The flag is stored before the delay, so a later launch skips the dialog even if the app
        // closes during the wait.
        preferences.edit().putBoolean("user_agree_ystk", true).apply();
        yinSiTiaoKuanDialog.dismiss();
        yinSiTiaoKuanDialog = null;
        _starTimeCut();
    }

    Handler handler = new Handler();
    Runnable runnable;

    /**
     * After agreement the main screen opens 3000 ms later, unless the splash image is tapped
     * first: toMain finishes this screen, and onDestroy drops the pending runnable.
     */
    private void _starTimeCut() {
        runnable = () -> toMain();
        handler.postDelayed(runnable, 3000);
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        super.onDestroy();
    }
}
