/*
 * Edits a tracker's silence schedule. onCreate reads the Locator from the intent and makes sure
 * silenceTime exists, then builds one row per Silence2 inside a LinearLayout container. The switch
 * toggles silentMode and saves the locator locally through LocatorDao. Adding or editing a period
 * opens SilenceAddOrEdit2Activity with request code 1 or 2, and onActivityResult updates both the
 * list and the child view at the same index. Each change sets the shared changed flag, and onPause
 * uploads the whole silenceTime while that flag is set, saving the server's returned locator
 * locally.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.LocatorParser;
import app.shared.core.util.StringUtils;
import app.shared.core.util.ToastUtils;
import com.zenranor.blehunter.entity.Silence2;
import com.zenranor.blehunter.entity.SilenceTime2;
import com.zenranor.blehunter.entity.Tracker;
import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.provider.LocatorDao;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.ModifyLocatorRequestBody;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;

import java.util.ArrayList;

import org.json.JSONObject;

public class NutGPSSilenceActivity extends BaseActivity implements View.OnClickListener {

    private Locator locator;

    private CheckBox silenceSwitch;
    private LinearLayout silenceContainer;

    /**
     * Set by the switch listener and by successful add or edit results; onPause uploads only while
     * it is true.
     */
    private boolean changed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_silence);
        setToolbarTitle(R.string.more_list_silence_time);

        locator = getIntent().getParcelableExtra("locator");
        // Without a locator or device the screen is left with no rows and no listeners attached.
        if (locator == null || locator.device == null) {
            return;
        }
        // An empty SilenceTime2 lets initViews and onActivityResult dereference silenceTime
        // without their own null checks.
        if (locator.device.silenceTime == null) {
            locator.device.silenceTime = new SilenceTime2();
        }

        initViews();
    }

    private void initViews() {
        final CheckBox silenceSwitch = this.silenceSwitch = (CheckBox) findViewById(R.id.cb_silence_switch);


        findViewById(R.id.tv_add_silence_time).setOnClickListener(this);
        silenceContainer = (LinearLayout) findViewById(R.id.ll_silence_time_container);

        final Tracker tracker = locator.device;
        if (null != tracker && null != tracker.silenceTime) {
            // silentMode uses 0x01 for on and 0x00 for off; the checked state is set before the
            // listener is attached, so this initial setChecked neither marks a change nor saves.
            silenceSwitch.setChecked(tracker.silenceTime.silentMode == 0x01);
            silenceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    changed = true;
                    tracker.silenceTime.silentMode = isChecked ? 0x01 : 0x00;
                    // The toggle is saved locally at once; the server only hears about it from
                    // uploadLocator in onPause.
                    LocatorDao.getInstance().save(locator);
                }
            });
        }

        loadSilenceTimes(locator);
    }

    private void loadSilenceTimes(final Locator locator) {
        if (null == locator || null == locator.device
                || this.locator.device.silenceTime == null
                || this.locator.device.silenceTime.silences == null
                || this.locator.device.silenceTime.silences.isEmpty()) {
            return;
        }

        // Rows are added in list order, so child i of silenceContainer shows silences.get(i); the
        // edit branch of onActivityResult relies on this to find the row to rebind or remove.
        int size = this.locator.device.silenceTime.silences.size();
        for (int i = 0; i < size; i++) {
            addSilenceView(this.locator.device.silenceTime.silences.get(i));
        }
    }

    private void addSilenceView(final Silence2 silence) {
        // Inflated without a parent, so the layout params are supplied when the view is added to
        // the container below.
        View silenceView = getLayoutInflater().inflate(R.layout.item_list_silence_time, null);
        bindSilenceView(silence, silenceView);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = getResources().getDimensionPixelSize(R.dimen.edge_margin_medium);
        silenceContainer.addView(silenceView, lp);
    }

    private void bindSilenceView(final Silence2 silence, final View silenceView) {
        final TextView tvName = (TextView) silenceView.findViewById(R.id.tv_name);
        final TextView tvTime = (TextView) silenceView.findViewById(R.id.tv_time);
        final TextView tvRepeat = (TextView) silenceView.findViewById(R.id.tv_repeat);

        if (TextUtils.isEmpty(silence.name)) {
            silence.name = getString(R.string.more_list_silence_time);
        }

        tvName.setText(silence.name);
        // Only hours are shown, e.g. startHour 22 and endHour 7 give "22:00--7:00".
        tvTime.setText(String.format("%s:00--%s:00", silence.startHour, silence.endHour));
        // repeatDays 0 shows nothing, 127 (all seven low bits set) shows the every-day string, and
        // any other value is formatted by StringUtils from the short day names.
        String repeatText = silence.repeatDays == 0 ? "" : silence.repeatDays == 127 ? getString(R.string.settings_every_day) : StringUtils.formatRepeatDays(this.getResources().getStringArray(R.array.repeat_time_simple), silence.repeatDays);
        tvRepeat.setText(repeatText);

        silenceView.setOnClickListener(null);
        // Rebinding after an edit replaces the listener, so the click then sends the new Silence2
        // object rather than the replaced one.
        silenceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NutGPSSilenceActivity.this, SilenceAddOrEdit2Activity.class);
                intent.putExtra("silence", silence);
                // The index is looked up at click time rather than captured, so it follows the
                // removal of earlier rows.
                intent.putExtra("index", locator.device.silenceTime.silences.indexOf(silence));
                intent.putExtra("edit", true);
                // Request code 2 marks an edit; the result is handled in the second case of
                // onActivityResult.
                startActivityForResult(intent, 2);
            }
        });
    }

    @Override
    protected void onPause() {
        if (changed) {
            uploadLocator();
        }
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_add_silence_time) {
            Intent intent = new Intent(this, SilenceAddOrEdit2Activity.class);
            // Request code 1 marks a new period; the result is appended in the first case of
            // onActivityResult.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: {
                if (resultCode == RESULT_OK) {
                    changed = true;
                    // The first period ever added creates the list.
                    if (locator.device.silenceTime.silences == null) {
                        locator.device.silenceTime.silences = new ArrayList<>();
                    }
                    Silence2 silence = (Silence2) data.getSerializableExtra("silence");
                    locator.device.silenceTime.silences.add(silence);
                    // Adding a period also turns silent mode on; if the switch was off,
                    // setChecked(true) fires its listener, which saves locally, and a toast tells
                    // the user.
                    locator.device.silenceTime.silentMode = 0x01;
                    CheckBox switchView = (CheckBox) findViewById(R.id.cb_silence_switch);
                    if (!switchView.isChecked()) {
                        switchView.setChecked(true);
                        ToastUtils.show(this, R.string.silence_open_tips);
                    }
                    addSilenceView(silence);
                }
                break;
            }
            case 2: {
                if (resultCode != RESULT_OK) {
                    break;
                }
                changed = true;
                // The edit screen returns the row's index; without one there is nothing to update,
                // so the method returns.
                int index = data.getIntExtra("index", -1);
                Silence2 silence = (Silence2) data.getSerializableExtra("silence");
                if (index == -1) {
                    return;
                }
                // The old entry is always removed first. A null silence means a deletion, so the
                // row at that index goes too; otherwise the replacement is inserted at the same
                // position and the existing row is rebound. For example, editing index 1 of three
                // entries removes it, inserts the new one at 1 and rebinds child 1.
                locator.device.silenceTime.silences.remove(index);
                if (silence == null) {
                    silenceContainer.removeViewAt(index);
                } else {
                    locator.device.silenceTime.silences.add(index, silence);
                    View targetView = silenceContainer.getChildAt(index);
                    bindSilenceView(silence, targetView);
                }
                break;
            }
        }
    }

    private void uploadLocator() {
        // The dialog is dismissed in both callbacks.
        LoadingDialog.show(this);

        Tracker tracker = locator.device;
        if (null == tracker) {
            return;
        }

        // The request carries the locator mode and the whole silenceTime, including silentMode and
        // every period.
        ModifyLocatorRequestBody requestBody = new ModifyLocatorRequestBody(locator.getMode(), tracker.silenceTime);


        ApiClient.locatorService()
                .modifyLocator(locator.uuid, requestBody)
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(String content) {
                        LoadingDialog.dismiss(NutGPSSilenceActivity.this);

                        JSONObject json = ApiClient.parseJson(content);

                        if (json == null) {
                            return;
                        }

                        String jsonString = json.optString("locator");
                        if (TextUtils.isEmpty(jsonString)) {
                            return;
                        }

                        // This local variable shadows the field, so only the stored copy is
                        // replaced with the server's version; the locator this screen holds is not
                        // changed.
                        Locator locator = LocatorParser.parseLocator(jsonString);
                        if (locator != null) {
                            LocatorDao.getInstance().save(locator);
                        }
                    }

                    @Override
                    public void onFailure(ApiError apiError) {
                        LoadingDialog.dismiss(NutGPSSilenceActivity.this);
                        // The error code and message go to ApiErrorHandler for display.
                        ApiErrorHandler.handle(NutGPSSilenceActivity.this, apiError.errorCode, apiError.errorMsg);
                    }
                });
    }
}
