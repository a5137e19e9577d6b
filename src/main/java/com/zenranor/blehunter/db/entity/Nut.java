package com.zenranor.blehunter.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A bound tag, one row of the nuts table. Each field maps to the column of the same name unless
 * ColumnInfo names another. Fields whose column has an SQL default start with that default,
 * because the DAO writes every column and the SQL default never applies.
 */
@Entity(tableName = "nuts", indices = {@Index(value = {"device_id"}, unique = true)})
public class Nut implements Parcelable {
    @PrimaryKey(autoGenerate = true)
    public int id;

    @ColumnInfo(name = "isMine")
    public boolean isOwner;

    public String uuid;

    @ColumnInfo(name = "tag_id")
    public String tagId;

    @ColumnInfo(name = "device_id")
    public String deviceId;

    public String name;

    public String description;

    public String remark;

    @ColumnInfo(defaultValue = "Others")
    public String category = "Others";

    /** The server's status text. */
    @ColumnInfo(name = "status")
    public String serverStatus;

    @ColumnInfo(name = "avatar")
    public String picUrl;

    /** The device type, sent to the BLE service as "device_name". */
    @ColumnInfo(name = "device_name")
    public int deviceName;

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

    /** The shares of the tag as the server sent them (JSON text). */
    @ColumnInfo(name = "article_shares")
    public String articleShares;

    @ColumnInfo(name = "create_time")
    public long bindTime;

    @ColumnInfo(name = "update_time")
    public long updateTime;

    @ColumnInfo(name = "manufacture_name")
    public String manufactureName;

    @ColumnInfo(name = "find_phone", defaultValue = "1")
    public int findPhoneEnabled = 1;

    @ColumnInfo(name = "two_way_anti_Lost")
    public int twoWayAntiLost;

    @ColumnInfo(name = "ble_device_alert_time")
    public int bleDeviceAlertTime;

    /** Seconds of the day; 25200 is 07:00. */
    @ColumnInfo(name = "device_alert_period_start", defaultValue = "25200")
    public int deviceAlertPeriodStart = 25200;

    /** Seconds of the day; 79200 is 22:00. */
    @ColumnInfo(name = "device_alert_period_end", defaultValue = "79200")
    public int deviceAlertPeriodEnd = 79200;

    @ColumnInfo(name = "disconnect_remind")
    public int disconnectRemind;

    @ColumnInfo(name = "disconnect_repeat_remind")
    public int disconnectRepeatRemind;

    public int reremind;

    @ColumnInfo(name = "remind_time")
    public int remindTime;

    @ColumnInfo(name = "disconnect_ringtone")
    public int disconnectRingtone;

    /** 0, 1 or 2 as the screens set it (1 once bound). */
    @ColumnInfo(name = "nut_status")
    public int status;

    /** Sync and device state: 1 deleting, 3 local only, 7 in DFU mode (BLEService). */
    @ColumnInfo(name = "sync_state")
    public int state;

    @ColumnInfo(name = "rf_config")
    public String rfConfig;

    @ColumnInfo(name = "new_found_location")
    public int newFoundLocation;

    @ColumnInfo(name = "temp_silent_time")
    public long tempSilentTime;

    @ColumnInfo(name = "device_battery", defaultValue = "100")
    public int battery = 100;

    /**
     * Where the tag was bound: columns position_uuid, articleStatus, createTime, position_latitude,
     * position_longitude and height, all NULL when there is none.
     */
    @Embedded
    public PositionRecord bindPosition;

    public Nut() {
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
        dest.writeString(articleShares);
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
        dest.writeInt(newFoundLocation);
        dest.writeLong(tempSilentTime);
        dest.writeInt(battery);
        dest.writeParcelable(bindPosition, flags);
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
        articleShares = in.readString();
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
        newFoundLocation = in.readInt();
        tempSilentTime = in.readLong();
        battery = in.readInt();
        bindPosition = in.readParcelable(PositionRecord.class.getClassLoader());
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
