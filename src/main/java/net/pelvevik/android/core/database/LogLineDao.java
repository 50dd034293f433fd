/*
 * Holds log lines until Core.sendStored sends them in batches of up to 500 and deletes the ones
 * acknowledged.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import net.pelvevik.android.core.modules.LogLine;

@Dao
public interface LogLineDao {

    @Insert
    void insert(LogLine logLine);

    // the client sends at most 500 at once
    @Query("SELECT * FROM LogLine LIMIT 500")
    List<LogLine> getBatch();

    /**
     * Rows are matched by primary key, so lines not acknowledged stay for the next run.
     */
    @Delete
    void delete(List<LogLine> logLines);
}
