package net.pelvevik.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Surface;

final class PrefStore {

    private String cachedUserId;
    private String cachedDeviceId;

    PrefStore() {
        // Left blank
    }

    /**
     * Read user ID from SharedPreferences, caching it after the first read.
     *
     * @return User ID
     */
    public String getUserId(Context context) {
        if (cachedUserId == null) {
            cachedUserId = readPref(context, Surface.decode(""));
        }
        return cachedUserId;
    }

    /**
     * Read device ID from SharedPreferences, caching it after the first read.
     *
     * @return Device ID
     */
    public String getCachedDeviceId(Context context) {
        if (cachedDeviceId == null) {
            cachedDeviceId = readPref(context, Surface.decode(""));
        }
        return cachedDeviceId;
    }

    public String readDeviceId(Context context) {
        return readPref(context, MonitoringInfo.decode(""));
    }

    /**
     * Append a pair of device IDs to the stored composite string.
     *
     * @param oldDeviceId Previous device ID.
     * @param newDeviceId New device ID to add to the list
     */
    public void writeCompositePref(Context context, String oldDeviceId, String newDeviceId) {
        String currentCompositeId = readDeviceId(context);
        if (currentCompositeId == null) {
            currentCompositeId = "";
        }
        currentCompositeId += oldDeviceId + Surface.decode("") + newDeviceId + MonitoringInfo.decode("");
        writePref(context, Surface.decode(""), currentCompositeId);
    }

    /**
     * Save the device ID to SharedPreferences.
     *
     * @param deviceId deviceId to be written to SharedPreferences
     */
    public void setDeviceId(Context context, String deviceId) {
        cachedDeviceId = deviceId;
        writePref(context, MonitoringInfo.decode(""), cachedDeviceId);
    }

    /**
     * Save the user ID to SharedPreferences.
     *
     * @param userId UserId to be written to SharedPreferences
     */
    public void setUserId(Context context, String userId) {
        cachedUserId = userId;
        writePref(context, MonitoringInfo.decode(""), cachedUserId);
    }

    /**
     * Clear the user ID
     */
    public void clearUserId(Context context) {
        cachedUserId = null;
        removePref(context, Surface.decode(""));
    }

    /**
     * Clear the device ID
     */
    public void clearDeviceId(Context context) {
        cachedDeviceId = null;
        removePref(context, MonitoringInfo.decode(""));
    }

    private void removePref(Context context, String name) {
        SharedPreferences settings = context.getSharedPreferences(MonitoringInfo.decode(""),
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.remove(name);
        editor.apply();
    }

    private String readPref(Context context, String name) {
        SharedPreferences storedPrefs = context.getSharedPreferences(
                Surface.decode(""), Context.MODE_PRIVATE);
        return storedPrefs.getString(name, null);
    }

    private void writePref(Context context, String name, String value) {
        SharedPreferences settings = context.getSharedPreferences(MonitoringInfo.decode(""),
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name, value);
        editor.apply();
    }
}
