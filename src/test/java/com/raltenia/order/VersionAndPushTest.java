/*
 * Robolectric tests of the version check the main screen runs when started, the APK download it
 * hands to DownloadApkService and then InstallActivity, and the push content passed to it in the
 * customcontent extra. Each test starts with Drive.server(). The enforced test points
 * Constants.URL_CHECK_VERSION at a local JDK HttpServer, then restores the field and stops the
 * server afterwards.
 */
package com.raltenia.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;

import com.raltenia.order.DownloadApkService.FileInfo;
import com.raltenia.utils.Constants;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

/** Version check, APK download and install; push content opened by the main screen. */
@RunWith(RobolectricTestRunner.class)
public class VersionAndPushTest {
    @Before
    public void setUp() {
        Drive.server();
    }

    static HomeActivity home(String customcontent) {
        // Push content rides in the customcontent extra, and null starts the main screen plainly.
        return Drive.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("customcontent", customcontent));
    }

    static AlertDialog versionDialog() {
        // Waits up to 5 s for the check's answer to raise a dialog.
        assertTrue(Drive.until(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newVersionIsDownloadedWithProgressAndHandedToTheInstaller() throws Exception {
        // External storage is reported as mounted for the download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        home(null);
        AlertDialog dialog = versionDialog();
        assertEquals("新增摇一摇送礼\n修复已知问题", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Drive.idle(100);
        // Robolectric only records started services, so the service is built and run by hand with
        // the recorded intent.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("http://app.florist.example/download/shop-1.1.0.apk", download.getStringExtra("url"));
        Robolectric.buildService(DownloadApkService.class, download).create().startCommand(0, 1);
        Intent install = Drive.nextStarted(5000);
        assertEquals(InstallActivity.class.getName(), install.getComponent().getClassName());
        FileInfo info = (FileInfo) install.getSerializableExtra("info");
        // The saved file opens as a zip whose assets/version.txt reads 1.1.0, the version named in
        // its URL.
        try (ZipFile apk = new ZipFile(info.filePath)) {
            assertEquals("1.1.0", new String(apk.getInputStream(apk.getEntry("assets/version.txt")).readAllBytes(), StandardCharsets.UTF_8));
        }
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 2 is posted by the download, and none with id 0.
        assertNotNull(shadowOf(nm).getNotification(2));
        assertNull(shadowOf(nm).getNotification(0));
        Drive.start(install);
        Intent installer = Drive.nextStarted(1000);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets the saved file by its path, with the APK MIME type.
        assertTrue(installer.getData().getPath().endsWith(info.filePath));
    }

    @Test
    public void enforcedVersionHasNoCancelAndClosesTheAppWhenDismissed() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL below.
        HttpServer upgrade = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        upgrade.createContext("/", x -> {
            // The answer marks version 2.0 as enforced.
            byte[] body = "{\"version\":\"2.0\",\"enforce\":\"true\",\"downloadUrl\":\"http://app.florist.example/download/shop-2.0.apk\"}".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        upgrade.start();
        // The URL is a static field, so the old value is kept and put back in finally for other
        // tests.
        String url = Constants.URL_CHECK_VERSION;
        Constants.URL_CHECK_VERSION = "http://localhost:" + upgrade.getAddress().getPort() + "/api/upgrade/";
        try {
            HomeActivity home = home(null);
            AlertDialog dialog = versionDialog();
            // An enforced update offers no negative button.
            assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
            // Both halves of BACK are sent, since a dialog acts on back at key up. Dismissing it
            // this way finishes the main screen.
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            Drive.idle(100);
            assertTrue(home.isFinishing());
        } finally {
            Constants.URL_CHECK_VERSION = url;
            upgrade.stop(0);
        }
    }

    @Test
    public void pushOfType1ChecksTheVersionAndType3OpensItsPage() {
        // With the installed version set to 1.1.0, the type-1 push's check ends in a toast and no
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.raltenia.order").versionName = "1.1.0";
        home("{\"type\":1}");
        assertTrue(Drive.until(5000, () -> "当前版本已为最新".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The type-3 url on another host is opened on app.shop.example with the same path, so
        // legacy.shop.example/product/3.html becomes app.shop.example/product/3.html.
        home("{\"type\":3,\"url\":\"http://legacy.shop.example/product/3.html\",\"alert\":\"新品\"}");
        Intent page = Drive.nextStarted(1000);
        assertEquals(BaseFragmentActivity.TYPE_FRAGMENT_DETAIL, page.getIntExtra(BaseFragmentActivity.EXTRA_FRAGMENT_TYPE, 0));
        assertEquals("http://app.shop.example/product/3.html", page.getStringExtra("url"));
    }
}
