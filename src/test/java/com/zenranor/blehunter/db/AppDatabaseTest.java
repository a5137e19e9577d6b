/*
 * Exercises the app's Room database through the shared instance that AppDatabase.getInstance
 * returns. Tests close and reopen that instance between steps, so the checks cover a real reopen
 * of the nut-db file. Room's work is set to run at once for each test, which lets observe read
 * LiveData values synchronously. The raw-SQL form of reopen edits the file between opens so that
 * schema validation can be tested. Each test starts and ends with the instance closed.
 */
package com.zenranor.blehunter.db;

import static android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.tracker.data.db.dao.NutDao;
import app.tracker.data.db.dao.SilentSceneDao;
import com.zenranor.blehunter.TestSupport;
import com.zenranor.blehunter.db.entity.LocationRecord;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.db.entity.PositionRecord;
import com.zenranor.blehunter.db.entity.SilentGPSRegion;
import com.zenranor.blehunter.db.entity.SilentPeriod;
import com.zenranor.blehunter.db.entity.SilentScene;
import com.zenranor.blehunter.db.entity.SilentWiFiRegion;

import common.tracker.app.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The app's Room database "nut-db" as the app builds it, through AppDatabase.getInstance. */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One config serves every getInstance call within a test; its executor is also what the
     * readiness test waits on.
     */
    private final AppConfig config = new AppConfig();

    @Before
    public void runArchTasksAtOnce() {
        // Closing first means each test opens the file itself and never inherits an instance
        // opened by an earlier test.
        reopen();
        TestSupport.runRoomAtOnce();
    }

    @After
    public void closeDatabase() {
        reopen();
        // Clearing the delegate returns the arch task executor to its default for later tests.
        ArchTaskExecutor.getInstance().setDelegate(null);
    }

    @Test
    public void tagSavedThroughDaoIsReadBackAfterReopen() {
        Nut nut = new Nut();
        nut.deviceId = "C0FFEE";
        nut.name = "Keys";
        nut.isOwner = true;
        nut.state = 7;
        nut.newFoundLocation = true;
        nut.musicShortcut = 1;
        nut.bindPosition = new PositionRecord();
        nut.bindPosition.latitude = 31.25;
        database().nutDao().insert(nut);

        reopen();
        NutDao dao = database().nutDao();
        Nut back = dao.findById("C0FFEE");
        assertEquals("Keys", back.name);
        assertTrue(back.isOwner);
        assertEquals(7, back.state);
        // Category "Others" and battery 100 were never set on the saved nut; they come back as
        // defaults supplied on the way in or out.
        assertEquals("Others", back.category);
        assertEquals(100, back.battery);
        assertEquals(31.25, back.bindPosition.latitude, 0);
        assertTrue(back.newFoundLocation);
        assertEquals(1, back.musicShortcut);

        // Saving a tag of the same device replaces its row.
        Nut renamed = new Nut();
        renamed.deviceId = "C0FFEE";
        renamed.name = "Car keys";
        // Fields the replacing nut leaves unset, bindPosition among them, come back null rather
        // than merged with the old row.
        dao.insert(renamed);
        List<Nut> all = observe(dao.loadNuts());
        assertEquals(1, all.size());
        assertEquals("Car keys", all.get(0).name);
        assertNull(all.get(0).bindPosition);
        dao.delete(all.get(0));
        // loadNut yields null once the row is gone, not an empty object.
        assertNull(observe(dao.loadNut("C0FFEE")));
    }

    @Test
    public void readyAfterFirstOpenOnFreshInstallAndAtOnceForAnExistingFile() throws Exception {
        AppDatabase db = database();
        // Ready has no value until the database has been opened once.
        assertNull(db.getReady().getValue());
        // Any query forces the first open of the fresh file.
        db.nutDao().findById("none");
        CountDownLatch drained = new CountDownLatch(1);
        // The latch task is queued on the config's executor after that open; once it has run,
        // ready is expected to be TRUE.
        config.getExecutor().execute(drained::countDown);
        assertTrue(drained.await(5, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, db.getReady().getValue());

        reopen();
        // When an existing file is reopened, ready is TRUE straight after getInstance, without any
        // query.
        assertEquals(Boolean.TRUE, database().getReady().getValue());
    }

    @Test
    public void locationRecordsOfOneDeviceComeNewestFirst() {
        LocationDao dao = database().getLocationDao();
        // The records are inserted out of order (100, 300, 200), so a result of 300, 200, 100
        // shows that the query sorts newest first by createTime rather than by insertion order.
        for (long time : new long[]{100, 300, 200}) {
            LocationRecord record = new LocationRecord(time, 31.2, 121.5);
            record.deviceId = "A";
            dao.insert(record);
        }
        // A record of another device, newer than all of A's, must not appear in A's lists.
        LocationRecord other = new LocationRecord(400, 1, 1);
        other.deviceId = "B";
        dao.insert(other);
        List<LocationRecord> records = observe(dao.loadLocationRecords("A"));
        assertEquals(Arrays.asList(300L, 200L, 100L), times(records));
        // With a limit of 2 the query keeps the two newest records, 300 and 200.
        assertEquals(Arrays.asList(300L, 200L), times(observe(dao.loadLocationRecords("A", 2))));

        // A geocoded address saved back updates the record instead of adding one.
        records.get(1).locationAddress = "Main St";
        // records.get(1) is the record at time 200; the count staying 3 and the address appearing
        // at the same index confirm that its row was updated.
        dao.insert(records.get(1));
        records = observe(dao.loadLocationRecords("A"));
        assertEquals(3, records.size());
        assertEquals("Main St", records.get(1).locationAddress);

        database().clearAllTables();
        // clearAllTables empties every table, so even B's records are gone.
        assertTrue(observe(dao.loadLocationRecords("B")).isEmpty());
    }

    @Test
    public void silentSceneListsTravelAsJsonAndAMissingGpsRegionStaysMissing() {
        SilentScene scene = new SilentScene();
        scene.uuid = "wifi-and-night";
        scene.silentOpen = 1;
        SilentWiFiRegion wifi = new SilentWiFiRegion();
        wifi.name = "Home";
        wifi.ssid = "home-ap";
        scene.wifiRegions = Collections.singletonList(wifi);
        SilentPeriod night = new SilentPeriod();
        night.name = "Night";
        // 22 * 3600 is 79200 and 7 * 3600 is 25200, a period that runs past midnight and that
        // isValid still accepts after the round trip.
        night.startTime = 22 * 3600;
        night.endTime = 7 * 3600;
        night.repeatMask = 127;
        scene.periods = Collections.singletonList(night);
        SilentScene zone = new SilentScene();
        zone.uuid = "office";
        zone.gpsRegion = new SilentGPSRegion();
        zone.gpsRegion.name = "Office";
        zone.gpsRegion.radius = 200;
        SilentSceneDao dao = database().getSilentSceneDao();
        dao.insert(scene);
        dao.insert(zone);

        // Here the scenes come back in the order they were inserted, so the Wi-Fi scene comes
        // first.
        List<SilentScene> back = observe(dao.loadSilentScenes());
        assertEquals("home-ap", back.get(0).wifiRegions.get(0).ssid);
        assertTrue(back.get(0).periods.get(0).isValid());
        assertEquals(127, back.get(0).periods.get(0).repeatMask);
        // A scene saved without a GPS region reads back with null, not an empty region; likewise
        // the office scene's missing Wi-Fi list stays null.
        assertNull(back.get(0).gpsRegion);
        assertEquals(200, back.get(1).gpsRegion.radius);
        assertNull(back.get(1).wifiRegions);
        // The converters turn a null period list into a stored value and back into null.
        assertNull(Converters.toPeriods(Converters.fromPeriods(null)));
        dao.delete(back.get(0));
        assertEquals(1, observe(dao.loadSilentScenes()).size());
    }

    @Test
    public void openValidatesAFileWithoutIdentityAgainstItsOwnSchema() {
        // This query makes sure the file exists before raw SQL edits it.
        database().nutDao().findById("none");
        // Dropping room_master_table removes the stored identity, so the next open checks the file
        // against the schema itself; an intact file passes and the query runs.
        reopen("DROP TABLE room_master_table");
        assertNull(database().nutDao().findById("none"));

        // This time the nuts table also lacks its unique device_id index, so validation fails with
        // an error naming the nuts table and its entity class.
        reopen("DROP TABLE room_master_table", "DROP INDEX index_nuts_device_id");
        try {
            database().nutDao().findById("none");
            fail("a nuts table without its unique index must not validate");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(),
                    e.getMessage().contains("nuts(com.zenranor.blehunter.db.entity.Nut)"));
        }
    }

    private AppDatabase database() {
        return AppDatabase.getInstance(context, config);
    }

    /** Closes the shared instance, so the next getInstance opens the file again; then runs sql. */
    private void reopen(String... sql) {
        TestSupport.closeDatabase();
        if (sql.length > 0) {
            String path = context.getDatabasePath("nut-db").getPath();
            // The statements run on a plain SQLiteDatabase outside Room, which is closed before
            // Room opens the file again.
            SQLiteDatabase raw = SQLiteDatabase.openDatabase(path, null, OPEN_READWRITE);
            for (String statement : sql) {
                raw.execSQL(statement);
            }
            raw.close();
        }
    }

    private static <T> T observe(LiveData<T> live) {
        // A no-op observer makes the LiveData active, which starts Room's query; with Room's work
        // run at once, the value is in place before the observer is removed.
        Observer<T> ignore = value -> { };
        live.observeForever(ignore);
        live.removeObserver(ignore);
        return live.getValue();
    }

    private static List<Long> times(List<LocationRecord> records) {
        List<Long> times = new ArrayList<>();
        for (LocationRecord record : records) {
            times.add(record.createTime);
        }
        return times;
    }
}
