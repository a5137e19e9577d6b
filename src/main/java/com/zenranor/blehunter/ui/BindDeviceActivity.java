/*
 * Walks the user through binding one new device: it builds a Nut from intent extras, or restores
 * it from saved state, and lets the user set a nickname, photo, category and alert switches before
 * the finish menu item sends a bind command and starts a 30-second timeout. Service replies reach
 * handleMessage, which drops any reply for another device id; a successful bind result stamps the
 * Nut with its bind time, last known location and alert period, pushes alert settings to the
 * device, saves it and opens the main screen. The list of already bound Nuts, filled by the
 * view-model observer, drives the duplicate-name check, the generated default name and whether the
 * detail page opens. Location updates start in onCreate and are released in onDestroy, while the
 * service connection follows onStart and onStop.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.db.entity.PositionRecord;
import com.zenranor.blehunter.entity.CustomLatLng;
import com.zenranor.blehunter.entity.Position;
import com.zenranor.blehunter.ui.widget.CircleImageView;
import com.zenranor.blehunter.ui.widget.ShadowCircleImageView;

import lib.location.client.api.LocationCallback2;
import lib.location.client.api.LocationClient;

import com.zenranor.blehunter.Analytics;
import com.zenranor.blehunter.ImageLoader;
import app.shared.core.PageTracker;
import lib.app.core.ble.CommandBuilder;
import app.shared.core.model.DeviceInfo;
import app.shared.core.model.ProductCategory;
import app.shared.core.store.DeviceStore;
import lib.app.core.ui.widget.dialog.DialogButtonListener;
import lib.common.app.ui.dialog.progress.DialogHelper;
import com.wellelio.nutapp.ui.fragment.dialog.PickPhotoBLDialog;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import lib.app.core.ui.widget.dialog.NumberPickerDialog;
import app.shared.core.ui.dialog.common.PhotoPickerDialog;
import app.shared.core.util.AppUtils;
import app.shared.core.util.ImagePicker;
import app.shared.core.util.PermissionUtils;
import app.shared.core.util.ToastUtils;
import app.shared.core.util.ViewUtils;
import app.shared.core.viewmodel.NutViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import androidx.fragment.app.DialogFragment;
import app.shared.core.util.StringUtils;

/**
 * Clicks, switch toggles, photo dialog input, location fixes and number-picker buttons all land on
 * this one activity, and each of them edits the same nut.
 */
public class BindDeviceActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, DialogHelper.OnDialogInputListener, LocationCallback2, DialogButtonListener {

    /**
     * Created lazily in startLocationUpdates and released in onDestroy.
     */
    public LocationClient locationManager;
    /**
     * Last fix from onLocationChanged; it stays null until the first fix, and then the saved bind
     * record carries no coordinates.
     */
    public Position position;
    /**
     * The device being bound; every UI edit writes into it, and it is saved only when a successful
     * bind result arrives.
     */
    public Nut nut;

    public String deviceId;

    public TextView idText;
    public int productId;

    /**
     * Set when pairing authorization fails; together with serviceError it decides the flag that
     * onBackPressed passes to cancelBind.
     */
    public boolean oauthError;
    public boolean serviceError;
    /**
     * Milliseconds at the moment the bind command was sent; used as the start of the bind-duration
     * analytics event.
     */
    public long bindStartTime;

    /**
     * Kept apart from the nut so it can be written to saved state and reapplied to the restored
     * nut.
     */
    public String picUrl;

    /**
     * Each observer emission is appended here; duplicate-name checks, name generation and
     * openMainActivity read it.
     */
    public List<Nut> nutList = new ArrayList<>();

    /**
     * Runs for 30 s with 1 s ticks, but only onFinish acts: if no reply cancels it within 30 s,
     * the loading dialog is dismissed and a not-found toast is shown.
     */
    public CountDownTimer countDownTimer = new CountDownTimer(30_000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            LoadingDialog.dismiss(BindDeviceActivity.this);
            ToastUtils.show(BindDeviceActivity.this, getString(R.string.ResourceWasNotFound));
        }
    };

    public PageTracker logger;

    /**
     * Seconds offered by both number pickers; the picked value goes through Integer.parseInt, so
     * every entry must stay a plain integer string.
     */
    public static final String[] intervalOptions = new String[]{"5", "10", "15", "30", "60"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start builds an empty Nut; after recreation the parceled nut is restored and the
        // saved photo path is reapplied only when it is non-empty.
        if (savedInstanceState == null) {
            nut = new Nut();
        } else {
            nut = savedInstanceState.getParcelable("nut");
            String picUrl = savedInstanceState.getString("pic_url");
            this.picUrl = picUrl;
            if (!TextUtils.isEmpty(picUrl)) {
                nut.picUrl = picUrl;
            }
        }

        hideActionBar();

        logger = new PageTracker(this, BindDeviceActivity.class.getSimpleName());

        setContentView(R.layout.activity_bind_device);

        setToolbarTitle(R.string.BindNewDevice);

        // Device id and product id are read from the intent on every creation, so they overwrite
        // the restored values; productId falls back to 0 when the extra is missing.
        deviceId = getIntent().getStringExtra("deviceId");
        nut.deviceId = deviceId;
        productId = getIntent().getIntExtra("productId", 0);
        nut.deviceName = productId;

        // Defaults apply only on first creation so that restored user edits survive; the
        // disconnect reminder is turned off when notifications or background running are not
        // allowed.
        if (savedInstanceState == null) {
            nut.category = ProductCategory.KEY.getCode();

            nut.resetDefaults();

            if (!PermissionUtils.isNotificationEnabled(this) || !PermissionUtils.isBackgroundRunAllowed()) {
                nut.disconnectRemind = 0;
            }
        }

        serviceError = getIntent().getBooleanExtra("serviceError", false);

        // Posted 1000 ms later with type 2, whose action text only shows for legacy products.
        if (serviceError) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showHintView(2);
                }
            }, 1000);
        }

        // Views read the nut, so it must be fully set up first; the observer then fills nutList
        // and overwrites the nickname field.
        initViews();
        startLocationUpdates();
        observeNuts(getNutViewModel());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bind_device_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Checks run in this order: empty, over 20 bytes, duplicate. Each failure shows a toast
        // and consumes the event without sending any command.
        if (id == R.id.action_finish) {

            String name = ((EditText) findViewById(R.id.nickname)).getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                ToastUtils.show(this, R.string.constraint_nickname_empty);
                return true;
            }
            hideKeyboard();
            // Length is counted in bytes by StringUtils.getByteLength, not in characters.
            if (StringUtils.getByteLength(name) > 20) {
                ToastUtils.show(this, getString(R.string.constraint_nickname_size, 20));
                return true;
            }

            if (hasDuplicateName(name)) {
                ToastUtils.show(this, R.string.constraint_duplicate_name);
                return true;
            }

            // The dialog stays up until the timer finishes or handleMessage gets a result or an
            // error.
            LoadingDialog.show(this);

            if (nut != null) {
                nut.name = name;
            }
            sendCommand(CommandBuilder.bind(deviceId));
            countDownTimer.start();

            bindStartTime = AppUtils.currentTimeMillis();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Exact, case-sensitive match against the bound names; entries with a null name are skipped,
     * and an empty list gives false. With "Keys" already bound, "Keys" is a duplicate but "keys"
     * is not.
     */
    public final boolean hasDuplicateName(String name) {
        if (nutList != null && !nutList.isEmpty()) {
            for (Nut nut : nutList) {
                if (nut.name != null && nut.name.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getNavigationIcon() {
        return 2131231199;
    }

    /**
     * Needs setContentView done and a non-null nut, since nut.category is read without a check.
     */
    public final void initViews() {
        findViewById(R.id.photo).setOnClickListener(this);
        ImageLoader.load((ShadowCircleImageView) findViewById(R.id.photo), nut);

        idText = (TextView) findViewById(R.id.deviceId);
        updateIdText(nut);
        findViewById(R.id.confirm_nickname).setOnClickListener(this);
        ((TextView) findViewById(R.id.nickname_full)).setText(nut.category);
        initSettingsViews(nut);
    }

    /**
     * Each switch gets its state before its listener, so the initial values never trigger
     * onCheckedChanged writes back into the nut.
     */
    public final void initSettingsViews(Nut nut) {
        if (nut == null) {
            return;
        }
        CompoundButton btn = (CheckBox) findViewById(R.id.switch_daytime_connection_monitoring);
        btn.setChecked(nut.isDeviceAlertOn());
        btn.setOnCheckedChangeListener(this);

        btn = (CheckBox) findViewById(R.id.switch_daytime_connection_alarm);
        btn.setChecked(nut.isDaytimeAlarmOn());
        btn.setOnCheckedChangeListener(this);

        btn = (CheckBox) findViewById(R.id.switch_nighttime_connection_monitoring);
        btn.setChecked(nut.isNighttimeMonitoring());
        btn.setOnCheckedChangeListener(this);

        findViewById(R.id.choose_device_disconnection_timeout).setOnClickListener(this);
        ((TextView) findViewById(R.id.device_connection_monitoring_interval))
                .setText(String.format(Locale.getDefault(), "%ds", nut.bleDeviceAlertTime));

        btn = (CheckBox) findViewById(R.id.phone_disconnect_alert);
        btn.setChecked(nut.isPhoneAlertOn());
        btn.setOnCheckedChangeListener(this);

        findViewById(R.id.choose_phone_disconnect_alert_time).setOnClickListener(this);

        // A zero remind time leaves the label with its layout text.
        if (nut.remindTime != 0) {
            ((TextView) findViewById(R.id.phone_disconnect_alert_time)).setText(String.format
                    (Locale.getDefault(), "%ds", nut.remindTime));
        }
    }

    // Products 6, 8 and 50 show the disconnect hint
    public final boolean isLegacyNut() {
        // deviceName holds the productId copied from the intent in onCreate, so this compares
        // product ids.
        return nut != null && (nut.deviceName == 6
                || nut.deviceName == 8 || nut.deviceName == 50);
    }

    /**
     * Static wrapper so the anonymous snackbar listener in showHintView can reach the instance
     * check.
     */
    public static boolean isSpecialNut(BindDeviceActivity self) {
        return self.isLegacyNut();
    }

    public final void openMainActivity() {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.wellelio.action.resume.main");

        // The first bound device opens its detail page
        if (nutList != null && nutList.isEmpty()) {
            // nutList starts empty, so the detail page is also requested when the observer has not
            // yet delivered.
            intent.putExtra("show_nut_detail", nut);
        }

        openActivity(intent);
    }

    @Override
    public void handleMessage(Message msg) {
        // Replies that arrive while finishing are ignored so no toast or navigation starts.
        if (isFinishing()) {
            return;
        }

        Bundle data = msg.getData();
        if (data == null) {
            return;
        }

        // A missing device_id gives null, which fails equals, so untagged replies and replies for
        // other devices are dropped; so is every reply when deviceId itself is empty.
        String bindDeviceId = data.getString("device_id", null);
        if (TextUtils.isEmpty(deviceId) || !deviceId.equals(bindDeviceId)) {
            return;
        }

        switch (msg.what) {

            // Pairing authorization result
            case 25:
                boolean result = data.getBoolean("bluetooth_service_extra_result", false);
                // Only a failure acts here; a successful authorization leaves the timer and dialog
                // running while the bind result is awaited.
                if (!result) {
                    cancelCountDown();
                    LoadingDialog.dismiss(this);
                    oauthError = true;
                    showHintView(1);
                    logPairEvent("value_oauth_error", productId);
                }
                break;
            // Bind result
            case 42:
                // The timer is cancelled first so its onFinish toast cannot follow a real result.
                cancelCountDown();
                LoadingDialog.dismiss(this);
                result = data.getBoolean("bluetooth_service_extra_result", false);
                String type = null;
                if (nut != null) {
                    type = nut.category;
                }
                if (result) {
                    // The nut is saved before navigating, and openMainActivity may pass that same
                    // nut on as the detail extra.
                    saveNutBinding();
                    openMainActivity();
                    logBindEvent("value_yes", productId, type, bindStartTime);
                } else {
                    showBindError(msg.what);
                    logBindEvent("value_no", productId, type, bindStartTime);
                }
                break;
            // Device disconnected while binding
            case 26:
                cancelCountDown();
                LoadingDialog.dismiss(this);
                showBindError(msg.what);
                type = null;
                if (nut != null) {
                    type = nut.category;
                }
                logBindEvent("value_disconnect", productId, type, bindStartTime);
                break;
            // Any other code is ignored.
            default:

                break;
        }

    }

    /**
     * The null check is needed because onDestroy sets the timer to null.
     */
    public final void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * When the position is null or fails hasLocation, the record is returned with none of its fields
     * set.
     */
    public final PositionRecord buildPositionRecord(Position position) {
        PositionRecord record = new PositionRecord();
        if (position != null && position.hasLocation()) {
            // Status and coordinates are written only when a location is known.
            record.articleStatus = "BINDING";
            record.createTime = position.createTime;
            record.latitude = position.latitude;
            record.longitude = position.longitude;
        }

        return record;
    }

    public final void saveNutBinding() {
        if (nut == null) {
            return;
        }

        nut.bindPosition = buildPositionRecord(position);
        // Seconds, unlike the milliseconds in bindStartTime; updateTime starts equal to bindTime.
        nut.bindTime = AppUtils.nowSeconds();
        nut.updateTime = nut.bindTime;
        nut.status = 1;
        nut.mode = 3;
        nut.isOwner = true;

        // 7 and 22 hours expressed in seconds, 25200 and 79200.
        nut.deviceAlertPeriodStart = 7 * 3600;
        nut.deviceAlertPeriodEnd = 22 * 3600;

        // Alert switch and delay are pushed to the device before the nut is saved locally.
        sendCommand(CommandBuilder.setAlertSwitch(nut.deviceId, nut.canDeviceAlert()));

        sendCommand(CommandBuilder.setAlertDelay(nut.deviceId, nut.bleDeviceAlertTime));

        saveNut(nut);
    }

    public final void showBindError(int ret) {
        // For ret 42 and deviceName 6 the toast reads the ResourceWasNotFound text followed by
        // "<42, 6>"; without a nut it is only "<42>".
        StringBuilder ss = new StringBuilder();
        ss.append(getString(R.string.ResourceWasNotFound)).append("<").append(ret);
        if (nut != null) {
            ss.append(", ").append(nut.deviceName);
            logErrorEvent(ret, nut.deviceName);
        }
        ss.append(">");
        ToastUtils.show(this, ss.toString());
    }

    @Override
    public void onBackPressed() {
        // Sent with an empty id; the flag is true only when neither a service error nor an
        // authorization error happened.
        sendCommand(CommandBuilder.cancelBind("", !(serviceError || oauthError)));
        super.onBackPressed();
    }

    public final void startLocationUpdates() {
        if (locationManager == null) {
            locationManager = new LocationClient(this);
        }

        // Thrown exceptions are only printed, so the screen keeps working, position stays null and
        // the bind record stays empty.
        try {
            locationManager.requestLocationUpdates(this);
        } catch (SecurityException | IllegalStateException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            position = toPosition(location);
        }
    }

    /**
     * Stamped with the current time in seconds, not the fix time of the Location.
     */
    public final Position toPosition(Location location) {
        if (location == null) {
            return null;
        }

        CustomLatLng CustomLatLng = new CustomLatLng(location.getLatitude(), location.getLongitude());

        return new Position(AppUtils.nowSeconds(), CustomLatLng.getLatitude(), CustomLatLng.getLongitude());

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switch_daytime_connection_monitoring:
                if (nut != null) {
                    // Checked maps to 1 here and for the nighttime and phone switches.
                    nut.twoWayAntiLost = isChecked ? 1 : 0;
                }
                break;
            case R.id.switch_daytime_connection_alarm:
                if (nut != null) {
                    // Inverted on purpose in the mapping: checked means alarmOff is 0.
                    nut.alarmOff = isChecked ? 0 : 1;
                }
                break;
            case R.id.switch_nighttime_connection_monitoring:
                if (nut != null) {
                    nut.reremind = isChecked ? 1 : 0;
                }
                break;
            case R.id.phone_disconnect_alert:
                if (nut != null) {
                    nut.disconnectRemind = isChecked ? 1 : 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Storage is checked first, then camera. The request codes 102 and 101 return through
     * onRequestPermissionsResult, which calls this again, so granting storage leads to the camera
     * request and granting that opens the photo dialog.
     */
    public final void requestBindPermissions() {
        if (PermissionUtils.hasStoragePermission(this)) {
            if (PermissionUtils.hasCameraPermission(this)) {
                PickPhotoBLDialog.newInstance().setResultListener(this).show(getSupportFragmentManager());
            } else {
                PermissionUtils.requestCameraPermission(this, 101);
            }
        } else {
            PermissionUtils.requestStoragePermission(this, 102);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo:
                requestBindPermissions();
                break;
            case R.id.confirm_nickname:
                if (nut != null) {
                    // The value picked here replaces nut.category in applyPickedImage.
                    PhotoPickerDialog dlg = PhotoPickerDialog.newInstance(this,
                            nut.category, (dialog, which) -> applyPickedImage(dialog, which));
                    dlg.show(this);
                }
                break;
            case R.id.choose_phone_disconnect_alert_time:

                // Preselects "5" unless the current value is at least 5; remindTime 30 preselects
                // "30", remindTime 0 preselects "5".
                String interval = "5";
                if (nut != null && nut.remindTime >= Integer.parseInt(interval)) {
                    interval = "" + nut.remindTime;
                }
                // Both pickers share the title and options; only the tag tells them apart in
                // onClick(DialogFragment, int).
                NumberPickerDialog.newInstance(this, R.string.label_disconnect_alarm, interval,
                        intervalOptions, this)
                        .show(getSupportFragmentManager(), "number_picker_tag_phone_alert");
                break;
            case R.id.choose_device_disconnection_timeout:

                interval = "5";
                if (nut != null && nut.bleDeviceAlertTime >= Integer.parseInt(interval)) {
                    interval = "" + nut.bleDeviceAlertTime;
                }
                NumberPickerDialog.newInstance(this, R.string.label_disconnect_alarm, interval,
                        intervalOptions, this)
                        .show(getSupportFragmentManager(), "number_picker_tag_device_alert");

                break;
            default:

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Result of the picked photo
            case 6709:
                // The crop path is kept in both picUrl and the nut so it survives recreation.
                String path = ImagePicker.getCropPath(data);
                picUrl = path;
                if (nut != null) {
                    nut.picUrl = path;
                }
                ImageLoader.load((CircleImageView) findViewById(R.id.photo), nut);
                break;
            default:

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied request stops the chain, and the user must tap the photo again.
        if ((requestCode == 102
                || requestCode == 101)
                && PermissionUtils.isAllGranted(grantResults)) {
            requestBindPermissions();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // picUrl is saved on its own as well, and onCreate reapplies it over the parceled nut.
        outState.putParcelable("nut", nut);
        outState.putString("pic_url", picUrl);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on every observer emission and overwrites whatever the user typed in the nickname
     * field.
     */
    public final void updateNameField() {
        if (nut != null) {
            EditText nameField = (EditText) findViewById(R.id.nickname);
            if (nameField != null) {
                DeviceInfo deviceInfo = DeviceStore.getInstance().getDeviceInfo(nut.deviceName);
                // Only nameMode 1 gets a generated model name; an unknown product or any other
                // mode shows the category.
                if (deviceInfo == null || deviceInfo.nameMode != 1) {
                    nameField.setText(nut.category);
                } else {
                    String name = generateUniqueName(deviceInfo);
                    nameField.setText(name);
                }
            }
        }
    }

    /**
     * Appends 1, 2, 3 and so on until the name is free. With model name "Tag" and "Tag", "Tag1"
     * already bound, it tries "Tag1" and returns "Tag2".
     */
    public final String generateUniqueName(DeviceInfo deviceInfo) {
        String name = deviceInfo.model.name;
        int index = 1;
        while (hasDuplicateName(name)) {
            name = deviceInfo.model.name + index;
            index++;
        }
        return name;
    }

    public final void updateIdText(Nut nut) {
        if (idText == null || nut == null) {
            return;
        }

        // deviceId "AB", deviceName 6 and an empty tagId give "ID:AB-6"; without a deviceId it is
        // "ID:6".
        StringBuilder ss = new StringBuilder();
        ss.append("ID:");
        if (!TextUtils.isEmpty(nut.deviceId)) {
            ss.append(nut.deviceId).append("-");
        }

        ss.append(nut.deviceName);

        if (!TextUtils.isEmpty(nut.tagId)) {
            ss.append("-").append(nut.tagId);
        }

        idText.setText(ss.toString());
    }

    /**
     * The snackbar is the same for every type; only its button decides the error text: type 1
     * shows the authorization hint, type 2 shows the disconnect hint for legacy products only, and
     * anything else shows nothing.
     */
    public final void showHintView(int type) {
        ViewUtils.showSnackbar(findViewById(R.id.main_content),
                R.string.label_binding_hint, R.string.button_got_it, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (type == 1) {
                            TextView errorView = (TextView) findViewById(R.id.error_message);
                            errorView.setText(R.string.label_oauth_error_hint);
                            errorView.setVisibility(View.VISIBLE);
                        } else if (type == 2 && isSpecialNut(BindDeviceActivity.this)) {
                            TextView errorView = (TextView) findViewById(R.id.error_message);
                            errorView.setText(R.string.label_alert_disconnect_hint);
                            errorView.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    public final void logErrorEvent(int ret, int productId) {
        Map<String, String> params = new HashMap<>();
        params.put("error_code", String.valueOf(ret));
        String paramValue = String.valueOf(productId);
        params.put("error_pid", paramValue);
    }

    public final void logBindEvent(String result, int deviceId, String deviceType, long start) {
        long end = AppUtils.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("key_result", result);
        params.put("key_device_id", deviceId + "");
        // An empty or null type is reported as the literal "Null".
        params.put("key_device_type",
                TextUtils.isEmpty(deviceType) ? "Null" : deviceType);
        Analytics.onEvent(this, "event_device_bind", params);
        // Duration runs from bindStartTime to now, so it covers the whole wait for the reply.
        Analytics.onEventDuration(this, "event_device_bind_duration", params, start, end);
    }

    public final void logPairEvent(String result, int deviceId) {
        Map<String, String> params = new HashMap<>();
        params.put("key_result", result);
        params.put("key_device_id", deviceId + "");
        Analytics.onEvent(this, "event_device_pair", params);
    }

    public final void observeNuts(NutViewModel model) {
        // Without a model nutList stays empty, so no generated name appears and every name passes
        // the duplicate check.
        if (model == null) {
            return;
        }
        // The observer follows this activity's lifecycle.
        model.getNuts().observe(this, new Observer<List<Nut>>() {
            @Override
            public void onChanged(List<Nut> nuts) {
                if (nuts != null) {
                    getNutList(BindDeviceActivity.this).addAll(nuts);
                }

                // The name is refreshed even when the list is null.
                refreshNameText(BindDeviceActivity.this);
            }
        });
    }

    public static void refreshNameText(BindDeviceActivity self) {
        self.updateNameField();
    }

    public static List<Nut> getNutList(BindDeviceActivity self) {
        return self.nutList;
    }

    /**
     * A null dialog or an empty selection leaves the nut unchanged.
     */
    private void applyPickedImage(DialogFragment dialog, int which) {
        PhotoPickerDialog picker = (PhotoPickerDialog) dialog;
        if (picker == null) {
            return;
        }
        String photoPath = picker.getSelectedValue();
        if (nut != null && !TextUtils.isEmpty(photoPath)) {
            nut.category = photoPath;

            ImageLoader.load((CircleImageView) findViewById(R.id.photo), nut);
            ((EditText) findViewById(R.id.nickname)).setText(nut.category);
            ((TextView) findViewById(R.id.nickname_full)).setText(nut.category);
            // A new category resets the defaults and re-applies the notification rule, as on first
            // creation, then the switches are redrawn.
            nut.resetDefaults();
            if (!PermissionUtils.isNotificationEnabled(this) || !PermissionUtils.isBackgroundRunAllowed()) {
                nut.disconnectRemind = 0;
            }
            refreshSwitches(nut);
        }
    }

    @Override
    public void onDialogInput(String tag, Bundle args) {
        switch (tag) {
            case "pick_photo_camera":
            case "pick_photo_gallery":
                // Camera and gallery both go to the cropper; the cropped path comes back through
                // onActivityResult.
                ImagePicker.startCrop(this, args.getString("pick_photo_path"));
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connected here and disconnected in onStop, so service messages arrive only while the
        // screen is visible.
        connectService();

        logger.start();
    }

    @Override
    public void onStop() {
        disconnectService();

        logger.stop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.release();
        }
        if (countDownTimer != null) {
            // Set to null after cancelling so cancelCountDown skips it later.
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Same values as initSettingsViews, but listeners are already attached, so any switch that
     * changes state fires onCheckedChanged, which writes back the value just read.
     */
    public final void refreshSwitches(Nut nut) {
        if (nut == null) {
            return;
        }

        ((CheckBox) findViewById(R.id.switch_daytime_connection_monitoring)).setChecked(nut.isDeviceAlertOn());
        ((CheckBox) findViewById(R.id.switch_daytime_connection_alarm)).setChecked(nut.isDaytimeAlarmOn());
        ((CheckBox) findViewById(R.id.switch_nighttime_connection_monitoring)).setChecked(nut.isNighttimeMonitoring());

        ((TextView) findViewById(R.id.device_connection_monitoring_interval))
                .setText(String.format(Locale.getDefault(),
                        "%ds", nut.bleDeviceAlertTime));
        ((CheckBox) findViewById(R.id.phone_disconnect_alert)).setChecked(nut.isPhoneAlertOn());

        if (nut.remindTime != 0) {
            ((TextView) findViewById(R.id.phone_disconnect_alert_time)).setText(
                    String.format(Locale.getDefault(), "%ds", nut.remindTime));
        }
    }

    @Override
    public void onClick(DialogFragment dialog, int which) {
        // Tags come from the show calls in onClick(View); the values come from intervalOptions, so
        // parseInt gets a plain integer.
        String tag = dialog.getTag();
        switch (tag) {
            case "number_picker_tag_phone_alert":
                String time = ((NumberPickerDialog) dialog).getValue();
                if (nut != null) {
                    nut.remindTime = Integer.parseInt(time);
                    ((TextView) findViewById(R.id.phone_disconnect_alert_time)).setText(
                            String.format(Locale.getDefault(), "%ds", nut.remindTime));
                }
                break;
            case "number_picker_tag_device_alert":
                time = ((NumberPickerDialog) dialog).getValue();
                if (nut != null) {
                    nut.bleDeviceAlertTime = Integer.parseInt(time);
                    ((TextView) findViewById(R.id.device_connection_monitoring_interval)).
                            setText(String.format(Locale.getDefault(), "%ds", nut.bleDeviceAlertTime));
                }
                break;
            default:
                break;
        }
    }
}
