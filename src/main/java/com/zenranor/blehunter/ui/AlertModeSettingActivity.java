/*
 * Edits the alert settings of one device, passed as the "nut" extra, and returns the edited object
 * to the caller on back press. bindNut fills the checkboxes, the interval labels, the time period,
 * the ringtone name and a permission hint from the device, then registers this activity as the
 * listener for them. Changes flow through onCheckedChanged, onClick and the dialog callback
 * onClick(DialogFragment). These update fields on the shared nut and persist them with saveNut;
 * for the alert switch and alert delay they also send a device command through the service bound
 * between onStart and onStop. The ringtone is chosen in a separate activity and comes back through
 * onActivityResult.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenranor.blehunter.db.entity.Nut;

import com.zenranor.blehunter.Analytics;
import lib.app.core.ble.CommandBuilder;
import lib.app.core.ui.widget.dialog.DialogButtonListener;
import lib.app.core.ui.widget.dialog.NumberPickerDialog;
import lib.app.core.ui.widget.dialog.TimePickerDialog;
import app.shared.core.util.StringUtils;
import app.shared.core.util.ToastUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AlertModeSettingActivity extends BaseActivity implements View.OnClickListener, DialogButtonListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Choices offered by both interval pickers, in seconds; the chosen value is parsed back with
     * Integer.parseInt, so every entry must stay numeric.
     */
    public static final String[] intervalOptions = new String[]{"5", "10", "15", "30", "60"};
    /**
     * The single device being edited; every handler changes this same instance, and onBackPressed
     * hands it back to the caller.
     */
    public Nut nut;
    public TextView deviceAlertText;
    public TextView phoneAlertText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(2131492900);
        this.setToolbarTitle(2131821315);
        this.nut = (Nut)this.checkNotNull(this.getIntent().getParcelableExtra("nut"));

        this.bindNut(this.nut);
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

    public final String getSoundName(int idx) {
        String[] nutSounds = this.getResources().getStringArray(2130903282);
        // An index out of range falls back to the first entry: with a 4-entry array, index 7 and
        // index -1 both give entry 0.
        return nutSounds[nutSounds.length <= idx?0:(idx < 0?0:idx)];
    }

    public final void bindNut(Nut nut) {
        if(nut == null) {
            return;
        }

        // The checked state is set before the listener is registered, so the initial bind does not
        // trigger onCheckedChanged or send commands.
        CheckBox alertModeCheckBox = (CheckBox)this.findViewById(2131296447);
        alertModeCheckBox.setChecked(nut.isAlertModeOn());
        alertModeCheckBox.setOnCheckedChangeListener(this);
        this.setAlertViewVisible(nut.isAlertModeOn());

        ((TextView)this.findViewById(2131297122)).setText(String.format("%s:", new Object[]{this.getString(2131821292)}));
        // Shows isDeviceAlertOn; its handler in onCheckedChanged writes twoWayAntiLost and sends
        // setAlertSwitch to the device.
        CheckBox phoneSwitch = (CheckBox)this.findViewById(2131296435);
        phoneSwitch.setChecked(nut.isDeviceAlertOn());
        phoneSwitch.setOnCheckedChangeListener(this);
        this.findViewById(2131296610).setOnClickListener(this);
        String timePeriod = StringUtils.formatTimeRange(nut.deviceAlertPeriodStart, nut.deviceAlertPeriodEnd);
        ((TextView)this.findViewById(2131297166)).setText(timePeriod);

        this.findViewById(2131296609).setOnClickListener(this);
        this.deviceAlertText = ((TextView)this.findViewById(2131297165));
        // A zero delay is shown as 5 seconds and changed only in memory; it reaches storage only
        // if a later saveNut runs.
        if(nut.bleDeviceAlertTime == 0) {
            nut.bleDeviceAlertTime = 5;
        }

        this.deviceAlertText.setText(String.format(Locale.getDefault(), "%ds", new Object[]{Integer.valueOf(nut.bleDeviceAlertTime)}));


        ((TextView)this.findViewById(2131297123)).setText(String.format("%s:", new Object[]{this.getString(2131821307)}));
        // Shows isPhoneAlertOn; its handler writes disconnectRemind and saves locally without
        // sending a command.
        CheckBox deviceAlertSwitch = (CheckBox)this.findViewById(2131296441);
        deviceAlertSwitch.setChecked(nut.isPhoneAlertOn());
        deviceAlertSwitch.setOnCheckedChangeListener(this);
        this.findViewById(2131296632).setOnClickListener(this);
        this.findViewById(2131296633).setOnClickListener(this);
        this.phoneAlertText = (TextView)this.findViewById(2131297294);
        CheckBox phoneAlertSwitch = (CheckBox)this.findViewById(2131296440);
        phoneAlertSwitch.setChecked(nut.isPhoneAlertOptionOn());
        phoneAlertSwitch.setOnCheckedChangeListener(this);

        CheckBox checkBox = (CheckBox)this.findViewById(2131296443);
        // Checked only when reremind is exactly 1.
        checkBox.setChecked(nut.reremind == 1);
        checkBox.setOnCheckedChangeListener(this);

        // Unlike the device delay above, a zero remindTime is replaced by 5 and saved at once.
        if(nut.remindTime != 0) {
            this.phoneAlertText.setText(String.format(Locale.getDefault(), "%ds", new Object[]{Integer.valueOf(nut.remindTime)}));
        } else {
            nut.remindTime = 5;
            this.saveNut(this.nut);
            this.phoneAlertText.setText("5s");
        }

        ((TextView)this.findViewById(2131297296)).setText(this.getSoundName(nut.disconnectRingtone));

        // The part of the hint after "%1" becomes a link to the permission status page.
        String hint = this.getString(2131821219);
        // The hint string must contain "%1" with text after it; otherwise split returns a single
        // element and index 1 throws.
        String linkText = hint.split("%1")[1];
        String text = hint.replace("%1", "");
        // Example: "Alerts need access. %1Check status" gives the link text "Check status" and the
        // display text without the marker, so the span runs from 20 to 32.
        int start = text.indexOf(linkText);
        SpannableString spanString = new SpannableString(text);
        spanString.setSpan(new ForegroundColorSpan(this.getColorCompat(2131099708)), start, linkText.length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new PermissionLinkSpan(), start, linkText.length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView permissionHint = (TextView)this.findViewById(2131297264);
        permissionHint.setText(spanString);
        // The TextView also has its own click listener, which opens the same permission screen;
        // PermissionLinkSpan cancels that pending click when the link itself is tapped.
        permissionHint.setOnClickListener(this);
        permissionHint.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public final void setAlertViewVisible(boolean visible) {
        View wrapper = this.findViewById(2131296778);
        // Sets the alert detail group to GONE, so it takes no layout space while alert mode is
        // off.
        wrapper.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    private void openSettingAlertSound(Nut nut) {
        Intent intent = new Intent(this, SettingAlertSoundActivity.class);
        intent.putExtra("nut", nut);
        // Request code 1000 is matched in onActivityResult to pick up the chosen sound.
        this.launchForResult(intent, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; a cancelled or any other result leaves the ringtone unchanged.
        if(resultCode != -1) {
            return;
        }

        if(requestCode == 1000 && data != null) {
            Nut nut = this.nut;
            if(nut != null) {
                // A missing "selected_sound" extra falls back to index 0.
                int selectedSound = data.getIntExtra("selected_sound", 0);
                // The chosen ringtone is set only on the in-memory nut; it reaches storage or the
                // caller through a later saveNut or through the result set in onBackPressed.
                nut.disconnectRingtone = selectedSound;
                ((TextView)this.findViewById(2131297296)).setText(this.getSoundName(selectedSound));
            }
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Nut nut = this.nut;
        switch(buttonView.getId()) {
            case 2131296435:
                if (nut != null) {
                    nut.twoWayAntiLost = isChecked ? 1 : 0;
                    // The device alarm is enabled only when the box is checked and canDeviceAlert
                    // holds; unchecking always sends false.
                    boolean lostAlert = isChecked && nut.canDeviceAlert();
                    Bundle command = CommandBuilder.setAlertSwitch(this.nut.deviceId, lostAlert);
                    this.sendCommand(command);
                    this.saveNut(this.nut);
                }
                break;
            case 2131296441:
                if (nut != null) {
                    nut.disconnectRemind = isChecked ? 1 : 0;
                    this.saveNut(this.nut);
                }
                break;
            case 2131296443:
                if (nut != null) {
                    nut.reremind = isChecked ? 1 : 0;
                    this.saveNut(this.nut);
                }
                break;
            case 2131296447:
                this.onAlertModeChanged(isChecked);
                break;
            case 2131296440:
                if (nut != null) {
                    nut.disconnectRepeatRemind = isChecked ? 1 : 0;
                    this.saveNut(this.nut);
                }
                break;
        }

    }

    @Override
    public void onBackPressed() {
        Intent intent = this.getIntent();
        intent.putExtra("nut", this.nut);
        // Writes the edited nut back into the launching intent and returns it with RESULT_OK (-1),
        // so the caller receives every change, including the ringtone choice.
        this.setResult(-1, intent);
        super.onBackPressed();
    }

    public void onAlertModeChanged(boolean enable) {
        if(enable && this.nut.sharedUsers != null && !this.nut.sharedUsers.isEmpty()) {
            ;
        }

        Nut nut = this.nut;
        // mode becomes 0 when enabling and 1 when disabling; the visibility is then read back
        // through isAlertModeOn rather than taken from enable.
        nut.mode = enable?0:1;
        this.setAlertViewVisible(this.nut.isAlertModeOn());
        this.saveNut(this.nut);

        // The same rule as in the switch handler applies: the device alarm is turned on only if
        // canDeviceAlert also holds.
        boolean lostAlert = enable && this.nut.canDeviceAlert();
        Bundle command = CommandBuilder.setAlertSwitch(this.nut.deviceId, lostAlert);
        this.sendCommand(command);
        // The analytics event is sent after the setting has been saved and the command sent.
        String state = enable?"value_on":"value_off";
        this.trackAlertModeEvent(this.nut, state);
    }

    public final void trackAlertModeEvent(Nut nut, String state) {
        Map map = new HashMap();
        // A missing device or category is reported as the literal "Null", so every event carries
        // all three keys.
        String id = nut != null?nut.deviceId + "":"Null";
        map.put("key_device_id", id);
        String modelNumber = "Null";
        if(nut != null && nut.category != null) {
            modelNumber = nut.category;
        }

        map.put("key_device_type", modelNumber);
        map.put("key_alert_mode_status", state);
        Analytics.onEvent(this, "event_device_alert_mode", map);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case 2131296609:
            String deviceAlertSeconds = "5";
            // The picker starts at 5 unless a stored value of at least 5 exists; a stored value of
            // 0 or less shows as 5.
            if(this.nut != null && this.nut.bleDeviceAlertTime >= 5) {
                deviceAlertSeconds = this.nut.bleDeviceAlertTime + "";
            }

            NumberPickerDialog numberPickerDialog = NumberPickerDialog.newInstance(this, 2131821283, deviceAlertSeconds, intervalOptions, this);
            numberPickerDialog.show(this.getSupportFragmentManager(), "number_picker_tag_device_alert");
            return;
        case 2131296610:
            Nut nut = this.nut;
            if(nut != null) {
                // If the stored period cannot be converted, an empty two-slot array is passed, so
                // the picker gets a null start and a null end.
                String[] timeArray = StringUtils.toTimeStrings(nut.deviceAlertPeriodStart, nut.deviceAlertPeriodEnd);
                if(timeArray == null) {
                    timeArray = new String[2];
                }

                TimePickerDialog.newInstance(this, this.getString(2131821280), timeArray[0], timeArray[1], this).show(this, "time_picker_tag_set_time");
            }

            return;
        case 2131296632:
            String phoneAlertSeconds = "5";
            if(this.nut != null && this.nut.remindTime >= 5) {
                phoneAlertSeconds = this.nut.remindTime + "";
            }

            numberPickerDialog = NumberPickerDialog.newInstance(this, 2131821283, phoneAlertSeconds, intervalOptions, this);
            numberPickerDialog.show(this.getSupportFragmentManager(), "number_picker_tag_phone_alert");
            return;
        case 2131296633:
            this.openSettingAlertSound(this.nut);
            return;
        case 2131297264:
            Intent intent = new Intent(this,PermissionStatusActivity.class);
            this.openActivity(intent);
            return;
        default:
            return;
        }
    }

    @Override
    public void onClick(DialogFragment dialog, int whichButton) {
        String tag = dialog.getTag();
        // Maps the dialog tag to a local case number: 0 for the time period, 1 for the device
        // delay and 2 for the phone delay; an unknown tag stays -1 and no case runs.
        byte command = -1;
        switch(tag) {
        case "time_picker_tag_set_time":
            command = 0;
            break;
        case "number_picker_tag_device_alert":
            command = 1;
            break;
        case "number_picker_tag_phone_alert":
            command = 2;
            break;
        }

        String newInterval;
        switch(command) {
            case 0:
                TimePickerDialog timePickerDialog = (TimePickerDialog)dialog;
                String startTime = timePickerDialog.getStartTime();
                String endTime = timePickerDialog.getEndTime();
                // parseTimeRange returns the start and the end as the two entries stored on the
                // nut.
                int[] resultArray = StringUtils.parseTimeRange(startTime, endTime);
                Nut nut=this.nut;
                if (nut != null) {
                    nut.deviceAlertPeriodStart = resultArray[0];
                    nut.deviceAlertPeriodEnd = resultArray[1];
                    this.saveNut(this.nut);
                }

                // Notify listeners that the alert period changed
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.wellelio.action.alert.period.change"));

                // The label is written as "start--end" straight from the picker strings, not
                // formatted through StringUtils.formatTimeRange as in bindNut.
                TextView timeText = (TextView)this.findViewById(2131297166);
                timeText.setText(startTime + "--" + endTime);
                return;
            case 1:
                newInterval = ((NumberPickerDialog)dialog).getValue();
                if(this.deviceAlertText != null) {
                    this.deviceAlertText.setText(String.format("%ss", new Object[]{newInterval}));
                }

                if(this.nut != null) {
                    int deviceAlertInterval = Integer.parseInt(newInterval);
                    this.nut.bleDeviceAlertTime = deviceAlertInterval;
                    // The new delay is sent to the device with setAlertDelay and saved locally; if
                    // the device is not connected, the failure toast is shown but the local value
                    // is kept.
                    Bundle commandx = CommandBuilder.setAlertDelay(this.nut.deviceId, deviceAlertInterval);
                    this.sendCommand(commandx);
                    this.saveNut(this.nut);
                    if(!this.nut.isConnected()) {
                        ToastUtils.show(this, 2131821379);
                    }
                }
                return;
            case 2:
                newInterval = ((NumberPickerDialog)dialog).getValue();
                if(this.phoneAlertText != null) {
                    this.phoneAlertText.setText(String.format("%ss", new Object[]{newInterval}));
                }

                if(this.nut != null) {
                    // The phone delay is stored only locally, and no device command is sent for
                    // it.
                    int phoneAlertInterval = Integer.parseInt(newInterval);
                    this.nut.remindTime = phoneAlertInterval;
                    this.saveNut(this.nut);
                }
            default:
        }
    }

    public class PermissionLinkSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            // Cancels the TextView's pending click, so its own listener, which opens the same
            // screen, does not start a second copy.
            widget.cancelPendingInputEvents();
            Intent intent = new Intent(AlertModeSettingActivity.this, PermissionStatusActivity.class);

            AlertModeSettingActivity.this.openActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Removes the default link underline; the link color comes from the
            // ForegroundColorSpan set in bindNut.
            ds.setUnderlineText(false);
        }
    }
}
