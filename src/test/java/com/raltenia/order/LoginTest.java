/*
 * Tests each sign-in route of LoginActivity, and the screens it starts, under Robolectric against
 * the local shop server. Each route is judged by its end state: the activity finishing with
 * WebFragment.RESULT_CALL_BACK, the callback URL it hands back, and the login kept under the
 * "auto_username" preference. A test types into fields, taps views and lets time pass with
 * Drive.idle. Server replies reach the app through hidden WebViews, so after a tap the test finds
 * the WebView by a fragment of its URL and plays the browser for it with answer. The helpers are
 * public static, and every Timer the screens leave running is cancelled after each test.
 */
package com.raltenia.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.raltenia.fragment.WebFragment;
import com.raltenia.widge.PhoneEditText;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Sign-in by password, mobile, SMS code, WeChat, QQ and Alipay, against the shop server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Drive.Pages.class)
public class LoginTest {
    @Before
    public void setUp() {
        Drive.server();
        // Pages.LOADED is static and outlives a test; without this clear, find could return a
        // WebView from an earlier test whose URL holds the same fragment.
        Drive.Pages.LOADED.clear();
    }

    /** Stops the 60 s countdowns the screens leave running, so that they do not tick into the next test. */
    @After
    public void after() throws Exception {
        stopCountdowns();
    }

    /**
     * Walks every resumed activity and, for a FragmentActivity, its support fragments, and cancels
     * each field that holds a java.util.Timer. Only fields declared by the object's own class are
     * read, not inherited ones, and instanceof skips fields holding null or other types.
     */
    public static void stopCountdowns() throws Exception {
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            List<Object> owners = new ArrayList<>(List.of(a));
            if (a instanceof FragmentActivity) owners.addAll(((FragmentActivity) a).getSupportFragmentManager().getFragments());
            for (Object o : owners) {
                for (Field f : o.getClass().getDeclaredFields()) {
                    f.setAccessible(true);
                    if (f.get(o) instanceof Timer) ((Timer) f.get(o)).cancel();
                }
            }
        }
    }

    /**
     * Sets the text directly, with no key events; the cast fails if the view is not a TextView.
     */
    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        // The 100 ms idle runs what the click posted to the main looper and gives worker threads
        // real time to answer, before the caller reads toasts or started activities.
        Drive.idle(100);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Returns an empty string when nobody is signed in, which the failure tests assert;
     * assertSignedIn expects the login name followed by "|".
     */
    public static String user() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("auto_username", "");
    }

    /** The last code the phone or mailbox got, read once the app shows that it was sent. */
    public static String outbox(String to) throws Exception {
        // The body of the server's _outbox reply is used as the code itself, so callers read it
        // only after the send button shows the code went out.
        return Drive.fetch("http://app.shop.example/_outbox?to=" + to);
    }

    public static String newPhone() {
        // Pads a random number below 10^8 to eight digits after 139, which gives 11 digits:
        // 0.00123 * 1e8 = 123000 becomes "00123000", so the result is 13900123000.
        return "139" + String.format("%08d", (long) (Math.random() * 1e8));
    }

    /** Plays the browser for the hidden WebView that loaded part. */
    public static void answer(String part) throws Exception {
        // find waits up to 5 s for the WebView, and loadPage fetches its URL and calls the
        // client's page-finished and local_obj hooks. The 200 ms idle lets the app act on the
        // reply.
        Drive.loadPage(Drive.Pages.find(part));
        Drive.idle(200);
    }

    static LoginActivity login() {
        // The fixed callback URL is the one assertSignedIn expects to be handed back.
        return Drive.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("callback_url", "http://app.shop.example/x"));
    }

    /** The login finished with RESULT_CALL_BACK and the callback URL of the page that asked, and the user is kept. */
    static void assertSignedIn(LoginActivity la, String login) {
        assertTrue(la.isFinishing());
        assertEquals(WebFragment.RESULT_CALL_BACK, shadowOf(la).getResultCode());
        assertEquals("http://app.shop.example/x", shadowOf(la).getResultIntent().getStringExtra("callback_url"));
        // The message argument prints the stored value when the prefix check fails.
        assertTrue(user(), user().startsWith(login + "|"));
    }

    @Test
    public void passwordLoginFromPageReturnsToThePage() throws Exception {
        // Opens a product page in a detail screen. Its login link starts LoginActivity, and after
        // sign-in the result goes back to the page, which must reload the same URL with a query
        // and no longer show the link.
        Activity page = Drive.start(new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
                .putExtra(BaseFragmentActivity.EXTRA_FRAGMENT_TYPE, BaseFragmentActivity.TYPE_FRAGMENT_DETAIL).putExtra("url", "http://app.shop.example/product/1.html"));
        WebView web = page.findViewById(R.id.weview);
        // Only the first action:login: href in the page is tapped.
        Matcher link = Pattern.compile("href=\"(action:login:[^\"]+)\"").matcher(Drive.loadPage(web));
        assertTrue(link.find());
        Drive.tapLink(web, link.group(1));
        Intent asked = Drive.nextStarted(2000);
        assertEquals("http://app.shop.example/product/1.html", asked.getStringExtra("callback_url"));
        LoginActivity la = Drive.start(asked);
        type(la, R.id.et_activity_login_name, "user@mail.example");
        type(la, R.id.et_activity_login_pass, "123456");
        tap(la, R.id.tv_activity_login_login);
        // The login request must go over https; this is checked before the reply is played.
        assertTrue(shadowOf(Drive.Pages.find("act=login")).getLastLoadedUrl().startsWith("https://"));
        answer("act=login");
        assertTrue(la.isFinishing());
        assertEquals(WebFragment.RESULT_CALL_BACK, shadowOf(la).getResultCode());
        // The account signed into by e-mail is kept under its mobile number, not the name typed.
        assertTrue(user().startsWith("13800000000|"));
        assertEquals("小花", PreferenceManager.getDefaultSharedPreferences(la).getString("auto_showname", ""));
        // receiveResult passes LoginActivity's result to the page under the intent the page
        // started, as the framework would on return.
        shadowOf(page).receiveResult(asked, WebFragment.RESULT_CALL_BACK, shadowOf(la).getResultIntent());
        Drive.idle(200);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("http://app.shop.example/product/1.html?"));
        assertFalse(Drive.loadPage(web).contains("action:login:"));
    }

    @Test
    public void passwordRulesAndWrongPassword() throws Exception {
        // The first two taps fail local checks (an empty name, then a 5-character password against
        // the 6-20 rule). The empty LOADED list shows nothing reached the server. Only the third
        // tap is sent, and it gets the wrong-password toast.
        LoginActivity la = login();
        type(la, R.id.et_activity_login_pass, "123456");
        tap(la, R.id.tv_activity_login_login);
        assertEquals("帐户名不能为空", toast());
        type(la, R.id.et_activity_login_name, "user@mail.example");
        type(la, R.id.et_activity_login_pass, "12345");
        tap(la, R.id.tv_activity_login_login);
        assertEquals("密码长度必须为6-20位", toast());
        assertTrue(Drive.Pages.LOADED.isEmpty());
        type(la, R.id.et_activity_login_pass, "654321");
        tap(la, R.id.tv_activity_login_login);
        answer("act=login");
        assertEquals("用户名或密码错误", toast());
        assertFalse(la.isFinishing());
        assertEquals("", user());
    }

    @Test
    public void mobileLoginChecksThePhoneFirst() throws Exception {
        LoginActivity la = login();
        // 13800000000 with 123456 signs in directly, with no verification screen.
        type(la, R.id.et_activity_login_name, "13800000000");
        type(la, R.id.et_activity_login_pass, "123456");
        tap(la, R.id.tv_activity_login_login);
        answer("act=login");
        assertSignedIn(la, "13800000000");
    }

    @Test
    public void mobileLoginOfUnverifiedPhoneAsksForVerification() throws Exception {
        LoginActivity la = login();
        type(la, R.id.et_activity_login_name, "13900000000");
        type(la, R.id.et_activity_login_pass, "123456");
        tap(la, R.id.tv_activity_login_login);
        // 13900000000 is treated as unverified, so the login tap opens the TYPE_VALID_PHONE screen
        // instead of signing in.
        Intent verify = Drive.nextStarted(3000);
        assertEquals(BaseFragmentActivity.TYPE_VALID_PHONE, verify.getIntExtra(BaseFragmentActivity.EXTRA_FRAGMENT_TYPE, 0));
        Activity yz = Drive.start(verify);
        tap(yz, R.id.tv_fragment_register_phone_yzm);
        // The send button turns disabled once the code is sent, so the outbox is read only after
        // that.
        assertTrue(Drive.until(3000, () -> !yz.findViewById(R.id.tv_fragment_register_phone_yzm).isEnabled()));
        String code = outbox("13900000000");
        // The wrong code is chosen to differ from the real one: 111111 if the code is 000000,
        // otherwise 000000.
        type(yz, R.id.et_fragment_register_phone_yzm, "000000".equals(code) ? "111111" : "000000");
        tap(yz, R.id.tv_fragment_register_phone_next);
        assertTrue(Drive.until(3000, () -> "验证码错误".equals(toast())));
        type(yz, R.id.et_fragment_register_phone_yzm, code);
        tap(yz, R.id.tv_fragment_register_phone_next);
        assertTrue(Drive.until(3000, yz::isFinishing));
        assertEquals("验证成功", toast());
        // Once the phone is verified, the same login tap signs in.
        tap(la, R.id.tv_activity_login_login);
        answer("act=login");
        assertSignedIn(la, "13900000000");

        // the number typed over the given one gets and sends the code; an IME may replace the last digit
        String p = newPhone(), api = "http://app.shop.example/api/reg/?mobile=" + p;
        // Sets up a fresh random number through the register API with act get_code, then up_code
        // with the code from its outbox, then up_pass, before the screen is used.
        Drive.fetch(api + "&act=get_code");
        Drive.fetch(api + "&act=up_code&yzm=" + outbox(p));
        Drive.fetch(api + "&act=up_pass&pass=123456");
        // A second screen from the same verify intent, so it starts with the number that the login
        // passed.
        Activity other = Drive.start(verify);
        PhoneEditText num = other.findViewById(R.id.et_fragment_register_phone_num);
        // setSelection(13) needs the field's text to be 13 characters, so the 11 digits carry two
        // separators and index 12 is the last digit. The replace swaps the 0 for the real digit,
        // as an IME would, and getPhoneNum must still give p.
        num.setText(p.substring(0, 10) + "0");
        num.setSelection(13);
        num.getText().replace(12, 13, p.substring(10));
        assertEquals(p, num.getPhoneNum());
        tap(other, R.id.tv_fragment_register_phone_yzm);
        assertTrue(Drive.until(3000, () -> !other.findViewById(R.id.tv_fragment_register_phone_yzm).isEnabled()));
        type(other, R.id.et_fragment_register_phone_yzm, outbox(p));
        tap(other, R.id.tv_fragment_register_phone_next);
        assertTrue(Drive.until(3000, other::isFinishing));
    }

    @Test
    public void smsLoginSignsInWithTheTextedCode() throws Exception {
        LoginActivity la = login();
        tap(la, R.id.rl_activity_register_phone);
        assertEquals(View.VISIBLE, la.findViewById(R.id.ll_smsloginset).getVisibility());
        type(la, R.id.et_fragment_register_phone_num, "13800000000");
        tap(la, R.id.tv_fragment_register_phone_yzm);
        TextView send = la.findViewById(R.id.tv_fragment_register_phone_yzm);
        assertTrue(Drive.until(3000, () -> !send.isEnabled()));
        String code = outbox("13800000000");
        // Idling 2.1 s more lets the 60 s countdown tick twice, so the label shows
        // activity_activate_send_intervel with 58.
        Drive.idle(2100);
        assertEquals(la.getString(R.string.activity_activate_send_intervel, 58), send.getText().toString());
        type(la, R.id.et_fragment_register_phone_yzm, code);
        tap(la, R.id.tv_fragment_register_phone_next);
        // The result of until is not checked here because assertSignedIn checks isFinishing
        // itself.
        Drive.until(3000, la::isFinishing);
        assertSignedIn(la, "13800000000");
    }

    @Test
    public void smsLoginErrors() throws Exception {
        LoginActivity la = login();
        tap(la, R.id.rl_activity_register_phone);
        // Seven digits fail the local 11-digit check. 13711111111 reaches the server, which
        // answers that it is not registered, and the send button stays enabled. A registered
        // number with code "1" gets the wrong-code toast.
        type(la, R.id.et_fragment_register_phone_num, "1380000");
        tap(la, R.id.tv_fragment_register_phone_yzm);
        assertEquals("手机号必须为11位", toast());
        type(la, R.id.et_fragment_register_phone_num, "13711111111");
        tap(la, R.id.tv_fragment_register_phone_yzm);
        assertTrue(Drive.until(3000, () -> "该手机号未注册".equals(toast())));
        assertTrue(la.findViewById(R.id.tv_fragment_register_phone_yzm).isEnabled());
        type(la, R.id.et_fragment_register_phone_num, "13800000000");
        type(la, R.id.et_fragment_register_phone_yzm, "1");
        tap(la, R.id.tv_fragment_register_phone_next);
        assertTrue(Drive.until(3000, () -> "验证码错误".equals(toast())));
        assertFalse(la.isFinishing());
        assertEquals("", user());
    }

    @Test
    public void weChatLoginGoesThroughTheEntryScreen() throws Exception {
        LoginActivity la = login();
        tap(la, R.id.ll_activity_login_wx);
        // The WeChat tap starts WXEntryActivity, which loads a page with type=weixin. The part of
        // the kept user before "|" is then the login that assertSignedIn checks.
        Intent entry = Drive.nextStarted(2000);
        assertEquals("com.raltenia.order.wxapi.WXEntryActivity", entry.getComponent().getClassName());
        Drive.start(entry);
        answer("type=weixin");
        assertTrue(user().startsWith("weixin_o"));
        assertSignedIn(la, user().substring(0, user().indexOf('|')));
    }

    @Test
    public void qqLoginSignsInThroughOtherLogin() throws Exception {
        LoginActivity la = login();
        tap(la, R.id.ll_activity_login_qq);
        // No screen is started: the QQ tap loads the type=qq page itself. The expected login is
        // qq_ plus the openid kept in the "tauth_stub" preferences under openid_ and APP_ID_QQ.
        answer("type=qq");
        assertSignedIn(la, "qq_" + la.getSharedPreferences("tauth_stub", Context.MODE_PRIVATE).getString("openid_" + LoginActivity.APP_ID_QQ, ""));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(la).getString("auto_showname", "").startsWith("QQ用户"));
    }

    @Test
    public void alipayLoginComesBackThroughItsPage() throws Exception {
        LoginActivity la = login();
        tap(la, R.id.ll_activity_login_ali);
        // The Alipay tap starts a page screen. Its action:logined: link carries HTML-escaped
        // quotes, which are unescaped before the tap. The tap loads the cart page, and loading
        // that page finishes the screen. Its result, passed back to LoginActivity, signs the user
        // in.
        Intent ali = Drive.nextStarted(2000);
        Activity page = Drive.start(ali);
        WebView web = page.findViewById(R.id.weview);
        Matcher done = Pattern.compile("href=\"(action:logined:[^\"]+)\"").matcher(Drive.loadPage(web));
        assertTrue(done.find());
        Drive.tapLink(web, done.group(1).replace("&quot;", "\""));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://app.shop.example/shopping/ShowCart/?"));
        Drive.loadPage(web);
        assertTrue(page.isFinishing());
        shadowOf(la).receiveResult(ali, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertTrue(user().startsWith("alipay_2088"));
        assertSignedIn(la, user().substring(0, user().indexOf('|')));
    }
}
