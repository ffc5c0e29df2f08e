/*
 * Acts as the uni-app host for the xviewDevice module and prints what it answers. It registers,
 * waits for the register callback, then asks for the device id, device info and platform info
 * through JS callbacks, and finally through the Sync calls. Every callback prints its first
 * argument's getter values and bumps one shared counter. await polls that counter while idling the
 * main looper, so callbacks posted there can run.
 */
package uts.sdk.modules.xviewDevice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import io.dcloud.uts.UTSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the uni-app host: registers, then asks for the device id, device info and platform info,
 * by JS callbacks and by the Sync forms, and prints the answers.
 * Run: mvn -q test -Dtest=XviewDeviceExample
 */
@RunWith(RobolectricTestRunner.class)
public class XviewDeviceExample {
    /**
     * Counts every callback that has arrived; await compares it against the total expected so far.
     */
    private final AtomicInteger answers = new AtomicInteger();

    private UTSCallback printer(String name) {
        return new UTSCallback() {
            @Override
            public void invoke(Object... args) {
                // A callback given no arguments prints "called" in place of field values.
                System.out.println(name + ": " + (args.length > 0 ? fields(args[0]) : "called"));
                answers.incrementAndGet();
            }
        };
    }

    /** The object's Kotlin properties, read through their getters. */
    private static String fields(Object o) {
        StringBuilder sb = new StringBuilder();
        for (java.lang.reflect.Method m : o.getClass().getMethods()) {
            // Only public no-argument getters count, and getClass is skipped because Object
            // declares it.
            if (m.getName().startsWith("get") && m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class) {
                try {
                    // Dropping the "get" prefix leaves the property name, e.g. getOsId prints as
                    // OsId=....
                    sb.append(m.getName().substring(3)).append('=').append(m.invoke(o)).append(' ');
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return sb.toString().trim();
    }

    private void await(int count) throws InterruptedException {
        // The wait gives up after five seconds without failing, so a missing callback only shows
        // as a missing printed line.
        long end = System.currentTimeMillis() + 5000;
        while (answers.get() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Idling the main looper runs callbacks that were posted there while the test thread
            // slept.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws InterruptedException {
        XviewRegisterOptionsJSONObject options = new XviewRegisterOptionsJSONObject();
        options.setComplete(printer("register complete"));
        IndexKt.registerByJs(options);
        // Registration is awaited first, so the queries run against a registered module.
        await(1);
        IndexKt.getDeviceIdByJs(printer("getDeviceIdByJs"));
        IndexKt.getDeviceInfoByJs(printer("getDeviceInfoByJs"));
        IndexKt.getPlatformInfoByJs(printer("getPlatformInfoByJs"));
        // 4 is the register callback plus the three queries.
        await(4);
        // The Sync calls return their objects directly, so no waiting is needed here.
        System.out.println("getDeviceIdSync: " + fields(IndexKt.getDeviceIdSyncByJs()));
        System.out.println("getDeviceInfoSync: " + fields(IndexKt.getDeviceInfoSyncByJs()));
        System.out.println("getPlatformInfoSync: " + fields(IndexKt.getPlatformInfoSyncByJs()));
    }
}
