/*
 * Splash screen that gates entry to MainActivity on a stored privacy-terms consent flag. onCreate
 * chooses the image for wide screens, then checkUserAgree either forwards at once or shows
 * YinSiTiaoKuanDialog with this activity as its listener. onYSTKClick stores consent and schedules
 * a delayed forward. Tapping the image forwards immediately. The handler and runnable fields are
 * shared so that onDestroy can cancel a forward that is still pending.
 */
package com.raltenia.order.huaorderflutter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.raltenia.order.R;

import com.gyf.barlibrary.ImmersionBar;

import com.raltenia.order.dialog.YinSiTiaoKuanDialog;

import android.support.annotation.RequiresApi;

public class YSTKActivity extends Activity implements YinSiTiaoKuanDialog.OnYSTKlistener {
    public ImageView iv_to_main;
    public YinSiTiaoKuanDialog dialog_profile = null;
    public Handler handler = new Handler();
    public Runnable runnable;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.R)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).statusBarColor(R.color.color_white).statusBarDarkFont(true).init();
        setContentView(R.layout.activity_ystk);

        iv_to_main = findViewById(R.id.iv_to_main);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Displays wider than 2400 pixels get the larger drawable; a width of exactly 2400 keeps
        // the layout's default image.
        if (dm.widthPixels > 2400) {
            iv_to_main.setImageResource(R.drawable.splash01_v3_big);
        }

        checkUserAgree();

        // A tap forwards without waiting; the resulting finish leads to onDestroy, which drops any
        // queued delayed forward.
        findViewById(R.id.iv_to_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                work_to_main_and_close();
            }
        });

    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Cancels the delayed forward so that MainActivity is not started again after this
            // activity is gone.
            handler.removeCallbacks(runnable);
        }
        super.onDestroy();
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onYSTKClick() {
        // The file name and key must match those read in checkUserAgree, or consent would be asked
        // for on every launch.
        SharedPreferences settings = getSharedPreferences("com.raltenia.order_preferences", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("user_agree_ystk", true);
        editor.apply();
        // dialog_profile is assigned only when checkUserAgree showed the dialog, so this callback
        // relies on that path having run first.
        dialog_profile.dismiss();
        dialog_profile = null;

        postToMainDelayed();
    }

    // Opens the main screen after 3 seconds
    public final void postToMainDelayed() {
        runnable = () -> {
            work_to_main_and_close();
        };
        // The handler was created with the activity, so the runnable runs on that thread's looper
        // after 3000 ms.
        handler.postDelayed(runnable, 3000);
    }

    // Goes straight to the main screen if the user already agreed, otherwise shows the agreement dialog
    public final void checkUserAgree() {
        boolean agreed = getSharedPreferences("com.raltenia.order_preferences", Activity.MODE_PRIVATE).getBoolean("user_agree_ystk", false);
        if (!agreed) {
            YinSiTiaoKuanDialog dialog = new YinSiTiaoKuanDialog(this, this);
            dialog_profile = dialog;
            dialog.show();
            // Swallow all key events, including back, while the dialog is shown
            dialog.setOnKeyListener((dialog1, keyCode, event) -> {
                return true;
            });
        } else {
            work_to_main_and_close();
        }
    }

    public final void work_to_main_and_close() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing back in MainActivity does
        // not return here.
        finish();
    }


}
