/*
 * Mutable record of a named beacon's battery level and timestamp; only the name is fixed at
 * construction, and level and timestamp stay 0 until set. toString joins name, level and timestamp
 * with decoded separators.
 */
package net.pelvevik.android.core.modules;

public final class BeaconBatteryLevel {

    private final String name;
    private int level;
    private long timestamp;

    public BeaconBatteryLevel(String name) {
        this.name = name;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return name + Surface.decode("") + level + MonitoringInfo.decode("") + timestamp;
    }
}
