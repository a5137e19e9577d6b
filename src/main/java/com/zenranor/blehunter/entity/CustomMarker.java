/*
 * Marker data taken from a Position plus an index and an address, carried between Android
 * components as a Parcel. The constructor copies the position's time and coordinates, so later
 * edits to that Position do not reach the marker. getLatLng wraps the stored pair without any
 * coordinate conversion.
 */
package com.zenranor.blehunter.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomMarker implements Parcelable {
    public int index;
    public String label;
    public String address;
    public long time;
    public double latitude;
    public double longitude;

    /**
     * label is not assigned here and stays null until a caller sets it.
     */
    public CustomMarker(int index, String address, Position position) {
        this.index = index;
        this.address = address;
        time = position.createTime;
        latitude = position.latitude;
        longitude = position.longitude;
    }

    public CustomLatLng getLatLng() {
        return new CustomLatLng(latitude, longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(label);
        dest.writeString(address);
        dest.writeLong(time);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Creator<CustomMarker> CREATOR = new Creator<CustomMarker>() {

        @Override
        public CustomMarker createFromParcel(Parcel source) {
            return new CustomMarker(source);
        }

        @Override
        public CustomMarker[] newArray(int size) {
            return new CustomMarker[size];
        }
    };

    public CustomMarker(Parcel source) {
        this.index = source.readInt();
        this.label = source.readString();
        this.address = source.readString();
        this.time = source.readLong();
        this.latitude = source.readDouble();
        this.longitude = source.readDouble();
    }
}
