/*
 * A circular area with an address, a centre and an integer radius, mapped from JSON and passed as
 * a Parcel. isValid rejects a region whose centre coordinates or radius are zero. getLatLng hands
 * the centre to map code as a CustomLatLng without conversion.
 */
package com.zenranor.blehunter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Region implements Parcelable {
    @SerializedName("address")
    public String address;
    @SerializedName("latitude")
    public double latitude;
    @SerializedName("longitude")
    public double longitude;
    @SerializedName("radius")
    public int radius;

    public CustomLatLng getLatLng() {
        return new CustomLatLng(latitude, longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(radius);
    }

    public static final Creator<Region> CREATOR = new Creator<Region>() {

        @Override
        public Region createFromParcel(Parcel source) {
            return new Region(source);
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };

    public Region() {
    }

    /**
     * All three must be non-zero. For example, latitude 31.2, longitude 121.5 and radius 0 gives
     * false, as does any region built by the empty constructor.
     */
    public boolean isValid() {
        return (latitude != 0 && longitude != 0 && radius != 0);
    }

    public Region(Parcel source) {
        this.address = source.readString();
        this.latitude = source.readDouble();
        this.longitude = source.readDouble();
        this.radius = source.readInt();
    }
}
