/*
 * Lets the user pick one of three reporting modes for a tracker locator passed in the "locator"
 * extra and sends the choice to the server. Check marks follow the locator's current mode. The
 * labels are rewritten with per-mode intervals when DeviceStore has a config for the tracker's
 * product. A tap updates the marks at once and, only when the mode differs, calls saveMode, which
 * stores the locator returned by the server in LocatorDao and finishes.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckedTextView;

import com.zenranor.blehunter.LocatorParser;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.Locator;
import app.shared.core.model.DeviceInfo;
import com.zenranor.blehunter.entity.Tracker;
import com.zenranor.blehunter.provider.LocatorDao;
import app.shared.core.store.DeviceStore;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.ModifyLocatorRequestBody;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;

import org.json.JSONObject;

public class NutGPSModeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Mode codes compared with locator.getMode() and sent in ModifyLocatorRequestBody.
     */
    private final int performanceMode = 1;
    private final int normalMode = 2;
    private final int powerMode = 3;

    private CheckedTextView performanceCheck;
    private CheckedTextView normalCheck;
    private CheckedTextView powerCheck;
    private Locator locator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nut_gps_mode);
        setToolbarTitle(R.string.gps_setting_list_name_mode);
        Intent intent = getIntent();
        if (intent != null) {
            locator = intent.getParcelableExtra("locator");
        }
        // Every later method reads locator, so the screen closes before initViews when the extra
        // is missing.
        if (locator == null) {
            finish();
            return;
        }
        initViews();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void initViews(){
        performanceCheck = (CheckedTextView)findViewById(R.id.ctv_gps_performance_mode_checked);
        normalCheck = (CheckedTextView)findViewById(R.id.ctv_gps_normal_mode_checked);
        powerCheck = (CheckedTextView)findViewById(R.id.ctv_gps_power_mode_checked);
        updateChecks(locator.getMode());
        performanceCheck.setOnClickListener(this);
        normalCheck.setOnClickListener(this);
        powerCheck.setOnClickListener(this);

        if(locator.device != null) {
            Tracker tracker = locator.device;
            DeviceInfo config = DeviceStore.getInstance().getDeviceInfo(tracker.productId);
            // Each label is replaced only when its mode exists in the config; missing modes keep
            // the layout's text. The mode's interval is formatted into its description string.
            if (config != null && config.modes != null) {
                String content;
                if(config.modes.performance != null){
                    content = getString(R.string.gps_mode_performance_desc, config.modes.performance.interval);
                    CheckedTextView checkTextView = (CheckedTextView)findViewById(R.id.ctv_gps_performance_mode_checked);
                    checkTextView.setText(content);
                }
                if(config.modes.normal != null) {
                    content = getString(R.string.gps_mode_normal_desc, config.modes.normal.interval);
                    CheckedTextView checkTextView = (CheckedTextView) findViewById(R.id.ctv_gps_normal_mode_checked);
                    checkTextView.setText(content);
                }
                if(config.modes.power != null) {
                    content = getString(R.string.gps_mode_power_desc, config.modes.power.interval);
                    CheckedTextView checkTextView = (CheckedTextView) findViewById(R.id.ctv_gps_power_mode_checked);
                    checkTextView.setText(content);
                }
            }
        }
    }

    /**
     * Exactly one mark is checked for modes 1 to 3; any other value clears all three.
     */
    private void updateChecks(int mode){
        performanceCheck.setChecked(mode == performanceMode);
        normalCheck.setChecked(mode == normalMode);
        powerCheck.setChecked(mode == powerMode);
    }

    private void changeMode(int mode) {
        // Tapping the mode that is already active sends nothing. The locator is updated before
        // saveMode because the request body is built from it.
        if(locator.getMode() != mode) {
            locator.setMode(mode);
            saveMode();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ctv_gps_performance_mode_checked:
                updateChecks(performanceMode);
                changeMode(performanceMode);
                break;
            case R.id.ctv_gps_normal_mode_checked:
                updateChecks(normalMode);
                changeMode(normalMode);
                break;
            case R.id.ctv_gps_power_mode_checked:
                updateChecks(powerMode);
                changeMode(powerMode);
                break;
        }
    }

    private void saveMode() {
        LoadingDialog.show(this);
        // Any exception while building the body, such as from a locator whose device is null,
        // dismisses the dialog and sends nothing.
        ModifyLocatorRequestBody body = null;
        try {
            body = new ModifyLocatorRequestBody(locator.getMode(), locator.device.silenceTime);
        } catch (Exception ex) {
            ex.printStackTrace();
            LoadingDialog.dismiss(this);
            return;
        }
        ApiClient.locatorService().modifyLocator(locator.uuid, body).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                LoadingDialog.dismiss(NutGPSModeActivity.this);
                JSONObject jsonObject = ApiClient.parseJson(response);
                if(jsonObject == null){
                    return;
                }
                String data = jsonObject.optString("locator");
                // The screen closes only after a locator is parsed and saved; an empty or
                // unparsable response leaves it open.
                if(!TextUtils.isEmpty(data)) {
                    Locator userLocator = LocatorParser.parseLocator(data);
                    if (userLocator != null) {
                        LocatorDao.getInstance().save(userLocator);
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(ApiError error) {
                LoadingDialog.dismiss(NutGPSModeActivity.this);
                ApiErrorHandler.handle(NutGPSModeActivity.this, error.errorCode, error.errorMsg);
            }
        });
    }
}
