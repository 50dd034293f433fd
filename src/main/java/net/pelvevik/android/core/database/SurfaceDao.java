/*
 * Stores the surface list as a whole. replaceAll deletes all rows and inserts the given ones in
 * one transaction, so an error in the insert also rolls back the delete, and getAll reads them
 * back for Core.start.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

import net.pelvevik.android.core.modules.Surface;

@Dao
public abstract class SurfaceDao {

    @Query("SELECT * FROM Surface")
    public abstract List<Surface> getAll();

    @Transaction
    public void replaceAll(List<Surface> surfaces) {
        deleteAll();
        insertAll(surfaces);
    }

    @Query("DELETE FROM Surface")
    abstract void deleteAll();

    /**
     * REPLACE lets a duplicate within one list overwrite the earlier row rather than abort the
     * insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract void insertAll(List<Surface> surfaces);
}
