/*
 * Checks that each WeChat entry activity turns the answer to a request into one local broadcast of
 * LoginActivity.ACTION_LOGIN_OTHERS. The answer helper listens for that action on
 * LocalBroadcastManager and sends the request through the WeChat API made for the app's id. It
 * then builds the activity that sendReq started and drains the main looper. It returns the only
 * intent caught, so each test checks just the extras its flow puts in.
 */
package com.raltenia.order.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.raltenia.order.LoginActivity;
import com.raltenia.utils.Constants;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** WeChat's answer, delivered to the entry screen, becomes the broadcast the app waits for. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivitiesTest {

    /** Sends the request through WeChat's stand-in and runs the entry screen it opens. */
    private Intent answer(BaseReq req, Class<? extends Activity> entry) {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter(LoginActivity.ACTION_LOGIN_OTHERS));
        WXAPIFactory.createWXAPI(app, LoginActivity.APP_ID_WECHAT, false).sendReq(req);
        // The request is expected to start the entry activity from the application, so the intent
        // to build is read from the application's record of started activities.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(entry.getName(), started.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(entry, started).create().get();
        // The entry activity handles the answer inside onCreate and finishes at once, without
        // waiting for the user.
        assertTrue(activity.isFinishing());
        // LocalBroadcastManager delivers on the main looper, so the receiver sees nothing until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent.size());
        // The answer must travel only as a local broadcast, never through the application's global
        // sendBroadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        return sent.get(0);
    }

    @Test
    public void signInAnswerHandsTheCodeToLoginActivity() {
        SendAuth.Req req = new SendAuth.Req();
        req.state = "s1";
        Intent intent = answer(req, WXEntryActivity.class);
        assertEquals(LoginActivity.TYPE_LOGIN_WEIXIN, intent.getIntExtra(Constants.EXTRA_KEY_LOGIN_TYPE, 0));
        // The code's value is not fixed here; a sign-in answer only has to carry one.
        assertNotNull(intent.getStringExtra(Constants.EXTRA_KEY_LOGIN_WEXIN_CODE));
    }

    @Test
    public void payAnswerHandsTheErrorCodeToPayFragmentActivity() {
        Intent intent = answer(new PayReq(), WXPayEntryActivity.class);
        assertEquals(LoginActivity.TYPE_PAY_WEIXIN, intent.getIntExtra(Constants.EXTRA_KEY_LOGIN_TYPE, 0));
        // The pay answer arrives as user-cancelled, so the broadcast carries
        // BaseResp.ERR_USER_CANCEL rather than the default 0.
        assertEquals(BaseResp.ERR_USER_CANCEL,
                intent.getIntExtra(Constants.EXTRA_KEY_LOGIN_WEXIN_ERROR_CODE, 0));
    }
}
