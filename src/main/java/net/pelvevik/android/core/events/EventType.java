/*
 * The kinds of events tasks can subscribe to; all returns them as a fixed-size list in declaration
 * order.
 */
package net.pelvevik.android.core.events;

import java.util.Arrays;
import java.util.List;

public enum EventType {
    POLL,
    ROTATION_VECTOR,
    ACCELEROMETER,
    STEP;

    public static List<EventType> all() {
        return Arrays.asList(values());
    }
}
