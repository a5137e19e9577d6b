package com.zenranor.blehunter.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.wellelio.nutapp.provider.Data;
import com.zenranor.blehunter.LocatorParser;
import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.entity.User;

import app.shared.core.account.UserManager;
import f.j.a.GuideParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's locators in the provider's locator table: each row is one locator's JSON
 * under the user's uuid and the locator's uuid. Writes reach loaders on Data.Locators.CONTENT_URI.
 */
public class LocatorDao {
    public static final String[] PROJECTION = {Data.Locators._ID, Data.Locators.USER_ID, Data.Locators.UUID, Data.Locators.DATA};

    private static LocatorDao instance;

    public static synchronized LocatorDao getInstance() {
        if (instance == null) {
            instance = new LocatorDao();
        }
        return instance;
    }

    /** The locator of the cursor's current row. */
    public Locator fromCursor(Cursor cursor) {
        return LocatorParser.parseLocator(cursor.getString(cursor.getColumnIndexOrThrow(Data.Locators.DATA)));
    }

    public boolean hasLocators() {
        try (Cursor cursor = query(null)) {
            return cursor.getCount() > 0;
        }
    }

    public ArrayList<Locator> getAll() {
        ArrayList<Locator> locators = new ArrayList<>();
        try (Cursor cursor = query(null)) {
            while (cursor.moveToNext()) {
                locators.add(fromCursor(cursor));
            }
        }
        return locators;
    }

    /** The locator with this uuid, or null. */
    public Locator findById(String uuid) {
        try (Cursor cursor = query(uuid)) {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        }
    }

    /** Adds the locator, or replaces the one with its uuid. */
    public void save(Locator locator) {
        ContentValues values = new ContentValues();
        values.put(Data.Locators.USER_ID, userId());
        values.put(Data.Locators.UUID, locator.uuid);
        values.put(Data.Locators.DATA, GuideParser.getGson().toJson(locator));
        resolver().insert(Data.Locators.CONTENT_URI, values);
    }

    public void saveLocators(List<Locator> locators) {
        for (Locator locator : locators) {
            save(locator);
        }
    }

    public void delete(String uuid) {
        resolver().delete(Data.Locators.CONTENT_URI, Data.Locators.USER_ID + " = ? AND " + Data.Locators.UUID + " = ?",
                new String[]{userId(), uuid});
    }

    private Cursor query(String uuid) {
        return uuid == null
                ? resolver().query(Data.Locators.CONTENT_URI, PROJECTION, Data.Locators.USER_ID + " = ?", new String[]{userId()}, null)
                : resolver().query(Data.Locators.CONTENT_URI, PROJECTION, Data.Locators.USER_ID + " = ? AND " + Data.Locators.UUID + " = ?",
                        new String[]{userId(), uuid}, null);
    }

    /** The signed-in user's uuid; "" when nobody is signed in, as the screens' loaders ask. */
    static String userId() {
        User user = UserManager.getInstance().getUser();
        return user == null ? "" : user.uuid;
    }

    static ContentResolver resolver() {
        return NutTrackerApplication.getInstance().getContentResolver();
    }
}
