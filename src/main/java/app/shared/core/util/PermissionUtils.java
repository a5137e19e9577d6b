package app.shared.core.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Runtime permissions that the app's work needs.
 */
public class PermissionUtils {

    /**
     * Location, and on Android 12 and later Bluetooth scan and connect, are all granted.
     */
    public static boolean hasPermissions(Context context) {
        if (!granted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || (granted(context, Manifest.permission.BLUETOOTH_SCAN) && granted(context, Manifest.permission.BLUETOOTH_CONNECT));
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
