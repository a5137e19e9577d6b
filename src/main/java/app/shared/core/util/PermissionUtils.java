package app.shared.core.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.wellelio.nutapp.BuildConfig;
import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.ui.JumpWebViewActivity;

import core.shared.app.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runtime permissions that the app's work needs, system-setting checks, and the small helpers
 * the screens share (assets, remote text, locale, contact actions). Also what this build of the
 * app offers, and the addresses of its legal pages: this build (flavour nutGoogle) is the full
 * app, the tag screens rather than the lite "find things" ones, with every optional entry offered
 * and nothing locked.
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

    /**
     * The text at the URL (the help pages' fixed host pointed by ApiClient.resolveHelpUrl), or ""
     * when it can't be fetched, which the JSON readers take as malformed. Call off the main thread.
     */
    public static String fetchText(String url) {
        Request request = new Request.Builder().url(ApiClient.resolveHelpUrl(url)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.isSuccessful() && response.body() != null ? response.body().string() : "";
        } catch (IOException | IllegalArgumentException e) {
            return "";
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

    /** Taps on a hidden entry that reveal it; every tap after the threshold counts too. */
    private static final int TAP_THRESHOLD = 5;

    public static boolean hasCameraPermission(Context context) {
        return granted(context, Manifest.permission.CAMERA);
    }

    public static void requestCameraPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
    }

    /** Reading the pictures the user picks: images on Android 13 and later, storage before. */
    private static String storagePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    public static boolean hasStoragePermission(Context context) {
        return granted(context, storagePermission());
    }

    public static void requestStoragePermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{storagePermission()}, requestCode);
    }

    public static boolean hasLocationPermission(Context context) {
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static void requestLocationPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
    }

    /** Bluetooth scan and connect are granted (Android 12 and later; always true before). */
    public static boolean hasBluetoothPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        Context context = NutTrackerApplication.getInstance();
        return granted(context, Manifest.permission.BLUETOOTH_SCAN) && granted(context, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** The phone has a network that reaches the internet. */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** The phone is on a Wi-Fi network. */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The network the phone uses now (read the same way on every Android version the app runs on). */
    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** The name of the Wi-Fi the phone is on, without quotes; null when it is on none (or may not read it). */
    public static String getWifiSsid(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return TextUtils.isEmpty(ssid) ? null : ssid;
    }

    /** The app may show notifications: the alerts that a tag dropped away are notifications. */
    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** The system lets the app run in the background (the user has not restricted it). */
    public static boolean isBackgroundRunAllowed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return true;
        }
        ActivityManager manager = (ActivityManager) NutTrackerApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        return manager == null || !manager.isBackgroundRestricted();
    }

    /** Android has battery optimization (Doze) that can stop the app in the background. */
    public static boolean supportsBatteryOptimization() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Opens the system's battery optimization list, where the app can be let run unoptimized. */
    public static void requestIgnoreBatteryOptimizations(Context context) {
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isAtLeastP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * A tag ("nut ...") is paired in the phone's Bluetooth settings. Such a system pairing keeps the
     * app from connecting to it; without the permission to read the pairings the answer is false.
     */
    public static boolean isSystemPairedNut() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice device : bonded) {
                    String name = device.getName();
                    if (name != null && name.toLowerCase(Locale.ROOT).startsWith("nut")) {
                        return true;
                    }
                }
            }
        } catch (SecurityException e) {
            return false;
        }
        return false;
    }

    /** The tap count has reached the number that reveals a hidden entry. */
    public static boolean isTapThreshold(int count) {
        return count >= TAP_THRESHOLD;
    }

    /** The country the phone is in: the SIM's, else the network's, else the locale's (upper case). */
    private static String getRegion(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String region = telephony == null ? null : telephony.getSimCountryIso();
        if (TextUtils.isEmpty(region) && telephony != null) {
            region = telephony.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(region)) {
            region = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        }
        return region == null ? "" : region.toUpperCase(Locale.ROOT);
    }

    /** The phone country code of the country the phone is in, as shown ("+86"); "+1" when unknown. */
    public static String getDefaultCountryCode(Context context) {
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(getRegion(context));
        return "+" + (code == 0 ? 1 : code);
    }

    /** Accounts by phone number (SMS captcha) come first in China; elsewhere by e-mail. */
    public static boolean prefersPhoneLogin(Context context) {
        return "CN".equals(getRegion(context));
    }

    /** The number is a valid phone number of the country with this code ("+86", "86" or "+86 "). */
    public static boolean isValidPhone(CharSequence countryCode, CharSequence phoneNumber) {
        if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(phoneNumber)) {
            return false;
        }
        String code = countryCode.toString().replaceAll("\\D", "");
        if (code.isEmpty()) {
            return false;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.isValidNumber(util.parse("+" + code + phoneNumber.toString().trim(), null));
        } catch (NumberParseException e) {
            return false;
        }
    }

    /** The SHA-256 digest of the text's UTF-8 bytes. */
    public static byte[] hash(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes as lower-case hex. */
    public static String encode(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** Opens a web page in the app's web view. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(context, JumpWebViewActivity.class);
        intent.putExtra("URL", url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens the feedback page with the text filled in. */
    public static void openFeedback(Context context, String content) {
        openUrl(context, AppConstants.WEB_HOST + "/feedback?content=" + Uri.encode(content));
    }

    /** Opens the app's page in the app store; in the browser when no store app is there. */
    public static void openAppPage(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        context.startActivity(intent);
    }

    /** Google Play services are installed (Google sign-in needs them). */
    public static boolean isGoogleServiceAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isNightMode(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Puts the text on the clipboard under the label. */
    public static void copyText(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    /** The user agreement in the device's language. */
    public static String getUserAgreementUrl() {
        return AppConstants.WEB_HOST + AppConstants.URL_USER_AGREEMENT + "?lang=" + Locale.getDefault().getLanguage();
    }

    /** The privacy policy in the device's language. */
    public static String getPrivacyPolicyUrl() {
        return AppConstants.WEB_HOST + AppConstants.URL_PRIVACY_POLICY + "?lang=" + Locale.getDefault().getLanguage();
    }

    /** The lite build: the "find things" screens (findthing/*) instead of the tag screens. */
    public static boolean isLiteMode() {
        return false;
    }

    /** A restricted build: the alert settings can't be changed and a ringing phone can only be stopped. */
    public static boolean isRestricted() {
        return false;
    }

    /** The shorter permission guide, without the notification and background-run entries. */
    public static boolean isSimplifiedGuide() {
        return false;
    }

    /** Scanned tags are shown under their product names. */
    public static boolean isDeviceNameVisible() {
        return true;
    }

    /** The drawer offers the notification center and the beginner guide. */
    public static boolean isExtraMenuEnabled() {
        return true;
    }

    public static boolean isPermissionGuideEnabled(Context context) {
        return !getPermissionGuideUrl(context).isEmpty();
    }

    /** The web page that shows how to let the app run on this maker's phones, in the app's language. */
    public static String getPermissionGuideUrl(Context context) {
        return AppConstants.WEB_HOST + "/permission-guide?brand=" + Build.MANUFACTURER.toLowerCase(Locale.ROOT)
                + "&lang=" + context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    public static boolean isThirdPartyLoginEnabled() {
        return true;
    }

    public static boolean isCaptchaLoginEnabled(Context context) {
        return true;
    }

    /** About offers the check for a new version. */
    public static boolean isUpdateCheckEnabled() {
        return true;
    }

    public static boolean canOpenContact() {
        return true;
    }

    public static boolean canOpenReleaseNote() {
        return true;
    }

    public static boolean canOpenAppPage() {
        return true;
    }

    public static boolean canLaunch(Context context) {
        return true;
    }

    /** The pairing guide offers feedback for a tag that isn't listed. */
    public static boolean isFeedbackEnabled(Context context) {
        return true;
    }

    /** The text a feedback starts with: the phone and the app it comes from. */
    public static String getFeedbackContent(Context context) {
        return String.format(Locale.US, "%s %s, Android %s, %s %s", Build.MANUFACTURER, Build.MODEL,
                Build.VERSION.RELEASE, context.getString(R.string.app_name), BuildConfig.VERSION_NAME);
    }

    /** The help center is read from the web, so it is offered while the phone is online. */
    public static boolean isHelpCenterAvailable(Context context) {
        return PermissionUtils.isNetworkAvailable(context);
    }
}
