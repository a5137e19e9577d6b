package com.zenranor.blehunter.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.wellelio.nutapp.provider.Data;
import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.db.entity.Nut;

import app.tracker.data.db.dao.NutDao;

import java.util.ArrayList;
import java.util.List;

/**
 * The bound tags, through the provider's view of the Room nuts table. A tag is found by its device
 * id or by its server uuid. Its sync state says what the server still has to learn: 0 nothing,
 * 1 delete, 2 update, 3 bind.
 */
public class SettingsDao {
    public static final String[] PROJECTION = {Data.Nut.DEVICE_ID};

    private static final String KEY = Data.Nut.DEVICE_ID + " = ? OR " + Data.Nut.UUID + " = ?";

    private static SettingsDao instance;

    public static synchronized SettingsDao getInstance() {
        if (instance == null) {
            instance = new SettingsDao();
        }
        return instance;
    }

    /** The tag of the cursor's current row, read whole from the database. */
    public Nut fromCursor(Cursor cursor) {
        return nutDao().findById(cursor.getString(cursor.getColumnIndexOrThrow(Data.Nut.DEVICE_ID)));
    }

    /** The tag with this device id or uuid, or null. */
    public Nut findNut(String id) {
        List<Nut> nuts = query(KEY, id, id);
        return nuts.isEmpty() ? null : nuts.get(0);
    }

    public List<Nut> getAllNuts() {
        return query(null);
    }

    /** The tags whose changes the server has not received yet. */
    public List<Nut> getPendingNuts() {
        return query(Data.Nut.SYNC_STATE + " != 0");
    }

    public boolean isNameTaken(String name) {
        return !query(Data.Nut.NAME + " = ?", name).isEmpty();
    }

    /** Saves the tag, replacing the stored one with its id or device id. */
    public void update(Nut nut) {
        nutDao().insert(nut);
    }

    /** Saves a tag as the user's own or as one shared with them. */
    public void saveNut(Nut nut, boolean own) {
        nut.isOwner = own;
        update(nut);
    }

    public void remove(String id) {
        LocatorDao.resolver().delete(Data.Nut.CONTENT_URI, KEY, new String[]{id, id});
    }

    public void setSyncStatus(String id, int syncStatus) {
        ContentValues values = new ContentValues();
        values.put(Data.Nut.SYNC_STATE, syncStatus);
        LocatorDao.resolver().update(Data.Nut.CONTENT_URI, values, KEY, new String[]{id, id});
    }

    /** Sets the tag's picture, a local file or the address the server keeps it at. */
    public void setImagePath(String id, String path) {
        ContentValues values = new ContentValues();
        values.put(Data.Nut.AVATAR, path);
        LocatorDao.resolver().update(Data.Nut.CONTENT_URI, values, KEY, new String[]{id, id});
    }

    private List<Nut> query(String selection, String... args) {
        List<Nut> nuts = new ArrayList<>();
        try (Cursor cursor = LocatorDao.resolver().query(Data.Nut.CONTENT_URI, PROJECTION, selection, args, "id")) {
            while (cursor.moveToNext()) {
                nuts.add(fromCursor(cursor));
            }
        }
        return nuts;
    }

    private static NutDao nutDao() {
        return NutTrackerApplication.getInstance().getAppDatabase().nutDao();
    }
}
