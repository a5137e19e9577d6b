/*
 * Shows the settings screen for one device and carries out the actions it offers: ringing the
 * device, switching between tracker and look-for mode, renaming it, changing its avatar, updating
 * firmware and deleting it. The device object in the nut field is the shared state that every part
 * reads and rewrites. A cursor loader on the device's tag_id replaces nut whenever its row changes
 * and rebinds the header, and it closes the screen once the row is gone. Commands go to the
 * background service as numbered messages with a Bundle keyed by device_id. handleMessage receives
 * the replies and drops any that belong to another device. Dialog choices come back through
 * onClick(DialogFragment, int) keyed by fragment tag, and results from the screens this one opens
 * come back through onActivityResult keyed by request code.
 */
package com.zenranor.blehunter.ui;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.zenranor.blehunter.Analytics;
import core.shared.app.AppConstants;
import com.zenranor.blehunter.ImageLoader;
import f.j.a.GuideParser;
import com.zenranor.blehunter.R;
import app.tracker.core.location.geocode.GeocodeResult;
import f.j.a.l.c.GeocodeCache;
import com.zenranor.blehunter.util.LocatorCleaner;
import shared.core.base.util.ByteUtils;
import app.shared.core.util.ImagePicker;
import app.shared.core.util.PermissionUtils;
import app.shared.core.util.ToastUtils;
import com.zenranor.blehunter.dfu.DfuActivity;
import app.nut.core.firmware.FirmwareDownloader;
import com.zenranor.blehunter.entity.FirmwareInfo;
import com.zenranor.blehunter.db.entity.Nut;
import app.shared.core.model.DeviceInfo;
import app.shared.core.account.UserManager;
import com.wellelio.nutapp.provider.Data;
import com.zenranor.blehunter.provider.SettingsDao;
import app.shared.core.store.DeviceStore;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.CheckFirmwareVersionRequestBody;
import com.zenranor.blehunter.rxApi.model.DeleteSharedRequestBody;
import com.zenranor.blehunter.ui.adapter.TabPagerAdapter;
import com.zenranor.blehunter.ui.fragment.LookForTab;
import com.zenranor.blehunter.ui.fragment.RegisterTab;
import com.zenranor.blehunter.ui.fragment.TrackerTab;
import com.wellelio.nutapp.ui.fragment.dialog.PickPhotoBLDialog;
import com.zenranor.blehunter.ui.fragment.dialog.ConfirmDialog;
import com.zenranor.blehunter.ui.fragment.dialog.DialogBuilder;
import lib.app.core.ui.widget.dialog.DialogButtonListener;
import com.zenranor.blehunter.ui.fragment.dialog.InputTextDialog;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import com.zenranor.blehunter.ui.fragment.dialog.MoreMenuDialog;
import com.zenranor.blehunter.ui.widget.CircleImageView;
import com.zenranor.blehunter.ui.widget.TrickCircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import timber.log.Timber;

/**
 * Settings screen for one device, passed in as the "nut" parcelable extra. The screen follows the
 * device's database row through a cursor loader and device messages, and routes every confirm
 * dialog back through onClick by fragment tag.
 */
public class NutSetting2Activity extends BaseActivity implements LoaderManager.LoaderCallbacks, View.OnClickListener, DialogButtonListener {

    /**
     * True while a ring command is active. It is saved under the "ring" key so a recreated
     * activity resumes ringing, and it decides which label the action button shows.
     */
    private boolean ringing;
    /**
     * Stops the ring automatically after the product's call duration. It is created by
     * startCallTimer and cancelled when the user stops ringing or the activity is destroyed.
     */
    private CountDownTimer callTimer;
    /**
     * Keeps the delete button of the disconnected-delete dialog disabled until the product's
     * countdown ends. Only one countdown runs at a time.
     */
    private CountDownTimer deleteCountdown;
    /**
     * The current device. It is reassigned from the loader, the DAO and returned activity results,
     * so a reference held elsewhere can go stale.
     */
    public Nut nut;

    private TextView debugInfoView;
    private LinearLayout settingsContainer;
    /**
     * The inflated master or sub settings layout, kept so refreshSettingsContainer can remove it
     * before adding a new one.
     */
    private View settingsView;

    private TrickCircleImageView avatarView;

    private ViewPager viewPager;

    /**
     * Cached debug text. RSSI updates append to it instead of rebuilding it, and it is null when
     * no user is logged in.
     */
    private String deviceInfoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.activity_nut_setting2);
        // Without a device extra there is nothing to show, so the activity finishes before any
        // view or loader touches nut.
        if (getIntent() != null) {
            nut = getIntent().getParcelableExtra("nut");
        }
        if (nut == null) {
            this.finish();
            return;
        }
        setToolbarTitle(nut.name);
        setToolbarColor(getColorCompat(R.color.c5));
        if (getIntent().getBooleanExtra("show_bind_guide", false)) {
            showBindSuccessDialog(nut.name);
        }
        // On recreation the ring state is restored and a fresh call timer is started, which runs
        // for the full call duration again rather than for the time left.
        if (savedInstanceState != null) {
            ringing = savedInstanceState.getBoolean("ring", false);
            if (ringing) {
                startCallTimer();
            }
        }
        initViews();
        // Loader id 1 is the only id onCursorLoaded accepts. Its first result replaces the
        // intent's copy of nut with the database row.
        getLoaderManager().initLoader(1, null, this);
        // Debug info is shown only to a logged-in user. It is otherwise cleared, and handleMessage
        // skips the RSSI suffix.
        if (UserManager.getInstance().isLoggedIn()) {
            deviceInfoText = buildDebugInfo();
            debugInfoView.setText(deviceInfoText);
        } else {
            deviceInfoText = null;
            debugInfoView.setText("");
        }
    }

    @Override
    protected void refreshStatus() {
        // Sends message 47 to the service with no arguments, so it does not name this device.
        sendServiceMessage(47);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("ring", ringing);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getNavigationIcon() {
        return R.drawable.ic_actionbar_back_white;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The service connection is opened in onStart and closed in onStop, so service messages
        // are sent and received only while the screen is visible.
        connectService();
    }

    @Override
    protected void onStop() {
        disconnectService();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // All timers are cancelled so their callbacks can't update dialogs or views after the
        // activity is gone.
        if (callTimer != null) {
            callTimer.cancel();
            callTimer = null;
        }

        if (deleteCountdown != null) {
            deleteCountdown.cancel();
            deleteCountdown = null;
        }

        if (deleteTimer != null) {
            deleteTimer.cancel();
            deleteTimer = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_more_white, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_more) {
            if (nut == null) {
                return super.onOptionsItemSelected(item);
            }

            // The menu dialog is built with the owner flag, and each result key maps to one
            // action. Choosing the avatar first passes through a permission check with request
            // code 101.
            MoreMenuDialog.create(nut.isOwner).setResultListener((type, args) -> {
                switch (type) {
                    case "nut_setting_more_1": //设置头像
                        // When the permission is not yet granted, pickPhoto is retried from
                        // onRequestPermissionsResult once every permission in the result is
                        // granted.
                        if (checkPermission(101)) {
                            pickPhoto();
                        }
                        break;
                    case "nut_setting_more_2": //设置名称
                        showRenameDialog();
                        break;
                    case "nut_setting_more_3": //删除
                        deleteNut2();
                        break;
                    case "nut_setting_more_4": //取消共享
                        confirmDeleteSubShared();
                        break;
                }
            }).show(getSupportFragmentManager());
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        bindNutView(nut);
        debugInfoView = (TextView) this.findViewById(R.id.tv_debug_info);
        settingsContainer = (LinearLayout) this.findViewById(R.id.ll_settings_container);
        refreshSettingsContainer();
    }

    private String buildDebugInfo() {
        StringBuilder sb = new StringBuilder();
        // The MAC line is derived by parsing deviceId as a decimal long and formatting it through
        // ByteUtils.longToAddress. Battery appears only when it is above zero.
        sb.append("Mac Address:").append(ByteUtils.longToAddress(Long.parseLong(nut.deviceId))).append("\r\n");
        sb.append("DeviceId:").append(nut.deviceId).append("\r\n");
        sb.append("Device Info:").append(nut.manufactureName).append("-").append(nut.firmwareVersion).append("-").append(nut.hardwareVersion).append("\r\n");
        sb.append("ProductId:").append(nut.deviceName).append("\r\n");
        if (nut.battery > 0){
            sb.append("battery:").append(nut.battery).append("\r\n");
        }
        // AD falls back to 15 when DeviceStore has no DeviceInfo for this product, and takes the
        // product's adValue otherwise.
        int ad = 15;
        DeviceInfo config = DeviceStore.getInstance().getDeviceInfo(nut.deviceName);
        if (config != null){
            ad = config.adValue;
        }
        sb.append("AD:").append(ad).append("\r\n");
        return sb.toString();
    }

    private void bindNutView(Nut nut) {
        if (nut == null) {
            return;
        }

        //绑定头像
        avatarView = (TrickCircleImageView) findViewById(R.id.civ_avatar);
        ImageLoader.load(avatarView, nut);

        // Trick type 1 is the normal connected avatar and 2 the disconnected one. toggleCallDevice
        // uses 3 while ringing.
        int trickType = 1;
        String statusText;
        String altStatusText = getNutAddress();
        String buttonText;
        int buttonRes;
        int buttonTextColor;
        int addressIconRes;
        boolean showButton;
        // Status 1 shows the near/far text with a green call button, whose label depends on
        // ringing. Any other status shows the disconnect texts with a white button and the
        // location-off icon.
        if (nut.status != 1) {
            trickType = 2;
            statusText = getString(R.string.home_nut_status_disconnect);
            buttonText = getString(R.string.dbtn_disconnect);
            buttonRes = R.drawable.bg_btn_white_selector;
            buttonTextColor = R.color.btn_text_green_selector;
            addressIconRes = R.drawable.ic_btn_location_off;
            // When disconnected, only the owner sees the button. Its label is not a call label, so
            // a tap opens the map in onClick.
            showButton = nut.isOwner;
        } else {
            statusText = getString(nut.isNearby() ? R.string.home_nut_status_near : R.string.home_nut_status_far);
            buttonText = getString(R.string.home_btn_call_device);
            buttonRes = R.drawable.bg_btn_green_selector;
            buttonTextColor = R.color.btn_text_white_selector;
            if (ringing) {
                buttonText = getString(R.string.home_btn_stop_call_device);
            }
            showButton = true;
            addressIconRes = R.drawable.ic_btn_location_on;
        }
        avatarView.setTrickType(trickType);
        ((TextView) this.findViewById(R.id.tv_status)).setText(statusText);
        Button actionButton = ((Button) this.findViewById(R.id.bt_action));
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // visibility changes.
        actionButton.setVisibility(showButton ? View.VISIBLE : View.INVISIBLE);
        actionButton.setText(buttonText);
        actionButton.setTextColor(getColorCompat(buttonTextColor));
        actionButton.setBackgroundResource(buttonRes);
        actionButton.setOnClickListener(this);

        TextView addressView = (TextView) this.findViewById(R.id.tv_address);
        addressView.setOnClickListener(this);
        addressView.setText(altStatusText);
        addressView.setCompoundDrawablesWithIntrinsicBounds(addressIconRes, 0, R.drawable.ic_btn_more, 0);

        findViewById(R.id.iv_address_red_point).setVisibility(View.GONE);
    }

    private String getNutAddress() {
        String address = "";
        if (nut != null) {
            // The address comes only from the local geocode cache keyed by deviceId. With no
            // cached result the address text is empty.
            GeocodeResult locationInfo = GeocodeCache.get(this, nut.deviceId);
            if (locationInfo != null) {
                address = locationInfo.getAddress();
                Timber.d("getNutLocation:" + locationInfo);
            }
        }
        return address;
    }

    private void refreshSettingsContainer() {
        if (settingsContainer == null) {
            settingsContainer = (LinearLayout) this.findViewById(R.id.ll_settings_container);
        }

        // The previous settings layout is removed first so that repeated calls swap the layout
        // instead of stacking copies.
        if (settingsView != null) {
            settingsContainer.removeView(settingsView);
        }

        // Owners get the tracker/look-for tabs. Other users get the sub layout, whose only wired
        // control is the hot-questions link.
        if (nut.isOwner) {
            settingsView = getLayoutInflater().inflate(R.layout.layout_settings_master, null);
            settingsContainer.addView(settingsView);
            setupMasterTabs();
        } else {
            settingsView = getLayoutInflater().inflate(R.layout.layout_settings_sub, null);
            settingsContainer.addView(settingsView);
            setupSubSettings();
        }
    }

    private void setupMasterTabs() {
        TrackerTab trackerTab = new TrackerTab();
        LookForTab lookForTab = new LookForTab();
        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.settings_tab_text_mode_tracker));
        titles.add(getString(R.string.settings_tab_text_mode_look_for));

        List<RegisterTab> tabs = new ArrayList<>();
        tabs.add(trackerTab);
        tabs.add(lookForTab);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), titles, tabs);
        viewPager.setAdapter(adapter);

        // Page 0 is the tracker tab and page 1 the look-for tab. Mode 1 opens on page 1, and any
        // other mode opens on page 0.
        int position = 0;
        if (nut.mode == 1) {
            position = 1;
        }
        viewPager.setCurrentItem(position);
        // The listener is added after setCurrentItem, so selecting the initial page does not call
        // switchMode and does not write the mode back.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 1 means alarm (look-for) mode. Selecting page 0 asks switchMode to leave
                // it.
                switchMode(position == 1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabStrip.setViewPager(viewPager);
    }

    private void setupSubSettings() {
        findViewById(R.id.tv_qa).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_action:
                // The action is chosen by the button's current label. The call and stop-call
                // labels toggle ringing, and any other label, such as the disconnected one, opens
                // the map.
                final String btnText = ((Button) findViewById(R.id.bt_action)).getText().toString();
                if (btnText.equals(getString(R.string.home_btn_call_device))
                        || btnText.equals(getString(R.string.home_btn_stop_call_device))) {

                    toggleCallDevice();
                    //弹出评价窗口
                    if (!ringing) {
                        // The rating screen is offered only right after ringing stops, and only
                        // when the prompt count is exactly 3 and LocatorCleaner allows a prompt.
                        if (LocatorCleaner.getRatingPromptCount(this) == 3
                                && LocatorCleaner.shouldPromptRating(this)) {

                            Intent intent = new Intent(this, UserRatingActivity.class);
                            intent.putExtra("type", 1);
                            intent.putExtra("name", nut.name);
                            this.startActivity(intent);
                        }
                    }
                } else {
                    openMapLocation();
                }
                break;
            case R.id.tv_address:
                openMapLocation();
                break;
            case R.id.tv_qa:
                openHotQuestions();
                break;
            case R.id.rl_dfu:
                checkFirmwareUpdate();
                break;
        }
    }

    private void toggleCallDevice() {
        // The flag is flipped before the message is sent, so the service receives the new state:
        // true starts ringing and false stops it.
        ringing = !ringing;
        sendCallState(ringing);

        if (ringing) {
            startCallTimer();

            ((Button) findViewById(R.id.bt_action)).setText(R.string.home_btn_stop_call_device);
            // Trick type 3 marks the ringing avatar. handleMessage leaves the avatar alone while
            // this type is set, so RSSI updates do not overwrite it.
            avatarView.setTrickType(3);
            Analytics.onEvent(this, "call_the_nut");

        } else {
            // The timer is cancelled but kept. A later ring replaces it with a new one from
            // startCallTimer.
            if (callTimer != null) {
                callTimer.cancel();
            }

            ((Button) findViewById(R.id.bt_action)).setText(R.string.home_btn_call_device);
            avatarView.setTrickType(1);
        }
    }

    private void startCallTimer() {
        // The duration is in seconds per product. For example, 10 gives a 10000 ms timer with 1000
        // ms ticks that do nothing.
        int duration = DeviceStore.getInstance().getCallDuration(nut.deviceName);
        callTimer = new CountDownTimer(duration * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Ringing is stopped only if it is still on. If the user already stopped it,
                // toggling here would start it again.
                if (ringing) {
                    toggleCallDevice();
                }
            }
        }.start();
    }

    private void sendCallState(boolean call) {
        if (nut != null) {
            Bundle args = new Bundle();
            args.putString("device_id", nut.deviceId);
            args.putBoolean("call", call);
            // The call state goes out as message 14 with device_id and call. Nothing is sent while
            // nut is null.
            sendServiceMessage(14, args);
        }
    }

    private void showBindSuccessDialog(String nutName) {
        // The name is wrapped in double quotes only when non-empty. For example, Keys gives "Keys"
        // followed by the bind-success text, and an empty name gives that text alone.
        String nutNameWithQuota = "";
        if (!TextUtils.isEmpty(nutName)) {
            nutNameWithQuota = "\"" + nutName + "\"";
        }
        final String message = nutNameWithQuota + getString(R.string.toast_bind_success);
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
        builder.setTitle(message);
        builder.setMessage(R.string.dmsg_open_permission_when_bing_success);
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        builder.setNegativeButton(R.string.dbtn_iknow, null);
        // The dialog cannot be dismissed by back or outside touch. One button closes it, and the
        // other opens the permission help page in the web view.
        builder.setPositiveButton(R.string.dbtn_open_permission, (dialog, type) -> {
            Intent intent = new Intent(NutSetting2Activity.this, JumpWebViewActivity.class);
            intent.putExtra("URL", AppConstants.PERMISSION_HELP_URL);
            startActivity(intent);
        });
        builder.create().show(NutSetting2Activity.this);
    }

    private void openMapLocation() {
        Intent intent = new Intent(this, MapLocationActivity.class);
        intent.putExtra("nut", nut);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_bottom, 0);
    }

    private void pickPhoto() {
        if (!nut.isOwner) {
            return;
        }
        // Camera and gallery both hand their file path to ImagePicker.startCrop. The cropped
        // result arrives in onActivityResult, where the avatar is saved.
        PickPhotoBLDialog.newInstance().setResultListener((type, args) -> {
            switch (type) {
                case "pick_photo_camera":
                case "pick_photo_gallery":
                    ImagePicker.startCrop(this, args.getString("pick_photo_path"));
                    break;
            }
        }).show(getSupportFragmentManager());
    }

    private void showRenameDialog() {
        // Only the master may rename; the result comes back through onClick with tag
        // "input_text".
        if (!nut.isOwner) {
            return;
        }

        InputTextDialog
                .create(NutSetting2Activity.this, nut.name, NutSetting2Activity.this)
                .show(this, "input_text");
    }

    private void switchMode(boolean alarmMode) {
        // Mode is 1 for alarm and 0 otherwise. Selecting the page that matches the current mode
        // does nothing, which avoids repeated toasts and service messages.
        if (nut.mode == (alarmMode ? 1 : 0)) {
            return;
        }
        // Leaving alarm mode while the device has shared users is blocked: the pager is set back
        // to page 1 and a dialog leads to share management instead.
        if (!alarmMode && nut.sharedUsers != null && !nut.sharedUsers.isEmpty()) {
            viewPager.setCurrentItem(1, true);
            confirmChangeMode();
            return;
        }
        // The new mode is written to the database before the service is told. The loader then
        // reloads the row, which onCursorLoaded merges back into nut.
        nut.mode = (alarmMode ? 1 : 0);
        updateNut();

        ToastUtils.show(NutSetting2Activity.this
                , getString(R.string.toast_switch_to_mode
                        , getString(alarmMode ? R.string.settings_tab_text_mode_look_for : R.string.settings_tab_text_mode_tracker)));

        Bundle args = new Bundle();
        args.putString("device_id", nut.deviceId);
        // Message 22 carries open_disconnect_alert. Tracker mode sends true and alarm mode sends
        // false.
        args.putBoolean("open_disconnect_alert", !alarmMode);
        sendServiceMessage(22, args);

        Analytics.onEvent(this, alarmMode ? "item_settings_mode_find_on" : "item_settings_mode_find_off");
    }

    public void setAlertEnabled(boolean enabled) {
        nut.twoWayAntiLost = (enabled ? 1 : 0);
        Bundle args = new Bundle();
        args.putString("device_id", nut.deviceId);
        // The stored flag follows the user's choice, but the service is told to open the alert
        // only when nut.canDeviceAlert also allows it.
        args.putBoolean("open_disconnect_alert", enabled && nut.canDeviceAlert());
        sendServiceMessage(22, args);
        updateNut();

        Analytics.onEvent(this, enabled ? "item_settings_nut_alert_on" : "item_settings_nut_alert_off");
    }

    public void openPhoneAlertSettings() {
        Intent intent = new Intent(this, AlertModeSettingActivity.class);
        intent.putExtra("nut", nut);
        // Request codes 11, 12 and 14 are the ones onActivityResult checks for the alert-mode,
        // share-manage and Bluetooth-alert screens.
        startActivityForResult(intent, 11);
    }

    public void openBluetoothAlertSettings() {
        Intent intent = new Intent(this, BluetoothDeviceAlertActivity.class);
        intent.putExtra("nut", nut);
        startActivityForResult(intent, 14);
    }

    public void openShareManage() {
        Intent intent = new Intent(this, ShareManageActivity.class);
        intent.putExtra("nut", nut);
        startActivityForResult(intent, 12);
    }

    public void openHotQuestions() {
        Intent intent = new Intent(this, JumpWebViewActivity.class);
        intent.putExtra("URL", AppConstants.HOT_QUESTIONS_URL + "?pid=" + nut.deviceName);
        startActivity(intent);
        Analytics.onEvent(this, "hot_questions");
    }

    private void openDfu() {
        Intent intent = new Intent(this, DfuActivity.class);
        intent.putExtra("nut", nut);
        startActivity(intent);
    }

    public void checkFirmwareUpdate() {
        // A firmware check starts only for status 1 or 0. Other statuses do nothing.
        if (nut.status == 1 || nut.status == 0) {
            startFirmwareUpdate();
        }
    }

    private void deleteNut2() {
        // The device is reloaded from the DAO so the delete path sees current shared users and
        // status. If the row is gone, nothing happens.
        nut = SettingsDao.getInstance().findNut(nut.deviceId);
        if (nut == null) {
            return;
        }
        if (!PermissionUtils.isNetworkAvailable(this)) {
            ToastUtils.showError(this, R.string.toast_connect_internet_delete);
            return;
        }

        // A look-for device with shared users must first have its sharing cancelled. A device with
        // status 1, or one that is local only, gets the plain confirm. Any other device gets the
        // disconnected confirm with its countdown.
        if (nut.mode == 1 //查找模式
                && nut.sharedUsers != null //有共享用户
                && nut.sharedUsers.size() > 0) {
            confirmDeleteShared();
        } else if (nut.status == 1 || nut.isLocalOnly()) {
            confirmDelete();
        } else {
            confirmDeleteDisconnected();
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes the screens above an existing MainActivity, so the deleted device's
        // screens are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // Only request 101 (the avatar pick) is handled, and it retries only when every
            // requested permission was granted.
            if (PermissionUtils.isAllGranted(grantResults)) {
                pickPhoto();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored for every request code, including the crop.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 12:
                if (data != null && !isFinishing()) {
                    // After share management the row is reloaded and the shared-user count is
                    // pushed to the current pager page, which is cast to LookForTab.
                    nut = SettingsDao.getInstance().findNut(nut.deviceId);
                    //更新共享用户数量
                    LookForTab child = (LookForTab) ((TabPagerAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem());
                    if (child != null && nut != null && nut.sharedUsers != null) {
                        child.updateCount(nut.sharedUsers.size());
                    }
                }
                break;
            case 6709:
                if (data == null) {
                    Timber.e("crop image error");
                } else {
                    // The cropped file path becomes picUrl. The header avatar is reloaded and the
                    // row is saved so the loader picks up the new picture.
                    nut.picUrl = ImagePicker.getCropPath(data);
                    ImageLoader.load(((CircleImageView) findViewById(R.id.civ_avatar)), nut);
                    updateNut();
                }
                break;
            case 11:
                if (data == null || isFinishing()) {
                    return;
                }
                // The alert settings screen returns a whole device, which replaces nut as it is.
                nut = data.getParcelableExtra("nut");
                break;
            case 14:
                Nut bluetoothAlertNut = data.getParcelableExtra("nut");
                // Only the Bluetooth alert time and the two-way flag are copied from the returned
                // device, so the rest of nut is kept.
                nut.bleDeviceAlertTime = bluetoothAlertNut.bleDeviceAlertTime;
                nut.twoWayAntiLost = bluetoothAlertNut.twoWayAntiLost;
                final TextView alertStatusView = (TextView) findViewById(R.id.tv_device_alert_open);
                // The label shows the open text only when twoWayAntiLost is 1, and it is blank for
                // any other value.
                alertStatusView.setText(nut.twoWayAntiLost == 1 ? getString(R.string.open) : "");
                break;
        }
    }

    private void updateNut() {
        SettingsDao.getInstance().update(nut);
    }

    private void startFirmwareUpdate() {
        DeviceInfo productConfig = DeviceStore.getInstance().getDeviceInfo(nut.deviceName);
        // Without product firmware info there is nothing to compare, so the check ends silently.
        if (productConfig == null || productConfig.firmware == null) {
            return;
        }

        try {
            // Versions are compared as integers. For example, stored "12" against device "10"
            // gives 12 > 10, so the stored firmware is installed or downloaded. Equal or lower
            // versions fall through to the server check.
            int assetVersion = Integer.parseInt(productConfig.firmware.version);
            int nutVersion = Integer.parseInt(nut.firmwareVersion);
            if (assetVersion > nutVersion) {
                // A firmware file that already exists at localPath is installed directly and the
                // download is skipped. Otherwise it is downloaded by productId.
                if (!TextUtils.isEmpty(productConfig.firmware.localPath)) {
                    File file = new File(productConfig.firmware.localPath);
                    if (file.exists()) {
                        FirmwareDownloader.startInstall(this, productConfig.firmware.fileName, NutSetting2Activity.this);
                        return;
                    }
                }
                FirmwareDownloader.startDownload(this, productConfig.productId, productConfig.firmware, NutSetting2Activity.this);

            } else {
                // The loading dialog shown here is dismissed in both callbacks unless the activity
                // is finishing by then.
                LoadingDialog.show(NutSetting2Activity.this);
                ApiClient.nutService()
                        .checkFirmwareVersion(new CheckFirmwareVersionRequestBody(nut.deviceName + "", nut.firmwareVersion))
                        .enqueue(new ApiCallback() {
                            @Override
                            public void onSuccess(String body) {
                                // A reply that arrives after the screen started finishing is
                                // dropped before it touches dialogs or toasts.
                                if (isFinishing()) {
                                    return;
                                }
                                LoadingDialog.dismiss(NutSetting2Activity.this);
                                JSONObject object = ApiClient.parseJson(body);
                                if (object != null) {
                                    String firmwareJson = object.optString("firmware");
                                    if (!TextUtils.isEmpty(firmwareJson)) {
                                        FirmwareInfo firmware = GuideParser.fromJson(firmwareJson, FirmwareInfo.class);
                                        try {
                                            // A server firmware newer than the device's is saved
                                            // to DeviceStore and downloaded under deviceName. An
                                            // older or equal version, a missing firmware field, or
                                            // an unparseable version shows the up-to-date toast.
                                            if (firmware != null && Integer.parseInt(firmware.version) > Integer.parseInt(nut.firmwareVersion)) {
                                                DeviceStore.getInstance().saveFirmware(nut.deviceName, firmware);
                                                FirmwareDownloader.startDownload(NutSetting2Activity.this, nut.deviceName, firmware, NutSetting2Activity.this);
                                            } else {
                                                ToastUtils.show(NutSetting2Activity.this, R.string.settings_firmware_is_new);
                                            }

                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                            ToastUtils.show(NutSetting2Activity.this, R.string.settings_firmware_is_new);
                                        }
                                    } else {
                                        ToastUtils.show(NutSetting2Activity.this, R.string.settings_firmware_is_new);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(ApiError error) {
                                if (isFinishing()) {
                                    return;
                                }
                                LoadingDialog.dismiss(NutSetting2Activity.this);
                                ApiErrorHandler.handle(NutSetting2Activity.this, error.errorCode, error.errorMsg);
                            }
                        });
            }

        } catch (NumberFormatException e) {
            Timber.e(e, "format firmware version exception");
        } catch (IOException e) {
            Timber.e(e, "open asset directory error");
        }
    }

    private void confirmDeleteShared() {
        // The positive button (cancel share) is tagged master_delete_shared, which opens share
        // management. The negative button just closes the dialog.
        String message = getString(R.string.dmsg_delete_nut_with_share, nut.name);
        DialogBuilder.Builder builder = new DialogBuilder.Builder(NutSetting2Activity.this)
                .setNegativeButton(R.string.dbtn_ok, null)
                .setPositiveButton(R.string.dbtn_cancel_share, NutSetting2Activity.this);
        ConfirmDialog.create(nut, message, builder)
                .show(NutSetting2Activity.this, "master_delete_shared");
    }

    private void confirmDeleteSubShared() {
        String message = getString(R.string.dmsg_delete_shared_nut, nut.name);
        DialogBuilder.Builder builder = new DialogBuilder.Builder(NutSetting2Activity.this)
                .setPositiveButton(R.string.dbtn_confirm, NutSetting2Activity.this)
                .setNegativeButton(R.string.dbtn_cancel, null);
        ConfirmDialog.create(nut, message, builder)
                .show(NutSetting2Activity.this, "sub_delete_shared");
        // The event is logged when the dialog is shown, not when the deletion succeeds.
        Analytics.onEvent(this, "item_accepted_deleted");
    }

    private void confirmDelete() {
        String message = getString(R.string.dmsg_delete_nut, nut.name);
        DialogBuilder.Builder builder = new DialogBuilder.Builder(NutSetting2Activity.this)
                .setPositiveButton(R.string.dbtn_delete, NutSetting2Activity.this)
                .setNegativeButton(R.string.dbtn_cancel, null);
        ConfirmDialog.create(nut, message, builder)
                .show(NutSetting2Activity.this, "delete");
    }

    private void confirmDeleteDisconnected() {
        String message = getString(R.string.dmsg_delete_disconnect, nut.name);
        DialogBuilder.Builder builder = new DialogBuilder.Builder(NutSetting2Activity.this)
                .setPositiveButton(R.string.dbtn_delete, NutSetting2Activity.this)
                .setNegativeButton(R.string.dbtn_cancel, null);
        // The dialog is kept so the countdown can drive its button. It shares the "delete" tag
        // with confirmDelete, so confirming follows the same path.
        ConfirmDialog dialog = ConfirmDialog.create(nut, message, builder);
        dialog.show(NutSetting2Activity.this, "delete");

        //delete countdown
        DeviceInfo productConfig = DeviceStore.getInstance().getDeviceInfo(nut.deviceName);
        // The countdown runs only when the product's delete config exists, is enabled with value
        // 1, and has a positive number of seconds.
        if (productConfig != null
                && productConfig.deleteConfig != null
                && productConfig.deleteConfig.enabled == 1
                && productConfig.deleteConfig.seconds > 0) {

            startDeleteCountdown(dialog, productConfig.deleteConfig.seconds);
        }
    }

    private void startDeleteCountdown(final ConfirmDialog dialog, int seconds) {
        if (dialog == null) {
            return;
        }

        // A running countdown is cancelled so two timers never write to the dialog's button.
        if (deleteCountdown != null) {
            deleteCountdown.cancel();
        }
        // One extra second is added so the first label shows the configured number. For example, 5
        // gives 6000 ms, the first tick sees just under 6000 ms, and integer division shows 5.
        deleteCountdown = new CountDownTimer((seconds + 1) * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                int secondsLeft = (int) millisUntilFinished / 1000;
                String countdownText = getString(R.string.dbtn_delete) + "(" + secondsLeft + ")";
                // The button is disabled and greyed on every tick, so it cannot be pressed until
                // onFinish.
                dialog.setButtonEnabled(false);
                dialog.setButtonText(countdownText);
                dialog.setButtonBackground(R.drawable.bg_btn_gray_def);
            }

            public void onFinish() {
                // When the countdown ends, the button is enabled again with its plain delete label
                // and orange background.
                dialog.setButtonEnabled(true);
                dialog.setButtonText(R.string.dbtn_delete);
                dialog.setButtonBackground(R.drawable.bg_btn_orange_selector);
            }

        }.start();
    }

    private void confirmChangeMode() {
        // Its positive button is tagged change_mode, which opens share management the same way as
        // master_delete_shared.
        ConfirmDialog.create(NutSetting2Activity.this
                , R.string.dtitle_change_mode
                , R.string.dmsg_change_mode
                , R.string.dbtn_ok
                , NutSetting2Activity.this)
                .show(NutSetting2Activity.this, "change_mode");
    }

    @Override
    public void onClick(DialogFragment dialogFragment, int type) {
        // Each dialog's fragment tag selects the action. The tags are set where each dialog is
        // shown.
        switch (dialogFragment.getTag()) {
            case "input_text":
                String text = ((InputTextDialog) dialogFragment).getInputText();
                // A name already used by another device is rejected with an error and the dialog
                // result is dropped. Otherwise the title and database are updated.
                if (SettingsDao.getInstance().isNameTaken(text)) {
                    ToastUtils.showError(NutSetting2Activity.this, R.string.bind_device_duplicate_name);
                    return;
                }
                nut.name = text;
                setToolbarTitle(text);
                updateNut();
                break;
            case "delete":
                if (!PermissionUtils.isNetworkAvailable(this)) {
                    ToastUtils.showWarning(this, R.string.error_no_network);
                    return;
                }

                Bundle args = new Bundle();
                args.putString("device_id", nut.deviceId);
                // For status 1, message 17 is sent with is_reset true, and the outcome waits for
                // message 18 in handleMessage. deleteTimer gives up after 30 seconds.
                if (nut.status == 1) {
                    args.putBoolean("is_reset", true);
                    sendServiceMessage(17, args);
                    LoadingDialog.show(NutSetting2Activity.this, getString(R.string.settings_loading_deleting), false);
                    deleteTimer.start();

                } else {
                    // For other statuses the service is told with is_reset false and the local and
                    // remote deletion proceeds at once, without waiting for a reply.
                    args.putBoolean("is_reset", false);
                    sendServiceMessage(17, args);
                    deleteLocal(nut);
                }
                break;
            case "dfu":
                openDfu();
                break;
            case "download_failed":
                // Retrying a failed download uses the product's stored firmware and productId, and
                // does nothing if they are missing.
                DeviceInfo productConfig = DeviceStore.getInstance().getDeviceInfo(nut.deviceName);
                if (productConfig != null
                        && productConfig.firmware != null) {

                    FirmwareDownloader.startDownload(NutSetting2Activity.this, productConfig.productId, productConfig.firmware, NutSetting2Activity.this);
                }
                break;
            case "master_delete_shared":
            // Both dialogs send the user to share management, where sharing must be cleared before
            // the mode can change or the device be deleted.
            case "change_mode":
                openShareManage();
                break;
            case "sub_delete_shared":
                deleteSharedRemote(nut);
                break;
        }
    }

    private void deleteLocal(Nut nut) {//删除本地
        if (nut != null) {
            // A device in state 3 is only removed from the database. Any other state is marked
            // with sync status 1 first and then deleted on the server.
            if (nut.state == 3) {
                SettingsDao.getInstance().remove(nut.deviceId);
            } else {
                SettingsDao.getInstance().setSyncStatus(nut.deviceId, 1);
                deleteRemote(nut);
            }
        }
    }

    private void deleteRemote(Nut device) {
        if (device == null) {
            return;
        }
        // The loading dialog cannot be cancelled, and both callbacks dismiss it.
        LoadingDialog.show(NutSetting2Activity.this, getString(R.string.settings_loading_deleting), false);
        ApiClient.nutService()
                .deleteNut(ApiClient.params("tagId", device.tagId))
                .enqueue(new ApiCallback() {
                    public void onSuccess(String result) {
                        LoadingDialog.dismiss(NutSetting2Activity.this);
                        // After the server confirms, the row is removed and the app returns to
                        // MainActivity.
                        SettingsDao.getInstance().remove(device.deviceId);
                        openMainActivity();
                    }

                    public void onFailure(ApiError error) {
                        LoadingDialog.dismiss(NutSetting2Activity.this);
                        // Error code 304 also removes the local row but does not navigate. Other
                        // errors go to ApiErrorHandler and leave the row marked for sync.
                        if (error.errorCode == 304) {
                            SettingsDao.getInstance().remove(device.deviceId);
                        } else {
                            ApiErrorHandler.handle(NutSetting2Activity.this, error.errorCode, error.errorMsg);
                        }
                    }
                });
    }

    private void deleteSharedRemote(final Nut device) {
        if (device == null) {
            return;
        }
        LoadingDialog.show(NutSetting2Activity.this);
        // A shared user's deletion is sent to the share service with the device uuid.
        ApiClient.shareService().deleteShared(new DeleteSharedRequestBody(device.uuid, ""))
                .enqueue(new ApiCallback() {
                    public void onSuccess(String result) {
                        LoadingDialog.dismiss(NutSetting2Activity.this);
                        SettingsDao.getInstance().remove(device.deviceId);
                        Bundle args = new Bundle();
                        args.putString("device_id", device.deviceId);
                        args.putBoolean("is_reset", false);
                        // After the server removes the share, the row is deleted, the service gets
                        // message 17 with is_reset false, and the screen closes.
                        sendServiceMessage(17, args);
                        NutSetting2Activity.this.finish();
                    }

                    public void onFailure(ApiError error) {
                        LoadingDialog.dismiss(NutSetting2Activity.this);
                        // Error codes 318 and 316 are treated like success for the local row: it
                        // is removed and the screen closes. Other codes are reported through
                        // ApiErrorHandler.
                        if (error.errorCode == 318 || error.errorCode == 316) {
                            SettingsDao.getInstance().remove(nut.deviceId);
                            NutSetting2Activity.this.finish();
                        } else {
                            ApiErrorHandler.handle(NutSetting2Activity.this, error.errorCode, error.errorMsg);
                        }
                    }
                });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Watches the device's single row by tag_id with the DAO's projection, so onCursorLoaded
        // receives this row whenever it is reloaded.
        return new CursorLoader(NutSetting2Activity.this
                , Data.Nut.CONTENT_URI
                , SettingsDao.PROJECTION
                , "tag_id = ? "
                , new String[]{nut.tagId + ""}
                , null);

    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        onCursorLoaded(loader, (Cursor) cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        // Only loader id 1, created in onCreate, is handled.
        if (loader.getId() != 1) {
            return;
        }

        // An empty cursor means the device's row no longer exists, for example after a deletion,
        // so the screen closes.
        if (cursor == null || !cursor.moveToFirst()) {
            this.finish();
            return;
        }
        Nut nutFromCursor = SettingsDao.getInstance().fromCursor(cursor);
        if (nutFromCursor != null) {
            // copyStateFrom is called with the previous object before the fresh row replaces nut
            // and the header is rebound.
            nutFromCursor.copyStateFrom(nut);
            nut = nutFromCursor;
            bindNutView(nut);
        }
    }

    /**
     * A 30-second timeout for the connected delete, started in the dialog onClick for "delete" and
     * cancelled when message 18 arrives.
     */
    private CountDownTimer deleteTimer = new CountDownTimer(30000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // If no delete result arrived in 30 seconds, the loading dialog is closed and the
            // failure toast is shown. The device is not deleted.
            LoadingDialog.dismiss(NutSetting2Activity.this);
            ToastUtils.show(NutSetting2Activity.this, getString(R.string.settings_delete_failure));
        }
    };

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        String deviceId = data.getString("device_id", null);
        // Messages for other devices, or arriving while the screen is finishing or has no device,
        // are ignored. Every case below therefore applies to this device.
        if (isFinishing() || nut == null || !nut.deviceId.equals(deviceId)) {
            return;
        }

        switch (msg.what) {
            case 18:
                // Message 18 carries the result of the connected delete. The timeout is cancelled
                // and the loading dialog closed before delete_result is read.
                if (deleteTimer != null) {
                    deleteTimer.cancel();
                }
                LoadingDialog.dismiss(NutSetting2Activity.this);

                Bundle args = msg.getData();
                // A successful device-side delete continues with deleteLocal. A failed one only
                // shows the failure toast.
                if (args.getBoolean("delete_result", false)) {
                    Analytics.onEvent(this, nut.status == 1 ? "item_deleted_normal" : "item_deleted_disconnected");
                    deleteLocal(nut);

                } else {
                    ToastUtils.show(this, R.string.settings_delete_failure);
                }
                break;
            case 13:
                // Message 13 carries rssi, with -1 when it is missing. It updates nut and the
                // near/far text.
                int rssi = data.getInt("rssi", -1);
                nut.rssi = rssi;

                ((TextView) findViewById(R.id.tv_status)).setText(nut.isNearby() ? R.string.home_nut_status_near : R.string.home_nut_status_far);
                // While ringing (trick type 3) the avatar is left unchanged. Otherwise it returns
                // to type 1 with an arc angle from nut.sweepAngle.
                if (avatarView.getTrickType() != 3) {
                    avatarView.setTrickType(1);
                    avatarView.setArcAngle(nut.sweepAngle());
                }
                if (UserManager.getInstance().isLoggedIn()){
                    // The debug text is built once and cached, and each RSSI update appends the
                    // latest value to it.
                    if (TextUtils.isEmpty(deviceInfoText)){
                        deviceInfoText = buildDebugInfo();
                    }
                    debugInfoView.setText(deviceInfoText + "rssi:" + rssi);
                }
                break;
        }
    }
}
