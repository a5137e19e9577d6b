/*
 * Runs the settings screen for one tracker tag ("nut"): it shows the tag's state and settings
 * rows, and sends it Bluetooth commands and server requests. The tag arrives in the launch intent
 * and is then replaced by each non-null value from the NutViewModel; a null value closes the
 * screen. Incoming Bluetooth messages are filtered by device id through isOtherDevice and then
 * redraw parts of the screen. While the screen is resumed, refreshTask asks for the signal value
 * every 3.5 s; the service connection is held from onStart to onStop. The main button, the confirm
 * dialogs and the results of child screens all dispatch back into this class through the shared
 * nut field.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.db.entity.ShareUserInfo;
import com.zenranor.blehunter.dfu.DfuActivity;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.CheckFirmwareVersionRequestBody;
import com.zenranor.blehunter.rxApi.model.DeclareLosingRequestBody;
import com.zenranor.blehunter.rxApi.model.DeleteSharedRequestBody;
import com.zenranor.blehunter.rxApi.model.UpdateNutRequestBody;
import com.zenranor.blehunter.ui.widget.TrickCircleImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import logging.core.AppLogger;
import com.zenranor.blehunter.Analytics;
import common.tracker.app.AppConfig;
import f.j.a.GuideParser;
import com.zenranor.blehunter.ImageLoader;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import lib.app.core.ble.CommandBuilder;
import app.nut.core.firmware.FirmwareDownloader;
import app.shared.core.model.DeviceInfo;
import com.zenranor.blehunter.entity.FirmwareInfo;
import app.shared.core.account.UserManager;
import app.shared.core.store.DeviceStore;
import com.zenranor.blehunter.ui.fragment.dialog.ConfirmDialog;
import com.zenranor.blehunter.ui.fragment.dialog.DialogBuilder;
import lib.app.core.ui.widget.dialog.DialogButtonListener;
import lib.common.app.ui.dialog.progress.DialogHelper;
import app.nut.core.ui.widget.dialog.DialogHelperFactory;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import app.shared.core.util.DisplayUtils;
import app.shared.core.util.PermissionUtils;
import com.wellelio.nutapp.util.PrefUtils;
import app.shared.core.util.AppUtils;
import app.shared.core.util.ToastUtils;
import app.shared.core.util.ViewUtils;
import app.shared.core.viewmodel.NutViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NutSettingActivity extends BaseActivity implements View.OnClickListener, DialogButtonListener {
    /**
     * Request codes for launchForResult; onActivityResult tells the child screens' results apart
     * by these values.
     */
    private static final int REQUEST_CODE_ALERT_MODE = 10;
    private static final int REQUEST_CODE_FIND_PHONE = 11;
    private static final int REQUEST_CODE_SHARE_MANAGE = 12;

    /**
     * Delay in milliseconds between the signal reads that refreshTask schedules.
     */
    private static final int REFRESH_INTERVAL = 3500;

    /**
     * The tag being edited. It may be null when the intent carries no "nut" extra, which is why
     * most methods check it first. observeNut and onActivityResult can swap it for a new object.
     */
    public Nut nut;

    /**
     * Drives the silent-time text. startCountDown and cancelCountDown keep at most one timer
     * alive.
     */
    public CountDownTimer countDownTimer;

    public SlidingUpPanelLayout slidingPanel;
    public NestedScrollView scrollView;
    public TextView infoText;
    public TrickCircleImageView trickImage;
    /**
     * Cached debug text from buildDeviceInfo. handleControlCallback rebuilds it when it is empty
     * and appends the latest signal value to it.
     */
    public String deviceInfo;

    /**
     * Uses the main looper, so refreshTask and its sends run on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run, so one post starts a chain that repeats every
     * REFRESH_INTERVAL until stopRefresh removes it.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            requestStatus();
            handler.postDelayed(refreshTask, REFRESH_INTERVAL);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(2131492927);

        // A missing extra leaves nut null. The title then falls back to "", and the view model is
        // looked up with an empty device id.
        nut = getSafeIntent(getIntent()).getParcelableExtra("nut");

        setToolbarTitle(nut != null ? nut.name : "");
        setToolbarColor(getColorCompat(2131099707));

        // Shows the bind guide dialog on top of the screen when the launcher asks for it.
        if (getIntent().getBooleanExtra("show_bind_guide", false)) {
            showBindGuide();
        }

        // The views must be bound before observeNut, because the first LiveData value calls
        // updateNutView right away.
        initViews();

        // 监听数据库
        observeNut(getNutViewModel(nut != null ? nut.deviceId : ""));

        // The debug info text is filled only for logged-in users with a nut and otherwise cleared.
        if (nut != null && UserManager.getInstance().isLoggedIn()) {
            deviceInfo = buildDeviceInfo();
            infoText.setText(deviceInfo);
        } else {
            deviceInfo = null;
            infoText.setText("");
        }
    }

    /**
     * Binds the static views and the sliding panel, then fills the detail rows from the current
     * nut.
     */
    public final void initViews() {
        // This runs before infoText is looked up. That is fine because updateNutView does not
        // touch infoText.
        updateNutView(nut);

        infoText = findViewById(2131297161);

        slidingPanel = findViewById(2131297013);
        // Collapsed panel height: 310 dp is converted to pixels for the current screen density.
        slidingPanel.setPanelHeight((int) DisplayUtils.dpToPx(this, 310));
        scrollView = findViewById(2131296903);
        // Gives the panel the inner ScrollableViewHelper, so dragging works together with the
        // NestedScrollView's own scrolling.
        slidingPanel.setScrollableViewHelper(new ScrollableViewHelper());
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

            }
        });

        refreshDetailViews();

        // PrefUtils decides whether this guide is still due. If so, the panel is opened to its
        // anchored position 1200 ms later, after layout has settled.
        if (PrefUtils.shouldShow(this, "guide_setting_panel_anchored")) {
            slidingPanel.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (slidingPanel != null) {
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                    }
                }
            }, 1200);
        }
    }

    /**
     * Observes the tag's LiveData for the lifetime of this activity. Each new object inherits
     * state from the previous one through copyStateFrom before it replaces the field, so values
     * held only in memory carry over.
     */
    public final void observeNut(NutViewModel nutViewModel) {
        if (nutViewModel != null) {

            nutViewModel.getNut().observe(this, new Observer<Nut>() {
                @Override
                public void onChanged(Nut nut) {
                    if (nut != null) {
                        nut.copyStateFrom(NutSettingActivity.this.nut);
                        NutSettingActivity.this.nut = nut;

                        setToolbarTitle(NutSettingActivity.this.nut.name);
                        updateNutView(NutSettingActivity.this.nut);
                    } else {
                        // A null value from the view model closes the screen.
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public int getNavigationIcon() {
        return 2131231198;
    }

    /**
     * Returns true when there is no current tag. Every message and callback handler uses this to
     * ignore other devices and to avoid acting with a null nut.
     */
    public final boolean isOtherDevice(String deviceId) {
        return nut == null || !nut.deviceId.equals(deviceId);
    }

    /**
     * Builds the multi-line debug text, one "label:value" line each, ended by "\r\n". Battery
     * appears only when it is above 0. AD falls back to 9 when DeviceStore has no DeviceInfo for
     * this product, e.g. "AD:9\r\n".
     */
    public final String buildDeviceInfo() {
        StringBuilder builder = new StringBuilder();
        builder.append("Mac Address:").append(nut.getMacAddress()).append("\r\n");
        builder.append("DeviceId:").append(nut.deviceId).append("\r\n");
        builder.append("Device Info:").append(nut.manufactureName).append("-").append(nut.firmwareVersion).append("-").append(nut.hardwareVersion).append("\r\n");
        builder.append("ProductId:").append(nut.deviceName).append("\r\n");
        if (nut.battery > 0) {
            builder.append("battery:").append(nut.battery).append("\r\n");
        }
        int ad = 9;
        DeviceInfo deviceInfo = DeviceStore.getInstance().getDeviceInfo(nut.deviceName);
        if (deviceInfo != null) {
            ad = deviceInfo.adValue;
        }
        builder.append("AD:").append(ad).append("\r\n");
        builder.append("RF:").append(nut.rfConfig).append("\r\n");

        return builder.toString();
    }

    /**
     * Confirm-dialog callback, dispatched on the fragment tag. This class shows
     * "sub_delete_shared", "declare_lost" and "declare_revoke" itself, through ConfirmDialog.show.
     */
    @Override
    public void onClick(DialogFragment dialog, int which) {
        String tag = dialog.getTag();
        switch (tag) {
            case "sub_delete_shared":
                trackDeleteEvent(nut, "value_shared");
                deleteSharedDevice(nut);
                break;
            case "download_failed":
                // Restarts the firmware download, but only when DeviceStore still holds firmware
                // info for this product.
                DeviceInfo info = DeviceStore.getInstance().getDeviceInfo(nut.deviceName);
                FirmwareInfo firmwareInfo;
                if (info != null && (firmwareInfo = info.firmware) != null) {
                    FirmwareDownloader.startDownload(this, info.productId, firmwareInfo, this);
                }
                break;
            case "dfu":
                openDfu();
                break;
            case "declare_lost":
                declareLost(nut);
                break;
            case "declare_revoke":
                // The status is set to 0 before the request, so the UpdateNutRequestBody built
                // from this nut carries the revoked state.
                if (nut != null) {
                    nut.status = 0;
                    revokeDeclaration(nut);
                }
                break;
        }
    }

    /**
     * Positive action of the bind guide: the dialog arguments are ignored and the permission
     * status screen is opened.
     */
    private void onPermissionDialogClick(DialogFragment dialog, int which) {
        Intent intent = new Intent(this, PermissionStatusActivity.class);

        openActivity(intent);
    }


    @Override
    public void handleMessage(Message message) {
        // Drops messages that arrive while the activity is closing, and messages without a data
        // bundle.
        if (isFinishing()) {
            return;
        }
        final Bundle data = message.getData();
        if (data == null) {
            return;
        }

        String deviceId = data.getString("device_id", null);

        switch (message.what) {
            // 改变蓝牙连接状态
            case 24:
                if (!isOtherDevice(deviceId)) {
                    // Status 0 makes the snackbar action open the repair screen (see
                    // showStatusHint).
                    showStatusHint(0);
                }
                break;

            case 23:
                if (!isOtherDevice(deviceId)) {
                    // A tag in status 2 (the lost state that declareLost sets) drops to status 1
                    // when this message arrives, and the header is redrawn.
                    if (nut.status == 2) {
                        nut.status = 1;
                        updateNutView(nut);
                    }

                    if (data.getBoolean("bluetooth_service_extra_result", false)) {
                        showStatusHint(2);
                    }
                }
                break;
            case 21:
            case 22:
                // 数据回调
                if (!isOtherDevice(deviceId)) {
                    int rssi = data.getInt("bluetooth_service_extra_value");
                    // The message value goes to updateBatteryStatus, which stores it in nut.rssi
                    // and rewrites the status line.
                    updateBatteryStatus(rssi);
                }
                break;

            case 61:
                handleControlCallback(data);
                break;
        }
    }

    /**
     * Handles the device-control callback bundle: CommandBuilder extracts the command type and
     * device id, and only command 52 for this tag is acted on.
     */
    public final void handleControlCallback(Bundle bundle) {
        if (bundle == null) {
            AppLogger.warn("device control callback fail, command is null.");
            return;
        }

        int commandType = CommandBuilder.getCommand(bundle);
        String deviceId = CommandBuilder.getDeviceId(bundle);
        if (isOtherDevice(deviceId)) {
            return;
        }

        switch (commandType) {
            case 52:
                int rssi = CommandBuilder.getValue(bundle);
                updateBattery(rssi);
                if (UserManager.getInstance().isLoggedIn()) {
                    // The cached text is built once and reused, so each reading changes only the
                    // suffix. For example, "...RF:x\r\nrssi:-60".
                    if (TextUtils.isEmpty(deviceInfo)) {
                        deviceInfo = buildDeviceInfo();
                    }
                    infoText.setText(deviceInfo + "rssi:" + rssi);
                }
                break;
        }

    }

    /**
     * Override used by the base class. Besides the signal read, it asks for the firmware version
     * when the tag has none yet, so buildDeviceInfo and the update check have one.
     */
    @Override
    public void refreshStatus() {
        if (nut != null) {
            sendCommand(CommandBuilder.buildReadRssiCommand(nut.deviceId));

            if (TextUtils.isEmpty(nut.firmwareVersion)) {
                sendCommand(CommandBuilder.buildVersionCommand(nut.deviceId));
            }
        }
    }

    /**
     * The periodic variant that refreshTask sends: a signal read only, with no version request.
     */
    public final void requestStatus() {
        if (nut != null) {
            sendCommand(CommandBuilder.buildReadRssiCommand(nut.deviceId));
        }
    }

    @Override
    public void onClick(View v) {
        // Click handler shared by the main button, the tag image and every settings row.
        switch (v.getId()) {
            case 2131296391:
                Button nutMainBtn = findViewById(2131296391);
                // The main button's action is chosen by its current text, which updateNutView sets
                // from the status: status 1 opens find-device, status 2 offers revoke, and any
                // other status offers declare-lost.
                String mainAction = nutMainBtn.getText().toString();
                if (mainAction.equals(getString(2131821005))) {
                    openFindDevice();
                } else if (mainAction.equals(getString(2131821287))) {
                    showDeclareLostDialog();
                } else if (mainAction.equals(getString(2131821285))) {
                    showDeclareRevokeDialog();
                }
                break;

            // nut image
            case 2131296465:
                openAboutNut();
                break;

            case 2131297341:
                openWebPage();
                break;

            case 2131297333:
                openAboutNut();
                break;

            case 2131297335:
                if (nut != null) {
                    openAlertMode();
                }
                break;

            case 2131297337:
                // The firmware update checks run in order: Bluetooth is on, permissions are
                // granted, the user owns the tag, DFU is supported with newer firmware, and the
                // tag is in status 0 or 1. Each failure shows its own error toast.
                if (!isBluetoothEnabled()) {
                    ToastUtils.showError(this, 2131820861);
                    return;
                }
                if (!checkPermissions()) {
                    return;
                }
                if (nut == null || !nut.isOwner || !nut.isDfuSupported() || !nut.hasNewFirmware()) {
                    ToastUtils.showError(this, 2131821300);
                    return;
                }
                if (nut.status == 1 || nut.status == 0) {
                    openFirmwareUpdate();
                } else {
                    ToastUtils.showError(this, 2131821378);
                }
                break;

            case 2131297342:
                openMap();
                break;

            case 2131297339:
                openFindPhone();
                break;

            case 2131297346:
                // Owners manage sharing. A user the tag is shared with can only remove the share,
                // after confirming.
                if (nut != null) {
                    if (nut.isOwner) {
                        openShareManage();
                    } else {
                        showDeleteSharedDialog();
                    }
                }
                break;

            case 2131297348:
                if (nut != null) {
                    // The silent row toggles: an active silent period is cancelled, otherwise the
                    // duration picker is shown.
                    if (nut.isSilentActive()) {
                        cancelSilentTime();
                    } else {
                        showSilentTimeDialog();
                    }
                }
                break;

            case 2131297344:
                openPermissionStatus();
                break;
        }
    }

    public void openAboutNut() {
        Intent intent = new Intent(this, AboutNutActivity.class);
        intent.putExtra("nut", nut);

        openActivity(intent);
    }

    /**
     * Clears the new-location flag and passes the tag to saveNutLocal before opening the map, so
     * the intent carries the cleared flag.
     */
    public void openMap() {
        if (nut != null && nut.newFoundLocation) {
            nut.newFoundLocation = false;
            saveNutLocal(nut);
        }

        Intent intent = new Intent(this, MapLocationActivity.class);
        intent.putExtra("nut", nut);

        openActivity(intent);
    }

    public void openFindDevice() {
        Intent intent = new Intent(this, FindDeviceActivity.class);
        intent.putExtra("nut", nut);

        openActivity(intent);
    }

    public void openFindPhone() {
        Intent intent = new Intent(this, FindPhoneActivity.class);
        intent.putExtra("nut", nut);

        launchForResult(intent, REQUEST_CODE_FIND_PHONE);
    }

    public void openWebPage() {
        Intent intent = new Intent(this, JumpWebViewActivity.class);
        // The product page URL gets the tag's deviceName as the pid query parameter.
        intent.putExtra("URL", AppConfig.PRODUCT_PAGE_URL + "?pid=" + nut.deviceName);

        openActivity(intent);
    }

    public final void openDfu() {
        Intent intent = new Intent(this, DfuActivity.class);
        intent.putExtra("nut", nut);

        openActivity(intent);
    }

    public void openPermissionStatus() {
        Intent intent = new Intent(this, PermissionStatusActivity.class);

        openActivity(intent);
    }

    // 打开设备分享管理
    public void openShareManage() {
        Intent shareIntent = new Intent(this, ShareManageActivity.class);
        shareIntent.putExtra("nut", nut);

        launchForResult(shareIntent, REQUEST_CODE_SHARE_MANAGE);
    }

    public void openAlertMode() {
        Intent intent = new Intent(this, AlertModeSettingActivity.class);
        intent.putExtra("nut", nut);

        launchForResult(intent, REQUEST_CODE_ALERT_MODE);
    }

    /**
     * Compares the versions as integers. For example, store version "12" against tag version "10"
     * installs the local file if it exists, or else downloads it. A store version that is not
     * newer asks the server instead. A non-numeric or empty version throws NumberFormatException,
     * which is only logged. The IOException catch covers the FirmwareDownloader calls.
     */
    public final void openFirmwareUpdate() {
        DeviceInfo deviceInfo = DeviceStore.getInstance().getDeviceInfo(nut.deviceName);
        if (deviceInfo != null && deviceInfo.firmware != null) {
            try {
                int latestVersion = Integer.parseInt(deviceInfo.firmware.version);
                int currentVersion = Integer.parseInt(nut.firmwareVersion);
                if (latestVersion > currentVersion) {
                    if (!TextUtils.isEmpty(deviceInfo.firmware.localPath) && new File(deviceInfo.firmware.localPath).exists()) {
                        FirmwareDownloader.startInstall(this, deviceInfo.firmware.localPath, this);
                    } else {
                        FirmwareDownloader.startDownload(this, deviceInfo.productId, deviceInfo.firmware, this);
                    }
                } else {
                    // 直接检查新的固件版本
                    checkFirmwareUpdate(String.valueOf(nut.deviceName), nut.firmwareVersion);
                }
            } catch (NumberFormatException e) {
                AppLogger.error(e, "format firmware version exception");
            } catch (IOException e) {
                AppLogger.error(e, "open asset directory error");
            }
        }
    }

    /**
     * Asks the server for the newest firmware for this product and version. The loading dialog
     * shown here is dismissed in both callbacks unless the activity is finishing.
     */
    public final void checkFirmwareUpdate(String productId, String version) {
        LoadingDialog.show(this);

        ApiClient.nutService().checkFirmwareVersion(new CheckFirmwareVersionRequestBody(productId, version)).enqueue(new ApiCallback() {
            @Override
            public void onFailure(ApiError error) {
                if (isFinishing()) {
                    return;
                }
                LoadingDialog.dismiss(NutSettingActivity.this);
                ApiErrorHandler.handle(NutSettingActivity.this, error.errorCode, error.errorMsg);
            }

            @Override
            public void onSuccess(String result) {
                if (isFinishing()) {
                    return;
                }
                LoadingDialog.dismiss(NutSettingActivity.this);
                // When the body does not parse to JSON, the dialog is closed and no toast appears.
                JSONObject data = ApiClient.parseJson(result);
                if (data != null) {
                    String firmware = data.optString("firmware");
                    if (!TextUtils.isEmpty(firmware)) {
                        FirmwareInfo firmwareInfo = GuideParser.fromJson(firmware, FirmwareInfo.class);
                        try {
                            if (firmwareInfo != null) {
                                int latestVersion = Integer.parseInt(firmwareInfo.version);
                                int currentVersion = Integer.parseInt(nut.firmwareVersion);
                                // Only a strictly newer numeric version is saved to DeviceStore
                                // and downloaded. Missing, older, equal or unparsable firmware all
                                // end in the same error toast.
                                if (latestVersion > currentVersion) {
                                    DeviceStore.getInstance().saveFirmware(nut.deviceName, firmwareInfo);
                                    FirmwareDownloader.startDownload(NutSettingActivity.this, nut.deviceName, firmwareInfo, NutSettingActivity.this);
                                    return;
                                }
                            }
                            ToastUtils.showError(NutSettingActivity.this, 2131821300);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            ToastUtils.showError(NutSettingActivity.this, 2131821300);
                        }
                    } else {
                        ToastUtils.showError(NutSettingActivity.this, 2131821300);
                    }
                }
            }
        });
    }

    /**
     * Redraws the header from the tag's status: image overlay type, status text, main button text,
     * colour, background, icon and visibility, and battery. The image and the owner check read the
     * field this.nut, and the texts read the argument; the callers shown here pass the field.
     */
    public final void updateNutView(Nut nut) {
        if (nut == null) {
            return;
        }

        trickImage = findViewById(2131296465);
        trickImage.setOnClickListener(this);
        ImageLoader.load(trickImage, this.nut);

        int trickType;
        String stateText;
        Drawable stateIcon = null;
        String mainActionText;
        boolean mainActionVisible;
        int mainActionTextColor;
        int mainActionBackground;
        switch (nut.status) {
            case 1:
                trickType = 6;
                stateText = getString(2131821019) + "｜"
                        + getString(2131821162) + " " + nut.getLastSeen();
                mainActionText = getString(2131821005);
                mainActionTextColor = getColorCompat(2131099694);
                mainActionVisible = true;
                mainActionBackground = 2131230833;
                stateIcon = ContextCompat.getDrawable(this, 2131230876);
                // A drawable needs bounds before setCompoundDrawables will show it; the minimum
                // size is used here.
                stateIcon.setBounds(0, 0, stateIcon.getMinimumWidth(), stateIcon.getMinimumHeight());
                break;
            case 2:
                trickType = 2;
                StringBuilder deviceStatus = new StringBuilder();
                // A nearby tag gets overlay type 5 and its own text instead of type 2.
                if (nut.isNearby()) {
                    trickType = 5;
                    deviceStatus.append(getString(2131821168));
                } else {
                    deviceStatus.append(getString(2131821018));
                }

                String streetName = nut.getLocationText(this);
                if (!TextUtils.isEmpty(streetName)) {
                    deviceStatus.append("｜").append(getString(2131821162)).append(" ").append(streetName);
                }

                stateText = deviceStatus.toString();

                mainActionText = getString(2131821285);
                mainActionTextColor = getColorCompat(2131099693);
                mainActionBackground = 2131230843;
                // In the lost state and the default state, the main button is visible only to the
                // owner. Other users get INVISIBLE, so the layout keeps its space.
                mainActionVisible = this.nut.isOwner;
                break;
            default:
                trickType = 2;
                StringBuilder deviceState = new StringBuilder();
                deviceState.append(getString(2131821018));

                String locationText = nut.getLocationText(this);
                if (!TextUtils.isEmpty(locationText)) {
                    deviceState.append("｜").append(getString(2131821162)).append(" ").append(locationText);
                }

                stateText = deviceState.toString();
                mainActionText = getString(2131821287);
                mainActionVisible = this.nut.isOwner;
                mainActionTextColor = getColorCompat(2131099693);
                mainActionBackground = 2131230843;
                break;
        }

        trickImage.setTrickType(trickType);
        ((TextView) findViewById(2131297364)).setText(stateText);
        Button mainActionBtn = findViewById(2131296391);
        mainActionBtn.setVisibility(mainActionVisible ? View.VISIBLE : View.INVISIBLE);
        mainActionBtn.setText(mainActionText);
        mainActionBtn.setTextColor(mainActionTextColor);
        mainActionBtn.setBackgroundResource(mainActionBackground);
        mainActionBtn.setOnClickListener(this);
        mainActionBtn.setCompoundDrawables(stateIcon, null, null, null);

        if (nut.hasBattery() && nut.hasBattery()) {
            TextView batteryView = findViewById(2131297334);
            if (batteryView != null) {
                // "%s%%" formats the battery as a percentage: battery 85 gives "85%".
                String batteryStr = String.format("%s%%", this.nut.battery);
                batteryView.setText(TextUtils.isEmpty(batteryStr) ? "-" : batteryStr);
            }
        }
    }

    /**
     * Asks the server to mark the tag lost. On success the status becomes 2, the tag goes to
     * saveNutLocal and an analytics event is sent. Error 202 opens the blacklist alert, 305 has
     * its own toast, and any other code gets a generic one.
     */
    public final void declareLost(final Nut nut) {
        if (nut == null) {
            return;
        }

        LoadingDialog.show(NutSettingActivity.this);
        ApiClient.nutService().declareLosing("create", new DeclareLosingRequestBody(nut.tagId, null)).enqueue(new ApiCallback() {
            @Override
            public void onFailure(ApiError error) {
                LoadingDialog.dismiss(NutSettingActivity.this);
                switch (error.errorCode) {
                    case 202:
                        handleBlacklisted();
                        break;
                    case 305:
                        ToastUtils.showError(NutSettingActivity.this, 2131820916);
                        break;
                    default:
                        ToastUtils.showError(NutSettingActivity.this, 2131821288);
                        break;
                }
            }

            @Override
            public void onSuccess(String result) {
                LoadingDialog.dismiss(NutSettingActivity.this);
                ToastUtils.showError(NutSettingActivity.this, 2131821289);

                nut.status = 2;
                saveNutLocal(nut);
                trackNutEvent("event_device_declare_lost", nut);
            }
        });
    }

    public final void revokeDeclaration(final Nut nut) {
        if (nut == null) {
            return;
        }

        LoadingDialog.show(NutSettingActivity.this);
        // Sends the whole tag (status already 0) as an update. The request runs on the io
        // scheduler and the result is delivered on the main thread, so the views can be touched in
        // the callbacks.
        ApiClient.nutService().bindNut("v3", "update", new UpdateNutRequestBody(nut)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {
                        LoadingDialog.dismiss(NutSettingActivity.this);

                        nut.status = 0;
                        saveNutLocal(nut);
                        trackNutEvent("event_device_declare_cancel", nut);
                    }

                    @Override
                    public void onError(Throwable t) {
                        LoadingDialog.dismiss(NutSettingActivity.this);
                        // The revoke dialog is offered only in status 2, so the lost state is
                        // restored when the server did not accept the change.
                        nut.status = 2;
                        ToastUtils.showError(NutSettingActivity.this, 2131821284);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Removes a share this user received. On success the local tag is removed, a remove command is
     * sent to the device, and the screen goes back.
     */
    public final void deleteSharedDevice(final Nut nut) {
        if (nut == null) {
            return;
        }

        LoadingDialog.show(this);
        ApiClient.shareService().deleteShared(new DeleteSharedRequestBody(nut.uuid, "")).enqueue(new ApiCallback() {
            @Override
            public void onFailure(ApiError error) {
                LoadingDialog.dismiss(NutSettingActivity.this);
                switch (error.errorCode) {
                    // Errors 318 and 316 are handled like success for the local data: the tag is
                    // removed and the screen closes, but no remove command is sent.
                    case 318:
                    case 316:
                        removeNut(NutSettingActivity.this.nut);
                        onBackPressed();
                        break;
                    default:
                        ApiErrorHandler.handle(NutSettingActivity.this, error.errorCode, error.errorMsg);
                        break;
                }
            }

            @Override
            public void onSuccess(String result) {
                LoadingDialog.dismiss(NutSettingActivity.this);

                removeNut(nut);

                sendCommand(CommandBuilder.buildRemoveCommand(nut.deviceId, false));

                onBackPressed();
            }
        });
    }

    /**
     * The confirm dialog's tag, "declare_lost", is what routes the positive button back to
     * declareLost through onClick(DialogFragment, int).
     */
    public final void showDeclareLostDialog() {
        String title = getString(2131820856);

        DialogBuilder.Builder builder = new DialogBuilder.Builder(NutSettingActivity.this)
                .setNegativeButton(2131820793, null)
                .setPositiveButton(2131820795, NutSettingActivity.this);

        ConfirmDialog.create(nut, title, builder).show(this, "declare_lost");
    }

    public final void showDeclareRevokeDialog() {
        String title = getString(2131820851);

        DialogBuilder.Builder builder = new DialogBuilder.Builder(NutSettingActivity.this)
                .setNegativeButton(2131820793, null)
                .setPositiveButton(2131820795, NutSettingActivity.this);

        ConfirmDialog.create(nut, title, builder).show(NutSettingActivity.this, "declare_revoke");
    }

    /**
     * Shows a snackbar whose action depends on the status. Status 2 reveals an inline hint panel
     * with a close button, status 0 opens RepairActivity, and any other value gives an action that
     * does nothing.
     */
    public final void showStatusHint(final int status) {
        View rootView = findViewById(2131296963);

        ViewUtils.showSnackbar(rootView, 2131821258, 2131821257, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status == 2) {
                    View hintView = findViewById(2131296617);
                    TextView hintTv = findViewById(2131297201);
                    hintTv.setText(2131821269);
                    hintView.setVisibility(View.VISIBLE);
                    findViewById(2131296410).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View hintView = findViewById(2131296617);
                            hintView.setVisibility(View.GONE);
                        }
                    });
                } else if (status == 0) {
                    Intent intent = new Intent(NutSettingActivity.this, RepairActivity.class);

                    openActivity(intent);
                }
            }
        });
    }

    /**
     * The picker reports the chosen key through the result listener. It is not shown once the
     * activity is finishing, because a fragment transaction would fail then.
     */
    public void showSilentTimeDialog() {
        DialogHelper dialogHelper = DialogHelperFactory.create();
        dialogHelper.setResultListener((requestKey, result) -> onSilentTimeSelected(requestKey, result));

        if (!isFinishing()) {
            dialogHelper.show(getSupportFragmentManager());
        }
    }

    /**
     * Maps the picker key to a duration in seconds. For example, "temp_silent_time_3" gives 2 × 60
     * × 60 = 7200. Unknown keys give 0, and then nothing changes.
     */
    private void onSilentTimeSelected(String key, Bundle result) {
        int silentTime;
        switch (key) {
            case "temp_silent_time_1":
                silentTime = 30 * 60;
                break;
            case "temp_silent_time_2":
                silentTime = 60 * 60;
                break;
            case "temp_silent_time_3":
                silentTime = 2 * 60 * 60;
                break;
            case "temp_silent_time_4":
                silentTime = 4 * 60 * 60;
                break;
            case "temp_silent_time_6":
                silentTime = 6 * 60 * 60;
                break;
            default:
                silentTime = 0;
                break;
        }

        if (silentTime > 0 && nut != null) {
            // The end time is an absolute value: now plus the duration in seconds, later turned
            // back into remaining time by startCountDown.
            nut.tempSilentTime = AppUtils.nowSeconds() + silentTime;

            saveNut();

            // Alerts are switched off on the device for the silent period.
            sendCommand(CommandBuilder.setAlertSwitch(nut.deviceId, false));

            TextView silentTimeView = findViewById(2131297349);
            if (silentTimeView != null) {
                silentTimeView.setText(nut.getSilentTimeText());
            }

            ToastUtils.show(this, 2131821234);

            startCountDown();
        }
    }

    /**
     * Ends silent mode early. Alerts are switched back on only if the tag is connected, and the
     * silent text is cleared even when nut is null.
     */
    public void cancelSilentTime() {
        if (nut != null) {
            nut.tempSilentTime = 0;

            saveNut();

            sendCommand(CommandBuilder.setAlertSwitch(nut.deviceId, nut.isConnected()));

            ToastUtils.show(this, 2131821233);

            cancelCountDown();
        }

        TextView silentTimeView = findViewById(2131297349);
        if (silentTimeView != null) {
            silentTimeView.setText("");
        }
    }

    /**
     * Fills the settings rows from the tag and attaches this activity as click listener. The map,
     * alert-mode, find-phone and silent rows are shown only to the owner.
     */
    public final void refreshDetailViews() {
        if (nut == null) {
            return;
        }

        boolean isOwner = nut.isOwner;
        findViewById(2131297342).setOnClickListener(this);
        TextView noticeDot = findViewById(2131297343);
        noticeDot.setText(this.nut.newFoundLocation ? getString(2131821012) : "");

        findViewById(2131296637).setVisibility(isOwner ? View.VISIBLE : View.GONE);
        findViewById(2131297335).setOnClickListener(this);
        TextView alertText = findViewById(2131297336);
        alertText.setText(nut.isAlertModeOn() ? getString(2131821176) : getString(2131821175));

        findViewById(2131296638).setVisibility(isOwner ? View.VISIBLE : View.GONE);
        findViewById(2131297339).setOnClickListener(this);
        TextView findPhoneText = findViewById(2131297340);
        findPhoneText.setText(nut.isFindPhoneEnabled() ? getString(2131821176) : getString(2131821175));

        findViewById(2131296639).setVisibility(isOwner ? View.VISIBLE : View.GONE);
        findViewById(2131297348).setOnClickListener(this);
        TextView silentTimeText = findViewById(2131297349);
        silentTimeText.setText(nut.getSilentTimeText());

        // Resumes the countdown for a silent period that was already running, so the remaining
        // time keeps updating.
        if (nut.isSilentActive()) {
            startCountDown();
        }

        findViewById(2131297346).setOnClickListener(this);
        String sharedText = "";
        // Owners see how many users they share with (empty when 0). Other users see the name of
        // the first entry in sharedUsers.
        if (nut.isOwner) {
            List<ShareUserInfo> shareUserInfos = nut.sharedUsers;
            if (shareUserInfos != null) {
                int shareCount = shareUserInfos.size();
                if (shareCount > 0) {
                    sharedText = shareCount + "";
                }
            }
        } else {
            List<ShareUserInfo> shareUserInfos = this.nut.sharedUsers;
            if (shareUserInfos != null && shareUserInfos.size() > 0) {
                // 显示已共享的用户名称
                ShareUserInfo shareUserInfo = this.nut.sharedUsers.get(0);

                sharedText = shareUserInfo.name;
            }
        }
        ((TextView) findViewById(2131297347)).setText(sharedText);

        findViewById(2131297337).setOnClickListener(this);
        // The new-firmware badge is changed only for tags that support DFU; otherwise it keeps its
        // layout visibility.
        if (nut.isDfuSupported()) {
            findViewById(2131297338).setVisibility(nut.hasNewFirmware() ? View.VISIBLE : View.GONE);
        }

        findViewById(2131297333).setOnClickListener(this);
        if (nut.hasBattery() && nut.hasBattery()) {
            TextView batteryView = findViewById(2131297334);
            String batteryStr = String.format("%s%%", nut.battery);
            batteryView.setText(TextUtils.isEmpty(batteryStr) ? "-" : batteryStr);
        }

        findViewById(2131297344).setOnClickListener(this);
        findViewById(2131297341).setOnClickListener(this);
    }

    /**
     * Stores the value in nut.rssi and rewrites the status line as connected when status is 1,
     * otherwise as not connected, with the last-seen value after it.
     */
    public final void updateBatteryStatus(int batteryRssi) {
        if (nut != null) {
            nut.rssi = batteryRssi;

            StringBuilder deviceState = new StringBuilder();

            if (nut.status == 1) {
                deviceState.append(getString(2131821019));
            } else {
                deviceState.append(getString(2131821018));
            }

            deviceState.append("｜").append(getString(2131821162)).append(" ").append(nut.getLastSeen());

            ((TextView) findViewById(2131297364)).setText(deviceState.toString());
        }
    }

    /**
     * Stores the value in nut.rssi. Unlike updateBatteryStatus, it rewrites the status line only
     * when status is 1.
     */
    public final void updateBattery(int batteryRssi) {
        if (nut != null) {
            nut.rssi = batteryRssi;

            if (nut.status == 1) {
                ((TextView) findViewById(2131297364)).setText(getString(2131821019)
                        + "｜" + getString(2131821162) + " " + nut.getLastSeen());
            }
        }
    }

    public final void saveNut() {
        saveNutLocal(nut);
    }

    /**
     * Both calls are wrapped in try/catch and only print a failure. Posting again while a chain is
     * running would start a second chain.
     */
    public final void postRefresh() {
        try {
            handler.post(refreshTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stopRefresh() {
        try {
            handler.removeCallbacks(refreshTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Stopping before super means no signal reads are sent while the screen is not in the
        // foreground; onResume restarts them.
        stopRefresh();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        postRefresh();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The service connection is held from onStart to onStop, which matches the period in which
        // sendCommand and handleMessage are used here.
        connectService();
    }

    @Override
    public void onStop() {
        disconnectService();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Cancels the silent countdown so its ticks no longer look up views of a destroyed
        // activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results leave the screen as it is.
        if (resultCode != RESULT_OK) {
            return;
        }
        Nut result;
        switch (requestCode) {
            case REQUEST_CODE_ALERT_MODE:
                // The alert-mode result replaces the whole nut field with the returned object. The
                // other two results copy only their own field into the current tag.
                if (data != null && !isFinishing() && (nut = data.getParcelableExtra("nut")) != null) {
                    TextView alertText = findViewById(2131297336);
                    alertText.setText(nut.isAlertModeOn() ? getString(2131821176) : getString(2131821175));
                }
                break;
            case REQUEST_CODE_FIND_PHONE:
                if (data != null && !isFinishing() && (result = data.getParcelableExtra("nut")) != null) {
                    if (nut != null) {
                        nut.findPhoneEnabled = result.findPhoneEnabled;
                        TextView findPhoneText = findViewById(2131297340);
                        findPhoneText.setText(nut.isFindPhoneEnabled() ? getString(2131821176) : getString(2131821175));
                    }
                }
                break;
            case REQUEST_CODE_SHARE_MANAGE:
                if (data != null && !isFinishing() && (result = data.getParcelableExtra("nut")) != null) {
                    if (nut != null) {
                        nut.setSharedUsers(result.sharedUsers);
                        if (nut.sharedUsers != null) {
                            TextView shareText = findViewById(2131297347);
                            int shareCount = nut.sharedUsers.size();
                            // For example, three shared users show "3"; an empty list clears the
                            // text.
                            shareText.setText(shareCount > 0 ? shareCount + "" : "");
                        }
                    }
                }
                break;
        }
    }

    /**
     * Tells the sliding panel how far the NestedScrollView is scrolled. With onTop it returns the
     * distance from the top. Otherwise it returns the distance left to the bottom: a child bottom
     * of 2000, height 800 and scrollY 1200 give 0, meaning fully scrolled. Any other view type
     * reports 0.
     */
    public class ScrollableViewHelper extends com.sothree.slidinguppanel.ScrollableViewHelper {
        @Override
        public int getScrollableViewScrollPosition(View view, boolean onTop) {
            if (scrollView instanceof NestedScrollView) {
                if (onTop) {
                    return scrollView.getScrollY();
                } else {
                    FrameLayout frameLayout = (FrameLayout) scrollView;
                    return frameLayout.getChildAt(0).getBottom() - (frameLayout.getHeight() + frameLayout.getScrollY());
                }
            }
            return 0;
        }
    }

    /**
     * Restarts the silent countdown from the stored end time. For example, 90 seconds left gives a
     * 90000 ms timer that updates the silent text every second and clears it when finished.
     */
    public void startCountDown() {
        cancelCountDown();

        if (nut != null && nut.isSilentActive()) {
            final long countTime = (nut.tempSilentTime - AppUtils.nowSeconds()) * 1000;
            countDownTimer = new CountDownTimer(countTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    TextView silentTimeView = findViewById(2131297349);
                    if (silentTimeView != null) {
                        silentTimeView.setText(nut.getSilentTimeText());
                    }
                }

                @Override
                public void onFinish() {
                    TextView silentTimeView = findViewById(2131297349);
                    if (silentTimeView != null) {
                        silentTimeView.setText("");
                    }
                }
            };

            countDownTimer.start();
        }
    }

    public void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * The tag "sub_delete_shared" routes the positive button to the analytics event and
     * deleteSharedDevice.
     */
    public final void showDeleteSharedDialog() {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(NutSettingActivity.this)
                .setPositiveButton(2131820795, NutSettingActivity.this)
                .setNegativeButton(2131820793, null);
        ConfirmDialog.create(nut, getString(2131820860), builder).show(this, "sub_delete_shared");
    }

    /**
     * Sends the delete analytics event. A null tag or category is reported as "Null", and
     * deviceName is turned into a string through concatenation.
     */
    public final void trackDeleteEvent(Nut nut, String from) {
        Map<String, String> reportTags = new HashMap<>();
        reportTags.put("key_device_id", nut != null ? (nut.deviceName + "") : "Null");
        reportTags.put("key_device_type", nut != null && nut.category != null ? nut.category : "Null");
        reportTags.put("key_device_status", from);

        Analytics.onEvent(this, "event_device_delete", reportTags);
    }

    /**
     * Sends the named event with the device id and type (the same fallbacks as trackDeleteEvent)
     * plus the current hour period from Analytics.
     */
    public final void trackNutEvent(String eventName, Nut nut) {
        Map<String, String> reportTags = new HashMap<>();
        reportTags.put("key_device_id", nut != null ? (nut.deviceName + "") : "Null");
        reportTags.put("key_device_type", nut != null && nut.category != null ? nut.category : "Null");
        reportTags.put("key_hour_period", Analytics.getHourPeriod());

        Analytics.onEvent(this, eventName, reportTags);
    }

    // 显示绑定guide
    public final void showBindGuide() {
        // The guide can be closed only through its buttons. The positive button opens the
        // permission status screen.
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
        builder.setTitle(2131821374);
        builder.setMessage(2131820878);
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        builder.setNegativeButton(2131820803, null);
        builder.setPositiveButton(2131820807, (dialog, which) -> onPermissionDialogClick(dialog, which));

        builder.create().show(this);
    }

    /**
     * The firmware update needs the Bluetooth permissions: true when they are granted, else they
     * are asked for (the update is tapped again once they are).
     */
    public final boolean checkPermissions() {
        if (PermissionUtils.hasPermissions(this)) {
            return true;
        }
        // 104 is the request code that comes back with the permission result.
        PermissionUtils.requestPermission(this, 104);
        return false;
    }

    /** The server refuses to declare this tag lost: it is on its blacklist (error 202). */
    public final void handleBlacklisted() {
        ConfirmDialog.createAlert(this, 0, R.string.declare_blacklisted, android.R.string.ok, null).show(this);
    }
}
