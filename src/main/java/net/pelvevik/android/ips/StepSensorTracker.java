/*
 * Turns device motion into steps: it registers one listener for the game rotation vector and the
 * accelerometer at 100 Hz, the listener feeds samples to a StepCounter on a worker thread, and
 * each detected step becomes a Step given to the data handler, with a STEP event fired.
 * restartIfStale re-registers the sensors when no event has arrived for ten seconds, relying on
 * the listener updating lastSensorTime.
 */
package net.pelvevik.android.ips;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.stepcounter.StepCounter;

final class StepSensorTracker {

	private static final int SAMPLE_LIMIT = 100;

	private final SensorManager sensorManager;
	final EventManager eventManager;

	private final IpsDataHandler processor;

	private final SensorEventListener sensorListener;
	final StepCounter stepCounter;
	final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Index given to the next Step; starts at 0 and wraps after Integer.MAX_VALUE.
	 */
	private int stepCount = 0;
	long lastSensorTime;

	/**
	 * Latest rotation vector written by the listener; until the first one arrives, accelerometer
	 * samples are dropped.
	 */
	float[] rotationVector;

	public StepSensorTracker(SensorManager sensorManager, TimeHandler timeHandler,
							 EventManager eventManager, IpsDataHandler processor) {
		this.sensorListener = this.createSensorListener();
		this.sensorManager = sensorManager;
		this.eventManager = eventManager;
		this.processor = processor;

		stepCounter = new StepCounter();
		stepCounter.addOnStepUpdateListener((startTimestamp, heading) -> {
			// The counter's start timestamp is mapped to observation time while the receipt time
			// is now, so each Step carries both.
			long obsTimestamp = timeHandler.getObservationTime(startTimestamp);
			long receiptTime = timeHandler.getCurrentTime();

			// The Step takes the count before it is incremented, so the first step is numbered 0.
			Step step = new Step(obsTimestamp, receiptTime, heading, stepCount);
			processor.handleStep(step);
			this.incrementStepCount();
			eventManager.eventTrigger(EventType.STEP);
		});
	}

	private void incrementStepCount() {
		if (stepCount == Integer.MAX_VALUE) {
			stepCount = 0;
		} else {
			stepCount++;
		}
	}

	public void start() {
		// Reset before registering so staleness is measured from this start and restartIfStale
		// does not fire right after a restart.
		lastSensorTime = System.currentTimeMillis();
		// sampling period of 10000 microseconds
		sensorManager.registerListener(
				this.sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR), 10000);
		sensorManager.registerListener(
				this.sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 10000);
	}

	public void restartIfStale()
	{
		long now = System.currentTimeMillis();

		// More than 10 s without any sensor event, measured on the wall clock, counts as stale.
		if ((now - lastSensorTime) > TimeUnit.SECONDS.toMillis(10))
		{
			processor.logMessage(IpsDataHandler.decode(""));
			stop();
			start();
		}
	}

	public void stop() {
		// Unregisters the listener from both sensors at once; the worker executor keeps running.
		sensorManager.unregisterListener(this.sensorListener);
	}

	private SensorEventListener createSensorListener() {
		return new SensorEventHandler(this);
	}
}
