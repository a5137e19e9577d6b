/*
 * Offers four add actions: invite a friend, bind a nut device, scan a QR code, and open a help
 * page. Adding a friend, binding a device and scanning each open their screen, log an analytics
 * event and finish this chooser; the help page leaves it open. Scanning first passes a permission
 * check with request code 101. If permission is already held it starts at once; otherwise
 * onRequestPermissionsResult starts it once every permission is granted.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenranor.blehunter.Analytics;
import core.shared.app.AppConstants;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.qrcode.CaptureActivity;
import app.shared.core.util.PermissionUtils;

public class AddActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);
        setToolbarTitle(R.string.action_add_new_friend);
        setupViews();
    }

    private void setupViews() {
        findViewById(R.id.tv_add_friend).setOnClickListener(this);
        findViewById(R.id.tv_add_nut).setOnClickListener(this);
        findViewById(R.id.tv_scan).setOnClickListener(this);
        findViewById(R.id.btn_open_permission).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_add_friend:
                Intent intent = new Intent(this, AddFriendActivity.class);
                startActivity(intent);
                Analytics.onEvent(this, "popup_window_add_friend");
                finish();
                return;
            case R.id.tv_add_nut:
                Intent intent2 = new Intent(this, ScanDeviceActivity.class);
                startActivity(intent2);
                Analytics.onEvent(this, "popup_window_bind_hardware");
                finish();
                return;
            case R.id.btn_open_permission:
                Intent intent3 = new Intent(this, JumpWebViewActivity.class);
                intent3.putExtra("URL", AppConstants.HELP_URL);
                startActivity(intent3);
                return;
            case R.id.tv_scan:
                // 101 is the request code of the scan permission check
                if (checkPermission(101)) {
                    startScanActivity();
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The code must match the 101 used in onClick. A partial grant starts nothing.
        if (requestCode == 101 && PermissionUtils.isAllGranted(grantResults)) {
            startScanActivity();
        }
    }

    /**
     * Both scan paths use this, so the analytics event and finish happen once in either case.
     */
    private void startScanActivity() {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivity(intent);
        Analytics.onEvent(this, "popup_window_scan");
        finish();
    }
}
