package app.common.base.data.dao;

import androidx.room.Dao;

/**
 * The devices found nearby (table table_found_device). No caller queries it yet.
 */
@Dao
public interface DeviceDao {
}
