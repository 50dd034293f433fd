/*
 * Room database that holds the SDK's outgoing rows (observations, steps, log lines and positions)
 * and its configuration (beacons, surfaces and settings), with one DAO for each. The class is also
 * its own type converter, turning Settings' UUID lists into a single text column and back.
 */
package net.pelvevik.android.core.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.LogLine;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.android.core.modules.Surface;

/**
 * Room checks the tables against version 1, and Core's builder adds no migrations, so any change
 * to an entity's columns must be matched here.
 */
@Database(entities = {BluetoothObservation.class, Step.class, LogLine.class, Position.class, Beacon.class,
        Surface.class, Settings.class}, version = 1, exportSchema = false)
@TypeConverters(AppDatabase.class)
public abstract class AppDatabase extends RoomDatabase {

    public abstract SettingsDao settingsDao();

    public abstract BluetoothObservationDao bluetoothObservationDao();

    public abstract LogLineDao logLineDao();

    public abstract BeaconDao beaconDao();

    public abstract StepDao stepDao();

    public abstract SurfaceDao surfaceDao();

    public abstract PositionDao positionDao();

    // Settings' beacon UUIDs are stored as one comma-separated column
    @TypeConverter
    public static String joinUUIDs(List<String> uuids) {
        // Null stays null, and [a, b] becomes "a,b"; a UUID holds no comma, so splitting gives the
        // same items back.
        return uuids == null ? null : String.join(",", uuids);
    }

    @TypeConverter
    public static List<String> splitUUIDs(String uuids) {
        if (uuids == null) {
            return null;
        }
        // An empty column becomes an empty list rather than the one-item [""] that split would
        // give, so an empty list survives the round trip; other lists come back fixed-size from
        // Arrays.asList.
        return uuids.isEmpty() ? new ArrayList<>() : Arrays.asList(uuids.split(","));
    }
}
