/*
 * Drives the help, guide, permission, about, config, shortcut and rating screens under
 * Robolectric, clicking views and checking the text, images, dialogs and started intents that
 * result. A fresh AppServer is started before each test and stopped after it, and the saved user
 * is cleared, so pages and versions put on the server belong to one test only. Screens that load
 * over the network are polled with await until a view condition holds. Screens that open others
 * are followed by popping the next started intent from the host's shadow and starting the target
 * with it, so extras travel as the app passes them.
 */
package com.zenranor.blehunter.ui;

import static com.zenranor.blehunter.TestSupport.find;
import static com.zenranor.blehunter.TestSupport.press;
import static com.zenranor.blehunter.TestSupport.start;
import static com.zenranor.blehunter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.wellelio.nutapp.ui.settings.BeginnerGuideActivity;
import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.TestSupport;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.entity.BeginnerGuideTip;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.standin.AppServer;
import com.zenranor.blehunter.ui.findthing.FindBeginnerGuideActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.shared.core.account.UserManager;

@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    /**
     * The Robolectric application, whose notification and location services are shadowed so the
     * permission tests can switch them on and off.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own server and
     * its own routes from putPage and setAppVersion.
     */
    private final AppServer server = new AppServer();

    @Before
    public void startServer() throws Exception {
        // Started before any screen in the test so the first fetch finds it; the server-down test
        // stops it again inside its own body.
        TestSupport.startServer(server);
    }

    @After
    public void stop() {
        server.stop();
        // UserManager is a singleton, so a user saved by the toolbar or config test would
        // otherwise still be signed in for the next test.
        UserManager.getInstance().clearUser();
    }

    /** Runs the main looper, with real time for the screens' background fetches, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Every server-backed wait in this class goes through here, so the polling arguments are
        // set in one place.
        waitFor(condition, 300, 50);
    }

    private static String text(View view, int id) {
        // The cast is unchecked: an id missing from the view gives a NullPointerException, and an
        // id on a non-text view gives a ClassCastException, either of which fails the test at the
        // lookup.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int imageOf(View view, int id) {
        // Compares resource ids rather than drawables: the drawable's shadow records the resource
        // it was created from, so tests can assert against R.drawable or R.mipmap constants.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void helpCenterListsTheServedSectionsAndOpensAnArticle() throws Exception {
        // Built on ApiClient.HELP_HOST, and the click below must hand this exact string to
        // MarkdownActivity.
        String article = ApiClient.HELP_HOST + "help-center/app/articles/pair.md";
        // Two sections are served: the first has one entry linking to the article served below,
        // the second has an entry whose url "x" is never followed.
        server.putPage("/help-center/app/help-center-index-cn.json", "{\"data\":["
                + "{\"title\":\"Getting started\",\"helpList\":[{\"title\":\"Pair a tag\",\"url\":\"" + article + "\"}]},"
                + "{\"title\":\"Alerts\",\"helpList\":[{\"title\":\"No alert\",\"url\":\"x\"}]}]}");
        // Plain markdown, so the article screen can be checked for its rendered sentence.
        server.putPage("/help-center/app/articles/pair.md", "# Pair\n\nPress the button.");
        HelpCenterActivity help = start(HelpCenterActivity.class, new Intent());
        RecyclerView first = help.findViewById(R.id.section1_recycler_view);
        RecyclerView second = help.findViewById(R.id.section2_recycler_view);
        // Waits on the second list because it fills only after the index arrives; two children
        // there are its title row plus one entry, the same shape read from the first list.
        await(() -> second.getChildCount() == 2);
        assertEquals("Getting started", text(first.getChildAt(0), R.id.title_text_view));
        assertEquals("Pair a tag", text(first.getChildAt(1), R.id.help_title_text_view));
        assertEquals("Alerts", text(second.getChildAt(0), R.id.title_text_view));
        // Only two sections were served, so the third list never gets an adapter.
        assertNull(((RecyclerView) help.findViewById(R.id.section3_recycler_view)).getAdapter());

        // Child 1 is the "Pair a tag" entry; child 0 is the section title row.
        first.getChildAt(1).performClick();
        // getNextStartedActivity pops the recorded intent, so each started screen can be read only
        // once.
        Intent open = shadowOf(help).getNextStartedActivity();
        assertEquals(MarkdownActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(article, open.getStringExtra("markdown_url"));
        // The intent is replayed into a real MarkdownActivity, which fetches markdown_url from the
        // server.
        MarkdownActivity page = start(MarkdownActivity.class, open);
        await(() -> text(page.getWindow().getDecorView(), R.id.markdown).contains("Press the button."));
        // The title is the screen's own, not the article heading "# Pair".
        assertEquals("Help center", page.getTitle().toString());
    }

    @Test
    public void helpCenterWithTheServerDownShowsNoSections() throws Exception {
        // Stopped before the screen starts, so the index fetch fails from the first attempt.
        server.stop();
        HelpCenterActivity help = start(HelpCenterActivity.class, new Intent());
        // Captured straight after start while the loading dialog is still the latest one; its
        // dismissal marks the end of the failed fetch.
        Dialog loading = ShadowDialog.getLatestDialog();
        await(() -> !loading.isShowing());
        assertNull(((RecyclerView) help.findViewById(R.id.section1_recycler_view)).getAdapter());
        // sections is read directly; the failed fetch leaves it empty, not null, or isEmpty would
        // throw.
        assertTrue(help.sections.isEmpty());
    }

    @Test
    public void helpCenterToolbarOpensOnlineHelpAndMyFeedback() {
        // A saved user with an access token is needed because the feedback address carries that
        // token as a query parameter.
        User user = new User();
        user.accessToken = "t0ken";
        UserManager.getInstance().saveUser(user);
        HelpCenterActivity help = start(HelpCenterActivity.class, new Intent());
        help.findViewById(R.id.discover_image_button).performClick();
        // Both toolbar buttons start a screen carrying the page address in the "URL" extra; only
        // the feedback address gets "?token=" plus the saved token.
        assertEquals("https://html.vendor.example/help-center", shadowOf(help).getNextStartedActivity().getStringExtra("URL"));
        help.findViewById(R.id.feedback_image_button).performClick();
        assertEquals("https://html.vendor.example/my-feedback?token=t0ken",
                shadowOf(help).getNextStartedActivity().getStringExtra("URL"));
    }

    @Test
    public void guideListOpensAGroupsTipsAndPagesThroughThem() {
        // No server page is put for this list and its rows are read at once, so it is filled when
        // setup ends.
        BeginnerGuideListActivity list = start(BeginnerGuideListActivity.class, new Intent());
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // the header, then the groups
        assertEquals("Notification settings", text(rows.getChildAt(1), R.id.tv_group_title));
        // Child 0 is the list header, so the first group is child 1; its "3 items" matches the
        // three pages the detail screen shows.
        assertEquals("3 items", text(rows.getChildAt(1), R.id.tv_tip_count));
        rows.getChildAt(1).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(BeginnerGuideDetailActivity.class.getName(), open.getComponent().getClassName());

        BeginnerGuideDetailActivity detail = start(BeginnerGuideDetailActivity.class, open);
        ViewPager pager = detail.findViewById(R.id.vp_help);
        assertEquals(3, pager.getAdapter().getCount());
        // Jumping without smooth scrolling, then idling the main looper, lets the pager build the
        // page at index 2 before it is read.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The test takes the pager's last child as the page just shown.
        View page = pager.getChildAt(pager.getChildCount() - 1);
        assertEquals("Instructions for disabling notifications", text(page, R.id.title));
        assertEquals(R.mipmap.leap_tip_phone_notice3, imageOf(page, R.id.image1));
    }

    @Test
    public void otherGuideListOpensTipsAndItsHelpCenterRow() {
        // Built with Robolectric directly, and from another package's BeginnerGuideActivity, which
        // uses its own list and row ids.
        BeginnerGuideActivity list = Robolectric.buildActivity(BeginnerGuideActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv_list);
        // Row 2 passes its tips as a parcelable list in the "tips" extra of the screen it starts;
        // seven are expected.
        rows.getChildAt(2).performClick();
        List<BeginnerGuideTip> tips = shadowOf(list).getNextStartedActivity().getParcelableArrayListExtra("tips");
        assertEquals(7, tips.size());
        assertEquals("Tag settings", text(rows.getChildAt(2), R.id.tv_beginner_guide_title));
        assertEquals("Alert delay", tips.get(1).title);
        // Each tip carries its own title and first image resource, so the tips screen needs
        // nothing else to draw a page.
        assertEquals(R.drawable.img_guideline_setting2_en, tips.get(1).firstImageResId);

        // The help center row has no tips of its own.
        assertEquals("17 tips", text(rows.getChildAt(4), R.id.tv_beginner_guide_tips_count));
        rows.getChildAt(4).performClick();
        assertEquals(HelpCenterActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void findThingsTipsPageThroughTheirFourTips() {
        FindBeginnerGuideActivity guide = start(FindBeginnerGuideActivity.class, new Intent());
        ViewPager pager = guide.findViewById(R.id.viewPager);
        // Four pages; child 0 is read without paging because the first page is already built once
        // the screen is set up.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Beginner tips", guide.getTitle().toString());
        assertEquals("Pair a tag", text(pager.getChildAt(0), R.id.title));
        assertEquals(R.drawable.beginner_guide_image_tip_1_b, imageOf(pager.getChildAt(0), R.id.image));
    }

    @Test
    public void permissionDashboardShowsGrantedAndDeniedAndOpensTheAppSettings() {
        // Notifications off and location on give one denied row and one granted row on the same
        // screen.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        PermissionStatusActivity status = start(PermissionStatusActivity.class, new Intent());
        assertEquals("Permission status", status.getTitle().toString());
        // A denied row shows ic_wrong with its action text visible; a granted row shows ic_right
        // with the action text gone.
        assertEquals(R.drawable.ic_wrong, imageOf(status.getWindow().getDecorView(), R.id.iv_notification_status));
        assertEquals(View.VISIBLE, status.findViewById(R.id.tv_notification_action).getVisibility());
        assertEquals(R.drawable.ic_right, imageOf(status.getWindow().getDecorView(), R.id.iv_location_status));
        assertEquals(View.GONE, status.findViewById(R.id.tv_location_action).getVisibility());

        // Tapping the denied row opens the system details page for this package, addressed by a
        // "package:" URI.
        status.findViewById(R.id.layout_notification).performClick();
        Intent settings = shadowOf(status).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zenranor.blehunter", settings.getDataString());

        // Allowed in the settings: the row turns to a tick on return.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
        // onResume is called directly to act as the return from settings; the row is refreshed
        // there, so turning notifications on changes the icon.
        status.onResume();
        assertEquals(R.drawable.ic_right, imageOf(status.getWindow().getDecorView(), R.id.iv_notification_status));
    }

    /** Opens the notification help as the permission dashboard does, and waits for its tabs. */
    private PermissionHelpActivity openNotificationHelp(int tabs) throws InterruptedException {
        PermissionStatusActivity status = start(PermissionStatusActivity.class, new Intent());
        status.findViewById(R.id.layout_notification_help).performClick();
        // The dashboard's help row starts PermissionHelpActivity; replaying its intent gives the
        // help screen the same extras.
        PermissionHelpActivity help = start(PermissionHelpActivity.class, shadowOf(status).getNextStartedActivity());
        TabLayout tabLayout = help.findViewById(R.id.tabLayout);
        // Tabs appear only after the screen's background work, so the caller states how many to
        // expect for the maker it set.
        await(() -> tabLayout.getTabCount() == tabs);
        return help;
    }

    @Test
    public void brandHelpShowsTheTabsOfThePhonesMakerAndOpensItsStep() throws Exception {
        // ShadowBuild sets Build.MANUFACTURER, which the help screen reads to choose its tabs.
        ShadowBuild.setManufacturer("Xiaomi");
        PermissionHelpActivity help = openNotificationHelp(2);
        assertEquals("How to fix notifications", help.getTitle().toString());
        TabLayout tabs = help.findViewById(R.id.tabLayout);
        assertEquals("MIUI 12", tabs.getTabAt(0).getText().toString());
        // The second of the two tabs is the one selected on open, not the first.
        assertEquals(1, tabs.getSelectedTabPosition());
        // guides is read directly; its entry 1 holds the step text checked here.
        assertEquals("Tap Manage notifications and turn on Show notifications.", help.guides.get(1).text);

        // openBtn leads to the same app-details settings page as the dashboard row.
        help.findViewById(R.id.openBtn).performClick();
        Intent settings = shadowOf(help).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zenranor.blehunter", settings.getDataString());
    }

    @Test
    public void brandHelpOfAnUnlistedMakerIsTheDefault() throws Exception {
        // A maker with no entry of its own falls back to one "Android" tab whose pager has two
        // pages.
        ShadowBuild.setManufacturer("Otherphone");
        PermissionHelpActivity help = openNotificationHelp(1);
        assertEquals("Android", ((TabLayout) help.findViewById(R.id.tabLayout)).getTabAt(0).getText().toString());
        assertEquals(2, ((ViewPager) help.findViewById(R.id.viewPager)).getAdapter().getCount());
    }

    @Test
    public void aboutShowsTheVersionAndFindsANewerOneOnTheServer() throws Exception {
        // The served version code is larger than the one the version row shows in parentheses, so
        // the check must offer an update.
        server.setAppVersion(20240800, "3.15.0", "Faster pairing", server.baseUrl() + "files/app.apk");
        AboutUsActivity about = start(AboutUsActivity.class, new Intent());
        View screen = about.getWindow().getDecorView();
        assertEquals("BLE Hunter 3.14.11", text(screen, R.id.about_version_text));
        // Tapping the version row appends the version code in parentheses to the version name.
        about.findViewById(R.id.about_version_row).performClick();
        assertEquals("BLE Hunter 3.14.11(20240710)", text(screen, R.id.about_version_text));
        assertTrue(text(screen, R.id.about_copyright_text).contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        about.findViewById(R.id.about_check_update).performClick();
        // Polled until the latest dialog is an AlertDialog, because the offer appears only after
        // the server replies.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // alertTitle is AppCompat's dialog title view; the message holds the release notes passed
        // to setAppVersion.
        assertEquals("New version 3.15.0", ((TextView) offer.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Faster pairing", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aboutSaysUpToDateWhenTheServerHasNoNewerVersion() throws Exception {
        // No version is set on the server here, so the check ends in the up-to-date toast rather
        // than a dialog.
        AboutUsActivity about = start(AboutUsActivity.class, new Intent());
        about.findViewById(R.id.about_check_update).performClick();
        await(() -> "You have the latest version".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void appConfigKeepsTheChosenIntervalOnTheUser() {
        User user = new User();
        // mapStyle holds the interval shown on this screen, so 3 is displayed as "3s".
        user.mapStyle = 3;
        UserManager.getInstance().saveUser(user);
        AppConfigActivity config = start(AppConfigActivity.class, new Intent());
        assertEquals("3s", text(config.getWindow().getDecorView(), R.id.app_config_interval_text));

        config.findViewById(R.id.app_config_interval_row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is a DialogFragment added under the tag "picker_number"; idling the looper
        // first lets that fragment transaction run.
        DialogFragment picker = (DialogFragment) config.getSupportFragmentManager().findFragmentByTag("picker_number");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        // The NumberPicker is found by type inside the dialog; value 4 is expected to come out as
        // 10 seconds, so the picker value is not the number of seconds itself.
        find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(4);
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("10s", text(config.getWindow().getDecorView(), R.id.app_config_interval_text));
        // The choice is written to the saved user, not only to the label.
        assertEquals(10, UserManager.getInstance().getUser().mapStyle);
    }

    /** Opens the anti-lost shortcut's switches as the settings screen does, once both tags are listed. */
    private RecyclerView openAntiLostShortcut() throws InterruptedException {
        // The extras are the ones the settings screen passes: a title, the header text and
        // shortcut_type 10.
        ShortcutSettingActivity shortcut = start(ShortcutSettingActivity.class, new Intent().putExtra("title", "Twist")
                .putExtra("header_desc", "Twist the tag to start the alert").putExtra("shortcut_type", 10));
        assertEquals("Twist the tag to start the alert", text(shortcut.getWindow().getDecorView(), R.id.tv_header_desc));
        RecyclerView rows = shortcut.findViewById(R.id.rv_edit);
        // Rows arrive from the database after setup, so the wait is for both tags to be listed.
        await(() -> rows.getChildCount() == 2);
        return rows;
    }

    private static CheckBox switchOf(RecyclerView rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Matches the name text exactly; the first matching row wins.
            if (text(rows.getChildAt(i), R.id.tv_nut_name).equals(name)) {
                return rows.getChildAt(i).findViewById(R.id.cb_nut_state);
            }
        }
        // A missing name fails the test with that name as the message.
        throw new AssertionError(name);
    }

    @Test
    public void shortcutSwitchedOnForOneTagStaysOn() throws Exception {
        // Two tags are written straight through the Room DAO before the shortcut screen opens.
        for (String name : new String[]{"Keys", "Wallet"}) {
            Nut nut = new Nut();
            nut.deviceId = name;
            nut.name = name;
            ((NutTrackerApplication) app).getAppDatabase().nutDao().insert(nut);
        }
        // The switch must be saved as soon as it is clicked, because the check below reads it from
        // a new screen.
        switchOf(openAntiLostShortcut(), "Keys").performClick();

        // A second screen reads the saved state back: only Keys is switched on.
        RecyclerView again = openAntiLostShortcut();
        assertTrue(switchOf(again, "Keys").isChecked());
        assertFalse(switchOf(again, "Wallet").isChecked());
    }

    @Test
    public void ratingScreenClosesWithItsDialog() {
        // Started with the "type" and "name" extras the rating screen expects.
        UserRatingActivity rating = start(UserRatingActivity.class, new Intent().putExtra("type", 1).putExtra("name", "Keys"));
        // The dialog is shown through the main looper after setup, so the looper is idled before
        // reading it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(rating.isFinishing());
        // The negative button closes the dialog and finishes the screen with it.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(rating.isFinishing());
    }
}
