/*
 * Holds a device's recovered position (latitude, longitude, altitude and two accuracy values)
 * together with creation and update times. Gson maps the snake_case JSON keys onto the fields, and
 * writeToParcel and the Parcel constructor give it a Parcelable form for passing between Android
 * components.
 */
package com.zenranor.blehunter.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 寻回的设备信息
 */
public class FoundDevice implements Parcelable {
    /**
     * Has no SerializedName, so Gson reads and writes it under the field name "id".
     */
    public int id;

    @SerializedName("device_id")
    public String deviceId;

    @SerializedName("create_time")
    public long createTime;

    @SerializedName("update_time")
    public long updateTime;

    @SerializedName("latitude")
    public double latitude;

    @SerializedName("longitude")
    public double longitude;

    @SerializedName("horizontal_accuracy")
    public float horizontalAccuracy;

    @SerializedName("altitude")
    public double altitude;

    @SerializedName("vertical_accuracy")
    public float verticalAccuracy;

    public FoundDevice() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Lists every field, which makes logged instances complete.
        return "FoundDevice{" +
                "id=" + id +
                ", deviceId='" + deviceId + '\'' +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", horizontalAccuracy=" + horizontalAccuracy +
                ", altitude=" + altitude +
                ", verticalAccuracy=" + verticalAccuracy +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order and types here are a contract with the Parcel constructor: reading a float
        // where a double was written, or swapping two fields, shifts every value after it.
        dest.writeInt(id);
        dest.writeString(deviceId);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(horizontalAccuracy);
        dest.writeDouble(altitude);
        dest.writeFloat(verticalAccuracy);
    }

    /**
     * Mirrors writeToParcel field for field, so adding a field means changing both places in the
     * same position.
     */
    public FoundDevice(Parcel in) {
        id = in.readInt();
        deviceId = in.readString();
        createTime = in.readLong();
        updateTime = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        horizontalAccuracy = in.readFloat();
        altitude = in.readDouble();
        verticalAccuracy = in.readFloat();
    }

    /**
     * Android uses this static field to rebuild instances and arrays when a Parcel is
     * unmarshalled.
     */
    public static final Creator<FoundDevice> CREATOR = new Creator<FoundDevice>() {
        @Override
        public FoundDevice createFromParcel(Parcel in) {
            return new FoundDevice(in);
        }

        @Override
        public FoundDevice[] newArray(int size) {
            return new FoundDevice[size];
        }
    };
}
