/*
 * Keeps at most one settings row. replace deletes every row and inserts the new one inside a
 * transaction, and get reads one row, or null when the table is empty.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;

import net.pelvevik.android.core.modules.Settings;

@Dao
public abstract class SettingsDao {

    @Query("SELECT * FROM Settings LIMIT 1")
    public abstract Settings get();

    @Transaction
    public void replace(Settings settings) {
        deleteAll();
        insert(settings);
    }

    @Query("DELETE FROM Settings")
    abstract void deleteAll();

    /**
     * A plain insert can't clash here, because deleteAll has just emptied the table in the same
     * transaction.
     */
    @Insert
    abstract void insert(Settings settings);
}
