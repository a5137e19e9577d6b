package com.wellelio.nutapp.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The provider at Data.CONTENT_AUTHORITY: the product and user tables of Data, in "data.db".
 */
public class DataProvider extends ContentProvider {
    private static final int PRODUCT = 1;
    private static final int USER = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(Data.CONTENT_AUTHORITY, Data.Product.TABLE_NAME, PRODUCT);
        MATCHER.addURI(Data.CONTENT_AUTHORITY, Data.User.TABLE_NAME, USER);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "data.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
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
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == PRODUCT ? Data.Product.CONTENT_TYPE : Data.User.CONTENT_TYPE;
    }

    /**
     * A row with the same product_id or uuid replaces the stored one.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(uri, null);
        return uri.buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case PRODUCT:
                return Data.Product.TABLE_NAME;
            case USER:
                return Data.User.TABLE_NAME;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }
}
