package app.blehunter.core.data.model;

import com.zenranor.blehunter.db.entity.SilentGPSRegion;
import com.zenranor.blehunter.db.entity.SilentPeriod;
import com.zenranor.blehunter.db.entity.SilentWiFiRegion;

import app.shared.core.util.StringUtils;

import java.util.List;

/**
 * One silent mode as the screens show it: a GPS region, a Wi-Fi region or a time period, kept as
 * a row of SilentScenes (id is the row's uuid, enabled its silent_open).
 */
public class SilentModeItem {
    public String id;
    public int enabled = 1;
    public SilentGPSRegion gpsRegion;
    public List<SilentWiFiRegion> wifiRegions;
    public List<SilentPeriod> periods;

    public boolean isEnabled() {
        return enabled == 1;
    }

    /** The name of the mode's region or period. */
    public String getTitle() {
        if (gpsRegion != null) {
            return gpsRegion.name;
        }
        if (wifiRegions != null && !wifiRegions.isEmpty()) {
            return wifiRegions.get(0).name;
        }
        return periods != null && !periods.isEmpty() ? periods.get(0).name : "";
    }

    /** Where the mode holds: the GPS region's address or the Wi-Fi's SSID; "" for a period. */
    public String getRegionText() {
        if (gpsRegion != null) {
            return gpsRegion.address;
        }
        return wifiRegions != null && !wifiRegions.isEmpty() ? wifiRegions.get(0).ssid : "";
    }

    /** When the mode holds: its period as "HH:mm--HH:mm"; "" for a region. */
    public String getPeriodText() {
        if (periods == null || periods.isEmpty()) {
            return "";
        }
        return StringUtils.formatTimeRange(periods.get(0).startTime, periods.get(0).endTime);
    }
}
