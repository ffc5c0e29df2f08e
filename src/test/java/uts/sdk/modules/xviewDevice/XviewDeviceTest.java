/*
 * Tests the xviewDevice module's Kotlin functions from Java. It covers how the OS id is chosen,
 * which register callback is used, and that the JS-facing queries answer on the main looper with
 * values taken from Android. Recorder collects the callbacks' arguments. await polls a condition
 * while idling the main looper and fails if the condition is still false after five seconds.
 */
package uts.sdk.modules.xviewDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.dcloud.uts.UTSCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XviewDeviceTest {
    /** A JS callback that records its answers and whether one came off the main looper. */
    static class Recorder extends UTSCallback {
        /**
         * A thread-safe list, because invoke may be called from a thread other than the test's.
         */
        final List<Object> got = new CopyOnWriteArrayList<>();
        volatile boolean offMain;

        @Override
        public void invoke(Object... args) {
            // The flag is or-ed, so one call off the main looper keeps it true for the rest of the
            // test.
            offMain |= Looper.myLooper() != Looper.getMainLooper();
            got.add(args.length > 0 ? args[0] : "called");
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the deadline, so a late or missing callback
        // fails with "no callback".
        assertTrue("no callback", done.getAsBoolean());
    }

    @Test
    public void osIdIsAndroidIdElseUuidElseNone() {
        // The first argument is the Android id, the second its type name and the third a uuid; a
        // non-empty Android id wins and is typed by the second argument.
        OsIdResult r = IndexKt.resolveAppOsId("aid", "androidId", "u1");
        assertEquals("aid", r.getOsId());
        assertEquals("androidId", r.getOsType());
        r = IndexKt.resolveAppOsId("", "androidId", "u1");
        assertEquals("u1", r.getOsId());
        assertEquals("uuid", r.getOsType());
        // With both ids empty, the id is "" and the type "none".
        r = IndexKt.resolveAppOsId("", "androidId", "");
        assertEquals("", r.getOsId());
        assertEquals("none", r.getOsType());

        // Robolectric's settings provider now returns this ANDROID_ID, which getDeviceIdSync picks
        // up as the androidId case.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "aid9");
        XviewUniqueIdInfo id = IndexKt.getDeviceIdSync();
        assertEquals("aid9", id.getOsId());
        assertEquals("androidId", id.getOsType());
    }

    @Test
    public void registerCallsSuccessOverCompleteOnMain() throws InterruptedException {
        Function0<Unit> success = () -> Unit.INSTANCE;
        Function0<Unit> complete = () -> Unit.INSTANCE;
        // No options means no callback to call.
        assertNull(IndexKt.resolveRegisterCallback(null));
        assertSame(complete, IndexKt.resolveRegisterCallback(new XviewRegisterOptions(null, complete)));
        // success takes precedence whenever it is set; complete is used only when success is null.
        assertSame(success, IndexKt.resolveRegisterCallback(new XviewRegisterOptions(success, complete)));

        Recorder jsSuccess = new Recorder();
        Recorder jsComplete = new Recorder();
        XviewRegisterOptionsJSONObject both = new XviewRegisterOptionsJSONObject();
        both.setSuccess(jsSuccess);
        both.setComplete(jsComplete);
        IndexKt.registerByJs(both);
        XviewRegisterOptionsJSONObject completeOnly = new XviewRegisterOptionsJSONObject();
        completeOnly.setComplete(jsComplete);
        IndexKt.registerByJs(completeOnly);
        // jsComplete gets exactly one call: the first registration calls only success, and the
        // second, which has no success, calls complete.
        await(() -> jsSuccess.got.size() == 1 && jsComplete.got.size() == 1);
        // Both JS callbacks must run on the main looper.
        assertFalse(jsSuccess.offMain || jsComplete.offMain);

        // Registration gave the install a uuid, used while Android has no ANDROID_ID.
        XviewUniqueIdInfo id = IndexKt.getDeviceIdSync();
        assertEquals("uuid", id.getOsType());
        // The uuid used in place of the Android id is non-empty.
        assertFalse(id.getOsId().isEmpty());
    }

    @Test
    public void byJsAnswersOnMainWithAndroidValuesAndReusesWrapper() throws InterruptedException {
        Recorder device = new Recorder();
        Recorder platform = new Recorder();
        Recorder uniqueId = new Recorder();
        IndexKt.getDeviceInfoByJs(device);
        // The first call attaches a JS wrapper to the callback, and the repeated call must reuse
        // it rather than make a new one.
        Object wrapper = device.getFnJS();
        assertNotNull(wrapper);
        IndexKt.getDeviceInfoByJs(device);
        assertSame(wrapper, device.getFnJS());
        IndexKt.getPlatformInfoByJs(platform);
        IndexKt.getDeviceIdByJs(uniqueId);
        // device expects two answers, because it was passed in twice.
        await(() -> device.got.size() == 2 && platform.got.size() == 1 && uniqueId.got.size() == 1);
        assertFalse(device.offMain || platform.offMain || uniqueId.offMain);

        XviewDeviceInfo info = (XviewDeviceInfo) device.got.get(0);
        DisplayMetrics m = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // The width is in dp, px divided by density and rounded: 720 px at density 2.0 gives 360.
        assertEquals(Math.round(m.widthPixels / m.density), info.getScreenWidth().intValue());
        assertEquals(Math.round(m.heightPixels / m.density), info.getScreenHeight().intValue());
        // The device info's deviceId is the same id that getDeviceIdByJs returns on its own.
        assertEquals(((XviewUniqueIdInfo) uniqueId.got.get(0)).getId(), info.getDeviceId());
        XviewPlatformInfo p = (XviewPlatformInfo) platform.got.get(0);
        // The platform info reports the build's model and release string unchanged.
        assertEquals(Build.MODEL, p.getModel());
        assertEquals(Build.VERSION.RELEASE, p.getSystemVersion());
    }
}
