/*
 * Phone contact of a user, mapped from the JSON keys country_code and phone_number and passed
 * between components as a Parcel. User creates one through the no-argument constructor when its
 * country code or phone number setter runs on a user that has no Mobile yet.
 */
package com.zenranor.blehunter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Mobile implements Parcelable {
    @SerializedName("country_code")
    public String countryCode;
    @SerializedName("phone_number")
    public String phoneNumber;

    @Override
    public String toString() {
        return "Mobile{" +
                "countryCode='" + countryCode + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(countryCode);
        dest.writeString(phoneNumber);
    }

    public static final Creator<Mobile> CREATOR = new Creator<Mobile>() {

        @Override
        public Mobile createFromParcel(Parcel source) {
            return new Mobile(source);
        }

        @Override
        public Mobile[] newArray(int size) {
            return new Mobile[size];
        }
    };

    public Mobile() {}

    public Mobile(Parcel source) {
        this.countryCode = source.readString();
        this.phoneNumber = source.readString();
    }
}
