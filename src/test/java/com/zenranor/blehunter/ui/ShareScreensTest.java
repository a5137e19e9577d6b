/*
 * Exercises the screens for sharing tags and GPS trackers, tracker settings, safe regions and
 * friends, driving each screen under Robolectric against an in-process AppServer. Before each
 * test, two accounts are registered and Alice is saved as the signed-in user. Helpers then bind a
 * tag or tracker for her through the same API services the app uses. Where a step needs Bob, `get`
 * or a direct `saveUser` switches the signed-in user for those calls, and Alice is restored
 * afterwards. Screens that start other screens are chained by hand: the started intent is read
 * from the shadow, the next activity is started with it, and its result is delivered back with
 * `receiveResult`.
 */
package com.zenranor.blehunter.ui;

import static com.zenranor.blehunter.TestSupport.find;
import static com.zenranor.blehunter.TestSupport.press;
import static com.zenranor.blehunter.TestSupport.register;
import static com.zenranor.blehunter.TestSupport.signOutAndCloseDatabase;
import static com.zenranor.blehunter.TestSupport.start;
import static com.zenranor.blehunter.TestSupport.startServer;
import static com.zenranor.blehunter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.gson.JsonParser;
import com.zenranor.blehunter.LocatorParser;
import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.provider.LocatorDao;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.model.ApplyLocatorRequestBody;
import com.zenranor.blehunter.rxApi.model.HandleApplyLocatorRequestBody;
import com.zenranor.blehunter.rxApi.model.ModifyUserRequestBody;
import com.zenranor.blehunter.rxApi.model.UpdateNutRequestBody;
import com.zenranor.blehunter.standin.AppServer;
import com.zenranor.blehunter.ui.adapter.TabPagerAdapter;

import app.shared.core.account.UserManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/**
 * The sharing, GPS tracker and friend screens as their callers open them, against the server
 * stand-in with two users, Alice (signed in) and Bob.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareScreensTest {
    /**
     * The application object, used below for the cache directory the QR code is saved to and for
     * the latest popup window shown.
     */
    private final NutTrackerApplication app = (NutTrackerApplication) RuntimeEnvironment.getApplication();
    private final AppServer server = new AppServer();
    private User alice;
    private User bob;

    @Before
    public void twoUsers() throws Exception {
        // The server is started before the two registrations. Alice is saved last, so every test
        // opens signed in as her.
        startServer(server);
        alice = register("alice@mail.example");
        bob = register("bob@mail.example");
        UserManager.getInstance().saveUser(alice);
    }

    @After
    public void stop() {
        // The server is stopped first, then the user is signed out and the database is closed, so
        // no account or local row carries over into the next test.
        server.stop();
        signOutAndCloseDatabase();
    }

    /** The dialog fragment the screen shows last. */
    private static AlertDialog dialog(FragmentActivity screen) {
        // Idles the main looper so that pending fragment transactions commit and a just-requested
        // dialog is attached and showing before the fragments are scanned.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment shown = null;
        // Keeps the last showing AlertDialog in the fragment manager's list order, so when several
        // are showing, the one added latest wins.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() instanceof AlertDialog
                    && ((DialogFragment) f).getDialog().isShowing()) {
                shown = (DialogFragment) f;
            }
        }
        // Fails the test at once when no showing dialog fragment is found, rather than returning
        // null.
        assertNotNull("no dialog", shown);
        return (AlertDialog) shown.getDialog();
    }

    /**
     * Unlike `dialog`, this neither idles the looper nor asserts, so it can be polled inside
     * `waitFor` until an asynchronously opened dialog appears.
     */
    private static boolean hasDialog(FragmentActivity screen) {
        return screen.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof DialogFragment && ((DialogFragment) f).getDialog() instanceof AlertDialog
                        && ((DialogFragment) f).getDialog().isShowing());
    }

    private static void confirm(FragmentActivity screen) {
        press(dialog(screen), AlertDialog.BUTTON_POSITIVE);
    }

    /** Types into the screen's input dialog and confirms it. */
    public static void answer(FragmentActivity screen, String text) {
        // Writes into the EditText that `find` locates in the dialog's decor view, then presses
        // the dialog's positive button.
        Dialog d = dialog(screen);
        find(d.getWindow().getDecorView(), EditText.class).setText(text);
        confirm(screen);
    }

    /**
     * The caller builds the call, but it runs only here after `as` is saved, so the request goes
     * out as that user. The body is parsed as a JSON object. The finally block restores Alice even
     * when the request or the parsing throws.
     */
    private JSONObject get(User as, retrofit2.Call<String> call) throws Exception {
        UserManager.getInstance().saveUser(as);
        try {
            return new JSONObject(call.execute().body());
        } finally {
            UserManager.getInstance().saveUser(alice);
        }
    }

    /** Alice's tag, bound on the server as the bind screen binds it. */
    private Nut aliceTag() throws Exception {
        Nut nut = new Nut();
        nut.tagId = "tag-1";
        nut.deviceId = "1001";
        nut.name = "Keys";
        nut.isOwner = true;
        // Binds through the nut service with the same arguments the bind screen uses and blocks
        // for the first reply.
        String reply = ApiClient.nutService().bindNut("v2", "bind", new UpdateNutRequestBody(nut)).blockingFirst();
        // The server assigns the uuid, and the share screen and the lookup of Bob's tags both rely
        // on it, so it is read back from the reply's nut object.
        nut.uuid = new JSONObject(reply).getJSONObject("nut").getString("uuid");
        return nut;
    }

    /** A tracker that reports itself to the server, bound by Alice with its serial number. */
    private Locator aliceTracker() throws Exception {
        // The tracker's report sets what later tests read back: battery 80 shows as "80%", country
        // code and phone show as "(44)7700900123", the latitude becomes the centre of a new safe
        // region, and mode 2 is the starting mode.
        server.putTracker(JsonParser.parseString("{\"sn\":\"860000000000042\",\"name\":\"Bike\",\"battery\":80,"
                + "\"mode\":2,\"sim_info\":{\"countryCode\":\"44\",\"phone\":\"7700900123\",\"operator\":\"Net\"},"
                + "\"location\":{\"latitude\":31.23,\"longitude\":121.47}}").getAsJsonObject());
        // Runs synchronously as the signed-in user, Alice. The reply's locator field is passed as
        // text to LocatorParser.
        String reply = ApiClient.locatorService().bindFromSN(ApiClient.params("sn", "860000000000042")).execute().body();
        return LocatorParser.parseLocator(new JSONObject(reply).getString("locator"));
    }

    /**
     * Reads the adapter's item count directly, so no measure or layout is needed. This differs
     * from `laidOut`, which is needed when child views are inspected.
     */
    private static int rows(Activity screen, int list) {
        return ((RecyclerView) screen.findViewById(list)).getAdapter().getItemCount();
    }

    @Test
    public void tagSharedByEmailIsListedSeenByTheOtherUserAndDeleted() throws Exception {
        Nut tag = aliceTag();
        ShareManageActivity screen = start(ShareManageActivity.class, new Intent().putExtra("nut", tag));
        ((EditText) screen.headerView.findViewById(R.id.et_invite_share_email)).setText("bob@mail.example");
        screen.headerView.findViewById(R.id.btn_invite_share_email).performClick();

        // The invite completes asynchronously, so the test polls until the screen's list holds
        // exactly one shared user.
        waitFor(() -> screen.sharedUsers.size() == 1);
        assertEquals(bob.uuid, screen.sharedUsers.get(0).userUuid);
        assertEquals(1, screen.nut.sharedUsers.size());
        // Switches to Bob to list his tags. His copy of Alice's tag appears under "nutsSub", not
        // among tags he owns. Alice is saved again before the assertions continue.
        UserManager.getInstance().saveUser(bob);
        JSONObject bobsTags = new JSONObject(ApiClient.nutService().getNuts().blockingFirst());
        UserManager.getInstance().saveUser(alice);
        assertEquals(tag.uuid, bobsTags.getJSONArray("nutsSub").getJSONObject(0).getString("uuid"));

        RecyclerView list = screen.findViewById(R.id.rv_manage);
        // Measuring with 0, which is an unspecified spec, and then laying out gives the
        // RecyclerView a size, so it creates child views that can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The first child is skipped; the shared user's delete button is taken from the second
        // child.
        list.getChildAt(1).findViewById(R.id.tv_share_delete).performClick();
        confirm(screen);
        waitFor(() -> screen.sharedUsers.isEmpty());
        assertTrue(screen.nut.sharedUsers.isEmpty());
    }

    @Test
    public void inviteToAnAddressWithNoAccountShowsTheServersAnswerAndSharesNothing() throws Exception {
        Nut tag = aliceTag();
        ShareManageActivity screen = start(ShareManageActivity.class, new Intent().putExtra("nut", tag));
        ((EditText) screen.headerView.findViewById(R.id.et_invite_share_email)).setText("nobody@mail.example");
        screen.headerView.findViewById(R.id.btn_invite_share_email).performClick();

        // The toast carries the server's error text, and it is polled because the invite reply
        // arrives asynchronously.
        waitFor(() -> "no such account".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.sharedUsers.isEmpty());

        // A malformed address is refused before anything is sent.
        screen.inviteByEmail("not-an-address");
        assertEquals(screen.getString(R.string.email_malformation), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackerModeChangedIsKeptOnTheServer() throws Exception {
        Locator tracker = aliceTracker();
        NutGPSModeActivity screen = start(NutGPSModeActivity.class, new Intent().putExtra("locator", tracker));
        CheckedTextView normal = screen.findViewById(R.id.ctv_gps_normal_mode_checked);
        // With the tracker reported at mode 2, the normal-mode row starts checked.
        assertTrue(normal.isChecked());
        // The device catalogue has no entry for the tracker: the layout's text stays.
        assertEquals("Normal", normal.getText().toString());

        // Picking the power row is expected to save the mode and close the screen, so the test
        // waits for `isFinishing` before querying.
        screen.findViewById(R.id.ctv_gps_power_mode_checked).performClick();
        waitFor(screen::isFinishing);
        JSONObject kept = get(alice, ApiClient.locatorService().queryLocator(tracker.uuid));
        // The chosen mode is stored as 3 both in the server's device record and in the local
        // LocatorDao row.
        assertEquals(3, kept.getJSONObject("locator").getJSONObject("device").getInt("mode"));
        assertEquals(3, LocatorDao.getInstance().findById(tracker.uuid).getMode());
    }

    /** Native graphics: the media store decodes the saved picture. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void trackerQrCodeIsShownWithItsImeiAndSavedAsAnImage() throws Exception {
        Locator tracker = aliceTracker();
        NutGPSQRCodeActivity screen = start(NutGPSQRCodeActivity.class, new Intent().putExtra("locator", tracker));
        // Reads the bitmap set on the ImageView. With native graphics these are real pixels, which
        // ZXing can binarize and decode back to the encoded text.
        Bitmap code = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_gps_qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        BinaryBitmap picture = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        assertEquals("tracker/860000000000042", new QRCodeReader().decode(picture).getText());
        assertEquals("IMEI: 860000000000042", ((TextView) screen.findViewById(R.id.tv_gps_qrcode_imei)).getText().toString());

        screen.findViewById(R.id.bt_gps_save_qrcode).performClick();
        // The save writes into a folder named after the serial number inside the app's cache path.
        // Exactly one non-empty file is expected there.
        File[] saved = new File(app.getCacheFilePath(), "860000000000042").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        assertEquals(screen.getString(R.string.gps_qrcode_toast_save_finish), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackerSilencePeriodAddedInTheEditorIsUploaded() throws Exception {
        Locator tracker = aliceTracker();
        // Built through an ActivityController rather than `start`, so the test keeps the
        // controller and can pause the screen later; the upload is awaited only after that pause.
        ActivityController<NutGPSSilenceActivity> silence = Robolectric.buildActivity(NutGPSSilenceActivity.class,
                new Intent(app, NutGPSSilenceActivity.class).putExtra("locator", tracker)).setup();
        NutGPSSilenceActivity screen = silence.get();
        screen.findViewById(R.id.tv_add_silence_time).performClick();
        ShadowActivity.IntentForResult add = shadowOf(screen).getNextStartedActivityForResult();
        // Adding a period is started for result with request code 1. Editing an existing row uses
        // request code 2.
        assertEquals(1, add.requestCode);

        SilenceAddOrEdit2Activity editor = start(SilenceAddOrEdit2Activity.class, add.intent);
        ((EditText) editor.findViewById(R.id.et_silence_name)).setText("Night");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_finish));
        // Robolectric does not carry a result from one activity to another, so the editor's result
        // intent is delivered to the silence screen by hand.
        shadowOf(screen).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        LinearLayout rows = screen.findViewById(R.id.ll_silence_time_container);
        assertEquals(1, rows.getChildCount());
        // Only the name was typed, so the row shows the editor's default span, and adding the
        // period turns the silence switch on.
        assertEquals("22:00--7:00", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_time)).getText().toString());
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_silence_switch)).isChecked());
        // The period opened in the editor and left with back: nothing comes back and it stays.
        rows.getChildAt(0).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(2, edit.requestCode);
        // A cancelled result with no data must leave the list unchanged, still holding one row.
        shadowOf(screen).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, rows.getChildCount());

        // After pausing the screen, the server is polled until sleep_time reports silent_mode 1
        // and the first period is named "Night".
        silence.pause();
        waitFor(() -> {
            try {
                JSONObject sleep = get(alice, ApiClient.locatorService().queryLocator(tracker.uuid))
                        .getJSONObject("locator").getJSONObject("device").optJSONObject("sleep_time");
                return sleep != null && sleep.getInt("silent_mode") == 1
                        && "Night".equals(sleep.getJSONArray("silences").getJSONObject(0).getString("name"));
            } catch (Exception e) {
                // Checked exceptions from the query are rethrown as AssertionError, so a failed
                // request fails the test instead of reading as "not yet".
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void friendAliasIsSetAndTheFriendDeleted() throws Exception {
        UserManager.getInstance().saveUser(bob);
        // Bob's display name is set on the server while he is signed in, so Alice later sees "Bob"
        // as the friend's name.
        bob.name = "Bob";
        ApiClient.userService().modifyUser(ModifyUserRequestBody.createModifyUserRequestBody(bob)).blockingFirst();
        UserManager.getInstance().saveUser(alice);
        // Alice sends a friend request by e-mail, and the uuid of the created request is taken
        // from the reply's data object.
        String request = new JSONObject(ApiClient.locatorService().applyLocator(ApplyLocatorRequestBody.createFriendWithEmail("bob@mail.example"))
                .execute().body()).getJSONObject("data").getString("uuid");
        get(bob, ApiClient.locatorService().handleApplyLocator(HandleApplyLocatorRequestBody.createHandleBody(request, "1")));
        // After Bob accepts the request with "1", the friend is the first and only locator in
        // Alice's list.
        Locator friend = signedInUsersLocators().get(0);

        ProfileActivity screen = start(ProfileActivity.class, new Intent().putExtra("locator", friend));
        assertEquals("Bob", ((TextView) screen.findViewById(R.id.tv_alias)).getText().toString());
        screen.findViewById(R.id.tv_set_alias).performClick();
        answer(screen, "Bobby");
        // The alias does not replace the nickname line, which still shows Bob's own name.
        assertEquals("Nickname: Bob", ((TextView) screen.findViewById(R.id.tv_nickname)).getText().toString());
        // The alias reaches LocatorDao asynchronously, so the test waits for the row before
        // reading it. The server copy is read as well.
        waitFor(() -> LocatorDao.getInstance().findById(friend.uuid) != null);
        assertEquals("Bobby", LocatorDao.getInstance().findById(friend.uuid).alias);
        assertEquals("Bobby", signedInUsersLocators().get(0).alias);

        screen.findViewById(R.id.tv_delete).performClick();
        confirm(screen);
        // Confirming the delete closes the screen. After that, Alice's server list is empty and
        // the local row is gone.
        waitFor(screen::isFinishing);
        assertTrue(signedInUsersLocators().isEmpty());
        assertNull(LocatorDao.getInstance().findById(friend.uuid));
    }

    /**
     * Lists locators for whoever is currently saved in UserManager; it does not switch users as
     * `get` does.
     */
    private ArrayList<Locator> signedInUsersLocators() throws Exception {
        return LocatorParser.parseLocators(new JSONObject(ApiClient.locatorService().getLocators().blockingFirst()).getString("locators"));
    }

    private static JSONArray regionsOnServer() throws Exception {
        // Returns the signed-in account's safe regions as full objects under "data".
        return new JSONObject(ApiClient.locatorService().getSafeRegions().blockingFirst()).getJSONArray("data");
    }

    private JSONArray regionsOn(Locator tracker) throws Exception {
        // Returns the tracker's safe_regions array, which holds region uuids; the test compares
        // its first entry to a region's uuid.
        return get(alice, ApiClient.locatorService().queryLocator(tracker.uuid)).getJSONObject("locator").getJSONArray("safe_regions");
    }

    private static RecyclerView laidOut(Activity screen, int list) {
        // Idles the looper so posted adapter updates apply, then lays the list out at an exact
        // 1000 by 2000 so rows are bound. It is called on every poll, so each check sees a fresh
        // layout.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView view = screen.findViewById(list);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 2000);
        return view;
    }

    private JSONArray onServer(retrofit2.Call<String> call, String key) throws Exception {
        return get(alice, call).getJSONArray(key);
    }

    @Test
    public void safeRegionAddedOnTheMapNamedSwitchedOffAndDeleted() throws Exception {
        Locator tracker = aliceTracker();
        SafeRegionManageActivity regions = start(SafeRegionManageActivity.class, new Intent().putExtra("locator", tracker));
        // The add icon starts the map screen for result with request code 10.
        regions.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_icon));
        ShadowActivity.IntentForResult add = shadowOf(regions).getNextStartedActivityForResult();
        assertEquals(10, add.requestCode);

        // the map opens on a circle of 200 m around the tracker; Next names it
        SetSafeRegionActivity map = start(SetSafeRegionActivity.class, add.intent);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
        ShadowActivity.IntentForResult naming = shadowOf(map).getNextStartedActivityForResult();
        InputNameActivity name = start(InputNameActivity.class, naming.intent);
        ((EditText) name.findViewById(R.id.et_input_name)).setText("Home");
        name.onOptionsItemSelected(new RoboMenuItem(R.id.action_finish));
        // Naming finishes asynchronously. Once its result reaches the map, the map finishes too,
        // and the map's result is then passed back to the list screen.
        waitFor(name::isFinishing);
        shadowOf(map).receiveResult(naming.intent, Activity.RESULT_OK, shadowOf(name).getResultIntent());
        assertTrue(map.isFinishing());
        shadowOf(regions).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(map).getResultIntent());

        // Both checks must hold: the region exists on the account and it is attached to the
        // tracker.
        waitFor(() -> {
            try {
                return regionsOnServer().length() == 1 && regionsOn(tracker).length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONObject home = regionsOnServer().getJSONObject(0);
        assertEquals("Home", home.getString("name"));
        // The new region has a 200 m radius and is centred on the latitude the tracker reported.
        assertEquals(200, home.getInt("radius"));
        assertEquals(31.23, home.getDouble("latitude"), 1e-9);
        assertEquals(home.getString("uuid"), regionsOn(tracker).getString(0));
        // Polls until the single row is bound with its name view, not just until some child
        // exists.
        waitFor(() -> laidOut(regions, R.id.rv_list).getChildCount() == 1
                && laidOut(regions, R.id.rv_list).getChildAt(0).findViewById(R.id.tv_safe_region_name) != null);
        View row = laidOut(regions, R.id.rv_list).getChildAt(0);
        assertEquals("Home", ((TextView) row.findViewById(R.id.tv_safe_region_name)).getText().toString());

        // switched off: the tracker no longer has it
        CheckBox on = row.findViewById(R.id.cb_safe_region_switch);
        assertTrue(on.isChecked());
        // Switching the row off detaches the region from the tracker only. The account still holds
        // it until the delete below.
        on.performClick();
        waitFor(() -> {
            try {
                return regionsOn(tracker).length() == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // deleted from the row's long-press menu
        row.performLongClick();
        // The long-press menu is a popup window, so its delete item is found through the
        // application's latest popup rather than through the activity's views.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_delete).performClick();
        confirm(regions);
        waitFor(() -> {
            try {
                return regionsOnServer().length() == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Once the region is deleted on the server, the list shows its empty-state view.
        waitFor(() -> laidOut(regions, R.id.rv_list).findViewById(R.id.tv_safe_region_empty) != null);
    }

    /** The invite screen as the share list opens it, its e-mail page filled and sent. */
    private SendShareInviteActivity inviteByEmail(ShareGPSManageActivity shares, String email) {
        shares.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_share));
        // The share list starts the invite screen as a plain activity, and that intent is used to
        // start it here.
        SendShareInviteActivity invite = start(SendShareInviteActivity.class, shadowOf(shares).getNextStartedActivity());
        ViewPager pager = invite.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        // Idles the looper so that the page at index 1 has its fragment view created before its
        // e-mail field is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = ((TabPagerAdapter) pager.getAdapter()).getItem(1);
        ((EditText) page.getView().findViewById(R.id.et_email)).setText(email);
        shadowOf(invite).clickMenuItem(R.id.action_send);
        // The send runs asynchronously, so callers wait for the outcome themselves.
        return invite;
    }

    @Test
    public void trackerSharedWithTheOtherUserGetsAnAliasAndIsRemoved() throws Exception {
        UserManager.getInstance().saveUser(bob);
        bob.name = "Bob";
        ApiClient.userService().modifyUser(ModifyUserRequestBody.createModifyUserRequestBody(bob)).blockingFirst();
        UserManager.getInstance().saveUser(alice);
        Locator tracker = aliceTracker();
        SendShareInviteActivity invite = inviteByEmail(start(ShareGPSManageActivity.class, new Intent().putExtra("locator", tracker)), "bob@mail.example");
        // A successful invite closes the invite screen. Bob then finds the pending request first
        // in his list and accepts it with "1".
        waitFor(invite::isFinishing);
        String request = get(bob, ApiClient.locatorService().getApplyLocator()).getJSONArray("data").getJSONObject(0).getString("uuid");
        get(bob, ApiClient.locatorService().handleApplyLocator(HandleApplyLocatorRequestBody.createHandleBody(request, "1")));

        // A freshly started share list loads the shares from the server, so Bob's row appears once
        // he has accepted.
        ShareGPSManageActivity shares = start(ShareGPSManageActivity.class, new Intent().putExtra("locator", tracker));
        waitFor(() -> laidOut(shares, R.id.rv_list).getChildCount() == 1);
        TextView name = laidOut(shares, R.id.rv_list).getChildAt(0).findViewById(R.id.tv_share_gps_manage_name);
        assertEquals("Bob", name.getText().toString());
        // Tapping the name opens an input dialog. The row's text is polled until it reads the new
        // alias, and the server's share list returns that alias too.
        name.performClick();
        answer(shares, "Bobby");
        waitFor(() -> "Bobby".equals(name.getText().toString()));
        assertEquals("Bobby", get(alice, ApiClient.locatorService().getShareUsers(tracker.uuid)).getJSONArray("locators").getJSONObject(0).getString("alias"));

        laidOut(shares, R.id.rv_list).getChildAt(0).findViewById(R.id.iv_share_gps_manage_delete).performClick();
        confirm(shares);
        // Counts adapter items rather than laid-out children, so an emptied list is seen without
        // another layout pass.
        waitFor(() -> rows(shares, R.id.rv_list) == 0);
        assertEquals(0, get(alice, ApiClient.locatorService().getShareUsers(tracker.uuid)).getJSONArray("locators").length());
    }

    @Test
    public void trackerInviteToAnAddressWithNoAccountOffersTheAppInvite() throws Exception {
        alice.name = "Alice";
        // Alice's name is saved so the text of the app invite can include it.
        UserManager.getInstance().saveUser(alice);
        Locator tracker = aliceTracker();
        SendShareInviteActivity invite = inviteByEmail(start(ShareGPSManageActivity.class, new Intent().putExtra("locator", tracker)), "nobody@mail.example");
        // For an address with no account, a dialog is offered instead. Confirming it starts a
        // chooser whose wrapped intent carries share_nut_app formatted with "Alice", and the
        // invite screen stays open.
        waitFor(() -> hasDialog(invite));
        confirm(invite);
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(invite.getString(R.string.share_nut_app, "Alice"),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(invite.isFinishing());
    }

    @Test
    public void trackerSettingsShowTheTrackerRenameItAndUnbindIt() throws Exception {
        Locator tracker = aliceTracker();
        NutGPSSettingActivity settings = start(NutGPSSettingActivity.class, new Intent().putExtra("locator", tracker));
        // Waits until the settings screen has stored the tracker in LocatorDao. The values it
        // shows come from the tracker's report.
        waitFor(() -> LocatorDao.getInstance().findById(tracker.uuid) != null);
        assertEquals("80%", ((TextView) settings.findViewById(R.id.tv_gps_electric_value)).getText().toString());
        assertEquals("(44)7700900123", ((TextView) settings.findViewById(R.id.tv_gps_setting_sim_info)).getText().toString());

        settings.findViewById(R.id.tv_gps_name).performClick();
        answer(settings, "Red bike");
        // A rename is checked on three sides: the server's device name, the local row's display
        // name and the view's text.
        waitFor(() -> {
            try {
                return "Red bike".equals(get(alice, ApiClient.locatorService().queryLocator(tracker.uuid))
                        .getJSONObject("locator").getJSONObject("device").getString("name"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        waitFor(() -> "Red bike".equals(LocatorDao.getInstance().findById(tracker.uuid).getDisplayName()));
        assertEquals("Red bike", ((TextView) settings.findViewById(R.id.tv_gps_name)).getText().toString());

        settings.findViewById(R.id.tv_gps_setting_mode).performClick();
        ShadowActivity.IntentForResult mode = shadowOf(settings).getNextStartedActivityForResult();
        // The mode row starts the mode screen for result with request code 12.
        assertEquals(12, mode.requestCode);
        assertEquals(NutGPSModeActivity.class.getName(), mode.intent.getComponent().getClassName());

        // no share left: unbinding is offered, and the tracker goes
        settings.findViewById(R.id.tv_gps_setting_remove).performClick();
        waitFor(() -> hasDialog(settings));
        // With no share left, confirming removes the tracker. Its LocatorDao row is polled rather
        // than the screen's state.
        confirm(settings);
        // The screen may be finishing already (its loader's first look found no row yet): wait
        // for the delete's answer instead.
        waitFor(() -> LocatorDao.getInstance().findById(tracker.uuid) == null);
        assertTrue(settings.isFinishing());
        assertTrue(signedInUsersLocators().isEmpty());
    }

    @Test
    public void sharedTrackerIsNotRemovedWhileSharedAndTheOtherUserLeavesTheShare() throws Exception {
        Locator tracker = aliceTracker();
        // Alice shares the tracker with Bob's account by e-mail, and Bob accepts the request as
        // himself.
        String request = new JSONObject(ApiClient.locatorService().applyLocator(ApplyLocatorRequestBody.createTrackerWithEmail(tracker.uuid,
                "bob@mail.example")).execute().body()).getJSONObject("data").getString("uuid");
        get(bob, ApiClient.locatorService().handleApplyLocator(HandleApplyLocatorRequestBody.createHandleBody(request, "1")));

        NutGPSSettingActivity owner = start(NutGPSSettingActivity.class, new Intent().putExtra("locator", tracker));
        owner.findViewById(R.id.tv_gps_setting_remove).performClick();
        waitFor(() -> hasDialog(owner));
        // While the tracker is shared, removing it only opens a dialog carrying
        // dmsg_gps_delete_fail.
        assertEquals(owner.getString(R.string.dmsg_gps_delete_fail),
                ((TextView) dialog(owner).findViewById(android.R.id.message)).getText().toString());

        // Bob's entry: the owner's rows are hidden, leaving the share is offered
        UserManager.getInstance().saveUser(bob);
        // Bob is now signed in, so his list holds the shared tracker as its first entry.
        Locator bobs = LocatorParser.parseLocators(new JSONObject(ApiClient.locatorService().getLocators().blockingFirst()).getString("locators")).get(0);
        NutGPSSettingActivity shared = start(NutGPSSettingActivity.class, new Intent().putExtra("locator", bobs));
        // On Bob's shared copy, the owner's remove row is hidden and leaving the share is offered
        // instead.
        assertEquals(View.GONE, shared.findViewById(R.id.tv_gps_setting_remove).getVisibility());
        assertEquals(View.VISIBLE, shared.findViewById(R.id.tv_gps_setting_delete_share).getVisibility());
        shared.findViewById(R.id.tv_gps_setting_delete_share).performClick();
        confirm(shared);
        // The screen may be finishing already (its loader's first look found no row yet): wait
        // for the server's answer instead.
        waitFor(() -> {
            try {
                // Runs as Bob, who is still saved, so this waits until his own list no longer has
                // the tracker.
                return signedInUsersLocators().isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(shared.isFinishing());
        UserManager.getInstance().saveUser(alice);
        // Back as Alice, the tracker has no share users left after Bob leaves the share.
        assertEquals(0, get(alice, ApiClient.locatorService().getShareUsers(tracker.uuid)).getJSONArray("locators").length());
    }
}
