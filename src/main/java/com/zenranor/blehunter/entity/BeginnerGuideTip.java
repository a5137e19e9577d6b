package com.zenranor.blehunter.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One page of a beginner guide: a picture in two forms (the first for the day, the second for
 * night mode), a title and a description. Handed to the guide pager as a parcelable list.
 */
public class BeginnerGuideTip implements Parcelable {
    public int firstImageResId;
    public int secondImageResId;
    public String title;
    public String description;

    public BeginnerGuideTip() {
    }

    public BeginnerGuideTip(Parcel source) {
        this.firstImageResId = source.readInt();
        this.secondImageResId = source.readInt();
        this.title = source.readString();
        this.description = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(firstImageResId);
        dest.writeInt(secondImageResId);
        dest.writeString(title);
        dest.writeString(description);
    }

    public static final Creator<BeginnerGuideTip> CREATOR = new Creator<BeginnerGuideTip>() {
        @Override
        public BeginnerGuideTip createFromParcel(Parcel source) {
            return new BeginnerGuideTip(source);
        }

        @Override
        public BeginnerGuideTip[] newArray(int size) {
            return new BeginnerGuideTip[size];
        }
    };
}
