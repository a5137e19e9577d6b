/*
 * Holds one battery reading for a device (id, creation time, device id and level), with Gson JSON
 * names and a Parcelable form for passing between Android components.
 */
package com.zenranor.blehunter.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class BatteryRecord implements Parcelable {
    /**
     * Has no SerializedName, so Gson uses the field name "id".
     */
    public int id;

    @SerializedName("create_time")
    public long createTime;

    @SerializedName("device_id")
    public String deviceId;

    @SerializedName("battery_level")
    public int batteryLevel;

    public BatteryRecord () {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel carries no field names, so the Parcel constructor must read these back in
        // exactly this order and with the same types.
        dest.writeInt(id);
        dest.writeLong(createTime);
        dest.writeString(deviceId);
        dest.writeInt(batteryLevel);
    }

    public BatteryRecord(Parcel in) {
        id = in.readInt();
        createTime = in.readLong();
        deviceId = in.readString();
        batteryLevel = in.readInt();
    }

    /**
     * Android looks up this static field to rebuild instances, and it delegates to the Parcel
     * constructor.
     */
    public static final Creator<BatteryRecord> CREATOR = new Creator<BatteryRecord>() {
        @Override
        public BatteryRecord createFromParcel(Parcel in) {
            return new BatteryRecord(in);
        }

        @Override
        public BatteryRecord[] newArray(int size) {
            return new BatteryRecord[size];
        }
    };
}
