/*
 * Holds the nick name of a WeChat account bound to a user. Gson fills it from the "nick_name" key,
 * and it is parcelled as that one string.
 */
package com.zenranor.blehunter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * WeChat account bound to a user, by its nick name.
 */
public class Wechat implements Parcelable {
    @SerializedName("nick_name")
    public String nickName;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds only the nick name, which the Parcel constructor reads back.
        dest.writeString(nickName);
    }

    public static final Creator<Wechat> CREATOR = new Creator<Wechat>() {
        @Override
        public Wechat createFromParcel(Parcel source) {
            return new Wechat(source);
        }

        @Override
        public Wechat[] newArray(int size) {
            return new Wechat[size];
        }
    };

    /**
     * Leaves nickName null until Gson or the caller sets it.
     */
    public Wechat() {
    }

    public Wechat(Parcel source) {
        this.nickName = source.readString();
    }
}
