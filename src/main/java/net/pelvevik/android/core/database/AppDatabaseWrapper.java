/*
 * Pass-through over an AppDatabase that exposes its seven DAO accessors, each call delegating
 * directly to the wrapped database with no caching or extra state.
 */
package net.pelvevik.android.core.database;

@SuppressWarnings("PMD.DataClass")
public final class AppDatabaseWrapper {

    /**
     * Set once in the constructor; a null argument is not rejected here and fails only on the
     * first DAO call.
     */
    private final AppDatabase database;

    public AppDatabaseWrapper(AppDatabase appDatabase) {
        database = appDatabase;
    }

    public SettingsDao settingsDao() {
        return database.settingsDao();
    }

    public BluetoothObservationDao bluetoothObservationDao() {
        return database.bluetoothObservationDao();
    }

    public LogLineDao logLineDao() {
        return database.logLineDao();
    }

    public BeaconDao beaconDao() {
        return database.beaconDao();
    }

    public StepDao stepDao() {
        return database.stepDao();
    }

    public SurfaceDao surfaceDao() {
        return database.surfaceDao();
    }

    public PositionDao positionDao() {
        return database.positionDao();
    }

}
