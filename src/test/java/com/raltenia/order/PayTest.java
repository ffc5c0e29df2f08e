/*
 * Drives the app under Robolectric through shop flows that end in paying. A new account signs in,
 * two items go into the cart, and checkout opens an order page whose links start WeChat, Alipay or
 * CMB paying. PaidAlipay replaces PayTask.pay, so a test picks Alipay's result string through the
 * static status field, which setUp resets before each test. orderPage leaves the page's HTML and
 * its order number in fields that the pay tests then read. The CMB back-press test builds
 * CmbActivty directly with a preset WebView history instead of going through an order.
 */
package com.raltenia.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.raltenia.fragment.ShopTest;
import com.raltenia.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pay pages, WeChat, Alipay and CMB one-net pay, against the shop server and the pay stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PayTest.PaidAlipay.class, instrumentedPackages = "com.alipay.sdk.app")
public class PayTest {
    /** Test-only: lets a test set Alipay's answer (null: the stand-in's own unpaid answer). */
    @Implements(PayTask.class)
    public static class PaidAlipay {
        /**
         * Static because the app creates its own PayTask, so the test can only reach the answer
         * through shared state; it is set before the tap that pays and read on every pay call.
         */
        static String status;

        @Implementation
        protected String pay(String orderInfo) {
            // Builds the key={value} string the app parses, e.g. status "9000" gives
            // "resultStatus={9000};memo={};result={}", while null gives the 6001 answer that the
            // tests expect to end as a failure.
            return status == null ? "resultStatus={6001};memo={用户取消};result={}" : "resultStatus={" + status + "};memo={};result={}";
        }
    }

    static final String SHOP = "http://app.shop.example/";
    HomeActivity home;
    String html;
    int order;

    @Before
    public void setUp() {
        Drive.server();
        // The field is static, so without this reset a status set by one test would answer the
        // next test's first payment.
        PaidAlipay.status = null;
    }

    /** Signs a new account in (the app's web pages hold no cookie of it yet) and opens the home screen. */
    void signedIn() throws Exception {
        String user = ShopTest.newUser();
        // Drops any session cookie left by an earlier test, so the web pages only see the account
        // signed in on the next line.
        CookieManager.getInstance().removeAllCookies(null);
        ShopTest.signIn(user);
        home = Drive.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    /** As a shopper: two items put in the cart from their pages, 去结算 tapped on the cart tab; the loaded order page. */
    Activity orderPage() throws Exception {
        signedIn();
        // Runs for ids 1 and 2, opening product/1.html and product/2.html in a detail screen and
        // tapping each page's add-to-cart link.
        for (int id = 1; id <= 2; id++) {
            Activity item = Drive.start(new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
                    .putExtra(BaseFragmentActivity.EXTRA_FRAGMENT_TYPE, BaseFragmentActivity.TYPE_FRAGMENT_DETAIL).putExtra("url", SHOP + "product/" + id + ".html"));
            assertTrue(Drive.tapLink(web(item), link(Drive.loadPage(web(item)), SHOP + "shopping/Add/")));
            // The add tap opens a new screen, and that screen's page is loaded so the add request
            // completes before the next item.
            Drive.loadPage(web(Drive.start(Drive.nextStarted(1000))));
        }
        home.findViewById(R.id.rl_activity_main_shop).performClick();
        Drive.idle(500);
        WebView cart = ((PullToRefreshWebView) home.findViewById(R.id.pull_refresh_webview)).getRefreshableView();
        // The checkout link is on the api host rather than SHOP, so the prefix is spelled out
        // here.
        assertTrue(Drive.tapLink(cart, link(Drive.loadPage(cart), "http://api.shop.example/shopping/Checkout/")));
        Activity page = Drive.start(Drive.nextStarted(1000));
        html = Drive.loadPage(web(page));
        // The order number comes from the page title, e.g. "<title>订单42</title>" sets order to 42,
        // which later asserts build into the expected URLs.
        Matcher m = Pattern.compile("<title>订单(\\d+)</title>").matcher(html);
        assertTrue(m.find());
        order = Integer.parseInt(m.group(1));
        return page;
    }

    static WebView web(Activity a) {
        return a.findViewById(R.id.weview);
    }

    /** The href of the page's link that starts with prefix, as the browser hands it on. */
    static String link(String html, String prefix) {
        // Pattern.quote keeps the prefix's dots and slashes literal, and the capture runs to the
        // closing quote of the href; the assert message names the prefix that had no link.
        Matcher m = Pattern.compile("href=\"(" + Pattern.quote(prefix) + "[^\"]*)\"").matcher(html);
        assertTrue(prefix, m.find());
        // Undoes only these two HTML escapes, e.g. action:payViaWeChat:{&quot;a&quot;:1} becomes
        // action:payViaWeChat:{"a":1}, the form a tap hands to the app.
        return m.group(1).replace("&quot;", "\"").replace("&amp;", "&");
    }

    static String loaded(Activity a) {
        // The URL last passed to loadUrl on the activity's WebView, as recorded by the Robolectric
        // shadow, not the URL of the page now shown.
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    static View menu(HomeActivity home, String title) {
        RecyclerView menus = home.findViewById(R.id.ll_fragment_menu_content);
        // Only cells that are currently laid out are searched; if no title matches, an
        // AssertionError names the title.
        for (int i = 0; i < menus.getChildCount(); i++) {
            View cell = menus.getChildAt(i);
            if (((TextView) cell.findViewById(R.id.menuTitle)).getText().toString().equals(title)) return cell.findViewById(R.id.rootView);
        }
        throw new AssertionError(title);
    }

    @Test
    public void payPagesOpenFromTheMyTabAndFromPages() throws Exception {
        signedIn();
        home.findViewById(R.id.rl_activity_main_user).performClick();
        Drive.idle(2000);
        menu(home, "在线付款").performClick();
        Intent fill = Drive.nextStarted(1000);
        assertEquals(PayFragmentActivity.class.getName(), fill.getComponent().getClassName());
        assertEquals(SHOP + "Member/Payment/BalanceFill", fill.getStringExtra("url"));
        PayFragmentActivity pay = Drive.start(fill);
        // The app appends a channel_id query to the URL the menu passed, so only the start is
        // compared.
        assertTrue(loaded(pay).startsWith(SHOP + "Member/Payment/BalanceFill?channel_id="));
        assertTrue(Drive.loadPage(web(pay)).contains("action:payViaWeChat:"));
        assertEquals(View.VISIBLE, pay.findViewById(R.id.tv_fragment_detail_list).getVisibility());

        menu(home, "我的余额").performClick();
        Activity page = Drive.start(Drive.nextStarted(1000));
        assertTrue(Drive.tapLink(web(page), link(Drive.loadPage(web(page)), SHOP + "Member/Payment/BalanceFill")));
        Intent fromPage = Drive.nextStarted(1000);
        assertEquals(PayFragmentActivity.class.getName(), fromPage.getComponent().getClassName());
        // The extra defaults to true here, so the assert proves the page link set it to false
        // explicitly.
        assertFalse(fromPage.getBooleanExtra("app_navigationitem", true));
    }

    @Test
    public void weChatPayFromTheOrderPageAnswersUnpaidThroughWXPayEntryActivityAndLoadsBackurl() throws Exception {
        Activity page = orderPage();
        assertTrue(Drive.tapLink(web(page), link(html, "action:payViaWeChat:")));
        PayFragmentActivity pay = Drive.start(Drive.nextStarted(1000));
        // Starting the pay screen is enough for it to start WXPayEntryActivity with the answer,
        // which is then started to deliver it.
        Intent answer = Drive.nextStarted(1000);
        assertEquals("com.raltenia.order.wxapi.WXPayEntryActivity", answer.getComponent().getClassName());
        Drive.start(answer);
        Drive.idle(200);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        // The unpaid answer sends the pay screen to PayBack with this order and result=FAIL, on
        // Constants.URL_BASE rather than SHOP.
        assertTrue(loaded(pay).startsWith(Constants.URL_BASE + "Member/Payment/PayBack?order=" + order + "&result=FAIL&channel_id="));
        assertTrue(Drive.loadPage(web(pay)).contains("订单" + order + " 待付款"));
        // A second payment whose JSON carries a backurl; the failed answer then loads that path
        // under URL_BASE with result=FAIL prepended to the query.
        Drive.tapLink(web(pay), "action:payViaWeChat:{\"prepayid\":\"wx1\",\"backurl\":\"Member/Order/Index\"}");
        Drive.start(Drive.nextStarted(1000));
        Drive.idle(200);
        assertTrue(loaded(pay).startsWith(Constants.URL_BASE + "Member/Order/Index?result=FAIL&"));
    }

    @Test
    public void alipayAnswersUnpaidAndItsStatusesChooseTheResult() throws Exception {
        Activity page = orderPage();
        assertTrue(Drive.tapLink(web(page), link(html, "action:payViaAlipay:")));
        // No status is set yet, so PaidAlipay returns 6001 and the page goes to PayBack with
        // result=FAIL.
        Drive.idle(500);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertTrue(loaded(page).startsWith(Constants.URL_BASE + "Member/Payment/PayBack?order=" + order + "&result=FAIL&channel_id="));
        // URL-encoded so the quotes, ampersands and the plus in sign survive inside the JSON, e.g.
        // s+1 becomes s%2B1.
        String info = URLEncoder.encode("partner=\"1\"&out_trade_no=\"T1\"&sign=\"s+1\"&sign_type=\"RSA\"", "utf-8");
        // Each row is status, expected toast, expected result: 9000 ends as SUCCESS, while 8000
        // shows its own toast yet still reports FAIL.
        String[][] cases = {{"9000", "支付成功", "SUCCESS"}, {"8000", "支付结果确认中", "FAIL"}};
        for (String[] c : cases) {
            PaidAlipay.status = c[0];
            Drive.tapLink(web(page), "action:payViaAlipay:{\"orderstring\":\"" + info + "\",\"backurl\":\"Member/Order/Index/\"}");
            Drive.idle(500);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            // The backurl ends in a slash, so the expected URL has "Index/?result=".
            assertTrue(loaded(page).startsWith(Constants.URL_BASE + "Member/Order/Index/?result=" + c[2] + "&"));
        }
    }

    @Test
    public void cmbOneNetPayFromTheOrderPageShowsTheOrderAndItsDetailComesBack() throws Exception {
        Activity page = orderPage();
        String url = link(html, "http://app.shop.example/Pays/CmbOneNetPay/Pay");
        assertTrue(Drive.tapLink(web(page), url));
        Intent started = Drive.nextStarted(1000);
        CmbActivty cmb = Drive.start(started);
        WebView cmbWeb = cmb.findViewById(R.id.cmbPayWebview);
        // CmbActivty is expected to load exactly the URL that was tapped.
        assertEquals(url, shadowOf(cmbWeb).getLastLoadedUrl());
        String cmbPage = Drive.loadPage(cmbWeb);
        assertFalse(cmbWeb.getSettings().getBlockNetworkImage());
        assertTrue(cmbPage, cmbPage.contains("订单" + order + " ￥458.00 待付款"));
        // The keyboard link is handled without closing the screen.
        assertTrue(Drive.tapLink(cmbWeb, link(cmbPage, "http://cmbls/cmbKeyboard")));
        assertFalse(cmb.isFinishing());
        // The order-detail link finishes the screen with result code 999.
        assertTrue(Drive.tapLink(cmbWeb, link(cmbPage, "action:orderdetail:")));
        assertTrue(cmb.isFinishing());
        assertEquals(999, shadowOf(cmb).getResultCode());
        // The result is handed back by hand; the order page reacts by loading that order's detail
        // page.
        shadowOf(page).receiveResult(started, 999, shadowOf(cmb).getResultIntent());
        assertEquals(SHOP + "Member/Order/Detail?id=" + order, loaded(page));
        String detail = Drive.loadPage(web(page));
        assertTrue(detail, detail.contains("<title>订单" + order + "</title>") && detail.contains("待付款"));
    }

    /** CmbActivty on the first URL, its WebView having shown the pages in turn. */
    static CmbActivty cmb(String... pages) {
        CmbActivty cmb = Drive.start(new Intent(RuntimeEnvironment.getApplication(), CmbActivty.class).putExtra("url", pages[0]));
        for (String p : pages) shadowOf((WebView) cmb.findViewById(R.id.cmbPayWebview)).pushEntryToHistory(p);
        return cmb;
    }

    @Test
    public void cmbActivtyBackGoesByTheUrl() throws Exception {
        // Each row is the start URL and the expected index extra of the broadcast on back:
        // user_page sends 4, cart_page sends 3, and the other two URLs send none, shown as "".
        String[][] cases = {{SHOP + "Member/Order/Index/?app_back_action=user_page", "4"}, {SHOP + "shopping/Checkout/?app_back_action=cart_page", "3"},
                {"http://appok.shop.example/Member/Payment/BalanceFill", ""}, {SHOP + "Pays/CmbOneNetPay/Pay?order=1", ""}};
        for (String[] c : cases) {
            // Cleared for each case so sent.get(0) belongs to the case being checked.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            CmbActivty cmb = cmb(c[0]);
            cmb.onBackPressed();
            assertTrue(c[0], cmb.isFinishing());
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            assertEquals(c[0], c[1], sent.isEmpty() ? "" : String.valueOf(sent.get(0).getIntExtra("index", -1)));
        }
        // With two history entries, back steps the WebView back to the pay page instead of
        // finishing.
        CmbActivty cmb = cmb(SHOP + "Pays/CmbOneNetPay/Pay?order=1", SHOP + "Member/Order/Detail?id=1");
        cmb.onBackPressed();
        assertFalse(cmb.isFinishing());
        assertEquals(SHOP + "Pays/CmbOneNetPay/Pay?order=1", ((WebView) cmb.findViewById(R.id.cmbPayWebview)).getUrl());
    }
}
