/*
 * A located sample mapped from JSON, with time, coordinates, accuracies, altitude and integer type
 * and source codes, passed between components as a Parcel. hasLocation decides whether the
 * coordinates count as set, and CustomMarker copies createTime, latitude and longitude from it.
 */
package com.zenranor.blehunter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Position implements Parcelable {
    @SerializedName("uuid")
    public String uuid;
    @SerializedName("create_time")
    public long createTime;
    @SerializedName("type")
    public int type;
    @SerializedName("longitude")
    public double longitude;
    @SerializedName("latitude")
    public double latitude;
    @SerializedName("horizontal_accuracy")
    public float horizontalAccuracy;
    @SerializedName("altitude")
    public double altitude;
    @SerializedName("vertical_accuracy")
    public float verticalAccuracy;
    @SerializedName("source")
    public int source;

    /**
     * Either coordinate at exactly 0.0 means no location. For example, latitude 0.0 with longitude
     * 116.4 gives false, and only both non-zero gives true.
     */
    public boolean hasLocation() {
        return latitude != 0.0D && longitude != 0.0D;
    }

    @Override
    public String toString() {
        return "Position{" + "uuid='" + uuid + '\'' + ", createTime=" + createTime + ", type=" + type + ", longitude=" + longitude + ", latitude=" + latitude + ", horizontalAccuracy=" + horizontalAccuracy + ", altitude=" + altitude + ", verticalAccuracy=" + verticalAccuracy + ", source=" + source + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeLong(createTime);
        dest.writeInt(type);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeFloat(horizontalAccuracy);
        dest.writeDouble(altitude);
        dest.writeFloat(verticalAccuracy);
        dest.writeInt(source);
    }

    public static final Creator<Position> CREATOR = new Creator<Position>() {

        @Override
        public Position createFromParcel(Parcel source) {
            return new Position(source);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };

    /**
     * Sets only the time and coordinates; uuid stays null and all other numbers stay zero, so
     * type, source and the accuracies carry no meaning here.
     */
    public Position(long time, double lat, double lng) {
        createTime = time;
        latitude = lat;
        longitude = lng;
    }

    public Position() {
    }

    public Position(Parcel source) {
        this.uuid = source.readString();
        this.createTime = source.readLong();
        this.type = source.readInt();
        this.longitude = source.readDouble();
        this.latitude = source.readDouble();
        this.horizontalAccuracy = source.readFloat();
        this.altitude = source.readDouble();
        this.verticalAccuracy = source.readFloat();
        this.source = source.readInt();
    }
}
