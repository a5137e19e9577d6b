// Stand-in for the FlipBLE library (cn.bingerz.flipble), which no Maven repository serves: one scan
// filter, a device name prefix and an advertised service UUID.
package cn.bingerz.flipble.scanner;

import android.os.ParcelUuid;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

/**
 * Matches an advertisement whose name starts with the given name (any case) and that lists the
 * given service UUID; an unset part matches anything.
 */
public class ScanFilterConfig {

    private final String deviceName;
    private final String serviceUUID;

    ScanFilterConfig(String deviceName, String serviceUUID) {
        this.deviceName = deviceName;
        this.serviceUUID = serviceUUID;
    }

    public String getServiceUUID() {
        return serviceUUID;
    }

    public boolean matches(ScanDevice device) {
        ScanRecord record = device.getScanRecord();
        if (!TextUtils.isEmpty(deviceName)) {
            String name = record.getDeviceName();
            if (name == null || !name.toLowerCase(Locale.US).startsWith(deviceName.toLowerCase(Locale.US))) {
                return false;
            }
        }
        if (TextUtils.isEmpty(serviceUUID)) {
            return true;
        }
        List<ParcelUuid> uuids = record.getServiceUuids();
        return uuids != null && uuids.contains(ParcelUuid.fromString(serviceUUID));
    }

    public static class Builder {

        private String deviceName;
        private String serviceUUID;

        public Builder setDeviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public Builder setServiceUUID(String serviceUUID) {
            this.serviceUUID = serviceUUID;
            return this;
        }

        public ScanFilterConfig build() {
            return new ScanFilterConfig(deviceName, serviceUUID);
        }
    }
}
