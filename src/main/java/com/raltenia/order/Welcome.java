/*
 * Shows a launch screen that counts down to HomeActivity and, when the server offers one, an
 * opening ad image. onCreate sends the ad request and starts a one-second Handler countdown. The
 * request callback posts message 0 or 1 to the same Handler, which calls displayOpeningAd, and
 * that schedules a 100 ms Timer. The countdown, the Timer, the skip button and an ad click all end
 * in startMainActivity, which passes the adurl field to HomeActivity, so whichever path reaches it
 * first wins.
 */
package com.raltenia.order;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltenia.bean.AdBean;
import com.raltenia.http.HuaHttpClient;
import com.raltenia.http.HuaResponseHandler;
import com.raltenia.utils.Constants;
import com.raltenia.utils.IOUtil;
import com.raltenia.utils.LogCat;
import com.raltenia.utils.ScreenSizeHelper;
import com.raltenia.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Timer;
import java.util.TimerTask;

public class Welcome extends BaseActivity {
    private final static int WHAT_START = 5;
    private Timer timer;
    /**
     * These are Timer tick limits. Ticks start at 0 ms and repeat every 100 ms, so 20 ends the
     * screen at about 2 s and 40 at about 4 s.
     */
    private static final int RUN_TIME_NO_AD = 20;
    private static final int RUN_TIME_WITH_AD = 40;
    /**
     * The Timer thread reads this limit; displayOpeningAd sets it to 20 or 40, and onAdClick drops
     * it to 1.
     */
    private int RUN_TIME = 10;
    protected boolean isEnableDelayFinish = true;
    /**
     * Counts Timer ticks and is never reset, so a lowered RUN_TIME takes effect on the next tick.
     */
    private int runTime = 0;
    AdBean openingAd = null;
    ImageView ivAd_2;
    ImageLoader mImageLoader;
    /**
     * Seconds elapsed in the Handler countdown; reaching 3 opens HomeActivity.
     */
    int handlerCount = 0;
    Handler mHandler = new Handler() {
        public void dispatchMessage(android.os.Message msg) {
            // Message 0 means the cached ad has the same imageDay as the server's, and 1 means a
            // new ad was just cached; both show the skip bar and then the ad.
            if (msg.what == 0) {
                tv_ad_skip_set.setVisibility(View.VISIBLE);
                displayOpeningAd(true);
                Log.i("huadebug", "===display local===");
            }
            if (msg.what == 1) {
                tv_ad_skip_set.setVisibility(View.VISIBLE);
                displayOpeningAd(false);
                Log.i("huadebug", "===display===");
            } else if (msg.what == WHAT_START && !isFinishing()) {
                handlerCount++;
                tv_ad_skip_s.setText((3 - handlerCount) + "s");
                if (handlerCount == 3) {
                    startMainActivity();
                } else {
                    mHandler.sendEmptyMessageDelayed(WHAT_START, 1000);
                }
            }

        }

    };
    ImageView ivBg_2;
    private String adurl;
    private RelativeLayout tv_ad_skip_set;
    private TextView tv_ad_skip_s;
    ImageView tvAdSkip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mImageLoader = ImageLoader.getInstance();
        // The request goes out before the layout exists. Its result arrives through mHandler,
        // whose messages run on the main thread only after onCreate returns, so the views are
        // already found by then.
        getOpeningAdFromServer();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        ivAd_2 = (ImageView) findViewById(R.id.iv_ad_2);
        tv_ad_skip_set = findRelativeLayoutById(R.id.tv_ad_skip_set);
        tv_ad_skip_s = findTextViewById(R.id.tv_ad_skip_s);
        tvAdSkip = findImageViewById(R.id.tv_ad_skip);

        // The skip bar stays hidden until the server response posts message 0 or 1.
        tv_ad_skip_set.setVisibility(View.GONE);
        tvAdSkip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing adurl sends HomeActivity an empty URL even after an ad click.
                // Cancelling the Timer stops its thread from also calling startMainActivity.
                adurl = "";
                if (timer != null) {
                    timer.cancel();
                }
                startMainActivity();
            }
        });
        // First countdown tick one second from now; each tick posts the next one.
        mHandler.sendEmptyMessageDelayed(WHAT_START, 1000);

        ivBg_2 = (ImageView) findViewById(R.id.iv_bg_2);
        initBg(R.drawable.welcome);
        // Empty or failing image URLs show the white drawable. Images fade in over 300 ms and are
        // cached in memory and on disk as RGB_565.
        hotImgOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.white).displayer(new FadeInBitmapDisplayer(300))//
                .showImageOnFail(R.drawable.white).resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * 加载开屏广告图片
     */
    protected DisplayImageOptions hotImgOptions;

    private void getOpeningAdFromServer() {
        HuaHttpClient.get(Welcome.this, "https://app.shop.example/api/launch_ad/", null, new HuaResponseHandler() {

            @Override
            public void onSuccessActive(int statusCode, String content) {
                // An empty body, or an ad with show false, deletes the cached ad file, so nothing
                // is compared against it next launch.
                if (content != null && content.length() > 0) {
                    LogCat.i("ad content:\n" + content);
                    openingAd = AdBean.getBean(content);
                    if (openingAd != null && openingAd.show) {
                        // With no cache yet, the fresh ad is saved and used as the cached copy, so
                        // the imageDay check below matches and message 0 is sent.
                        AdBean openingAdFromCache = IOUtil.readObjectFromCache("openingAd_v2", AdBean.class);
                        if (openingAdFromCache == null) {
                            openingAdFromCache = openingAd;
                            IOUtil.saveObject2Cache(openingAd, "openingAd_v2");
                        }

                        // The comparison ignores letter case, so imageDay values that differ only
                        // in case count as the same ad.
                        if (openingAdFromCache.getImageDay().equalsIgnoreCase(openingAd.getImageDay())) {
                            mHandler.sendEmptyMessage(0);
                        } else {
                            IOUtil.saveObject2Cache(openingAd, "openingAd_v2");
                            mHandler.sendEmptyMessage(1);
                        }

                    } else {
                        IOUtil.deleteFile(Constants.DATA_PATH + "openingAd_v2");
                    }
                } else {
                    IOUtil.deleteFile(Constants.DATA_PATH + "openingAd_v2");
                }
            }

            @Override
            public void onFailureActive(int statusCode, String content, Throwable error) {
            }
        });
    }

    private void displayOpeningAd(boolean isShowLocal) {
        LogCat.i("openingAd=" + openingAd);
        if (openingAd != null && openingAd.show) {
            // Showing an ad lengthens the Timer to 40 ticks and makes ivBg_2 visible alongside the
            // ad image.
            isEnableDelayFinish = false;
            RUN_TIME = RUN_TIME_WITH_AD;
            scheduleStartMainActivity();
            mImageLoader.displayImage(openingAd.image, ivAd_2, hotImgOptions);
            ivBg_2.setVisibility(View.VISIBLE);
            ivAd_2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i("huadebug", "======click ad======");
                    // A blank href makes the click do nothing; otherwise the href becomes adurl
                    // and the Timer ends the screen within two ticks.
                    if (!StringUtils.isBlank(openingAd.href)) {
                        onAdClick(adurl = openingAd.href);
                    }
                }
            });

        } else {

            RUN_TIME = RUN_TIME_NO_AD;
            scheduleStartMainActivity();
        }
    }

    protected void scheduleStartMainActivity() {
        timer = new Timer();
        // Runs on the Timer's own thread, first at 0 ms and then every 100 ms. With RUN_TIME 40,
        // runTime first exceeds it on tick 41, at about 4000 ms.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                runTime++;
                if (runTime > RUN_TIME) {
                    // Cancels both the task and the Timer so no later tick calls startMainActivity
                    // again.
                    cancel();
                    timer.cancel();
                    startMainActivity();
                }
            }
        }, 0, 100);
    }

    /**
     * The synchronized keyword orders callers from the Timer thread and the main thread. Because
     * of the isFinishing check, any call made after finish() does nothing, so only the first
     * caller starts HomeActivity.
     */
    protected synchronized void startMainActivity() {
        if (!isFinishing()) {
            Intent intent = new Intent(Welcome.this, HomeActivity.class);
            LogCat.i("adurl=" + adurl);
            intent.putExtra("adurl", adurl);
            startActivity(intent);
            finish();
        }
    }

    protected void onAdClick(String url) {
        adurl = url;
        LogCat.i("click   adurl  =" + adurl);
        // With RUN_TIME at 1, the Timer fires as soon as runTime reaches 2, at most two ticks
        // away, and HomeActivity receives this URL.
        RUN_TIME = 1;
    }

    private void initBg(int res) {
        try {
            RelativeLayout.LayoutParams lpMiddle = (RelativeLayout.LayoutParams) ivBg_2.getLayoutParams();
            // Width is taken from wh[0], and height keeps a 720:220 ratio; for example, 1080 px
            // wide gives 1080*220/720 = 330 px.
            int[] wh = ScreenSizeHelper.getSize(this);
            lpMiddle.width = wh[0];
            lpMiddle.height = (int) (wh[0] * 220f / 720f);
            ivBg_2.setLayoutParams(lpMiddle);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations recompute the strip's size from the current screen values.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            initBg(R.drawable.welcome);

        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            initBg(R.drawable.welcome);
        }

    }

}
