/*
 * Shows a checklist of notification, background-run, location and battery-optimization rows, each
 * with a right or wrong icon, and lets the user tap unsatisfied rows to go and change them.
 * initPermissionViews builds the rows once in onCreate and attaches click listeners.
 * refreshPermissionViews re-reads the live state on every resume, after activity results 100 and
 * 102, and after a full grant under 101. The request codes pair up across methods: 100 is the
 * background-run settings page, 101 the location dialog and 102 the Bluetooth prompt.
 */
package com.zenranor.blehunter.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenranor.blehunter.R;

import app.shared.core.util.PermissionUtils;

public class PermissionStatusActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Opens the settings page only while background running is off, under request code 100, and
     * onActivityResult redraws the rows whatever the outcome. When it is already allowed the tap
     * does nothing; that row normally has no listener then anyway, because initPermissionViews
     * attaches one only if the permission was missing at creation.
     */
    public final void requestBackgroundPermission() {
        if (!PermissionUtils.isBackgroundRunAllowed()) {
            PermissionUtils.openSettingsForResult(this, 100);
        }
    }

    /**
     * Location permission is checked before Bluetooth. With the permission held, Bluetooth is
     * requested under code 102 if it is off, else the rows are redrawn. Without it, the system
     * dialog (code 101) is used only when a rationale is due; otherwise the user is sent to the
     * settings guide.
     */
    public final void requestLocationPermission() {
        if (PermissionUtils.hasLocationPermission(this)) {
            if (isBluetoothEnabled()) {
                refreshPermissionViews();
            } else {
                // Request code 102 returns through onActivityResult, which only redraws, so the
                // rows show the Bluetooth outcome however the user answered.
                requestEnableBluetooth(102);
            }
        } else {
            if (PermissionUtils.shouldRequestPermission(this)) {
                PermissionUtils.requestLocationPermission(this, 101);
            } else {
                showPermissionDeniedDialog();
            }
        }
    }

    /**
     * resultCode and data are ignored, because both handled codes just re-read the live state. A
     * cancelled settings page or a declined Bluetooth prompt still leaves the rows accurate.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 102: {
                refreshPermissionViews();
                break;
            }
            case 100: {
                refreshPermissionViews();
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A view reaches this method only if an init or refresh step attached this listener, so
        // rows satisfied at creation never get here. The notification row and the app details row
        // both open the app details page.
        switch (v.getId()) {
            case R.id.layout_notification: {
                PermissionUtils.openAppDetails(this);
                break;
            }
            case R.id.layout_app_details: {
                PermissionUtils.openAppDetails(this);
                break;
            }
            case R.id.layout_background_help: {
                // Both help rows open PermissionHelpActivity through openHelpPage. They choose
                // between two JSON help documents by isChinese, so only those two variants are
                // served.
                openHelpPage(getString(R.string.common_how_to_develop_analyze),
                        PermissionUtils.isChinese(this) ?
                                "https://apps.vendor.example/help-center/permission/app-background-run-android-cn.json" :
                                "https://apps.vendor.example/help-center/permission/app-background-run-android-en.json");
                break;
            }
            case R.id.layout_background_run: {
                requestBackgroundPermission();
                break;
            }
            case R.id.layout_battery: {
                PermissionUtils.requestIgnoreBatteryOptimizations(this);
                break;
            }
            case R.id.layout_location: {
                requestLocationPermission();
                break;
            }
            case R.id.layout_notification_help: {
                openHelpPage(getString(R.string.permissions_fix_the_notification_title),
                        PermissionUtils.isChinese(this) ?
                                "https://apps.vendor.example/help-center/permission/app-notification-android-cn.json" :
                                "https://apps.vendor.example/help-center/permission/app-notification-android-en.json");
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initPermissionViews, which looks up every row with
        // findViewById.
        setContentView(R.layout.activity_permission_status);
        setToolbarTitle(R.string.about_permission_title);
        initPermissionViews();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location dialog (code 101) is handled here. A full grant redraws the rows; any
        // refusal falls back to the denied dialog, the same path requestLocationPermission takes
        // when no rationale is due.
        if (requestCode == 101) {
            if (PermissionUtils.isAllGranted(grantResults)) {
                refreshPermissionViews();
            } else {
                showPermissionDeniedDialog();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawing on every resume also picks up changes made on pages whose results this class
        // does not handle, such as the app details page or the battery optimization prompt.
        refreshPermissionViews();
    }

    public final void openHelpPage(String title, String url) {
        // The title and URL travel as the extras title_name and permission_url.
        Intent intent = new Intent(PermissionStatusActivity.this, PermissionHelpActivity.class);
        intent.putExtra("title_name", title);
        intent.putExtra("permission_url", url);
        openActivity(intent);
    }

    /**
     * Called once, from onCreate. Click listeners go only on rows unsatisfied at that moment.
     * refreshPermissionViews later also sets the notification row listener once notifications
     * are off; any other row satisfied at creation stays without a listener for the life of the
     * activity.
     */
    public final void initPermissionViews() {
        String permissionDesc = getString(R.string.permissions_to_do_the_following_to_leave);
        String notification_desc = getString(R.string.permissions_receive_notifications_notifications);
        String bluetooth_desc = getString(R.string.permissions_open_bluetooth_work);
        String application_detail = getString(R.string.permissions_get_into_application_details);

        TextView desc = (TextView) findViewById(R.id.tv_permission_desc);
        String data;
        // The simplified guide drops the notification line. Without it the text is the header
        // followed by three dashed lines (notifications, Bluetooth, app details); with it there
        // are just two.
        if (PermissionUtils.isSimplifiedGuide()) {
            data = String.format("%s\n - %s\n - %s", permissionDesc, bluetooth_desc, application_detail);
        } else {
            data = String.format("%s\n - %s\n - %s\n - %s", permissionDesc, notification_desc, bluetooth_desc, application_detail);
        }
        desc.setText(data);

        // Notification permission
        if (PermissionUtils.isNotificationEnabled(this)) {
            findViewById(R.id.tv_notification_action).setVisibility(View.GONE);
            findViewById(R.id.tv_notification_tip).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.iv_notification_status)).setImageResource(R.drawable.ic_right);
        } else {
            findViewById(R.id.layout_notification).setOnClickListener(this);
            findViewById(R.id.tv_notification_action).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_notification_tip).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.iv_notification_status)).setImageResource(R.drawable.ic_wrong);
        }

        // Background running permission
        if (PermissionUtils.isBackgroundRunAllowed()) {
            findViewById(R.id.tv_background_run_action).setVisibility(View.GONE);
            findViewById(R.id.tv_background_run_tip).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.iv_background_run_status)).setImageResource(R.drawable.ic_right);
        } else {
            findViewById(R.id.layout_background_run).setOnClickListener(this);
            findViewById(R.id.tv_background_run_action).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_background_run_tip).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.iv_background_run_status)).setImageResource(R.drawable.ic_wrong);
        }

        // Location permission
        if (PermissionUtils.isLocationEnabled(this)) {
            findViewById(R.id.tv_location_action).setVisibility(View.GONE);
            findViewById(R.id.tv_location_tip).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.iv_location_status)).setImageResource(R.drawable.ic_right);
        } else {
            findViewById(R.id.layout_location).setOnClickListener(this);
            findViewById(R.id.tv_location_action).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_location_tip).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.iv_location_status)).setImageResource(R.drawable.ic_wrong);
        }

        // The battery row exists only where battery optimization is supported. Otherwise it is
        // hidden here, and because refreshPermissionViews skips it, it stays hidden.
        if (PermissionUtils.supportsBatteryOptimization()) {
            findViewById(R.id.layout_battery).setVisibility(View.VISIBLE);

            // Check Battery Optimization.
            if (isIgnoringBatteryOptimization()) {
                findViewById(R.id.tv_battery_action).setVisibility(View.GONE);
                findViewById(R.id.tv_battery_tip).setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.iv_battery_status)).setImageResource(R.drawable.ic_right);
            } else {
                findViewById(R.id.layout_battery).setOnClickListener(this);
                findViewById(R.id.tv_battery_action).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_battery_tip).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.iv_battery_status)).setImageResource(R.drawable.ic_wrong);
            }
        } else {
            findViewById(R.id.layout_battery).setVisibility(View.GONE);
        }

        // The notification help and app details rows are clickable in every state, unlike the
        // status rows above.
        findViewById(R.id.layout_notification_help).setOnClickListener(this);
        findViewById(R.id.layout_app_details).setOnClickListener(this);

        // Under the simplified guide the background help row is hidden. Otherwise it gets a
        // listener and the ic_wrong icon, which refreshPermissionViews never changes.
        if (PermissionUtils.isSimplifiedGuide()) {
            findViewById(R.id.layout_background_help).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layout_background_help).setOnClickListener(this);
            ((ImageView) findViewById(R.id.iv_background_help_status)).setImageResource(R.drawable.ic_wrong);
        }
    }

    public final boolean isIgnoringBatteryOptimization() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not ignoring, so the battery row then shows ic_wrong.
        if (powerManager != null && powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            return true;
        }

        return false;
    }

    /**
     * Updates visibility and icons, and sets the notification row listener while notifications are
     * off. Other listeners set by initPermissionViews stay as they were.
     */
    public final void refreshPermissionViews() {
        // Each flag is read once and drives its row's action text, tip and icon together, so the
        // three never disagree.
        boolean is_open_notification = PermissionUtils.isNotificationEnabled(this);
        if (!is_open_notification) {
            findViewById(R.id.layout_notification).setOnClickListener(this);
        }
        findViewById(R.id.tv_notification_action).setVisibility(is_open_notification ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_notification_tip).setVisibility(is_open_notification ? View.GONE : View.VISIBLE);
        ((ImageView) findViewById(R.id.iv_notification_status)).setImageResource(is_open_notification ? R.drawable.ic_right : R.drawable.ic_wrong);

        boolean is_open_background = PermissionUtils.isBackgroundRunAllowed();
        findViewById(R.id.tv_background_run_action).setVisibility(is_open_background ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_background_run_tip).setVisibility(is_open_background ? View.GONE : View.VISIBLE);
        ((ImageView) findViewById(R.id.iv_background_run_status)).setImageResource(is_open_background ? R.drawable.ic_right : R.drawable.ic_wrong);

        // The location row reflects isLocationEnabled, not the hasLocationPermission and Bluetooth
        // checks made by requestLocationPermission. The row's state and what a tap does can
        // therefore depend on different conditions.
        boolean is_open_location = PermissionUtils.isLocationEnabled(this);
        findViewById(R.id.tv_location_action).setVisibility(is_open_location ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_location_tip).setVisibility(is_open_location ? View.GONE : View.VISIBLE);
        ((ImageView) findViewById(R.id.iv_location_status)).setImageResource(is_open_location ? R.drawable.ic_right : R.drawable.ic_wrong);

        // The battery row is updated only where it is supported, matching initPermissionViews,
        // which hid it otherwise.
        if (PermissionUtils.supportsBatteryOptimization()) {
            boolean is_ignore_battery = isIgnoringBatteryOptimization();
            findViewById(R.id.tv_battery_action).setVisibility(is_ignore_battery ? View.GONE : View.VISIBLE);
            findViewById(R.id.tv_battery_tip).setVisibility(is_ignore_battery ? View.GONE : View.VISIBLE);
            ((ImageView) findViewById(R.id.iv_battery_status)).setImageResource(is_ignore_battery ? R.drawable.ic_right : R.drawable.ic_wrong);
        }
    }
}
