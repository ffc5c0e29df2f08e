package com.raltenia.order;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpClient;
import com.raltenia.http.HuaHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Drives the app under Robolectric as a person, the clock and the web pages would: it starts the
 * local shop server, lets time pass, follows started activities, saves screenshots, and plays the
 * browser for WebViews (Robolectric's WebView loads nothing).
 */
public final class Drive {
    private Drive() {
    }

    /** Starts the local shop server (stubs/server) once per JVM. */
    public static void server() {
        shopserver.ShopServer.start();
        // Robolectric destroys no activity of an earlier test, so their in-app receivers are dropped
        try {
            Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
            lbm.setAccessible(true);
            lbm.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's one HTTP client (HuaHttpClient's), for a test to steer. */
    public static AsyncHttpClient httpClient() throws ReflectiveOperationException {
        Field f = HuaHttpClient.class.getDeclaredField("client");
        f.setAccessible(true);
        return (AsyncHttpClient) f.get(null);
    }

    /** Lets ms pass on the main looper's clock and in real time, so that worker threads answer. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds or ms pass; returns the condition's last value. */
    public static boolean until(long ms, BooleanSupplier condition) {
        for (long t = 0; t < ms; t += 50) {
            if (condition.getAsBoolean()) {
                return true;
            }
            idle(50);
        }
        return condition.getAsBoolean();
    }

    /** Starts (create, start, resume, visible) the activity of the intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity intent that the app started, waiting up to ms for it. */
    public static Intent nextStarted(long ms) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] found = new Intent[1];
        until(ms, () -> (found[0] = app.getNextStartedActivity()) != null);
        return found[0];
    }

    /** Saves a PNG of the activity's window under target/screens and returns the file. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** GETs the URL as the WebView would, with and into the WebView cookies; returns the body. */
    public static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(e.getKey())) {
                for (String v : e.getValue()) {
                    CookieManager.getInstance().setCookie(url, v);
                }
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(body);
        }
        return body.toString(StandardCharsets.UTF_8);
    }

    /**
     * Plays the browser for the page the WebView last loaded: fetches it, tells the app's client
     * that the page finished, and runs the script the client asked for by calling the app's
     * "local_obj" interface with the page. Returns the page.
     */
    public static String loadPage(WebView view) throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        String html = fetch(url);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        Object bridge = shadowOf(view).getJavascriptInterface("local_obj");
        if (bridge != null) {
            Method show = bridge.getClass().getMethod("showSource", String.class);
            show.setAccessible(true);
            show.invoke(bridge, "<head></head><body>" + html + "</body>");
        }
        return html;
    }

    /** Plays a tap on a link of the page: the app's client decides what the URL does. */
    @SuppressWarnings("deprecation")
    public static boolean tapLink(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** Keeps every WebView that loads a page, so a test finds the hidden ones the app builds. */
    @Implements(WebView.class)
    public static class Pages extends ShadowWebView {
        public static final List<Object[]> LOADED = new ArrayList<>();
        @RealObject WebView self;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            if (!url.startsWith("javascript:")) LOADED.add(new Object[]{url, self});
        }

        /** The last WebView that loaded a URL containing part. */
        public static WebView find(String part) {
            WebView[] found = new WebView[1];
            Drive.until(5000, () -> {
                for (Object[] l : LOADED) if (((String) l[0]).contains(part)) found[0] = (WebView) l[1];
                return found[0] != null;
            });
            assertNotNull("no page loaded with " + part, found[0]);
            return found[0];
        }
    }
}
