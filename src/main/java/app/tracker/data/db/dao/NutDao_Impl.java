/*
 * Keeps the bound tags in the nuts table. insert saves or replaces one Nut, delete removes one by
 * its id, and findById reads one synchronously. loadNuts and loadNut return LiveData that re-runs
 * its query whenever nuts changes. The insertion adapter flattens each Nut into fifty columns,
 * including a JSON text column for shared users and six columns for the embedded PositionRecord,
 * and the private converter rebuilds the same shape from a row. Both writes go through adapters
 * built once in the constructor on the one shared RoomDatabase handle.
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

import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.db.entity.PositionRecord;
import com.zenranor.blehunter.db.entity.ShareUserInfo;

import f.j.a.GuideParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room's implementation of NutDao over the nuts table. Writes run in a transaction; the LiveData
 * queries re-run whenever the nuts table changes.
 */
public final class NutDao_Impl implements NutDao {
  /**
   * Shared by both adapters and every query; each write opens and ends its own transaction on it.
   */
  private final RoomDatabase __db;

  /**
   * Built once and reused for each insert; createQuery's column list and the indexes in bind must
   * change together.
   */
  private final EntityInsertionAdapter<Nut> __insertionAdapterOfNut;

  /**
   * Deletes by id alone; no update statement is built on it here.
   */
  private final EntityDeletionOrUpdateAdapter<Nut> __deletionAdapterOfNut;

  public NutDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNut = new EntityInsertionAdapter<Nut>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 binds as NULL through nullif, so a new tag gets the next id. A row with the
        // same id or device_id is replaced.
        return "INSERT OR REPLACE INTO `nuts` (`id`,`isMine`,`uuid`,`tag_id`,`device_id`,`name`,`description`,`remark`,`category`,`status`,`avatar`,`device_name`,`mode`,`latitude`,`longitude`,`device_pw_msb`,`device_pw_lsb`,`firmware`,`hardware`,`article_shares`,`create_time`,`update_time`,`manufacture_name`,`find_phone`,`two_way_anti_Lost`,`ble_device_alert_time`,`device_alert_period_start`,`device_alert_period_end`,`disconnect_remind`,`disconnect_repeat_remind`,`reremind`,`remind_time`,`disconnect_ringtone`,`nut_status`,`sync_state`,`rf_config`,`new_found_location`,`temp_silent_time`,`device_battery`,`position_uuid`,`articleStatus`,`createTime`,`position_latitude`,`position_longitude`,`height`,`alarm_off`,`anti_lost_shortcut`,`car_shortcut_off`,`mic_shortcut`,`music_shortcut`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Nut value) {
        // Bind index n fills the nth column named in createQuery, fifty in all. Several columns
        // are named differently from their fields: isMine holds isOwner, status holds
        // serverStatus, avatar holds picUrl, create_time holds bindTime, nut_status holds status
        // and sync_state holds state.
        stmt.bindLong(1, value.id);
        // Booleans are stored as 1 or 0, and the converter reads any non-zero value back as true.
        stmt.bindLong(2, value.isOwner ? 1 : 0);
        if (value.uuid == null) { stmt.bindNull(3); } else { stmt.bindString(3, value.uuid); }
        if (value.tagId == null) { stmt.bindNull(4); } else { stmt.bindString(4, value.tagId); }
        if (value.deviceId == null) { stmt.bindNull(5); } else { stmt.bindString(5, value.deviceId); }
        if (value.name == null) { stmt.bindNull(6); } else { stmt.bindString(6, value.name); }
        if (value.description == null) { stmt.bindNull(7); } else { stmt.bindString(7, value.description); }
        if (value.remark == null) { stmt.bindNull(8); } else { stmt.bindString(8, value.remark); }
        if (value.category == null) { stmt.bindNull(9); } else { stmt.bindString(9, value.category); }
        if (value.serverStatus == null) { stmt.bindNull(10); } else { stmt.bindString(10, value.serverStatus); }
        if (value.picUrl == null) { stmt.bindNull(11); } else { stmt.bindString(11, value.picUrl); }
        // deviceName binds as a number, and the converter reads it back with getInt.
        stmt.bindLong(12, value.deviceName);
        stmt.bindLong(13, value.mode);
        // These are the tag's own coordinates in columns 14 and 15; the position's coordinates go
        // to columns 43 and 44.
        stmt.bindDouble(14, value.latitude);
        stmt.bindDouble(15, value.longitude);
        if (value.devicePwMsb == null) { stmt.bindNull(16); } else { stmt.bindString(16, value.devicePwMsb); }
        if (value.devicePwLsb == null) { stmt.bindNull(17); } else { stmt.bindString(17, value.devicePwLsb); }
        if (value.firmwareVersion == null) { stmt.bindNull(18); } else { stmt.bindString(18, value.firmwareVersion); }
        if (value.hardwareVersion == null) { stmt.bindNull(19); } else { stmt.bindString(19, value.hardwareVersion); }
        // The shared-user list is stored as JSON text from GuideParser's Gson; a null list is
        // stored as NULL and read back as null, not as an empty list.
        if (value.sharedUsers == null) { stmt.bindNull(20); } else { stmt.bindString(20, GuideParser.getGson().toJson(value.sharedUsers)); }
        stmt.bindLong(21, value.bindTime);
        stmt.bindLong(22, value.updateTime);
        if (value.manufactureName == null) { stmt.bindNull(23); } else { stmt.bindString(23, value.manufactureName); }
        stmt.bindLong(24, value.findPhoneEnabled);
        stmt.bindLong(25, value.twoWayAntiLost);
        stmt.bindLong(26, value.bleDeviceAlertTime);
        stmt.bindLong(27, value.deviceAlertPeriodStart);
        stmt.bindLong(28, value.deviceAlertPeriodEnd);
        stmt.bindLong(29, value.disconnectRemind);
        stmt.bindLong(30, value.disconnectRepeatRemind);
        stmt.bindLong(31, value.reremind);
        stmt.bindLong(32, value.remindTime);
        stmt.bindLong(33, value.disconnectRingtone);
        stmt.bindLong(34, value.status);
        stmt.bindLong(35, value.state);
        if (value.rfConfig == null) { stmt.bindNull(36); } else { stmt.bindString(36, value.rfConfig); }
        stmt.bindLong(37, value.newFoundLocation ? 1 : 0);
        // tempSilentTime is bound as a long and read back with getLong, unlike the int settings
        // around it.
        stmt.bindLong(38, value.tempSilentTime);
        stmt.bindLong(39, value.battery);
        // Read into a local so that the null check and the six reads all see the same object.
        final PositionRecord _tmpBindPosition = value.bindPosition;
        // A present position fills columns 40 to 45. createTime, latitude, longitude and height
        // always bind values, so a stored position never reads back as all NULL.
        if(_tmpBindPosition != null) {
          if (_tmpBindPosition.uuid == null) { stmt.bindNull(40); } else { stmt.bindString(40, _tmpBindPosition.uuid); }
          if (_tmpBindPosition.articleStatus == null) { stmt.bindNull(41); } else { stmt.bindString(41, _tmpBindPosition.articleStatus); }
          stmt.bindLong(42, _tmpBindPosition.createTime);
          stmt.bindDouble(43, _tmpBindPosition.latitude);
          stmt.bindDouble(44, _tmpBindPosition.longitude);
          stmt.bindLong(45, _tmpBindPosition.height);
        } else {
          // A missing position writes six NULLs, which is exactly the case the converter turns
          // back into a null bindPosition.
          stmt.bindNull(40);
          stmt.bindNull(41);
          stmt.bindNull(42);
          stmt.bindNull(43);
          stmt.bindNull(44);
          stmt.bindNull(45);
        }
        // The five alarm and shortcut settings fill the last columns, 46 to 50, after the position
        // block.
        stmt.bindLong(46, value.alarmOff);
        stmt.bindLong(47, value.antiLostShortcut);
        stmt.bindLong(48, value.carShortcutOff);
        stmt.bindLong(49, value.micShortcut);
        stmt.bindLong(50, value.musicShortcut);
      }
    };
    this.__deletionAdapterOfNut = new EntityDeletionOrUpdateAdapter<Nut>(__db) {
      @Override
      public String createQuery() {
        // Only id identifies the row, so every other field of the passed Nut is ignored; an id
        // with no row deletes nothing and throws nothing.
        return "DELETE FROM `nuts` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Nut value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  @Override
  public long insert(final Nut nut) {
    // Fails fast if called inside a suspending Room transaction, before any transaction is opened.
    __db.assertNotSuspendingTransaction();
    // If insertAndReturnId throws, setTransactionSuccessful is skipped and endTransaction undoes
    // the write.
    __db.beginTransaction();
    try {
      // The row id the adapter reports for the written row is what the caller gets back.
      long _result = __insertionAdapterOfNut.insertAndReturnId(nut);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Nut nut) {
    __db.assertNotSuspendingTransaction();
    // Same pattern as insert: the delete commits only if handle returns normally.
    __db.beginTransaction();
    try {
      // handle reports how many rows it deleted, but that count is dropped here.
      __deletionAdapterOfNut.handle(nut);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Matches device_id, not the id column. It runs on the calling thread and returns the first
   * matching row, or null when none matches or deviceId is null, since device_id = NULL is never
   * true.
   */
  @Override
  public Nut findById(final String deviceId) {
    final String _sql = "SELECT * FROM nuts WHERE device_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    // Throws if called inside a suspending Room transaction; the query then runs synchronously,
    // with no LiveData involved.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Nut _result;
      // moveToFirst is false on an empty result, which is the null case.
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverter_comZenranorBlehunterDbEntityNut(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The statement is used only once, so it is released together with the cursor.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Nut>> loadNuts() {
    final String _sql = "SELECT * FROM nuts ORDER BY id";
    // Zero arguments, since the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Runs the Callable again after each change to nuts while the LiveData is active; rows come
    // back in ascending id order.
    return __db.getInvalidationTracker().createLiveData(new String[]{"nuts"}, false, new Callable<List<Nut>>() {
      @Override
      public List<Nut> call() throws Exception {
        // Each re-run opens a fresh cursor and closes it in finally, even if a converter call
        // throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Presized to the row count; an empty table yields an empty list, never null.
          final List<Nut> _result = new ArrayList<Nut>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_comZenranorBlehunterDbEntityNut(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released only when the Callable is garbage-collected, because each re-run reuses this
        // statement.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<Nut> loadNut(final String deviceId) {
    final String _sql = "SELECT * FROM nuts WHERE device_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    // Re-queried on every change to nuts, including changes to other tags' rows; LIMIT 1 keeps at
    // most one row.
    return __db.getInvalidationTracker().createLiveData(new String[]{"nuts"}, false, new Callable<Nut>() {
      @Override
      public Nut call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Nut _result;
          if(_cursor.moveToFirst()) {
            _result = __entityCursorConverter_comZenranorBlehunterDbEntityNut(_cursor);
          } else {
            // No match posts null to observers rather than leaving the previous value in place.
            _result = null;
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
   * Empty: shared users go through GuideParser directly rather than through a registered type
   * converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Reads one row of a SELECT * over nuts. The position columns are read into bindPosition
   * unless all six are NULL.
   */
  private Nut __entityCursorConverter_comZenranorBlehunterDbEntityNut(Cursor _cursor) {
    // Every column index is resolved per row, and a column missing from the cursor throws, so the
    // converter needs SELECT * or an equally complete projection.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfIsOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
    final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
    final int _cursorIndexOfTagId = CursorUtil.getColumnIndexOrThrow(_cursor, "tag_id");
    final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
    final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
    final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
    final int _cursorIndexOfServerStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
    final int _cursorIndexOfPicUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
    final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
    final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
    final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
    final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
    final int _cursorIndexOfDevicePwMsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_msb");
    final int _cursorIndexOfDevicePwLsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_lsb");
    final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
    final int _cursorIndexOfHardwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware");
    final int _cursorIndexOfArticleShares = CursorUtil.getColumnIndexOrThrow(_cursor, "article_shares");
    final int _cursorIndexOfBindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
    final int _cursorIndexOfManufactureName = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacture_name");
    final int _cursorIndexOfFindPhoneEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "find_phone");
    final int _cursorIndexOfTwoWayAntiLost = CursorUtil.getColumnIndexOrThrow(_cursor, "two_way_anti_Lost");
    final int _cursorIndexOfBleDeviceAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ble_device_alert_time");
    final int _cursorIndexOfDeviceAlertPeriodStart = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_start");
    final int _cursorIndexOfDeviceAlertPeriodEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_end");
    final int _cursorIndexOfDisconnectRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_remind");
    final int _cursorIndexOfDisconnectRepeatRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_repeat_remind");
    final int _cursorIndexOfReremind = CursorUtil.getColumnIndexOrThrow(_cursor, "reremind");
    final int _cursorIndexOfRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_time");
    final int _cursorIndexOfDisconnectRingtone = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_ringtone");
    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "nut_status");
    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
    final int _cursorIndexOfRfConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "rf_config");
    final int _cursorIndexOfNewFoundLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "new_found_location");
    final int _cursorIndexOfTempSilentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_silent_time");
    final int _cursorIndexOfBattery = CursorUtil.getColumnIndexOrThrow(_cursor, "device_battery");
    final int _cursorIndexOfAlarmOff = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_off");
    final int _cursorIndexOfAntiLostShortcut = CursorUtil.getColumnIndexOrThrow(_cursor, "anti_lost_shortcut");
    final int _cursorIndexOfCarShortcutOff = CursorUtil.getColumnIndexOrThrow(_cursor, "car_shortcut_off");
    final int _cursorIndexOfMicShortcut = CursorUtil.getColumnIndexOrThrow(_cursor, "mic_shortcut");
    final int _cursorIndexOfMusicShortcut = CursorUtil.getColumnIndexOrThrow(_cursor, "music_shortcut");
    // The suffixed indexes belong to the embedded PositionRecord; its columns carry their own
    // names, such as position_latitude, so they do not collide with the tag's latitude, longitude
    // and create_time.
    final int _cursorIndexOfUuid_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_uuid");
    final int _cursorIndexOfArticleStatus_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "articleStatus");
    final int _cursorIndexOfCreateTime_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
    final int _cursorIndexOfLatitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_latitude");
    final int _cursorIndexOfLongitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_longitude");
    final int _cursorIndexOfHeight_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
    final Nut _entity = new Nut();
    _entity.id = _cursor.getInt(_cursorIndexOfId);
    _entity.isOwner = _cursor.getInt(_cursorIndexOfIsOwner) != 0;
    _entity.uuid = _cursor.isNull(_cursorIndexOfUuid) ? null : _cursor.getString(_cursorIndexOfUuid);
    _entity.tagId = _cursor.isNull(_cursorIndexOfTagId) ? null : _cursor.getString(_cursorIndexOfTagId);
    _entity.deviceId = _cursor.isNull(_cursorIndexOfDeviceId) ? null : _cursor.getString(_cursorIndexOfDeviceId);
    _entity.name = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
    _entity.description = _cursor.isNull(_cursorIndexOfDescription) ? null : _cursor.getString(_cursorIndexOfDescription);
    _entity.remark = _cursor.isNull(_cursorIndexOfRemark) ? null : _cursor.getString(_cursorIndexOfRemark);
    _entity.category = _cursor.isNull(_cursorIndexOfCategory) ? null : _cursor.getString(_cursorIndexOfCategory);
    _entity.serverStatus = _cursor.isNull(_cursorIndexOfServerStatus) ? null : _cursor.getString(_cursorIndexOfServerStatus);
    _entity.picUrl = _cursor.isNull(_cursorIndexOfPicUrl) ? null : _cursor.getString(_cursorIndexOfPicUrl);
    _entity.deviceName = _cursor.getInt(_cursorIndexOfDeviceName);
    _entity.mode = _cursor.getInt(_cursorIndexOfMode);
    _entity.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
    _entity.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
    _entity.devicePwMsb = _cursor.isNull(_cursorIndexOfDevicePwMsb) ? null : _cursor.getString(_cursorIndexOfDevicePwMsb);
    _entity.devicePwLsb = _cursor.isNull(_cursorIndexOfDevicePwLsb) ? null : _cursor.getString(_cursorIndexOfDevicePwLsb);
    _entity.firmwareVersion = _cursor.isNull(_cursorIndexOfFirmwareVersion) ? null : _cursor.getString(_cursorIndexOfFirmwareVersion);
    _entity.hardwareVersion = _cursor.isNull(_cursorIndexOfHardwareVersion) ? null : _cursor.getString(_cursorIndexOfHardwareVersion);
    // Stored JSON is turned back into a list of ShareUserInfo by GuideParser.parseList, and NULL
    // stays null.
    _entity.sharedUsers = _cursor.isNull(_cursorIndexOfArticleShares) ? null : GuideParser.parseList(_cursor.getString(_cursorIndexOfArticleShares), ShareUserInfo.class);
    // create_time fills bindTime and update_time fills updateTime, both read as longs.
    _entity.bindTime = _cursor.getLong(_cursorIndexOfBindTime);
    _entity.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
    _entity.manufactureName = _cursor.isNull(_cursorIndexOfManufactureName) ? null : _cursor.getString(_cursorIndexOfManufactureName);
    _entity.findPhoneEnabled = _cursor.getInt(_cursorIndexOfFindPhoneEnabled);
    _entity.twoWayAntiLost = _cursor.getInt(_cursorIndexOfTwoWayAntiLost);
    _entity.bleDeviceAlertTime = _cursor.getInt(_cursorIndexOfBleDeviceAlertTime);
    _entity.deviceAlertPeriodStart = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodStart);
    _entity.deviceAlertPeriodEnd = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodEnd);
    _entity.disconnectRemind = _cursor.getInt(_cursorIndexOfDisconnectRemind);
    _entity.disconnectRepeatRemind = _cursor.getInt(_cursorIndexOfDisconnectRepeatRemind);
    _entity.reremind = _cursor.getInt(_cursorIndexOfReremind);
    _entity.remindTime = _cursor.getInt(_cursorIndexOfRemindTime);
    _entity.disconnectRingtone = _cursor.getInt(_cursorIndexOfDisconnectRingtone);
    // nut_status and sync_state land in status and state; the text status column already went to
    // serverStatus above.
    _entity.status = _cursor.getInt(_cursorIndexOfStatus);
    _entity.state = _cursor.getInt(_cursorIndexOfState);
    _entity.rfConfig = _cursor.isNull(_cursorIndexOfRfConfig) ? null : _cursor.getString(_cursorIndexOfRfConfig);
    _entity.newFoundLocation = _cursor.getInt(_cursorIndexOfNewFoundLocation) != 0;
    _entity.tempSilentTime = _cursor.getLong(_cursorIndexOfTempSilentTime);
    _entity.battery = _cursor.getInt(_cursorIndexOfBattery);
    _entity.alarmOff = _cursor.getInt(_cursorIndexOfAlarmOff);
    _entity.antiLostShortcut = _cursor.getInt(_cursorIndexOfAntiLostShortcut);
    _entity.carShortcutOff = _cursor.getInt(_cursorIndexOfCarShortcutOff);
    _entity.micShortcut = _cursor.getInt(_cursorIndexOfMicShortcut);
    _entity.musicShortcut = _cursor.getInt(_cursorIndexOfMusicShortcut);
    // A PositionRecord is built unless all six position columns are NULL, so a row with only
    // position_uuid set still gets one.
    if (! (_cursor.isNull(_cursorIndexOfUuid_1) && _cursor.isNull(_cursorIndexOfArticleStatus_1) && _cursor.isNull(_cursorIndexOfCreateTime_1) && _cursor.isNull(_cursorIndexOfLatitude_1) && _cursor.isNull(_cursorIndexOfLongitude_1) && _cursor.isNull(_cursorIndexOfHeight_1))) {
      final PositionRecord _tmpBindPosition = new PositionRecord();
      _tmpBindPosition.uuid = _cursor.isNull(_cursorIndexOfUuid_1) ? null : _cursor.getString(_cursorIndexOfUuid_1);
      _tmpBindPosition.articleStatus = _cursor.isNull(_cursorIndexOfArticleStatus_1) ? null : _cursor.getString(_cursorIndexOfArticleStatus_1);
      _tmpBindPosition.createTime = _cursor.getLong(_cursorIndexOfCreateTime_1);
      _tmpBindPosition.latitude = _cursor.getDouble(_cursorIndexOfLatitude_1);
      _tmpBindPosition.longitude = _cursor.getDouble(_cursorIndexOfLongitude_1);
      _tmpBindPosition.height = _cursor.getInt(_cursorIndexOfHeight_1);
      _entity.bindPosition = _tmpBindPosition;
    } else {
      _entity.bindPosition = null;
    }
    return _entity;
  }
}
