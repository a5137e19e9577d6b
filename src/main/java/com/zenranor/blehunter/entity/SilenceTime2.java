package com.zenranor.blehunter.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Sleep window of a GPS tracker: silentMode 0x01 turns it on, silences are its periods.
 */
public class SilenceTime2 {
    @SerializedName("silent_mode")
    public int silentMode;
    @SerializedName("silences")
    public List<Silence2> silences;
}
