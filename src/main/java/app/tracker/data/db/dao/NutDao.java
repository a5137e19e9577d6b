package app.tracker.data.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.zenranor.blehunter.db.entity.Nut;

import java.util.List;

/**
 * The bound tags (table nuts), keyed by their device id.
 */
@Dao
public interface NutDao {
    /** The tag with this device id, or null. */
    @Query("SELECT * FROM nuts WHERE device_id = :deviceId LIMIT 1")
    Nut findById(String deviceId);

    /** Every tag, oldest first; follows changes to the table. */
    @Query("SELECT * FROM nuts ORDER BY id")
    LiveData<List<Nut>> loadNuts();

    /** The tag with this device id (null when there is none); follows changes to the table. */
    @Query("SELECT * FROM nuts WHERE device_id = :deviceId LIMIT 1")
    LiveData<Nut> loadNut(String deviceId);

    /** Saves a tag: a new one (id 0) gets an id, one with the same id or device id is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(Nut nut);

    /** Removes the tag with this tag's id. */
    @Delete
    void delete(Nut nut);
}
