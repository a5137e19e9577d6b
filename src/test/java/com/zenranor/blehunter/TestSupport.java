package com.zenranor.blehunter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;

import com.zenranor.blehunter.ble.BLEService;
import com.zenranor.blehunter.db.AppDatabase;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.model.CaptchaRequestBody;
import com.zenranor.blehunter.rxApi.model.LoginRequestBody;
import com.zenranor.blehunter.rxApi.model.RegisterRequestBody;
import com.zenranor.blehunter.standin.AppServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.shared.core.account.UserManager;
import app.shared.core.util.PermissionUtils;
import f.j.a.GuideParser;

/** What the test classes share: the process state between tests, the server stand-in, the device's switches, waiting, screens and dialogs. */
public final class TestSupport {
    private TestSupport() {
    }

    // ---- process state: statics outlive one test's application

    /** Closes the app database, so the next test opens it anew. */
    public static void closeDatabase() {
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
            AppDatabase.instance = null;
        }
    }

    /** Nobody signed in, the app database closed. */
    public static void signOutAndCloseDatabase() {
        UserManager.getInstance().clearUser();
        closeDatabase();
    }

    /** Room's background work runs on the main looper, in turn, when the test idles it. */
    public static void runRoomOnMainLooper() {
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            private final Handler main = new Handler(Looper.getMainLooper());

            @Override
            public void executeOnDiskIO(Runnable runnable) {
                main.post(runnable);
            }

            @Override
            public void postToMainThread(Runnable runnable) {
                main.post(runnable);
            }

            @Override
            public boolean isMainThread() {
                return Looper.getMainLooper().isCurrentThread();
            }
        });
    }

    /** Room's background work runs at once, on the caller's thread. */
    public static void runRoomAtOnce() {
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override
            public void executeOnDiskIO(Runnable runnable) {
                runnable.run();
            }

            @Override
            public void postToMainThread(Runnable runnable) {
                runnable.run();
            }

            @Override
            public boolean isMainThread() {
                return true;
            }
        });
    }

    // ---- the server stand-in and its accounts

    /** Runs the server stand-in on a free localhost port and points ApiClient at it. */
    public static void startServer(AppServer server) throws IOException {
        server.start(0);
        ApiClient.setBaseUrl(server.baseUrl());
    }

    /** An account made on the server by e-mail, read back with its token; nobody is signed in here. */
    public static User register(String email) {
        String reply = ApiClient.accountService().register("email", RegisterRequestBody.createWithEmail(email, "secret")).blockingFirst();
        String token = ApiClient.parseJson(reply).optString("access_token");
        String user = ApiClient.accountService().getUser("Basic " + token).blockingFirst();
        return GuideParser.fromJson(ApiClient.parseJson(user).optString("user"), User.class);
    }

    /** An account made on the server, as RegisterActivity makes it (SMS captcha); nobody is signed in here. */
    public static void registerByPhone(AppServer server, String phone, String password) {
        String country = PermissionUtils.getDefaultCountryCode(RuntimeEnvironment.getApplication());
        try {
            ApiClient.accountService().getCaptcha("captcha", CaptchaRequestBody.createWithMobile(country, phone, "NUT_REGISTER")).execute();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        String reply = ApiClient.accountService().register("mobile",
                RegisterRequestBody.createWithMobile(country, phone, server.lastCaptcha(phone), password)).blockingFirst();
        assertTrue(reply, ApiClient.isSuccess(reply));
    }

    /** An account made on the server, then signed in on it and stored here, as LoginActivity does. */
    public static User signInByPhone(AppServer server, String phone, String password) {
        registerByPhone(server, phone, password);
        String country = PermissionUtils.getDefaultCountryCode(RuntimeEnvironment.getApplication());
        String reply = ApiClient.accountService().login("mobile", LoginRequestBody.createWithMobile(country, phone, password)).blockingFirst();
        String user = ApiClient.accountService().getUser("Basic " + ApiClient.parseJson(reply).optString("access_token")).blockingFirst();
        User signedIn = GuideParser.fromJson(ApiClient.parseJson(user).optString("user"), User.class);
        UserManager.getInstance().saveUser(signedIn);
        return signedIn;
    }

    // ---- the device

    /** The user has allowed the app's location and Bluetooth permissions. */
    public static void grantLocationAndBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Bluetooth is on. */
    public static void turnOnBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    /** Location and Bluetooth are on. */
    public static void turnOnLocationAndBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        turnOnBluetooth();
    }

    /** Binding BLEService gets this running BLEService, as on Android. Returns its binder. */
    public static IBinder bindBleService(BLEService ble) {
        Application app = RuntimeEnvironment.getApplication();
        IBinder binder = ble.onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class), binder);
        return binder;
    }

    /** Binding BLEService gets a running BLEService, as on Android. Returns its binder. */
    public static IBinder bindBleService() {
        return bindBleService(Robolectric.setupService(BLEService.class));
    }

    /** Subscribes to BLEService (message 1), as its clients do: what it tells comes to this callback on the main looper. */
    public static void subscribe(BLEService ble, Handler.Callback client) {
        Message subscribe = Message.obtain(null, 1);
        subscribe.replyTo = new Messenger(new Handler(Looper.getMainLooper(), client));
        try {
            new Messenger(ble.onBind(new Intent())).send(subscribe);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    // ---- waiting, screens and dialogs

    /** Runs the main looper, with real time (10 ms a turn) for the server's answers, until the condition holds: 500 turns at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 500, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    /** The same, at most this many turns, each idling the main looper for this long. */
    public static void waitFor(BooleanSupplier condition, int turns, long idleMillis) throws InterruptedException {
        waitFor(condition, turns, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMillis)));
    }

    private static void waitFor(BooleanSupplier condition, int turns, Runnable idle) throws InterruptedException {
        for (int i = 0; i < turns && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle.run();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Opens the screen with this intent, as Android does when its caller starts it. */
    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /** Presses this button of the alert dialog, then runs what it posted on the main looper. */
    public static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of this kind in a view tree (the root first, then each child's tree in turn), or null. */
    public static <V extends View> V find(View root, Class<V> kind) {
        if (kind.isInstance(root)) {
            return kind.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            V found = find(((ViewGroup) root).getChildAt(i), kind);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
