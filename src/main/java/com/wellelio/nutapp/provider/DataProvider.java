/*
 * Serves five tables through one content provider. Four of them live in data.db, opened by a
 * SQLiteOpenHelper; the nuts table is reached through the app's Room database. Each CRUD method
 * matches the URI to choose the backend, and each write then calls changed so content observers
 * hear of it. nuts() also registers a Room observer that passes changes made through Room on to
 * Data.Nut.CONTENT_URI.
 */
package com.wellelio.nutapp.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.db.AppDatabase;

import java.util.Set;

/**
 * The provider at Data.CONTENT_AUTHORITY: the product, user, locator and safe region tables of
 * Data in "data.db", and the nuts table of the app's Room database.
 */
public class DataProvider extends ContentProvider {
    /**
     * Each URI is the authority plus a table name with no id segment, so a URI such as one ending
     * in a row id matches nothing and table() throws.
     */
    private static final int PRODUCT = 1;
    private static final int USER = 2;
    private static final int LOCATOR = 3;
    private static final int SAFE_REGION = 4;
    private static final int NUT = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(Data.CONTENT_AUTHORITY, Data.Product.TABLE_NAME, PRODUCT);
        MATCHER.addURI(Data.CONTENT_AUTHORITY, Data.User.TABLE_NAME, USER);
        MATCHER.addURI(Data.CONTENT_AUTHORITY, Data.Locators.TABLE_NAME, LOCATOR);
        MATCHER.addURI(Data.CONTENT_AUTHORITY, Data.SafeRegionTable.TABLE_NAME, SAFE_REGION);
        MATCHER.addURI(Data.CONTENT_AUTHORITY, Data.Nut.TABLE_NAME, NUT);
    }

    /**
     * Built in onCreate; data.db is opened only on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper helper;
    /** The Room database whose nuts table changes are passed on to observers of Data.Nut. */
    private AppDatabase watched;

    @Override
    public boolean onCreate() {
        // Version 1; this onCreate runs only when data.db does not exist yet and creates the four
        // tables.
        helper = new SQLiteOpenHelper(getContext(), "data.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // PRODUCT_ID is UNIQUE, so an insert with a product id that is already stored
                // replaces that row.
                db.execSQL("CREATE TABLE " + Data.Product.TABLE_NAME + " (" + Data.Product._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Data.Product.PRODUCT_ID + " INTEGER UNIQUE, " + Data.Product.MODE + " INTEGER, " + Data.Product.ALERT + " INTEGER, "
                        + Data.Product.WORK_MODE + " INTEGER, " + Data.Product.LOW_BATTERY_LEVEL + " INTEGER, "
                        + Data.Product.DISCONNECT_ALERT + " INTEGER, " + Data.Product.LOW_BATTERY_ALERT + " INTEGER, "
                        + Data.Product.APP_ALERT_DELAY + " INTEGER, " + Data.Product.SHOP_TYPE + " INTEGER, "
                        + Data.Product.FIRMWARE_UPDATED + " INTEGER, " + Data.Product.LAST_FIRMWARE + " TEXT, " + Data.Product.BUILTIN + " INTEGER, "
                        + Data.Product.CALL_DEVICE_TIME + " INTEGER, " + Data.Product.VALID_RECONNECTION_RSSI + " INTEGER, "
                        + Data.Product.BIND_PATH + " TEXT, " + Data.Product.CUSTOMIZATION + " TEXT, "
                        + Data.Product.UNBIND_COUNTDOWN + " INTEGER, " + Data.Product.RADIO_PARAMS + " TEXT)");
                db.execSQL("CREATE TABLE " + Data.User.TABLE_NAME + " (" + Data.User._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Data.User.UUID + " TEXT UNIQUE, " + Data.User.USER_INFO + " TEXT)");
                // The user id and uuid pair is unique, which lets one uuid appear once for each
                // user.
                db.execSQL("CREATE TABLE " + Data.Locators.TABLE_NAME + " (" + Data.Locators._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Data.Locators.USER_ID + " TEXT, " + Data.Locators.UUID + " TEXT, " + Data.Locators.DATA + " TEXT, "
                        + "UNIQUE (" + Data.Locators.USER_ID + ", " + Data.Locators.UUID + "))");
                db.execSQL("CREATE TABLE " + Data.SafeRegionTable.TABLE_NAME + " (" + Data.SafeRegionTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Data.SafeRegionTable.USER_ID + " TEXT, " + Data.SafeRegionTable.UUID + " TEXT, " + Data.SafeRegionTable.NAME + " TEXT, "
                        + Data.SafeRegionTable.LATITUDE + " REAL, " + Data.SafeRegionTable.LONGITUDE + " REAL, "
                        + Data.SafeRegionTable.RADIUS + " INTEGER, " + Data.SafeRegionTable.ADDRESS + " TEXT, "
                        + "UNIQUE (" + Data.SafeRegionTable.USER_ID + ", " + Data.SafeRegionTable.UUID + "))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Returning true reports a successful start even though no database has been opened yet.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Nut queries are built for the Room database; every other URI goes through table(), which
        // throws for an unknown one.
        Cursor cursor = MATCHER.match(uri) == NUT
                ? nuts().query(SupportSQLiteQueryBuilder.builder(Data.Nut.TABLE_NAME).columns(projection)
                        .selection(selection, selectionArgs).orderBy(sortOrder).create())
                : helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor watches the URI it was asked for, so the notifyChange in changed() makes
        // loaders on it query again.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Gives CURSOR_DIR_BASE_TYPE, then "/vnd.", the authority, a dot and the table name; an
        // unknown URI throws.
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + Data.CONTENT_AUTHORITY + "." + table(uri);
    }

    /**
     * A row with the same product_id, uuid, user and locator or region uuid, or tag device id
     * replaces the stored one.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // For data.db, insertWithOnConflict returns -1 on failure, and that -1 still ends up in
        // the returned URI.
        long id = MATCHER.match(uri) == NUT
                ? nuts().insert(table(uri), SQLiteDatabase.CONFLICT_REPLACE, values)
                : helper.getWritableDatabase().insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Observers are told even when the write changed nothing.
        changed(uri);
        // The new row id is appended to the table URI, e.g. 7 gives the table URI followed by
        // "/7".
        return uri.buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = MATCHER.match(uri) == NUT
                ? nuts().delete(table(uri), selection, selectionArgs)
                : helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        changed(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // CONFLICT_NONE applies no conflict resolution to nut updates.
        int count = MATCHER.match(uri) == NUT
                ? nuts().update(table(uri), SQLiteDatabase.CONFLICT_NONE, values, selection, selectionArgs)
                : helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        changed(uri);
        return count;
    }

    /**
     * Tells observers of uri; a change to the nuts table also reaches Room's observers, such as
     * the tag list.
     */
    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        if (MATCHER.match(uri) == NUT) {
            // Asks Room to look again for table changes, because this write went past its DAOs;
            // Room's observers, including the one added in nuts(), then fire.
            watched.getInvalidationTracker().refreshVersionsAsync();
        }
    }

    /**
     * The Room database that holds the nuts table. Changes the app makes through Room are passed
     * on to observers of Data.Nut.CONTENT_URI, so a loader on it follows them.
     */
    private SupportSQLiteDatabase nuts() {
        // Fetched on every call, so a database that the application has replaced is picked up
        // here.
        AppDatabase room = ((NutTrackerApplication) getContext().getApplicationContext()).getAppDatabase();
        // watched starts as null, so the first call always registers the observer; later calls
        // register again only for a different database.
        if (room != watched) {
            watched = room;
            room.getInvalidationTracker().addObserver(new InvalidationTracker.Observer(Data.Nut.TABLE_NAME) {
                @Override
                public void onInvalidated(Set<String> tables) {
                    getContext().getContentResolver().notifyChange(Data.Nut.CONTENT_URI, null);
                }
            });
        }
        // The writable database serves reads as well as writes.
        return room.getOpenHelper().getWritableDatabase();
    }

    private static String table(Uri uri) {
        // The switch uses the same codes as MATCHER; an unmatched URI raises
        // IllegalArgumentException to the caller of query, insert, update, delete or getType.
        switch (MATCHER.match(uri)) {
            case PRODUCT:
                return Data.Product.TABLE_NAME;
            case USER:
                return Data.User.TABLE_NAME;
            case LOCATOR:
                return Data.Locators.TABLE_NAME;
            case SAFE_REGION:
                return Data.SafeRegionTable.TABLE_NAME;
            case NUT:
                return Data.Nut.TABLE_NAME;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }
}
