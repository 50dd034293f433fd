/*
 * Room entity for per-app configuration, keyed by a non-null appKey and holding a list of beacon
 * UUID strings, on and off cycle times and three send flags. Every value except the key uses a
 * wrapper type, so each can be null to mean unset, and callers must check for null before
 * unboxing. Room cannot store a List column without a TypeConverter, so beaconUUIDs depends on one
 * being registered with the database.
 */
package net.pelvevik.android.core.modules;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.List;

@SuppressWarnings("PMD.DataClass")
@Entity
public final class Settings implements Transferable {

    @PrimaryKey
    @NonNull
    private String appKey;
    private List<String> beaconUUIDs;
    /**
     * Boxed Long; unboxing a null value into a long throws NullPointerException.
     */
    private Long bluetoothCycleOnTime;
    private Long bluetoothCycleOffTime;
    /**
     * Each Boolean flag has three states: true, false or null; Boolean.TRUE.equals(flag) tests it
     * without unboxing a null.
     */
    private Boolean sendRawData;
    private Boolean sendPositionData;
    private Boolean sendBeaconBatteryLevel;

    public Settings(String appKey, List<String> beaconUUIDs, Long bluetoothCycleOnTime,
                    Long bluetoothCycleOffTime, Boolean sendRawData, Boolean sendPositionData,
                    Boolean sendBeaconBatteryLevel) {
        this.appKey = appKey;
        this.beaconUUIDs = beaconUUIDs;
        this.bluetoothCycleOnTime = bluetoothCycleOnTime;
        this.bluetoothCycleOffTime = bluetoothCycleOffTime;
        this.sendRawData = sendRawData;
        this.sendPositionData = sendPositionData;
        this.sendBeaconBatteryLevel = sendBeaconBatteryLevel;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public List<String> getBeaconUUIDs() {
        return beaconUUIDs;
    }

    public void setBeaconUUIDs(List<String> beaconUUIDs) {
        // The list reference is stored as passed, so later changes to the caller's list show up
        // here.
        this.beaconUUIDs = beaconUUIDs;
    }

    public Long getBluetoothCycleOnTime() {
        return bluetoothCycleOnTime;
    }

    public void setBluetoothCycleOnTime(Long bluetoothCycleOnTime) {
        this.bluetoothCycleOnTime = bluetoothCycleOnTime;
    }

    public Long getBluetoothCycleOffTime() {
        return bluetoothCycleOffTime;
    }

    public void setBluetoothCycleOffTime(Long bluetoothCycleOffTime) {
        this.bluetoothCycleOffTime = bluetoothCycleOffTime;
    }

    public Boolean getSendRawData() {
        return sendRawData;
    }

    public void setSendRawData(Boolean sendRawData) {
        this.sendRawData = sendRawData;
    }

    public Boolean getSendPositionData() {
        return sendPositionData;
    }

    public void setSendPositionData(Boolean sendPositionData) {
        this.sendPositionData = sendPositionData;
    }

    public Boolean getSendBeaconBatteryLevel() {
        return sendBeaconBatteryLevel;
    }

    public void setSendBeaconBatteryLevel(Boolean sendBeaconBatteryLevel) {
        this.sendBeaconBatteryLevel = sendBeaconBatteryLevel;
    }

}
