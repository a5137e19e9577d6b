package app.common.base.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.zenranor.blehunter.db.entity.BatteryRecord;

import java.util.List;

/**
 * The battery levels read from tags (table battery_record).
 */
@Dao
public interface BatteryDao {
    /** The readings of one device, newest first; follows changes to the table. */
    @Query("SELECT * FROM battery_record WHERE device_id = :deviceId ORDER BY create_time DESC")
    LiveData<List<BatteryRecord>> loadBatteryRecords(String deviceId);

    /** Saves a reading; one with the same device and time is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(BatteryRecord record);
}
