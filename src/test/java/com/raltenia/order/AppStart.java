package com.raltenia.order;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): brings up the local shop server, starts the launcher activity
 * from the manifest under Robolectric, lets the splash run its course to the main screen, and
 * saves a PNG of each screen reached under target/screens, printing the activity names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Drive.server();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = Drive.start(intent);
        for (int i = 0; screen != null && i < 5; i++) {
            Drive.idle(1500);
            String name = screen.getClass().getSimpleName();
            System.out.println("screen: " + name + " -> " + Drive.screenshot(screen, i + "-" + name));
            Intent next = Drive.nextStarted(4000);
            if (next == null) {
                break;
            }
            screen = Drive.start(next);
        }
    }
}
