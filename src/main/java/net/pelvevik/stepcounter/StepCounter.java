/*
 * Turns accelerometer and rotation-vector samples into step events for the listeners added
 * beforehand. Fields carry state from one processSample call to the next, so samples need to
 * arrive one at a time and in time order.
 */
package net.pelvevik.stepcounter;

import android.hardware.SensorManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Detects steps from accelerometer samples turned into the world frame with the rotation vector: a rise of
 * vertical acceleration above a threshold is a step, at most one a quarter second. Its heading is the device's
 * azimuth in radians.
 */
public final class StepCounter {

    /**
     * Compared with vertical acceleration after gravity is subtracted, so a still device reads
     * about 0.
     */
    private static final double STEP_THRESHOLD = 1.5; // m/s², above gravity
    private static final long MIN_STEP_INTERVAL = TimeUnit.MILLISECONDS.toNanos(250);

    /**
     * Copy-on-write so a listener added during a delivery does not disturb the loop.
     */
    private final List<OnStepUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];

    /**
     * Starts at 0, so the first positive sample is taken as a rise.
     */
    private double lastVertical;
    private long riseStart;
    /**
     * One step per crossing; cleared only once the value falls below the threshold.
     */
    private boolean aboveThreshold;
    private Long lastStepTime;

    public interface OnStepUpdateListener {
        /**
         * @param startTimestamp when the step began, in the samples' nanoseconds
         * @param heading        azimuth in radians
         */
        void onStepUpdate(long startTimestamp, Double heading);
    }

    public void addOnStepUpdateListener(OnStepUpdateListener listener) {
        listeners.add(listener);
    }

    /**
     * @param timestamp      the sample's time in nanoseconds
     * @param acceleration   in the device's frame, m/s²
     * @param rotationVector the device's rotation vector
     */
    public void processSample(long timestamp, float[] acceleration, float[] rotationVector) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
        // Row 3 is world up in device coordinates: for a device lying flat it is (0, 0, 1), so a z
        // reading of about 11.31 gives 1.5.
        double vertical = rotationMatrix[6] * acceleration[0] + rotationMatrix[7] * acceleration[1]
                + rotationMatrix[8] * acceleration[2] - SensorManager.GRAVITY_EARTH;

        if (lastVertical <= 0 && vertical > 0) {
            riseStart = timestamp;
        }
        if (vertical > STEP_THRESHOLD && !aboveThreshold) {
            aboveThreshold = true;
            // A crossing within 250 ms of the last step still sets the latch, so the same peak
            // cannot fire later.
            if (lastStepTime == null || timestamp - lastStepTime >= MIN_STEP_INTERVAL) {
                lastStepTime = timestamp;
                SensorManager.getOrientation(rotationMatrix, orientation);
                for (OnStepUpdateListener listener : listeners) {
                    listener.onStepUpdate(riseStart, (double) orientation[0]);
                }
            }
        } else if (vertical < STEP_THRESHOLD) {
            aboveThreshold = false;
        }
        lastVertical = vertical;
    }
}
