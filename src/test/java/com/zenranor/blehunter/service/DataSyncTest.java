/*
 * Runs DataSyncIntentService tasks as the app starts them and checks that each one brings the
 * AppServer's state into local storage. Before each test, two accounts are registered by email on
 * a fresh server and Alice is saved as the signed-in user; after each test the server stops and
 * the session and database are closed. runTask creates NutTrackerService so that it starts its
 * sync intents. It then picks the intent with the wanted task_id and calls onHandleIntent on it
 * directly. Each test waits with waitFor until the stored result appears, for task ids 1, 2, 3, 4,
 * 17, 257 and 258.
 */
package com.zenranor.blehunter.service;

import static com.zenranor.blehunter.TestSupport.bindBleService;
import static com.zenranor.blehunter.TestSupport.register;
import static com.zenranor.blehunter.TestSupport.signOutAndCloseDatabase;
import static com.zenranor.blehunter.TestSupport.startServer;
import static com.zenranor.blehunter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonParser;
import com.zenranor.blehunter.LocatorParser;
import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.entity.SafeRegion;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.provider.LocatorDao;
import com.zenranor.blehunter.provider.SafeRegionDao;
import com.zenranor.blehunter.provider.SettingsDao;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.model.InviteShareRequestBody;
import com.zenranor.blehunter.rxApi.model.ModifyUserRequestBody;
import com.zenranor.blehunter.rxApi.model.SafeRegionRequestBody;
import com.zenranor.blehunter.rxApi.model.UpdateNutRequestBody;
import com.zenranor.blehunter.standin.AppServer;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.ui.MeEditActivity;
import com.zenranor.blehunter.ui.ShareScreensTest;

import app.shared.core.account.UserManager;
import app.shared.core.model.DeviceInfo;
import app.shared.core.store.DeviceStore;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * DataSyncIntentService's tasks as the app starts them (NutTrackerService's start), each bringing
 * the server stand-in's state into the local store; two users, Alice (signed in) and Bob.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
    /**
     * Robolectric's application object, cast to the app's own class, so its files directory and
     * started services can be read.
     */
    private final NutTrackerApplication app = (NutTrackerApplication) RuntimeEnvironment.getApplication();
    private final AppServer server = new AppServer();
    private User alice;
    private User bob;

    @Before
    public void twoUsers() throws Exception {
        startServer(server);
        // TestSupport's register creates the account on the server by email address and returns
        // the user with its token.
        alice = register("alice@mail.example");
        bob = register("bob@mail.example");
        // Alice stays the signed-in user unless a test saves Bob instead.
        UserManager.getInstance().saveUser(alice);
    }

    @After
    public void stop() {
        server.stop();
        signOutAndCloseDatabase();
    }

    /** Starts the app's service as the app does, then runs its sync task of this id. */
    private void runTask(int taskId) {
        // The BLE service is bound before NutTrackerService is created, as at app start.
        bindBleService();
        Robolectric.buildService(NutTrackerService.class).create();
        Intent task = null;
        // Drains every started service intent and keeps the last DataSyncIntentService intent with
        // this task_id; task stays null if none was started.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (DataSyncIntentService.class.getName().equals(i.getComponent().getClassName()) && i.getIntExtra("task_id", 0) == taskId) {
                task = i;
            }
        }
        // onHandleIntent is called directly on the built service, so the task runs on the test
        // thread instead of an intent worker.
        Robolectric.buildService(DataSyncIntentService.class, task).create().get().onHandleIntent(task);
    }

    /**
     * Uploads the bytes as multipart field "file" named f.bin and returns the reply's downloadUrl,
     * or an empty string when optString finds none.
     */
    private static String upload(String tagId, String type, byte[] bytes) {
        RequestBody file = RequestBody.create(MediaType.parse("multipart/form-data"), bytes);
        String reply = ApiClient.fileService().uploadFile(tagId, type, MultipartBody.Part.createFormData("file", "f.bin", file)).blockingFirst();
        return ApiClient.parseJson(reply).optString("downloadUrl");
    }

    @Test
    public void deviceCatalogueIsFetchedAndANewerFirmwareDownloaded() throws Exception {
        // The three-byte firmware file is uploaded first so that the product entry can point to
        // its URL.
        String url = upload(null, "FIRMWARE", new byte[]{1, 2, 3});
        // Product 5 offers firmware version 12.
        server.putProduct(JsonParser.parseString("{\"product_id\":5,\"alias\":\"Nut 5\",\"last_firmware\":{\"version\":\"12\",\"url\":\""
                + url + "\"}}").getAsJsonObject());
        Nut nut = new Nut();
        nut.deviceId = "2001";
        // deviceName holds the product id 5, and the tag's firmware 11 is older than the server's
        // 12.
        nut.deviceName = 5;
        nut.firmwareVersion = "11";
        nut.save();

        // The wait holds until the product is stored and its firmware has a local path, which is
        // set once the download has been made.
        runTask(257);
        waitFor(() -> DeviceStore.getInstance().getDeviceInfo(5) != null
                && DeviceStore.getInstance().getDeviceInfo(5).firmware.localPath != null);
        DeviceInfo product = DeviceStore.getInstance().getDeviceInfo(5);
        assertEquals("Nut 5", product.alias);
        // The downloaded file must hold exactly the 3 uploaded bytes.
        assertEquals(3, new File(product.firmware.localPath).length());
    }

    @Test
    public void pendingTagIsBoundOnTheServerWithItsPicture() throws Exception {
        File picture = new File(app.getFilesDir(), "keys.jpg");
        Files.write(picture.toPath(), new byte[]{9, 9});
        Nut nut = new Nut();
        nut.tagId = "tag-7";
        nut.deviceId = "3001";
        nut.name = "Keys";
        nut.isOwner = true;
        // State 3 marks the tag as waiting to be bound; after task 1 it must read 0.
        nut.state = 3;
        // picUrl starts as a local file path, and the task replaces it with the http URL of the
        // upload.
        nut.picUrl = picture.getPath();
        nut.save();

        runTask(1);
        waitFor(() -> SettingsDao.getInstance().findNut("3001").state == 0);
        assertTrue(SettingsDao.getInstance().findNut("3001").picUrl.startsWith("http"));
        JSONObject own = new JSONObject(ApiClient.nutService().getNuts().blockingFirst()).getJSONArray("nutsOwn").getJSONObject(0);
        assertEquals("tag-7", own.getString("tag_id"));
        // The server's avatar for the tag is the same URL now saved locally.
        assertEquals(SettingsDao.getInstance().findNut("3001").picUrl, own.getString("avatar"));
    }

    @Test
    public void tagSharedWithTheOtherUserArrivesOnTheirSide() throws Exception {
        Nut tag = new Nut();
        tag.tagId = "tag-1";
        tag.deviceId = "1001";
        tag.name = "Keys";
        // Alice binds the tag and, using the uuid the server returned, shares it by email with
        // Bob.
        String uuid = new JSONObject(ApiClient.nutService().bindNut("v2", "bind", new UpdateNutRequestBody(tag)).blockingFirst())
                .getJSONObject("nut").getString("uuid");
        ApiClient.shareService().inviteShareNut(InviteShareRequestBody.createWithEmail(uuid, "0", "", "bob@mail.example")).execute();

        // Bob is made the signed-in user before task 2, so the sync runs for his account.
        UserManager.getInstance().saveUser(bob);
        runTask(2);
        waitFor(() -> SettingsDao.getInstance().findNut("1001") != null);
        Nut shared = SettingsDao.getInstance().findNut("1001");
        assertEquals("Keys", shared.name);
        // On Bob's side the shared tag is not marked as his own.
        assertEquals(false, shared.isOwner);
    }

    @Test
    public void userNameAndAvatarChangedOnTheProfileGoToTheServer() throws Exception {
        File avatar = new File(app.getFilesDir(), "me.jpg");
        Files.write(avatar.toPath(), new byte[]{7});
        // The avatar starts as a local path; task 3 uploads it and stores the http URL in its
        // place.
        alice.avatarUrl = avatar.getPath();
        UserManager.getInstance().saveUser(alice);
        MeEditActivity profile = Robolectric.buildActivity(MeEditActivity.class).setup().get();
        profile.findViewById(R.id.item_nickname).performClick();
        ShareScreensTest.answer(profile, "Alice A.");

        // the profile screen starts the task for the changed user
        Intent task = shadowOf(app).getNextStartedService();
        // The profile screen starts task 3 itself, so this test runs that intent rather than
        // calling runTask.
        assertEquals(3, task.getIntExtra("task_id", 0));
        Robolectric.buildService(DataSyncIntentService.class, task).create().get().onHandleIntent(task);
        waitFor(() -> UserManager.getInstance().getUser().avatarUrl.startsWith("http"));
        JSONObject onServer = new JSONObject(ApiClient.accountService().getUser("Basic " + alice.accessToken).blockingFirst()).getJSONObject("user");
        assertEquals("Alice A.", onServer.getString("name"));
        assertEquals(UserManager.getInstance().getUser().avatarUrl, onServer.getString("avatar_url"));
    }

    @Test
    public void userChangedOnTheServerIsFetched() throws Exception {
        // The name changes only on the server; it is then cleared locally, so only task 4's fetch
        // can bring "Al" back.
        alice.name = "Al";
        ApiClient.userService().modifyUser(ModifyUserRequestBody.createModifyUserRequestBody(alice)).blockingFirst();
        alice.name = null;
        UserManager.getInstance().saveUser(alice);

        runTask(4);
        waitFor(() -> "Al".equals(UserManager.getInstance().getUser().name));
    }

    @Test
    public void locatorsFollowTheServer() throws Exception {
        // A tracker with this serial is put on the server and bound by serial, and the reply gives
        // its uuid.
        server.putTracker(JsonParser.parseString("{\"sn\":\"860000000000042\",\"name\":\"Bike\"}").getAsJsonObject());
        String tracker = new JSONObject(ApiClient.locatorService().bindFromSN(ApiClient.params("sn", "860000000000042")).execute().body())
                .getJSONObject("locator").getString("uuid");
        // A locator the server does not know is stored locally, and task 17 must remove it.
        LocatorDao.getInstance().save(LocatorParser.parseLocator("{\"uuid\":\"gone\",\"role\":{\"type\":\"1\"}}"));

        runTask(17);
        waitFor(() -> LocatorDao.getInstance().findById(tracker) != null);
        assertEquals("Bike", LocatorDao.getInstance().findById(tracker).getDisplayName());
        assertNull(LocatorDao.getInstance().findById("gone"));
    }

    @Test
    public void safeRegionsAreReplacedByTheServers() throws Exception {
        // Home is added on the server only, while a region with uuid "stale" exists only locally.
        SafeRegion home = new SafeRegion();
        home.name = "Home";
        home.radius = 200;
        ApiClient.locatorService().addSafeRegion(SafeRegionRequestBody.createAddSafeRegionRequestBody(home)).execute();
        SafeRegion stale = new SafeRegion();
        stale.uuid = "stale";
        SafeRegionDao.getInstance().save(stale);

        runTask(258);
        // The names are joined with no separator, so any region kept besides Home would change the
        // string.
        waitFor(() -> regionNames().equals("Home"));
    }

    /**
     * Reads every row of the safe region table through the content resolver and joins the names;
     * try-with-resources closes the cursor.
     */
    private String regionNames() {
        StringBuilder names = new StringBuilder();
        try (android.database.Cursor c = app.getContentResolver().query(com.wellelio.nutapp.provider.Data.SafeRegionTable.CONTENT_URI,
                SafeRegionDao.projection, null, null, null)) {
            while (c.moveToNext()) {
                names.append(SafeRegionDao.getInstance().fromCursor(c).name);
            }
        }
        return names.toString();
    }
}
