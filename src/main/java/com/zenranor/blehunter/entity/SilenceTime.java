/*
 * Holds an integer switch, read from the JSON key "switch", and the list of Silence periods,
 * passed between components as a Parcel. User fills it from JSON in resetAlertSettings or builds a
 * default one in initSilenceTime.
 */
package com.zenranor.blehunter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SilenceTime implements Parcelable {
    @SerializedName("switch")
    public int switchValue;

    @SerializedName("safeTimes")
    public ArrayList<Silence> safeTimes;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(switchValue);
        // A null list is written as a -1 length and comes back as null from createTypedArrayList,
        // so null survives the round trip.
        dest.writeTypedList(safeTimes);
    }

    public static final Creator<SilenceTime> CREATOR = new Creator<SilenceTime>() {

        @Override
        public SilenceTime createFromParcel(Parcel source) {
            return new SilenceTime(source);
        }

        @Override
        public SilenceTime[] newArray(int size) {
            return new SilenceTime[size];
        }
    };

    public SilenceTime() {
    }

    public SilenceTime(Parcel source) {
        this.switchValue = source.readInt();
        this.safeTimes = source.createTypedArrayList(Silence.CREATOR);
    }
}
