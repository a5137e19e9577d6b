package com.zenranor.blehunter.db;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenranor.blehunter.db.entity.SilentPeriod;
import com.zenranor.blehunter.db.entity.SilentWiFiRegion;

import java.util.List;

/**
 * Room type converters: the list columns of SilentScenes are kept as JSON text. A null list is
 * stored as NULL and NULL reads back as null.
 */
public final class Converters {
    private static final Gson GSON = new Gson();

    private Converters() {
    }

    @TypeConverter
    public static String fromWifiRegions(List<SilentWiFiRegion> regions) {
        return regions == null ? null : GSON.toJson(regions);
    }

    @TypeConverter
    public static List<SilentWiFiRegion> toWifiRegions(String json) {
        return json == null ? null : GSON.fromJson(json, new TypeToken<List<SilentWiFiRegion>>() {}.getType());
    }

    @TypeConverter
    public static String fromPeriods(List<SilentPeriod> periods) {
        return periods == null ? null : GSON.toJson(periods);
    }

    @TypeConverter
    public static List<SilentPeriod> toPeriods(String json) {
        return json == null ? null : GSON.fromJson(json, new TypeToken<List<SilentPeriod>>() {}.getType());
    }
}
