/*
 * Holds one location fix for a device: its coordinates, accuracies, altitude, type, source code,
 * optional address text and a nested LocationFinder under the JSON key "user". Gson fills it from
 * JSON, and the Parcelable methods carry every field, including the nested object, between Android
 * components.
 */
package com.zenranor.blehunter.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class LocationRecord implements Parcelable {
    public int id;

    @SerializedName("device_id")
    public String deviceId;

    @SerializedName("create_time")
    public long createTime;

    @SerializedName("type")
    public int type;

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

    @SerializedName("location_source")
    public int locationSource;

    /**
     * Has no SerializedName, so Gson maps it to the JSON key "locationAddress".
     */
    public String locationAddress;

    @SerializedName("user")
    public LocationFinder user;

    public LocationRecord() {

    }

    /**
     * Sets only the time and coordinates; every other field keeps its default, such as 0 for
     * numbers and null for deviceId and user.
     */
    public LocationRecord(long createTime, double latitude, double longitude) {
        this.createTime = createTime;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // user is not included in this text.
        return "LocationRecord{" +
                "id=" + id +
                ", deviceId='" + deviceId + '\'' +
                ", createTime=" + createTime +
                ", type=" + type +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", horizontalAccuracy=" + horizontalAccuracy +
                ", altitude=" + altitude +
                ", verticalAccuracy=" + verticalAccuracy +
                ", locationSource=" + locationSource +
                ", locationAddress=" + locationAddress +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these back in this same order and with the same types; any
        // change must be made in both places.
        dest.writeInt(id);
        dest.writeString(deviceId);
        dest.writeLong(createTime);
        dest.writeInt(type);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(horizontalAccuracy);
        dest.writeDouble(altitude);
        dest.writeFloat(verticalAccuracy);
        dest.writeInt(locationSource);
        dest.writeString(locationAddress);
        // writeParcelable records the object's class name before its contents and also accepts
        // null, so a record with no user survives the round trip.
        dest.writeParcelable(user, flags);
    }

    public LocationRecord(Parcel in) {
        id = in.readInt();
        deviceId = in.readString();
        createTime = in.readLong();
        type = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        horizontalAccuracy = in.readFloat();
        altitude = in.readDouble();
        verticalAccuracy = in.readFloat();
        locationSource = in.readInt();
        locationAddress = in.readString();
        // LocationFinder's class loader is passed so the class name written by writeParcelable can
        // be resolved; a null written above comes back as null.
        user = in.readParcelable(LocationFinder.class.getClassLoader());
    }

    public static final Creator<LocationRecord> CREATOR = new Creator<LocationRecord>() {
        @Override
        public LocationRecord createFromParcel(Parcel in) {
            return new LocationRecord(in);
        }

        @Override
        public LocationRecord[] newArray(int size) {
            return new LocationRecord[size];
        }
    };
}
