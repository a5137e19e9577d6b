/*
 * Shows test controls for one device, passed in the "nut" extra. Each button except one sends a
 * numbered control command for that device's id through the service connection opened in onStart
 * and closed in onStop. The remaining button calls BLEHackingMethod.releaseAllScanClient. Results
 * come back as messages to handleMessage, which reports the outcome of command 16 with a success
 * or failure toast.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.zenranor.blehunter.db.entity.Nut;

import cn.bingerz.flipble.utils.BLEHackingMethod;

import lib.app.core.ble.CommandBuilder;
import app.shared.core.util.ToastUtils;
import timber.log.Timber;

public class AdvancedSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set once in onCreate from the intent; checkNotNull makes a missing extra fail at creation,
     * yet sendControlCommand still checks for null.
     */
    public Nut nut;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(2131492899);
        this.setToolbarTitle(2131820590);
        Intent intent = (checkNotNull(this.getIntent()));
        this.nut = this.checkNotNull(intent.getParcelableExtra("nut"));
        this.bindClickListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        connectService();
    }

    @Override
    public void onStop() {
        this.disconnectService();
        super.onStop();
    }

    @Override
    public void handleMessage(Message message) {
        // Messages that arrive while the activity is finishing are dropped, so no toast is shown
        // for a closing screen.
        if (this.isFinishing()) {
            return;
        }

        Bundle data = message.getData();
        int what = message.what;
        // Only messages whose what is 61 are handled; all others are ignored.
        if(what == 61) {
            this.onDeviceControlResult(data);
        }

    }

    public final void onDeviceControlResult(Bundle data) {
        if(data == null) {
            Timber.e("device control callback fail, command is null.");
        } else {
            int commandId = CommandBuilder.getCommand(data);
            // Only command id 16 is reported. Its flag picks one of two strings, and the failure
            // string is the same one sendControlCommand shows when there is no device.
            if(commandId == 16) {
                boolean success = CommandBuilder.getFlag(data);
                String resultMsg = this.getString(success?2131821381:2131821379);
                ToastUtils.show(this, resultMsg);
            }
        }
    }

    public final void bindClickListeners() {
        this.findViewById(2131297329).setOnClickListener(this);
        this.findViewById(2131297185).setOnClickListener(this);
        this.findViewById(2131297186).setOnClickListener(this);
        this.findViewById(2131297327).setOnClickListener(this);
        this.findViewById(2131297328).setOnClickListener(this);
        this.findViewById(2131297325).setOnClickListener(this);
        this.findViewById(2131297326).setOnClickListener(this);
    }

    public final void sendControlCommand(int type) {
        if(this.nut != null) {
            Bundle command = CommandBuilder.controlCommand(this.nut.deviceId, type);
            this.sendCommand(command);
        } else {
            ToastUtils.show(this, 2131821379);
        }

    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
        case 2131297185:
            // The buttons map to control types 17 to 22, and sendControlCommand pairs each type
            // with the device id.
            this.sendControlCommand(17);
            break;
        case 2131297186:
            this.sendControlCommand(18);
            break;
        case 2131297325:
            this.sendControlCommand(21);
            break;
        case 2131297326:
            this.sendControlCommand(22);
            break;
        case 2131297327:
            this.sendControlCommand(19);
            break;
        case 2131297328:
            this.sendControlCommand(20);
            break;
        case 2131297329:
            BLEHackingMethod.releaseAllScanClient();
            break;
        default:
            return;
        }

    }
}
