/*
 * Robolectric end-to-end tests of the app shell against the responses of Drive's server, with
 * Drive.Pages applied as a shadow. They cover the launch ad on the splash and its cache, the main
 * screen's tabs, cart badge, shortcut broadcast and back handling, the Home tab's index and
 * recommend list, its reload overlay, and deep links through the comhuaorder scheme. Each test
 * starts with Drive.server() and an empty Drive.Pages.LOADED. The static helpers start screens
 * through Drive, read the ad cache and drain started intents, so that a check with
 * Drive.nextStarted sees only what the step under test launched.
 */
package com.raltenia.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.raltenia.bean.AdBean;
import com.raltenia.bean.HomeBean;
import com.raltenia.fragment.ClassFrament;
import com.raltenia.fragment.FindFragment;
import com.raltenia.fragment.HomeFragment;
import com.raltenia.fragment.NewUserFragment2;
import com.raltenia.fragment.ShoppingFragment;
import com.raltenia.utils.Constants;
import com.raltenia.utils.IOUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The shell: splash with the launch ad, the main screen, the Home tab, deep links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Drive.Pages.class)
public class ShellTest {
    /**
     * The link of the ad the server serves. It comes back as the adurl extra, as the detail page's
     * url and as the cached ad's href.
     */
    static final String FLOWERS = "http://app.shop.example/list/flower/";

    @Before
    public void setUp() {
        Drive.server();
        Drive.Pages.LOADED.clear();
    }

    static Intent to(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    static Intent launcher() {
        // The launcher intent of the app's package, so the splash is entered as it would be from
        // the home screen; Drive.start returns it as a Welcome.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.raltenia.order");
    }

    /** Starts the splash and waits for the ad to show. */
    static Welcome splashWithAd() {
        Welcome w = Drive.start(launcher());
        // The skip label turning visible is taken as the ad having shown, and the test fails if
        // that takes longer than 3000 ms.
        assertTrue(Drive.until(3000, () -> w.findViewById(R.id.tv_ad_skip_set).getVisibility() == View.VISIBLE));
        return w;
    }

    static AdBean cachedAd() {
        // The launch ad is cached under the key openingAd_v2, which the ad tests also write to set
        // up an older ad.
        return IOUtil.readObjectFromCache("openingAd_v2", AdBean.class);
    }

    static void back(Activity a) {
        // Only ACTION_DOWN of BACK is sent. The 50 ms of idling lets anything it posts run before
        // the caller checks.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Drive.idle(50);
    }

    static void drainStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    @Test
    public void splashShowsTheAdAndATapOpensItsPageOnTheMainScreen() {
        Welcome w = splashWithAd();
        // A tap on the ad image leaves the splash for the main screen with the ad's link in adurl,
        // and the served ad has been cached.
        w.findViewById(R.id.iv_ad_2).performClick();
        Intent home = Drive.nextStarted(1000);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(FLOWERS, home.getStringExtra("adurl"));
        assertEquals("20250101", cachedAd().getImageDay());
        // Starting the main screen with that intent makes it open the link in a
        // BaseFragmentActivity detail page.
        Drive.start(home);
        Intent page = Drive.nextStarted(1000);
        assertEquals(BaseFragmentActivity.TYPE_FRAGMENT_DETAIL, page.getIntExtra(BaseFragmentActivity.EXTRA_FRAGMENT_TYPE, 0));
        assertEquals(FLOWERS, page.getStringExtra("url"));
    }

    @Test
    public void adCacheFollowsTheImageDaySkipClearsTheLinkAndTheCountdownEnds() {
        AdBean old = new AdBean();
        old.image = "http://app.shop.example/img/ad/20240101-1.png";
        old.href = "http://app.shop.example/old/";
        old.show = true;
        // An ad with an older image day, 20240101, and another link is cached before the splash
        // runs.
        IOUtil.saveObject2Cache(old, "openingAd_v2");
        splashWithAd().findViewById(R.id.tv_ad_skip).performClick();
        // Skip opens the main screen with an empty adurl rather than the ad's link.
        assertEquals("", Drive.nextStarted(1000).getStringExtra("adurl"));
        // The cached ad with the older image day was replaced by the served one, so its href is
        // now FLOWERS.
        assertEquals(FLOWERS, cachedAd().href);

        // With the same image day as the served ad, the cached copy is kept and its old href
        // survives the splash.
        old.image = "http://app.shop.example/img/ad/20250101-9.png";
        IOUtil.saveObject2Cache(old, "openingAd_v2");
        long created = SystemClock.uptimeMillis();
        Welcome w = splashWithAd();
        assertEquals(old.href, cachedAd().href);
        // the countdown ends 3 s after the splash starts, however long the ad took to come
        Drive.idle(created + 2400 - SystemClock.uptimeMillis());
        // The idle reaches 2400 ms after creation however late the ad appeared. If the ad took 500
        // ms, it idles 1900 ms more, and the splash must still be open.
        assertFalse(w.isFinishing());
        // The main screen must start within the next 1200 ms, by 3600 ms, which brackets the 3 s
        // end. An ended countdown passes no adurl at all, so the extra is null rather than empty.
        Intent home = Drive.nextStarted(1200);
        assertTrue(w.isFinishing());
        assertEquals(null, home.getStringExtra("adurl"));
    }

    @Test
    public void mainScreenTabsCartBadgeTabBroadcastShortcutAndTwoBacks() throws Exception {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, to(HomeActivity.class)).setup();
        HomeActivity home = c.get();
        // The two arrays pair by index: tabs[i] is the view tapped and shown[i] the fragment class
        // it must bring up, walked from the user tab back to Home.
        int[] tabs = {R.id.rl_activity_main_home, R.id.rl_activity_main_class, R.id.rl_activity_main_found,
                R.id.rl_activity_main_shop, R.id.rl_activity_main_user};
        Class<?>[] shown = {HomeFragment.class, ClassFrament.class, FindFragment.class, ShoppingFragment.class, NewUserFragment2.class};
        for (int i = 4; i >= 0; i--) {
            home.findViewById(tabs[i]).performClick();
            Drive.idle(100);
            assertEquals(shown[i], home.mFragment.getClass());
            assertTrue(home.findViewById(tabs[i]).isSelected());
        }

        TextView badge = home.findViewById(R.id.tv_activity_main_shop_new);
        // After the cart request is answered with no one signed in, the badge stays invisible.
        LoginTest.answer("api/user_cart");
        assertEquals(View.INVISIBLE, badge.getVisibility());
        signInWithOneInCart();
        // LOADED is emptied again, as in setUp, before the resume sends the cart request anew.
        Drive.Pages.LOADED.clear();
        c.pause().resume();
        LoginTest.answer("api/user_cart");
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge shows the count of the one product put in the cart by signInWithOneInCart.
        assertEquals("1", badge.getText().toString());

        // Older starts are drained so that the check after the link tap sees the main screen it
        // starts.
        drainStarted();
        Activity page = Drive.start(to(BaseFragmentActivity.class).putExtra(BaseFragmentActivity.EXTRA_FRAGMENT_TYPE, BaseFragmentActivity.TYPE_FRAGMENT_DETAIL)
                .putExtra("url", "http://app.shop.example/product/1.html"));
        // The showShoppingCartPage action in the product page starts HomeActivity, and the home
        // already running switches to the shopping tab.
        Drive.tapLink(page.findViewById(R.id.weview), "action:showShoppingCartPage");
        assertEquals(HomeActivity.class.getName(), Drive.nextStarted(1000).getComponent().getClassName());
        Drive.idle(100);
        assertEquals(ShoppingFragment.class, home.mFragment.getClass());

        // Exactly one install-shortcut broadcast has been sent by this point of the test.
        long shortcuts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
        assertEquals(1, shortcuts);

        back(home);
        // Idling 1100 ms lets the first press lapse, so the next one counts as a first press
        // again. Only a third press, right after it, closes the screen.
        Drive.idle(1100);
        back(home);
        assertFalse(home.isFinishing());
        back(home);
        assertTrue(home.isFinishing());
    }

    /** A new user registered by phone through the shop's API, signed in, with one product in the cart. */
    static void signInWithOneInCart() throws Exception {
        // The phone number is registered in three calls to the reg API: ask for a code, send the
        // code found in LoginTest.outbox, then set the password, whose JSON answer names the user.
        String phone = LoginTest.newPhone(), api = "http://app.shop.example/api/reg/?mobile=" + phone;
        Drive.fetch(api + "&act=get_code");
        Drive.fetch(api + "&act=up_code&yzm=" + LoginTest.outbox(phone));
        String user = JsonParser.parseString(Drive.fetch(api + "&act=up_pass&pass=123456")).getAsJsonObject().get("username").getAsString();
        Drive.fetch("http://app.shop.example/shopping/Add/?id=1");
        // commit writes at once, so the username is stored before the caller resumes the main
        // screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("auto_username", user).commit();
    }

    @Test
    public void homeTabShowsTheIndexAndATapOpensTheItem() throws Exception {
        // Deleting the cached HomeBean makes the Home tab fetch the index and cache it anew, so
        // the cache read next holds what is shown.
        IOUtil.deleteFile(Constants.DATA_PATH + "HomeBean");
        HomeActivity home = Drive.start(to(HomeActivity.class));
        TextView cls = home.findViewById(R.id.tv_fragment_home_class_0);
        assertTrue(Drive.until(5000, () -> cls.getText().length() > 0));
        HomeBean cached = (HomeBean) IOUtil.readObjectFromCache("HomeBean");
        assertEquals(cached.classes.get(0).name, cls.getText().toString());
        // The banner adapter counts 40 pages per image, so 5 images give 200.
        assertEquals(cached.images.size() * 40, ((ViewPager) home.findViewById(R.id.vp_fragment_home_images)).getAdapter().getCount());
        drainStarted();
        home.findViewById(R.id.ll_fragment_home_class_0).performClick();
        assertEquals(cached.classes.get(0).href, Drive.nextStarted(1000).getStringExtra("url"));

        View main = home.findViewById(R.id.pull_refresh_list), recommend = home.findViewById(R.id.pull_refresh_list_recommand);
        pullUp(main);
        assertEquals(View.GONE, main.getVisibility());
        assertEquals(View.VISIBLE, recommend.getVisibility());
        // The recommend list holds half the items rounded up, plus 2: 7 recommended items give 4 +
        // 2 = 6 entries.
        assertEquals((cached.recommend.size() + 1) / 2 + 2, ((PullToRefreshListView) recommend).getRefreshableView().getCount());

        // a reload of a stale cache that ends while the recommend list shows brings the main list back
        cached.lastUpdateTime = 0;
        // A lastUpdateTime of 0 makes the saved cache stale, so the next Home tab reloads it.
        IOUtil.saveObject2Cache(cached, "HomeBean");
        AsyncHttpClient client = Drive.httpClient();
        // The held executor's only thread is taken by a task blocked on the latch, so the request
        // the client submits waits until the latch opens.
        ExecutorService pool = client.getThreadPool(), held = Executors.newSingleThreadExecutor();
        CountDownLatch answer = new CountDownLatch(1);
        held.submit(() -> {
            answer.await();
            return null;
        });
        client.setThreadPool(held);
        try {
            HomeActivity again = Drive.start(to(HomeActivity.class));
            Drive.idle(200);
            View main2 = again.findViewById(R.id.pull_refresh_list), recommend2 = again.findViewById(R.id.pull_refresh_list_recommand);
            pullUp(main2);
            assertEquals(View.VISIBLE, recommend2.getVisibility());
            // Opening the latch lets the reload run. Once it ends, the recommend list goes away
            // and the main list shows again.
            answer.countDown();
            assertTrue(Drive.until(5000, () -> recommend2.getVisibility() == View.GONE));
            assertEquals(View.VISIBLE, main2.getVisibility());
        } finally {
            // It is counted down again in case an assertion failed first, so the worker never
            // stays blocked; a latch already at zero ignores it. The client's own pool is then put
            // back for later fetches.
            answer.countDown();
            client.setThreadPool(pool);
        }
    }

    /** Scrolls the home list to its end and drags it up past the end. */
    private static void pullUp(View main) {
        ListView hots = ((PullToRefreshListView) main).getRefreshableView();
        // Scrolls the inner list 200 px at a time, at most 50 times, until it cannot scroll
        // further down.
        for (int i = 0; i < 50 && hots.canScrollVertically(1); i++) {
            hots.scrollListBy(200);
        }
        long t = SystemClock.uptimeMillis();
        // One touch stream with a fixed time: DOWN at y 400, then 19 MOVEs 25 px apart up to -75,
        // and UP at -100, a drag of 500 px upward past the list's end.
        for (int y = 400, action = MotionEvent.ACTION_DOWN; y > -100; y -= 25, action = MotionEvent.ACTION_MOVE) {
            main.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, y, 0));
        }
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, -100, 0));
        // The idling lets what the drag posts run before the caller's checks.
        Drive.idle(200);
    }

    @Test
    public void homeWithNoCacheShowsTheReloadOverlayWhenTheFetchFails() throws Exception {
        IOUtil.deleteFile(Constants.DATA_PATH + "HomeBean");
        AsyncHttpClient client = Drive.httpClient();
        // The proxy host ends in .invalid, a name reserved never to resolve, so requests fail.
        // Zero retries with no pause between them make the failure quick.
        client.setProxy("down.invalid", 9);
        client.setMaxRetriesAndTimeout(0, 0);
        HomeActivity home;
        try {
            home = Drive.start(to(HomeActivity.class));
            View failed = home.findViewById(R.id.ll_loading_falure);
            assertTrue(Drive.until(5000, () -> failed.getVisibility() == View.VISIBLE));
            assertEquals(home.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
        } finally {
            // The proxy parameter is removed and the retry defaults are restored even if an
            // assertion fails, so later requests reach the server again.
            client.getHttpClient().getParams().removeParameter("http.route.default-proxy");
            client.setMaxRetriesAndTimeout(AsyncHttpClient.DEFAULT_MAX_RETRIES, AsyncHttpClient.DEFAULT_RETRY_SLEEP_TIME_MILLIS);
        }
        // With the route restored, a tap on the overlay fetches again, and the loading view ends
        // up gone.
        home.findViewById(R.id.ll_loading_falure).performClick();
        assertTrue(Drive.until(5000, () -> home.findViewById(R.id.ll_loading).getVisibility() == View.GONE));
    }

    @Test
    public void deepLinkOpensThePageAndBackGoesHome() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("comhuaorder://app.shop.example/product/2.html"));
        // The scheme link is resolved through the package manager to the activity that declares
        // it, then sent there explicitly.
        link.setClassName(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Drive.start(link);
        Intent open = Drive.nextStarted(1000);
        assertEquals(BaseFragmentActivity.TYPE_FRAGMENT_DETAIL, open.getIntExtra(BaseFragmentActivity.EXTRA_FRAGMENT_TYPE, 0));
        Activity page = Drive.start(open);
        WebView web = page.findViewById(R.id.weview);
        // The page loads the link's http form with a query string added.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://app.shop.example/product/2.html?"));
        back(page);
        // Back on a page opened from a link starts the main screen and finishes the page.
        assertEquals(HomeActivity.class.getName(), Drive.nextStarted(1000).getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void schemeKeepsAnHttpLinkAndABareSchemeOpensHome() {
        Drive.start(to(SchemeActivity.class).setData(Uri.parse("comhuaorder://http://app.shop.example/Search.html?q=rose")));
        assertEquals("http://app.shop.example/Search.html?q=rose", Drive.nextStarted(1000).getStringExtra("url"));
        Drive.start(to(SchemeActivity.class).setData(Uri.parse("comhuaorder://https://app.shop.example/Search.html?q=rose")));
        assertEquals("https://app.shop.example/Search.html?q=rose", Drive.nextStarted(1000).getStringExtra("url"));
        Drive.start(to(SchemeActivity.class).setData(Uri.parse("comhuaorder://")));
        assertEquals(HomeActivity.class.getName(), Drive.nextStarted(1000).getComponent().getClassName());
    }
}
