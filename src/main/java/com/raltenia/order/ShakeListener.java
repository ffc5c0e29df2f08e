/*
 * Turns accelerometer samples into shake callbacks: the constructor registers at once through
 * start, and onSensorChanged keeps the last accepted sample and its time. A callback fires when
 * the change between two accepted samples, scaled by the time between them, reaches the threshold.
 * stop unregisters, and start resets the time so the next sample only primes the state.
 */
package com.raltenia.order;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the accelerometer from construction on and reports a shake when the acceleration
 * changes fast enough between two samples.
 */
public class ShakeListener implements SensorEventListener {
	/** Speed of the acceleration change that counts as a shake. */
	private static final int SPEED_THRESHOLD = 2000;
	/** Shortest time between two samples, in milliseconds. */
	private static final int UPDATE_INTERVAL_TIME = 70;

	public interface OnShakeListener {
		void onShake();
	}

	private final SensorManager sensorManager;
	private OnShakeListener onShakeListener;
	private long lastUpdateTime;
	private float lastX, lastY, lastZ;

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		start();
	}

	public void start() {
		lastUpdateTime = 0;
		Sensor sensor = sensorManager == null ? null
				: sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// event.timestamp is in nanoseconds; dividing by one million gives milliseconds.
		long now = event.timestamp / 1000000L;
		long interval = now - lastUpdateTime;
		// Samples under 70 ms after the last accepted one are dropped without touching state, so
		// every measured gap is at least 70 ms and the division below never divides by zero.
		if (lastUpdateTime != 0 && interval < UPDATE_INTERVAL_TIME) {
			return;
		}
		float x = event.values[0], y = event.values[1], z = event.values[2];
		boolean first = lastUpdateTime == 0;
		float dx = x - lastX, dy = y - lastY, dz = z - lastZ;
		lastUpdateTime = now;
		lastX = x;
		lastY = y;
		lastZ = z;
		if (first) {
			return;
		}
		// Example: a change of (3, 4, 0) over 100 ms gives 5 / 100 * 10000 = 500, below the
		// threshold of 2000; the same change over 25 ms is never measured, because of the interval
		// check.
		double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / interval * 10000;
		if (speed >= SPEED_THRESHOLD && onShakeListener != null) {
			onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
