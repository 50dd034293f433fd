/*
 * Keeps per-beacon monitoring state built from raw beacon payloads: each payload that yields an id
 * updates that beacon's latest battery level and its newest seen timestamp. Both maps are keyed by
 * the parsed beacon id and nothing here removes entries. The getters build fresh lists on each
 * call, which the module hands to monitoring info and to the core when flushing. The stored
 * current time is only what a caller last set through the setter.
 */
package net.pelvevik.android.ips;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;

final class BeaconTracker {

    /**
     * Beacon id to its latest battery record; the same record object is reused and overwritten on
     * each new reading.
     */
    private final Map<String, BeaconBatteryLevel> batteryLevels = new HashMap<>();
    /**
     * Beacon id to the largest observation timestamp seen so far.
     */
    private final Map<String, Long> lastSeen = new HashMap<>();

    private final TimeHandler timeHandler;

    private long currentTime;

    public BeaconTracker(TimeHandler timeHandler) {
        this.timeHandler = timeHandler;
    }

    public void onBeaconData(byte[] beaconData, long timestamp) {
        // Payloads with no parsable id are dropped entirely, so neither map is touched.
        String beaconId = BeaconDataParser.getBeaconId(beaconData);
        if (beaconId != null) {
            this.storeBatteryLevel(beaconData, beaconId);
            this.storeLastSeen(beaconId, timestamp);
        }
    }

    private void storeBatteryLevel(byte[] beaconData, String beaconId) {
        int batteryLevel = BeaconDataParser.getBatteryLevel(beaconData);
        // -1 is the parser's no-reading result; such payloads leave any earlier level in place.
        if (batteryLevel != -1) {
            BeaconBatteryLevel beaconBatteryLevel = this.batteryLevels.get(beaconId);
            if (beaconBatteryLevel == null) {
                beaconBatteryLevel = new BeaconBatteryLevel(beaconId);
            }
            beaconBatteryLevel.setLevel(batteryLevel);
            // The record is stamped with the handler's current time, not with the payload's
            // timestamp.
            beaconBatteryLevel.setTimestamp(this.timeHandler.getCurrentTime());
            this.batteryLevels.put(beaconId, beaconBatteryLevel);
        }
    }

    private void storeLastSeen(String beaconId, long timestamp) {
        Long lastSeenTimestamp = this.lastSeen.get(beaconId);
        // Only a newer timestamp replaces the stored one, so out-of-order payloads are ignored; an
        // absent entry counts as 0, so a first timestamp of 0 or less is never stored.
        if (timestamp > (lastSeenTimestamp == null ? 0 : lastSeenTimestamp)) {
            this.lastSeen.put(beaconId, timestamp);
        }
    }

    public List<BeaconLastSeen> getBeaconLastSeen() {
        // The list order follows the hash map, not time or id.
        List<BeaconLastSeen> result = new ArrayList<>();
        for (Map.Entry<String, Long> mapEntry : lastSeen.entrySet()) {
            result.add(new BeaconLastSeen(
                    mapEntry.getKey(),
                    mapEntry.getValue()
            ));
        }
        return result;
    }

    public List<BeaconBatteryLevel> getBeaconBatteryLevels() {
        return new ArrayList<>(this.batteryLevels.values());
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public long getCurrentTime() {
        return currentTime;
    }


}
