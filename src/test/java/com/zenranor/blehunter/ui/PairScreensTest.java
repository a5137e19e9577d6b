/*
 * Walks the tag pairing and friend flows screen by screen under Robolectric. Each screen is
 * started from the intent its caller recorded, so request codes and extras are checked along the
 * way. setUp starts the AppServer, registers two accounts and signs in alice, grants the runtime
 * permissions, turns Bluetooth on, makes two StandInTag objects advertise and binds a BLEService.
 * Waits mix main-looper runs with real time so the server's answers can arrive. keys, ble and
 * pairedKeys are package-visible so MapScreensTest can reuse a paired tag.
 */
package com.zenranor.blehunter.ui;

import static com.zenranor.blehunter.TestSupport.closeDatabase;
import static com.zenranor.blehunter.TestSupport.bindBleService;
import static com.zenranor.blehunter.TestSupport.register;
import static com.zenranor.blehunter.TestSupport.runRoomOnMainLooper;
import static com.zenranor.blehunter.TestSupport.signOutAndCloseDatabase;
import static com.zenranor.blehunter.TestSupport.start;
import static com.zenranor.blehunter.TestSupport.startServer;
import static com.zenranor.blehunter.TestSupport.turnOnBluetooth;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.TestSupport;
import com.zenranor.blehunter.ble.BLEService;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.provider.LocatorDao;
import com.zenranor.blehunter.provider.SettingsDao;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.model.ModifyUserRequestBody;
import com.zenranor.blehunter.rxApi.model.UpdateNutRequestBody;
import com.zenranor.blehunter.service.DataSyncIntentService;
import com.zenranor.blehunter.service.NutTrackerService;
import com.zenranor.blehunter.standin.AppServer;
import com.zenranor.blehunter.stub.StandInTag;
import com.zenranor.blehunter.ui.findthing.PairFindActivity;
import com.zenranor.blehunter.ui.findthing.ScanFindActivity;
import com.zenranor.blehunter.util.LocatorCleaner;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.shared.core.account.UserManager;
import app.shared.core.model.ProductCategory;

/**
 * Pairing a tag (full and lite mode), adding trackers by QR code and friends, as the screens'
 * callers start them, with the server stand-in, Alice signed in, and two stand-in tags nearby.
 */
@RunWith(RobolectricTestRunner.class)
public class PairScreensTest {
    private final NutTrackerApplication app = (NutTrackerApplication) RuntimeEnvironment.getApplication();
    private final AppServer server = new AppServer();
    private User alice;
    private User bob;
    /**
     * Package-visible together with ble and pairedKeys; MapScreensTest moves this tag away and
     * back.
     */
    StandInTag keys;
    private StandInTag bag;
    BLEService ble;

    @Before
    public void setUp() throws Exception {
        runRoomOnMainLooper();
        // The server runs before the accounts are registered, and alice is saved last as the
        // signed-in user every screen sees.
        startServer(server);
        alice = register("alice@mail.example");
        bob = register("bob@mail.example");
        UserManager.getInstance().saveUser(alice);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        turnOnBluetooth();
        // Both tags advertise before BLEService is set up and bound, so its scans can find them
        // from the start.
        keys = new StandInTag(app, "00:00:00:00:0A:01", 5);
        bag = new StandInTag(app, "00:00:00:00:0B:02", 5);
        keys.advertise();
        bag.advertise();
        ble = Robolectric.setupService(BLEService.class);
        bindBleService(ble);
    }

    @After
    public void tearDown() {
        // Undoes setUp in turn: stops the server, signs out and closes the database, and resets
        // the arch executor's delegate to the default.
        server.stop();
        signOutAndCloseDatabase();
        ArchTaskExecutor.getInstance().setDelegate(null);
    }

    /** Runs the main looper, with real time for the server's answers, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls the condition while running the looper, with the same settings everywhere in this
        // class.
        TestSupport.waitFor(condition, 500, 100);
    }

    /** The screen the given one opened last, started with the intent it was given. */
    private <T extends Activity> T next(Activity from, Class<T> screen) throws InterruptedException {
        // Starts the screen with the intent recorded for it, waiting until the caller has recorded
        // one.
        return start(screen, startedForResult(from, screen).intent);
    }

    /** The last screen of this kind the given one opened (with a request code or not), waiting for it. */
    private static ShadowActivity.IntentForResult startedForResult(Activity from, Class<?> screen) throws InterruptedException {
        // One-slot array so the lambda can hand its find back.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            // Each pass drains every intent recorded since the last read and keeps the last one
            // whose component is the wanted screen; a null screen takes any intent. Drained
            // intents are gone for later calls.
            for (ShadowActivity.IntentForResult i; (i = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
                if (screen == null || (i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(screen.getName()))) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The data sync task the screens asked for last, with this id. */
    private Intent syncTask(int id) {
        Intent found = null;
        // Drains every started service and keeps the last DataSyncIntentService intent whose
        // task_id equals id. A missing extra reads as 0. The test fails when none matches.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (DataSyncIntentService.class.getName().equals(i.getComponent().getClassName()) && i.getIntExtra("task_id", 0) == id) {
                found = i;
            }
        }
        assertNotNull(found);
        return found;
    }

    private static String text(RecyclerView list, int row, int view) {
        return ((TextView) list.getChildAt(row).findViewById(view)).getText().toString();
    }

    /**
     * The home's add button opens the scan; its radar lists both tags; the keys are tapped and
     * connect; the bind screen opens over the scan screen, which stops.
     */
    private BindDeviceActivity connectKeys() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.btn_home_add).performClick();
        ShadowActivity.IntentForResult add = startedForResult(main, ScanDeviceActivity.class);
        // The home opens the scan with request code 100.
        assertEquals(100, add.requestCode);
        // Built through a controller rather than start() so it can be paused and stopped once
        // binding begins.
        ActivityController<ScanDeviceActivity> scanning = Robolectric.buildActivity(ScanDeviceActivity.class, add.intent).setup();
        ScanDeviceActivity scan = scanning.get();
        RecyclerView list = scan.findViewById(R.id.recycler_view);
        // Both tags must be in the adapter and laid out as rows before a row can be clicked.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        // Which tag is listed first depends on scan order, so the keys' row is found by address.
        // Names are numbered by position, giving "1.BLE Hunter" or "2.BLE Hunter".
        int row = scan.deviceAdapter.devices.get(0).address.equals(keys.getAddress()) ? 0 : 1;
        assertEquals((row + 1) + ".BLE Hunter", text(list, row, R.id.text_view_name));
        list.getChildAt(row).performClick();
        ShadowActivity.IntentForResult bind = startedForResult(scan, BindDeviceActivity.class);
        assertEquals(1, bind.requestCode);
        // The device id is the decimal string of 0xA01, "2561".
        assertEquals("" + 0xA01, bind.intent.getStringExtra("deviceId"));
        assertEquals(5, bind.intent.getIntExtra("productId", 0));
        BindDeviceActivity binding = start(BindDeviceActivity.class, bind.intent);
        scanning.pause().stop();
        return binding;
    }

    /** The keys paired through the screens as "Keys": the home they return to, which starts the tracker service. */
    MainActivity pairedKeys() throws Exception {
        BindDeviceActivity bind = connectKeys();
        ((EditText) bind.findViewById(R.id.nickname)).setText("Keys");
        bind.onOptionsItemSelected(new RoboMenuItem(R.id.action_finish));
        MainActivity main = start(MainActivity.class, startedForResult(bind, MainActivity.class).intent);
        // The tracker service is started with ACTION_START and the looper idled, so its start work
        // runs before the caller moves the tags.
        Robolectric.buildService(NutTrackerService.class, new Intent(NutTrackerService.ACTION_START)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void pickedTagIsBoundWithNameAndGalleryPhotoAndKeptAfterRestart() throws Exception {
        // A GPS fix is set before binding so the tag's bind position is recorded there.
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        BindDeviceActivity bind = connectKeys();

        // a photo from the gallery, cropped
        File gallery = new File(app.getCacheDir(), "gallery.jpg");
        // Any content will do: the checks below look only at paths and URLs.
        Files.write(gallery.toPath(), new byte[]{1, 2, 3});
        bind.findViewById(R.id.photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.wellelio.nutapp.ui.fragment.dialog.PickPhotoBLDialog sheet = (com.wellelio.nutapp.ui.fragment.dialog.PickPhotoBLDialog)
                bind.getSupportFragmentManager().getFragments().get(0);
        sheet.getView().findViewById(R.id.tv_gallery).performClick();
        // The gallery option starts an ACTION_PICK, whose result is fed back with the file's URI.
        ShadowActivity.IntentForResult pick = shadowOf(bind).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(bind).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
        ShadowActivity.IntentForResult crop = shadowOf(bind).getNextStartedActivityForResult();
        // The crop screen follows with request code 6709. No cropper runs here, so the test copies
        // the source file to the requested output before returning it.
        assertEquals(6709, crop.requestCode);
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(new File(crop.intent.getData().getPath()).toPath(), new File(cropped.getPath()).toPath());
        shadowOf(bind).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        ((EditText) bind.findViewById(R.id.nickname)).setText("Keys");
        bind.onOptionsItemSelected(new RoboMenuItem(R.id.action_finish));
        Intent main = startedForResult(bind, MainActivity.class).intent;
        // The bind screen returns to the home through this action.
        assertEquals("com.wellelio.action.resume.main", main.getAction());
        assertEquals("Keys", homeNames(start(MainActivity.class, main)));
        assertTrue(keys.isPaired());
        assertTrue(!bag.isPaired());

        // the tag and where it was bound survive a restart, and the server learns it
        closeDatabase();
        assertEquals("Keys", homeNames(start(MainActivity.class, new Intent())));
        Nut saved = SettingsDao.getInstance().findNut("" + 0xA01);
        assertEquals("Keys", saved.name);
        assertEquals(cropped.getPath(), saved.picUrl);
        assertEquals(48.8566, saved.bindPosition.latitude, 1e-9);
        assertTrue(saved.isOwner);
        // Task 1 is the sync the binding asked for. Running it sends the tag to the server, after
        // which the stored state reads 0 and the picture becomes an http URL.
        Intent sync = syncTask(1);
        Robolectric.buildService(DataSyncIntentService.class, sync).create().startCommand(0, 1);
        waitFor(() -> SettingsDao.getInstance().findNut("" + 0xA01).state == 0);
        JSONObject own = new JSONObject(ApiClient.nutService().getNuts().blockingFirst()).getJSONArray("nutsOwn").getJSONObject(0);
        assertEquals("Keys", own.getString("name"));
        assertTrue(SettingsDao.getInstance().findNut("" + 0xA01).picUrl.startsWith("http"));
    }

    @Test
    public void batteryReadingRightAfterPairingShowsOnTheHome() throws Exception {
        MainActivity main = pairedKeys();
        // A battery level reported after pairing shows as "57%" in the home row.
        keys.setBattery(57);
        RecyclerView list = main.findViewById(R.id.rv_home_nuts);
        waitFor(() -> list.getChildCount() == 1 && "57%".equals(text(list, 0, R.id.tv_home_nut_battery)));
    }

    @Test
    public void addedTagIsLeftOutOfTheScan() throws Exception {
        Nut added = new Nut();
        added.deviceId = "" + 0xA01;
        added.name = "Keys";
        // Stored before the scan opens, so the keys already count as added.
        added.save();
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.btn_home_add).performClick();
        ScanDeviceActivity scan = start(ScanDeviceActivity.class, startedForResult(main, ScanDeviceActivity.class).intent);
        waitFor(() -> scan.deviceAdapter.getItemCount() == 1);
        // The keys advertise as well: a moment on, only the bag is listed.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, scan.deviceAdapter.getItemCount());
        assertEquals(bag.getAddress(), scan.deviceAdapter.devices.get(0).address);
    }

    @Test
    public void tagBoundToAnotherAccountStaysWaitingForTheServer() throws Exception {
        UserManager.getInstance().saveUser(bob);
        Nut bobs = new Nut();
        bobs.deviceId = "" + 0xA01;
        // As bob, the keys are bound on the server first, straight through the API.
        ApiClient.nutService().bindNut("v2", "bind", new UpdateNutRequestBody(bobs)).blockingFirst();
        // Back to alice, who then tries to pair the same tag through the screens.
        UserManager.getInstance().saveUser(alice);
        BindDeviceActivity bind = connectKeys();
        ((EditText) bind.findViewById(R.id.nickname)).setText("Keys");
        bind.onOptionsItemSelected(new RoboMenuItem(R.id.action_finish));
        startedForResult(bind, MainActivity.class);

        // the server's answer is read on the service's own thread, which then stops
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            DataSyncIntentService service = Robolectric.buildService(DataSyncIntentService.class, syncTask(1)).create().startCommand(0, 1).get();
            waitFor(() -> shadowOf(service).isStoppedBySelf());
        } finally {
            RxJavaPlugins.reset();
        }
        // the server refuses the tag (302): it stays to be bound, with no server id
        Nut kept = SettingsDao.getInstance().findNut("" + 0xA01);
        assertEquals(3, kept.state);
        assertNull(kept.uuid);
        assertEquals(0, new JSONObject(ApiClient.nutService().getNuts().blockingFirst()).getJSONArray("nutsOwn").length());
    }

    @Test
    public void liteModePairingBindsTheTagWithItsCategory() throws Exception {
        ScanFindActivity scan = start(ScanFindActivity.class, new Intent());
        RecyclerView list = scan.findViewById(R.id.list);
        // the help header, then both tags
        waitFor(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
        // Row 0 is the help header, so the tags sit at rows 1 and 2, and the bag's row follows
        // from which address the list holds first. Unnamed tags read "1.unknown" or "2.unknown".
        int row = scan.devices.get(0).address.equals(bag.getAddress()) ? 1 : 2;
        assertEquals(row + ".unknown", text(list, row, R.id.nut_name));
        list.getChildAt(row).performClick();
        ShadowActivity.IntentForResult pair = startedForResult(scan, PairFindActivity.class);
        assertEquals(1, pair.requestCode);
        assertEquals("" + 0xB02, pair.intent.getStringExtra("deviceId"));
        PairFindActivity pairing = start(PairFindActivity.class, pair.intent);

        RecyclerView categories = pairing.findViewById(R.id.category_list);
        // Twelve categories; the one at index 1 is the wallet, and picking it fills the name field
        // with its code.
        assertEquals(12, categories.getAdapter().getItemCount());
        categories.getChildAt(1).performClick();
        EditText name = pairing.findViewById(R.id.name_text);
        assertEquals(ProductCategory.WALLET.getCode(), name.getText().toString());
        name.setText("Bag");
        pairing.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        Intent main = startedForResult(pairing, MainActivity.class).intent;
        assertEquals("com.wellelio.action.resume.main", main.getAction());
        assertTrue(bag.isPaired());

        closeDatabase();
        Nut saved = SettingsDao.getInstance().findNut("" + 0xB02);
        assertEquals("Bag", saved.name);
        assertEquals(ProductCategory.WALLET.getCode(), saved.category);
        // A tag paired in lite mode is stored with mode 3.
        assertEquals(3, saved.mode);
    }

    private AddFriendActivity friendByEmail(String email) throws InterruptedException {
        // AddActivity opens the friend screen. Its pager switches to page 1, where the email field
        // is, and the send item fires; the caller waits for the outcome.
        AddActivity add = start(AddActivity.class, new Intent());
        add.findViewById(R.id.tv_add_friend).performClick();
        AddFriendActivity screen = next(add, AddFriendActivity.class);
        ((androidx.viewpager.widget.ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.et_email)).setText(email);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        return screen;
    }

    private void named(User user, String name) {
        // Sets the name locally and on the server, blocking for the answer, so requests and
        // invites carry it.
        user.name = name;
        UserManager.getInstance().saveUser(user);
        ApiClient.userService().modifyUser(ModifyUserRequestBody.createModifyUserRequestBody(user)).blockingFirst();
    }

    /** The names of the tags the main screen's home lists, once it lists one. */
    private static String homeNames(MainActivity main) throws InterruptedException {
        RecyclerView list = main.findViewById(R.id.rv_home_nuts);
        // Waits for the first row, then joins the names of the laid-out rows with commas in list
        // order.
        waitFor(() -> list.getChildCount() > 0);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(i > 0 ? "," : "").append(text(list, i, R.id.tv_home_nut_name));
        }
        return names.toString();
    }

    /** The names the locator list shows, in alphabetical order, once its rows are there. */
    private static String names(LocatorListActivity screen, int rows) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.rv_list);
        waitFor(() -> list.getChildCount() == rows);
        // A TreeSet sorts the names and folds duplicates, so the result does not depend on row
        // order.
        java.util.TreeSet<String> names = new java.util.TreeSet<>();
        for (int i = 0; i < rows; i++) {
            names.add(text(list, i, R.id.tv_friend_manage_name));
        }
        return String.join(",", names);
    }

    @Test
    public void friendAddedByEmailAndAcceptedIsInBothLocatorLists() throws Exception {
        named(bob, "Bob");
        named(alice, "Alice");
        AddFriendActivity request = friendByEmail("bob@mail.example");
        // The request screen closes once the request has gone out.
        waitFor(request::isFinishing);

        // Bob: the request's badge, the request accepted, Alice in his list
        UserManager.getInstance().saveUser(bob);
        // As bob, LocatorCleaner.addNewRequest runs before the list opens, and the list then shows
        // a badge of 1.
        LocatorCleaner.addNewRequest(app);
        LocatorListActivity bobs = start(LocatorListActivity.class, new Intent());
        assertEquals("1", ((TextView) bobs.findViewById(R.id.tv_new_friend_request_count)).getText().toString());
        bobs.findViewById(R.id.rl_friend_manage_item_new_friend).performClick();
        // Opening the requests hides the badge.
        assertEquals(View.GONE, bobs.findViewById(R.id.fl_new_friend_request).getVisibility());
        ShadowActivity.IntentForResult open = startedForResult(bobs, NewFriendActivity.class);
        NewFriendActivity requests = start(NewFriendActivity.class, open.intent);
        RecyclerView rows = requests.findViewById(R.id.rv_list);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("Alice", text(rows, 0, R.id.tv_new_friend_manage_name));
        rows.getChildAt(0).findViewById(R.id.tv_new_friend_manage_accept).performClick();
        waitFor(requests::isFinishing);
        // The requests screen's result code is handed back to bob's list by hand, and the list
        // then shows both names.
        shadowOf(bobs).receiveResult(open.intent, shadowOf(requests).getResultCode(), null);
        assertEquals("Alice,Bob", names(bobs, 2));

        // Alice: her locators come at the app's start
        UserManager.getInstance().saveUser(alice);
        // Task 17 is the sync run at the app's start. It loads alice's locators, and one is
        // expected now that bob has accepted.
        Robolectric.buildService(DataSyncIntentService.class, new Intent(app, DataSyncIntentService.class).putExtra("task_id", 17))
                .create().startCommand(0, 1);
        waitFor(() -> LocatorDao.getInstance().getAll().size() == 1);
        assertEquals("Bob", names(start(LocatorListActivity.class, new Intent()), 1));
    }

    @Test
    public void addressWithNoAccountIsOfferedTheAppInvite() throws Exception {
        named(alice, "Alice");
        AddFriendActivity request = friendByEmail("carol@mail.example");
        // The address has no account, so a dialog offers the invite, and its positive button opens
        // a share chooser.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent chooser = startedForResult(request, null).intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Alice invites you to share a tracker in BLE Hunter.", share.getStringExtra(Intent.EXTRA_TEXT));
        // The request screen stays open after the invite.
        assertTrue(!request.isFinishing());
    }

    @Test
    public void rejectedRequestLeavesTheList() throws Exception {
        named(alice, "Alice");
        friendByEmail("bob@mail.example");
        UserManager.getInstance().saveUser(bob);
        NewFriendActivity requests = start(NewFriendActivity.class, new Intent());
        RecyclerView rows = requests.findViewById(R.id.rv_list);
        waitFor(() -> rows.getChildCount() == 1);
        // Long-pressing the request's delete area opens a popup, and its delete item removes the
        // request.
        rows.getChildAt(0).findViewById(R.id.rl_new_friend_delete).performLongClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_delete).performClick();
        waitFor(() -> requests.findViewById(R.id.rl_new_friend_empty).getVisibility() == View.VISIBLE);
        assertTrue(!requests.isFinishing());
        // On the server, no request is left pending and no locator exists.
        assertEquals("[]", new JSONObject(ApiClient.locatorService().getApplyLocator().execute().body()).getJSONArray("data").toString());
        assertTrue(new JSONObject(ApiClient.locatorService().getLocators().blockingFirst()).getJSONArray("locators").length() == 0);
    }

    @Test
    public void choosersOpenWhatTheyOfferAndClose() throws Exception {
        QuickAddActivity quick = start(QuickAddActivity.class, new Intent());
        quick.findViewById(R.id.btn_add_nut).performClick();
        // Each chooser starts the screen it offers and then finishes itself.
        startedForResult(quick, ScanDeviceActivity.class);
        assertTrue(quick.isFinishing());

        AddActivity add = start(AddActivity.class, new Intent());
        add.findViewById(R.id.tv_scan).performClick();
        startedForResult(add, com.zenranor.blehunter.qrcode.CaptureActivity.class);
        assertTrue(add.isFinishing());
    }

    @Test
    public void scanWithNoTagNearbyShowsTheNothingFoundPage() throws Exception {
        keys.goAway();
        bag.goAway();
        ScanDeviceActivity scan = start(ScanDeviceActivity.class, new Intent());
        // Two minutes and a second of looper time with no tag in reach bring up the nothing-found
        // page in place of the scan page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2).plusSeconds(1));
        assertEquals("No tag found", scan.getTitle().toString());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.container_scan_timeout).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.page_scan).getVisibility());
    }

    @Test
    public void nameThatIsEmptyTooLongOrTakenIsRefusedBeforeBinding() throws Exception {
        Nut wallet = new Nut();
        wallet.deviceId = "77";
        wallet.name = "Wallet";
        wallet.save();
        // The bind screen is opened directly with its extras, with no scan first.
        BindDeviceActivity bind = start(BindDeviceActivity.class, new Intent()
                .putExtra("deviceId", "" + 0xA01).putExtra("productId", 5).putExtra("serviceError", false));
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = bind.findViewById(R.id.nickname);
        // Whitespace only, a 24-byte name over the 20-byte limit, and the name of the saved tag
        // with id 77; each is refused with its own toast.
        String[][] cases = {{"  ", "Enter a name"}, {"Keys of the summer house", "The name is longer than 20 bytes"},
                {"Wallet", "Another tag has this name"}};
        for (String[] c : cases) {
            name.setText(c[0]);
            bind.onOptionsItemSelected(new RoboMenuItem(R.id.action_finish));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // A second of looper time after the refusals still leaves the keys unpaired and unsaved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(!keys.isPaired());
        assertNull(SettingsDao.getInstance().findNut("" + 0xA01));
    }
}
