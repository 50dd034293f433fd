/*
 * Room entity for one log message, keyed by timestamp plus sequence number so several lines with
 * the same timestamp can coexist. toString puts the timestamp first, then the message, then the
 * sequence number, with decoded separators between them.
 */
package net.pelvevik.android.core.modules;

import androidx.room.Entity;

import net.pelvevik.android.core.Sequenced;
import net.pelvevik.android.core.events.EventTask;

@SuppressWarnings("PMD.DataClass")
@Entity(primaryKeys = {"timestamp", "sequenceNumber"})
public final class LogLine implements Sequenced {
    private String log;
    private long timestamp;
    private int sequenceNumber;

    public LogLine(String log, long timestamp, int sequenceNumber) {
        this.log = log;
        this.timestamp = timestamp;
        this.sequenceNumber = sequenceNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    @Override
    public String toString() {
        return timestamp + EventTask.decode("") + log + Surface.decode("") + sequenceNumber;
    }
}
