package app.tracker.data.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.zenranor.blehunter.db.entity.SilentScene;

import java.util.List;

/**
 * The silent scenes (table SilentScenes).
 */
@Dao
public interface SilentSceneDao {
    /** Every scene, oldest first; follows changes to the table. */
    @Query("SELECT * FROM SilentScenes ORDER BY id")
    LiveData<List<SilentScene>> loadSilentScenes();

    /** Saves a scene; one with the same id or uuid is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(SilentScene scene);

    /** Removes the scene with this scene's id. */
    @Delete
    void delete(SilentScene scene);
}
