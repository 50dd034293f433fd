/*
 * Queue of Bluetooth observations waiting to be sent: each one is inserted as it is recorded, then
 * Core.sendStored reads batches and deletes the rows the cloud took.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import net.pelvevik.android.core.modules.BluetoothObservation;

@Dao
public interface BluetoothObservationDao {

    @Insert
    void insert(BluetoothObservation observation);

    // the client sends at most 500 at once
    @Query("SELECT * FROM BluetoothObservation LIMIT 500")
    List<BluetoothObservation> getBatch();

    @Delete
    void delete(List<BluetoothObservation> observations);
}
