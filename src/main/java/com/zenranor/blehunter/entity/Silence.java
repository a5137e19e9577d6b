/*
 * A named silent period with start and end times, a list of repeat rules and a uuid, mapped from
 * JSON and passed as a Parcel. Identity is the uuid alone: equals and hashCode ignore the name,
 * times and repeats. covers asks SilentPeriod.covers once per repeat, with the shared start and
 * end times.
 */
package com.zenranor.blehunter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import com.zenranor.blehunter.db.entity.SilentPeriod;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Silence implements Parcelable {
    @SerializedName("name")
    public String name;

    @SerializedName("startTime")
    public int startTime;

    @SerializedName("endTime")
    public int endTime;

    @SerializedName("repeat")
    public List<RepeatTime> repeats;

    @SerializedName("uuid")
    public String uuid;

    /**
     * A new period starts with one default RepeatTime, so covers has a mask to test even before
     * any repeats are loaded.
     */
    public Silence() {
        repeats = new ArrayList<>();
        repeats.add(new RepeatTime());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof Silence)) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        Silence otherSilence = (Silence) obj;
        return uuid.equals(otherSilence.uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    /** Whether now lies in the period on a day of one of its repeats. */
    public boolean covers(Calendar now) {
        // Stops at the first repeat that matches; an empty repeats list gives false.
        for (RepeatTime repeat : repeats) {
            if (SilentPeriod.covers(startTime, endTime, repeat.value, now)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeList(repeats);
        dest.writeString(uuid);
    }

    public static final Creator<Silence> CREATOR = new Creator<Silence>() {

        @Override
        public Silence createFromParcel(Parcel source) {
            return new Silence(source);
        }

        @Override
        public Silence[] newArray(int size) {
            return new Silence[size];
        }
    };

    /**
     * Starts from an empty list rather than the default repeat, so only the parcelled repeats are
     * kept. Reads must follow writeToParcel's order: name, start, end, repeats, uuid.
     */
    public Silence(Parcel source) {
        repeats = new ArrayList<>();
        this.name = source.readString();
        this.startTime = source.readInt();
        this.endTime = source.readInt();
        source.readList(repeats, getClass().getClassLoader());
        this.uuid = source.readString();
    }
}
