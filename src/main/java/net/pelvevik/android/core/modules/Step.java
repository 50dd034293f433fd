/*
 * Room entity for one step, with observation and processing times, an optional heading and a
 * sequence number; observationTimestamp and sequenceNumber form the key. toString leaves out both
 * the heading and its separator when heading is null, so the text holds either three or four
 * values.
 */
package net.pelvevik.android.core.modules;

import androidx.room.Entity;

import net.pelvevik.android.core.Sequenced;

@SuppressWarnings("PMD.DataClass")
@Entity(primaryKeys = {"observationTimestamp", "sequenceNumber"})
public final class Step implements Sequenced {

    private long observationTimestamp;
    private long processTimestamp;

    // Boxed so that a step without a heading can be stored as null.
    private Double heading;
    private int sequenceNumber;

    public Step(long observationTimestamp, long processTimestamp, Double heading,
                int sequenceNumber) {
        this.observationTimestamp = observationTimestamp;
        this.processTimestamp = processTimestamp;
        this.heading = heading;
        this.sequenceNumber = sequenceNumber;
    }

    public long getObservationTimestamp() {
        return observationTimestamp;
    }

    public void setObservationTimestamp(long observationTimestamp) {
        this.observationTimestamp = observationTimestamp;
    }

    public long getProcessTimestamp() {
        return processTimestamp;
    }

    public void setProcessTimestamp(long processTimestamp) {
        this.processTimestamp = processTimestamp;
    }

    public Double getHeading() {
        return heading;
    }

    public void setHeading(Double heading) {
        this.heading = heading;
    }

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public String toString() {
        // Example: heading 90.0 gives "90.0" and a BeaconLastSeen separator, then the two
        // timestamps and the sequence number; with a null heading the text starts directly at the
        // observation timestamp.
        return (heading == null ? "" : heading + BeaconLastSeen.decode("")) +
                observationTimestamp + MonitoringInfo.decode("") +
                processTimestamp + BeaconLastSeen.decode("") +
                sequenceNumber;
    }
}
