/*
 * Robolectric tests of the Flutter shell's screens. Both YSTKActivity classes show a consent
 * dialog whose links open WebBaseActivity. Agreeing stores user_agree_ystk and starts
 * MainActivity, and a later start with the flag set goes straight there. MainActivity sends the
 * launch payload, an OAID string and clicked push data to Dart over event_channel; listen() plays
 * the Dart side with a sink that records each event, and push() drives DemoIntentService from
 * another thread. Further tests walk the dialog's stages and check which splash image each screen
 * width gets.
 */
package com.raltenia.order.huaorderflutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.raltenia.order.Drive;
import com.raltenia.order.R;
import com.raltenia.order.services.DemoIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.EventChannel;

/** The Flutter shell: privacy consent (both YSTK screens) and the push bridge of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FlutterShellTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences consent() {
        // Consent lives in the app's private preferences file com.raltenia.order_preferences, and
        // clearing it makes both screens ask again.
        return app.getSharedPreferences("com.raltenia.order_preferences", Activity.MODE_PRIVATE);
    }

    private static TextView view(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    /** Taps the link span that covers the given text of the dialog's body. */
    private static void tapLink(Dialog dialog, String words) {
        TextView content = view(dialog, R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        // The covered text must match exactly, trailing punctuation included, as with the privacy
        // link that ends in a comma. No match fails the test.
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(words)) {
                span.onClick(content);
                return;
            }
        }
        throw new AssertionError("no link " + words);
    }

    /** Opens the started WebBaseActivity, plays the browser on its URL and returns the title bar. */
    private static String openAgreement(Intent started, String url) throws Exception {
        assertEquals(WebBaseActivity.class.getName(), started.getComponent().getClassName());
        Activity web = Drive.start(started);
        WebView webView = web.findViewById(R.id.webview);
        String loaded = shadowOf(webView).getLastLoadedUrl();
        // The activity adds a fixed query to the agreement URL before loading it.
        assertEquals(url + "?sid=app_az&flutter=flutter&qdh=local&Referer=https://app.shop.example/", loaded);
        String page = Drive.fetch(loaded);
        // The title is cut from the served page, starting 7 characters after the index of <title>,
        // the length of the tag.
        String title = page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>"));
        // Handing the title to the WebChromeClient, as a browser would, is what fills the
        // activity's title bar.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title);
        return ((TextView) web.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void consentScreensShowTheDialogThenOpenMainActivity() throws Exception {
        Drive.server();
        // The same flow runs for both YSTKActivity classes, the order package's and this
        // package's.
        for (Class<? extends Activity> screen : List.of(com.raltenia.order.YSTKActivity.class, YSTKActivity.class)) {
            // Each pass starts without stored consent.
            consent().edit().clear().commit();
            Drive.start(new Intent(app, screen));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            tapLink(dialog, "《用户协议》");
            assertEquals("用户协议", openAgreement(Drive.nextStarted(100), "http://app.shop.example/agreement/user.html"));
            tapLink(dialog, "《隐私政策》，");
            assertEquals("隐私政策", openAgreement(Drive.nextStarted(100), "http://app.shop.example/agreement/privacy.html"));
            view(dialog, R.id.tv_sure).performClick();
            assertFalse(dialog.isShowing());
            assertTrue(consent().getBoolean("user_agree_ystk", false));
            // MainActivity is awaited for up to 4 s after the agree tap.
            assertEquals(MainActivity.class.getName(), Drive.nextStarted(4000).getComponent().getClassName());

            // With consent stored, the screen goes straight to MainActivity and finishes without a
            // new dialog, since the latest dialog is still the one from above.
            Activity again = Drive.start(new Intent(app, screen));
            assertEquals(MainActivity.class.getName(), Drive.nextStarted(100).getComponent().getClassName());
            assertTrue(again.isFinishing());
            assertEquals(dialog, ShadowDialog.getLatestDialog());

            // a tap on the image after agreeing opens MainActivity once, and the splash ends
            consent().edit().clear().commit();
            // setup() takes the screen through create, start and resume, so its dialog is up
            // before the agree tap.
            ActivityController<? extends Activity> tapped = Robolectric.buildActivity(screen, new Intent(app, screen)).setup();
            view(ShadowDialog.getLatestDialog(), R.id.tv_sure).performClick();
            tapped.get().findViewById(R.id.iv_to_main).performClick();
            assertEquals(MainActivity.class.getName(), Drive.nextStarted(100).getComponent().getClassName());
            assertTrue(tapped.get().isFinishing());
            // After the tap the screen is destroyed and 4 s are idled away. No start is left
            // recorded, so the tap's start was the only one.
            tapped.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    /** Plays Dart: listens on the app's event_channel and collects what it is sent. */
    private static List<Object> listen(MainActivity main) {
        List<Object> got = new ArrayList<>();
        // The handler the app registered for event_channel is called directly in place of Dart.
        // Errors are recorded by their code, and 100 ms of idling lets posted events arrive.
        main.getFlutterEngine().getDartExecutor().getBinaryMessenger().getStreamHandler("event_channel")
                .onListen(null, new EventChannel.EventSink() {
                    public void success(Object event) {
                        got.add(event);
                    }

                    public void error(String code, String message, Object details) {
                        got.add(code);
                    }

                    public void endOfStream() {
                    }
                });
        Drive.idle(100);
        return got;
    }

    /** Calls the push service's callbacks on a worker thread, as Getui does. */
    private static void push(DemoIntentService service, boolean clicked, String payload) throws Exception {
        // The callbacks run on their own thread. join waits for them, and the idling then lets
        // whatever they post to the main thread run.
        Thread server = new Thread(() -> {
            if (clicked) {
                service.onNotificationMessageClicked(service, new GTNotificationMessage());
            }
            // The payload goes as UTF-8 bytes in a transmit message.
            service.onReceiveMessageData(service, new GTTransmitMessage("task2", "msg2", payload.getBytes(StandardCharsets.UTF_8)));
        });
        server.start();
        server.join();
        Drive.idle(100);
    }

    @Test
    public void mainActivitySendsPayloadOaidAndPushClicksToDart() throws Exception {
        String payload = "{\"url\":\"http://app.shop.example/product/1.html\"}";
        MainActivity main = Drive.start(new Intent(app, MainActivity.class)
                .putExtra("payload", payload).putExtra("gttask", "task1").putExtra("gtaction", "60002"));
        List<String> log = new ArrayList<>();
        ShadowLog.getLogsForTag("pushpushpush").forEach(item -> log.add(item.msg));
        // The first two log lines under pushpushpush are task~id~action, with an id of 1 to 32 hex
        // digits, then result:true. The log itself is the failure message.
        assertTrue(log.toString(), log.get(0).matches("task1~[0-9a-f]{1,32}~60002") && log.get(1).equals("result:true"));

        List<Object> dart = listen(main);
        assertEquals(payload, dart.get(0));
        // Events arrive in order: the launch payload first, then an OAID in the 36-character form
        // of hex digits and dashes.
        assertTrue(dart.toString(), dart.get(1).toString().matches("OAID:[0-9a-f-]{36}"));
        push(Robolectric.setupService(DemoIntentService.class), true, "{\"url\":\"/shopping/ShowCart/\"}");
        // The clicked push's data is the third event and the only new one.
        assertEquals(List.of(payload, dart.get(1), "{\"url\":\"/shopping/ShowCart/\"}"), dart);
        // a notification tapped while Dart listens goes out at once
        main.onNewIntent(new Intent(app, MainActivity.class).putExtra("payload", "{\"url\":\"/tapped/\"}"));
        assertEquals("{\"url\":\"/tapped/\"}", dart.get(3));
    }

    @Test
    public void pushDataReachesDartOnlyOnceAfterAClick() throws Exception {
        MainActivity main = Drive.start(new Intent(app, MainActivity.class));
        List<Object> dart = listen(main);
        // Without a payload extra the first event is null and the second is the OAID, so pushes
        // start at index 2.
        assertNull(dart.get(0));
        DemoIntentService service = Robolectric.setupService(DemoIntentService.class);
        push(service, false, "before");
        push(service, true, "clicked");
        push(service, false, "after");
        // Only the data that follows a click goes out; before and after are dropped, leaving one
        // event.
        assertEquals(List.of("clicked"), dart.subList(2, dart.size()));
    }

    @Test
    public void dialogStepsThroughItsStagesAndStoresConsentOnlyOnAgree() {
        Drive.start(new Intent(app, YSTKActivity.class));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = view(dialog, R.id.tv_title), cancel = view(dialog, R.id.tv_cancel);
        assertEquals("用户协议及隐私保护", title.getText().toString());
        // Back, down and up, leaves the dialog showing.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        // Cancel steps to the second stage, then to the third, where the cancel label changes.
        cancel.performClick();
        assertEquals("温馨提示", title.getText().toString());
        cancel.performClick();
        assertEquals("您需要同意本隐私政策才能继续使用", title.getText().toString());
        assertEquals("退出应用", cancel.getText().toString());
        // Sure on the third stage goes back to the first without storing consent, while sure on
        // the second stage agrees and closes the dialog.
        view(dialog, R.id.tv_sure).performClick();
        assertEquals("用户协议及隐私保护", title.getText().toString());
        assertTrue(dialog.isShowing());
        assertFalse(consent().contains("user_agree_ystk"));
        cancel.performClick();
        view(dialog, R.id.tv_sure).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(consent().getBoolean("user_agree_ystk", false));
    }

    @Test
    public void onlyScreensWiderThan2400PixelsGetTheBigSplash() {
        // At xhdpi a dp is 2 px. So 1200 dp is 2400 px, which keeps the default splash, and 1300
        // dp is 2600 px, which gets the big one.
        for (String qualifiers : new String[]{"w1200dp-h800dp-xhdpi", "w1300dp-h800dp-xhdpi"}) {
            RuntimeEnvironment.setQualifiers(qualifiers);
            int expected = qualifiers.startsWith("w1300") ? R.drawable.splash01_v3_big : R.drawable.welcome;
            for (Class<? extends Activity> screen : List.of(com.raltenia.order.YSTKActivity.class, YSTKActivity.class)) {
                ImageView splash = Drive.start(new Intent(app, screen)).findViewById(R.id.iv_to_main);
                // The qualifiers serve as the assertion message, naming the case that fails.
                assertEquals(qualifiers, expected, shadowOf(splash.getDrawable()).getCreatedFromResId());
            }
        }
    }
}
