/*
 * Defines the SQLite schema of a Room database with five tables and hands out the DAOs that read
 * and write them. The tables are device rows in nuts, time-stamped battery, location and
 * found-device records keyed by device, and silent-scene settings keyed by uuid. createOpenHelper
 * wraps a RoomOpenHelper delegate whose hooks Room calls while opening the file: table creation,
 * destructive drops, migration hooks, schema validation and the open callback that starts
 * invalidation tracking. createInvalidationTracker lists the same five tables so observers hear
 * about writes, and clearAllTables empties them. Each DAO getter builds its implementation at most
 * once per database instance and caches it.
 */
package com.zenranor.blehunter.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.common.base.data.dao.DeviceDao;
import app.tracker.data.db.dao.NutDao;
import com.zenranor.blehunter.db.LocationDao;
import app.tracker.data.db.dao.SilentSceneDao;
import app.common.base.data.dao.BatteryDao;
import app.tracker.data.db.dao.DeviceDao_Impl;
import app.tracker.data.db.dao.NutDao_Impl;
import app.tracker.data.db.dao.LocationDao_Impl;
import app.tracker.data.db.dao.SilentSceneDao_Impl;
import app.tracker.data.db.dao.BatteryDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's implementation of AppDatabase: builds the SQLite open helper for schema version 15,
 * checks the on-disk schema on open, and hands out one lazily built instance of each DAO. Each DAO
 * field is volatile so the unlocked read in its getter never sees a half-built object.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Holds the NutDao_Impl built by nutDao(). It is null until the first call and set at most once,
   * inside the lock on this database.
   */
  public volatile NutDao _nutDao;

  /**
   * Cached by getDeviceDao(), which follows the same build-once rule as nutDao().
   */
  public volatile DeviceDao _deviceDao;

  /**
   * Cached by getLocationDao(). It stays null until a caller first asks for location records.
   */
  public volatile LocationDao _locationDao;

  /**
   * Cached by getSilentSceneDao() and set at most once under the lock on this instance.
   */
  public volatile SilentSceneDao _silentSceneDao;

  /**
   * Cached by getBatteryDao(). Like the other DAO fields, it is written only inside
   * synchronized(this).
   */
  public volatile BatteryDao _batteryDao;

  /**
   * Room calls this once while building the database, and the helper it returns is what
   * getOpenHelper() hands back afterwards. clearAllTables gets its writable handle through it.
   */
  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 15. The first hash passed with this delegate must equal the value written to
    // room_master_table below. Room compares the two on open, so a schema change must update both
    // together.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(15) {
      // Runs when the file is new, and again after dropAllTables during a destructive migration.
      // IF NOT EXISTS keeps a repeated run from failing on tables that are already there.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The DEFAULT clauses here ('Others', 1, 25200, 79200, 100) reappear as default text in
        // onValidateSchema. Changing a default in one place but not the other makes validation
        // report a mismatch.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `nuts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `isMine` INTEGER NOT NULL, `uuid` TEXT, `tag_id` TEXT, `device_id` TEXT, `name` TEXT, `description` TEXT, `remark` TEXT, `category` TEXT DEFAULT 'Others', `status` TEXT, `avatar` TEXT, `device_name` INTEGER NOT NULL, `mode` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `device_pw_msb` TEXT, `device_pw_lsb` TEXT, `firmware` TEXT, `hardware` TEXT, `article_shares` TEXT, `create_time` INTEGER NOT NULL, `update_time` INTEGER NOT NULL, `manufacture_name` TEXT, `find_phone` INTEGER NOT NULL DEFAULT 1, `two_way_anti_Lost` INTEGER NOT NULL, `ble_device_alert_time` INTEGER NOT NULL, `device_alert_period_start` INTEGER NOT NULL DEFAULT 25200, `device_alert_period_end` INTEGER NOT NULL DEFAULT 79200, `disconnect_remind` INTEGER NOT NULL, `disconnect_repeat_remind` INTEGER NOT NULL, `reremind` INTEGER NOT NULL, `remind_time` INTEGER NOT NULL, `disconnect_ringtone` INTEGER NOT NULL, `nut_status` INTEGER NOT NULL, `sync_state` INTEGER NOT NULL, `rf_config` TEXT, `new_found_location` INTEGER NOT NULL, `temp_silent_time` INTEGER NOT NULL, `device_battery` INTEGER NOT NULL DEFAULT 100, `position_uuid` TEXT, `articleStatus` TEXT, `createTime` INTEGER, `position_latitude` REAL, `position_longitude` REAL, `height` INTEGER, `alarm_off` INTEGER NOT NULL, `anti_lost_shortcut` INTEGER NOT NULL, `car_shortcut_off` INTEGER NOT NULL, `mic_shortcut` INTEGER NOT NULL, `music_shortcut` INTEGER NOT NULL)");
        // Unique on device_id alone, so two rows with the same non-null device_id are rejected.
        // SQLite treats NULLs as distinct in a unique index, so several rows with a NULL device_id
        // can still coexist.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_nuts_device_id` ON `nuts` (`device_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `battery_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `create_time` INTEGER NOT NULL, `device_id` TEXT, `battery_level` INTEGER NOT NULL)");
        // Composite unique key: one device may have many battery rows, but not two with the same
        // create_time. For example, (X, 1000) and (X, 2000) both insert, while a second (X, 1000)
        // violates the index.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_battery_record_device_id_create_time` ON `battery_record` (`device_id`, `create_time`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `location_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `device_id` TEXT, `create_time` INTEGER NOT NULL, `type` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `horizontalAccuracy` REAL NOT NULL, `altitude` REAL NOT NULL, `verticalAccuracy` REAL NOT NULL, `location_source` INTEGER NOT NULL, `address` TEXT, `uuid` TEXT)");
        // Same (device_id, create_time) uniqueness as battery_record, here applied to location
        // rows.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_location_record_device_id_create_time` ON `location_record` (`device_id`, `create_time`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SilentScenes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT, `silent_open` INTEGER NOT NULL, `silent_wifi_regions` TEXT, `silent_periods` TEXT, `silent_gps_region_name` TEXT, `silent_gps_region_address` TEXT, `silent_gps_region_latitude` REAL, `silent_gps_region_longitude` REAL, `silent_gps_region_radius` INTEGER)");
        // At most one silent-scene row per non-null uuid.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_SilentScenes_uuid` ON `SilentScenes` (`uuid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `table_found_device` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `device_id` TEXT, `create_time` INTEGER NOT NULL, `update_time` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `horizontalAccuracy` REAL NOT NULL, `altitude` REAL NOT NULL, `verticalAccuracy` REAL NOT NULL)");
        // One found-device row per device per create_time, as in the other record tables.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_table_found_device_device_id_create_time` ON `table_found_device` (`device_id`, `create_time`)");
        // Room's bookkeeping table, which stores the schema identity hash next to the app tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE overwrites the single row with this id, so a rerun after a destructive
        // drop leaves one row, not two. The stored hash must equal the first hash string passed
        // after the delegate below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '38350afab34de908c245b356869c72a5')");
      }

      // Drops only the five app tables. room_master_table survives, and createAllTables then
      // overwrites its row.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `nuts`");
        _db.execSQL("DROP TABLE IF EXISTS `battery_record`");
        _db.execSQL("DROP TABLE IF EXISTS `location_record`");
        _db.execSQL("DROP TABLE IF EXISTS `SilentScenes`");
        _db.execSQL("DROP TABLE IF EXISTS `table_found_device`");
        // mCallbacks holds the RoomDatabase callbacks registered on the builder and is null when
        // none were added. Each registered callback is told that data was discarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after the tables exist on a new file. Nothing here writes data; it only forwards to
      // registered callbacks.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          // The callbacks are walked by index in registration order.
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open of the file, after any creation or migration.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the open handle on the RoomDatabase so its own methods use this connection.
        mDatabase = _db;
        // Sets up invalidation tracking on this connection before the user callbacks run, so the
        // tracker is ready by the time they do.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Left empty: the schema has no FTS tables, so nothing needs to be restored after a
      // migration.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Called before migrations run.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes Room's FTS sync triggers so migration steps do not fire them. This schema
        // creates none itself, which is why the shadow-table map in createInvalidationTracker is
        // empty.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares each table's expected schema with the one found in the database.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Initial capacity 50 equals the number of nuts columns. Each Column takes (name, SQL
        // type, NOT NULL, primary-key position, default text, creation source). A position of 1
        // marks id as the sole primary-key column, and 0 means not part of the key.
        final HashMap<String, TableInfo.Column> _columnsNuts = new HashMap<String, TableInfo.Column>(50);
        _columnsNuts.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsNuts.put("isMine", new TableInfo.Column("isMine", "INTEGER", true, 0, null, 1));
        _columnsNuts.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, 1));
        _columnsNuts.put("tag_id", new TableInfo.Column("tag_id", "TEXT", false, 0, null, 1));
        _columnsNuts.put("device_id", new TableInfo.Column("device_id", "TEXT", false, 0, null, 1));
        _columnsNuts.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsNuts.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
        _columnsNuts.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, 1));
        // The default is compared as SQL text, so it keeps its quotes to match DEFAULT 'Others' in
        // the CREATE statement.
        _columnsNuts.put("category", new TableInfo.Column("category", "TEXT", false, 0, "'Others'", 1));
        _columnsNuts.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, 1));
        _columnsNuts.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0, null, 1));
        _columnsNuts.put("device_name", new TableInfo.Column("device_name", "INTEGER", true, 0, null, 1));
        _columnsNuts.put("mode", new TableInfo.Column("mode", "INTEGER", true, 0, null, 1));
        _columnsNuts.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
        _columnsNuts.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
        _columnsNuts.put("device_pw_msb", new TableInfo.Column("device_pw_msb", "TEXT", false, 0, null, 1));
        _columnsNuts.put("device_pw_lsb", new TableInfo.Column("device_pw_lsb", "TEXT", false, 0, null, 1));
        _columnsNuts.put("firmware", new TableInfo.Column("firmware", "TEXT", false, 0, null, 1));
        _columnsNuts.put("hardware", new TableInfo.Column("hardware", "TEXT", false, 0, null, 1));
        _columnsNuts.put("article_shares", new TableInfo.Column("article_shares", "TEXT", false, 0, null, 1));
        _columnsNuts.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, 1));
        _columnsNuts.put("update_time", new TableInfo.Column("update_time", "INTEGER", true, 0, null, 1));
        _columnsNuts.put("manufacture_name", new TableInfo.Column("manufacture_name", "TEXT", false, 0, null, 1));
        // The default "1" mirrors DEFAULT 1 on find_phone in the CREATE statement.
        _columnsNuts.put("find_phone", new TableInfo.Column("find_phone", "INTEGER", true, 0, "1", 1));
        _columnsNuts.put("two_way_anti_Lost", new TableInfo.Column("two_way_anti_Lost", "INTEGER", true, 0, null, 1));
        _columnsNuts.put("ble_device_alert_time", new TableInfo.Column("ble_device_alert_time", "INTEGER", true, 0, null, 1));
        // Like the end value that follows, this default must equal its DEFAULT clause character
        // for character.
        _columnsNuts.put("device_alert_period_start", new TableInfo.Column("device_alert_period_start", "INTEGER", true, 0, "25200", 1));
        _columnsNuts.put("device_alert_period_end", new TableInfo.Column("device_alert_period_end", "INTEGER", true, 0, "79200", 1));
        _columnsNuts.put("disconnect_remind", new TableInfo.Column("disconnect_remind", "INTEGER", true, 0, null, 1));
        _columnsNuts.put("disconnect_repeat_remind", new TableInfo.Column("disconnect_repeat_remind", "INTEGER", true, 0, null, 1));
        _columnsNuts.put("reremind", new TableInfo.Column("reremind", "INTEGER", true, 0, null, 1));
        _columnsNuts.put("remind_time", new TableInfo.Column("remind_time", "INTEGER", true, 0, null, 1));
        _columnsNuts.put("disconnect_ringtone", new TableInfo.Column("disconnect_ringtone", "INTEGER", true, 0, null, 1));
        _columnsNuts.put("nut_status", new TableInfo.Column("nut_status", "INTEGER", true, 0, null, 1));
        _columnsNuts.put("sync_state", new TableInfo.Column("sync_state", "INTEGER", true, 0, null, 1));
        _columnsNuts.put("rf_config", new TableInfo.Column("rf_config", "TEXT", false, 0, null, 1));
        _columnsNuts.put("new_found_location", new TableInfo.Column("new_found_location", "INTEGER", true, 0, null, 1));
        _columnsNuts.put("temp_silent_time", new TableInfo.Column("temp_silent_time", "INTEGER", true, 0, null, 1));
        // Mirrors DEFAULT 100 on device_battery.
        _columnsNuts.put("device_battery", new TableInfo.Column("device_battery", "INTEGER", true, 0, "100", 1));
        _columnsNuts.put("position_uuid", new TableInfo.Column("position_uuid", "TEXT", false, 0, null, 1));
        _columnsNuts.put("articleStatus", new TableInfo.Column("articleStatus", "TEXT", false, 0, null, 1));
        // createTime is a separate, nullable column from the NOT NULL create_time above.
        _columnsNuts.put("createTime", new TableInfo.Column("createTime", "INTEGER", false, 0, null, 1));
        _columnsNuts.put("position_latitude", new TableInfo.Column("position_latitude", "REAL", false, 0, null, 1));
        _columnsNuts.put("position_longitude", new TableInfo.Column("position_longitude", "REAL", false, 0, null, 1));
        _columnsNuts.put("height", new TableInfo.Column("height", "INTEGER", false, 0, null, 1));
        _columnsNuts.put("alarm_off", new TableInfo.Column("alarm_off", "INTEGER", true, 0, null, 1));
        _columnsNuts.put("anti_lost_shortcut", new TableInfo.Column("anti_lost_shortcut", "INTEGER", true, 0, null, 1));
        _columnsNuts.put("car_shortcut_off", new TableInfo.Column("car_shortcut_off", "INTEGER", true, 0, null, 1));
        _columnsNuts.put("mic_shortcut", new TableInfo.Column("mic_shortcut", "INTEGER", true, 0, null, 1));
        _columnsNuts.put("music_shortcut", new TableInfo.Column("music_shortcut", "INTEGER", true, 0, null, 1));
        // An empty set means validation also expects the file to have no foreign keys on nuts.
        final HashSet<TableInfo.ForeignKey> _foreignKeysNuts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNuts = new HashSet<TableInfo.Index>(1);
        // true marks the index unique, matching CREATE UNIQUE INDEX. The column list is compared
        // in order.
        _indicesNuts.add(new TableInfo.Index("index_nuts_device_id", true, Arrays.asList("device_id")));
        final TableInfo _infoNuts = new TableInfo("nuts", _columnsNuts, _foreignKeysNuts, _indicesNuts);
        // TableInfo.read builds the same kind of description from the live file's columns, foreign
        // keys and indices, so the two can be compared field by field.
        final TableInfo _existingNuts = TableInfo.read(_db, "nuts");
        // The check returns at the first mismatch, so tables after a failing one are not checked
        // in that pass. The message names the table, the entity class and both descriptions.
        if (! _infoNuts.equals(_existingNuts)) {
          return new RoomOpenHelper.ValidationResult(false, "nuts(com.zenranor.blehunter.db.entity.Nut).\n"
                  + " Expected:\n" + _infoNuts + "\n"
                  + " Found:\n" + _existingNuts);
        }
        // Capacity 4 matches battery_record's four columns.
        final HashMap<String, TableInfo.Column> _columnsBatteryRecord = new HashMap<String, TableInfo.Column>(4);
        _columnsBatteryRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsBatteryRecord.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, 1));
        _columnsBatteryRecord.put("device_id", new TableInfo.Column("device_id", "TEXT", false, 0, null, 1));
        _columnsBatteryRecord.put("battery_level", new TableInfo.Column("battery_level", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBatteryRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBatteryRecord = new HashSet<TableInfo.Index>(1);
        // Column order in the index matters: (device_id, create_time) is not equal to
        // (create_time, device_id).
        _indicesBatteryRecord.add(new TableInfo.Index("index_battery_record_device_id_create_time", true, Arrays.asList("device_id","create_time")));
        final TableInfo _infoBatteryRecord = new TableInfo("battery_record", _columnsBatteryRecord, _foreignKeysBatteryRecord, _indicesBatteryRecord);
        // If the table is missing, the description read back has no columns, which fails the
        // comparison below.
        final TableInfo _existingBatteryRecord = TableInfo.read(_db, "battery_record");
        if (! _infoBatteryRecord.equals(_existingBatteryRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "battery_record(com.zenranor.blehunter.db.entity.BatteryRecord).\n"
                  + " Expected:\n" + _infoBatteryRecord + "\n"
                  + " Found:\n" + _existingBatteryRecord);
        }
        // Capacity 12 matches the location_record column count.
        final HashMap<String, TableInfo.Column> _columnsLocationRecord = new HashMap<String, TableInfo.Column>(12);
        _columnsLocationRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsLocationRecord.put("device_id", new TableInfo.Column("device_id", "TEXT", false, 0, null, 1));
        _columnsLocationRecord.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, 1));
        _columnsLocationRecord.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsLocationRecord.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
        _columnsLocationRecord.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
        _columnsLocationRecord.put("horizontalAccuracy", new TableInfo.Column("horizontalAccuracy", "REAL", true, 0, null, 1));
        _columnsLocationRecord.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0, null, 1));
        _columnsLocationRecord.put("verticalAccuracy", new TableInfo.Column("verticalAccuracy", "REAL", true, 0, null, 1));
        _columnsLocationRecord.put("location_source", new TableInfo.Column("location_source", "INTEGER", true, 0, null, 1));
        _columnsLocationRecord.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, 1));
        _columnsLocationRecord.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocationRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocationRecord = new HashSet<TableInfo.Index>(1);
        // Must stay in step with the unique index created in createAllTables, or validation fails
        // after an upgrade.
        _indicesLocationRecord.add(new TableInfo.Index("index_location_record_device_id_create_time", true, Arrays.asList("device_id","create_time")));
        final TableInfo _infoLocationRecord = new TableInfo("location_record", _columnsLocationRecord, _foreignKeysLocationRecord, _indicesLocationRecord);
        final TableInfo _existingLocationRecord = TableInfo.read(_db, "location_record");
        if (! _infoLocationRecord.equals(_existingLocationRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "location_record(com.zenranor.blehunter.db.entity.LocationRecord).\n"
                  + " Expected:\n" + _infoLocationRecord + "\n"
                  + " Found:\n" + _existingLocationRecord);
        }
        // Sized for SilentScenes' ten columns. All five silent_gps_region_* columns are nullable.
        final HashMap<String, TableInfo.Column> _columnsSilentScenes = new HashMap<String, TableInfo.Column>(10);
        _columnsSilentScenes.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsSilentScenes.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, 1));
        _columnsSilentScenes.put("silent_open", new TableInfo.Column("silent_open", "INTEGER", true, 0, null, 1));
        _columnsSilentScenes.put("silent_wifi_regions", new TableInfo.Column("silent_wifi_regions", "TEXT", false, 0, null, 1));
        _columnsSilentScenes.put("silent_periods", new TableInfo.Column("silent_periods", "TEXT", false, 0, null, 1));
        _columnsSilentScenes.put("silent_gps_region_name", new TableInfo.Column("silent_gps_region_name", "TEXT", false, 0, null, 1));
        _columnsSilentScenes.put("silent_gps_region_address", new TableInfo.Column("silent_gps_region_address", "TEXT", false, 0, null, 1));
        _columnsSilentScenes.put("silent_gps_region_latitude", new TableInfo.Column("silent_gps_region_latitude", "REAL", false, 0, null, 1));
        _columnsSilentScenes.put("silent_gps_region_longitude", new TableInfo.Column("silent_gps_region_longitude", "REAL", false, 0, null, 1));
        _columnsSilentScenes.put("silent_gps_region_radius", new TableInfo.Column("silent_gps_region_radius", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSilentScenes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSilentScenes = new HashSet<TableInfo.Index>(1);
        // The only SilentScenes index, unique on uuid.
        _indicesSilentScenes.add(new TableInfo.Index("index_SilentScenes_uuid", true, Arrays.asList("uuid")));
        final TableInfo _infoSilentScenes = new TableInfo("SilentScenes", _columnsSilentScenes, _foreignKeysSilentScenes, _indicesSilentScenes);
        final TableInfo _existingSilentScenes = TableInfo.read(_db, "SilentScenes");
        if (! _infoSilentScenes.equals(_existingSilentScenes)) {
          return new RoomOpenHelper.ValidationResult(false, "SilentScenes(com.zenranor.blehunter.db.entity.SilentScene).\n"
                  + " Expected:\n" + _infoSilentScenes + "\n"
                  + " Found:\n" + _existingSilentScenes);
        }
        // Capacity 9 matches table_found_device's columns.
        final HashMap<String, TableInfo.Column> _columnsTableFoundDevice = new HashMap<String, TableInfo.Column>(9);
        _columnsTableFoundDevice.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsTableFoundDevice.put("device_id", new TableInfo.Column("device_id", "TEXT", false, 0, null, 1));
        _columnsTableFoundDevice.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, 1));
        _columnsTableFoundDevice.put("update_time", new TableInfo.Column("update_time", "INTEGER", true, 0, null, 1));
        _columnsTableFoundDevice.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
        _columnsTableFoundDevice.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
        _columnsTableFoundDevice.put("horizontalAccuracy", new TableInfo.Column("horizontalAccuracy", "REAL", true, 0, null, 1));
        _columnsTableFoundDevice.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0, null, 1));
        _columnsTableFoundDevice.put("verticalAccuracy", new TableInfo.Column("verticalAccuracy", "REAL", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTableFoundDevice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTableFoundDevice = new HashSet<TableInfo.Index>(1);
        _indicesTableFoundDevice.add(new TableInfo.Index("index_table_found_device_device_id_create_time", true, Arrays.asList("device_id","create_time")));
        final TableInfo _infoTableFoundDevice = new TableInfo("table_found_device", _columnsTableFoundDevice, _foreignKeysTableFoundDevice, _indicesTableFoundDevice);
        // This is the last table checked before success is reported.
        final TableInfo _existingTableFoundDevice = TableInfo.read(_db, "table_found_device");
        if (! _infoTableFoundDevice.equals(_existingTableFoundDevice)) {
          return new RoomOpenHelper.ValidationResult(false, "table_found_device(com.zenranor.blehunter.db.entity.FoundDevice).\n"
                  + " Expected:\n" + _infoTableFoundDevice + "\n"
                  + " Found:\n" + _existingTableFoundDevice);
        }
        // Reached only when all five tables match their expected descriptions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "38350afab34de908c245b356869c72a5", "028a43c951fe3419f7b808e05799454b");
    // The file name comes from Room's configuration. A null name gives an in-memory database under
    // SupportSQLiteOpenHelper's rules.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // The factory comes from the builder's configuration, so this method does not fix the SQLite
    // implementation.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Built by Room for this database. Each table listed here can trigger observer notifications
   * after writes.
   */
  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Empty because no FTS table has shadow tables to map.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    // Empty because the schema declares no views.
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The names must match the table names used in the SQL above, including the case of
    // SilentScenes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "nuts","battery_record","location_record","SilentScenes","table_found_device");
  }

  /**
   * Deletes every row of the five tables in one transaction, then checkpoints and compacts the
   * file. The tables themselves and room_master_table stay.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction goes through RoomDatabase rather than _db directly, so the invalidation
      // tracker learns of the deletes when it ends.
      super.beginTransaction();
      // No foreign keys link these tables, so the order of the deletes does not matter.
      _db.execSQL("DELETE FROM `nuts`");
      _db.execSQL("DELETE FROM `battery_record`");
      _db.execSQL("DELETE FROM `location_record`");
      _db.execSQL("DELETE FROM `SilentScenes`");
      _db.execSQL("DELETE FROM `table_found_device`");
      // Without this mark, endTransaction rolls back and every DELETE is undone.
      super.setTransactionSuccessful();
    } finally {
      // In finally, so the transaction is closed even if a DELETE throws; in that case the rows
      // come back through rollback.
      super.endTransaction();
      // Forces a full write-ahead-log checkpoint into the main file. The result cursor is closed
      // at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when the caller still holds an outer
      // one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs, which Room checks
   * against the converters given to the builder.
   */
  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DeviceDao.class, DeviceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(NutDao.class, NutDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LocationDao.class, LocationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SilentSceneDao.class, SilentSceneDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BatteryDao.class, BatteryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public NutDao nutDao() {
    // Fast path without locking; once the field is set, callers read it directly.
    if (_nutDao != null) {
      return _nutDao;
    } else {
      // Locks on this database, the same monitor every DAO getter uses, so two getters never build
      // at the same time.
      synchronized(this) {
        // Checked again because another thread may have built the DAO while this one waited. If
        // two threads both see null, the first builds it and the second returns that same
        // instance.
        if(_nutDao == null) {
          _nutDao = new NutDao_Impl(this);
        }
        return _nutDao;
      }
    }
  }

  /**
   * Uses the same double-checked build as nutDao(), cached in _batteryDao.
   */
  @Override
  public BatteryDao getBatteryDao() {
    if (_batteryDao != null) {
      return _batteryDao;
    } else {
      synchronized(this) {
        if(_batteryDao == null) {
          _batteryDao = new BatteryDao_Impl(this);
        }
        return _batteryDao;
      }
    }
  }

  /**
   * Builds LocationDao_Impl once under the instance lock and returns the cached object after that.
   */
  @Override
  public LocationDao getLocationDao() {
    if (_locationDao != null) {
      return _locationDao;
    } else {
      synchronized(this) {
        if(_locationDao == null) {
          _locationDao = new LocationDao_Impl(this);
        }
        return _locationDao;
      }
    }
  }

  /**
   * Returns the cached device DAO, building DeviceDao_Impl on the first call only.
   */
  @Override
  public DeviceDao getDeviceDao() {
    if (_deviceDao != null) {
      return _deviceDao;
    } else {
      synchronized(this) {
        if(_deviceDao == null) {
          _deviceDao = new DeviceDao_Impl(this);
        }
        return _deviceDao;
      }
    }
  }

  /**
   * Same lazy, locked construction as the other getters, here for silent scenes.
   */
  @Override
  public SilentSceneDao getSilentSceneDao() {
    if (_silentSceneDao != null) {
      return _silentSceneDao;
    } else {
      synchronized(this) {
        if(_silentSceneDao == null) {
          _silentSceneDao = new SilentSceneDao_Impl(this);
        }
        return _silentSceneDao;
      }
    }
  }
}
