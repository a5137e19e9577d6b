/*
 * A repeat rule made of an integer type and a bit-mask value, mapped from JSON and passed as a
 * Parcel. Silence.covers hands each value to SilentPeriod.covers.
 */
package com.zenranor.blehunter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class RepeatTime implements Parcelable {
    @SerializedName("type")
    public int type;

    @SerializedName("value")
    public int value = 0;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(value);
    }

    public static final Creator<RepeatTime> CREATOR = new Creator<RepeatTime>() {

        @Override
        public RepeatTime createFromParcel(Parcel source) {
            return new RepeatTime(source);
        }

        @Override
        public RepeatTime[] newArray(int size) {
            return new RepeatTime[size];
        }
    };

    /**
     * The loop sets bits 0 to 6, so value becomes 127 (binary 1111111), and type is set to 1.
     * Silence uses this as its single default repeat.
     */
    public RepeatTime() {
        for (int i = 0; i < 7; i++) {
            value |= (1 << i);
        }
        type = 1;
    }

    public RepeatTime(Parcel source) {
        type = source.readInt();
        value = source.readInt();
    }
}
