/*
 * Receives rotation-vector and accelerometer events for StepSensorTracker, stamps the tracker's
 * last sensor time for its staleness check, and hands each accelerometer sample, paired with the
 * latest rotation vector, to the step counter on the tracker's single worker thread.
 */
package net.pelvevik.android.ips;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import net.pelvevik.android.core.events.EventType;

final class SensorEventHandler
	implements SensorEventListener {
	final StepSensorTracker tracker;

	SensorEventHandler(StepSensorTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event != null && event.sensor != null) {
			tracker.lastSensorTime = System.currentTimeMillis();
			int type = event.sensor.getType();
			if (type == Sensor.TYPE_GAME_ROTATION_VECTOR) {
				// Values are cloned because the framework may reuse event arrays; accelerometer
				// samples enqueued earlier keep the vector they captured.
				tracker.rotationVector = event.values.clone();
				tracker.eventManager.eventTrigger(EventType.ROTATION_VECTOR);
			} else if (type == Sensor.TYPE_ACCELEROMETER && tracker.rotationVector != null) {
				// enqueue the new sample once a rotation vector is available
				long timestamp = event.timestamp;
				float[] values = event.values.clone();
				float[] rotationVector = tracker.rotationVector;
				// The single-thread executor keeps samples in arrival order and off the sensor
				// callback thread.
				tracker.executor.submit(() -> tracker.stepCounter.processSample(timestamp, values, rotationVector));
				tracker.eventManager.eventTrigger(EventType.ACCELEROMETER);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
}
