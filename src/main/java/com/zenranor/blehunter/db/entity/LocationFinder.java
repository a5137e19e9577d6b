/*
 * Carries a single uuid string, taken from the JSON key "uuid" and made Parcelable so that it can
 * travel nested inside a LocationRecord.
 */
package com.zenranor.blehunter.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 帮助找回的人的信息
 */
public class LocationFinder implements Parcelable {

    @SerializedName("uuid")
    public String uuid;

    public LocationFinder() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The only field, read back by the Parcel constructor below.
        dest.writeString(uuid);
    }

    public LocationFinder(Parcel in) {
        uuid = in.readString();
    }

    public static final Creator<LocationFinder> CREATOR = new Creator<LocationFinder>() {
        @Override
        public LocationFinder createFromParcel(Parcel in) {
            return new LocationFinder(in);
        }

        @Override
        public LocationFinder[] newArray(int size) {
            return new LocationFinder[size];
        }
    };
}
