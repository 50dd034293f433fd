/*
 * Holds steps until SendDataWorker sends them through Core.sendStored in batches of up to 500 and
 * deletes the ones acknowledged.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import net.pelvevik.android.core.modules.Step;

@Dao
public interface StepDao {

    @Insert
    void insert(Step step);

    // the client sends at most 500 at once
    @Query("SELECT * FROM Step LIMIT 500")
    List<Step> getBatch();

    @Delete
    void delete(List<Step> steps);
}
