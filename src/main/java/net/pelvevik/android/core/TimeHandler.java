/*
 * Keeps one offset in milliseconds between the device's wall clock and the server's, learned from
 * each response's date header. The offset is added to every time the SDK hands out, and
 * getObservationTime builds on getCurrentTime, so observation times carry the same correction.
 */
package net.pelvevik.android.core;

import android.os.SystemClock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's clock: this device's time, corrected by the server's time.
 */
public final class TimeHandler {

    /**
     * Zero until a readable header arrives, so until then the clock is the device's own.
     */
    private volatile long offset;

    /**
     * Learns the clock's offset from the server's time header (an HTTP date), allowing half of the
     * request's round trip for the answer's way back. A missing or unreadable header changes nothing.
     */
    public void processAPITime(String serverTimeHeader, long elapsedMs) {
        if (serverTimeHeader == null) {
            return;
        }
        try {
            // A new format is made on each call because SimpleDateFormat keeps state and can't be
            // shared between threads; Locale.US lets the English day and month names parse
            // whatever the device's locale.
            long serverTime = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                    .parse(serverTimeHeader).getTime();
            // For example, a header of 12:00:00 with a 400 ms round trip, read when the device
            // shows 12:00:01.000, gives an offset of 200 - 1000 = -800 ms.
            offset = serverTime + elapsedMs / 2 - System.currentTimeMillis();
        } catch (ParseException exception) {
            // keep the offset learned before
        }
    }

    public long getCurrentTime() {
        return System.currentTimeMillis() + offset;
    }

    /**
     * Turns a sensor or scan timestamp (nanoseconds since boot) into this clock's milliseconds.
     */
    public long getObservationTime(long sensorTimestamp) {
        // For example, a scan stamped 300 ms before now in elapsed time gives getCurrentTime() -
        // 300; remainders under a millisecond are truncated.
        return getCurrentTime() - TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos() - sensorTimestamp);
    }
}
