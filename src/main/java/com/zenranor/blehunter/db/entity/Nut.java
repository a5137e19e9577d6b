package com.zenranor.blehunter.db.entity;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;
import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.entity.FirmwareInfo;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.shared.core.account.UserManager;
import app.shared.core.model.DeviceInfo;
import app.shared.core.store.DeviceStore;
import app.shared.core.util.AppUtils;
import f.j.a.GuideParser;
import shared.core.base.util.ByteUtils;

/**
 * A bound tag, one row of the nuts table, and a tag as the server sends it (same keys as
 * UpdateNutRequestBody). Each field maps to the column of the same name unless ColumnInfo names
 * another. Fields whose column has an SQL default start with that default,
 * because the DAO writes every column and the SQL default never applies.
 */
@Entity(tableName = "nuts", indices = {@Index(value = {"device_id"}, unique = true)})
public class Nut implements Parcelable {
    @PrimaryKey(autoGenerate = true)
    public int id;

    /** The tag is this account's own (bound here), not shared with it. */
    @ColumnInfo(name = "isMine")
    public boolean isOwner;

    public String uuid;

    /** The tag's id on the server (its serial), as requests name it. */
    @ColumnInfo(name = "tag_id")
    @SerializedName("tag_id")
    public String tagId;

    /** The tag's MAC address as one decimal number (commands, messages, the server). */
    @ColumnInfo(name = "device_id")
    @SerializedName("device_id")
    public String deviceId;

    public String name;

    public String description;

    public String remark;

    /** The kind of thing the tag is on (a category key). */
    @ColumnInfo(defaultValue = "Others")
    public String category = "Others";

    /** The server's status text. */
    @ColumnInfo(name = "status")
    public String serverStatus;

    /** The tag's picture: a local file until uploaded, then its URL. */
    @ColumnInfo(name = "avatar")
    @SerializedName("avatar")
    public String picUrl;

    /** The device type, sent to the BLE service as "device_name". */
    @ColumnInfo(name = "device_name")
    public int deviceName;

    /** 1 turns the disconnect alerts off (find mode); any other value leaves them on. */
    public int mode;

    public double latitude;

    public double longitude;

    @ColumnInfo(name = "device_pw_msb")
    public String devicePwMsb;

    @ColumnInfo(name = "device_pw_lsb")
    public String devicePwLsb;

    @ColumnInfo(name = "firmware")
    public String firmwareVersion;

    @ColumnInfo(name = "hardware")
    public String hardwareVersion;

    /** The users the tag is shared with (the server's share records), stored as JSON text. */
    @ColumnInfo(name = "article_shares")
    public List<ShareUserInfo> sharedUsers;

    @ColumnInfo(name = "create_time")
    public long bindTime;

    @ColumnInfo(name = "update_time")
    public long updateTime;

    /** The tag's model. */
    @ColumnInfo(name = "manufacture_name")
    public String manufactureName;

    /** The tag's button rings the phone (1). */
    @ColumnInfo(name = "find_phone", defaultValue = "1")
    public int findPhoneEnabled = 1;

    /** The tag itself alerts when the phone goes away (1), within the alert period. */
    @ColumnInfo(name = "two_way_anti_Lost")
    public int twoWayAntiLost;

    /** Seconds the tag waits before it alerts. */
    @ColumnInfo(name = "ble_device_alert_time")
    public int bleDeviceAlertTime;

    /** Seconds of the day; 25200 is 07:00. */
    @ColumnInfo(name = "device_alert_period_start", defaultValue = "25200")
    public int deviceAlertPeriodStart = 25200;

    /** Seconds of the day; 79200 is 22:00. */
    @ColumnInfo(name = "device_alert_period_end", defaultValue = "79200")
    public int deviceAlertPeriodEnd = 79200;

    /** The phone alerts when the tag goes away (1). */
    @ColumnInfo(name = "disconnect_remind")
    public int disconnectRemind;

    /** The phone's alert option: it repeats its alert (1). */
    @ColumnInfo(name = "disconnect_repeat_remind")
    public int disconnectRepeatRemind;

    /** The tag also alerts outside the alert period (1). */
    public int reremind;

    /** Seconds the phone waits before it alerts. */
    @ColumnInfo(name = "remind_time")
    public int remindTime;

    /** Index of the phone's alert sound. */
    @ColumnInfo(name = "disconnect_ringtone")
    public int disconnectRingtone;

    /** 1 connected, 2 declared lost, 0 neither (1 once bound). */
    @ColumnInfo(name = "nut_status")
    public int status;

    /** Sync and device state: 1 deleting, 3 local only, 7 in DFU mode (BLEService). */
    @ColumnInfo(name = "sync_state")
    public int state;

    @ColumnInfo(name = "rf_config")
    public String rfConfig;

    /** A new location of the tag is not seen yet. */
    @ColumnInfo(name = "new_found_location")
    public boolean newFoundLocation;

    /** Alerts are silenced until this time (seconds). */
    @ColumnInfo(name = "temp_silent_time")
    public long tempSilentTime;

    @ColumnInfo(name = "device_battery", defaultValue = "100")
    public int battery = 100;

    /** The bind screen's daytime alarm switch, stored inverted (0 on). */
    @ColumnInfo(name = "alarm_off")
    public int alarmOff;

    /** The tag's shortcuts (1 on; the car one stored inverted, 0 on). */
    @ColumnInfo(name = "anti_lost_shortcut")
    public int antiLostShortcut;

    @ColumnInfo(name = "car_shortcut_off")
    public int carShortcutOff;

    @ColumnInfo(name = "mic_shortcut")
    public int micShortcut;

    @ColumnInfo(name = "music_shortcut")
    public int musicShortcut;

    /**
     * The tag's last known position, first where it was bound: columns position_uuid,
     * articleStatus, createTime, position_latitude, position_longitude and height, all NULL when
     * there is none.
     */
    @Embedded
    public PositionRecord bindPosition;

    /** The link's last signal strength (dBm, 0 unknown); not stored. */
    @Ignore
    public int rssi;

    /** 1 once a push told of a new share of the tag; not stored, and nothing reads it yet. */
    @Ignore
    public int shareState;

    public Nut() {
    }

    /** The alert settings a new tag starts with. */
    public void resetDefaults() {
        twoWayAntiLost = 1;
        alarmOff = 0;
        reremind = 0;
        bleDeviceAlertTime = 5;
        disconnectRemind = 1;
        disconnectRepeatRemind = 0;
        remindTime = 5;
        deviceAlertPeriodStart = 25200;
        deviceAlertPeriodEnd = 79200;
        findPhoneEnabled = 1;
    }

    /** Stores the tag in the app's database; a new one gets its id. */
    public void save() {
        id = (int) NutTrackerApplication.getInstance().getAppDatabase().nutDao().insert(this);
    }

    /** Takes over what is not stored (the signal) from the instance this one replaces. */
    public void copyStateFrom(Nut other) {
        if (other != null) {
            rssi = other.rssi;
        }
    }

    public boolean isConnected() {
        return status == 1;
    }

    /** Declared lost. */
    public boolean isActive() {
        return status == 2;
    }

    /** Not on the server: removing it is local only. */
    public boolean isLocalOnly() {
        return state == 3;
    }

    /** The MAC address the device id stands for ("" when there is none). */
    public String getMacAddress() {
        try {
            return ByteUtils.longToAddress(Long.parseLong(deviceId));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    public boolean hasBattery() {
        return battery > 0;
    }

    public boolean hasFirmware() {
        return !TextUtils.isEmpty(firmwareVersion);
    }

    /** The tag can take new firmware: it reports its version and its product has firmware to load. */
    public boolean isDfuSupported() {
        FirmwareInfo latest = getProductFirmware();
        return hasFirmware() && latest != null && !TextUtils.isEmpty(latest.url);
    }

    /**
     * The product's newest firmware is newer than the tag's; both versions are whole numbers, as
     * DataSyncIntentService compares them, and any other version counts as not newer.
     */
    public boolean hasNewFirmware() {
        FirmwareInfo latest = getProductFirmware();
        if (latest == null || !hasFirmware()) {
            return false;
        }
        try {
            return Integer.parseInt(latest.version) > Integer.parseInt(firmwareVersion);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The newest firmware the product catalogue knows for the tag's device type, or null. */
    private FirmwareInfo getProductFirmware() {
        DeviceInfo info = DeviceStore.getInstance().getDeviceInfo(deviceName);
        return info == null ? null : info.firmware;
    }

    /** The signed-in user is known, whose standing with the tag the settings show. */
    public boolean hasUserInfo() {
        return UserManager.getInstance().getUser() != null;
    }

    /**
     * The user bought the paid service. This app has no purchase service: a stand-in that
     * answers unpaid.
     */
    public boolean isPaidUser() {
        return false;
    }

    /** The user administers the tag: it is their own, not one shared with them. */
    public boolean isAdminUser() {
        return isOwner;
    }

    public void setSharedUsers(List<ShareUserInfo> users) {
        sharedUsers = users;
    }

    /** Adds a user the tag is now shared with. */
    public void addShareRecord(ShareUserInfo record) {
        if (sharedUsers == null) {
            sharedUsers = new ArrayList<>();
        }
        sharedUsers.add(record);
    }

    /** Removes every share with this user. */
    public void removeSharedUser(String userUuid) {
        if (sharedUsers != null) {
            sharedUsers.removeIf(user -> TextUtils.equals(user.userUuid, userUuid));
        }
    }

    /**
     * Takes over what the server holds for the tag beside its name and times: its uuid, its
     * status (declared lost) and its uploaded picture.
     */
    public void applySettings(Nut server) {
        uuid = server.uuid;
        status = server.status;
        if (!TextUtils.isEmpty(server.picUrl) && !needsImageUpload()) {
            picUrl = server.picUrl;
        }
    }

    /** The picture is a local file the server has not got yet. */
    public boolean needsImageUpload() {
        return !TextUtils.isEmpty(picUrl) && !picUrl.startsWith("http");
    }

    /** The signal says the tag is close (-70 dBm or stronger). */
    public boolean isNearby() {
        return rssi < 0 && rssi >= -70;
    }

    /** The signal as an arc, 0 at -100 dBm to 360 at -40 dBm and stronger. */
    public int sweepAngle() {
        if (rssi >= 0) {
            return 0;
        }
        return Math.max(0, Math.min(360, (rssi + 100) * 6));
    }

    /** The distance the signal suggests (1 m at -59 dBm, free space), "" when unknown. */
    public String getDistanceText() {
        if (rssi >= 0) {
            return "";
        }
        return String.format(Locale.US, "%.1fm", Math.pow(10, (-59 - rssi) / 20.0));
    }

    /** When the tag was last updated, "" when never. */
    public String getLastSeen() {
        if (updateTime <= 0) {
            return "";
        }
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(updateTime * 1000L));
    }

    /** The address of the last known position, "" when there is none or it cannot be looked up. */
    public String getLocationText(Context context) {
        if (bindPosition == null || !bindPosition.hasCoordinates() || !Geocoder.isPresent()) {
            return "";
        }
        try {
            List<Address> found = new Geocoder(context).getFromLocation(bindPosition.latitude, bindPosition.longitude, 1);
            if (found != null && !found.isEmpty() && found.get(0).getMaxAddressLineIndex() >= 0) {
                return found.get(0).getAddressLine(0);
            }
        } catch (IOException | IllegalArgumentException e) {
            return "";
        }
        return "";
    }

    public boolean isSilentActive() {
        return tempSilentTime > AppUtils.nowSeconds();
    }

    /** The silence left ("1:05:09"), "" when none. */
    public String getSilentTimeText() {
        long left = tempSilentTime - AppUtils.nowSeconds();
        if (left <= 0) {
            return "";
        }
        return String.format(Locale.US, "%d:%02d:%02d", left / 3600, left / 60 % 60, left % 60);
    }

    public boolean isAlertModeOn() {
        return mode != 1;
    }

    public boolean isDeviceAlertOn() {
        return twoWayAntiLost == 1;
    }

    public boolean isNighttimeMonitoring() {
        return reremind == 1;
    }

    public boolean isDaytimeAlarmOn() {
        return alarmOff == 0;
    }

    public boolean isPhoneAlertOn() {
        return disconnectRemind == 1;
    }

    public boolean isPhoneAlertOptionOn() {
        return disconnectRepeatRemind == 1;
    }

    public boolean isFindPhoneEnabled() {
        return findPhoneEnabled == 1;
    }

    public boolean isAntiLostShortcutOn() {
        return antiLostShortcut == 1;
    }

    public boolean isCarShortcutOn() {
        return carShortcutOff == 0;
    }

    public boolean isMicShortcutOn() {
        return micShortcut == 1;
    }

    public boolean isMusicShortcutOn() {
        return musicShortcut == 1;
    }

    /**
     * Whether the tag itself should alert now: alert mode on and not silenced; inside the alert
     * period (seconds of the day, it may run past midnight) its alert switch decides, outside it
     * the nighttime switch.
     */
    public boolean canDeviceAlert() {
        if (!isAlertModeOn() || isSilentActive()) {
            return false;
        }
        boolean inPeriod = SilentPeriod.coversTime(deviceAlertPeriodStart, deviceAlertPeriodEnd, Calendar.getInstance());
        return inPeriod ? isDeviceAlertOn() : isNighttimeMonitoring();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor field by field.
        dest.writeInt(id);
        dest.writeInt(isOwner ? 1 : 0);
        dest.writeString(uuid);
        dest.writeString(tagId);
        dest.writeString(deviceId);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(remark);
        dest.writeString(category);
        dest.writeString(serverStatus);
        dest.writeString(picUrl);
        dest.writeInt(deviceName);
        dest.writeInt(mode);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(devicePwMsb);
        dest.writeString(devicePwLsb);
        dest.writeString(firmwareVersion);
        dest.writeString(hardwareVersion);
        dest.writeString(GuideParser.getGson().toJson(sharedUsers));
        dest.writeLong(bindTime);
        dest.writeLong(updateTime);
        dest.writeString(manufactureName);
        dest.writeInt(findPhoneEnabled);
        dest.writeInt(twoWayAntiLost);
        dest.writeInt(bleDeviceAlertTime);
        dest.writeInt(deviceAlertPeriodStart);
        dest.writeInt(deviceAlertPeriodEnd);
        dest.writeInt(disconnectRemind);
        dest.writeInt(disconnectRepeatRemind);
        dest.writeInt(reremind);
        dest.writeInt(remindTime);
        dest.writeInt(disconnectRingtone);
        dest.writeInt(status);
        dest.writeInt(state);
        dest.writeString(rfConfig);
        dest.writeInt(newFoundLocation ? 1 : 0);
        dest.writeLong(tempSilentTime);
        dest.writeInt(battery);
        dest.writeInt(alarmOff);
        dest.writeInt(antiLostShortcut);
        dest.writeInt(carShortcutOff);
        dest.writeInt(micShortcut);
        dest.writeInt(musicShortcut);
        dest.writeParcelable(bindPosition, flags);
        dest.writeInt(rssi);
    }

    public Nut(Parcel in) {
        id = in.readInt();
        isOwner = in.readInt() != 0;
        uuid = in.readString();
        tagId = in.readString();
        deviceId = in.readString();
        name = in.readString();
        description = in.readString();
        remark = in.readString();
        category = in.readString();
        serverStatus = in.readString();
        picUrl = in.readString();
        deviceName = in.readInt();
        mode = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        devicePwMsb = in.readString();
        devicePwLsb = in.readString();
        firmwareVersion = in.readString();
        hardwareVersion = in.readString();
        sharedUsers = GuideParser.parseList(in.readString(), ShareUserInfo.class);
        bindTime = in.readLong();
        updateTime = in.readLong();
        manufactureName = in.readString();
        findPhoneEnabled = in.readInt();
        twoWayAntiLost = in.readInt();
        bleDeviceAlertTime = in.readInt();
        deviceAlertPeriodStart = in.readInt();
        deviceAlertPeriodEnd = in.readInt();
        disconnectRemind = in.readInt();
        disconnectRepeatRemind = in.readInt();
        reremind = in.readInt();
        remindTime = in.readInt();
        disconnectRingtone = in.readInt();
        status = in.readInt();
        state = in.readInt();
        rfConfig = in.readString();
        newFoundLocation = in.readInt() != 0;
        tempSilentTime = in.readLong();
        battery = in.readInt();
        alarmOff = in.readInt();
        antiLostShortcut = in.readInt();
        carShortcutOff = in.readInt();
        micShortcut = in.readInt();
        musicShortcut = in.readInt();
        bindPosition = in.readParcelable(PositionRecord.class.getClassLoader());
        rssi = in.readInt();
    }

    public static final Creator<Nut> CREATOR = new Creator<Nut>() {
        @Override
        public Nut createFromParcel(Parcel in) {
            return new Nut(in);
        }

        @Override
        public Nut[] newArray(int size) {
            return new Nut[size];
        }
    };
}
