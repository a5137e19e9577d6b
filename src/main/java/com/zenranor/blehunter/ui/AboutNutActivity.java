/*
 * Shows the details of one Nut received in the launching intent under "nut", and lets its owner
 * edit the name, description, category and photo, copy fields to the clipboard, open hidden
 * screens by repeated taps, and delete or stop sharing the device. View taps arrive in
 * onClick(View), dialog buttons in onClick(DialogFragment, int) keyed by the dialog tag,
 * child-screen results in onActivityResult by request code, and device-service replies in
 * handleMessage. currentNut is the shared state: every editor mutates it, updates the matching
 * view and persists it through saveNut. Deleting a connected device sends a remove command and
 * waits up to 30 seconds for a type 57 reply before unbindNut, deleteNutRemote and exitWithNut run
 * in turn.
 */
package com.zenranor.blehunter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.DeleteSharedRequestBody;
import com.zenranor.blehunter.ui.widget.CircleImageView;

import com.zenranor.blehunter.Analytics;
import com.zenranor.blehunter.ImageLoader;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import lib.app.core.ble.CommandBuilder;
import app.shared.core.model.DeviceInfo;
import app.shared.core.store.DeviceStore;
import com.zenranor.blehunter.ui.fragment.dialog.ConfirmDialog;
import com.zenranor.blehunter.ui.fragment.dialog.DialogBuilder;
import lib.app.core.ui.widget.dialog.DialogButtonListener;
import com.wellelio.nutapp.ui.fragment.dialog.PickPhotoBLDialog;
import com.zenranor.blehunter.ui.fragment.dialog.InputTextDialog;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import app.shared.core.util.ImagePicker;
import app.shared.core.util.PermissionUtils;
import app.shared.core.account.UserManager;
import app.shared.core.util.StringUtils;
import app.shared.core.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;
import timber.log.Timber;
import androidx.fragment.app.DialogFragment;

public class AboutNutActivity extends BaseActivity implements View.OnClickListener, DialogButtonListener {

    /**
     * Set once in onCreate from the intent extra; every handler reads or mutates this same object,
     * and child screens receive it as their "nut" extra.
     */
    public Nut currentNut;
    // 连续点击计数（用于触发隐藏功能）
    public int mainTapCount = 0;
    /**
     * Tap counters only grow during the activity's life; whether a tap unlocks the hidden action
     * is decided by PermissionUtils.isTapThreshold on the running count.
     */
    public int batteryTapCount = 0;
    public int advancedTapCount = 0;
    /**
     * Both the name and description editors use the same "input_text" dialog tag, so this flag,
     * set just before the dialog is shown, tells the dialog handler which field the typed text
     * belongs to.
     */
    public boolean editingName = false;
    /**
     * Kept so that starting a new delete countdown cancels the previous one and onDestroy can stop
     * it.
     */
    private CountDownTimer deleteCountdownTimer;
    /**
     * Runs 30 seconds with ignored one-second ticks; it is started when a connected device is
     * deleted and cancelled when the type 57 reply arrives, so onFinish only fires if no reply
     * came in time.
     */
    public CountDownTimer disconnectTimer = new CountDownTimer(30000L, 1000L) {
        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            LoadingDialog.dismiss(AboutNutActivity.this);
            ToastUtils.show(AboutNutActivity.this, getString(R.string.missed_device_unlink_timeout));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.fragment_about_nut);
        setToolbarTitle(R.string.about_nut);
        // Intent and extra go through checkNotNull before use, and the rest of the class relies on
        // currentNut having been set here.
        Intent intent = checkNotNull(getIntent());
        Nut nut = intent.getParcelableExtra("nut");
        currentNut = checkNotNull(nut);
        showNutInfo(currentNut);
    }

    // 显示Nut详细信息
    public final void showNutInfo(Nut info) {
        // Each text field falls back to "-" when its value is empty, so an empty name, for
        // example, shows "-" rather than a blank row.
        if (info != null) {
            //图片
            CircleImageView photoImg = (CircleImageView) findViewById(R.id.image);
            // Loads from currentNut rather than info; they are the same object when called from
            // onCreate.
            ImageLoader.load(photoImg, currentNut);

            //名称
            TextView titleView = (TextView) findViewById(R.id.title);
            String title = info.name;
            title = TextUtils.isEmpty(title) ? "-" : title;
            titleView.setText(title);

            //描述
            TextView descriptionView = (TextView) findViewById(R.id.desc);
            String desc = info.description;
            desc = TextUtils.isEmpty(desc) ? "-" : desc;
            descriptionView.setText(desc);

            //类型
            TextView typeView = (TextView) findViewById(R.id.type);
            typeView.setText(info.category);

            //配对时间
            TextView matchView = (TextView) findViewById(R.id.match);
            String match = StringUtils.formatTime(info.updateTime);
            match = TextUtils.isEmpty(match) ? "-" : match;
            matchView.setText(match);

            //Hunter ID
            TextView hunterIdView = (TextView) findViewById(R.id.hunter_id);
            String hunterId = String.valueOf(info.deviceName);
            hunterId = TextUtils.isEmpty(hunterId) ? "-" : hunterId;
            hunterIdView.setText(hunterId);

            //Tag ID
            TextView tagIdView = (TextView) findViewById(R.id.tag_id);
            String tagId = info.tagId;
            tagId = TextUtils.isEmpty(tagId) ? "-" : tagId;
            tagIdView.setText(tagId);

            //设备地址
            TextView macView = (TextView) findViewById(R.id.address);
            String macAddress = info.getMacAddress();
            macAddress = TextUtils.isEmpty(macAddress) ? "-" : macAddress;
            macView.setText(macAddress);
            //固件版本
            TextView versionView = (TextView) findViewById(R.id.firmware);
            String version = info.firmwareVersion;
            version = TextUtils.isEmpty(version) ? "-" : version;
            versionView.setText(version);
            //型号
            TextView modelView = (TextView) findViewById(R.id.model);
            String model = info.manufactureName;
            model = TextUtils.isEmpty(model) ? "-" : model;
            modelView.setText(model);
            // 电池电量
            TextView batteryView = (TextView) findViewById(R.id.battery);
            String battery = "";
            // Battery is shown only while the device is connected and reports a battery; a level
            // of 80 becomes "80%", the doubled percent sign being a literal percent in
            // String.format.
            if (info.isConnected() && info.hasBattery()) {
                battery = String.format("%s%%", info.battery);
            }
            battery = TextUtils.isEmpty(battery) ? "-" : battery;
            batteryView.setText(battery);
            //所有者信息
            TextView ownView = (TextView) findViewById(R.id.own);
            // Ownership picks between two string resources depending on isOwner.
            int own = info.isOwner ? R.string.own_is_owner : R.string.own_is_shared;
            ownView.setText(getString(own));

        }
        //图片
        findViewById(R.id.image).setOnClickListener(this);
        // 更换图片
        findViewById(R.id.share).setOnClickListener(this);
        //标题
        findViewById(R.id.title_layout).setOnClickListener(this);
        //类型
        findViewById(R.id.root_type).setOnClickListener(this);
        //描述
        findViewById(R.id.descrip_layout).setOnClickListener(this);
        //配对时间
        findViewById(R.id.root_match).setOnClickListener(this);
        // Hunter ID
        findViewById(R.id.root_hunter_id).setOnClickListener(this);
        // 硬件编码
        findViewById(R.id.root_tag_id).setOnClickListener(this);
        // 设备地址
        findViewById(R.id.root_address).setOnClickListener(this);
        // 固件版本号
        findViewById(R.id.root_firmware).setOnClickListener(this);
        // 型号
        findViewById(R.id.root_model).setOnClickListener(this);
        // 电池电量详情
        findViewById(R.id.root_battery).setOnClickListener(this);
        //删除按钮
        findViewById(R.id.delete).setOnClickListener(this);
        // 高级设置（隐藏功能）
        findViewById(R.id.advanced_setting).setOnClickListener(this);
    }


    // 导航至app主界面
    public final void goToMainActivity() {
        // CLEAR_TOP brings an existing MainActivity to the front and closes the screens stacked
        // above it, including this one.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openActivity(intent);
    }

    // 删除Nut信息
    public final void exitWithNut(Nut unbindNut) {
        // Removes the Nut through removeNut, then leaves for the main screen; a null Nut does
        // nothing.
        if (unbindNut != null) {
            removeNut(unbindNut);
            goToMainActivity();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages are dropped once the activity is finishing, and only what 61 is handled; its
        // data bundle carries the command reply.
        if (isFinishing()) {
            return;
        }
        Bundle data = msg.getData();
        if (msg.what == 61) {
            //断开设备和App连接的情况
            onDeviceControlResult(data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service is bound only between onStart and onStop, so command replies reach
        // handleMessage only while the screen is visible.
        connectService();
    }

    @Override
    public void onStop() {
        disconnectService();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Both timers are cancelled and nulled so no tick touches a destroyed activity; other code
        // checks disconnectTimer for null before use.
        if (deleteCountdownTimer != null) {
            deleteCountdownTimer.cancel();
            deleteCountdownTimer = null;
        }
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After a grant the permission check runs again; for example, granting camera (102) leads
        // to a storage request (101), and granting that opens the photo picker.
        if (requestCode == 101
                || requestCode == 102) {
            if (PermissionUtils.isAllGranted(grantResults)) {
                checkPhotoPermissionAndPick();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Result carrying the crop path read by ImagePicker.getCropPath; the path becomes
            // picUrl, the image is reloaded and the Nut is saved.
            case 6709:
                if (data == null) {
                    Timber.e("crop image error");
                    return;
                }

                if (currentNut != null) {
                    currentNut.picUrl = ImagePicker.getCropPath(data);
                    ImageLoader.load((ImageView) findViewById(R.id.image), currentNut);
                    saveNut(currentNut);
                }
                break;
            // Result of SettingCategoryActivity, launched with 103 from the category row; an empty
            // category leaves the Nut unchanged.
            case 103:
                if (data == null || isFinishing()) {
                    break;
                }
                String category = data.getStringExtra("selected_category");

                if (currentNut != null && !TextUtils.isEmpty(category)) {
                    currentNut.category = category;
                    ImageLoader.load((CircleImageView) findViewById(R.id.image), currentNut);

                    ((TextView) findViewById(R.id.type)).setText(currentNut.category);
                    saveNut(currentNut);

                }
                break;
            // Result of ShareManageActivity (104); only sharedUsers is copied, so a later delete
            // sees the current share list.
            case 104:
                if (data == null || isFinishing()) {
                    break;
                }
                Nut updatedNut = data.getParcelableExtra("nut");
                if (currentNut != null && updatedNut != null) {
                    currentNut.setSharedUsers(updatedNut.sharedUsers);
                }
                break;
        }
    }

    @Override
    public void onClick(DialogFragment fragment, int button) {
        // The tag set in each dialog's show call selects which action the button confirms.
        String tag = fragment.getTag();
        switch (tag) {
            // Shared (non-owner) user stops sharing; the server call and local cleanup happen in
            // deleteSharedNut.
            case TAG_SUB_DELETE: {
                //取消分享
                final Nut unbindNut = currentNut;
                deleteSharedNut(unbindNut);
                break;
            }
            // Shown by both showUnbindDialog and showDeleteDialog; login is checked again because
            // the dialog may outlive the earlier check.
            case TAG_DELETE: {
                //删除
                if (!UserManager.getInstance().isLoggedIn()) {
                    ToastUtils.show(this, R.string.not_logged_in);
                    return;
                }
                final Nut unbindNut = currentNut;
                if (unbindNut == null) {
                    return;
                }
                // Connected devices get a remove command with flag true and the flow waits for the
                // reply in onDeviceControlResult, guarded by disconnectTimer; otherwise a remove
                // command with flag false is sent and unbinding proceeds at once.
                if (unbindNut.isConnected()) {
                    final Bundle command = CommandBuilder.buildRemoveCommand(currentNut.deviceId, true);
                    sendCommand(command);
                    LoadingDialog.show(this, getString(R.string.loading_unbind), false);
                    if (disconnectTimer != null) {
                        disconnectTimer.start();
                    }
                } else {
                    final Bundle command = CommandBuilder.buildRemoveCommand(currentNut.deviceId, false);
                    sendCommand(command);
                    unbindNut(unbindNut);
                }
                break;
            }
            // An owner whose Nut still has shared users is sent to share management instead of
            // deleting.
            case TAG_MASTER_DELETE:
                //为他人分享
                openShareManage();
                break;
            // The name is written only when changed, while the description is written on every
            // confirm, even with identical text.
            case "input_text": {
                String input = ((InputTextDialog) fragment).getInputText();
                if (editingName) {
                    if (currentNut != null) {
                        String oldValue = currentNut.name;
                        // The name is saved only when it differs from the old value. An
                        // unchanged name causes no write.
                        if (!TextUtils.equals(oldValue, input)) {
                            currentNut.name = input;
                            ((TextView) findViewById(R.id.title)).setText(input);
                            saveNut(currentNut);
                        }
                    }
                } else {
                    if (currentNut != null) {
                        currentNut.description = input;
                        ((TextView) findViewById(R.id.desc)).setText(input);
                        saveNut(currentNut);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Rows without a case, such as none here, are ignored by the default branch.
        switch (view.getId()) {
            case R.id.image:
            case R.id.share:
                checkPhotoPermissionAndPick();
                break;
            case R.id.title_layout:
                editTitle();
                break;
            case R.id.descrip_layout:
                editDescription();
                break;
            case R.id.root_type:
                if (currentNut != null) {
                    Intent intent = new Intent(AboutNutActivity.this, SettingCategoryActivity.class);
                    intent.putExtra("nut", currentNut);
                    launchForResult(intent, 103);
                }
                break;
            case R.id.root_match:
                // Once the threshold is reached, the pairing row switches from updateTime to
                // bindTime.
                ++mainTapCount;
                if (currentNut != null && PermissionUtils.isTapThreshold(mainTapCount)) {
                    String bindTime = StringUtils.formatTime(currentNut.bindTime);
                    ((TextView) findViewById(R.id.match)).setText(
                            TextUtils.isEmpty(bindTime) ? "-" : bindTime);
                }
                break;
            case R.id.root_battery:
                // Enough taps open the battery list for this device's id.
                ++batteryTapCount;
                if (currentNut != null && PermissionUtils.isTapThreshold(batteryTapCount)) {
                    Intent intent = new Intent(AboutNutActivity.this, BatteryListActivity.class);
                    intent.putExtra("device_id", currentNut.deviceId);
                    openActivity(intent);
                }
                break;
            // Copy rows act only when the value is non-empty, so "-" placeholders are never
            // copied.
            case R.id.root_address:
                if (currentNut != null && !TextUtils.isEmpty(currentNut.getMacAddress())) {
                    PermissionUtils.copyText(this, getString(R.string.address),
                            currentNut.getMacAddress());
                }
                break;
            case R.id.root_model:
                if (currentNut != null && !TextUtils.isEmpty(currentNut.manufactureName)) {
                    PermissionUtils.copyText(this, getString(R.string.model),
                            currentNut.manufactureName);
                }
                break;
            case R.id.root_firmware:
                if (currentNut != null && !TextUtils.isEmpty(currentNut.firmwareVersion)) {
                    PermissionUtils.copyText(this, getString(R.string.firmware),
                            currentNut.firmwareVersion);
                }
                break;
            case R.id.root_tag_id:
                if (currentNut != null && !TextUtils.isEmpty(currentNut.tagId)) {
                    PermissionUtils.copyText(this, getString(R.string.tag_id),
                            currentNut.tagId);
                }
                break;
            case R.id.root_hunter_id:
                // Enough taps reveal the hidden advanced setting row, whose click is handled
                // below.
                ++advancedTapCount;
                if (PermissionUtils.isTapThreshold(advancedTapCount)) {
                    findViewById(R.id.advanced_setting).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.delete:
                // Owners (and a null Nut, which onDeleteClicked then ignores) go through the
                // delete flow; shared users get the stop-sharing dialog.
                if (currentNut == null || currentNut.isOwner) {
                    onDeleteClicked();
                } else {
                    showSubDeleteDialog();
                }
                break;
            case R.id.advanced_setting:
                if (currentNut != null) {
                    Intent intent = new Intent(AboutNutActivity.this, AdvancedSettingActivity.class);
                    intent.putExtra("nut", currentNut);
                    openActivity(intent);
                }
                break;
            default:
                break;

        }
    }

    // 处理设备控制命令的回调结果
    public final void onDeviceControlResult(Bundle bundle) {
        // Replies for other devices or other command types are ignored; only type 57 ends a
        // pending delete.
        if (bundle == null) {
            Timber.e("device control callback fail, command is null.");
            return;
        }
        int type = CommandBuilder.getCommand(bundle);
        String deviceId = CommandBuilder.getDeviceId(bundle);
        if (isNotCurrentNut(deviceId)) {
            return;
        }
        // A success flag maps the device status to an analytics value (1 to "value_connect", 2 to
        // "value_lost", anything else to "value_disconnect") before unbinding; a failure flag only
        // shows the timeout toast.
        if (type == 57) {
            boolean flag = CommandBuilder.getFlag(bundle);
            if (disconnectTimer != null) {
                disconnectTimer.cancel();
            }
            LoadingDialog.dismiss(this);
            if (flag) {
                int deviceStatus = currentNut.status;
                String value;
                if (deviceStatus == 1) {
                    value = "value_connect";
                } else if (deviceStatus == 2) {
                    value = "value_lost";
                } else {
                    value = "value_disconnect";
                }
                sendDeleteEvent(currentNut, value);
                unbindNut(currentNut);
            } else {
                ToastUtils.show(this, R.string.missed_device_unlink_timeout);
            }
        }
    }

    /**
     * Builds the delete analytics event; a missing Nut or category is reported as "Null", and
     * deviceName is turned into a string by concatenation.
     */
    public final void sendDeleteEvent(Nut nut, String status) {
        Map<String, String> map = new HashMap<>();
        //设备信息
        String deviceIdValue = "Null";
        if (nut != null) {
            deviceIdValue = "" + nut.deviceName;
        }
        map.put("key_device_id", deviceIdValue);
        String deviceTypeValue = "Null";
        if (nut != null && nut.category != null) {
            deviceTypeValue = nut.category;
        }
        map.put("key_device_type", deviceTypeValue);
        map.put("key_device_status", status);

        Analytics.onEvent(this, "event_device_delete", map);
    }

    /**
     * True when no Nut is loaded or the ids differ; currentNut.deviceId is the receiver of equals,
     * so it must not be null.
     */
    public final boolean isNotCurrentNut(String deviceId) {
        return currentNut == null || !currentNut.deviceId.equals(deviceId);
    }

    /**
     * Dialog tags matched in onClick(DialogFragment, int).
     */
    private static final String TAG_DELETE = "delete";
    private static final String TAG_SUB_DELETE = "sub_delete_shared";
    private static final String TAG_MASTER_DELETE = "master_delete_shared";

    /**
     * After showing the confirm dialog, a device config with deleteConfig enabled equal to 1 and a
     * positive seconds value locks the confirm button behind a countdown.
     */
    public final void showUnbindDialog() {
        String message = getString(R.string.unbind_message);
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this)
                .setPositiveButton(R.string.confirm, this)
                .setNegativeButton(R.string.cancel, null);
        ConfirmDialog dialog = ConfirmDialog.create(currentNut, message, builder);
        dialog.show(this, TAG_DELETE);

        DeviceInfo info = DeviceStore.getInstance().getDeviceInfo(currentNut.deviceName);
        if (info != null && info.deleteConfig != null && info.deleteConfig.enabled == 1
                && info.deleteConfig.seconds > 0) {
            startDeleteCountdown(dialog, info.deleteConfig.seconds);
        }
    }

    /**
     * Total time is time+1 seconds so the last visible tick is still a whole second; with time 5
     * the timer runs 6000 ms, and a tick at 4999 ms shows the confirm text followed by "(4)" while
     * keeping the button disabled. onFinish re-enables it and swaps the icon back.
     */
    public final void startDeleteCountdown(ConfirmDialog dialog, int time) {
        if (dialog == null) {
            return;
        }
        CountDownTimer countDownTimer = new CountDownTimer((time + 1) * 1000, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int) millisUntilFinished / 1000;
                String buttonText = getString(R.string.confirm);
                buttonText = buttonText + "(" + seconds + ")";
                dialog.setButtonEnabled(false);
                dialog.setButtonText(buttonText);
                dialog.setButtonIconRes(R.drawable.clock_icon);
            }

            @Override
            public void onFinish() {
                dialog.setButtonEnabled(true);
                dialog.setButtonText(R.string.confirm);
                dialog.setButtonIconRes(R.drawable.alert_icon);
            }
        };
        // Only one countdown may drive a dialog, so any earlier timer is cancelled before the new
        // one is stored and started.
        if (deleteCountdownTimer != null) {
            deleteCountdownTimer.cancel();
        }
        deleteCountdownTimer = countDownTimer;
        countDownTimer.start();
    }

    /**
     * Its positive button leads to openShareManage through TAG_MASTER_DELETE.
     */
    public final void showMasterDeleteDialog() {
        String message = getString(R.string.unbind_children_first_message);
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this)
                .setNegativeButton(R.string.close, null)
                .setPositiveButton(R.string.ok, this);
        ConfirmDialog dialog = ConfirmDialog.create(currentNut, message, builder);
        dialog.show(this, TAG_MASTER_DELETE);
    }


    /**
     * Confirming routes to deleteSharedNut through TAG_SUB_DELETE.
     */
    public final void showSubDeleteDialog() {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, null);
        ConfirmDialog dialog = ConfirmDialog.create(currentNut,
                getString(R.string.stop_shared), builder);
        dialog.show(this, TAG_SUB_DELETE);
    }

    /**
     * Camera is checked before storage; request codes 102 and 101 come back through
     * onRequestPermissionsResult, which repeats this check until both are held.
     */
    public final void checkPhotoPermissionAndPick() {
        if (PermissionUtils.hasCameraPermission(this)) {
            if (PermissionUtils.hasStoragePermission(this)) {
                showPhotoPicker();
            } else {
                PermissionUtils.requestStoragePermission(this, 101);
            }
        } else {
            PermissionUtils.requestCameraPermission(this, 102);
        }
    }

    /**
     * Launched for result 104 so the updated share list flows back into currentNut.
     */
    public void openShareManage() {
        Intent intent = new Intent(this, ShareManageActivity.class);
        intent.putExtra("nut", currentNut);
        launchForResult(intent, 104);
    }

    /**
     * Requires login; an owner with shared users must unshare first, a connected or active device
     * gets showDeleteDialog, and any other gets showUnbindDialog with its optional countdown.
     */
    public final void onDeleteClicked() {
        if (currentNut == null) {
            return;
        }
        if (!UserManager.getInstance().isLoggedIn()) {
            ToastUtils.showWarning(this, R.string.login_to_operation);
            return;
        }
        if (currentNut.isOwner && currentNut.sharedUsers != null && currentNut.sharedUsers.size() > 0) {
            showMasterDeleteDialog();
        } else {
            if (currentNut.isConnected() || currentNut.isActive()) {
                showDeleteDialog();
            } else {
                showUnbindDialog();
            }
        }
    }

    /**
     * Only owners may change the photo; the picker reports back to handlePickPhotoResult.
     */
    public final void showPhotoPicker() {
        if (currentNut == null || !currentNut.isOwner) {
            return;
        }
        PickPhotoBLDialog.newInstance().setResultListener(this::handlePickPhotoResult).show(getSupportFragmentManager());
    }

    /**
     * Camera and gallery both supply a path under "pick_photo_path", which is handed to
     * ImagePicker.startCrop; onActivityResult reads a crop path under request code 6709. Other
     * actions are ignored.
     */
    private void handlePickPhotoResult(String action, Bundle bundle) {
        switch (action) {
            case "pick_photo_camera":
            case "pick_photo_gallery":
                String path = bundle.getString("pick_photo_path");
                ImagePicker.startCrop(this, path);
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same TAG_DELETE as showUnbindDialog, so both confirm into the same delete branch,
     * only with a different message and no countdown.
     */
    public final void showDeleteDialog() {
        String message = getString(R.string.unbind_dialog_unable_delete);
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this)
                .setPositiveButton(R.string.confirm, this)
                .setNegativeButton(R.string.cancel, null);
        ConfirmDialog.create(currentNut, message, builder).show(this, TAG_DELETE);
    }

    /**
     * A Nut whose state is not 3 is marked state 1 and saved locally before the server delete;
     * state 3 skips the server and exits straight away.
     */
    public final void unbindNut(Nut unbindNut) {
        if (unbindNut != null) {
            if (unbindNut.state != 3) {
                unbindNut.state = 1;
                saveNut(unbindNut);
                deleteNutRemote(unbindNut);
            } else {
                exitWithNut(unbindNut);
            }
        }
    }

    /**
     * Success or error 304 both end in exitWithNut; any other error goes to ApiErrorHandler and
     * the Nut stays saved with state 1.
     */
    public final void deleteNutRemote(final Nut nut) {
        if (nut == null) {
            return;
        }
        LoadingDialog.show(this, getString(R.string.loading_unbind), false);
        ApiClient.nutService()
                .deleteNut(ApiClient.params("tagId", nut.tagId))
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(String data) {
                        LoadingDialog.dismiss(AboutNutActivity.this);
                        exitWithNut(nut);
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        LoadingDialog.dismiss(AboutNutActivity.this);
                        if (error.errorCode == 304) {
                            exitWithNut(nut);
                        } else {
                            ApiErrorHandler.handle(AboutNutActivity.this, error.errorCode, error.errorMsg);
                        }
                    }
                });
    }

    /**
     * Sends the Nut's uuid with an empty second field; on success a remove command with flag false
     * is sent, the "value_shared" event is logged and the screen exits. Errors 304, 318 and 316
     * also log and exit but send no remove command.
     */
    public final void deleteSharedNut(final Nut nut) {
        if (nut == null) {
            return;
        }
        LoadingDialog.show(this);
        DeleteSharedRequestBody body = new DeleteSharedRequestBody(nut.uuid, "");
        ApiClient.shareService()
                .deleteShared(body)
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(String data) {
                        LoadingDialog.dismiss(AboutNutActivity.this);
                        Bundle command = CommandBuilder.buildRemoveCommand(nut.deviceId, false);
                        sendCommand(command);
                        sendDeleteEvent(nut, "value_shared");
                        exitWithNut(nut);
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        LoadingDialog.dismiss(AboutNutActivity.this);
                        if (error.errorCode == 304 || error.errorCode == 318
                                || error.errorCode == 316) {
                            sendDeleteEvent(nut, "value_shared");
                            exitWithNut(nut);
                        } else {
                            ApiErrorHandler.handle(AboutNutActivity.this, error.errorCode, error.errorMsg);
                        }

                    }
                });
    }

    /**
     * Owner only; sets editingName before showing the dialog prefilled with the current name, so
     * the shared "input_text" handler writes to the name.
     */
    public final void editTitle() {
        if (currentNut != null && currentNut.isOwner) {
            editingName = true;
            String text = currentNut.name;
            InputTextDialog.create(this, text, this)
                    .show(this, "input_text");
        }
    }

    /**
     * Owner only; clears editingName so the confirmed text goes to the description.
     */
    public final void editDescription() {
        if (currentNut != null && currentNut.isOwner) {
            editingName = false;
            String text = currentNut.description;
            InputTextDialog.create(this, text, this)
                    .show(this, "input_text");
        }
    }
}
