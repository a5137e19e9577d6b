/*
 * Implements the scene DAO with Room's adapters and one shared RoomDatabase. insert and delete
 * each run a prepared statement inside their own transaction. loadSilentScenes hands a Callable to
 * the invalidation tracker, so the list is read again after each change to SilentScenes. The
 * cursor converter at the end rebuilds each SilentScene from the same column layout that the
 * insertion adapter binds.
 */
package app.tracker.data.db.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zenranor.blehunter.db.Converters;
import com.zenranor.blehunter.db.entity.SilentGPSRegion;
import com.zenranor.blehunter.db.entity.SilentScene;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room's implementation of SilentSceneDao over the SilentScenes table. The Wi-Fi regions and
 * periods go through Converters as JSON text; the GPS region is spread over the
 * silent_gps_region_ columns.
 */
public final class SilentSceneDao_Impl implements SilentSceneDao {
  /**
   * The database given at construction; both adapters, every transaction and every query run on
   * it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SilentScene> __insertionAdapterOfSilentScene;

  private final EntityDeletionOrUpdateAdapter<SilentScene> __deletionAdapterOfSilentScene;

  public SilentSceneDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSilentScene = new EntityInsertionAdapter<SilentScene>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) binds an id of 0 as NULL, so the database chooses the key for a new scene;
        // a nonzero id, such as 5, targets that row, and OR REPLACE overwrites it.
        return "INSERT OR REPLACE INTO `SilentScenes` (`id`,`uuid`,`silent_open`,`silent_wifi_regions`,`silent_periods`,`silent_gps_region_name`,`silent_gps_region_address`,`silent_gps_region_latitude`,`silent_gps_region_longitude`,`silent_gps_region_radius`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SilentScene value) {
        // Placeholder numbers follow the column list above: 1 is id, 2 is uuid and so on up to 10,
        // the radius.
        stmt.bindLong(1, value.id);
        if (value.uuid == null) { stmt.bindNull(2); } else { stmt.bindString(2, value.uuid); }
        stmt.bindLong(3, value.silentOpen);
        // Converters may return null for the lists, and that is stored as SQL NULL rather than as
        // text.
        final String _tmpWifiRegions = Converters.fromWifiRegions(value.wifiRegions);
        if (_tmpWifiRegions == null) { stmt.bindNull(4); } else { stmt.bindString(4, _tmpWifiRegions); }
        final String _tmpPeriods = Converters.fromPeriods(value.periods);
        if (_tmpPeriods == null) { stmt.bindNull(5); } else { stmt.bindString(5, _tmpPeriods); }
        final SilentGPSRegion _tmpGpsRegion = value.gpsRegion;
        // A scene without a GPS region gets NULL in all five region columns, which is exactly the
        // pattern the reader below takes as "no region".
        if(_tmpGpsRegion != null) {
          if (_tmpGpsRegion.name == null) { stmt.bindNull(6); } else { stmt.bindString(6, _tmpGpsRegion.name); }
          if (_tmpGpsRegion.address == null) { stmt.bindNull(7); } else { stmt.bindString(7, _tmpGpsRegion.address); }
          stmt.bindDouble(8, _tmpGpsRegion.latitude);
          stmt.bindDouble(9, _tmpGpsRegion.longitude);
          stmt.bindLong(10, _tmpGpsRegion.radius);
        } else {
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
        }
      }
    };
    // Deletion looks only at id; every other field of the passed scene is ignored.
    this.__deletionAdapterOfSilentScene = new EntityDeletionOrUpdateAdapter<SilentScene>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `SilentScenes` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SilentScene value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  @Override
  public long insert(final SilentScene silentScene) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id of the written row; with REPLACE, a conflicting row is removed before
      // the new one goes in.
      long _result = __insertionAdapterOfSilentScene.insertAndReturnId(silentScene);
      // Marking success before endTransaction commits the write; if the insert throws, this line
      // is skipped and endTransaction rolls the transaction back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final SilentScene silentScene) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Binds the id and runs the DELETE; a scene whose id matches no row deletes nothing.
      __deletionAdapterOfSilentScene.handle(silentScene);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<SilentScene>> loadSilentScenes() {
    final String _sql = "SELECT * FROM SilentScenes ORDER BY id";
    // The SQL takes no arguments, hence 0 bind slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Observes only SilentScenes; the Callable runs again whenever that table is invalidated while
    // the LiveData is observed.
    return __db.getInvalidationTracker().createLiveData(new String[]{"SilentScenes"}, false, new Callable<List<SilentScene>>() {
      @Override
      public List<SilentScene> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<SilentScene> _result = new ArrayList<SilentScene>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            // Rows arrive in id order, so the list keeps the query's ordering.
            _result.add(__entityCursorConverter_comZenranorBlehunterDbEntitySilentScene(_cursor));
          }
          return _result;
        } finally {
          // The cursor is closed even if reading a row throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The same statement serves every re-run of the query, so it goes back to Room's pool only
        // when the Callable itself is collected.
        _statement.release();
      }
    });
  }

  /**
   * Empty, since Converters is called through static methods and no converter instance has to be
   * supplied.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Reads one row of a SELECT * over SilentScenes. The GPS region is null when all its columns
   * are NULL.
   */
  private SilentScene __entityCursorConverter_comZenranorBlehunterDbEntitySilentScene(Cursor _cursor) {
    // Columns are looked up by name, so their order in the table does not matter; a missing column
    // throws.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
    final int _cursorIndexOfSilentOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_open");
    final SilentScene _entity = new SilentScene();
    _entity.id = _cursor.getInt(_cursorIndexOfId);
    _entity.uuid = _cursor.isNull(_cursorIndexOfUuid) ? null : _cursor.getString(_cursorIndexOfUuid);
    _entity.silentOpen = _cursor.getInt(_cursorIndexOfSilentOpen);
    final int _cursorIndexOfWifiRegions = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_wifi_regions");
    final int _cursorIndexOfPeriods = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_periods");
    // A NULL column reaches Converters as null, the same value that bind turns into NULL.
    _entity.wifiRegions = Converters.toWifiRegions(_cursor.isNull(_cursorIndexOfWifiRegions) ? null : _cursor.getString(_cursorIndexOfWifiRegions));
    _entity.periods = Converters.toPeriods(_cursor.isNull(_cursorIndexOfPeriods) ? null : _cursor.getString(_cursorIndexOfPeriods));
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_name");
    final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_address");
    final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_latitude");
    final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_longitude");
    final int _cursorIndexOfRadius = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_radius");
    // A region is built when at least one of its five columns is not NULL; for example, a row with
    // only a radius of 100 gives a region with a null name and address.
    if (! (_cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfRadius))) {
      final SilentGPSRegion _tmpGpsRegion = new SilentGPSRegion();
      _tmpGpsRegion.name = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
      _tmpGpsRegion.address = _cursor.isNull(_cursorIndexOfAddress) ? null : _cursor.getString(_cursorIndexOfAddress);
      _tmpGpsRegion.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
      _tmpGpsRegion.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
      _tmpGpsRegion.radius = _cursor.getInt(_cursorIndexOfRadius);
      _entity.gpsRegion = _tmpGpsRegion;
    } else {
      _entity.gpsRegion = null;
    }
    return _entity;
  }
}
