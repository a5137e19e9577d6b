/*
 * Persists battery readings for devices in the battery_record table and reads them back newest
 * first. insert writes one BatteryRecord inside a transaction through an insertion adapter built
 * once in the constructor. loadBatteryRecords returns LiveData that re-runs its query whenever
 * battery_record changes. Both paths share the one RoomDatabase handle, and every read maps rows
 * through one private converter.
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

import app.common.base.data.dao.BatteryDao;
import com.zenranor.blehunter.db.entity.BatteryRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room's implementation of BatteryDao over the battery_record table.
 */
public final class BatteryDao_Impl implements BatteryDao {
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by every insert; its statement and its bind order
   * must stay in step.
   */
  private final EntityInsertionAdapter<BatteryRecord> __insertionAdapterOfBatteryRecord;

  public BatteryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBatteryRecord = new EntityInsertionAdapter<BatteryRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends NULL instead of an id of 0, so a record that was never saved does not
        // claim the key 0.
        return "INSERT OR REPLACE INTO `battery_record` (`id`,`create_time`,`device_id`,`battery_level`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BatteryRecord value) {
        // Indexes 1 to 4 follow the column order in createQuery, so reordering one side requires
        // reordering the other.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.createTime);
        if (value.deviceId == null) { stmt.bindNull(3); } else { stmt.bindString(3, value.deviceId); }
        stmt.bindLong(4, value.batteryLevel);
      }
    };
  }

  @Override
  public long insert(final BatteryRecord record) {
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful runs only after the insert returns, so an exception skips it and
    // endTransaction rolls the write back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfBatteryRecord.insertAndReturnId(record);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<BatteryRecord>> loadBatteryRecords(final String deviceId) {
    final String _sql = "SELECT * FROM battery_record WHERE device_id = ? ORDER BY create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null deviceId binds NULL, and device_id = NULL is never true in SQL, so the list is then
    // empty.
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    // The Callable runs each time battery_record is invalidated while the LiveData is active;
    // false means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"battery_record"}, false, new Callable<List<BatteryRecord>>() {
      @Override
      public List<BatteryRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<BatteryRecord> _result = new ArrayList<BatteryRecord>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_comZenranorBlehunterDbEntityBatteryRecord(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Every re-run reuses this pooled statement, so it goes back to the pool only when the
        // Callable is garbage-collected.
        _statement.release();
      }
    });
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /** Reads one row of a SELECT * over battery_record. */
  private BatteryRecord __entityCursorConverter_comZenranorBlehunterDbEntityBatteryRecord(Cursor _cursor) {
    // Column indexes are looked up again for each row, and a missing column throws instead of
    // reading the wrong one.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
    final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
    final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_level");
    final BatteryRecord _entity = new BatteryRecord();
    _entity.id = _cursor.getInt(_cursorIndexOfId);
    _entity.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
    _entity.deviceId = _cursor.isNull(_cursorIndexOfDeviceId) ? null : _cursor.getString(_cursorIndexOfDeviceId);
    _entity.batteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
    return _entity;
  }
}
