/*
 * Tests the screens that a page starts from its action: links: shake, voice, picture, sound
 * recording and contact pick. A test opens the page in a detail screen, taps the link through the
 * page's WebView client, and hands the started screen's result back with receiveResult. It then
 * checks the javascript: URL the page loads. setUp builds the device around the app: a content
 * provider for the media store and contacts, mounted external storage, paused choreographer frames
 * and media one second long. Input from outside is played in as accelerometer events,
 * SpeechRecognizer.feed words, bitmaps written where a gallery or camera would write, and bytes
 * written into the recording file.
 */
package com.raltenia.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.cloud.SpeechRecognizer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Media screens started from a page's action link: shake for a gift, voice input, picture upload,
 * sound recording and the contact pick; each result goes back to the page that asked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Body of the page last opened by page(Intent); tests read action links out of it.
     */
    private String html;

    @Before
    public void setUp() {
        Drive.server();
        // One Phone provider serves both the media store and contacts authorities; query tells
        // them apart by authority and path.
        Robolectric.setupContentProvider(Phone.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
        // Mounted storage lets the app use the external storage directory, where the tests write
        // pictures.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a device shows frames every 16 ms: Robolectric's back-to-back frames never end under the
        // shake screen's endless rotation
        ShadowChoreographer.setPaused(true);
        // Every media source reports a 1000 ms duration with no preparation delay, so playing a
        // recording ends after about a second, which the recording test waits out.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    // ---- shake ----

    @Test
    public void shakeWinsAGiftOnTheSecondTryAndItsLinkOpens() throws Exception {
        // The screen starts with 3 tries. The first shake gets the try-again dialog and leaves 2.
        // The second starts ShakeResultActivity and leaves 1.
        Sensor accelerometer = accelerometer();
        Activity page = page("http://app.shop.example/product/1.html");
        // System.nanoTime makes the token differ from run to run.
        ShakeActivity shake = Drive.start(tap(page, "action:showShake:tok" + System.nanoTime()));
        assertTrue(text(shake, R.id.tv_count).contains("3"));

        shake(accelerometer, 1000);
        assertTrue(Drive.until(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(app.getString(R.string.try_shake_again),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(text(shake, R.id.tv_count).contains("2"));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Cancelling the dialog and idling 600 ms returns the screen to listening before the next
        // shake.
        Drive.idle(600);

        // Stamped at 5000 ms, well after the first shake's jolt at 1100 ms.
        shake(accelerometer, 5000);
        Intent gift = Drive.nextStarted(5000);
        assertEquals(ShakeResultActivity.class.getName(), gift.getComponent().getClassName());
        assertTrue(text(shake, R.id.tv_count).contains("1"));
        ShakeResultActivity result = Drive.start(gift);
        ImageView image = result.findViewById(R.id.iv_img);
        assertTrue(Drive.until(5000, () -> image.getDrawable() != null));
        assertEquals(View.VISIBLE, result.findViewById(R.id.ll_detail).getVisibility());

        // The gift's detail link opens a detail screen whose URL carries from=shake, and that page
        // shows the gift.
        result.findViewById(R.id.iv_detail).performClick();
        Intent detail = Drive.nextStarted(2000);
        assertTrue(detail.getStringExtra("url").contains("from=shake"));
        page(detail);
        assertTrue(html.contains("摇一摇礼物"));
    }

    @Test
    public void shakeWithNoTriesLeftAsksTheServerNothing() throws Exception {
        Sensor accelerometer = accelerometer();
        // Storing 0 under today's date (yyyy-MM-dd) in the "hua" preferences leaves no tries.
        // commit writes it before the screen starts, and the shake then only shows the
        // no_more_chance toast.
        app.getSharedPreferences("hua", Context.MODE_PRIVATE).edit()
                .putInt(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), 0).commit();
        ShakeActivity shake = Drive.start(tap(page("http://app.shop.example/product/1.html"), "action:showShake:none"));
        assertTrue(text(shake, R.id.tv_count).contains("0"));

        shake(accelerometer, 1000);
        assertEquals(app.getString(R.string.no_more_chance), ShadowToast.getTextOfLatestToast());
        // nextStarted waits 1.5 s, so a screen started late would still be caught.
        assertNull(Drive.nextStarted(1500));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---- voice ----

    @Test
    public void spokenWordsReachThePageTheHomeSearchAndTheSearchScreen() throws Exception {
        Activity page = page("http://app.shop.example/product/1.html");
        // feed gives the words the recognizer will hear; the two pieces come back joined as one
        // word.
        SpeechRecognizer.feed("红", "玫瑰");
        // The title is percent-encoded UTF-8 and the screen shows it decoded; with auto_hide true
        // the screen must finish on its own once the words arrive.
        Intent asked = tap(page, "action:showSpeechView:{\"auto_hide\":\"true\",\"title\":\"%E6%83%B3%E4%B9%B0%E4%BB%80%E4%B9%88\"}");
        VoiceActivity voice = Drive.start(asked);
        assertEquals("想买什么", text(voice, R.id.tv_activity_voice_tip));
        assertTrue(Drive.until(2000, voice::isFinishing));
        assertEquals("javascript:setSpeechResult('红玫瑰');", handBack(page, asked, voice));

        HomeActivity home = Drive.start(new Intent(app, HomeActivity.class));
        // drain drops the intents started so far, so speakTo reads only the voice screen that the
        // home's button starts.
        drain();
        SpeechRecognizer.feed("百合");
        home.findViewById(R.id.v_speech).performClick();
        // The home's voice button leads to a search page whose q is the heard words,
        // percent-encoded as UTF-8.
        assertEquals("http://app.shop.example/Search.html?q=%E7%99%BE%E5%90%88", speakTo(home).getStringExtra("url"));

        Activity search = Drive.start(new Intent(app, BaseFragmentActivity.class)
                .putExtra(BaseFragmentActivity.EXTRA_FRAGMENT_TYPE, BaseFragmentActivity.TYPE_FRAGMENT_SEARCH));
        SpeechRecognizer.feed("康乃馨");
        search.findViewById(R.id.iv_fragment_search_by_voice).performClick();
        assertEquals("http://app.shop.example/Search.html?q=%E5%BA%B7%E4%B9%83%E9%A6%A8",
                speakTo(search).getStringExtra("url"));
    }

    @Test
    public void silenceOffersTryAgainAndTheNextWordsGoBack() throws Exception {
        Activity page = page("http://app.shop.example/product/1.html");
        // With nothing fed, the screen shows the try-again text and keeps that button disabled at
        // first.
        Intent asked = tap(page, "action:showSpeechView:{}");
        VoiceActivity voice = Drive.start(asked);
        Drive.idle(100);
        assertEquals(app.getString(R.string.activity_voice_try_again), text(voice, R.id.tv_activity_voice_tip));
        View tryAgain = voice.findViewById(R.id.iv_activity_try_again);
        assertFalse(tryAgain.isEnabled());

        // The close tap does not finish the screen; 600 ms later try again is enabled.
        voice.findViewById(R.id.iv_activity_voice_close).performClick();
        Drive.idle(600);
        assertFalse(voice.isFinishing());
        assertTrue(tryAgain.isEnabled());

        SpeechRecognizer.feed("满天星");
        tryAgain.performClick();
        assertTrue(Drive.until(2000, voice::isFinishing));
        assertEquals("javascript:setSpeechResult('满天星');", handBack(page, asked, voice));

        // a screen closed while it listens ends the session
        ActivityController<VoiceActivity> closing = Robolectric.buildActivity(VoiceActivity.class, asked).setup();
        Drive.idle(100);
        closing.get().findViewById(R.id.iv_activity_try_again).performClick();
        assertTrue(closing.get().mIat.isListening());
        closing.pause().stop().destroy();
        assertFalse(closing.get().mIat.isListening());
    }

    // ---- picture ----

    @Test
    public void pickedPictureIsCompressedCroppedUploadedAndShownByThePage() throws Exception {
        // The member page is loaded as signed in so that it offers a pickImage link.
        signIn();
        Activity page = page("http://app.shop.example/Member/AccountSetting/PersonInfoManage");
        Matcher link = Pattern.compile("href=\"(action:pickImage:[^\"]*)\"").matcher(html);
        assertTrue(link.find());
        // The href is HTML-escaped in the page, so &quot; and &amp; are turned back before the
        // tap.
        Intent asked = tap(page, link.group(1).replace("&quot;", "\"").replace("&amp;", "&"));
        PictureActivity picture = Drive.start(asked);
        picture.findViewById(R.id.tv_pic).performClick();
        Intent pick = Drive.nextStarted(1000);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File rose = new File(Environment.getExternalStorageDirectory(), "DCIM/rose.png");
        // photo writes a 2600x1800 PNG into DCIM. The scan_file call to Phone registers it and
        // returns a media URI whose id is the file's place in the list.
        photo(rose, 2600, 1800);
        Uri picked = app.getContentResolver().call(MediaStore.AUTHORITY, "scan_file", rose.getAbsolutePath(), null).getParcelable(Intent.EXTRA_STREAM);
        shadowOf(picture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // After the gallery result the picture screen starts a crop screen; that screen's own
        // result is handed back as the framework would.
        Intent crop = Drive.nextStarted(1000);
        Activity cropper = Drive.start(crop);
        shadowOf(picture).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertTrue(Drive.until(10000, picture::isFinishing));
        String js = handBack(page, asked, picture);
        assertTrue(js, js.matches("javascript:setPicture\\('https://img.flowershop.example/upload/u\\d+.jpg','avatar'\\);"));
        // The avatar upload comes back cropped to 450x450.
        assertEquals("450x450", size(js.replaceFirst(".*'(https[^']*)'.*", "$1")));
    }

    @Test
    public void takenPictureUploadsUncroppedAndABadRequestClosesTheSheet() throws Exception {
        Activity page = page("http://app.shop.example/product/1.html");
        Intent asked = tap(page, "action:pickImage:{\"param\":\"p1\",\"act\":\"new\",\"crop_image\":\"false\"}");
        PictureActivity picture = Drive.start(asked);
        picture.findViewById(R.id.tv_take).performClick();
        Intent camera = Drive.nextStarted(1000);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // EXTRA_OUTPUT is a media URI; querying Phone gives the file path in column 0, and the
        // photo is written there as a camera would write it.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (Cursor file = app.getContentResolver().query(output, null, null, null, null)) {
            file.moveToFirst();
            photo(new File(file.getString(0)), 2600, 1800);
        }
        shadowOf(picture).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(Drive.until(10000, picture::isFinishing));
        String js = handBack(page, asked, picture);
        // An uncropped 2600x1800 picture is expected back at 650x450, each side divided by 4,
        // which keeps the 13:9 ratio.
        assertEquals("650x450", size(js.replaceFirst(".*'(https[^']*)','p1'.*", "$1")));

        // This link's JSON is percent-encoded and sets only act; the screen is already finishing
        // when start returns.
        PictureActivity bad = Drive.start(tap(page, "action:pickImage:%7B%22act%22%3A%22new%22%7D"));
        assertTrue(bad.isFinishing());
    }

    // ---- sound ----

    @Test
    public void recordedSoundPlaysAndUploadsWithItsToken() throws Exception {
        String token = "rec" + System.nanoTime();
        RecordActivity record = Drive.start(tap(page("http://app.shop.example/product/1.html"), "action:soundRecord:" + token));
        // record writes 1200 bytes, so the server should report size 1200.
        File amr = record(record, 1200);
        assertTrue(amr.getName().endsWith(".amr"));

        View play = record.findViewById(R.id.rl_play), rec = record.findViewById(R.id.rl_record);
        // Playing disables record until the 1000 ms media ends; after 1.2 s of idling record is
        // enabled again.
        play.performClick();
        assertFalse(rec.isEnabled());
        Drive.idle(1200);
        assertTrue(rec.isEnabled());

        // with no network the toast shows, nothing is sent and the screen is as before the tap
        ConnectivityManager net = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        // The upload count is read before the tap so that the later check shows the tap added
        // none.
        int sent = uploads().length();
        record.findViewById(R.id.rl_upload).performClick();
        assertEquals("网络不可用，请检查网络", ShadowToast.getTextOfLatestToast());
        Drive.idle(500);
        assertEquals(sent, uploads().length());
        assertTrue(play.isEnabled() && rec.isEnabled() && record.findViewById(R.id.rl_upload).isEnabled());
        // The saved network info is restored so that the following upload goes out.
        shadowOf(net).setActiveNetworkInfo(online);

        record.findViewById(R.id.rl_upload).performClick();
        assertTrue(Drive.until(5000, () -> "上传成功".equals(ShadowToast.getTextOfLatestToast())));
        JSONObject upload = lastUpload();
        assertEquals(token, upload.getString("token"));
        // The server reports the upload's token, host and byte size; 1200 matches the bytes
        // written.
        assertEquals("img.florist.example", upload.getString("host"));
        assertEquals("1200", upload.getString("size"));
    }

    @Test
    public void recordingRulesEmptyUploadSameTokenNewTokenAndBlankToken() throws Exception {
        Activity page = page("http://app.shop.example/product/1.html");
        RecordActivity first = Drive.start(tap(page, "action:soundRecord:tokA"));
        // An empty 0-byte recording gets the upload-failed toast.
        File amr = record(first, 0);
        first.findViewById(R.id.rl_upload).performClick();
        assertTrue(Drive.until(5000, () -> "上传失败".equals(ShadowToast.getTextOfLatestToast())));
        first.finish();

        // Reopening with the same token keeps the recording, so play is enabled. A different token
        // deletes the old file, and play starts disabled.
        RecordActivity again = Drive.start(tap(page, "action:soundRecord:tokA"));
        assertTrue(again.findViewById(R.id.rl_play).isEnabled());
        again.finish();
        RecordActivity other = Drive.start(tap(page, "action:soundRecord:tokB"));
        assertFalse(amr.exists());
        assertFalse(other.findViewById(R.id.rl_play).isEnabled());
        other.finish();

        // A screen started with no token uploads under 8888888.
        RecordActivity blank = Drive.start(new Intent(app, RecordActivity.class));
        record(blank, 10);
        blank.findViewById(R.id.rl_upload).performClick();
        assertTrue(Drive.until(5000, () -> "上传成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("8888888", lastUpload().getString("token"));
    }

    // ---- contacts ----

    @Test
    public void pickedContactWithTwoNumbersFillsTheRemindPageTwice() throws Exception {
        signIn();
        Activity page = page("http://app.shop.example/member/remind/");
        assertTrue(html.contains("action:openPersonSelect"));
        // The link starts a pick over Contacts.CONTENT_URI, and the result's id 7 matches the
        // contact Phone serves.
        Intent pick = tap(page, "action:openPersonSelect");
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        // Clearing the log leaves only this pick's huadebug lines.
        ShadowLog.clear();
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        Drive.idle(100);
        StringBuilder calls = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("huadebug")) {
            if (item.msg.startsWith("js = javascript:setPersonSelect")) {
                // substring(5) drops the "js = " prefix. Each of the contact's two numbers yields
                // one call, and the page's last loaded URL is the second.
                calls.append(item.msg.substring(5)).append('\n');
            }
        }
        assertEquals("javascript:setPersonSelect('王小花','13800001111');\n"
                + "javascript:setPersonSelect('王小花','010-62345678');\n", calls.toString());
        assertEquals("javascript:setPersonSelect('王小花','010-62345678');", shadowOf(web(page)).getLastLoadedUrl());
    }

    // ---- helpers ----

    /** The phone's gallery and address book: one picture, and a contact (id 7) with two numbers. */
    public static class Phone extends ContentProvider {
        /** Files of the media store; the id of each is its place in the list. */
        static final List<String> media = new ArrayList<>();

        /** Adds the file to the media store (MediaStore.scanFile); returns its content URI. */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // The id is the index after adding: the first file gets 0, the next 1. URIs are built
            // on the external images content URI.
            media.add(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media.size() - 1));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Media URIs return one row holding the path stored at the URI's id; an id past the
            // list makes get throw IndexOutOfBoundsException.
            if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
                MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
                c.addRow(new Object[] {media.get((int) ContentUris.parseId(uri))});
                return c;
            }
            // Any contacts path returns the single contact with id 7, whatever the selection.
            if (uri.getPath().startsWith("/contacts")) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                c.addRow(new Object[] {7, "王小花"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            // Phone rows are given only when the selection is exactly CONTACT_ID + " = 7"; any
            // other selection gets an empty cursor.
            if ((ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = 7").equals(selection)) {
                c.addRow(new Object[] {"13800001111"});
                c.addRow(new Object[] {"010-62345678"});
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The store is filled only through call; insert returns null, and delete and update
            // report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Signs in through the API, not the login screen, and keeps the returned username under
     * auto_username as LoginActivity does, so member pages load as signed in.
     */
    private void signIn() throws Exception {
        JSONObject reply = new JSONObject(Drive.fetch(
                "http://appok.florist.example/api/login/?act=login&login_name=13800000000&pass=123456"));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("auto_username", reply.getString("username")).commit();
    }

    /** Opens the URL in a detail screen as onItemClick does and plays the browser for it. */
    private Activity page(String url) throws Exception {
        return page(new Intent(app, BaseFragmentActivity.class)
                .putExtra(BaseFragmentActivity.EXTRA_FRAGMENT_TYPE, BaseFragmentActivity.TYPE_FRAGMENT_DETAIL)
                .putExtra("url", url));
    }

    private Activity page(Intent intent) throws Exception {
        Activity page = Drive.start(intent);
        // Sets html as a side effect; page(String) goes through here too.
        html = Drive.loadPage(web(page));
        return page;
    }

    private static WebView web(Activity page) {
        return page.findViewById(R.id.weview);
    }

    /** Taps a link of the page; returns the intent of the screen it starts. */
    private static Intent tap(Activity page, String link) {
        // drain first, so that nextStarted returns the screen this tap starts; the assert needs
        // the page's client to take over the URL.
        drain();
        assertTrue(Drive.tapLink(web(page), link));
        return Drive.nextStarted(1000);
    }

    /** Hands the finished screen's result back to the page; returns the script the page ran. */
    private static String handBack(Activity page, Intent asked, Activity screen) {
        shadowOf(page).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Drive.idle(100);
        // The 100 ms idle lets the page act on the result before its last loaded URL is read.
        return shadowOf(web(page)).getLastLoadedUrl();
    }

    /** Lets the fed words be heard by the voice screen the host started; returns what the host starts next. */
    private static Intent speakTo(Activity host) {
        // The host starts the voice screen first; once that finishes and its result is passed
        // back, the host starts the screen being returned.
        Intent asked = Drive.nextStarted(1000);
        Activity voice = Drive.start(asked);
        assertTrue(Drive.until(2000, voice::isFinishing));
        shadowOf(host).receiveResult(asked, shadowOf(voice).getResultCode(), shadowOf(voice).getResultIntent());
        return Drive.nextStarted(1000);
    }

    /** Drops the screens started so far. */
    private static void drain() {
        // nextStarted(0) does not wait: until with 0 ms skips its loop and checks the condition
        // once.
        while (Drive.nextStarted(0) != null) {
            // next
        }
    }

    private static Sensor accelerometer() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).addSensor(accelerometer);
        return accelerometer;
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** A shake: a still phone, then a jolt 100 ms later. */
    private static void shake(Sensor accelerometer, long ms) {
        for (float x : new float[] {0f, 25f}) {
            // Two events: x=0 at ms, then x=25 at ms+100, with z at 9.8 as gravity. Timestamps are
            // in nanoseconds, so 1000 gives 1,000,000,000 and 1,100,000,000.
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp((x > 0 ? ms + 100 : ms) * 1000000L).setValues(new float[] {x, 0f, 9.8f}).build());
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Records with the record button; writes what a recorder would (bytes of AMR) and stops. */
    private static File record(RecordActivity screen, int bytes) throws Exception {
        screen.findViewById(R.id.rl_record).performClick();
        // After a second of recording the countdown shows seconds. The app's file path is then
        // read from the "record" preference, and that many zero bytes are written there.
        Drive.idle(1100);
        assertTrue(text(screen, R.id.tv_countdown).contains("秒"));
        File amr = new File(PreferenceManager.getDefaultSharedPreferences(screen).getString("record", null));
        try (FileOutputStream out = new FileOutputStream(amr)) {
            out.write(new byte[bytes]);
        }
        // The second tap stops the recording and must enable upload.
        screen.findViewById(R.id.rl_record).performClick();
        assertTrue(screen.findViewById(R.id.rl_upload).isEnabled());
        return amr;
    }

    private static void photo(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid colour, written as lossless PNG; directories are made first.
        bitmap.eraseColor(0xFFCC3366);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Width x height of the image at the URL. */
    private static String size(String url) throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the header is read, so outWidth and outHeight are set without decoding the pixels.
        o.inJustDecodeBounds = true;
        try (InputStream in = new URL(url).openStream()) {
            BitmapFactory.decodeStream(in, null, o);
        }
        return o.outWidth + "x" + o.outHeight;
    }

    private static JSONArray uploads() throws Exception {
        // The server's _state lists every upload it has received, across tests.
        return new JSONObject(Drive.fetch("http://app.shop.example/_state")).getJSONArray("uploads");
    }

    private static JSONObject lastUpload() throws Exception {
        JSONArray uploads = uploads();
        // The most recent upload is the last element; an empty list makes getJSONObject throw.
        return uploads.getJSONObject(uploads.length() - 1);
    }
}
