/*
 * Tests the detail screens that show the shop's web pages, and what happens when their links are
 * tapped. open starts BaseFragmentActivity with the detail fragment type for a URL, checks that
 * channel_id is appended, and has Drive.loadPage serve the page. Tests then tap links through
 * Drive.tapLink and check the started intent, broadcasts, toasts and the WebView's last loaded
 * URL. Results from started screens are fed back with receiveResult. ShadowShare keeps the share
 * fields instead of opening a share screen, and Contacts answers contact queries with one contact
 * and two numbers.
 */
package com.raltenia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.raltenia.order.BaseFragmentActivity;
import com.raltenia.order.Drive;
import com.raltenia.order.PictureActivity;
import com.raltenia.order.R;
import com.raltenia.order.VoiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.sharesdk.onekeyshare.OnekeyShare;

/** Web pages and sharing: detail screens on the shop's pages, their action links and results. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPagesTest.ShadowShare.class)
public class WebPagesTest {
    private static final String SHOP = "http://app.shop.example/";

    /** Keeps what the app hands the share screen. */
    @Implements(OnekeyShare.class)
    public static class ShadowShare {
        /**
         * Static, so a test sets it to null before a tap when it needs to see that nothing was
         * shared.
         */
        static Map<String, Object> shown;
        @RealObject
        OnekeyShare real;

        @Implementation
        protected void show(Context context) {
            shown = ReflectionHelpers.getField(real, "fields");
        }
    }

    /** The phone's address book: one contact with two numbers. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Contact queries return a single row with the display name and _ID 7.
            if (uri.getPath().startsWith("/contacts/")) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID});
                c.addRow(new Object[]{"O'Neil", "7"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            // Phone queries return both numbers only when the selection ends with "= 7", and
            // return an empty cursor otherwise.
            if (selection.endsWith("= 7")) {
                c.addRow(new Object[]{"13800000001"});
                c.addRow(new Object[]{"13800000002"});
            }
            return c;
        }

        /**
         * Only query is needed. The other operations do nothing and return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private BaseFragmentActivity activity;
    private WebView view;

    /** Opens the url in a detail screen as onItemClick does, and plays the browser for it. */
    private String open(String url) throws Exception {
        Drive.server();
        activity = Drive.start(new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
                .putExtra(BaseFragmentActivity.EXTRA_FRAGMENT_TYPE, BaseFragmentActivity.TYPE_FRAGMENT_DETAIL).putExtra("url", url));
        view = activity.findViewById(R.id.weview);
        // Uses "&" when the URL already has a query and "?" otherwise. For example,
        // Search.html?q=... is expected to continue with &channel_id=.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(url + (url.contains("?") ? "&" : "?") + "channel_id="));
        String html = Drive.loadPage(view);
        // Lets the page-finished handling run before the test inspects the screen.
        Drive.idle(600);
        return html;
    }

    /** The page's link that starts with prefix, as the browser hands it over. */
    private static String link(String html, String prefix) {
        // Matches the first href whose value starts with the quoted prefix, up to the next double
        // quote.
        Matcher m = Pattern.compile("href=\"(" + Pattern.quote(prefix) + "[^\"]*)\"").matcher(html);
        assertTrue(prefix, m.find());
        // &amp; is undone last, so an escaped entity such as &amp;lt; becomes &lt; and not <.
        return m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** Signs in at the shop (its Alipay page) and keeps the account as the app's sign-in does. */
    private static String signIn() throws Exception {
        // Fetches the shop's sign-in page and takes its logined link, whose JSON carries the
        // URL-encoded username.
        String done = link(Drive.fetch(SHOP + "Passport/Alipay/Login?device=w7b"), "action:logined:");
        CookieManager.getInstance().removeAllCookies(null);
        Matcher m = Pattern.compile("\"username\":\"([^\"]+)\"").matcher(done);
        assertTrue(m.find());
        String user = URLDecoder.decode(m.group(1), "utf-8");
        // Stores the decoded username under auto_username, the key the app reads for the signed-in
        // user.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("auto_username", user).commit();
        return user;
    }

    private Intent tap(String url) {
        // The link must be handled by the app. The next started intent is waited for up to 300 ms
        // and may be null.
        assertTrue(url, Drive.tapLink(view, url));
        return Drive.nextStarted(300);
    }

    private String last() {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** What a tap on the url does: "in place", or the screen started with its extras, and the broadcasts sent. */
    private String opens(String url) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        int before = sent.size();
        // When the app does not handle the link, the WebView loads it itself, which is reported as
        // "in place".
        if (!Drive.tapLink(view, url)) {
            return "in place";
        }
        Intent i = Drive.nextStarted(100);
        // "-" means no screen was started. Component intents give the short class name, and other
        // intents give their action and data.
        String s = i == null ? "-" : i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction() + " " + i.getData();
        Bundle extras = i == null ? null : i.getExtras();
        if (extras != null) {
            // Keys are sorted through a TreeSet, so the string is the same from run to run.
            for (String k : new TreeSet<>(extras.keySet())) {
                s += " " + k + "=" + extras.get(k);
            }
        }
        sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only broadcasts sent after this tap are listed, each as " >action", followed by its
        // index extra if present. For example, showClassesPage gives ".HomeActivity >action.tabs
        // 1".
        for (Intent b : sent.subList(before, sent.size())) {
            s += " >" + b.getAction() + (b.hasExtra("index") ? " " + b.getIntExtra("index", -1) : "");
        }
        return s;
    }

    @Test
    public void signInFromAProductPageComesBackToThePage() throws Exception {
        String html = open(SHOP + "product/1.html");
        Intent login = tap(link(html, "action:login:"));
        // The login screen gets the page's own URL as callback_url.
        assertEquals("com.raltenia.order.LoginActivity", login.getComponent().getClassName());
        assertEquals(SHOP + "product/1.html", login.getStringExtra("callback_url"));
        String user = signIn();
        // A RESULT_CALL_BACK result carrying the callback makes the page load again with
        // channel_id and the signed-in username.
        shadowOf(activity).receiveResult(login, WebFragment.RESULT_CALL_BACK, new Intent().putExtra("callback_url", login.getStringExtra("callback_url")));
        assertTrue(last(), last().startsWith(SHOP + "product/1.html?channel_id="));
        // "&" on both sides checks that username sits between other query parameters, not at the
        // end.
        assertTrue(last().contains("&username=" + URLEncoder.encode(user, "utf-8") + "&"));
        assertTrue(Drive.loadPage(view).contains("加入购物车"));
    }

    @Test
    public void eachActionLinkOpensItsScreenOrDoesItsWork() throws Exception {
        open(SHOP + "help/");
        // Each row pairs a link with what opens reports for it. "-" marks links the app handles
        // without starting a screen.
        String[][] rows = {
                {"action:showHomePage", ".HomeActivity >action.tabs 0"},
                {"action:showClassesPage", ".HomeActivity >action.tabs 1"},
                {"action:showShoppingCartPage", ".HomeActivity >action.tabs 3"},
                {"action:showUserPage", ".HomeActivity >action.tabs 4"},
                {"action:showShake:daily", ".ShakeActivity token=daily"},
                {"action:takePicture", "-"},
                {"action:pickImage:{\"param\":\"avatar\"}", ".PictureActivity token=action:pickImage:{\"param\":\"avatar\"}"},
                {"action:soundRecord:greeting", ".RecordActivity token=greeting"},
                {"tel:4000000000", "android.intent.action.DIAL tel:4000000000"},
                {"action:shoppingCartChanged", "- >action.reload.count"},
                {"action:showSpeechView", ".VoiceActivity url=action:showSpeechView"},
                {"action:openPersonSelect", "android.intent.action.PICK content://com.android.contacts/contacts"},
                {"action:login", ".LoginActivity"},
                {"action:login:member/remind/", ".LoginActivity callback_url=" + SHOP + "member/remind/"},
                {"http://cmbls/cmbKeyboard?id=pwd&length=6", "-"},
                {SHOP + "product/2.html", ".BaseFragmentActivity extra_fragment_type=21345 url=" + SHOP + "product/2.html"},
                {"action:logined:{}", "-"},
                {"mailto:shop@shop.example", "-"},
        };
        for (String[] row : rows) {
            assertEquals(row[0], row[1], opens(row[0]));
        }
        // These links are handled in place, so their effect is checked on the screen or the
        // WebView instead.
        assertEquals("-", opens("action:showAlert:" + URLEncoder.encode("{\"type\":\"message\",\"message\":\"已收藏\"}", "utf-8")));
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
        // The percent-encoded city is decoded before it is shown.
        assertEquals("-", opens("action:setCity:%E5%8C%97%E4%BA%AC"));
        assertEquals("北京", ((TextView) activity.findViewById(R.id.tv_city_selected)).getText().toString());
        assertEquals("-", opens("web:reload"));
        assertEquals(1, shadowOf(view).getReloadInvocations());
        String detail = SHOP + "Member/Order/Detail?id=1";
        assertEquals("-", opens("action:orderdetail:" + URLEncoder.encode("{\"url\":\"" + detail + "\"}", "utf-8")));
        assertEquals(detail, last());
    }

    @Test
    public void firstMatchWinsAndShakeOrRecordNeedThreeParts() throws Exception {
        open(SHOP + "help/");
        // self links load in place (http) or are dropped (others) before any action prefix
        assertEquals("in place", opens(SHOP + "product/2.html?app_action=self"));
        assertEquals("in place", opens(SHOP + "product/2.html?MySelf=Yes"));
        assertEquals("-", opens("tel:4000000000?app_action=self"));
        // F rows come before the self check, W rows only after the common rows
        String cmb = SHOP + "Pays/CmbOneNetPay/Pay?order=1&app_action=self";
        assertEquals(".CmbActivty url=" + cmb, opens(cmb));
        assertEquals("android.intent.action.DIAL tel:4000000000", opens("tel:4000000000"));
        // Shake and record links need exactly three colon-separated parts, and login with more
        // than three parts does nothing either.
        for (String url : new String[]{"action:showShake", "action:showShake:a:b", "action:soundRecord", "action:soundRecord:a:b", "action:login:a:b"}) {
            assertEquals(url, "-", opens(url));
        }
    }

    @Test
    public void resultsOfTheScreensComeBackToThePage() throws Exception {
        String html = open(SHOP + "Search.html?q=" + URLEncoder.encode("玫瑰", "utf-8"));
        Intent voice = tap(link(html, "action:showSpeechView"));
        shadowOf(activity).receiveResult(voice, VoiceActivity.RESULT_CODE_VOICE, new Intent().putExtra("key", "百合"));
        // The voice result reaches the page as a JavaScript call with the word in quotes.
        assertEquals("javascript:setSpeechResult('百合');", last());
        // RESULT_REFRRESH only refreshes, even with a callback URL in its data
        Intent login = tap("action:login:member/remind/");
        shadowOf(activity).receiveResult(login, WebFragment.RESULT_REFRRESH, new Intent().putExtra("callback_url", login.getStringExtra("callback_url")));
        // Exactly one reload, and the callback URL is not loaded.
        assertEquals(1, shadowOf(view).getReloadInvocations());
        assertFalse(last(), last().startsWith(SHOP + "member/remind/"));
        Intent cmb = tap(SHOP + "Pays/CmbOneNetPay/Pay?order=1");
        String detail = SHOP + "Member/Order/Detail?id=1";
        // A result carrying a url extra loads that URL and clears the WebView's history.
        shadowOf(activity).receiveResult(cmb, 999, new Intent().putExtra("url", detail));
        assertEquals(detail, last());
        assertTrue(shadowOf(view).wasClearHistoryCalled());

        // The member page is opened after signing in.
        signIn();
        html = open(SHOP + "member/remind/");
        // Contact lookups from the pick result go to the Contacts provider defined above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Intent pick = tap(link(html, "action:openPersonSelect"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // The apostrophe in the contact's name is escaped with a backslash, and of the two numbers
        // the second one is passed.
        assertEquals("javascript:setPersonSelect('O\\'Neil','13800000002');", last());
        html = open(SHOP + "Member/AccountSetting/PersonInfoManage");
        Intent picture = tap(link(html, "action:pickImage:"));
        // The whole pickImage link, JSON included, goes to the picture screen as its token.
        assertEquals(link(html, "action:pickImage:"), picture.getStringExtra("token"));
        shadowOf(activity).receiveResult(picture, PictureActivity.RESULT_JS, new Intent().putExtra("js", "setPicture('http://img/a.png','avatar')"));
        // The js extra is wrapped as javascript: followed by the call and a semicolon, then loaded
        // into the page.
        assertEquals("javascript:setPicture('http://img/a.png','avatar');", last());
    }

    @Test
    public void failedLoadShowsTheNoNetworkPageWhoseReloadLinkReloads() throws Exception {
        open(SHOP + "product/1.html");
        View error = activity.findViewById(R.id.ll_error);
        WebView noNetwork = activity.findViewById(R.id.weview_no_network);
        assertEquals(View.GONE, error.getVisibility());
        // A host lookup error on the main page shows the error layout and loads the bundled
        // no-network page into the second WebView.
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", last());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("file:///android_asset/no_network2.html", shadowOf(noNetwork).getLastLoadedUrl());
        String page;
        try (InputStream in = activity.getAssets().open("no_network2.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The reload link is read from the bundled asset itself, so the test follows whatever link
        // that page carries.
        assertTrue(Drive.tapLink(noNetwork, link(page, "web:")));
        assertEquals(1, shadowOf(view).getReloadInvocations());
        Drive.loadPage(view);
        Drive.idle(600);
        // Once the main page loads again, the error layout is hidden.
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void pageShareAndSettingsShareReachTheShareScreen() throws Exception {
        String html = open(SHOP + "product/1.html");
        activity.findViewById(R.id.ll_fragment_detail_tab_share).performClick();
        // Tapping share first asks the page for its share info by running getShareInfoAZ.
        assertEquals("javascript:getShareInfoAZ();", last());
        // the page's getShareInfoAZ() answers with its share link
        assertTrue(Drive.tapLink(view, link(html, "action:share:")));
        assertEquals("红玫瑰11枝", ShadowShare.shown.get("title"));
        assertEquals("红玫瑰11枝 仅售￥199.00", ShadowShare.shown.get("text"));
        assertEquals(SHOP + "product/1.html", ShadowShare.shown.get("url"));
        assertTrue(((String) ShadowShare.shown.get("imageUrl")).startsWith("http"));
        // Cleared so the next check can see that no share was shown.
        ShadowShare.shown = null;
        assertTrue(Drive.tapLink(view, "action:share:" + URLEncoder.encode("{\"share_title\":\"\"}", "utf-8")));
        // A share link with an empty title does not open the share screen.
        assertNull(ShadowShare.shown);

        Activity settings = Drive.start(new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
                .putExtra(BaseFragmentActivity.EXTRA_FRAGMENT_TYPE, BaseFragmentActivity.TYPE_FRAGMENT_SETTING));
        // The settings screen's share button shares the app itself, with its own title and its
        // store link.
        settings.findViewById(R.id.iv_fragment_setting_share).performClick();
        assertEquals("优选商城移动客户端", ShadowShare.shown.get("title"));
        assertEquals("http://a.app.qq.com/o/simple.jsp?pkgname=com.raltenia.order", ShadowShare.shown.get("url"));
    }
}
