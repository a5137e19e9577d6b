/*
 * Robolectric tests for the app's informational screens: web page, permission guide, markdown
 * page, help page, contact list and log viewer. Each test starts its activity through
 * TestSupport.start with an intent carrying the extras the screen reads, then checks the title and
 * the content that was loaded, rendered or launched. The permission guide test grants permissions
 * and turns on location and Bluetooth before delivering the settings result. The log test first
 * writes an entry with BleLogger and then polls, because the screen fills its lines later.
 */
package com.zenranor.blehunter.ui;

import static com.zenranor.blehunter.TestSupport.grantLocationAndBluetooth;
import static com.zenranor.blehunter.TestSupport.start;
import static com.zenranor.blehunter.TestSupport.turnOnLocationAndBluetooth;
import static com.zenranor.blehunter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.zenranor.blehunter.R;

import org.junit.Test;
import tracker.core.app.ble.BleLogger;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import core.shared.app.AppConstants;

@RunWith(RobolectricTestRunner.class)
public class FirstScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void webPageLoadsTheGivenUrlUnderItsTitle() {
        // The help URL is the shared host followed by the help center path, and it is loaded
        // unchanged.
        String help = AppConstants.WEB_HOST + AppConstants.URL_HELP_CENTER;
        JumpWebViewActivity page = start(JumpWebViewActivity.class, new Intent().putExtra("URL", help));
        assertEquals(help, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("Help center", page.getTitle().toString());

        // Legal pages open in the device's language.
        JumpWebViewActivity policy = start(JumpWebViewActivity.class,
                new Intent().putExtra("URL", AppConstants.WEB_HOST + AppConstants.URL_PRIVACY_POLICY));
        // Privacy policy URLs get a lang query for the device language, which is English under the
        // test locale, while the help URL gets none.
        assertEquals(AppConstants.WEB_HOST + AppConstants.URL_PRIVACY_POLICY + "?lang=en",
                shadowOf((WebView) policy.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void permissionGuideAsksForThePermissionThenClosesWhenAllIsOn() {
        PermissionGuideActivity guide = start(PermissionGuideActivity.class, new Intent());
        assertEquals("Allow permissions", guide.getTitle().toString());
        guide.findViewById(R.id.actionBtn).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The action button opens the app details settings for a result with request code 100.
        assertEquals(100, settings.requestCode);

        grantLocationAndBluetooth();
        turnOnLocationAndBluetooth();
        // Result code 0 is RESULT_CANCELED, yet the guide is still expected to finish once the
        // permissions and switches are on.
        shadowOf(guide).receiveResult(settings.intent, 0, null);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void markdownPageRendersItsAsset() {
        MarkdownActivity page = start(MarkdownActivity.class, new Intent()
                .putExtra("title_name", "Release notes").putExtra("asset_res_name", "releaseNoteEN.md"));
        String text = ((TextView) page.findViewById(R.id.markdown)).getText().toString();
        assertEquals("Release notes", page.getTitle().toString());
        assertTrue(text.startsWith("3.14.11"));
        // The text starts with the release heading and contains no "##", so the markdown is
        // rendered rather than shown as raw text.
        assertFalse(text.contains("##"));
    }

    @Test
    public void helpPageShowsTheNamedAsset() {
        HelpDetailActivity page = start(HelpDetailActivity.class, new Intent().putExtra("asset_res_name", "aboutUsEN.md"));
        assertEquals("Help", page.getTitle().toString());
        assertTrue(((TextView) page.findViewById(R.id.help_text)).getText().toString().startsWith("About BLE Hunter"));
    }

    @Test
    public void contactDetailsShowAndAnEntryCanBeWrittenTo() {
        ContactUsActivity page = start(ContactUsActivity.class, new Intent());
        RecyclerView list = page.findViewById(R.id.contact_list);
        // The adapter holds five entries, and the first one shows the about text.
        assertEquals(5, list.getAdapter().getItemCount());
        TextView about = list.getChildAt(0).findViewById(R.id.about_text);
        assertTrue(about.getText().toString().startsWith("About BLE Hunter"));

        // Tapping the third entry opens a choice dialog, and picking its first option starts a
        // SENDTO mail intent.
        list.getChildAt(2).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, 0, 0);
        Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@service.example", mail.getDataString());
    }

    @Test
    public void logIsListedAndSharedThroughAChooser() throws Exception {
        BleLogger bluetoothLog = new BleLogger();
        bluetoothLog.init(app);
        bluetoothLog.info("connected %s", "00:11");
        // The entry is written and the logger released before the screen opens, so the log is
        // already in place when the screen reads it.
        bluetoothLog.release();
        LogActivity page = start(LogActivity.class,
                new Intent().putExtra("title", "Bluetooth log").putExtra("fileName", "ble_service_record"));
        // The lines arrive after start returns, so the test polls until both the file name header
        // and the entry are there.
        waitFor(() -> page.lines.size() >= 2, 100, 700);
        assertEquals("ble_service_record", page.lines.get(0));
        // Only the suffix is compared because the logger puts its own prefix before the formatted
        // message.
        assertTrue(page.lines.get(1), page.lines.get(1).endsWith(" connected 00:11\n"));
        assertEquals("Bluetooth log", page.getTitle().toString());

        page.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing wraps a SEND intent in a chooser whose text is the shown log line.
        assertEquals(page.lines.get(1), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
