/*
 * Drives the location screens under Robolectric and checks their rows, addresses and results: the
 * record timeline, a record's detail page, a tag's map history, the SOS page and the region
 * picker. Addresses come from ShadowPlaces, a Geocoder shadow over a static list of four places
 * that setUp rebuilds. It counts reverse lookups, so a test can tell an address reused from a
 * nearby record from a new lookup. Records go straight through the location DAO before a screen
 * starts, and start() then advances the main looper 1.5 s so loading and geocoding finish before
 * any assertion. The lost-tag test reuses PairScreensTest's setup to get a paired tag and its
 * BLEService.
 */
package com.zenranor.blehunter.ui;

import static com.zenranor.blehunter.TestSupport.closeDatabase;
import static com.zenranor.blehunter.TestSupport.runRoomOnMainLooper;
import static com.zenranor.blehunter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.TestSupport;
import com.zenranor.blehunter.db.entity.LocationRecord;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.db.entity.PositionRecord;
import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.entity.Region;
import com.zenranor.blehunter.entity.Tracker;
import com.zenranor.blehunter.stub.StandInMapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.tracker.core.location.geocode.GeocodeResult;
import f.j.a.l.c.GeocodeCache;
import geo.map.core.calc.DistanceUtils;
import geo.map.core.calc.LatLng;

/** The map screens and the location history, started as their callers start them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapScreensTest.ShadowPlaces.class)
public class MapScreensTest {

    /**
     * The platform geocoder over a small gazetteer: a point's address is that of the nearest
     * place within 300 m; a name finds the places whose address holds it.
     */
    @Implements(Geocoder.class)
    public static class ShadowPlaces {
        /**
         * Static state shared by every test: setUp clears and refills it, so no place from an
         * earlier test survives.
         */
        static final List<Address> PLACES = new ArrayList<>();
        /**
         * Counts reverse lookups (getFromLocation) only, not name searches; reset() sets it back
         * to zero.
         */
        static int lookups;

        @Implementation
        protected static boolean isPresent() {
            // Makes Geocoder.isPresent() report true under the test, whatever the runtime would
            // say.
            return true;
        }

        @Implementation
        protected void getFromLocation(double latitude, double longitude, int max, Geocoder.GeocodeListener listener) {
            // Counted before the search, so a lookup that finds no place in range still counts.
            lookups++;
            List<Address> found = new ArrayList<>();
            // Starting the bound at 300 m means only places within 300 m match. Each place as near
            // as or nearer than the best so far replaces it, so at most one address comes back.
            // For 40.0, 116.0 every place is far beyond 300 m and the listener gets an empty list;
            // for 31.2400, 121.5000 the distance to 8 Century Avenue is 0 and it wins.
            double best = 300;
            for (Address place : PLACES) {
                double d = DistanceUtils.getDistance(new LatLng(latitude, longitude), new LatLng(place.getLatitude(), place.getLongitude()));
                // With <=, a later place at exactly the same distance wins the tie.
                if (d <= best) {
                    best = d;
                    found.clear();
                    found.add(place);
                }
            }
            // The listener runs inside this call on the caller's thread, before getFromLocation
            // returns.
            listener.onGeocode(found);
        }

        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            List<Address> found = new ArrayList<>();
            for (Address place : PLACES) {
                // Case-insensitive substring match on the first address line, folded with
                // Locale.US, keeping at most max places in list order; "century" matches only "8
                // Century Avenue".
                if (found.size() < max && place.getAddressLine(0).toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US))) {
                    found.add(place);
                }
            }
            listener.onGeocode(found);
        }

        static void reset() {
            // Called from setUp because these static fields outlive any one test instance.
            PLACES.clear();
            lookups = 0;
        }
    }

    /**
     * The application singleton; saveRecord and the assertions reach the database DAOs through it.
     */
    private final NutTrackerApplication app = (NutTrackerApplication) NutTrackerApplication.getInstance();

    @Before
    public void setUp() {
        // The database is closed and Room pointed at the main looper before any record is written
        // or screen started.
        closeDatabase();
        runRoomOnMainLooper();
        ShadowPlaces.reset();
        // Layout used below: 1 Bund Road is about 110 m north of 2 Harbour Street, and the two
        // Harbour Street places share a latitude about 190 m apart east to west. 8 Century Avenue
        // lies kilometres away from the other three.
        place(31.2304, 121.4737, "1 Bund Road");
        place(31.2400, 121.5000, "8 Century Avenue");
        place(31.2295, 121.4742, "2 Harbour Street");
        place(31.2295, 121.4762, "3 Harbour Street");
    }

    @After
    public void tearDown() {
        closeDatabase();
        // Resets the arch task executor's delegate to the library default, so a delegate set
        // during the test does not carry over to the next one.
        ArchTaskExecutor.getInstance().setDelegate(null);
    }

    private static void place(double latitude, double longitude, String address) {
        Address place = new Address(Locale.US);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        place.setAddressLine(0, address);
        ShadowPlaces.PLACES.add(place);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time, running every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void saveRecord(String deviceId, long time, int type, double latitude, double longitude) {
        // Written before the screen starts, so the screen's first load already sees the record.
        LocationRecord record = new LocationRecord(time, latitude, longitude);
        record.deviceId = deviceId;
        record.type = type;
        app.getAppDatabase().getLocationDao().insert(record);
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = TestSupport.start(screen, intent);
        // 1.5 s of looper time lets the screen's posted work, such as loading and address lookups,
        // run before the caller asserts.
        idle(1500);
        return activity;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The timeline as MapLocationActivity's list menu opens it, with the device's records. */
    private LocationListActivity openRecords() {
        // Three records for one device with types 0, 1 and 2 at times 3000, 2000 and 1000. The
        // first two lie about 14 m apart; the third sits exactly on 8 Century Avenue.
        saveRecord("dev-1", 3000, 0, 31.2304, 121.4737);
        saveRecord("dev-1", 2000, 1, 31.2305, 121.4738);
        saveRecord("dev-1", 1000, 2, 31.2400, 121.5000);
        return start(LocationListActivity.class, new Intent().putExtra("device_id", "dev-1"));
    }

    @Test
    public void timelineShowsATagsRecordsWithTheAddressesFoundForThem() {
        // The timeline's list, with a header row at child 0.
        RecyclerView list = openRecords().findViewById(R.id.recyclerView);

        // a header, then the records newest first; the second lies 14 m from the first and
        // takes the first one's address without a lookup of its own
        assertEquals(4, list.getAdapter().getItemCount());
        // The rows show the type labels: 0 reads GPS, 1 Cell towers and 2 Wi-Fi. Record i is child
        // i + 1 because of the header.
        String[][] rows = {{"GPS", "1 Bund Road"}, {"Cell towers", "1 Bund Road"}, {"Wi-Fi", "8 Century Avenue"}};
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i + 1);
            assertEquals(rows[i][0], text(row, R.id.typeView));
            assertEquals(rows[i][1], text(row, R.id.addressView));
        }
        // Two lookups, not three: one gives 1 Bund Road for the newest record and one gives 8
        // Century Avenue for the oldest, while the middle record reuses the newest one's address.
        assertEquals(2, ShadowPlaces.lookups);
        // the addresses found are kept with the records
        GeocodeResult kept = GeocodeCache.get(app, "dev-1");
        // The cache entry for the device holds the newest record's result, time 3000 included.
        assertEquals("1 Bund Road", kept.getAddress());
        assertEquals(3000, kept.time);
    }

    @Test
    public void recordWithoutAPlaceOpensNothing() {
        // Coordinates 0, 0 are the record the screen treats as having no place.
        saveRecord("dev-1", 3000, 0, 0, 0);
        LocationListActivity records = start(LocationListActivity.class, new Intent().putExtra("device_id", "dev-1"));
        ((RecyclerView) records.findViewById(R.id.recyclerView)).getChildAt(1).performClick();
        // Child 1 is the only record below the header; clicking it starts no screen and only a
        // toast answers.
        assertNull(shadowOf(records).getNextStartedActivity());
        assertEquals("This record has no place.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordOpensOnTheMapWithItsAddressAndTime() {
        LocationListActivity records = openRecords();
        RecyclerView list = records.findViewById(R.id.recyclerView);
        // Child 3 is the third record, the type-2 one at 8 Century Avenue.
        list.getChildAt(3).performClick();
        Intent detail = shadowOf(records).getNextStartedActivity();
        assertEquals(LocationDetailActivity.class.getName(), detail.getComponent().getClassName());

        // The detail intent is started as the list built it; the title is the record's type label
        // and the address is the one found for its point.
        LocationDetailActivity page = start(LocationDetailActivity.class, detail);
        assertEquals("Wi-Fi", page.getTitle().toString());
        assertEquals("8 Century Avenue", text(page.getWindow().getDecorView(), R.id.text_view_address_detail));
        // Only the presence of a timestamp is checked, not its format.
        assertTrue(text(page.getWindow().getDecorView(), R.id.text_view_timestamp).length() > 0);
    }

    @Test
    public void tagsHistoryShowsItsRecordsOnTheMapAndTimelineWithAddresses() {
        saveRecord("dev-1", 3000, 0, 31.2304, 121.4737);
        saveRecord("dev-1", 2000, 1, 31.2305, 121.4738);
        // a run of records seen with the phone shows as its newest one
        saveRecord("dev-1", 1500, 1, 31.2306, 121.4739);
        saveRecord("dev-1", 1000, 2, 31.2400, 121.5000);
        // The tag's bind position, 31.2300, matches no record, so rows and marker come from the
        // records.
        MapLocationActivity history = start(MapLocationActivity.class,
                new Intent().putExtra("nut", tagAt(31.2300, 121.4737)));

        RecyclerView list = history.findViewById(R.id.recycler_view);
        // Four records give three rows because the type-1 records at 2000 and 1500 merge into one.
        // Type 0 reads "Last connected here", 1 "Seen with the phone" and 2 "Found by another
        // user". The merged row lies within 300 m of 1 Bund Road and takes that address.
        String[][] rows = {{"Last connected here", "1 Bund Road"}, {"Seen with the phone", "1 Bund Road"},
                {"Found by another user", "8 Century Avenue"}};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], text(list.getChildAt(i), R.id.location_type));
            assertEquals(rows[i][1], text(list.getChildAt(i), R.id.location_address));
        }
        // the newest record is the marker on the map
        history.findViewById(R.id.show_info).performClick();
        idle(100);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The dialog prints the marker's point with six decimals: the newest record's 31.2304,
        // 121.4737, not the tag's 31.2300.
        assertEquals("31.230400, 121.473700", ((TextView) info.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void locateMeAddsTheConnectedTagsPlaceToItsHistory() {
        // Fine location granted and GPS on, with a current last-known fix at 3 Harbour Street's
        // coordinates, give the locate button a position to use.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2295);
        here.setLongitude(121.4762);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        saveRecord("dev-1", 3000, 0, 31.2304, 121.4737);
        Nut nut = tagAt(31.2300, 121.4737);
        nut.status = 1;
        MapLocationActivity history = start(MapLocationActivity.class, new Intent().putExtra("nut", nut));

        history.findViewById(R.id.locate_me).performClick();
        idle(1000);
        RecyclerView list = history.findViewById(R.id.recycler_view);
        // The new position leads the list, labelled "My current location" rather than a looked-up
        // address. The tag's stored bind position moves to its latitude, 31.2295.
        assertEquals("My current location", text(list.getChildAt(0), R.id.location_address));
        assertEquals(31.2295, app.getAppDatabase().nutDao().findById("dev-1").bindPosition.latitude, 1e-9);
    }

    /** The saved tag's settings page, as the home opens it. */
    private NutSettingActivity itsPage(String deviceId) {
        Nut nut = app.getAppDatabase().nutDao().findById(deviceId);
        return start(NutSettingActivity.class, new Intent().putExtra("nut", nut).putExtra("show_bind_guide", false));
    }

    /** The state line of the tag's settings page begins with this. */
    private static void assertState(String expected, NutSettingActivity page) {
        String state = text(page.getWindow().getDecorView(), R.id.tv_nut_state);
        assertTrue(state, state.startsWith(expected));
    }

    /** How many times BLEService has told a tag lost (26). */
    private int losses;

    /** The paired tag leaves; its settings page once BLEService has told it lost, waiting its shortest (3 s) here. */
    private NutSettingActivity lose(PairScreensTest pairing, String deviceId) throws InterruptedException {
        // Taken before the tag leaves, so only a loss reported after this call ends the wait.
        int before = losses;
        pairing.ble.getDeviceControllers().getController(pairing.keys.getAddress()).setLevel(3);
        pairing.keys.goAway();
        waitFor(() -> losses > before, 500, 100);
        // The page is opened from the tag as stored, so it shows the state saved after the loss.
        return itsPage(deviceId);
    }

    /** The tag comes back in reach; its settings page once BLEService has it online again. */
    private NutSettingActivity bringBack(PairScreensTest pairing, String deviceId) throws InterruptedException {
        pairing.keys.advertise();
        // Waits on the controller's own online flag rather than a message, then reads the page
        // from the database.
        waitFor(() -> pairing.ble.getDeviceControllers().getController(pairing.keys.getAddress()).isOnline(), 200, 1000);
        return itsPage(deviceId);
    }

    @Test
    public void tagLostAndBackTwiceHasOneRecordPerLossStaysOutOfContactAndReconnects() throws Exception {
        // PairScreensTest is driven by hand: its setUp here and its tearDown in finally wrap this
        // test, so its paired keys and BLEService exist alongside this class's places.
        PairScreensTest pairing = new PairScreensTest();
        pairing.setUp();
        try {
            pairing.pairedKeys();
            // The predicate counts messages whose what is 26 and returns true only for them: &&
            // skips the increment for any other message, and ++losses > 0 always holds after an
            // increment.
            TestSupport.subscribe(pairing.ble, message -> message.what == 26 && ++losses > 0);
            // The keys' device id, the decimal string of 0xA01, "2561".
            String id = "" + 0xA01;
            // The first loss has the phone at 2 Harbour Street's coordinates and the second at 1
            // Bund Road's. Each loss must reach Out of contact and each return Connected.
            AlertScreensTest.phoneAt(31.2295, 121.4742);
            assertState("Out of contact", lose(pairing, id));
            assertState("Connected", bringBack(pairing, id));
            AlertScreensTest.phoneAt(31.2304, 121.4737);
            assertState("Out of contact", lose(pairing, id));
            assertState("Connected", bringBack(pairing, id));
            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            // With no last-known fix, the third loss has no place and adds no record.
            shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
            lose(pairing, id);

            // after a restart: one "last connected here" record for each loss with a known place
            closeDatabase();
            NutSettingActivity page = itsPage(id);
            assertState("Out of contact", page);
            page.findViewById(R.id.tab_map_location).performClick();
            MapLocationActivity history = start(MapLocationActivity.class, shadowOf(page).getNextStartedActivity());
            RecyclerView rows = history.findViewById(R.id.recycler_view);
            // the two records, then the footer
            assertEquals(3, rows.getAdapter().getItemCount());
            // Newest first: the second loss at 1 Bund Road, then the first at 2 Harbour Street.
            assertEquals("Last connected here", text(rows.getChildAt(0), R.id.location_type));
            assertEquals("1 Bund Road", text(rows.getChildAt(0), R.id.location_address));
            assertEquals("2 Harbour Street", text(rows.getChildAt(1), R.id.location_address));
            // The list menu item opens the timeline for the same device, where child 0 is the
            // header.
            shadowOf(history).clickMenuItem(R.id.action_show_list);
            LocationListActivity list = start(LocationListActivity.class, shadowOf(history).getNextStartedActivity());
            RecyclerView listed = list.findViewById(R.id.recyclerView);
            assertEquals("1 Bund Road", text(listed.getChildAt(1), R.id.addressView));
            assertEquals("2 Harbour Street", text(listed.getChildAt(2), R.id.addressView));
        } finally {
            // Runs even when an assertion fails, so the pairing's server stops and its database
            // closes.
            pairing.tearDown();
        }
    }

    @Test
    public void sosPlaceShowsTheTrackersNameAddressAndTime() {
        Tracker tracker = new Tracker();
        tracker.name = "Bike";
        // The point is exactly 8 Century Avenue, so the page's address comes from that place; only
        // the presence of the time is checked.
        tracker.location = new LocationRecord(1700000000L, 31.2400, 121.5000);
        Locator locator = new Locator();
        locator.device = tracker;
        SOSLocationActivity sos = start(SOSLocationActivity.class, new Intent().putExtra("locator", locator));

        View page = sos.getWindow().getDecorView();
        assertEquals("Bike", text(page, R.id.tv_name));
        assertEquals("8 Century Avenue", text(page, R.id.tv_address));
        assertTrue(text(page, R.id.tv_location_time).length() > 0);
        // The switch button adds the fragment tagged "MapPage"; 100 ms of looper time lets the
        // transaction commit before the check.
        sos.findViewById(R.id.iv_map_switch).performClick();
        idle(100);
        assertTrue(sos.getSupportFragmentManager().findFragmentByTag("MapPage").isAdded());
    }

    private Nut tagAt(double latitude, double longitude) {
        // A tag for device "dev-1" named Keys, with the given point as its bind position; the
        // screens receive it as the "nut" extra.
        Nut nut = new Nut();
        nut.deviceId = "dev-1";
        nut.name = "Keys";
        nut.bindPosition = new PositionRecord();
        nut.bindPosition.latitude = latitude;
        nut.bindPosition.longitude = longitude;
        return nut;
    }

    private static void tap(View view, float x, float y) {
        // A down and an up 50 ms apart at the same point, dispatched straight to the view, make a
        // tap rather than a drag.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void regionPickedOnTheMapComesBackWithCentreRadiusAndAddress() {
        // the default region lies next to the tag, at "2 Harbour Street"
        SetFindRegionActivity picker = start(SetFindRegionActivity.class,
                new Intent().putExtra("nut", tagAt(31.2300, 121.4737)));
        // Another 3 s of looper time for the map and the first address lookup of the default
        // region.
        idle(3000);
        assertEquals("2 Harbour Street", text(picker.getWindow().getDecorView(), R.id.text_region_name));

        // a tap east of the centre on the same row, near "3 Harbour Street", and a wider radius
        View map = picker.mapFragment.getView();
        // 90 px right of the view's centre on the same row; the test expects this to land near 3
        // Harbour Street, east of the default region.
        tap(map, map.getWidth() / 2f + 90, map.getHeight() / 2f);
        // Progress 300 comes back as a radius of 400 in the result.
        picker.radiusSeekBar.setProgress(300);
        idle(3000);
        assertEquals("3 Harbour Street", text(picker.getWindow().getDecorView(), R.id.text_region_name));

        shadowOf(picker).clickMenuItem(R.id.action_confirm);
        ShadowActivity result = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        Region region = result.getResultIntent().getParcelableExtra("map_region");
        assertEquals("3 Harbour Street", region.address);
        assertEquals(400, region.radius);
        // Latitude is checked to 1e-5 because the tap stays on the centre's row; longitude only to
        // 0.0003 degrees, since a pixel offset lands close to the place rather than exactly on it.
        assertEquals(31.2295, region.latitude, 1e-5);
        assertEquals(121.4762, region.longitude, 0.0003);
    }

    @Test
    public void searchedPlaceBecomesTheRegionWithItsAddress() {
        SetFindRegionActivity picker = start(SetFindRegionActivity.class,
                new Intent().putExtra("nut", tagAt(31.2300, 121.4737)));
        idle(3000);

        // With submit false the query is only typed, which fills the suggestions through the name
        // search.
        picker.searchView.setQuery("century", false);
        idle(100);
        assertEquals(1, picker.suggestionAdapter.getCount());
        // Picking the suggestion puts the region and the map camera exactly on the place's
        // coordinates, so the checks allow no tolerance.
        picker.onSuggestionClick(0);
        idle(3000);

        assertEquals("8 Century Avenue", text(picker.getWindow().getDecorView(), R.id.text_region_name));
        assertEquals(31.2400, picker.getRegion().latitude, 0);
        assertEquals(121.5000, picker.getRegion().longitude, 0);
        assertEquals(31.2400, ((StandInMapView) picker.mapFragment.getView()).getCameraLatitude(), 0);
    }

    @Test
    public void regionWithoutAnAddressAsksForLocationAccess() {
        SetFindRegionActivity picker = start(SetFindRegionActivity.class,
                new Intent().putExtra("nut", tagAt(40.0, 116.0)));
        idle(3000);
        // With no address, the region keeps a single space as its address.
        assertEquals(" ", picker.getRegion().address);
        assertEquals("Allow location access to find the address.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchWithNoMatchShowsNoSuggestionAndKeepsTheMap() {
        SetFindRegionActivity picker = start(SetFindRegionActivity.class,
                new Intent().putExtra("nut", tagAt(31.2300, 121.4737)));
        idle(3000);
        StandInMapView map = (StandInMapView) picker.mapFragment.getView();
        double latitude = map.getCameraLatitude();
        double longitude = map.getCameraLongitude();

        picker.searchView.setQuery("Nowhere Lane", false);
        idle(100);
        // Typing a query with no match leaves the adapter with no cursor at all.
        assertNull(picker.suggestionAdapter.getCursor());
        // Submitting the same query moves nothing: camera and region stay on the default region at
        // 2 Harbour Street.
        picker.searchView.setQuery("Nowhere Lane", true);
        idle(3000);

        assertEquals(latitude, map.getCameraLatitude(), 0);
        assertEquals(longitude, map.getCameraLongitude(), 0);
        assertEquals(31.2295, picker.getRegion().latitude, 0);
        assertEquals("2 Harbour Street", picker.getRegion().address);
    }
}
