package com.zenranor.blehunter.db.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Calendar;

/**
 * A silent period of a silent scene: times are seconds of the day, repeatMask has bit i set for
 * each repeating weekday (127 = every day). Stored as JSON in SilentScenes.silent_periods.
 */
public class SilentPeriod implements Parcelable {
    public String name;
    public int startTime;
    public int endTime;
    public int repeatMask;

    public SilentPeriod() {
    }

    /**
     * Needs a name, a time (start and end both 0 count as none) and at least one repeat day, the
     * same checks SilentPeriodActivity makes before saving.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(name) && !(startTime == 0 && endTime == 0) && repeatMask != 0;
    }

    /** Whether now lies in the period on one of its repeat days. */
    public boolean covers(Calendar now) {
        return covers(startTime, endTime, repeatMask, now);
    }

    /** Whether now lies between start and end on a day of the mask (bit 0 Monday to bit 6 Sunday). */
    public static boolean covers(int start, int end, int days, Calendar now) {
        int day = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        return coversTime(start, end, now) && (days & (1 << day)) != 0;
    }

    /** Whether now's time of day lies between start and end (seconds of the day; an end before the start runs past midnight). */
    public static boolean coversTime(int start, int end, Calendar now) {
        int time = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        return start <= end ? time >= start && time < end : time >= start || time < end;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor.
        dest.writeString(this.name);
        dest.writeInt(this.startTime);
        dest.writeInt(this.endTime);
        dest.writeInt(this.repeatMask);
    }

    public SilentPeriod(Parcel in) {
        this.name = in.readString();
        this.startTime = in.readInt();
        this.endTime = in.readInt();
        this.repeatMask = in.readInt();
    }

    public static final Creator<SilentPeriod> CREATOR = new Creator<SilentPeriod>() {
        @Override
        public SilentPeriod createFromParcel(Parcel source) {
            return new SilentPeriod(source);
        }

        @Override
        public SilentPeriod[] newArray(int size) {
            return new SilentPeriod[size];
        }
    };
}
