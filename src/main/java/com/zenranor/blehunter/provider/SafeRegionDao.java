/*
 * Maps SafeRegion objects to and from rows of the provider's safe region table through
 * LocatorDao's content resolver, with LocatorDao.userId() stamped on every write and used to scope
 * both deletes. fromCursor reads one row of a cursor a caller queried with projection. save writes
 * one region per insert, and saveAll repeats save for each list element; delete removes one region
 * by uuid, and deleteAll removes all of the current user's regions.
 */
package com.zenranor.blehunter.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.wellelio.nutapp.provider.Data;
import com.zenranor.blehunter.entity.SafeRegion;

import java.util.List;

/**
 * The signed-in user's safe regions in the provider's safe region table, one row per region
 * uuid. Writes reach loaders on Data.SafeRegionTable.CONTENT_URI.
 */
public class SafeRegionDao {
    /**
     * These are the columns a cursor needs for fromCursor to read a row; _ID and USER_ID are
     * listed here, but fromCursor reads neither.
     */
    public static final String[] projection = {Data.SafeRegionTable._ID, Data.SafeRegionTable.USER_ID, Data.SafeRegionTable.UUID,
            Data.SafeRegionTable.NAME, Data.SafeRegionTable.LATITUDE, Data.SafeRegionTable.LONGITUDE, Data.SafeRegionTable.RADIUS,
            Data.SafeRegionTable.ADDRESS};

    private static SafeRegionDao instance;

    /**
     * The instance is created lazily under the class lock, so concurrent first calls share one
     * instance.
     */
    public static synchronized SafeRegionDao getInstance() {
        if (instance == null) {
            instance = new SafeRegionDao();
        }
        return instance;
    }

    /** The safe region of the cursor's current row. */
    public SafeRegion fromCursor(Cursor cursor) {
        SafeRegion region = new SafeRegion();
        // Columns are looked up by name, so their order in the cursor doesn't matter, but a cursor
        // missing any of these six makes getColumnIndexOrThrow throw IllegalArgumentException.
        region.uuid = cursor.getString(cursor.getColumnIndexOrThrow(Data.SafeRegionTable.UUID));
        region.name = cursor.getString(cursor.getColumnIndexOrThrow(Data.SafeRegionTable.NAME));
        region.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(Data.SafeRegionTable.LATITUDE));
        region.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(Data.SafeRegionTable.LONGITUDE));
        region.radius = cursor.getInt(cursor.getColumnIndexOrThrow(Data.SafeRegionTable.RADIUS));
        region.address = cursor.getString(cursor.getColumnIndexOrThrow(Data.SafeRegionTable.ADDRESS));
        return region;
    }

    /** Adds the region, or replaces the one with its uuid. */
    public void save(SafeRegion region) {
        ContentValues values = new ContentValues();
        // The owner is whoever LocatorDao.userId() names at call time, not a field of the region,
        // so a region saved after a user switch belongs to the new user.
        values.put(Data.SafeRegionTable.USER_ID, LocatorDao.userId());
        values.put(Data.SafeRegionTable.UUID, region.uuid);
        values.put(Data.SafeRegionTable.NAME, region.name);
        values.put(Data.SafeRegionTable.LATITUDE, region.latitude);
        values.put(Data.SafeRegionTable.LONGITUDE, region.longitude);
        values.put(Data.SafeRegionTable.RADIUS, region.radius);
        values.put(Data.SafeRegionTable.ADDRESS, region.address);
        LocatorDao.resolver().insert(Data.SafeRegionTable.CONTENT_URI, values);
    }

    /**
     * There is one insert per region, in list order, with no transaction, so a failure part way
     * leaves the earlier regions written; an empty list writes nothing.
     */
    public void saveAll(List<SafeRegion> regions) {
        for (SafeRegion region : regions) {
            save(region);
        }
    }

    public void delete(String uuid) {
        // Matching on user id as well as uuid keeps this from removing another user's row that has
        // the same uuid.
        LocatorDao.resolver().delete(Data.SafeRegionTable.CONTENT_URI,
                Data.SafeRegionTable.USER_ID + " = ? AND " + Data.SafeRegionTable.UUID + " = ?", new String[]{LocatorDao.userId(), uuid});
    }

    /**
     * Rows belonging to other users stay.
     */
    public void deleteAll() {
        LocatorDao.resolver().delete(Data.SafeRegionTable.CONTENT_URI, Data.SafeRegionTable.USER_ID + " = ?",
                new String[]{LocatorDao.userId()});
    }
}
