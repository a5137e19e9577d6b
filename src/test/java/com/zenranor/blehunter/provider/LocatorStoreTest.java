/*
 * Checks the provider-backed stores that screens read: LocatorDao for locators, SettingsDao over
 * tag rows in the Room database, and DeviceStore for the product catalogue and its firmware. Each
 * test runs signed in as "me" with Room's work run at once. It ends signed out, with the database
 * closed and the executor restored, so rows and users do not carry over. Locator rows belong to
 * the signed-in user, and the first test relies on this when it signs in again.
 */
package com.zenranor.blehunter.provider;

import static com.zenranor.blehunter.TestSupport.runRoomAtOnce;
import static com.zenranor.blehunter.TestSupport.signOutAndCloseDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import androidx.arch.core.executor.ArchTaskExecutor;

import com.wellelio.nutapp.provider.Data;
import com.zenranor.blehunter.LocatorParser;
import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.entity.FirmwareInfo;
import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.entity.User;

import app.shared.core.account.UserManager;
import app.shared.core.model.DeviceInfo;
import app.shared.core.store.DeviceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stores over the app's provider and its Room database, read back as the screens read them. */
@RunWith(RobolectricTestRunner.class)
public class LocatorStoreTest {
    /**
     * Queries go through the content resolver, the way the screens' loaders read, rather than
     * through the DAOs.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void signIn() {
        runRoomAtOnce();
        signInAs("me");
    }

    @After
    public void signOut() {
        signOutAndCloseDatabase();
        ArchTaskExecutor.getInstance().setDelegate(null);
    }

    @Test
    public void trackerSavedThroughTheStoreIsWhatTheTrackerScreensLoaderReads() {
        Locator tracker = LocatorParser.parseLocator("{\"uuid\":\"L1\",\"role\":{\"type\":\"2\"},"
                + "\"device\":{\"sn\":\"860000000000001\",\"name\":\"Bike\",\"status\":1}}");
        LocatorDao.getInstance().save(tracker);
        // Saving the same locator twice must still leave exactly one row for this user and uuid.
        LocatorDao.getInstance().save(tracker);

        // NutGPSSettingActivity's loader: this user's row of this locator.
        try (Cursor cursor = resolver.query(Data.Locators.CONTENT_URI, LocatorDao.PROJECTION,
                "user_id = ? AND uuid = ?", new String[]{"me", "L1"}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            Locator back = LocatorDao.getInstance().fromCursor(cursor);
            assertEquals("L1", back.uuid);
            assertEquals("2", back.role.type);
        }

        // Another user's store holds none of it; theirs is their own.
        signInAs("someone else");
        assertFalse(LocatorDao.getInstance().hasLocators());
        assertNull(LocatorDao.getInstance().findById("L1"));
        signInAs("me");
        // Back as "me", a delete by uuid removes the only locator.
        LocatorDao.getInstance().delete("L1");
        assertFalse(LocatorDao.getInstance().hasLocators());
    }

    @Test
    public void tagMarkedThroughTheProviderIsPendingInRoomAndFoundByDeviceIdOrUuid() {
        Nut nut = new Nut();
        nut.deviceId = "1234";
        nut.uuid = "U-1";
        nut.tagId = "T-1";
        nut.name = "Keys";
        // Inserted straight through Room, bypassing the provider, with state left at its default.
        NutTrackerApplication.getInstance().getAppDatabase().nutDao().insert(nut);
        // A tag still in its default state is not pending.
        assertTrue(SettingsDao.getInstance().getPendingNuts().isEmpty());

        // setSyncStatus looks the tag up by uuid, while the check below finds the same row by
        // deviceId, so both keys lead to one row.
        SettingsDao.getInstance().setSyncStatus("U-1", 1);
        assertEquals(1, NutTrackerApplication.getInstance().getAppDatabase().nutDao().findById("1234").state);
        // After the status change the tag is pending, and its name is reported as taken.
        assertEquals("Keys", SettingsDao.getInstance().getPendingNuts().get(0).name);
        assertTrue(SettingsDao.getInstance().isNameTaken("Keys"));

        // NutSetting2Activity's loader on the tag's row, then the row's removal.
        try (Cursor cursor = resolver.query(Data.Nut.CONTENT_URI, SettingsDao.PROJECTION, "tag_id = ? ", new String[]{"T-1"}, null)) {
            cursor.moveToFirst();
            // The provider query selects by tag_id, a third key of the same row.
            assertEquals("U-1", SettingsDao.getInstance().fromCursor(cursor).uuid);
        }
        SettingsDao.getInstance().remove("1234");
        // remove takes the deviceId, and a lookup by uuid afterwards finds nothing.
        assertNull(SettingsDao.getInstance().findNut("U-1"));
    }

    @Test
    public void firmwareFoundLaterKeepsTheProductsCatalogueEntry() {
        // The device list as DataSyncIntentService stores it.
        DeviceStore.getInstance().saveTrackers(LocatorParser.parseProducts("[{\"product_id\":7,\"call_device_time\":20,"
                + "\"alias\":\"Tag\",\"delete_config\":{\"enabled\":1,\"seconds\":5}}]"));
        FirmwareInfo firmware = new FirmwareInfo();
        firmware.version = "12";
        firmware.localPath = "/fw/nut_12.bin";
        // Firmware for product 7 is saved after its catalogue entry and must not wipe out the
        // alias, the delete settings or the call time.
        DeviceStore.getInstance().saveFirmware(7, firmware);

        DeviceInfo back = DeviceStore.getInstance().getDeviceInfo(7);
        assertEquals("Tag", back.alias);
        assertEquals(5, back.deleteConfig.seconds);
        assertEquals("/fw/nut_12.bin", back.firmware.localPath);
        // getCallDuration reads call_device_time from the catalogue entry, which is 20 here.
        assertEquals(20, DeviceStore.getInstance().getCallDuration(7));
        // Firmware of a product the catalogue lacks still gets a row of its own.
        DeviceStore.getInstance().saveFirmware(8, firmware);
        assertEquals("12", DeviceStore.getInstance().getDeviceInfo(8).firmware.version);
        // A product with neither a catalogue entry nor firmware gives null.
        assertNull(DeviceStore.getInstance().getDeviceInfo(9));
    }

    /**
     * Saving a user that has only a uuid is enough to switch whose rows the stores read and write.
     */
    private static void signInAs(String uuid) {
        User user = new User();
        user.uuid = uuid;
        UserManager.getInstance().saveUser(user);
    }
}
