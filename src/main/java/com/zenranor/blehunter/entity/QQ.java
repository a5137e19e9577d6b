/*
 * Holds the nick name of a QQ account bound to a user. Gson fills it from the "nick_name" key, and
 * it travels between components as a Parcelable holding only that string.
 */
package com.zenranor.blehunter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * QQ account bound to a user, by its nick name.
 */
public class QQ implements Parcelable {
    @SerializedName("nick_name")
    public String nickName;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nick name is the parcel's only value, and the Parcel constructor reads it back.
        dest.writeString(nickName);
    }

    public static final Creator<QQ> CREATOR = new Creator<QQ>() {
        @Override
        public QQ createFromParcel(Parcel source) {
            return new QQ(source);
        }

        @Override
        public QQ[] newArray(int size) {
            return new QQ[size];
        }
    };

    public QQ() {
    }

    public QQ(Parcel source) {
        this.nickName = source.readString();
    }
}
