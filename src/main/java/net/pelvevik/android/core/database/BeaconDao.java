/*
 * Reads and replaces the stored beacon list. replaceAll deletes every row and inserts the new list
 * inside one transaction, so a failing insert also rolls back the delete.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

import net.pelvevik.android.core.modules.Beacon;

@Dao
public abstract class BeaconDao {

    @Query("SELECT * FROM Beacon")
    public abstract List<Beacon> getAll();

    @Transaction
    public void replaceAll(List<Beacon> beacons) {
        deleteAll();
        insertAll(beacons);
    }

    @Query("DELETE FROM Beacon")
    abstract void deleteAll();

    /**
     * REPLACE lets a duplicate key within the list overwrite the earlier row rather than abort the
     * whole insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract void insertAll(List<Beacon> beacons);
}
