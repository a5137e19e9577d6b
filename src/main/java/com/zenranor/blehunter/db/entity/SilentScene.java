package com.zenranor.blehunter.db.entity;

import android.location.Location;

import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.zenranor.blehunter.db.Converters;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * One silent scene, a row of the SilentScenes table: while it is open, disconnect alerts stay
 * quiet inside its GPS region, on its Wi-Fi networks or during its periods.
 */
@Entity(tableName = "SilentScenes", indices = {@Index(value = {"uuid"}, unique = true)})
@TypeConverters(Converters.class)
public class SilentScene {
    @PrimaryKey(autoGenerate = true)
    public int id;

    public String uuid;

    @ColumnInfo(name = "silent_open")
    public int silentOpen;

    /** Stored as a JSON list. */
    @ColumnInfo(name = "silent_wifi_regions")
    public List<SilentWiFiRegion> wifiRegions;

    /** Stored as a JSON list. */
    @ColumnInfo(name = "silent_periods")
    public List<SilentPeriod> periods;

    /** Null when the scene has no GPS region (all silent_gps_region_ columns NULL). */
    @Embedded(prefix = "silent_gps_region_")
    public SilentGPSRegion gpsRegion;

    /**
     * Whether the open scene silences alerts now: one of its periods covers now, the phone is on
     * one of its Wi-Fi networks (ssid, null when on none) or within its GPS region (here, null
     * when unknown).
     */
    public boolean isActive(Calendar now, String ssid, Location here) {
        if (silentOpen != 1) {
            return false;
        }
        for (SilentPeriod period : periods == null ? Collections.<SilentPeriod>emptyList() : periods) {
            if (period.covers(now)) {
                return true;
            }
        }
        for (SilentWiFiRegion region : wifiRegions == null ? Collections.<SilentWiFiRegion>emptyList() : wifiRegions) {
            if (ssid != null && ssid.equals(region.ssid)) {
                return true;
            }
        }
        return gpsRegion != null && here != null && gpsRegion.contains(here);
    }
}
