package com.zenranor.blehunter.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.zenranor.blehunter.db.entity.LocationRecord;

import java.util.List;

/**
 * The places where tags were seen (table location_record).
 */
@Dao
public interface LocationDao {
    /** The records of one device, newest first; follows changes to the table. */
    @Query("SELECT * FROM location_record WHERE device_id = :deviceId ORDER BY create_time DESC")
    LiveData<List<LocationRecord>> loadLocationRecords(String deviceId);

    /** The newest limit records of one device, newest first. */
    @Query("SELECT * FROM location_record WHERE device_id = :deviceId ORDER BY create_time DESC"
            + " LIMIT :limit")
    LiveData<List<LocationRecord>> loadLocationRecords(String deviceId, int limit);

    /** The newest record of one device that has an address, or null. */
    @Query("SELECT * FROM location_record WHERE device_id = :deviceId AND address IS NOT NULL AND address != ''"
            + " ORDER BY create_time DESC LIMIT 1")
    LocationRecord findLastNamed(String deviceId);

    /** Saves a record; one with the same id, or the same device and time, is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(LocationRecord record);
}
