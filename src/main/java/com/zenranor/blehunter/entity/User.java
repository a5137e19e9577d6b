/*
 * Account record of a user, mapped from JSON and passed between components as a Parcel, with
 * helpers over its contact, region and silence settings. Safe regions live as a JSON string in
 * safeRegionAndroid. getSafeRegion parses that string, first writing a default through
 * initSafeRegion when the string is empty or unparsable, and setSafeRegionState writes changes
 * back. Silence settings live in silenceTime, built either from the safeTime JSON in
 * resetAlertSettings or as a default in initSilenceTime.
 */
package com.zenranor.blehunter.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import f.j.a.GuideParser;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("name")
    public String name;

    @SerializedName("email")
    public Email email;

    @SerializedName("mobile")
    public Mobile mobile;

    @SerializedName("avatar_url")
    public String avatarUrl;

    @SerializedName("weibo")
    public Weibo weibo;

    @SerializedName("wechat")
    public Wechat wechat;

    @SerializedName("qq")
    public QQ qq;

    @SerializedName("device_pw_msb")
    public String devicePwMsb;

    @SerializedName("device_pw_lsb")
    public String devicePwLsb;

    @SerializedName("login_name")
    public String loginName;

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("gender")
    public int gender;

    @SerializedName("create_time")
    public int createTime;

    @SerializedName("update_time")
    public int updateTime;

    @SerializedName("mute")
    public int mute;

    @SerializedName("alarm_time")
    public int alarmTime;

    @SerializedName("safe_region_android")
    public String safeRegionAndroid;

    @SerializedName("safe_time")
    public String safeTime;

    @SerializedName("unread_message_count")
    public int unreadMessageCount;

    @SerializedName("online")
    public int online;

    @SerializedName("position_status") //获取定位状态
    @Deprecated
    public int positionStatus;

    @SerializedName("last_position")
    public Position lastPosition;

    /**
     * Unlike its neighbours, this field has no JSON key annotation. resetAlertSettings and
     * initSilenceTime are the ways shown here that fill it.
     */
    public SilenceTime silenceTime;

    //智能通知：1表示打开了 0表示关闭了
    @SerializedName("smart_alert_open") //default 0
    public int smartAlertOpen;

    @SerializedName("phone_alert_sound_open") //default 1
    public int phoneAlertSoundOpen;

    @SerializedName("phone_alert_vibration_open") //default 1
    public int phoneAlertVibrationOpen;

    @SerializedName("phone_alert_on_silent_open") //default 0
    public int phoneAlertOnSilentOpen;

    @SerializedName("map_source")
    public int mapSource = 0;

    /** The interval in seconds chosen on the app-config screen. */
    @SerializedName("map_style")
    public int mapStyle;

    /**
     * Has no JSON key annotation and defaults to 9, yet still travels through the Parcel.
     */
    public int preference = 9;

    /**
     * An empty address counts as having an email here, while the two checks below treat it as
     * absent.
     */
    public boolean hasNoEmail() {
        return email == null || email.address == null;
    }

    /**
     * Only verifyStatus 0 counts as unverified and only 1 as verified, so any other status makes
     * both methods return false.
     */
    public boolean isEmailUnverified() {
        return email != null && !TextUtils.isEmpty(email.address) && email.verifyStatus == 0;
    }

    public boolean isEmailVerified() {
        return email != null && !TextUtils.isEmpty(email.address) && email.verifyStatus == 1;
    }

    public String getCountryCode() {
        if (mobile != null && !TextUtils.isEmpty(mobile.countryCode)) {
            return mobile.countryCode;
        } else {
            return "";
        }
    }

    public String getEmailAddress() {
        if (email != null && !TextUtils.isEmpty(email.address)) {
            return email.address;
        } else {
            return "";
        }
    }

    public String getPhoneNumber() {
        if (mobile != null && !TextUtils.isEmpty(mobile.phoneNumber)) {
            return mobile.phoneNumber;
        } else {
            return "";
        }
    }

    /**
     * Maps "home", "company" and "other" to the matching lists of the parsed SafeRegion; any other
     * category, or an empty one, gives null. Because getSafeRegion may first store a default,
     * calling this can change safeRegionAndroid.
     */
    public ArrayList<String> getRegions(String category) {
        if(TextUtils.isEmpty(category)) {
            return null;
        }

        SafeRegion safeRegion = this.getSafeRegion(); //该方法内部调用initSafeRegion() , 故此处不先调hasSafeRegion()
        if (safeRegion == null) {
            return null;
        }

        if (category.equals("home")) {
            return safeRegion.homeList;
        } else if (category.equals("company")) {
            return safeRegion.companyList;
        } else if (category.equals("other")) {
            return safeRegion.otherList;
        }

        return null;
    }

    /**
     * When hasSafeRegion fails, initSafeRegion overwrites safeRegionAndroid with a default before
     * parsing, so an unparsable string is replaced, not kept. The result is parsed anew from the
     * string on each call, so edits to it reach the stored JSON only when serialized back.
     */
    public SafeRegion getSafeRegion() {
        if (!hasSafeRegion()) {
            initSafeRegion();
        }
        return GuideParser.fromJson(this.safeRegionAndroid, SafeRegion.class);
    }

    /**
     * Concatenates the home, company and other lists in that order without removing duplicates.
     * The result is never null and is empty when no region exists.
     */
    public ArrayList<String> getAllRegions() {
        ArrayList<String> result = new ArrayList<>();
        ArrayList<String> listHome = getRegions("home");
        if (listHome != null && !listHome.isEmpty()) {
            result.addAll(listHome);
        }

        ArrayList<String> listCompany = getRegions("company");
        if (listCompany != null && !listCompany.isEmpty()) {
            result.addAll(listCompany);
        }

        ArrayList<String> listOther = getRegions("other");
        if (listOther != null && !listOther.isEmpty()) {
            result.addAll(listOther);
        }

        return result;
    }

    /**
     * Replaces any existing periods with one Silence named by the address and sets the switch to
     * 1. The random uuid gives the period an identity for Silence.equals and hashCode.
     */
    public void initSilenceTime(String address) {
        if (this.silenceTime == null) {
            this.silenceTime = new SilenceTime();
        }
        silenceTime.switchValue = 1;

        silenceTime.safeTimes = new ArrayList<>();
        Silence silence = new Silence();
        silence.name = address;
        silence.uuid = "" + UUID.randomUUID();
        // 22 * 3600 = 79200 and 7 * 3600 = 25200, so startTime is greater than endTime.
        silence.startTime = 22 * 3600;
        silence.endTime = 7 * 3600;
        silenceTime.safeTimes.add(silence);
    }

    public static final Creator<User> CREATOR = new Creator<User>() {

        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Restores the four alert flags to the defaults noted on their fields. silenceTime is parsed
     * from the safeTime JSON only while it is still null, so an existing one is kept.
     */
    public void resetAlertSettings() {
        smartAlertOpen = 0;
        phoneAlertSoundOpen = 1;
        phoneAlertVibrationOpen = 1;
        phoneAlertOnSilentOpen = 0;

        if (silenceTime == null && safeTime != null) {
            silenceTime = GuideParser.fromJson(safeTime, SilenceTime.class);
        }
    }

    public User() {
    }

    /**
     * Returns true when no region is stored, without creating a default, and also when the stored
     * state is empty. Otherwise only state "1" gives true, so "0" gives false.
     */
    public boolean isSafeRegionEnabled() {
        if (!hasSafeRegion()) {
            return true;
        }

        SafeRegion safeRegionWrapper = getSafeRegion();
        if (safeRegionWrapper != null && !TextUtils.isEmpty(safeRegionWrapper.state)) {
            return "1".equals(safeRegionWrapper.state);
        }
        return true;
    }

    /**
     * An empty string, a null parse result and any exception thrown while parsing all give false.
     */
    public boolean hasSafeRegion() {
        try {
            if (TextUtils.isEmpty(this.safeRegionAndroid)) {
                return false;
            }

            SafeRegion safeRegion = GuideParser.fromJson(this.safeRegionAndroid, SafeRegion.class);
            return safeRegion != null;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean isSilenceTimeEmpty() {
        return silenceTime == null || silenceTime.safeTimes == null || silenceTime.safeTimes.isEmpty();
    }

    // 任一提醒字段缺失时返回 true
    public boolean isAlertFieldMissing(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int alertSound = jsonObject.optInt("phone_alert_sound_open", -1);
            int alertVibration = jsonObject.optInt("phone_alert_vibration_open", -1);
            return (alertSound == -1 || alertVibration == -1);
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Any non-empty URL that does not start with "http" is treated as local, so a value starting
     * with "https" is remote and a file path such as /sdcard/a.png is local.
     */
    public boolean isLocalAvatar() {
        if (TextUtils.isEmpty(avatarUrl)) {
            return false;
        }
        return !avatarUrl.startsWith("http");

    }

    /**
     * Creates the Mobile on first use, so setting a country code on a user without one cannot hit
     * a null mobile.
     */
    public void setCountryCode(String s) {
        if (mobile == null) {
            mobile = new Mobile();
        }
        mobile.countryCode = s;
    }

    /**
     * Overwrites any stored region string, so existing lists are discarded. State "1" makes
     * isSafeRegionEnabled return true.
     */
    public void initSafeRegion() {
        SafeRegion safeRegion = new SafeRegion();
        safeRegion.state = "1"; //默认为可用的
        safeRegion.homeList = new ArrayList<>();
        safeRegion.companyList = new ArrayList<>();
        safeRegion.otherList = new ArrayList<>();

        this.safeRegionAndroid = GuideParser.getGson().toJson(safeRegion);
    }

    /**
     * Same lazy creation of Mobile as setCountryCode.
     */
    public void setPhoneNumber(String s) {
        if (mobile == null) {
            mobile = new Mobile();
        }
        mobile.phoneNumber = s;
    }

    public void setSafeRegionAndroid(String s) {
        safeRegionAndroid = s;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeParcelable(email, flags);
        dest.writeParcelable(mobile, flags);
        dest.writeString(avatarUrl);
        dest.writeParcelable(weibo, flags);
        dest.writeParcelable(wechat, flags);
        dest.writeParcelable(qq, flags);
        dest.writeString(devicePwMsb);
        dest.writeString(devicePwLsb);
        dest.writeString(loginName);
        dest.writeString(accessToken);
        dest.writeInt(gender);
        dest.writeInt(createTime);
        dest.writeInt(updateTime);
        dest.writeInt(mute);
        dest.writeInt(alarmTime);
        dest.writeString(safeRegionAndroid);
        dest.writeString(safeTime);
        dest.writeInt(unreadMessageCount);
        dest.writeInt(online);
        dest.writeInt(positionStatus);
        dest.writeParcelable(lastPosition, flags);
        dest.writeParcelable(silenceTime, flags);
        dest.writeInt(smartAlertOpen);
        dest.writeInt(phoneAlertSoundOpen);
        dest.writeInt(phoneAlertVibrationOpen);
        dest.writeInt(phoneAlertOnSilentOpen);
        dest.writeInt(mapSource);
        dest.writeInt(preference);
        dest.writeInt(mapStyle);
    }

    /**
     * Empty input does nothing. Otherwise the value is stored as the region state and the whole
     * region is serialized back, after a default region is created if none parses.
     */
    public void setSafeRegionState(String address) {
        if (TextUtils.isEmpty(address)) {
            return;
        }

        SafeRegion safeRegion = this.getSafeRegion(); //该方法内部调用initSafeRegion() , 故此处不先调hasSafeRegion()
        if (safeRegion != null) {
            safeRegion.state = address;
            this.safeRegionAndroid = GuideParser.getGson().toJson(safeRegion);
        }
    }

    /**
     * Mirror of writeToParcel. Each nested Parcelable is read with its own class's loader so that
     * its CREATOR can be found.
     */
    public User(Parcel source) {
        this.uuid = source.readString();
        this.name = source.readString();
        this.email = source.readParcelable(Email.class.getClassLoader());
        this.mobile = source.readParcelable(Mobile.class.getClassLoader());
        this.avatarUrl = source.readString();
        this.weibo = source.readParcelable(Weibo.class.getClassLoader());
        this.wechat = source.readParcelable(Wechat.class.getClassLoader());
        this.qq = source.readParcelable(QQ.class.getClassLoader());
        this.devicePwMsb = source.readString();
        this.devicePwLsb = source.readString();
        this.loginName = source.readString();
        this.accessToken = source.readString();
        this.gender = source.readInt();
        this.createTime = source.readInt();
        this.updateTime = source.readInt();
        this.mute = source.readInt();
        this.alarmTime = source.readInt();
        this.safeRegionAndroid = source.readString();
        this.safeTime = source.readString();
        this.unreadMessageCount = source.readInt();
        this.online = source.readInt();
        this.positionStatus = source.readInt();
        this.lastPosition = source.readParcelable(Position.class.getClassLoader());
        this.silenceTime = source.readParcelable(SilenceTime.class.getClassLoader());
        this.smartAlertOpen = source.readInt();
        this.phoneAlertSoundOpen = source.readInt();
        this.phoneAlertVibrationOpen = source.readInt();
        this.phoneAlertOnSilentOpen = source.readInt();

        this.mapSource = source.readInt();
        this.preference = source.readInt();
        this.mapStyle = source.readInt();
    }
}
