package lib.core.app.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi as WifiManager reports it: the networks seen, the one connected and the
 * ones configured.
 */
public class WifiHelper {
    private final WifiManager wifiManager;

    public WifiHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The networks of the last scan. */
    public List<ScanResult> getScanResultList() {
        return wifiManager.getScanResults();
    }

    /** The SSIDs of the last scan, as text. */
    public String getScanResult() {
        StringBuilder text = new StringBuilder();
        List<ScanResult> results = getScanResultList();
        if (results != null) {
            for (ScanResult result : results) {
                text.append(result.SSID).append(' ');
            }
        }
        return text.toString().trim();
    }

    /** The connection to a Wi-Fi network; null when the phone is on none. */
    public WifiInfo getConnectionInfo() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null || info.getNetworkId() == -1 ? null : info;
    }

    /** The connected network's SSID as WifiManager gives it (in quotes); "" when on none. */
    public String getConnectedSsid() {
        WifiInfo info = getConnectionInfo();
        return info == null ? "" : info.getSSID();
    }

    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    public List<WifiConfiguration> getConfiguredNetworks() {
        return wifiManager.getConfiguredNetworks();
    }
}
