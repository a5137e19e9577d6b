/*
 * Stores location fixes for devices in location_record and reads them back newest first. insert
 * writes one LocationRecord inside a transaction through an adapter built in the constructor. Two
 * loadLocationRecords overloads return LiveData lists that re-run when location_record changes,
 * one capped by a row limit. findLastNamed instead queries once on the calling thread for the
 * latest fix that has an address. Every read maps rows through the same private converter.
 */
package app.tracker.data.db.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zenranor.blehunter.db.LocationDao;
import com.zenranor.blehunter.db.entity.LocationRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room's implementation of LocationDao over the location_record table. LocationRecord has no
 * uuid field, so the uuid column is neither written nor read.
 */
public final class LocationDao_Impl implements LocationDao {
  private final RoomDatabase __db;

  /**
   * Holds the INSERT OR REPLACE statement and is reused by each insert call.
   */
  private final EntityInsertionAdapter<LocationRecord> __insertionAdapterOfLocationRecord;

  public LocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocationRecord = new EntityInsertionAdapter<LocationRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends NULL instead of an id of 0; the address column receives the
        // locationAddress field.
        return "INSERT OR REPLACE INTO `location_record` (`id`,`device_id`,`create_time`,`type`,`latitude`,`longitude`,`horizontalAccuracy`,`altitude`,`verticalAccuracy`,`location_source`,`address`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocationRecord value) {
        // Bind indexes 1 to 11 follow createQuery's column order; deviceId and locationAddress are
        // the only fields that may bind NULL.
        stmt.bindLong(1, value.id);
        if (value.deviceId == null) { stmt.bindNull(2); } else { stmt.bindString(2, value.deviceId); }
        stmt.bindLong(3, value.createTime);
        stmt.bindLong(4, value.type);
        stmt.bindDouble(5, value.latitude);
        stmt.bindDouble(6, value.longitude);
        stmt.bindDouble(7, value.horizontalAccuracy);
        stmt.bindDouble(8, value.altitude);
        stmt.bindDouble(9, value.verticalAccuracy);
        stmt.bindLong(10, value.locationSource);
        if (value.locationAddress == null) { stmt.bindNull(11); } else { stmt.bindString(11, value.locationAddress); }
      }
    };
  }

  @Override
  public long insert(final LocationRecord record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls back;
    // otherwise the row id of the written row is returned.
    try {
      long _result = __insertionAdapterOfLocationRecord.insertAndReturnId(record);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<LocationRecord>> loadLocationRecords(final String deviceId) {
    final String _sql = "SELECT * FROM location_record WHERE device_id = ? ORDER BY create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null deviceId binds NULL, which matches no row, so the LiveData then holds an empty list.
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    // Re-runs the query on each invalidation of location_record while observed, and the result is
    // not built inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"location_record"}, false, new Callable<List<LocationRecord>>() {
      @Override
      public List<LocationRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Presized to the row count, so adding the rows never grows the list.
          final List<LocationRecord> _result = new ArrayList<LocationRecord>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_comZenranorBlehunterDbEntityLocationRecord(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement stays acquired for every re-run and is released only when the Callable is
        // garbage-collected.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<LocationRecord>> loadLocationRecords(final String deviceId, final int limit) {
    final String _sql = "SELECT * FROM location_record WHERE device_id = ? ORDER BY create_time DESC LIMIT ?";
    // Two arguments: the device id at index 1 and the limit at index 2, matching the two
    // placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    _argIndex = 2;
    // The limit is bound as a long: 5 keeps the five newest rows, 0 yields an empty list, and
    // SQLite treats a negative limit as no limit.
    _statement.bindLong(_argIndex, limit);
    return __db.getInvalidationTracker().createLiveData(new String[]{"location_record"}, false, new Callable<List<LocationRecord>>() {
      @Override
      public List<LocationRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<LocationRecord> _result = new ArrayList<LocationRecord>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_comZenranorBlehunterDbEntityLocationRecord(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Runs once on the calling thread, not through LiveData, and picks the newest fix whose address
   * is neither NULL nor empty. For example, with a fix at time 300 whose address is '' and one at
   * time 200 with a non-empty address, the row at 200 is returned; with no such row the result is
   * null.
   */
  @Override
  public LocationRecord findLastNamed(final String deviceId) {
    final String _sql = "SELECT * FROM location_record WHERE device_id = ? AND address IS NOT NULL AND address != '' ORDER BY create_time DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (deviceId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, deviceId);
    }
    // Throws if called inside a suspending Room transaction, the same guard that insert uses.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return _cursor.moveToFirst() ? __entityCursorConverter_comZenranorBlehunterDbEntityLocationRecord(_cursor) : null;
    } finally {
      // Unlike the LiveData queries, the statement is released here because it is used only once.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Empty because each column maps directly to a primitive or String field.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /** Reads one row of a SELECT * over location_record. */
  private LocationRecord __entityCursorConverter_comZenranorBlehunterDbEntityLocationRecord(Cursor _cursor) {
    // Indexes are resolved again on every row, and a renamed or missing column throws rather than
    // misreading data.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
    final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
    final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
    final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
    final int _cursorIndexOfHorizontalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontalAccuracy");
    final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
    final int _cursorIndexOfVerticalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "verticalAccuracy");
    final int _cursorIndexOfLocationSource = CursorUtil.getColumnIndexOrThrow(_cursor, "location_source");
    final int _cursorIndexOfLocationAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
    final LocationRecord _entity = new LocationRecord();
    _entity.id = _cursor.getInt(_cursorIndexOfId);
    _entity.deviceId = _cursor.isNull(_cursorIndexOfDeviceId) ? null : _cursor.getString(_cursorIndexOfDeviceId);
    _entity.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
    _entity.type = _cursor.getInt(_cursorIndexOfType);
    _entity.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
    _entity.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
    _entity.horizontalAccuracy = _cursor.getFloat(_cursorIndexOfHorizontalAccuracy);
    _entity.altitude = _cursor.getDouble(_cursorIndexOfAltitude);
    _entity.verticalAccuracy = _cursor.getFloat(_cursorIndexOfVerticalAccuracy);
    _entity.locationSource = _cursor.getInt(_cursorIndexOfLocationSource);
    // A NULL address stays null, while an empty string is read as empty, which findLastNamed
    // filters out.
    _entity.locationAddress = _cursor.isNull(_cursorIndexOfLocationAddress) ? null : _cursor.getString(_cursorIndexOfLocationAddress);
    return _entity;
  }
}
