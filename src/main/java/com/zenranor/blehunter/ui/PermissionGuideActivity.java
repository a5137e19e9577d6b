/*
 * Walks the user through two setup steps, first granting the app's permissions and then turning on
 * the required switches, and finishes as soon as both checks pass. updatePermissionFlags caches
 * the two PermissionUtils checks, and updateStepView turns them into the current step and its
 * screen. The action button and the settings and permission callbacks run that pair again after
 * each trip out to the system.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenranor.blehunter.R;

import app.shared.core.util.PermissionUtils;

//权限指导界面
public class PermissionGuideActivity extends BaseActivity {
    public boolean permissionGranted = false;
    public boolean settingsGranted = false;
    /**
     * Set to 1 for the permission step and 2 for the switch step; it stays 0 when both checks
     * already pass in onCreate, since the activity then finishes.
     */
    public int step;

    @Override
    public int getNavigationIcon() {
        return R.drawable.status_icon_logo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_guide);
        updatePermissionFlags();
        bindActionButton();
        updateStepView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the return from the settings screen opened in step 1 counts here; step is moved to
        // 2, but updateStepView puts it back to 1 if permissions are still missing.
        if (requestCode == 100 && step == 1) {
            step = 2;
            updatePermissionFlags();
            updateStepView();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any answer to the request made in step 2 ends the guide, whether or not it was granted.
        if (requestCode == 101) {
            finishGuide();
        }
    }

    public final void finishGuide() {
        finish();
    }

    public final void bindActionButton() {
        findViewById(R.id.actionBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (step == 1) {
                    if (PermissionUtils.hasPermissions(PermissionGuideActivity.this)) {
                        step = 2;
                        updatePermissionFlags();
                        updateStepView();
                    } else {
                        PermissionUtils.openSettingsForResult(PermissionGuideActivity.this, 100);
                    }
                } else if (step == 2) {
                    // In step 2, location and Bluetooth must both be on to finish; if Bluetooth is
                    // off, the user is sent to settings.
                    if (PermissionUtils.isLocationEnabled(PermissionGuideActivity.this)) {
                        if (isBluetoothEnabled()) {
                            finishGuide();
                        } else {
                            PermissionUtils.openSettings(PermissionGuideActivity.this);
                        }
                    } else {
                        // With location off, the runtime request with code 101 is tried when
                        // shouldRequestPermission allows it, and settings are opened otherwise.
                        if(PermissionUtils.shouldRequestPermission(PermissionGuideActivity.this)) {
                            PermissionUtils.requestPermission(PermissionGuideActivity.this, 101);
                        }else {
                            PermissionUtils.openSettings(PermissionGuideActivity.this);
                        }
                    }
                }
            }
        });
    }

    public final void updatePermissionFlags() {
        permissionGranted = PermissionUtils.hasPermissions(this);
        settingsGranted = PermissionUtils.isSettingsGranted(this);
    }

    public final void updateStepView() {
        ImageView image = findViewById(R.id.stepImage);
        TextView content = findViewById(R.id.stepContent);

        // Permission comes first: the switch step is shown only once permissions are granted, and
        // the switch button is visible only on that step.
        if (!permissionGranted) {
            setToolbarTitle(R.string.enable_permission_title);
            image.setImageResource(R.drawable.step_permission);
            findViewById(R.id.switchBtn).setVisibility(View.GONE);
            content.setText(R.string.permission_guide_dialog_step1_desc);
            step = 1;
        } else if (!settingsGranted) {
            setToolbarTitle(R.string.enable_switch_title);
            image.setImageResource(R.drawable.step_switch);
            findViewById(R.id.switchBtn).setVisibility(View.VISIBLE);
            content.setText(R.string.permission_guide_dialog_step2_desc);
            step = 2;
        } else {
            finishGuide();
        }
    }
}
