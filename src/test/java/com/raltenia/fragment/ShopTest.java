/*
 * Runs the Class, Find, Search and Cart tabs of HomeActivity against the local shop server, and
 * compares what they show with JSON fetched straight from the server through Drive.fetch. Each
 * test starts home, taps a tab, waits a fixed time and then reads the views. Helper methods find
 * the visible fragment of a type, check the next started screen's fragment type, register a phone
 * account, sign in through the shared preference, and swap server replies by installing a response
 * interceptor on the app's Apache HttpClient. setUp removes any such interceptor, so a replaced
 * reply cannot leak into the next test.
 */
package com.raltenia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.raltenia.order.BaseFragmentActivity;
import com.raltenia.order.Drive;
import com.raltenia.order.HomeActivity;
import com.raltenia.order.R;
import com.raltenia.order.VoiceActivity;
import com.iflytek.cloud.SpeechRecognizer;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Class, Find, Search and Cart from HomeActivity against the local shop server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Drive.Pages.class)
public class ShopTest {
    /** The hidden WebViews that loaded the cart count, as HomeActivity builds them. */
    static List<WebView> counts() {
        // Each LOADED entry pairs the loaded URL with its WebView. Views are kept in load order,
        // so an index taken before a reload points at the first view loaded after it.
        List<WebView> views = new ArrayList<>();
        for (Object[] l : Drive.Pages.LOADED) if (((String) l[0]).contains("api/user_cart")) views.add((WebView) l[1]);
        return views;
    }

    static final String SHOP = "http://app.shop.example/";

    @Before
    public void setUp() throws Exception {
        Drive.server();
        Drive.Pages.LOADED.clear();
        // Calling answer with null only removes an interceptor left by an earlier test.
        answer(null, null);
    }

    static HomeActivity home() {
        HomeActivity home = Drive.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        Drive.idle(500);
        return home;
    }

    /**
     * Clicks, then advances the scheduler by ms. With 0 it only runs what is already due.
     */
    static void tap(View v, long ms) {
        v.performClick();
        Drive.idle(ms);
    }

    static <T extends Fragment> T shown(FragmentManager fm, Class<T> type) {
        // Tabs are kept as hidden fragments, so the first instance of the type that is not hidden
        // is the one on screen. If there is none, the test fails with an AssertionError naming the
        // type.
        for (Fragment f : fm.getFragments()) if (type.isInstance(f) && !f.isHidden()) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The next started screen, checked to be BaseFragmentActivity of the type. */
    static Intent next(int type) {
        Intent i = Drive.nextStarted(3000);
        // A missing fragment-type extra reads as 0 and fails the check.
        assertEquals(type, i.getIntExtra(BaseFragmentActivity.EXTRA_FRAGMENT_TYPE, 0));
        return i;
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "utf-8");
    }

    /** A new shop account (phone registration on the server); returns the app's username value. */
    public static String newUser() throws Exception {
        // The suffix lies between 10000000 and 99999998, so the number always has 11 digits. For
        // example, nextInt returning 0 gives 13910000000. The random part gives each run a new
        // number to register.
        String mobile = "139" + (10000000 + new Random().nextInt(89999999));
        Drive.fetch(SHOP + "api/reg/?act=get_code&mobile=" + mobile);
        // The verification code is read from the server's outbox for that number and sent back, as
        // the app's registration would do.
        Drive.fetch(SHOP + "api/reg/?act=up_code&mobile=" + mobile + "&yzm=" + Drive.fetch(SHOP + "_outbox?to=" + mobile));
        return new JSONObject(Drive.fetch(SHOP + "api/reg/?act=up_pass&pass=123456&mobile=" + mobile)).getString("username");
    }

    /** Signs the app in as the user, as LoginActivity keeps it. */
    public static void signIn(String user) {
        // commit writes synchronously, so the activity started afterwards already sees the user.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("auto_username", user).commit();
    }

    /** Makes the app's HTTP client get body instead of the server's answer for URLs containing part (null: off). */
    static void answer(String part, String body) throws Exception {
        AbstractHttpClient http = (AbstractHttpClient) Drive.httpClient().getHttpClient();
        // For a request whose URI contains part, the real body is consumed and replaced with body,
        // encoded as UTF-8.
        HttpResponseInterceptor fake = (r, c) -> {
            if (((HttpRequest) c.getAttribute(ExecutionContext.HTTP_REQUEST)).getRequestLine().getUri().contains(part)) {
                EntityUtils.consume(r.getEntity());
                r.setEntity(new StringEntity(body, "UTF-8"));
            }
        };
        // Every fake is built from this one lambda, so removing interceptors of its class drops
        // the previous fake before a new one is added. With a null part nothing is added, which
        // turns replacement off.
        http.removeResponseInterceptorByClass(fake.getClass());
        if (part != null) http.addResponseInterceptor(fake);
    }

    /** The shown subclass panel of the Class tab. */
    static ViewGroup subclasses(HomeActivity home) {
        ClassFrament classes = shown(home.getSupportFragmentManager(), ClassFrament.class);
        // The subclass panel lives inside the Class fragment's child fragment manager, so it is
        // looked up there rather than in the activity's manager.
        return shown(classes.getChildFragmentManager(), SubClassFragment.class).getView().findViewById(R.id.ll_fragment_subclass_content);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static View cell(ViewGroup content, int grid) {
        GridView g = (GridView) content.getChildAt(grid);
        // Asks the adapter for a new view of position 0 with no view to reuse, so the cell is
        // built fresh instead of being read from the grid's laid-out children.
        return g.getAdapter().getView(0, null, g);
    }

    @Test
    public void classTabShowsServerCategoriesAndTheTappedSubclasses() throws Exception {
        HomeActivity home = home();
        tap(home.findViewById(R.id.rl_activity_main_class), 2000);
        JSONArray cats = new JSONArray(Drive.fetch("http://app.storefront.example/api/classes/"));
        ListView list = home.findViewById(R.id.lv_fragment_classes_categorys);
        assertEquals(cats.length(), list.getCount());
        // Before any category is tapped, the first category is shown. Child 2 is the first group's
        // grid, after the banner at 0 and its title at 1.
        assertTrue(cell(subclasses(home), 2).findViewById(R.id.iv_item_fragment_subclass_icon).getLayoutParams().width > 0);
        int cake = 1;
        // Position 1 is expected to be the cake category in the server's data, so a server change
        // shows up here first.
        assertEquals("蛋糕", cats.getJSONObject(cake).getString("name"));
        list.performItemClick(list.getChildAt(cake), cake, 0);
        Drive.idle(2000);
        JSONObject sub = new JSONObject(Drive.fetch("http://api.shop.example/api/sub_classes/?id=" + cats.getJSONObject(cake).getInt("id")));
        ViewGroup content = subclasses(home);
        JSONArray groups = sub.getJSONArray("classes");
        // With 3 groups, for example, the panel has 7 children, so group 1's title is child 3 and
        // its grid is child 4.
        assertEquals(1 + 2 * groups.length(), content.getChildCount()); // banner, then a title and a grid per group
        assertEquals(groups.getJSONObject(1).getString("name"), ((TextView) content.getChildAt(3)).getText().toString());
        assertEquals(groups.getJSONObject(1).getJSONArray("sub_classes").length(), ((GridView) content.getChildAt(4)).getCount());
        // The first group's cells use a full-width icon, while group 1's cells lay out
        // horizontally with a visible icon.
        View icon = cell(content, 2), small = cell(content, 4);
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, icon.findViewById(R.id.iv_item_fragment_subclass_icon).getLayoutParams().width);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) small).getOrientation());
        assertEquals(View.VISIBLE, small.findViewById(R.id.iv_item_fragment_subclass_icon).getVisibility());
        tap(icon, 0);
        String href = groups.getJSONObject(0).getJSONArray("sub_classes").getJSONObject(0).getString("href");
        Intent page = next(BaseFragmentActivity.TYPE_FRAGMENT_DETAIL);
        assertEquals(href, page.getStringExtra("url"));
        WebView web = Drive.start(page).findViewById(R.id.weview);
        // The detail page loads the item's href with a channel_id query appended.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(href + "?channel_id="));
    }

    @Test
    public void findTabShowsServerGroupsAndRowsOpenTheirPage() throws Exception {
        HomeActivity home = home();
        tap(home.findViewById(R.id.rl_activity_main_found), 2000);
        JSONArray groups = new JSONArray(Drive.fetch("http://api.florist.example/api/discover_catalog"));
        ViewGroup content = home.findViewById(R.id.ll_fragment_find_content);
        assertEquals(groups.length(), content.getChildCount());
        JSONArray rows = groups.getJSONObject(1).getJSONArray("list");
        ViewGroup group = (ViewGroup) content.getChildAt(1);
        // With 3 rows, for example, the group has 7 children and its last row is child 5, which is
        // what 2 * rows - 1 picks.
        assertEquals(1 + 2 * rows.length(), group.getChildCount()); // the head, then rows with dividers between
        View row = group.getChildAt(2 * rows.length() - 1);
        assertEquals(rows.getJSONObject(rows.length() - 1).getString("title"), text(row, R.id.tv_item_fragment_find_title));
        tap(row, 0);
        assertEquals(rows.getJSONObject(rows.length() - 1).getString("href"), next(BaseFragmentActivity.TYPE_FRAGMENT_DETAIL).getStringExtra("url"));
    }

    /** The results screen that a search opened, checked to show Search.html for the key. */
    static Intent result(String key) throws Exception {
        Intent i = next(BaseFragmentActivity.TYPE_FRAGMENT_SEARCH_RESULT);
        // The key is URL-encoded as UTF-8 in the expected results URL.
        assertEquals(SHOP + "Search.html?q=" + enc(key), i.getStringExtra("url"));
        return i;
    }

    static int searches(String key) throws Exception {
        // The server's state holds a count per searched word. optInt gives 0 for a word never
        // searched.
        return new JSONObject(Drive.fetch(SHOP + "_state")).getJSONObject("searches").optInt(key);
    }

    @Test
    public void searchShowsServerWordsAndHistoryAndOpensResults() throws Exception {
        // Seeds the stored history with one earlier word, which must end up last in the order
        // checked below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("search", ",百合").commit();
        HomeActivity home = home();
        tap(home.findViewById(R.id.rl_activity_main_class), 1000);
        // The search screen is opened from the search bar of the Class tab.
        tap(home.findViewById(R.id.rl_fragment_find_search), 0);
        BaseFragmentActivity search = Drive.start(next(BaseFragmentActivity.TYPE_FRAGMENT_SEARCH));
        Drive.idle(2000);
        JSONArray hot = new JSONArray(Drive.fetch(SHOP + "api/search_hot/"));
        GridView gvHot = search.findViewById(R.id.gv_fragment_search_hot);
        assertEquals(hot.length(), gvHot.getCount());
        ViewGroup records = search.findViewById(R.id.ll_fragment_search_record);
        assertEquals(new JSONArray(Drive.fetch(SHOP + "api/search_record/")).length(), records.getChildCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.sv_fragment_search_record).getVisibility());
        ViewGroup history = search.findViewById(R.id.ll_fragment_search_histroy);
        EditText key = search.findViewById(R.id.et_fragment_search_key);

        key.setText("康乃馨");
        tap(search.findViewById(R.id.tv_fragment_search_submit), 0);
        // The count is read after submitting but before the results page loads, because the server
        // only counts a search when that page is fetched.
        int before = searches("康乃馨");
        BaseFragmentActivity results = Drive.start(result("康乃馨"));
        Drive.loadPage(results.findViewById(R.id.weview));
        assertEquals(before + 1, searches("康乃馨"));

        key.setText("向日葵");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        result("向日葵");
        String word = hot.getJSONObject(0).getString("name");
        tap(gvHot.getChildAt(0), 0);
        result(word);
        // History is newest first, so at this point it reads: hot word, 向日葵, 康乃馨, 百合. Child 2 is
        // 康乃馨, and tapping it moves it to the front, giving the order below.
        tap(history.getChildAt(2), 0);
        result("康乃馨");
        String[] order = {"康乃馨", word, "向日葵", "百合"};
        assertEquals(order.length, history.getChildCount());
        for (int i = 0; i < order.length; i++) assertEquals(order[i], text(history.getChildAt(i), R.id.tv_item_fragment_search_hot));

        tap(search.findViewById(R.id.iv_fragment_search_by_voice), 0);
        Intent voice = Drive.nextStarted(1000);
        // The recognized text is queued before VoiceActivity starts, so it is what the activity
        // returns.
        SpeechRecognizer.feed("玫瑰花");
        Activity speech = Drive.start(voice);
        Drive.idle(700);
        assertEquals(VoiceActivity.RESULT_CODE_VOICE, shadowOf(speech).getResultCode());
        // The voice screen's result is handed back to the search screen by hand with
        // receiveResult.
        shadowOf(search).receiveResult(voice, VoiceActivity.RESULT_CODE_VOICE, shadowOf(speech).getResultIntent());
        result("玫瑰花");

        tap(search.findViewById(R.id.tv_fragment_search_clear), 0);
        assertEquals(0, history.getChildCount());
        // Clearing leaves an empty string in the preference, not a missing key.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(search).getString("search", null));
    }

    @Test
    public void cartTabLoadsTheCartAndPullReloadsItAndTheBadge() throws Exception {
        // A new account means the cart holds only the product added here.
        String user = newUser();
        signIn(user);
        Drive.fetch(SHOP + "shopping/Add/?id=1&username=" + enc(user));
        HomeActivity home = home();
        tap(home.findViewById(R.id.rl_activity_main_shop), 500);
        PullToRefreshWebView pull = home.findViewById(R.id.pull_refresh_webview);
        WebView cart = pull.getRefreshableView();
        assertTrue(shadowOf(cart).getLastLoadedUrl().startsWith("http://api.shop.example/shopping/ShowCart/?channel_id="));
        assertTrue(Drive.loadPage(cart).contains("购物车(1)"));
        // Product 2 is added on the server after the page has loaded, so only a reload can show
        // it.
        Drive.fetch(SHOP + "shopping/Add/?id=2&username=" + enc(user));
        int badges = counts().size();
        long t = SystemClock.uptimeMillis();
        // A touch sequence 1 ms apart at x=100: down at y=10, then moves to 60 and 700, and up at
        // 700. It drags the pull view about 690 pixels downward.
        int[] ys = {10, 60, 700, 700};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], 100, ys[i], 0));
        Drive.idle(300);
        assertTrue(Drive.loadPage(cart).contains("购物车(2)"));
        // The pull also starts one new hidden cart-count WebView. Its index equals the count taken
        // before, and loading its page sets the tab badge to 2.
        assertEquals(badges + 1, counts().size());
        Drive.loadPage(counts().get(badges));
        Drive.idle(100);
        TextView badge = home.findViewById(R.id.tv_activity_main_shop_new);
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void emptyOrBadJsonShowsJsonErrorAndTheRetryOverlay() throws Exception {
        // The first load gets an empty array, which is expected to give the JSON error toast and
        // the retry overlay.
        answer("discover_catalog", "[]");
        HomeActivity home = home();
        tap(home.findViewById(R.id.rl_activity_main_found), 2000);
        View find = shown(home.getSupportFragmentManager(), FindFragment.class).getView(), retry = find.findViewById(R.id.ll_loading_falure);
        // First round: the empty array's error is checked, then a truncated reply is installed and
        // retry is tapped. Second round: the same error is checked again, then the replacement is
        // removed so the final retry gets real data.
        for (String bad : new String[]{"[{\"list\":", null}) {
            assertEquals(home.getString(R.string.json_error), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, retry.getVisibility());
            ShadowToast.reset();
            answer(bad == null ? null : "discover_catalog", bad);
            tap(retry, 2000);
        }
        assertEquals(View.GONE, find.findViewById(R.id.ll_loading).getVisibility());
        assertTrue(((ViewGroup) find.findViewById(R.id.ll_fragment_find_content)).getChildCount() > 0);
    }

    @Test
    public void theFirstItemOfAGroupChoosesItsCellType() throws Exception {
        // Group a starts with an item that has only small_icon, followed by one with icon. Group b
        // starts with an item with neither, followed by one with an icon.
        answer("sub_classes", "{\"classes\":[{\"name\":\"a\",\"sub_classes\":[{\"name\":\"s\",\"small_icon\":\"" + SHOP
                + "s.png\"},{\"name\":\"i\",\"icon\":\"" + SHOP + "i.png\"}]},{\"name\":\"b\",\"sub_classes\":[{\"name\":\"n\"},{\"name\":\"i\",\"icon\":\"x\"}]}]}");
        HomeActivity home = home();
        tap(home.findViewById(R.id.rl_activity_main_class), 2000);
        ViewGroup content = subclasses(home);
        // The replaced reply has no banner, so the panel holds only a title and a grid for each of
        // the two groups.
        assertEquals(4, content.getChildCount()); // no banner
        GridView small = (GridView) content.getChildAt(1), none = (GridView) content.getChildAt(3);
        // The first item sets the cell type for its whole group. A later item that has an icon
        // still gets the horizontal small-icon cell.
        View later = small.getAdapter().getView(1, null, small);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) later).getOrientation());
        assertEquals(View.VISIBLE, later.findViewById(R.id.iv_item_fragment_subclass_icon).getVisibility());
        View noIcon = none.getAdapter().getView(1, null, none);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) noIcon).getOrientation());
        // In the group whose first item has no icon, a later item with an icon value still shows
        // no icon.
        assertEquals(View.GONE, noIcon.findViewById(R.id.iv_item_fragment_subclass_icon).getVisibility());
    }
}
