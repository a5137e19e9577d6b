/*
 * Shows the settings screen for one tag, a Nut passed in the launching intent under "nut". The
 * screen has a status header with an action button, a two-column grid of four entries, and, in
 * debug mode, a block of device details. While resumed, a main-thread Handler re-sends a read-RSSI
 * command every 3500 ms, and the RSSI and connection values delivered to handleMessage rewrite the
 * header text. Taps either open other screens or show confirm dialogs, and each dialog's tag
 * decides the server call made in onClick(DialogFragment, int): declare lost, revoke, or leave a
 * share. The nut field is the shared state: server callbacks change its status and save it, and a
 * NutViewModel observer replaces it and redraws header and grid whenever the stored record
 * changes.
 */
package com.zenranor.blehunter.ui.findthing;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.db.entity.PositionRecord;
import com.zenranor.blehunter.db.entity.ShareUserInfo;
import com.zenranor.blehunter.dfu.DfuActivity;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.CheckFirmwareVersionRequestBody;
import com.zenranor.blehunter.rxApi.model.DeclareLosingRequestBody;
import com.zenranor.blehunter.rxApi.model.DeleteSharedRequestBody;
import com.zenranor.blehunter.rxApi.model.UpdateNutRequestBody;
import com.zenranor.blehunter.ui.AboutNutActivity;
import com.zenranor.blehunter.ui.BaseActivity;
import com.zenranor.blehunter.ui.FindDeviceActivity;
import com.zenranor.blehunter.ui.MapLocationActivity;
import com.zenranor.blehunter.ui.RepairActivity;
import com.zenranor.blehunter.ui.ShareManageActivity;
import com.zenranor.blehunter.ui.widget.TrickCircleImageView;

import com.zenranor.blehunter.Analytics;
import f.j.a.GuideParser;
import com.zenranor.blehunter.ImageLoader;
import lib.app.core.ble.CommandBuilder;
import app.nut.core.firmware.FirmwareDownloader;
import app.shared.core.model.DeviceInfo;
import com.zenranor.blehunter.entity.FirmwareInfo;
import app.shared.core.account.UserManager;
import f.j.a.l.c.GeocodeCache;
import app.tracker.core.location.geocode.GeocodeResult;
import app.shared.core.store.DeviceStore;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import app.tracker.core.ui.widget.recycler.BaseRecyclerAdapter;
import app.shared.core.ui.adapter.recycler.SimpleRecyclerAdapter;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;
import com.zenranor.blehunter.ui.fragment.dialog.DialogBuilder;
import lib.app.core.ui.widget.dialog.DialogButtonListener;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import com.zenranor.blehunter.ui.fragment.dialog.ConfirmDialog;
import common.tracker.app.util.LocaleHelper;
import app.shared.core.util.PermissionUtils;
import app.shared.core.util.ToastUtils;
import app.shared.core.util.ViewUtils;
import app.shared.core.viewmodel.NutViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import timber.log.Timber;

public class FindSettingActivity extends BaseActivity implements View.OnClickListener, DialogButtonListener {

    /**
     * The tag shown here. It is set from the intent in onCreate and later replaced by each
     * non-null NutViewModel value. It is null when the extra is absent, and most methods check for
     * that first.
     */
    public Nut nut;
    public TrickCircleImageView avatarView;
    /**
     * Bound to the main looper, so refreshTask and every repost of it run on the UI thread, where
     * they may send commands and touch views.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Built once in setupRecycler over items; refreshItemsView calls notifyDataSetChanged on it
     * after each rebuild.
     */
    public SimpleRecyclerAdapter<ListItem> adapter;
    /**
     * buildItems clears and refills this same list object rather than assigning a new one, so the
     * adapter built over it and getItems keep seeing the current entries.
     */
    public ArrayList<ListItem> items = new ArrayList<>();

    /**
     * Debug detail text from buildDeviceInfoText, built once and reused; each RSSI value appends a
     * fresh "rssi:" line to it on screen. It stays null while debug mode is off.
     */
    public String cachedInfo;
    public TextView infoView;

    @Override
    public int getNavigationIcon() {
        return R.drawable.ic_arrow_back;
    }

    /**
     * Sends a read-RSSI command for the current tag, and does nothing when nut is null.
     */
    @Override
    public void refreshStatus() {
        if (nut != null) {
            Bundle odhCommand = CommandBuilder.buildReadRssiCommand(nut.deviceId);
            sendCommand(odhCommand);
            // Also ask for the firmware version while it is not known.
            if (TextUtils.isEmpty(nut.firmwareVersion)) {
                Bundle dfuCommand = CommandBuilder.buildVersionCommand(nut.deviceId);
                sendCommand(dfuCommand);
            }
        }
    }

    /**
     * Returns at once while the activity is finishing or when the message has no data bundle.
     * Cases 21 to 24 drop messages whose "device_id" is not this tag's id. Case 61 passes the
     * whole bundle on, and handleControlCallback does its own device check through CommandBuilder.
     */
    @Override
    public void handleMessage(android.os.Message message) {
        if (isFinishing()) {
            return;
        }
        Bundle bundle = message.getData();
        if (bundle == null) {
            return;
        }
        String deviceId = bundle.getString("device_id", null);
        switch (message.what) {
            case 21:
            case 22: {
                if (isDifferentDevice(deviceId)) {
                    break;
                }
                // The int extra goes to updateConnectedStatus, which stores it in nut.rssi and
                // switches the header to the connecting text.
                int bleStatus = bundle.getInt("bluetooth_service_extra_value");
                updateConnectedStatus(bleStatus);
                break;
            }
            case 23: {
                if (isDifferentDevice(deviceId)) {
                    break;
                }

                // A status of 2 is dropped to 1 and both header and grid are rebuilt, so the
                // revoke button gives way to the find-nearby button.
                if (nut.status == 2) {
                    nut.status = 1;
                    updateHeader(nut);
                    refreshItemsView(nut);
                }
                // When the result flag is true, the repair snackbar is shown in mode 2, whose
                // action opens the in-page details panel.
                boolean isCommandTimeout = bundle.getBoolean("bluetooth_service_extra_result", false);
                if (isCommandTimeout) {
                    showRepairBanner(2);
                }
                break;
            }
            case 24: {
                if (isDifferentDevice(deviceId)) {
                    break;
                }
                // Mode 0 makes the snackbar action open RepairActivity.
                showRepairBanner(0);
                break;
            }
            // No break follows, but as the last case nothing falls through.
            case 61: {
                handleControlCallback(bundle);
            }
        }
    }

    /**
     * Builds the debug block, one "label:value" line per field, each ending in CR LF. The battery
     * line appears only for a positive level, and AD falls back to 9 when DeviceStore has no
     * DeviceInfo for the tag's deviceName. For example, no entry and battery 0 give the Mac,
     * DeviceId, Device Info and ProductId lines, then "AD:9" and the RF line. It expects nut to be
     * non-null.
     */
    public final String buildDeviceInfoText() {
        StringBuilder builder = new StringBuilder();
        builder.append("Mac Address:")
                .append(nut.getMacAddress())
                .append("\r\n");
        builder.append("DeviceId:")
                .append(nut.deviceId)
                .append("\r\n");
        builder.append("Device Info:")
                .append(nut.hardwareVersion)
                .append("-")
                .append(nut.firmwareVersion)
                .append("-")
                .append(nut.manufactureName)
                .append("\r\n");
        builder.append("ProductId:")
                .append(nut.deviceName)
                .append("\r\n");
        if (nut.battery > 0) {
            builder.append("battery:")
                    .append(nut.battery)
                    .append("\r\n");
        }
        DeviceInfo deviceInfo = DeviceStore.getInstance().getDeviceInfo(nut.deviceName);
        int ad = 9;
        if (deviceInfo != null) {
            ad = deviceInfo.adValue;
        }
        builder.append("AD:").append(ad).append("\r\n");
        builder.append("RF:").append(nut.rfConfig).append("\r\n");
        return builder.toString();
    }

    /**
     * True when there is no tag or when the ids differ. A null deviceId always counts as
     * different, because equals is called on the tag's own id.
     */
    public final boolean isDifferentDevice(String deviceId) {
        return nut == null || !nut.deviceId.equals(deviceId);
    }

    /**
     * Handles command results, and only command 52 is acted on: its int value is taken as the
     * RSSI. In debug mode the detail block is built only if cachedInfo is empty, then shown with
     * the latest "rssi:" appended. The cached part is therefore not rebuilt on every 3.5 s reply.
     */
    public final void handleControlCallback(Bundle bundle) {
        if (bundle == null) {
            Timber.e("device control callback fail, command is null.");
            return;
        }
        int command = CommandBuilder.getCommand(bundle);
        String deviceId = CommandBuilder.getDeviceId(bundle);
        if (isDifferentDevice(deviceId)) {
            return;
        }
        switch (command) {
            case 52:
                int rssi = CommandBuilder.getValue(bundle);
                updateRssi(rssi);
                if (UserManager.getInstance().isDebugEnabled()) {
                    if (TextUtils.isEmpty(cachedInfo)) {
                        cachedInfo = buildDeviceInfoText();
                    }
                    infoView.setText(cachedInfo + "rssi:" + rssi);
                }
        }
    }

    /**
     * Rebuilds the items from the given tag and redraws the whole grid. It may run before
     * setupRecycler, because a null adapter is skipped.
     */
    public final void refreshItemsView(Nut nut) {
        if (nut == null) {
            return;
        }
        buildItems(nut);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Refills items with exactly four entries in a fixed order: map location, share management,
     * version info, about. The click handler in setupRecycler matches on these same title strings,
     * so both places must use the same resources. It reads both the parameter and the nut field;
     * every caller here passes the field.
     */
    public final void buildItems(Nut nut) {
        if (nut == null) {
            return;
        }
        items.clear();
        ListItem item;

        item = new ListItem();
        item.iconRes = R.drawable.ic_map_location_card;
        item.title = getString(R.string.view_map_location);
        // The subtitle depends on status. Status 1 gives the connected text. Status 2 with a new
        // location gives the found text. Anything else shows the cached geocoded address only when
        // its time equals bindPosition.createTime, and otherwise a prompt to get the location. For
        // example, cache time 1000 with createTime 1000 shows the address, while 1000 against 1200
        // shows the prompt.
        item.subtitle = "";
        if (nut.status == 1) {
            item.subtitle = getString(R.string.msg_nut_connect);
        } else if (nut.status == 2 && nut.newFoundLocation) {
            item.subtitle = getString(R.string.msg_nut_declare_found);
        } else {
            GeocodeResult result = GeocodeCache.get(this, nut.deviceId);
            if (result == null || nut.bindPosition == null || result.time != nut.bindPosition.createTime) {
                item.subtitle = getString(R.string.get_location);
            } else {
                item.subtitle = result.getAddress();
            }
        }
        items.add(item);

        item = new ListItem();
        item.iconRes = R.drawable.ic_share_manage_card;
        item.title = getString(R.string.share_management);
        item.subtitle = "";
        // Owners see the "shared to" text followed by every shared user's name, each after a
        // space, or a default text when the list is empty; for example users A and B give
        // "<shared_to> A B". Other users see only the first entry's name, or an empty subtitle.
        if (this.nut.isOwner) {
            List<ShareUserInfo> users = this.nut.sharedUsers;
            if (users != null && users.size() > 0) {
                StringBuilder builder = new StringBuilder(getString(R.string.shared_to));
                for (ShareUserInfo user : this.nut.sharedUsers) {
                    builder.append(" ").append(user.name);
                }
                item.subtitle = builder.toString();
            } else {
                item.subtitle = getString(R.string.shared_sub_user_default);
            }
        } else {
            List<ShareUserInfo> users = this.nut.sharedUsers;
            if (users != null && users.size() > 0) {
                ShareUserInfo user = users.get(0);
                item.subtitle = user.name;
            }
        }
        items.add(item);

        item = new ListItem();
        item.iconRes = R.drawable.ic_version_info_card;
        item.title = getString(R.string.version_info);
        // The found text doubles as the upgrade hint when the tag is connected, supports DFU and
        // has newer firmware. Otherwise the version is shown when it is known, and if not the
        // subtitle is left null.
        if (nut.isConnected() && nut.isDfuSupported() && nut.hasNewFirmware()) {
            item.subtitle = getString(R.string.msg_nut_declare_found);
        } else {
            if (!TextUtils.isEmpty(this.nut.firmwareVersion)) {
                item.subtitle = getString(R.string.version) + " " + this.nut.firmwareVersion;
            }
        }
        items.add(item);

        item = new ListItem();
        item.iconRes = R.drawable.ic_about_nut_card;
        item.title = getString(R.string.about_nut);
        // A user-tier badge is set only for a connected tag that has user info, checked in the
        // order paid, admin, then normal. Otherwise secondaryIconRes stays 0.
        if (nut.isConnected() && nut.hasUserInfo()) {
            if (nut.isPaidUser()) {
                item.secondaryIconRes = R.drawable.ic_find_paid_user;
            } else if (nut.isAdminUser()) {
                item.secondaryIconRes = R.drawable.ic_find_admin_user;
            } else {
                item.secondaryIconRes = R.drawable.ic_find_normal_user;
            }
        }
        items.add(item);
    }

    /**
     * Draws the header, binds infoView and attaches a two-column grid adapter over items. It must
     * run after setContentView, and onCreate uses the infoView assigned here right afterwards.
     */
    public final void setupRecycler() {
        updateHeader(nut);
        infoView = findViewById(R.id.message_info_text);
        RecyclerView recyclerView = findViewById(R.id.setting_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new SimpleRecyclerAdapter<ListItem>(this, R.layout.find_nut_setting_item, items) {
            @Override
            public void convert(RecyclerViewHolder holder, ListItem item, int position) {
                holder.setImageResource(R.id.item_icon, item.iconRes);
                // A secondaryIconRes of 0 means no badge, so no image is set on the device_icon
                // view.
                if (item.secondaryIconRes != 0) {
                    holder.setImageResource(R.id.device_icon, item.secondaryIconRes);
                }
                holder.setText(R.id.item_text, item.title);
                holder.setText(R.id.item_sub_text, item.subtitle);
            }
        };
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Clicks are routed by comparing the item's title with the string resources used
                // in buildItems, not by position. Bounds and a null title are checked first.
                if (items == null || position < 0 || position >= items.size()) {
                    return;
                }
                ListItem item = items.get(position);
                String title = item.title;
                if (title == null) {
                    return;
                }
                if (title.equals(getString(R.string.view_map_location))) {
                    openMapLocation();
                } else if (item.title.equals(getString(R.string.share_management))) {
                    // Owners open the management screen for result; non-owners get a confirmation
                    // to drop their own share instead.
                    if (nut != null) {
                        if (nut.isOwner) {
                            openShareManage();
                        } else {
                            triggerDeleteShared(FindSettingActivity.this);
                        }
                    }
                } else if (item.title.equals(getString(R.string.version_info))) {
                    // Version info requires notifications to be enabled first. The firmware check
                    // then runs only for the owner of a DFU-capable tag with newer firmware and
                    // status 0 or 1. Any other status gets the upgrade-failed toast, and every
                    // remaining case reports up to date.
                    if (!PermissionUtils.isNotificationEnabled(FindSettingActivity.this)) {
                        ToastUtils.show(FindSettingActivity.this, R.string.msg_enable_notification);
                        return;
                    }
                    if (nut != null) {
                        if (nut.isOwner && nut.isDfuSupported() && nut.hasNewFirmware()) {
                            if (nut.status == 1 || nut.status == 0) {
                                triggerFirmwareCheck(FindSettingActivity.this);
                            } else {
                                ToastUtils.show(FindSettingActivity.this, R.string.msg_upgrade_fail_found);
                            }
                        } else {
                            ToastUtils.show(FindSettingActivity.this, R.string.up_to_date);
                        }
                    }
                } else if (item.title.equals(getString(R.string.about_nut))) {
                    openAboutNut();
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Order matters here. The layout must be set before views are looked up, items must be built
     * before setupRecycler hands them to the adapter, and setupRecycler must run before infoView
     * is used below. A missing tag gives an empty title and an empty deviceId for the view model.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.find_setting_activity);
        nut = getSafeIntent(getIntent()).getParcelableExtra("nut");
        String name = nut != null ? nut.name : "";
        setToolbarTitle(name);
        setToolbarColor(getColorCompat(R.color.md_orange_A400_dark));
        buildItems(nut);
        setupRecycler();
        String deviceId = nut != null ? nut.deviceId : "";
        NutViewModel nutViewModel = getNutViewModel(deviceId);
        observeNut(nutViewModel);
        // Outside debug mode the detail text is cleared and cachedInfo stays null;
        // handleControlCallback checks the same flag, so it never fills it then.
        if (!UserManager.getInstance().isDebugEnabled()) {
            cachedInfo = null;
            infoView.setText("");
        } else {
            cachedInfo = buildDeviceInfoText();
            infoView.setText(cachedInfo);
        }
    }

    @Override
    public void onStart() {
        // connectService here pairs with disconnectService in onStop.
        super.onStart();
        connectService();
    }

    @Override
    public void onStop() {
        disconnectService();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The RSSI polling loop runs only while the activity is resumed; onPause removes the
        // pending post and so ends it.
        startRefreshLoop();
    }

    @Override
    public void onPause() {
        stopRefreshLoop();
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        // Only `RESULT_OK` results reach here. Request 11 returns share users; request 10 returns
        // only the last position (`bindPosition`).
        switch (requestCode) {
            case 11:
                if (data == null || isFinishing()) {
                    return;
                }
                // This local nut shadows the field. Only sharedUsers is copied from the returned
                // tag, and the grid is redrawn only when that list is non-null.
                Nut nut = data.getParcelableExtra("nut");
                if (this.nut != null && nut != null) {
                    // update shared users info.
                    this.nut.setSharedUsers(nut.sharedUsers);
                    if (this.nut.sharedUsers != null) {
                        refreshItemsView(this.nut);
                    }
                }
                break;
            case 10:
                if (data == null || isFinishing()) {
                    return;
                }
                Nut current = data.getParcelableExtra("nut");
                if (this.nut != null && current != null) {
                    // Only bindPosition is taken over; that also changes whether buildItems finds
                    // a matching geocode time for the map entry.
                    this.nut.bindPosition = current.bindPosition;
                    refreshItemsView(this.nut);
                }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.record_action_button:
                String text = ((Button) findViewById(R.id.record_action_button)).getText().toString();
                if (text.equals(getString(R.string.find_nearby))) {
                    openFindDevice();
                } else if (text.equals(getString(R.string.declare_lost))) {
                    showDeclareLostDialog();
                } else if (text.equals(getString(R.string.dialog_declare_revoke_btn))) {
                    showDeclareRevokeDialog();
                }
                break;
            case R.id.small_nut_icon:
                openAboutNut();
        }
    }

    /**
     * One step of the polling loop: sends a read-RSSI command for the tag, and does nothing
     * without a tag.
     */
    public final void showNutInfo() {
        if (nut != null) {
            Bundle command = CommandBuilder.buildReadRssiCommand(nut.deviceId);
            sendCommand(command);
        }
    }

    /**
     * Shows a snackbar anchored on the lost-device alert view, and its action depends on
     * deviceState. Mode 2 opens the details panel with the Bluetooth-disconnect text and a got-it
     * button that hides it again. Mode 0 opens RepairActivity, and any other value makes the
     * action do nothing.
     */
    public final void showRepairBanner(int deviceState) {
        View view = findViewById(R.id.lost_device_alert);
        ViewUtils.showSnackbar(view, R.string.repair_title, R.string.repair_sub_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deviceState == 2) {
                    View detailLayout = findViewById(R.id.gps_details_layout);
                    TextView detailTextView = findViewById(R.id.details_text);
                    detailTextView.setText(R.string.repair_content_bt_disconnect);
                    detailLayout.setVisibility(View.VISIBLE);
                    Button gotIt = findViewById(R.id.got_it_button);
                    gotIt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            findViewById(R.id.gps_details_layout).setVisibility(View.GONE);
                        }
                    });
                } else if (deviceState == 0) {
                    Intent intent = new Intent(FindSettingActivity.this, RepairActivity.class);
                    openActivity(intent);
                }
            }
        });
    }

    /**
     * Each call starts one self-reposting chain of refreshTask, so it must be paired with
     * stopRefreshLoop. removeCallbacks there clears every pending post of the task.
     */
    public final void startRefreshLoop() {
        try {
            handler.post(refreshTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stopRefreshLoop() {
        try {
            handler.removeCallbacks(refreshTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a read-RSSI command, then reschedules itself 3500 ms later; it keeps running until
     * stopRefreshLoop removes it.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            showNutInfo();
            handler.postDelayed(refreshTask, 3500);
        }
    };

    public void openMapLocation() {
        // Clear the new-location flag before opening the map.
        if (nut != null && nut.newFoundLocation) {
            // Once the flag is false, the next buildItems no longer picks the found text for the
            // map entry.
            nut.newFoundLocation = false;
            saveNut(nut);
        }
        Intent intent = new Intent(this, MapLocationActivity.class);
        intent.putExtra("nut", nut);
        openActivity(intent);
    }

    /**
     * Opened with request code 11, which onActivityResult handles by taking over the returned
     * share list.
     */
    public void openShareManage() {
        Intent intent = new Intent(this, ShareManageActivity.class);
        intent.putExtra("nut", nut);
        launchForResult(intent, 11);
    }

    public void openFindDevice() {
        Intent intent = new Intent(this, FindDeviceActivity.class);
        intent.putExtra("nut", nut);
        openActivity(intent);
    }

    public void openAboutNut() {
        Intent intent = new Intent(this, AboutNutActivity.class);
        intent.putExtra("nut", nut);
        openActivity(intent);
    }

    /**
     * Sends an analytics event with the tag's deviceName, its category and the current hour
     * period. A missing tag or category is reported as "Null", and deviceName + "" turns the value
     * into a string.
     */
    public final void trackDeviceEvent(String eventName, Nut nut) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("key_device_id", nut != null ? nut.deviceName + "" : "Null");
        String deviceType = nut != null && nut.category != null ? nut.category : "Null";
        parameters.put("key_device_type", deviceType);
        parameters.put("key_hour_period", Analytics.getHourPeriod());
        Analytics.onEvent(this, eventName, parameters);
    }

    /**
     * Uses the same parameter scheme as trackDeviceEvent, but with the fixed event name
     * event_device_delete and a status value in place of the hour period.
     */
    public final void trackDeleteEvent(Nut nut, String value) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("key_device_id", nut != null ? nut.deviceName + "" : "Null");
        String deviceType = nut != null && nut.category != null ? nut.category : "Null";
        parameters.put("key_device_type", deviceType);
        parameters.put("key_device_status", value);
        Analytics.onEvent(this, "event_device_delete", parameters);
    }

    public final void setDrawableEnd(TextView textView, int draw) {
        if (textView != null) {
            if (draw == 0) {
                textView.setCompoundDrawables(null, null, null, null);
            } else {
                Drawable rightDrawable = getDrawableCompat(draw);
                if (rightDrawable != null) {
                    // `setCompoundDrawables` draws nothing unless bounds are set, so the drawable
                    // is sized to its minimum width and height. It goes into the right slot, and a
                    // resource id of 0 clears all four slots.
                    rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
                    textView.setCompoundDrawables(null, null, rightDrawable, null);
                }
            }
        }
    }

    /**
     * Redraws the header from the tag's status: the status icon, a title joined with a subtitle,
     * and the action button's label, visibility, text color and background. Status 1 shows the
     * found text and the find-nearby button for every user. Status 2 and all other values show the
     * last location and a revoke or declare-lost button that only the owner sees. INVISIBLE keeps
     * the button's space in the layout.
     */
    public final void updateHeader(Nut nut) {
        if (nut == null) {
            return;
        }
        // The avatar and its click listener are looked up and set again on every redraw, and the
        // image is loaded from the nut field rather than the parameter.
        avatarView = findViewById(R.id.small_nut_icon);
        avatarView.setOnClickListener(this);
        ImageLoader.load(avatarView, this.nut);
        int resId = R.drawable.ic_nut_gray;
        int backgroundId;
        int textColor;
        String headerTitle;
        String headerSubTitle;
        String headerBtnText;
        boolean btnVisible = true;
        switch (nut.status) {
            case 1:
                resId = R.drawable.ic_nut_connect;
                headerTitle = getString(R.string.msg_nut_status_found);
                headerSubTitle = getString(nut.isNearby() ? R.string.msg_nut_nearby : R.string.msg_nut_out_of_contact);
                headerBtnText = getString(R.string.find_nearby);
                backgroundId = R.drawable.common_button_bg_hollow;
                textColor = R.color.md_grey_500;
                break;
            case 2:
                PositionRecord lastPosition = nut.bindPosition;
                long newRecordTime = lastPosition != null ? lastPosition.createTime : 0;
                long infoTime = LocaleHelper.getLastInfoTime(this, nut.deviceId);
                // At status 2, the unhandled title and yellow icon replace the location only when
                // both times are set and the info time is later. For example, record 1000 and info
                // 2000 give the unhandled title; if either time is 0, the last location is shown.
                if (newRecordTime > 0 && infoTime > 0 && infoTime > newRecordTime) {
                    headerTitle = getString(R.string.msg_nut_status_unhandled);
                    headerSubTitle = "";
                    resId = R.drawable.ic_nut_yellow;
                } else {
                    headerTitle = getString(R.string.last_location);
                    headerSubTitle = getNutLocationText(nut);
                }
                headerBtnText = getString(R.string.dialog_declare_revoke_btn);
                btnVisible = this.nut.isOwner;
                backgroundId = R.drawable.common_button_bg_gray_hollow;
                textColor = R.color.md_grey_500;
                break;
            default:
                headerTitle = getString(R.string.last_location);
                headerSubTitle = getNutLocationText(nut);
                headerBtnText = getString(R.string.declare_lost);
                btnVisible = this.nut.isOwner;
                backgroundId = R.drawable.common_button_bg_orange_hollow;
                textColor = R.color.md_orange_A400;
        }
        ImageView nutStatusImg = findViewById(R.id.device_icon);
        if (resId > 0) {
            nutStatusImg.setImageResource(resId);
        }
        TextView headerTitleText = findViewById(R.id.notice_text);
        headerTitleText.setText(buildTitleText(headerTitle, headerSubTitle));
        Button recordActionBtn = findViewById(R.id.record_action_button);
        recordActionBtn.setVisibility(btnVisible ? View.VISIBLE : View.INVISIBLE);
        recordActionBtn.setText(headerBtnText);
        recordActionBtn.setTextColor(getColorCompat(textColor));
        recordActionBtn.setBackgroundResource(backgroundId);
        recordActionBtn.setOnClickListener(this);
        // Connected tags get a small right arrow at the end of the button; 0 makes setDrawableEnd
        // clear the drawables.
        int drawableId = nut.isConnected() ? R.drawable.ic_arrow_right_small : 0;
        setDrawableEnd(recordActionBtn, drawableId);
    }

    /**
     * Returns the timestamp prefix and the tag's location text joined by one space. It returns an
     * empty string when the tag or its text is missing, and buildTitleText then leaves out the
     * separator.
     */
    public final String getNutLocationText(Nut nut) {
        if (nut != null) {
            String locationText = nut.getLocationText(this);
            if (!TextUtils.isEmpty(locationText)) {
                String nutLocationTitle = getString(R.string.new_find_record_timestamp_prefix);
                return String.format(Locale.ENGLISH, "%s %s", nutLocationTitle, locationText);
            }
        }
        return "";
    }

    /**
     * Joins title and subtitle with a full-width vertical bar, skipping the bar for an empty
     * subtitle. When the nut field is connected, the distance is appended in parentheses; for
     * example a title T with an empty subtitle on a connected tag becomes "T (<distance>)".
     */
    private final String buildTitleText(String t, String subTitle) {
        StringBuilder builder = new StringBuilder();
        builder.append(t);
        if (!TextUtils.isEmpty(subTitle)) {
            builder.append("｜").append(subTitle);
        }
        if (nut.isConnected()) {
            builder.append(" (").append(nut.getDistanceText()).append(")");
        }
        return builder.toString();
    }

    /**
     * Stores the new RSSI in the tag. Only at status 1 does it rewrite the header with the found
     * title, the nearby or out-of-contact subtitle and the distance in parentheses; other statuses
     * keep their header.
     */
    public final void updateRssi(int rssi) {
        if (nut != null) {
            nut.rssi = rssi;
            if (nut.status == 1) {
                ImageView nutStatusImg = findViewById(R.id.device_icon);
                nutStatusImg.setImageResource(R.drawable.ic_nut_connect);
                String headerTitle = getString(R.string.msg_nut_status_found);
                String headerSubTitle = getString(nut.isNearby() ? R.string.msg_nut_nearby : R.string.msg_nut_out_of_contact);
                String nutLocation = nut.getDistanceText();
                TextView headerTitleText = findViewById(R.id.notice_text);
                String infoText = new StringBuilder().append(headerTitle).append("｜").append(headerSubTitle).append(" (").append(nutLocation).append(")").toString();
                headerTitleText.setText(infoText);
            }
        }
    }

    /**
     * Writes the int from the connection message into nut.rssi. It then switches the header to the
     * gray icon and the connecting text with the timestamp prefix and distance, whatever the
     * status.
     */
    public final void updateConnectedStatus(int rssi) {
        if (nut != null) {
            nut.rssi = rssi;
            ImageView nutStatusImg = findViewById(R.id.device_icon);
            nutStatusImg.setImageResource(R.drawable.ic_nut_gray);
            String headerTitle = getString(R.string.msg_nut_connect);
            String headerSubTitle = getString(R.string.new_find_record_timestamp_prefix);
            String nutLocation = nut.getDistanceText();
            TextView headerTitleText = findViewById(R.id.notice_text);
            String infoText = new StringBuilder().append(headerTitle).append("｜").append(headerSubTitle).append(" ").append(nutLocation).toString();
            headerTitleText.setText(infoText);
        }
    }

    /**
     * The three confirm dialogs share one pattern: cancel has no listener, OK calls back into this
     * activity, and the tag passed to show selects the action in onClick(DialogFragment, int).
     */
    public final void showDeclareLostDialog() {
        String msg = getString(R.string.msg_declare_lost);
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this)
                .setNegativeButton(R.string.dialog_cancel_btn, null)
                .setPositiveButton(R.string.dialog_ok_btn, this);
        ConfirmDialog.create(nut, msg, builder)
                .show(this, "declare_lost");
    }

    public final void showDeclareRevokeDialog() {
        String msg = getString(R.string.msg_declare_revoke);
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this)
                .setNegativeButton(R.string.dialog_cancel_btn, null)
                .setPositiveButton(R.string.dialog_ok_btn, this);
        ConfirmDialog.create(nut, msg, builder)
                .show(this, "declare_revoke");
    }

    public final void showDeleteSharedDialog() {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this)
                .setPositiveButton(R.string.dialog_ok_btn, this)
                .setNegativeButton(R.string.dialog_cancel_btn, null);
        ConfirmDialog.create(nut, getString(R.string.msg_delete_sub_shared), builder)
                .show(this, "sub_delete_shared");
    }

    /**
     * Only positive buttons are wired to this listener, so the button argument is not checked and
     * the dialog tag alone chooses the action. The confirm dialogs in this class use declare_lost,
     * declare_revoke and sub_delete_shared; download_failed and dfu are matched the same way.
     */
    @Override
    public void onClick(DialogFragment dialog, int button) {
        String tag = dialog.getTag();
        switch (tag) {
            case "download_failed":
                // Retries the download with the firmware entry DeviceStore holds for this tag's
                // deviceName, if there is one.
                DeviceInfo deviceInfo = DeviceStore.getInstance().getDeviceInfo(nut.deviceName);
                if (deviceInfo != null && deviceInfo.firmware != null) {
                    FirmwareDownloader.startDownload(this, deviceInfo.productId, deviceInfo.firmware, this);
                }
                break;
            case "dfu":
                openDfu();
                break;
            case "declare_lost":
                declareLost(nut);
                break;
            case "declare_revoke":
                if (nut != null) {
                    // Reset the declare state before sending the update.
                    nut.status = 0;
                    updateNut(nut);
                }
                break;
            case "sub_delete_shared":
                // The delete is counted before the request is sent, so it is tracked whether or
                // not the server accepts it.
                trackDeleteEvent(nut, "value_shared");
                deleteSharedUser(nut);
        }
    }

    /**
     * Sends the tag to the server as an update while a loading dialog is shown. The revoke path
     * sets status 0 before calling. On success the status is set again and the tag saved; on error
     * it goes back to 2 without saving, and a toast reports the failure.
     */
    public final void updateNut(Nut curr) {
        if (curr == null) {
            return;
        }
        LoadingDialog.show(this);
        ApiClient
                .nutService()
                .bindNut("v3", "update", new UpdateNutRequestBody(curr))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {
                        LoadingDialog.dismiss(FindSettingActivity.this);
                        curr.status = 0;
                        saveNut(curr);
                        trackDeviceEvent("event_device_declare_cancel", curr);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.dismiss(FindSettingActivity.this);
                        // Only a lost tag is offered the revoke, so its lost state is restored
                        // when the server did not accept the change.
                        curr.status = 2;
                        ToastUtils.show(FindSettingActivity.this, R.string.declare_revoke_failed);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Compares the firmware version DeviceStore holds for this tag's deviceName with the tag's
     * own, both parsed as integers. If the stored one is higher, it installs by fileName when the
     * local file exists, and otherwise downloads it. Else it asks the server through
     * checkFirmware. For example, stored "12" against tag "10" installs or downloads, while "10"
     * against "10" queries the server. A non-numeric version is only logged, and without
     * DeviceInfo or firmware nothing happens.
     */
    public final void checkAndUpdateFirmware() {
        String dir;
        DeviceInfo deviceInfo = DeviceStore.getInstance().getDeviceInfo(nut.deviceName);
        if (deviceInfo != null && deviceInfo.firmware != null) {
            try {
                File assetFile;
                int verInApp = Integer.parseInt(deviceInfo.firmware.version);
                int verInCloud = Integer.parseInt(nut.firmwareVersion);
                if (verInApp > verInCloud) {
                    dir = deviceInfo.firmware.fileName;
                    if (!TextUtils.isEmpty(deviceInfo.firmware.localPath)
                            && (assetFile = new File(deviceInfo.firmware.localPath)) != null
                            && assetFile.exists()) {
                        FirmwareDownloader.startInstall(this, dir, this);
                    } else {
                        FirmwareDownloader.startDownload(this, deviceInfo.productId, deviceInfo.firmware, this);
                    }
                } else {
                    checkFirmware(String.valueOf(nut.deviceName), nut.firmwareVersion);
                }
            } catch (NumberFormatException e) {
                Timber.e(e, "format firmware version exception");
            } catch (IOException e) {
                Timber.e(e, "open asset directory error");
            }
        }
    }

    /**
     * Asks the server whether firmware newer than verName exists. A "firmware" JSON field with a
     * higher integer version than the tag's is saved to DeviceStore and then downloaded. A missing
     * field, a null info, an unparseable version or a version that is not higher shows the
     * up-to-date toast. Unparseable JSON returns after dismissing the dialog, and callbacks do
     * nothing once the activity is finishing.
     */
    public final void checkFirmware(String devicId, String verName) {
        LoadingDialog.show(this);
        ApiClient
                .nutService()
                .checkFirmwareVersion(new CheckFirmwareVersionRequestBody(devicId, verName))
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(String result) {
                        if (isFinishing()) {
                            return;
                        }
                        LoadingDialog.dismiss(FindSettingActivity.this);
                        JSONObject object = ApiClient.parseJson(result);
                        if (object == null) {
                            return;
                        }
                        String firmwareData = object.optString("firmware");
                        if (!TextUtils.isEmpty(firmwareData)) {
                            FirmwareInfo info = GuideParser.fromJson(firmwareData, FirmwareInfo.class);
                            try {
                                if (info == null || Integer.parseInt(info.version)
                                        <= Integer.parseInt(nut.firmwareVersion)) {
                                    ToastUtils.show(FindSettingActivity.this, R.string.up_to_date);
                                } else {
                                    DeviceStore.getInstance().saveFirmware(nut.deviceName, info);
                                    FirmwareDownloader.startDownload(FindSettingActivity.this, nut.deviceName, info, FindSettingActivity.this);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                ToastUtils.show(FindSettingActivity.this, R.string.up_to_date);
                            }
                        } else {
                            ToastUtils.show(FindSettingActivity.this, R.string.up_to_date);
                        }
                    }

                    @Override
                    public boolean shouldHandleError() {
                        return false;
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        if (isFinishing()) {
                            return;
                        }
                        LoadingDialog.dismiss(FindSettingActivity.this);
                        ApiErrorHandler.handle(FindSettingActivity.this, error.errorCode, error.errorMsg);
                    }
                });
    }

    /**
     * Reports the tag lost to the server by its tagId. On success the status becomes 2 and is
     * saved, and updateHeader then shows the revoke button. Error 305 gets its own toast and any
     * other error a generic network message; the status is left unchanged on failure.
     */
    public final void declareLost(Nut curr) {
        if (curr == null) {
            return;
        }
        LoadingDialog.show(this);
        ApiClient
                .nutService()
                .declareLosing("create", new DeclareLosingRequestBody(curr.tagId, null))
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(String result) {
                        LoadingDialog.dismiss(FindSettingActivity.this);
                        ToastUtils.show(FindSettingActivity.this, R.string.declare_lost_done);
                        curr.status = 2;
                        saveNut(curr);
                        trackDeviceEvent("event_device_declare_lost", curr);
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        LoadingDialog.dismiss(FindSettingActivity.this);
                        if (error.errorCode == 305) {
                            ToastUtils.show(FindSettingActivity.this, R.string.not_support_lost);
                        } else {
                            ToastUtils.show(FindSettingActivity.this, R.string.network_error_with_retry_contact_tip);
                        }
                    }
                });
    }

    /**
     * Removes this user's share by uuid. On success it removes the local record, sends a remove
     * command for the deviceId and closes the screen. Errors 318 and 316 also remove the local
     * record and close; other errors go to ApiErrorHandler.
     */
    public final void deleteSharedUser(Nut curr) {
        if (curr == null) {
            return;
        }
        LoadingDialog.show(this);
        ApiClient.shareService()
                .deleteShared(new DeleteSharedRequestBody(curr.uuid, ""))
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(String result) {
                        LoadingDialog.dismiss(FindSettingActivity.this);
                        removeNut(curr);
                        Bundle command = CommandBuilder.buildRemoveCommand(curr.deviceId, false);
                        sendCommand(command);
                        finish();
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        LoadingDialog.dismiss(FindSettingActivity.this);
                        if (error.errorCode == 318 || error.errorCode == 316) {
                            removeNut(nut);
                            finish();
                        } else {
                            ApiErrorHandler.handle(FindSettingActivity.this, error.errorCode, error.errorMsg);
                        }
                    }
                });
    }

    /**
     * Starts DfuActivity with the tag; it is reached through the "dfu" dialog tag.
     */
    public final void openDfu() {
        Intent intent = new Intent(this, DfuActivity.class);
        intent.putExtra("nut", nut);
        openActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Follows the stored record for this tag's deviceId. copyStateFrom is called on the new object
     * with the old one before the field is replaced, so whatever it takes over comes from the
     * previous object, not from itself. Toolbar, header and grid are then redrawn, and a null
     * value finishes the activity.
     */
    public final void observeNut(NutViewModel nutViewModel) {
        if (nutViewModel == null) {
            return;
        }
        nutViewModel.getNut().observe(this, new Observer<Nut>() {
            @Override
            public void onChanged(Nut current) {
                if (current != null) {
                    current.copyStateFrom(nut);
                    nut = current;
                    setNutName(FindSettingActivity.this, nut.name);
                    refreshHeader(FindSettingActivity.this, nut);
                    refreshItems(FindSettingActivity.this, nut);
                } else { // no nut any more: close this screen.
                    finish();
                }
            }
        });
    }


    /**
     * One grid cell: the main icon, an optional badge (0 for none), a title and a subtitle. The
     * title also serves as the click key.
     */
    public class ListItem {
        public int iconRes;
        public int secondaryIconRes;
        public String title;
        public String subtitle;
    }

    /**
     * Static forwarders that take the activity as an argument. Each one calls the matching
     * instance method or returns the field itself.
     */
    public static void setNutName(FindSettingActivity $this, String name) {
        $this.setToolbarTitle(name);
    }

    public static void triggerFirmwareCheck(FindSettingActivity $this) {
        $this.checkAndUpdateFirmware();
    }

    public static void refreshItems(FindSettingActivity $this, Nut nut) {
        $this.refreshItemsView(nut);
    }

    public static void refreshDeviceInfo(FindSettingActivity $this) {
        $this.showNutInfo();
    }

    public static void refreshHeader(FindSettingActivity $this, Nut nut) {
        $this.updateHeader(nut);
    }

    public static void trackEvent(FindSettingActivity $this, String nutId, Nut nut) {
        $this.trackDeviceEvent(nutId, nut);
    }

    public static void triggerDeleteShared(FindSettingActivity $this) {
        $this.showDeleteSharedDialog();
    }

    /**
     * Returns the live list rather than a copy, so changes made through it reach the grid on its
     * next notify.
     */
    public static ArrayList getItems(FindSettingActivity $this) {
        return $this.items;
    }

    public static Handler getHandler(FindSettingActivity $this) {
        return $this.handler;
    }

    public static Runnable getRefreshTask(FindSettingActivity $this) {
        return $this.refreshTask;
    }

}
