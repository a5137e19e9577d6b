package com.zenranor.blehunter.dfu;

import android.os.Bundle;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.ui.BaseActivity;

import app.shared.core.model.DeviceInfo;
import app.shared.core.store.DeviceStore;
import lib.app.core.ble.CommandBuilder;
import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import tracker.core.app.ble.device.codec.DeviceConverter;

/**
 * Updates one tag (the "nut" extra) with its product's downloaded firmware: BLEService restarts
 * the tag in its bootloader, then the DFU library sends the file; the screen shows the progress
 * and the end.
 */
public class DfuActivity extends BaseActivity {

    public Nut nut;
    private String firmwarePath;
    private boolean started;
    private ProgressBar progressBar;
    private TextView statusText;

    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onProgressChanged(String address, int percent, float speed, float avgSpeed, int part, int partsTotal) {
            progressBar.setProgress(percent);
            statusText.setText(getString(R.string.dfu_progress, percent));
        }

        @Override
        public void onDfuCompleted(String address) {
            progressBar.setProgress(100);
            statusText.setText(R.string.dfu_completed);
        }

        @Override
        public void onError(String address, int error, int errorType, String message) {
            statusText.setText(getString(R.string.dfu_failed, message));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu);
        setToolbarTitle(R.string.dfu_title);
        // Opened from the update's notification, the screen has the tag's address instead of the
        // tag, and the update is already running.
        String address = getIntent().getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
        started = address != null;
        nut = checkNotNull(started ? NutTrackerApplication.getInstance().getAppDatabase().nutDao()
                .findById(DeviceConverter.toDeviceId(address)) : getIntent().getParcelableExtra("nut"));
        DeviceInfo product = DeviceStore.getInstance().getDeviceInfo(nut.deviceName);
        firmwarePath = product == null || product.firmware == null ? null : product.firmware.localPath;
        progressBar = findViewById(R.id.dfu_progress);
        statusText = findViewById(R.id.dfu_status);
        DfuServiceListenerHelper.registerProgressListener(this, progressListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        connectService();
    }

    @Override
    public void onStop() {
        disconnectService();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        DfuServiceListenerHelper.unregisterProgressListener(this, progressListener);
        super.onDestroy();
    }

    /** BLEService is there: the tag is asked to restart in its bootloader once its firmware is downloaded. */
    @Override
    protected void refreshStatus() {
        if (!started && firmwarePath != null) {
            statusText.setText(R.string.dfu_preparing);
            sendCommand(CommandBuilder.dfuMode(nut.deviceId));
        }
    }

    /** The tag is in its bootloader: the firmware goes to it. */
    @Override
    public void handleMessage(Message message) {
        Bundle data = message.getData();
        if (message.what == 61 && !started && CommandBuilder.getCommand(data) == CommandBuilder.RESULT_DFU_MODE
                && nut.deviceId.equals(CommandBuilder.getDeviceId(data)) && CommandBuilder.getFlag(data)) {
            started = true;
            new DfuServiceInitiator(nut.getMacAddress())
                    .setDeviceName(nut.name)
                    .setKeepBond(true)
                    .setBinOrHex(DfuBaseService.TYPE_APPLICATION, firmwarePath)
                    .start(this, DfuService.class);
        }
    }
}
