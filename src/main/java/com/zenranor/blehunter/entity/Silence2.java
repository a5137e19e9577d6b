package com.zenranor.blehunter.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One silent period of a GPS tracker: whole hours from startHour to endHour, on the days set in
 * repeatDays (bit 0 Monday to bit 6 Sunday; 127 every day).
 */
public class Silence2 implements Serializable {
    @SerializedName("name")
    public String name;
    @SerializedName("start_hour")
    public int startHour;
    @SerializedName("end_hour")
    public int endHour;
    @SerializedName("repeat_days")
    public int repeatDays;
}
