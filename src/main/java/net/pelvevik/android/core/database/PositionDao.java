/*
 * Holds positions until Core.sendPositions sends them; delete matches rows on the time and
 * sequence key that Position declares.
 */
package net.pelvevik.android.core.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import net.pelvevik.android.core.Position;

@Dao
public interface PositionDao {

    @Insert
    void insert(Position position);

    // the client sends at most 500 at once
    @Query("SELECT * FROM Position LIMIT 500")
    List<Position> getBatch();

    @Delete
    void delete(List<Position> positions);
}
