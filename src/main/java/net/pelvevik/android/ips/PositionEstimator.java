/*
 * Bridges positioning data to the native engine held in a CWrapper: observations of known beacons
 * and steps with a heading are fed in, and estimatePosition asks the engine to update to the
 * current time and packs its results into a Position. Beacons are matched by observed id against
 * each beacon's rfid, so the beacon list must be set before observations can count. destroy passes
 * the handle to g and is called by the module when it stops.
 */
package net.pelvevik.android.ips;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.Beacons;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Step;

final class PositionEstimator {

    /**
     * Rfid to beacon; replaced wholesale by setBeacons.
     */
    private final Map<String, Beacon> beaconMap = new HashMap<>();
    private final TimeHandler timeHandler;
    private final CWrapper wrapper;

    /**
     * Number given to each estimate; starts at 0 and wraps to 0 after Integer.MAX_VALUE.
     */
    private int sequence = 0;

    public PositionEstimator(TimeHandler timeHandler) throws NativeInitException {
        this.timeHandler = timeHandler;
        this.wrapper = new CWrapper();
    }

    public void destroy() {
        this.wrapper.g(wrapper.getHandle());
    }

    /**
     * Passes a step with a heading to the native engine.
     */
    public void addStep(Step step) {
        // Steps without a heading are dropped and never reach the engine.
        if (step.getHeading() != null) {
            wrapper.c(wrapper.getHandle(), step.getObservationTimestamp(),
                    step.getHeading());
        }
    }

    /**
     * Passes the observation to the native engine. Returns true if the observed beacon is known.
     */
    public boolean handleObservation(BluetoothObservation observation) {
        // look up the observed beacon
        Beacon beacon = this.beaconMap.get(observation.getObservedId());

        if (beacon != null) {
            // process observation value
            this.wrapper.b(wrapper.getHandle(), beacon.getEncryptedString(),
                    beacon.getPreEncryptedValueLength(),
                    observation.getObservationTimestamp(),
                    observation.getRssi());
            return true;
        } else {
            return false;
        }
    }

    public Position estimatePosition() {
        // One timestamp serves both as the time the engine updates to and as the position's time.
        long receiptTime = this.timeHandler.getCurrentTime();

        // time the native update
        long calcStartTime = SystemClock.elapsedRealtime();
        // Only this call is timed; the elapsed milliseconds go into the Position alongside the
        // results of e, f and h.
        this.wrapper.d(wrapper.getHandle(), receiptTime);
        long calcEndTime = SystemClock.elapsedRealtime();

        Position position = new Position(receiptTime, wrapper.e(wrapper.getHandle()),
                wrapper.f(wrapper.getHandle()),
                wrapper.h(wrapper.getHandle()),
                calcEndTime - calcStartTime,
                this.sequence);

        // Incremented after the Position is built, so the first position carries sequence 0.
        incrementSequence();

        return position;
    }

    public void setBeacons(Beacons beacons) {
        // clear beacons
        this.beaconMap.clear();
        // index beacons by rfid
        for (Beacon beacon : beacons.getBeaconList()) {
            this.beaconMap.put(beacon.getRfid(), beacon);
        }
    }

    private void incrementSequence() {
        if (this.sequence == Integer.MAX_VALUE) {
            this.sequence = 0;
        } else {
            this.sequence++;
        }
    }
}
