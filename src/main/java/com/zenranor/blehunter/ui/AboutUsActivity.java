/*
 * Shows the about screen: the app name with its version, a line that includes the current year,
 * and rows that open the user agreement, the privacy policy, the release notes, the contact page,
 * an account web page, an app page or a launcher target. initViews wires the rows to onClick,
 * which dispatches on the view id. The update-check row runs checkVersion, which asks the server
 * for its latest version. When that version is newer, checkVersion stores the reply under
 * "version_info" and calls showNewVersionDialog, which reads the stored JSON back, so the dialog
 * depends on that write happening first. clickCount and getVersionText together let the version
 * label switch between a short and a detailed form.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.R;

import core.shared.app.AppConstants;
import lib.app.core.DownloadTask;
import app.shared.core.account.UserManager;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import lib.app.core.launch.Launcher;
import lib.app.core.ui.widget.dialog.DialogButtonListener;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import com.zenranor.blehunter.ui.fragment.dialog.DialogBuilder;
import common.tracker.app.util.LocaleHelper;
import app.shared.core.util.PermissionUtils;
import app.shared.core.util.ToastUtils;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;
import androidx.fragment.app.DialogFragment;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Counts taps on the version row since the activity was created; onClick uses the parity of
     * this count to pick the version format.
     */
    public int clickCount = 0;

    public void initViews() {
        this.findViewById(2131297302).setOnClickListener(this);
        this.findViewById(2131297372).setOnClickListener(this);
        this.findViewById(2131297314).setOnClickListener(this);
        this.findViewById(2131297331).setOnClickListener(this);
        this.findViewById(2131297378).setOnClickListener(this);
        this.findViewById(2131297159).setOnClickListener(this);
        this.findViewById(2131297183).setOnClickListener(this);
        // The row with id 2131297256 starts checkVersion; when
        // PermissionUtils.isUpdateCheckEnabled is false the row is set to GONE, so it takes no
        // layout space, instead of being left without a listener.
        boolean showDevSettings = PermissionUtils.isUpdateCheckEnabled();
        if(showDevSettings) {
            this.findViewById(2131297256).setOnClickListener(this);
        } else {
            this.findViewById(2131297256).setVisibility(View.GONE);
        }

        this.findViewById(2131296685).setOnClickListener(this);
        TextView appVersion = (TextView)this.findViewById(2131297115);
        // The label starts in the detailed form (name plus build code) only when UserManager
        // reports debug enabled; taps on the row with id 2131296685 then switch the form
        // regardless of that flag.
        appVersion.setText(String.format("%s %s",new Object[]{this.getString(R.string.app_name), this.getVersionText(UserManager.getInstance().isDebugEnabled())}));
        // The current calendar year is passed as the only format argument of string resource
        // 2131820571, so the shown year follows the device clock.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        ((TextView)this.findViewById(2131297107)).setText(this.getString(2131820571, new Object[]{Integer.valueOf(year)}));
    }

    public final void openReleaseNote() {
        String releaseNoteFileName;
        // Picks the Chinese or the English release-note asset; MarkdownActivity receives the asset
        // name and the title through the "asset_res_name" and "title_name" extras.
        if(PermissionUtils.isChinese(this)) {
            releaseNoteFileName = "releaseNoteCN.md";
        } else {
            releaseNoteFileName = "releaseNoteEN.md";
        }

        Intent intent = new Intent(this, MarkdownActivity.class);
        intent.putExtra("title_name", this.getString(2131820587));
        intent.putExtra("asset_res_name", releaseNoteFileName);
        this.openActivity(intent);
    }

    @Override
    public void onClick(View view) {
        String versionText;
        Intent intent;
        switch(view.getId()) {
        case 2131296685:
            // Each tap toggles between the plain and the detailed version text.
            boolean adb;
            // Because of the pre-increment, the first tap gives 1, which is odd and shows the
            // detailed text such as "2.1.0(210)"; the second gives 2, which is even and shows the
            // plain "2.1.0", and so on.
            if(++this.clickCount % 2 == 0) {
                adb = false;
            } else {
                adb = true;
            }

            versionText = this.getVersionText(adb);
            ((TextView)this.findViewById(2131297115)).setText(String.format("%s %s", this.getString(R.string.app_name), versionText));
            return;
        default:
            return;
        case 2131297159:
            // The contact page opens only when PermissionUtils.canOpenContact allows it; otherwise
            // the tap does nothing.
            if(PermissionUtils.canOpenContact()) {
                intent = new Intent(this, ContactUsActivity.class);
                this.openActivity(intent);
            }
            return;
        case 2131297183:
            // Requires a login through checkLogin. The access token is appended directly to
            // AppConstants.USER_URL; if UserManager has no user, the web view still opens but gets
            // no "URL" extra.
            if (checkLogin()) {
                intent = new Intent();
                intent.setClass(this, JumpWebViewActivity.class);
                User user = UserManager.getInstance().getUser();
                if (user != null) {
                    intent.putExtra("URL", AppConstants.USER_URL + user.accessToken);
                }
                this.openActivity(intent);
            }
            return;
        case 2131297256:
            this.checkVersion();
            return;
        case 2131297302:
            intent = new Intent();
            intent.setClass(this, JumpWebViewActivity.class);
            intent.putExtra("URL", AppConstants.URL_USER_AGREEMENT);
            this.openActivity(intent);
            return;
        case 2131297314:
            // The release notes here and the app page below are gated by PermissionUtils checks,
            // and a refused check is silent, unlike the launch row, which shows a toast.
            if(PermissionUtils.canOpenReleaseNote()) {
                this.openReleaseNote();
            }
            return;
        case 2131297331:
            if(PermissionUtils.canOpenAppPage()) {
                PermissionUtils.openAppPage(this);
            }
            return;
        case 2131297372:
            intent = new Intent();
            intent.setClass(this, JumpWebViewActivity.class);
            intent.putExtra("URL", AppConstants.URL_PRIVACY_POLICY);
            this.openActivity(intent);
            return;
        case 2131297378:
            // When canLaunch fails, a toast is shown and Launcher is not called.
            if(!PermissionUtils.canLaunch(this)) {
                ToastUtils.show(this, 2131820924);
                return;
            }

            Launcher.launch(this, Launcher.DEFAULT_TARGET);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because initViews looks up its views by id.
        this.setContentView(2131492897);
        this.setToolbarTitle(2131821096);
        this.initViews();
    }

    public final void showNewVersionDialog() {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
        // Reads the JSON that checkVersion stored under "version_info". An empty or malformed
        // value is logged by the catch and leaves both fields empty, so the empty check below
        // returns without showing a dialog.
        String versionInfo = LocaleHelper.getString(this, "version_info", "");
        String versionName = "";
        String description = "";

        try {
            JSONObject json = new JSONObject(versionInfo);
            versionName = json.getString("versionName");
            description = json.getString("description");
        } catch (JSONException e) {
            Timber.e(e, "dialog download new version");
        }

        if(TextUtils.isEmpty(versionName) || TextUtils.isEmpty(description)) {
            Timber.e("versionName or description is null.");
            return;
        }

        final AboutUsActivity activity = this;
        builder.setTitle(this.getString(2131820975) + versionName);
        builder.setMessage(description);
        builder.setPositiveButton(2131820799, new DialogButtonListener() {
            @Override
            public void onClick(DialogFragment dialog, int whichButton) {
                try {
                    // The preference is read again when the button is pressed rather than captured
                    // earlier, so the download uses whatever "version_info" holds at that moment;
                    // a missing "downloadUrl" key throws JSONException and nothing is downloaded.
                    String versionInfo = LocaleHelper.getString(activity, "version_info", "");
                    JSONObject json = new JSONObject(versionInfo);
                    String downloadUrl = json.getString("downloadUrl");
                    new DownloadTask(activity).execute(new String[]{downloadUrl});
                } catch (JSONException e) {
                    Timber.e(e, "dialog download new version");
                }

            }
        });
        builder.setNegativeButton(2131820808, new DialogButtonListener() {
            @Override
            public void onClick(DialogFragment dialog, int whichButton) {
                // When the user declines, stores the day of the year (1 to 366) under
                // "update_new_version_time"; only the day is kept, not the year.
                int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                LocaleHelper.putInt(activity, "update_new_version_time", day);
            }
        });
        builder.create().show(this);
    }

    public final void checkVersion() {
        // A loading dialog is shown for the request, and each callback dismisses it before doing
        // anything else.
        LoadingDialog.show(this);
        ApiClient.userService().version().enqueue(new ApiCallback() {
            @Override
            public void onFailure(ApiError apiError) {
                int errorCode = apiError.errorCode;
                String errorMsg = apiError.errorMsg;
                LoadingDialog.dismiss(AboutUsActivity.this);
                ApiErrorHandler.handle(AboutUsActivity.this, errorCode, errorMsg);
            }

            @Override
            public void onSuccess(String json) {
                LoadingDialog.dismiss(AboutUsActivity.this);
                JSONObject jo = ApiClient.parseJson(json);
                // optString returns an empty string for a missing key, so an absent versionCode
                // reaches parseInt below and ends the callback there.
                String versionName = jo.optString("versionName");
                String versionCodeStr = jo.optString("versionCode");
                int versionCode;

                try {
                    // If the installed package cannot be found, the local code falls back to 0,
                    // which makes any positive server code count as newer.
                    versionCode = AboutUsActivity.this.getPackageManager().getPackageInfo(AboutUsActivity.this.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    versionCode = 0;
                }

                int newVersionCode;
                try {
                    newVersionCode = Integer.parseInt(versionCodeStr);
                } catch (NumberFormatException e) {
                    Timber.e(e, "invalid versionCode");
                    // A server code that cannot be parsed returns here after logging, with no
                    // toast and no dialog.
                    return;
                }
                // Example: with installed code 120, a server code of "121" stores the raw response
                // and shows the dialog, while "120" or lower shows the up-to-date toast.
                if(newVersionCode > versionCode) {
                    Timber.i("versionName is %s Code is %s", versionName, versionCodeStr);
                    LocaleHelper.putString(AboutUsActivity.this, "version_info", json);
                    AboutUsActivity.this.showNewVersionDialog();
                } else {
                    ToastUtils.show(AboutUsActivity.this, 2131821030);
                }
            }

            public boolean shouldCache() {
                return false;
            }
        });
    }

    /**
     * Builds "versionName(code)" when bditVersion is true and just versionName otherwise. The long
     * version code is used when PermissionUtils.isAtLeastP is true, and the int code otherwise. If
     * the package lookup fails, the error is logged and an empty string is returned.
     */
    public final String getVersionText(boolean bditVersion) {
        StringBuilder version = new StringBuilder();

        try {
            PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            if(pi != null) {
                if(bditVersion) {
                    version.append(pi.versionName);
                    version.append("(");
                    if(PermissionUtils.isAtLeastP()) {
                        version.append(pi.getLongVersionCode());
                    } else {
                        version.append(pi.versionCode);
                    }

                    version.append(")");
                } else {
                    version.append(pi.versionName);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "get version name exception");
        }

        return version.toString();
    }
}
