/*
 * Runs HomeActivity's My tab against the local server started by Drive.server and checks the menu
 * grid, the logged-out and logged-in headers, the account management and settings screens, and how
 * long the menu cache is trusted. setUp resets the server, clears the page loads recorded in
 * Drive.Pages.LOADED and deletes the menu cache file, so every test starts with no cache. myTab
 * opens the tab. carts counts cart-count loads so a test can tell that one more happened. The
 * login helpers come from LoginTest.
 */
package com.raltenia.fragment;

import static com.raltenia.order.LoginTest.answer;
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
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raltenia.bean.FindBean;
import com.raltenia.order.BaseFragmentActivity;
import com.raltenia.order.Drive;
import com.raltenia.order.HomeActivity;
import com.raltenia.order.R;
import com.raltenia.utils.Constants;
import com.raltenia.utils.IOUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URLEncoder;

/** The My tab, account management and settings (clear cache, version, logout). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Drive.Pages.class)
public class MyTabTest {
    /**
     * Name of the menu cache file under Constants.DATA_PATH. The cache test writes it through
     * IOUtil and setUp deletes it.
     */
    static final String MENU = "user_fragment_menu_file_name_V1";

    @Before
    public void setUp() {
        Drive.server();
        Drive.Pages.LOADED.clear();
        // Without this delete, the one-item menu saved by menuCacheIsUsedForTwelveHours would be
        // shown in later tests instead of the server's menu.
        new File(Constants.DATA_PATH + MENU).delete();
    }

    /**
     * Returns the HomeActivity, not a fragment, so callers find the tab's views through the
     * activity. The waits let the home screen settle before the user tab is tapped, and let the
     * tab build after it.
     */
    static Activity myTab() {
        Activity home = Drive.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        Drive.idle(300);
        tap(home, R.id.rl_activity_main_user);
        Drive.idle(500);
        return home;
    }

    /** How many times the cart count was asked for. */
    static long carts() {
        // Each LOADED entry is an Object[] whose first element is the loaded URL. Only loads whose
        // URL contains the cart-count path are counted.
        return Drive.Pages.LOADED.stream().filter(l -> ((String) l[0]).contains("api/user_cart/")).count();
    }

    @Test
    public void myTabOffersLoginThenShowsTheUser() throws Exception {
        Activity home = myTab();
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_fragment_user_not_logined).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ll_fragment_user_logined).getVisibility());
        RecyclerView grid = home.findViewById(R.id.ll_fragment_menu_content);
        // The server's menu is fetched directly, so the expected count follows whatever the server
        // serves.
        String menus = Drive.fetch("http://appok.flowershop.example/api/myinfo/submenus/");
        assertTrue(Drive.until(3000, () -> grid.getAdapter() != null));
        // Splitting on the quoted title key gives one more piece than there are matches. For
        // example, 3 titles give 4 pieces, so 3 grid items are expected.
        assertEquals(menus.split("\"title\"").length - 1, grid.getAdapter().getItemCount());
        tap(home, R.id.ll_fragment_user_not_logined);
        // The login screen is the next started intent, and it is waited for up to 2000 ms.
        Activity la = Drive.start(Drive.nextStarted(2000));
        type(la, R.id.et_activity_login_name, "13800000000");
        type(la, R.id.et_activity_login_pass, "123456");
        tap(la, R.id.tv_activity_login_login);
        // The login request is answered through LoginTest.answer before the screen is expected to
        // close.
        answer("act=login");
        assertTrue(la.isFinishing());
        // Leaving the tab and coming back makes the My tab ask for the user info again, now with
        // the signed-in user.
        tap(home, R.id.rl_activity_main_home);
        tap(home, R.id.rl_activity_main_user);
        assertTrue(shadowOf(Drive.Pages.find("api/myinfo/")).getLastLoadedUrl().startsWith("https://"));
        answer("api/myinfo/");
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_fragment_user_logined).getVisibility());
        assertEquals("小花", ((TextView) home.findViewById(R.id.tv_fragment_user_name)).getText().toString());
        assertEquals("Vip会员", ((TextView) home.findViewById(R.id.tv_fragment_user_type)).getText().toString());
        // The new-order markers are compared with the server's own reply for this user. Each
        // marker is visible exactly when its flag is the string "true".
        String info = Drive.fetch("http://appok.flowershop.example/api/myinfo/?username=" + URLEncoder.encode(user(), "utf-8"));
        assertEquals(info.contains("\"wait_pay\":\"true\""), home.findViewById(R.id.tv_fragment_user_payment_new).getVisibility() == View.VISIBLE);
        assertEquals(info.contains("\"wait_receive\":\"true\""), home.findViewById(R.id.tv_fragment_user_receive_new).getVisibility() == View.VISIBLE);
    }

    @Test
    public void accountManagementAndSettingsLogout() throws Exception {
        // Signs in straight through the login API. The returned username is stored under
        // auto_username, so the app starts signed in without going through the login screen.
        JsonObject in = JsonParser.parseString(Drive.fetch(
                "http://appok.florist.example/api/login/?act=login&login_name=13800000000&pass=123456")).getAsJsonObject();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("auto_username", in.get("username").getAsString()).commit();
        Activity home = myTab();
        tap(home, R.id.ll_managerAddr);
        Intent account = Drive.nextStarted(2000);
        // The default 0 makes the check fail if the fragment-type extra is missing.
        assertEquals(BaseFragmentActivity.TYPE_FRAGMENT_ACCOUNT, account.getIntExtra(BaseFragmentActivity.EXTRA_FRAGMENT_TYPE, 0));
        Activity am = Drive.start(account);
        // The wait's result is not asserted here, because the next line checks the exact row
        // count.
        Drive.until(3000, () -> ((LinearLayout) am.findViewById(R.id.ll_fragment_menu_content)).getChildCount() > 0);
        String groups = Drive.fetch("http://app.shop.example/api/myinfo/accountmanage/");
        // Same counting as the menu grid, but on the quoted name key: one row per group.
        assertEquals(groups.split("\"name\"").length - 1, ((LinearLayout) am.findViewById(R.id.ll_fragment_menu_content)).getChildCount());
        // findViewById returns the first matching title, so this checks that the first row is
        // personal info.
        assertEquals("个人信息", ((TextView) am.findViewById(R.id.tv_item_fragment_find_title)).getText().toString());

        tap(home, R.id.tv_fragment_user_more);
        Activity set = Drive.start(Drive.nextStarted(2000));
        assertEquals("当前版本1.0.0", ((TextView) set.findViewById(R.id.tv_appversion)).getText().toString());
        tap(set, R.id.ll_fragment_setting_clear_cache);
        // Clearing the cache may take a while, so the toast is polled for up to 8000 ms.
        assertTrue(Drive.until(8000, () -> "删除成功".equals(toast())));
        // The cart-count load count is taken before logout, so the check below can see that logout
        // triggers exactly one more.
        long carts = carts();
        tap(set, R.id.tv_fragment_setting_logout);
        // The username is already empty before the server answers the logout. The toast, the
        // closing of settings and the extra cart-count load only follow that answer.
        assertEquals("", user());
        answer("act=logout");
        assertEquals("退出成功", toast());
        assertTrue(set.isFinishing());
        assertEquals(carts + 1, carts());
        // Switching tabs makes the My tab rebuild, showing the logged-out header again.
        tap(home, R.id.rl_activity_main_home);
        tap(home, R.id.rl_activity_main_user);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_fragment_user_not_logined).getVisibility());
    }

    @Test
    public void menuCacheIsUsedForTwelveHours() throws Exception {
        // A one-item menu is saved with its update time moved 11 hours back, which is still fresh.
        // The tab therefore shows exactly that 1 item, while the server's menu has more.
        FindBean cached = FindBean.getBean("[{\"list\":[{\"title\":\"缓存项\",\"href\":\"http://app.shop.example/\"}]}]");
        cached.initUpdateTime();
        cached.lastUpdateTime -= 11 * 3600_000L;
        IOUtil.saveObject2Cache(cached, MENU);
        RecyclerView grid = myTab().findViewById(R.id.ll_fragment_menu_content);
        Drive.idle(500);
        assertEquals(1, grid.getAdapter().getItemCount());

        // The offset adds up to 13 hours, so the cache needs an update. The tab then loads the
        // server's larger menu and saves a new cache that no longer needs updating.
        cached.lastUpdateTime -= 2 * 3600_000L;
        IOUtil.saveObject2Cache(cached, MENU);
        RecyclerView fresh = myTab().findViewById(R.id.ll_fragment_menu_content);
        assertTrue(Drive.until(3000, () -> fresh.getAdapter() != null && fresh.getAdapter().getItemCount() > 1));
        assertFalse(IOUtil.readObjectFromCache(MENU, FindBean.class).needUpdate());
    }
}
