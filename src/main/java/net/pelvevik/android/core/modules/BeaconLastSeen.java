/*
 * Immutable pair of a beacon id and a timestamp, whose toString joins them with a separator from
 * MonitoringInfo's decoder. The class also offers its own static decoder, which Step uses for its
 * separators.
 */
package net.pelvevik.android.core.modules;

public final class BeaconLastSeen {

    private final String beaconId;
    private final long timestamp;

    public BeaconLastSeen(String beaconId, long timestamp) {
        this.beaconId = beaconId;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return beaconId + MonitoringInfo.decode("") + timestamp;
    }

    // Decodes a string obfuscated with two alternating XOR keys, working from the end
    public static String decode(Object encoded) {
        String text = (String) encoded;
        int length = text.length();
        char[] chars = new char[length];
        // Same backward pairing as the other decoders, with 0x1a applied to the last character and
        // 0x7c to the one before it.
        int index = length - 1;
        while (index >= 0) {
            char current = text.charAt(index);
            int next = index - 1;
            chars[index] = (char) (current ^ 0x1a);
            if (next < 0) {
                break;
            }
            index = next - 1;
            chars[next] = (char) (text.charAt(next) ^ 0x7c);
        }
        return new String(chars);
    }
}
