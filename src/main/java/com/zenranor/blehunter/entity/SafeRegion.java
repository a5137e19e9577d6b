package com.zenranor.blehunter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A safe region. A tracker's safe region is a circle (uuid, name, latitude, longitude, radius in
 * metres, address); the user's own safe region setting holds its state ("1" on) and the home,
 * company and other lists.
 */
public class SafeRegion implements Parcelable {
    public String uuid;
    public String name;
    public double latitude;
    public double longitude;
    public int radius;
    public String address;

    public String state;
    public ArrayList<String> homeList;
    public ArrayList<String> companyList;
    public ArrayList<String> otherList;

    public SafeRegion() {
    }

    /** A tracker's safe region over the circle picked on the map. */
    public SafeRegion(Region bounds) {
        address = bounds.address;
        latitude = bounds.latitude;
        longitude = bounds.longitude;
        radius = bounds.radius;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor.
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(radius);
        dest.writeString(address);
        dest.writeString(state);
        dest.writeStringList(homeList);
        dest.writeStringList(companyList);
        dest.writeStringList(otherList);
    }

    public SafeRegion(Parcel in) {
        uuid = in.readString();
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        radius = in.readInt();
        address = in.readString();
        state = in.readString();
        homeList = in.createStringArrayList();
        companyList = in.createStringArrayList();
        otherList = in.createStringArrayList();
    }

    public static final Creator<SafeRegion> CREATOR = new Creator<SafeRegion>() {
        @Override
        public SafeRegion createFromParcel(Parcel in) {
            return new SafeRegion(in);
        }

        @Override
        public SafeRegion[] newArray(int size) {
            return new SafeRegion[size];
        }
    };
}
