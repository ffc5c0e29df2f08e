/*
 * Tests the register screen opened from login and the forgotten-password page. setUp taps register
 * and keeps the login screen, the intent and the register screen in fields, so a test can hand
 * results back along the same chain. Phone registration requests a code, reads it with outbox, and
 * goes to a set-password screen. Mail registration types the captcha text fetched from the server.
 * For loads marked by act=..., a test checks the load went over https, then gives the server's
 * answer with LoginTest.answer. stopCountdowns runs after every test.
 */
package com.raltenia.order;

import static com.raltenia.order.LoginTest.answer;
import static com.raltenia.order.LoginTest.assertSignedIn;
import static com.raltenia.order.LoginTest.newPhone;
import static com.raltenia.order.LoginTest.outbox;
import static com.raltenia.order.LoginTest.tap;
import static com.raltenia.order.LoginTest.toast;
import static com.raltenia.order.LoginTest.type;
import static com.raltenia.order.LoginTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Forgotten password page, registration by phone (code, then password) and by mail (captcha). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Drive.Pages.class)
public class RegisterTest {
    LoginActivity la;
    Intent reg;
    Activity ra;

    @Before
    public void openRegister() {
        Drive.server();
        // Cleared so that find and the isEmpty check only see loads made by this test.
        Drive.Pages.LOADED.clear();
        la = LoginTest.login();
        tap(la, R.id.tv_activity_login_reg);
        reg = Drive.nextStarted(2000);
        ra = Drive.start(reg);
    }

    @After
    public void after() throws Exception {
        LoginTest.stopCountdowns();
    }

    /** The register screen finished with RESULT_SUCCESS, handed back to the login screen. */
    void assertRegistered(String login) {
        // Requires the register screen to have finished with RESULT_SUCCESS, then hands that code
        // to the login screen with no data; assertSignedIn then checks the login name, a phone
        // number or a mail address.
        assertTrue(ra.isFinishing());
        assertEquals(LoginActivity.RESULT_SUCCESS, shadowOf(ra).getResultCode());
        shadowOf(la).receiveResult(reg, LoginActivity.RESULT_SUCCESS, null);
        assertSignedIn(la, login);
    }

    @Test
    public void registerByPhoneThenSetPassword() throws Exception {
        String phone = newPhone();
        type(ra, R.id.et_fragment_register_phone_num, phone);
        // Switching to mail and back must show the phone field again before the code is requested.
        tap(ra, R.id.rl_activity_register_mail);
        tap(ra, R.id.rl_activity_register_phone);
        assertTrue(ra.findViewById(R.id.et_fragment_register_phone_num).isShown());
        tap(ra, R.id.tv_fragment_register_phone_yzm);
        // Waits up to 3000 ms for the code button to turn disabled, the sign that the request was
        // accepted.
        assertTrue(Drive.until(3000, () -> !ra.findViewById(R.id.tv_fragment_register_phone_yzm).isEnabled()));
        type(ra, R.id.et_fragment_register_phone_yzm, outbox(phone));
        tap(ra, R.id.tv_fragment_register_phone_next);
        Intent set = Drive.nextStarted(3000);
        // The phone number reaches the set-password screen in the extra "mm".
        assertEquals(phone, set.getStringExtra("mm"));
        Activity sa = Drive.start(set);
        // Five characters fall below the 6-20 range, so submit only shows the length toast.
        type(sa, R.id.et_fragment_setpass_phone_pass, "12345");
        tap(sa, R.id.tv_fragment_setpass_phone_submit);
        assertEquals("密码长度必须为6-20位", toast());
        type(sa, R.id.et_fragment_setpass_phone_pass, "secret1");
        tap(sa, R.id.tv_fragment_setpass_phone_submit);
        assertTrue(shadowOf(Drive.Pages.find("act=up_pass")).getLastLoadedUrl().startsWith("https://"));
        answer("act=up_pass");
        assertEquals("注册成功", toast());
        assertTrue(sa.isFinishing());
        // The set-password screen's result is passed to the register screen, which must then
        // finish with RESULT_SUCCESS.
        shadowOf(ra).receiveResult(set, shadowOf(sa).getResultCode(), null);
        assertRegistered(phone);
    }

    @Test
    public void phoneRegisterErrors() throws Exception {
        type(ra, R.id.et_fragment_register_phone_num, "13800000000");
        tap(ra, R.id.tv_fragment_register_phone_yzm);
        // This number counts as already registered, so the code request only shows that toast.
        assertTrue(Drive.until(3000, () -> "该手机号已注册".equals(toast())));
        String phone = newPhone();
        type(ra, R.id.et_fragment_register_phone_num, phone);
        tap(ra, R.id.tv_fragment_register_phone_yzm);
        assertTrue(Drive.until(3000, () -> !ra.findViewById(R.id.tv_fragment_register_phone_yzm).isEnabled()));
        String code = outbox(phone);
        // Types a code sure to differ from the sent one: 654321 when the real code is 123456,
        // otherwise 123456.
        type(ra, R.id.et_fragment_register_phone_yzm, code.equals("123456") ? "654321" : "123456");
        tap(ra, R.id.tv_fragment_register_phone_next);
        assertTrue(Drive.until(3000, () -> "验证码错误".equals(toast())));
        // Nothing may start within 300 ms after a wrong code.
        assertEquals(null, Drive.nextStarted(300));
    }

    @Test
    public void registerByMailWithTheCaptcha() throws Exception {
        tap(ra, R.id.rl_activity_register_mail);
        ImageView captcha = ra.findViewById(R.id.iv_yzm);
        // The captcha image loads asynchronously, so the test waits for its drawable before going
        // on.
        assertTrue(Drive.until(3000, () -> captcha.getDrawable() != null));
        // Built from a new phone number so each run registers an unused address.
        String mail = "m" + LoginTest.newPhone() + "@mail.example";
        type(ra, R.id.et_fragment_register_mail_mail, mail);
        type(ra, R.id.et_fragment_register_mail_pass, "secret1");
        type(ra, R.id.et_fragment_register_mail_yzm, Drive.fetch("http://app.shop.example/_outbox"));
        tap(ra, R.id.tv_fragment_register_mail_next);
        assertTrue(shadowOf(Drive.Pages.find("act=email_reg")).getLastLoadedUrl().startsWith("https://"));
        answer("act=email_reg");
        assertEquals("注册成功", toast());
        assertRegistered(mail);
    }

    @Test
    public void mailRegisterChecks() throws Exception {
        tap(ra, R.id.rl_activity_register_mail);
        View alert = ra.findViewById(R.id.tv_fragment_register_mail_alert);
        type(ra, R.id.et_fragment_register_mail_mail, "user@mail");
        type(ra, R.id.et_fragment_register_mail_pass, "secret1");
        type(ra, R.id.et_fragment_register_mail_yzm, "1234");
        // "user@mail" is rejected locally by showing the alert view.
        tap(ra, R.id.tv_fragment_register_mail_next);
        assertEquals(View.VISIBLE, alert.getVisibility());
        type(ra, R.id.et_fragment_register_mail_mail, "user@mail.example");
        type(ra, R.id.et_fragment_register_mail_pass, "123");
        tap(ra, R.id.tv_fragment_register_mail_next);
        assertEquals("密码长度必须为6-20位", toast());
        // Neither the mail check nor the short password sends anything to the server.
        assertTrue(Drive.Pages.LOADED.isEmpty());
        type(ra, R.id.et_fragment_register_mail_pass, "secret1");
        tap(ra, R.id.tv_fragment_register_mail_next);
        // With valid fields the server answers that the mail is taken; the screen stays open and
        // no user is stored.
        answer("act=email_reg");
        assertEquals("该邮箱已注册", toast());
        assertFalse(ra.isFinishing());
        assertEquals("", user());
    }

    @Test
    public void forgottenPasswordOpensItsPage() throws Exception {
        tap(la, R.id.tv_activity_login_forget);
        Intent forgot = Drive.nextStarted(2000);
        // The forgotten-password link opens a detail screen, and its page must contain 找回密码.
        assertEquals(BaseFragmentActivity.TYPE_FRAGMENT_DETAIL, forgot.getIntExtra(BaseFragmentActivity.EXTRA_FRAGMENT_TYPE, 0));
        Activity page = Drive.start(forgot);
        assertTrue(Drive.loadPage(page.findViewById(R.id.weview)).contains("找回密码"));
    }
}
