/*
 * Room entity for one sighting of an observed id with its rssi, an observation time and a
 * processing time. The composite key of observationTimestamp and sequenceNumber lets several rows
 * share a timestamp as long as their sequence numbers differ. It meets Sequenced by returning its
 * stored sequence number. toString writes the fields in a fixed order.
 */
package net.pelvevik.android.core.modules;

import androidx.room.Entity;

import net.pelvevik.android.core.Sequenced;
import net.pelvevik.android.core.events.EventTask;

@SuppressWarnings("PMD.DataClass")
@Entity(primaryKeys = {"observationTimestamp", "sequenceNumber"})
public final class BluetoothObservation implements Sequenced {
    private String observedId;
    private long observationTimestamp;
    private long processTimestamp;
    private int rssi;
    private int sequenceNumber;

    public BluetoothObservation(String observedId, long observationTimestamp, long processTimestamp,
                                int rssi, int sequenceNumber) {
        this.observedId = observedId;
        this.observationTimestamp = observationTimestamp;
        this.processTimestamp = processTimestamp;
        this.rssi = rssi;
        this.sequenceNumber = sequenceNumber;
    }

    public String getObservedId() {
        return observedId;
    }

    public void setObservedId(String observedId) {
        this.observedId = observedId;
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

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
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
        // Order is observedId, rssi, observationTimestamp, processTimestamp, sequenceNumber, with
        // MonitoringInfo and EventTask separators alternating; a null observedId prints as "null".
        return observedId + MonitoringInfo.decode("") + rssi + EventTask.decode("") +
                observationTimestamp + MonitoringInfo.decode("") + processTimestamp +
                EventTask.decode("") + sequenceNumber;
    }
}
