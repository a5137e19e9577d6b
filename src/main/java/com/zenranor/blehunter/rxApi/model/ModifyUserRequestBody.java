/*
 * Converts a User into an all-string request body through the single static factory, since the
 * constructor is private.
 */
package com.zenranor.blehunter.rxApi.model;

import com.zenranor.blehunter.entity.User;

import f.j.a.GuideParser;

public class ModifyUserRequestBody {
    public final String full_name;
    public final String gender;
    public final String alarm_time;
    public final String safe_region_android;
    public final String safe_time;
    public final String position_status;

    private ModifyUserRequestBody(String full_name, String gender, String alarm_time, String safe_region_android, String safe_time, String position_status) {
        this.full_name = full_name;
        this.gender = gender;
        this.alarm_time = alarm_time;
        this.safe_region_android = safe_region_android;
        this.safe_time = safe_time;
        this.position_status = position_status;
    }

    /**
     * Non-string fields become text by concatenation with an empty string, so an alarmTime of 30
     * becomes "30". silenceTime is written out as a JSON string by the Gson from
     * GuideParser.getGson(), or stays null when absent. Passing a null user throws
     * NullPointerException at user.name.
     */
    public static ModifyUserRequestBody createModifyUserRequestBody(User user) {
        return new ModifyUserRequestBody(
                user.name,
                user.gender + "",
                user.alarmTime + "",
                user.safeRegionAndroid,
                user.silenceTime == null ? null : GuideParser.getGson().toJson(user.silenceTime),
                user.positionStatus + ""
        );
    }
}
