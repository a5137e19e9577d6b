package app.shared.core.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.wellelio.nutapp.BuildConfig;
import com.zenranor.blehunter.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runtime permissions that the app's work needs, system-setting checks, and the small helpers
 * the screens share (assets, remote text, locale, contact actions).
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    /** The runtime permissions the app needs to find tags: location, and Bluetooth on Android 12+. */
    private static String[] requiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Location, and on Android 12 and later Bluetooth scan and connect, are all granted.
     */
    public static boolean hasPermissions(Context context) {
        for (String permission : requiredPermissions()) {
            if (!granted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The BSSID of the Wi-Fi the phone is on; null when it is on none (or may not read it).
     */
    public static String getWifiId(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        String bssid = info == null ? null : info.getBSSID();
        return bssid == null || "02:00:00:00:00:00".equals(bssid) ? null : bssid;
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether the permission dialog can still be shown for a missing permission. */
    public static boolean shouldRequestPermission(Activity activity) {
        for (String permission : requiredPermissions()) {
            if (!granted(activity, permission) && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    public static void requestPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, requiredPermissions(), requestCode);
    }

    /** True only for a non-empty answer in which every permission was granted. */
    public static boolean isAllGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Both switches the scan needs are on: location and Bluetooth. */
    public static boolean isSettingsGranted(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return isLocationEnabled(context) && adapter != null && adapter.isEnabled();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }

    /** Opens the system settings. */
    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens this app's settings page, where its permissions are switched. */
    public static void openAppDetails(Context context) {
        Intent intent = appDetailsIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens this app's settings page; the return comes to onActivityResult. */
    public static void openSettingsForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(appDetailsIntent(activity), requestCode);
    }

    private static Intent appDetailsIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
    }

    /** The web views' user agent: the system's, with the app's name and version. */
    public static String getUserAgent() {
        return System.getProperty("http.agent") + " BLEHunter/" + BuildConfig.VERSION_NAME;
    }

    /** The text at the URL, or null when it can't be fetched. Call off the main thread. */
    public static String fetchText(String url) {
        Request request = new Request.Builder().url(url).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.isSuccessful() && response.body() != null ? response.body().string() : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The text of an asset file, or null when there is no such asset. */
    public static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isChinese(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return "zh".equals(locale.getLanguage());
    }

    /** Offers what can be done with one contact entry: call or write to it, or copy it. */
    public static void showContactOptions(Activity activity, String title, String value) {
        boolean email = value.contains("@");
        String[] options = {activity.getString(email ? R.string.contact_send_email : R.string.contact_call),
                activity.getString(R.string.contact_copy)};
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        Uri uri = email ? Uri.parse("mailto:" + value) : Uri.parse("tel:" + value);
                        activity.startActivity(new Intent(email ? Intent.ACTION_SENDTO : Intent.ACTION_DIAL, uri));
                    } else {
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText(title, value));
                    }
                })
                .show();
    }
}
