/*
 * Mutable container for a latestBt value and two lists, one of last-seen records and one of
 * battery levels. The setters store the given list reference and the getters return it, so caller
 * and container share the same list, and both lists are null until set. The class also hosts the
 * static decoder used for separators, tags and preference names across these files.
 */
package net.pelvevik.android.core.modules;

import java.util.List;

@SuppressWarnings("PMD.DataClass")
public final class MonitoringInfo {

    private long latestBt;

    private List<BeaconLastSeen> beaconsLastSeen;

    private List<BeaconBatteryLevel> beaconBatteryLevels;

    public long getLatestBt() {
        return latestBt;
    }

    public void setLatestBt(long latestBt) {
        this.latestBt = latestBt;
    }

    public List<BeaconLastSeen> getBeaconsLastSeen() {
        return beaconsLastSeen;
    }

    public void setBeaconsLastSeen(List<BeaconLastSeen> beaconsLastSeen) {
        this.beaconsLastSeen = beaconsLastSeen;
    }

    public List<BeaconBatteryLevel> getBeaconBatteryLevels() {
        return beaconBatteryLevels;
    }

    public void setBeaconBatteryLevels(List<BeaconBatteryLevel> beaconBatteryLevels) {
        this.beaconBatteryLevels = beaconBatteryLevels;
    }

    // Decodes a string obfuscated with two alternating XOR keys, working from the end
    public static String decode(Object encoded) {
        String text = (String) encoded;
        int length = text.length();
        char[] chars = new char[length];
        // Backward pairing as in the other decoders: 0x13 goes on the last character and 0x3a on
        // the one before; for length 4, indices 3 and 1 use 0x13 and indices 2 and 0 use 0x3a.
        int index = length - 1;
        while (index >= 0) {
            char current = text.charAt(index);
            int next = index - 1;
            chars[index] = (char) (current ^ 0x13);
            if (next < 0) {
                break;
            }
            index = next - 1;
            chars[next] = (char) (text.charAt(next) ^ 0x3a);
        }
        return new String(chars);
    }
}
