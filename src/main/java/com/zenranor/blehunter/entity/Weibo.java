/*
 * Social-account details of a user, with login and nick names mapped from JSON and passed as a
 * Parcel. User writes and reads it through writeParcelable and readParcelable.
 */
package com.zenranor.blehunter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Weibo implements Parcelable {
    @SerializedName("login_name")
    public String loginName;
    @SerializedName("nick_name")
    public String nickName;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(loginName);
        dest.writeString(nickName);
    }

    public static final Creator<Weibo> CREATOR = new Creator<Weibo>() {

        @Override
        public Weibo createFromParcel(Parcel source) {
            return new Weibo(source);
        }

        @Override
        public Weibo[] newArray(int size) {
            return new Weibo[size];
        }
    };

    public Weibo() {
    }

    public Weibo(Parcel source) {
        this.loginName = source.readString();
        this.nickName = source.readString();
    }
}
