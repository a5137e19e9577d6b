/*
 * Hosts the app's main screen: a navigation drawer with a user header and one home fragment, which
 * isFindMode chooses between HomeFragment and FindHomeFragment. Messages from the service,
 * activity results and drawer taps are routed to that fragment or to other screens. Login,
 * register, home and tag-settings screens open from delayed runnables on the main-thread handler.
 * onCreate registers the sync receiver, builds the drawer, adds the fragment and connects the
 * service, and onDestroy undoes these steps in reverse order. Shared state is the header views, a
 * ping counter and a flag that lets the permission guide run once per login.
 */
package com.zenranor.blehunter.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.model.GuidePage;

import com.google.android.material.navigation.NavigationView;
import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.service.NutTrackerService;
import com.zenranor.blehunter.ui.findthing.AccountActivity;
import com.zenranor.blehunter.ui.findthing.FindBeginnerGuideActivity;
import com.zenranor.blehunter.ui.findthing.FindSettingActivity;
import com.zenranor.blehunter.ui.widget.CircleImageView;
import com.zenranor.blehunter.R;

import core.shared.app.AppConstants;
import com.zenranor.blehunter.ImageLoader;
import lib.app.core.ble.CommandBuilder;
import app.shared.core.account.UserManager;
import com.zenranor.blehunter.rxApi.ApiClient;
import shared.tracker.core.ui.find.FindHomeFragment;
import shared.tracker.core.ui.home.HomeFragment;
import com.zenranor.blehunter.ui.fragment.dialog.DialogBuilder;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import app.shared.core.util.PermissionUtils;
import app.shared.core.util.ViewUtils;
import app.shared.core.util.ToastUtils;

/**
 *         Main Activity
 *         main在主页面，其他在Fragment加载
 **/

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set in initNavigation from the drawer header and null until then; refreshUserInfo writes the
     * avatar into this view and the name into nameView.
     */
    public CircleImageView avatarView;
    public TextView nameView;
    /**
     * Bound to the main looper, so every delayed runnable posted by the post* methods and by the
     * drawer runs on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts message 24 over the activity's lifetime and is never reset in this class. Every
     * second message shows the repair tip: the 1st shows nothing, the 2nd shows it, the 3rd shows
     * nothing, the 4th shows it.
     */
    public int pingCount = 0;
    /**
     * Makes checkPermissionGuide act only once. onActivityResult clears it after a successful
     * login so the guide can run again for the new session.
     */
    public boolean permissionGuideShown;

    /**
     * Registered through LocalBroadcastManager in onCreate and removed in onDestroy. It dismisses
     * the loading dialog that onActivityResult shows after login once the sync-finished action
     * arrives.
     */
    public final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wellelio.action.sync.nut.finish".equals(action))
            {
                LoadingDialog.dismiss(MainActivity.this);
            }
        }
    };

    /**
     * Returns early while the activity is finishing, so no fragment is looked up on a screen that
     * is going away.
     */
    @Override
    public void handleMessage(Message msg) {
        if (isFinishing())
        {
            return;
        }
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case 21:
            // Messages 21 and 22 share one branch: the device id and int value go to whichever
            // home fragment the current mode uses. If that fragment has not been added yet, the
            // value is dropped.
            case 22: {
                String deviceId = bundle.getString("device_id", null);
                int value = bundle.getInt("bluetooth_service_extra_value");
                if (isFindMode()) {
                    HomeFragment home = (HomeFragment) findFragmentByTag(HomeFragment.TAG);
                    if (home != null) {
                        home.onDeviceValue(deviceId, value);
                    }
                } else {
                    FindHomeFragment homeFind = (FindHomeFragment) findFragmentByTag(FindHomeFragment.TAG);
                    if (homeFind != null) {
                        homeFind.onDeviceValue(deviceId, value);
                    }
                }
                break;
            }
            case 61: {
                int cmd = CommandBuilder.getCommand(bundle);
                String deviceId = CommandBuilder.getDeviceId(bundle);
                // Only command 52 is forwarded; its value is passed to onDeviceCommand with the
                // device id, and every other command is ignored.
                if (cmd == 52) {
                    int unbind = CommandBuilder.getValue(bundle);

                    if (isFindMode()) {
                        HomeFragment home = (HomeFragment) findFragmentByTag(HomeFragment.TAG);
                        if (home != null) {
                            home.onDeviceCommand(deviceId, unbind);
                        }
                    } else {
                        FindHomeFragment homeFind = (FindHomeFragment) findFragmentByTag(FindHomeFragment.TAG);
                        if (homeFind != null) {
                            homeFind.onDeviceCommand(deviceId, unbind);
                        }
                    }
                }
                break;
            }
            case 24: {
                String deviceId = bundle.getString("device_id", null);
                // Only the counter drives this case: with pingCount at 3, the 4th message makes it
                // 4, 4 % 2 == 0, and showRepairTip(0) runs.
                pingCount++;
                if ((pingCount % 2) == 0) {
                    showRepairTip(0);
                }
                break;
            }
            case 101: {
                // The permission dialog needs both a true result flag and find mode; a false flag
                // or lite mode shows nothing.
                if (bundle.getBoolean("bluetooth_service_extra_result")) {
                    if (isFindMode()) {
                        showPermissionDialog();
                    }
                }
                break;
            }
        }
    }

    /**
     * Adds the fragment only when none with its tag exists. Calling this again after login, or
     * after the fragment manager has restored fragments, therefore does not stack a second home.
     */
    public final void addHomeFragment() {
        if (isFindMode()) {
            HomeFragment homeFind = (HomeFragment) findFragmentByTag(HomeFragment.TAG);
            if (homeFind == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.container, HomeFragment.newInstance(), HomeFragment.TAG);
                transaction.commit();
            }
        } else {
            FindHomeFragment home = (FindHomeFragment) findFragmentByTag(FindHomeFragment.TAG);
            if (home == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.container, FindHomeFragment.newInstance(), FindHomeFragment.TAG);
                transaction.commit();
            }
        }
    }

    public final void initViews() {
        FrameLayout promo = findViewById(R.id.fl_promo_banner_container);
        // The promo banner shows only to users who are not logged in; updateBannerVisibility
        // applies the same rule later.
        promo.setVisibility(UserManager.getInstance().isLoggedIn() ? View.GONE : View.VISIBLE);

        TextView textView = findViewById(R.id.tv_lost_general);
        // The lost-tip text and login button are null-checked because this layout lookup may find
        // neither.
        if (textView != null) {
            textView.setText(getString(R.string.lost_no_nut_tip_good_gone, getString(R.string.app_name)));
        }
        Button button = findViewById(R.id.btn_lost_login);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goLogin();
                }
            });
        }
    }

    public final void refreshUserInfo() {
        // A logged-in user fills the header with their avatar and name, and a null or empty name
        // becomes "". With no user, the default picture and the log-in prompt are shown.
        User user = UserManager.getInstance().getUser();
        if (user != null) {
            String avatar = user.avatarUrl;
            if (avatarView != null) {
                ImageLoader.load(avatarView, avatar);
            }
            if (nameView != null) {
                nameView.setText(TextUtils.isEmpty(user.name) ? "" : user.name);
            }
        } else {
            avatarView.setImageResource(R.drawable.ic_user_default_view1);
            nameView.setText(R.string.lease_log_in_tip);
        }
    }

    public final void initNavigation() {
        Window window = getWindow();
        // On API 21 and above the status bar gets a translucent colour; older versions get the
        // translucent-status window flag.
        if (Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(Color.parseColor("#20111111"));
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, getToolbar(),
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        // Registering the toggle as a drawer listener and calling syncState keeps the toolbar icon
        // in step with the drawer's open state.
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // A null tint list keeps the menu icons in their own colours.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(item -> onDrawerItemSelected(item));

        // The header must be inflated before getHeaderView(0) reads it. refreshUserInfo runs only when a
        // header is present.
        navigationView.inflateHeaderView(R.layout.nav_header_main);

        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            avatarView = headerView.findViewById(R.id.me_header_icon);
            if (avatarView != null) {
                avatarView.setOnClickListener(this);
            }

            nameView = headerView.findViewById(R.id.tv_title);
            if (nameView != null) {
                nameView.setOnClickListener(this);
            }

            refreshUserInfo();
        }

        // The menu is inflated after the header, and its resource depends on the mode.
        if (isFindMode()) {
            navigationView.inflateMenu(R.menu.activity_main_drawer);
        } else {
            navigationView.inflateMenu(R.menu.main_drawer_find);
        }

        Menu menu = navigationView.getMenu();
        // Both drawer menus must define these three ids, because findItem returns null for an id
        // the inflated menu lacks.
        menu.findItem(R.id.nav_notification_center).setVisible(PermissionUtils.isExtraMenuEnabled());
        menu.findItem(R.id.nav_permission_guide).setVisible(PermissionUtils.isPermissionGuideEnabled(this));
        menu.findItem(R.id.nav_beginner_guide).setVisible(PermissionUtils.isExtraMenuEnabled());
    }

    public final void registerSyncReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wellelio.action.sync.nut.finish");
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, filter);
    }

    /**
     * With permissions granted, Bluetooth on leads straight to onBluetoothReady, and Bluetooth off
     * asks to enable it under code 103. Without permissions, a runtime request goes out under code
     * 104 when it may still be asked, otherwise the denied dialog shows. Codes 103 and 104 come
     * back through onActivityResult and onRequestPermissionsResult.
     */
    public void checkBluetoothAndScan() {
        if (PermissionUtils.hasPermissions(this)) {
            if (isBluetoothEnabled()) {
                onBluetoothReady();
            } else {
                requestEnableBluetooth(103);
            }
        } else {
            if (PermissionUtils.shouldRequestPermission(this)) {
                PermissionUtils.requestPermission(this, 104);
            } else {
                showPermissionDeniedDialog();
            }
        }
    }

    public void notifyDeviceChanged(Nut nut) {
        // A null tag or one with an empty device id sends nothing to the service.
        if (null == nut) {
            return;
        }
        if (TextUtils.isEmpty(nut.deviceId)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("device_id", nut.deviceId);
        bundle.putInt("device_name", nut.deviceName);
        bundle.putLong("device_update_time", nut.updateTime);
        // Message 6 carries the tag's id, its int deviceName and its update time.
        sendServiceMessage(6, bundle);
    }

    public final void showPermissionDialog() {
        DialogBuilder.Builder build = new DialogBuilder.Builder(this);
        build.setTitle(getString(R.string.app_name));
        build.setMessage(R.string.bluetooth_permission_request_tip_permanent_denied);
        // The dialog cannot be dismissed by back or an outside tap, so the user must press one of
        // its two buttons.
        build.setCancelable(false);
        build.setCanceledOnTouchOutside(false);
        build.setPositiveButton(R.string.ok, null);
        // Only the negative button has a listener; it opens the permission status screen, while
        // the positive button passes null.
        build.setNegativeButton(R.string.cancel, (dialog, which) -> onPermissionStatusClicked(dialog, which));
        build.create().show(this);
    }

    private void onPermissionStatusClicked(DialogFragment dialog, int which) {

        Intent intent = new Intent(MainActivity.this, PermissionStatusActivity.class);
        openActivity(intent);
    }

    public void showGuideList(int type) {
        // The guide shows the given layout resource under a fixed label, and setShowCounts(1)
        // limits how many times the guide under that label appears.
        NewbieGuide.with(this)
                .setLabel("guide_list_find_button_v1")
                .setShowCounts(1)
                .addGuidePage(GuidePage.newInstance().setLayoutRes(type))
                .show();
    }

    public final boolean isFindMode() {
        // True unless lite mode is on. True selects HomeFragment, LoginActivity with code 101 and
        // NutSettingActivity; false selects FindHomeFragment, AccountActivity with code 106 and
        // FindSettingActivity.
        return !PermissionUtils.isLiteMode();
    }

    public final void showRepairTip(int type) {
        ViewUtils.showSnackbar(findViewById(R.id.container), R.string.repair_tip_title, R.string.repair_tip_content, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only type 0 opens the repair screen; for any other type the snackbar action does
                // nothing.
                if (type == 0) {
                    // 进入维修界面
                    Intent intent = new Intent(MainActivity.this, RepairActivity.class);
                    openActivity(intent);
                }
            }
        });
    }

    public void startTrackerService() {
        Intent intent = new Intent(this, NutTrackerService.class);
        intent.setAction("com.wellelio.action.start.service");
        intent.putExtra("is_active", true);
        // Any exception from startService is caught and printed, so a refused start does not crash
        // the screen.
        try {
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The receiver is registered before anything else so that the sync-finished broadcast can
        // dismiss a loading dialog shown later.
        registerSyncReceiver();

        // initNavigation sets the header views that refreshUserInfo and refreshAfterLogin use, so
        // it runs before any login refresh.
        initNavigation();
        addHomeFragment();
        initViews();
        connectService();

        Intent intent = getIntent();
        if (intent != null) {
            // The login extra takes priority: when both extras are true, only the login screen is
            // posted.
            if (intent.getBooleanExtra("show_login_activity", false)) {
                postShowLogin();
            }
            else if (intent.getBooleanExtra("show_register_activity", false)) {
                postShowRegister();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Cleanup reverses onCreate: unregister the receiver, disconnect the service, then remove
        // the home fragment.
        unregisterSyncReceiver();
        disconnectService();
        removeCurrentFragment();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A logout refreshes the header and banner to the logged-out state and reopens login 600
        // ms later. A resume can open a tag's settings and restart the service, independently of
        // each other.
        String action = intent.getAction();
        if ("com.wellelio.action.logout".equals(action)) {
            refreshAfterLogin();
            postShowLogin();
        } else if ("com.wellelio.action.resume.main".equals(action)) {
            // The tag's settings are posted after beforeShowNutDetail has closed the drawer and
            // refreshed the home list.
            Nut nut = intent.getParcelableExtra("show_nut_detail");
            if (nut != null) {
                beforeShowNutDetail();
                postOpenNutSettings(nut, true);
            }
            boolean restart = intent.getBooleanExtra("restart_service", false);
            if (restart) {
                startTrackerService();
            }
        } else if ("com.wellelio.action.back.launcher".equals(action)) {
            onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_find) {
            showHomeOrLogin();
        }
        // The find item refreshes the home or asks for login, and the superclass still handles the
        // item afterwards.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the runtime request sent by checkBluetoothAndScan under code 104 is handled here.
        if (requestCode == 104) {
            if (PermissionUtils.isAllGranted(grantResults)) {
                onBluetoothReady();
            } else {
                showPermissionDeniedDialog();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for code 100 are passed on to the home fragment of the current mode.
        if (requestCode == 100) {
            if (isFindMode()) {
                HomeFragment home = (HomeFragment) findFragmentByTag(HomeFragment.TAG);
                if (home != null) {
                    home.onActivityResult(requestCode, resultCode, data);
                }
            } else {
                FindHomeFragment homeFind = (FindHomeFragment) findFragmentByTag(FindHomeFragment.TAG);
                if (homeFind != null) {
                    homeFind.onActivityResult(requestCode, resultCode, data);
                }
            }
        } else if (requestCode == 101
                || requestCode == 106) {
            // Codes 101 and 106 come from goLogin and goRegister; nothing happens unless a user is
            // now logged in.
            if (UserManager.getInstance().isLoggedIn()) {
                refreshAfterLogin();
                addHomeFragment();
                permissionGuideShown = false;
                // This loading dialog stays until syncReceiver gets the sync-finished broadcast.
                LoadingDialog.show(this);

                broadcastAction("com.wellelio.action.login");

                // True only when data is non-null and isEmpty is true or missing, and a null data
                // gives false. With isEmpty absent the default true posts the home; with isEmpty
                // false or no data the tracker manager is initialised.
                boolean empty = data != null && data.getBooleanExtra("isEmpty", true);
                if (empty) {
                    postShowHome();
                } else {
                    if (NutTrackerApplication.getInstance() != null) {
                        NutTrackerApplication.getInstance().initTrackerManager();
                    }
                }
            }
        } else if (requestCode == 102) {
            // A pair-guide result (code 102) refreshes the home 600 ms later, but only with
            // RESULT_OK and non-null data.
            if (RESULT_OK == resultCode) {
                if (data != null) {
                    String pairType = data.getStringExtra("pair_type");
                    postRefreshFragment();
                }
            }
        } else if (requestCode == 103) {
            // onBluetoothReady runs whatever the enable request's result code was.
            onBluetoothReady();
        } else if (requestCode == 20) {
            // Code 20 is the profile editor started from the header, so the header and banner are
            // refreshed.
            refreshAfterLogin();
        } else if (requestCode == 105) {
            // After the permission guide (code 105), the tip is hidden if permissions are now
            // granted, then the scan check runs again and may request them once more.
            if (PermissionUtils.hasPermissions(this)) {
                updatePermissionTip(8);
            }
            checkBluetoothAndScan();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A tap on the header avatar or name opens the profile editor when logged in and login
        // otherwise; the drawer closes in both cases.
        if (id == R.id.me_header_icon || id == R.id.tv_title) {
            if (UserManager.getInstance().isLoggedIn()) {
                startActivityWithCode(20, MeEditActivity.class);
            } else {
                goLogin();
            }
            closeDrawer();
        }
    }

    private boolean onDrawerItemSelected(MenuItem item) {
        // The drawer starts closing first, and the item is handled 100 ms later on the handler;
        // returning true marks the item as selected.
        closeDrawer();
        final int nut = item.getItemId();
        if (handler != null) {
            handler.postDelayed(() -> dispatchMenuAction(nut), 100);
        }
        return true;
    }

    private void dispatchMenuAction(int id) {
        routeMenuItem(id);
    }

    public final void routeMenuItem(int id) {
        // Each drawer id maps to a screen class and a request code; an id that matches no branch
        // leaves clazz null and starts nothing.
        int requestCode = -1;
        Class<?> clazz = null;

        if (id == R.id.nav_silent_mode) {
            clazz = SilentModeSettingsActivity.class;
            requestCode = 21;
        } else if (id == R.id.nav_notification_center) {
            clazz = NotificationCenterActivity.class;
            requestCode = 22;
        } else if (id == R.id.nav_permission_status) {
            clazz = PermissionStatusActivity.class;
            requestCode = 23;
        } else if (id == R.id.nav_permission_guide) {
            // The permission guide opens a URL, only when it is non-empty, and leaves clazz null
            // so no activity is launched.
            String url = PermissionUtils.getPermissionGuideUrl(this);
            if (!TextUtils.isEmpty(url)) {
                PermissionUtils.openUrl(this, url);
            }

            requestCode = 25;
        } else if (id == R.id.nav_web_site) {
            clazz = JumpWebViewActivity.class;
            // Code 24 makes startActivityWithCode add the web URL extra.
            requestCode = 24;
        } else if (id == R.id.nav_beginner_guide) {
            clazz = isFindMode() ? BeginnerGuideListActivity.class : FindBeginnerGuideActivity.class;
            requestCode = 27;
        } else if (id == R.id.nav_settings) {
            clazz = SettingActivity.class;
            requestCode = 28;
        } else if (id == R.id.nav_about) {
            clazz = AboutUsActivity.class;
            requestCode = 26;
        }

        if (clazz != null) {
            startActivityWithCode(requestCode, clazz);
        }
    }

    public final void showHomeOrLogin() {
        // Without a network only a toast shows. With a network, an existing home fragment is
        // refreshed and a missing one leads to login.
        if (PermissionUtils.isNetworkAvailable(this)) {
            String tag = isFindMode() ? HomeFragment.TAG : FindHomeFragment.TAG;
            Fragment fragment = findFragmentByTag(tag);
            if (fragment != null) {
                if (isFindMode()) {
                    HomeFragment home = (HomeFragment) fragment;
                    home.refresh();
                } else {
                    FindHomeFragment home = (FindHomeFragment) fragment;
                    home.refresh();
                }
            } else {
                goLogin();
            }
        } else {
            ToastUtils.show(this, R.string.please_turn_on_network);
        }
    }

    public void goLogin() {
        // ApiClient is reset before the login screen opens. Codes 101 and 106 are both handled by
        // the login branch of onActivityResult.
        ApiClient.reset();
        if (isFindMode()) {
            Intent intent = new Intent(this, LoginActivity.class);
            launchForResult(intent, 101);
        } else {
            Intent intent = new Intent(this, AccountActivity.class);
            launchForResult(intent, 106);
        }
    }

    public void goRegister() {
        ApiClient.reset();
        if (isFindMode()) {
            Intent intent = new Intent(this, LoginActivity.class);
            // Same screens and codes as goLogin, plus the extra that asks them to show
            // registration.
            intent.putExtra("show_register_activity", true);
            launchForResult(intent, 101);
        } else {
            Intent intent = new Intent(this, AccountActivity.class);
            intent.putExtra("show_register_activity", true);
            launchForResult(intent, 106);
        }
    }

    public final void openNutSettings(Nut nut, boolean guide) {
        if (isFindMode()) {
            Intent intent = new Intent(this, NutSettingActivity.class);
            intent.putExtra("nut", nut);
            // The bind-guide flag reaches only the find-mode settings screen; the other screen
            // gets just the tag.
            intent.putExtra("show_bind_guide", guide);
            openActivity(intent);
        } else {
            Intent intent = new Intent(this, FindSettingActivity.class);
            intent.putExtra("nut", nut);
            openActivity(intent);
        }
    }

    public final void closeDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer is closed only when it is open at the start edge.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    public final void postShowLogin() {
        if (handler != null) {
            // The login screen opens 600 ms later on the main thread, and any exception from it is
            // printed instead of thrown.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        goLogin();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 600);
        }
    }

    public final void postShowRegister() {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        goRegister();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 600);
        }
    }

    /**
     * Same 600 ms delayed pattern; it runs showHomeOrLogin, which refreshes the home or falls back
     * to login.
     */
    public final void postShowHome() {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        runShowHome(MainActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 600);
        }
    }

    /**
     * nut and guide are captured by the runnable and passed to openNutSettings when it runs.
     */
    public final void postOpenNutSettings(Nut nut, boolean guide) {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        runOpenNutSettings(MainActivity.this, nut, guide);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 600);
        }
    }

    public final void postRefreshFragment() {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        runRefreshFragment(MainActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 600);
        }
    }

    /**
     * The static run* helpers only forward to the matching instance method on the given activity.
     */
    public static void runOpenNutSettings(MainActivity activity, Nut nut, boolean guide) {
        activity.openNutSettings(nut, guide);
    }

    public static void runShowHome(MainActivity activity) {
        activity.showHomeOrLogin();
    }

    public static void runRefreshFragment(MainActivity activity) {
        activity.refreshFragment();
    }

    public final void refreshFragment() {
        // Reloads devices on whichever home fragment the current mode uses, and does nothing if it
        // is absent.
        if (isFindMode()) {
            HomeFragment homeFind = (HomeFragment) findFragmentByTag(HomeFragment.TAG);
            if (homeFind != null) {
                homeFind.reloadDevices();
            }
        } else {
            FindHomeFragment homeFind = (FindHomeFragment) findFragmentByTag(FindHomeFragment.TAG);
            if (homeFind != null) {
                homeFind.reloadDevices();
            }
        }
    }

    public final Fragment findFragmentByTag(String tag) {
        // A null or empty tag returns null without asking the fragment manager.
        if (TextUtils.isEmpty(tag)) {
            return null;
        }
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    public final void unregisterSyncReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    public final void updateBannerVisibility() {
        FrameLayout promo = findViewById(R.id.fl_promo_banner_container);
        promo.setVisibility(UserManager.getInstance().isLoggedIn() ? View.GONE : View.VISIBLE);
    }

    /**
     * Used after both login and logout: it closes the drawer, then rewrites the header and banner
     * from the current user state.
     */
    public final void refreshAfterLogin() {
        closeDrawer();
        refreshUserInfo();
        updateBannerVisibility();
    }

    public final void startActivityWithCode(int code, Class<?> clazz) {
        Intent intent = new Intent(MainActivity.this, clazz);
        // Only code 24, the web-site item, gets the URL extra; every launch goes through
        // launchForResult with the given code.
        if (code == 24) {
            intent.putExtra("URL", AppConstants.WEB_URL);
        }
        launchForResult(intent, code);
    }

    public void openPairGuide() {
        // Its result (code 102) triggers postRefreshFragment in onActivityResult.
        launchForResult(new Intent(this, PairGuideListActivity.class), 102);
    }

    public void checkPermissionGuide() {
        if (!permissionGuideShown) {
            // With no network, the guide screen opens regardless of permissions. With a network,
            // granted permissions go straight to the scan check, and missing ones open the guide.
            if (!PermissionUtils.isNetworkAvailable(this)) {
                launchForResult(new Intent(MainActivity.this, PermissionGuideActivity.class), 105);
            } else {
                boolean granted = PermissionUtils.hasPermissions(this);
                if (granted) {
                    checkBluetoothAndScan();
                } else {
                    launchForResult(new Intent(MainActivity.this, PermissionGuideActivity.class), 105);
                }
            }
            // The flag is set after every path, so later calls do nothing until a login clears it.
            permissionGuideShown = true;
        }
    }

    public void removeCurrentFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Removes the current mode's home fragment, and commits even when nothing was removed;
        // commitAllowingStateLoss lets this run after the state has been saved.
        if (transaction != null) {
            String tag = isFindMode() ? HomeFragment.TAG : FindHomeFragment.TAG;
            Fragment fragment = findFragmentByTag(tag);
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Permissions granted and Bluetooth on: the tracker service watches the tags and BLEService
     * scans for them.
     */
    public void onBluetoothReady() {
        // Hides the permission tip before starting the service and sending it message 8.
        updatePermissionTip(View.GONE);
        startTrackerService();
        sendServiceMessage(8);
    }

    /** A tag was just paired: the home lists it before its settings open. */
    public void beforeShowNutDetail() {
        closeDrawer();
        // Refreshes the home list so it includes the new tag.
        refreshFragment();
    }

    /** Shows (View.VISIBLE) or hides the home's tip that permissions are missing. */
    public void updatePermissionTip(int visibility) {
        View tip = findViewById(R.id.layout_permission_tip);
        // The tip view is null-checked, since this layout lookup may not find it.
        if (tip != null) {
            tip.setVisibility(visibility);
        }
    }
}
