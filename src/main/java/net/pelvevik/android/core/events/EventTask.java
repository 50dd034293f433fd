/*
 * Pairs a named handler with the event types it reacts to: isRelevantEvent checks membership in
 * that list and eventFunction forwards the event to the handler. The class also carries a static
 * string decoder.
 */
package net.pelvevik.android.core.events;

import java.util.List;

@SuppressWarnings("PMD.DataClass")
public final class EventTask {
    private final String name;
    private final List<EventType> eventTypes;
    private final EventFunction handler;

    public EventTask(final String name, final List<EventType> eventTypes,
                     final EventFunction handler) {
        this.name = name;
        this.eventTypes = eventTypes;
        this.handler = handler;
    }

    public String getName() {
        return name;
    }

    public boolean isRelevantEvent(EventType eventType) {
        // Matching uses equals on the stored list, so duplicate entries in the list have no extra
        // effect.
        return eventTypes.contains(eventType);
    }

    public void eventFunction(EventType eventType) {
        handler.run(eventType);
    }

    // Decodes a string obfuscated with two alternating XOR keys, working from the end
    public static String decode(Object encoded) {
        // The argument is cast to String, so a non-String throws ClassCastException and null
        // throws NullPointerException at length().
        String text = (String) encoded;
        int length = text.length();
        char[] chars = new char[length];
        // Works backwards in pairs: the last character is XORed with 0x34 and the one before with
        // 0x63; for length 3, indices 2 and 0 use 0x34 and index 1 uses 0x63.
        int index = length - 1;
        while (index >= 0) {
            char current = text.charAt(index);
            int next = index - 1;
            chars[index] = (char) (current ^ 0x34);
            // Reached only for odd lengths, when index 0 has no partner before it.
            if (next < 0) {
                break;
            }
            index = next - 1;
            chars[next] = (char) (text.charAt(next) ^ 0x63);
        }
        return new String(chars);
    }
}
