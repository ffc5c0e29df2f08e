/*
 * Robolectric tests that feed a ShakeListener accelerometer readings through the shadow sensor
 * manager and count how often its shake callback fires. They check that construction alone
 * registers the listener, that a sudden swing on one axis counts as one shake, that stop()
 * unregisters it, and that small changes count for nothing.
 */
package com.raltenia.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ShakeListenerTest {
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private ShakeListener listener;
    private int shakes;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before the listener is built, since the first test expects
        // the listener to be registered straight after construction.
        sensors.addSensor(accelerometer);
        listener = new ShakeListener(context);
        listener.setOnShakeListener(() -> shakes++);
    }

    private void feed(long millis, float x, float y, float z) {
        // Times are given in milliseconds and scaled to the nanoseconds of a sensor timestamp:
        // 1100 ms becomes 1,100,000,000 ns.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(millis * 1000000L).setValues(new float[] {x, y, z}).build());
    }

    @Test
    public void listensFromConstructionAndReportsAShakeUntilStopped() {
        assertTrue(sensors.hasListener(listener));
        feed(1000, 0f, 0f, 9.8f);
        // x jumps from 0 to 25 within 100 ms while z stays at about gravity, and that one jump
        // must give exactly one shake.
        feed(1100, 25f, 0f, 9.8f);
        assertEquals(1, shakes);

        listener.stop();
        assertFalse(sensors.hasListener(listener));
    }

    @Test
    public void ignoresASmallMovement() {
        feed(1000, 0f, 0f, 9.8f);
        // No axis moves by more than 1 between readings, which must not count as a shake.
        feed(1100, 1f, 0.5f, 9.3f);
        feed(1200, 0f, 0f, 9.8f);
        assertEquals(0, shakes);
    }
}
