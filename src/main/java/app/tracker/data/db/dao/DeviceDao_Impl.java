/*
 * Gives DeviceDao a Room-backed implementation that only keeps the database handle; it runs no
 * statements and needs no type converters.
 */
package app.tracker.data.db.dao;

import androidx.room.RoomDatabase;

import app.common.base.data.dao.DeviceDao;

import java.util.Collections;
import java.util.List;

/**
 * Room's implementation of DeviceDao, which declares no queries yet.
 */
public final class DeviceDao_Impl implements DeviceDao {
  private final RoomDatabase __db;

  public DeviceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
