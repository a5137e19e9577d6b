/*
 * Edits a Nut's alert settings: the "nut" extra is read in onCreate, and the alert switch and
 * delay picker change its fields. Each change is pushed to the device with a CommandBuilder
 * command and persisted with saveNut. Back returns the possibly edited nut to the caller in the
 * result intent. The service is connected from onStart to onStop so that commands can be sent
 * while the screen is visible.
 */
package com.zenranor.blehunter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.Nut;

import androidx.fragment.app.DialogFragment;
import com.zenranor.blehunter.Analytics;
import lib.app.core.ble.CommandBuilder;
import com.zenranor.blehunter.ui.BaseActivity;
import lib.app.core.ui.widget.dialog.NumberPickerDialog;
import lib.app.core.ui.widget.dialog.DialogButtonListener;

public class BluetoothDeviceAlertActivity extends BaseActivity
        implements View.OnClickListener, DialogButtonListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Delay choices in seconds, shown by the picker; each parses as an integer in the dialog
     * callback.
     */
    public static final String[] delayOptions = {"5", "15", "30", "60"};

    public Nut nut;
    public TextView delayText;

    @Override
    public void onClick(DialogFragment dialog, int value) {
        String tag = dialog.getTag();
        switch (tag) {

            // Matches the tag that the delay picker is shown with in onClick(View).
            case "picker_number":
                NumberPickerDialog numberPicker = (NumberPickerDialog) dialog;
                String delay = numberPicker.getValue();
                if (delayText != null) {
                    delayText.setText(delay + "s");
                }

                if (nut != null) {
                    // The picked string, e.g. "30", becomes 30 seconds, is sent as the alert
                    // delay, and is saved.
                    nut.bleDeviceAlertTime = Integer.valueOf(delay);
                    sendCommand(CommandBuilder.setAlertDelay(nut.deviceId, nut.bleDeviceAlertTime));
                    saveNut(nut);
                }
                break;
        }
    }

    public final void populateViews(Nut nut) {
        // onCreate passes the nut field itself, so this guard also covers the this.nut reads
        // below.
        if (nut == null) {
            return;
        }

        //switch option
        CheckBox alertSwitchButton = (CheckBox) findViewById(R.id.alertSwitchButton);
        // The checked state is set before the listener is attached, so the initial state does not
        // send a command or save.
        alertSwitchButton.setChecked(this.nut.twoWayAntiLost == 1);
        alertSwitchButton.setOnCheckedChangeListener(this);

        //alertTypeText
        String alertTypeText = getString(R.string.alert_type_description, this.nut.name);
        TextView alertTypeTextView = (TextView) findViewById(R.id.alertTypeText);
        alertTypeTextView.setText(alertTypeText);

        //alertDescriptionText
        String desc = getString(R.string.alert_desc, this.nut.name);
        TextView descTextView = (TextView) findViewById(R.id.alertDescriptionText);
        descTextView.setText(desc);

        //delay settings
        findViewById(R.id.delaySettingsLayout).setOnClickListener(this);
        this.delayText = (TextView) findViewById(R.id.delayText);
        // A stored 0 is replaced with 15 seconds on the nut itself, so the default is also
        // returned to the caller on Back.
        if (this.nut.bleDeviceAlertTime == 0) {
            this.nut.bleDeviceAlertTime = 15;
        }
        this.delayText.setText(this.nut.bleDeviceAlertTime + "s");
    }

    @Override
    public void onBackPressed() {
        // Reuses the launching intent to carry the nut back; the result is always RESULT_OK, even
        // without changes.
        Intent intent = getIntent();
        intent.putExtra("nut", nut);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {

            case R.id.alertSwitchButton:
                if (nut == null) {
                    return;
                }

                // The stored flag follows the user's choice even when the device is told not to
                // alert.
                nut.twoWayAntiLost = isChecked ? 1 : 0;

                // The device switch is turned on only if the nut can alert: for example, checked
                // with canDeviceAlert() false stores 1 but sends false.
                boolean broadcast = isChecked && nut.canDeviceAlert();
                sendCommand(CommandBuilder.setAlertSwitch(nut.deviceId, broadcast));
                saveNut(nut);

                Analytics.onEvent(this, isChecked ? "item_settings_nut_alert_on" : "item_settings_nut_alert_off");
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.delaySettingsLayout:
                // The picker starts at the nut's current delay, or at "5" when there is no nut.
                NumberPickerDialog delayPicker = NumberPickerDialog.newInstance(this,
                        R.string.delay_time_dialog_desc,
                        nut == null ? "5" : ("" + nut.bleDeviceAlertTime),
                        delayOptions,
                        this);
                delayPicker.show(getSupportFragmentManager(), "picker_number");
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupWindow();

        setContentView(R.layout.activity_bluetoothdevice_alert);

        setToolbarTitle(R.string.alert_content);

        nut = getIntent().getParcelableExtra("nut");

        populateViews(nut);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with disconnectService() in onStop, so receivers run only while the screen is
        // visible.
        connectService();
    }

    @Override
    public void onStop() {
        disconnectService();
        super.onStop();
    }
}
