/*
 * Helps recover from a failed scan. A device-check row, shown while isSystemPairedNut is true,
 * opens settings, and a reboot button stops NutTrackerService and turns Bluetooth off. A receiver
 * registered in onCreate and unregistered in onDestroy waits for Bluetooth to reach STATE_OFF. It
 * then opens the background-run settings (code 100), or, if background running is already allowed,
 * restarts MainActivity with the service restart flag. The settings result also leads to that
 * restart.
 */
package com.zenranor.blehunter.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.service.NutTrackerService;

import app.shared.core.util.PermissionUtils;

public class RepairActivity extends BaseActivity {
    /**
     * Only the final STATE_OFF state triggers; intermediate states and a missing extra, read as
     * -1, are ignored. Any switch-off while the receiver is registered counts, not just one caused
     * by the reboot button.
     */
    public final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (newState == BluetoothAdapter.STATE_OFF) {
                    requestBackgroundRun();
                }
            }
        }
    };

    public final void requestBackgroundRun() {
        if (!PermissionUtils.isBackgroundRunAllowed()) {
            PermissionUtils.openSettingsForResult(this, 100);
        } else {
            restartMainActivity();
        }
    }

    public final void initViews() {
        boolean show = PermissionUtils.isSystemPairedNut();
        // Rechecked in onResume as well, so the row follows changes made on the settings page this
        // row opens.
        setRepairViewsVisible(show);
        ((TextView) findViewById(R.id.btn_device_check))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionUtils.openSettings(RepairActivity.this);
                    }
                });
        ((TextView) findViewById(R.id.btn_reboot_grant))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The service is stopped before Bluetooth is disabled. The restart then
                        // follows from the STATE_OFF broadcast, not from this click.
                        stopTrackerService();
                        disableBluetooth();
                    }
                });
    }

    public final void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, filter);
    }

    public final void restartMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.wellelio.action.resume.main");
        // MainActivity receives this action and the restart_service extra; this class only sets
        // them.
        intent.putExtra("restart_service", true);
        openActivity(intent);
    }

    public final void setRepairViewsVisible(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        findViewById(R.id.icon_notification).setVisibility(visibility);
        findViewById(R.id.tv_device_check_tip).setVisibility(visibility);
        findViewById(R.id.btn_device_check).setVisibility(visibility);
        findViewById(R.id.divider).setVisibility(visibility);
    }

    public final void stopTrackerService() {
        // Any exception from stopService is printed and swallowed, so the click still goes on to
        // disable Bluetooth.
        try {
            Intent serviceIntent = new Intent(this, NutTrackerService.class);
            stopService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Reached after the background-run settings page; the restart happens whatever the
            // result code.
            case 100: {
                restartMainActivity();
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
        // Registered here and unregistered in onDestroy, so the receiver is live for the
        // activity's whole life.
        registerBluetoothReceiver();
        setContentView(R.layout.activity_repair);
        setToolbarTitle(R.string.common_scan_fail_repair_title);
        initViews();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(bluetoothStateReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean show = PermissionUtils.isSystemPairedNut();
        setRepairViewsVisible(show);
    }

    public final void disableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, or with Bluetooth already off, nothing happens. No STATE_OFF broadcast
        // follows, so the reboot button does not reach the restart.
        if (adapter != null && adapter.isEnabled()) {
            adapter.disable();
        }
    }
}
