package com.zenranor.blehunter.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.ble.BLEService;
import com.zenranor.blehunter.service.DataSyncIntentService;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.provider.SettingsDao;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;

import app.shared.core.account.UserManager;
import app.shared.core.util.PermissionUtils;
import app.shared.core.util.ToastUtils;
import app.shared.core.viewmodel.NutViewModel;

/**
 * Base of every screen: the action bar (title, navigation icon, colour), opening other screens,
 * reading the start intent, the loading dialog, permission and Bluetooth checks, fragments, and
 * talking to BLEService through its Messenger.
 */
public class BaseActivity extends AppCompatActivity {

    /** BLEService's requests: subscribe and unsubscribe a reply Messenger, and a device control command. */
    private static final int MSG_SUBSCRIBE = 1;
    private static final int MSG_UNSUBSCRIBE = 2;
    private static final int MSG_CONTROL = 60;

    /** The container the fragment helpers work in, set by addFragment. */
    private int fragmentContainerId;

    /** BLEService's Messenger while this screen is connected to it. */
    private Messenger service;
    private boolean bound;
    /** Where BLEService's messages come in, on the main thread. */
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        handleMessage(msg);
        return true;
    }));
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new Messenger(binder);
            sendServiceMessage(MSG_SUBSCRIBE, null);
            refreshStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getBackgroundResource() != 0) {
            getWindow().setBackgroundDrawableResource(getBackgroundResource());
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (getNavigationIcon() != 0) {
                actionBar.setHomeAsUpIndicator(getNavigationIcon());
            }
        }
    }

    /**
     * A screen whose theme gives no action bar and whose layout holds a toolbar (id toolbar) gets
     * that toolbar as its action bar, with the navigation button.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (getNavigationIcon() != 0) {
                getSupportActionBar().setHomeAsUpIndicator(getNavigationIcon());
            }
        }
    }

    /** The navigation button goes back. */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /** Drawable of the navigation button; 0 keeps the theme's up arrow. */
    protected int getNavigationIcon() {
        return 0;
    }

    /** Drawable of the window background; 0 keeps the theme's. */
    protected int getBackgroundResource() {
        return 0;
    }

    /** Gives the status bar the app's dark primary colour. */
    public void setupWindow() {
        getWindow().setStatusBarColor(getColorCompat(R.color.colorPrimaryDark));
    }

    /** The toolbar of the action bar, or null on a screen without one. */
    public Toolbar getToolbar() {
        View view = findViewById(androidx.appcompat.R.id.action_bar);
        return view instanceof Toolbar ? (Toolbar) view : null;
    }

    public void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    public void setToolbarTitle(CharSequence title) {
        setTitle(title);
    }

    /** Colours the action bar and the status bar. */
    public void setToolbarColor(int color) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
        getWindow().setStatusBarColor(color);
    }

    public void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public int getColorCompat(int colorRes) {
        return ContextCompat.getColor(this, colorRes);
    }

    public Drawable getDrawableCompat(int drawableRes) {
        return ContextCompat.getDrawable(this, drawableRes);
    }

    public void openActivity(Intent intent) {
        startActivity(intent);
    }

    public void launchForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /** True while a user is signed in; otherwise opens the login screen and answers false. */
    public boolean checkLogin() {
        if (UserManager.getInstance().isLoggedIn()) {
            return true;
        }
        openActivity(new Intent(this, LoginActivity.class));
        return false;
    }

    /** The start intent to read extras from: an empty one when there is none. */
    public Intent getSafeIntent(Intent intent) {
        return intent != null ? intent : new Intent();
    }

    /** The bound tags for this screen. */
    public NutViewModel getNutViewModel() {
        return getNutViewModel(null);
    }

    /** The bound tags for this screen, and the one with this device id. */
    public NutViewModel getNutViewModel(String deviceId) {
        return new ViewModelProvider(this, new NutViewModel.Factory(getApplication(), deviceId))
                .get("nuts:" + deviceId, NutViewModel.class);
    }

    /** Returns the value, or throws NullPointerException when a required value is missing. */
    public <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException("required value is missing");
        }
        return value;
    }

    public void showLoading() {
        LoadingDialog.show(this);
    }

    public void hideLoading() {
        LoadingDialog.dismiss(this);
    }

    /** The screen can reach the server: the phone is online; otherwise the user is told so. */
    public boolean checkOperable() {
        if (PermissionUtils.isNetworkAvailable(this)) {
            return true;
        }
        ToastUtils.show(this, R.string.api_error_network);
        return false;
    }

    /**
     * Camera permission, asked under the given request code when missing. Returns true when it is
     * already granted; otherwise the answer comes to onRequestPermissionsResult.
     */
    public boolean checkPermission(int requestCode) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, requestCode);
        return false;
    }

    /** Tells the user that a needed permission was denied and offers the app's settings page. */
    public void showPermissionDeniedDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(R.string.permission_denied_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.goto_settings, (dialog, which) -> PermissionUtils.openAppDetails(this))
                .show();
    }

    public boolean isBluetoothEnabled() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }

    /** Asks the system to turn Bluetooth on; the answer comes to onActivityResult. */
    public void requestEnableBluetooth(int requestCode) {
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
    }

    public void addFragment(int containerId, Fragment fragment) {
        fragmentContainerId = containerId;
        getSupportFragmentManager().beginTransaction().add(containerId, fragment).commitAllowingStateLoss();
    }

    /** Replaces the fragment shown in the container of addFragment. */
    public void switchFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(fragmentContainerId, fragment).commitAllowingStateLoss();
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(fragmentContainerId);
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Ends the sign-in on this device: the stored user and the server client go, the main screen
     * is told (action com.wellelio.action.logout: it offers the login again) and this screen
     * closes. expired also tells the user that the server ended the sign-in.
     */
    public void finishSession(boolean expired) {
        UserManager.getInstance().clearUser();
        ApiClient.reset();
        if (expired) {
            ToastUtils.show(this, R.string.api_error_token_expired);
        }
        startActivity(new Intent(this, MainActivity.class).setAction("com.wellelio.action.logout")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /**
     * The signed-in user's profile was changed and stored here: the data sync service sends it to
     * the server (its task 3).
     */
    public void onUserUpdated() {
        startService(new Intent(this, DataSyncIntentService.class)
                .putExtra("task_id", 3));
    }

    /** Offers the text to other apps through the system chooser. */
    public void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, null));
    }

    /** Sends an in-app broadcast with this action. */
    public void broadcastAction(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Binds BLEService and subscribes to its messages, which then come to handleMessage; once
     * connected, refreshStatus runs. Paired with disconnectService.
     */
    public void connectService() {
        if (!bound) {
            bound = bindService(new Intent(this, BLEService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    /** Unsubscribes from BLEService and unbinds it. */
    public void disconnectService() {
        if (bound) {
            sendServiceMessage(MSG_UNSUBSCRIBE, null);
            unbindService(connection);
            bound = false;
            service = null;
        }
    }

    /** Sends a device control command (a CommandBuilder bundle) to BLEService. */
    public void sendCommand(Bundle command) {
        sendServiceMessage(MSG_CONTROL, command);
    }

    public void sendServiceMessage(int what) {
        sendServiceMessage(what, null);
    }

    /** Sends a request to BLEService; while not connected it is dropped. */
    public void sendServiceMessage(int what, Bundle data) {
        if (service == null) {
            return;
        }
        Message message = Message.obtain(null, what);
        if (data != null) {
            message.setData(data);
        }
        message.replyTo = replyTo;
        try {
            service.send(message);
        } catch (RemoteException e) {
            service = null;
        }
    }

    /**
     * Saves the tag here and has the server learn the change. An own tag in step with the server
     * (sync state 0) becomes pending: a bind (3) while the server has not given it its uuid, else
     * an update (2); a pending delete, update or bind stays. DataSyncIntentService's task 1 then
     * sends every pending tag. Tags shared with the user are saved here only.
     */
    public void saveNut(Nut nut) {
        if (nut.isOwner && nut.state == 0) {
            nut.state = TextUtils.isEmpty(nut.uuid) ? 3 : 2;
        }
        nut.save();
        startService(new Intent(this, DataSyncIntentService.class).putExtra("task_id", 1));
    }

    /** Saves the tag here only: what changed is already on the server, or stays on this phone. */
    public void saveNutLocal(Nut nut) {
        nut.save();
    }

    /** Removes the tag here, once the server has let it go or never had it. */
    public void removeNut(Nut nut) {
        SettingsDao.getInstance().remove(nut.deviceId);
    }

    /** A message from BLEService; screens that listen override it. */
    public void handleMessage(Message message) {
    }

    /** Runs once BLEService is connected, for screens to ask the device's state. */
    protected void refreshStatus() {
    }
}
