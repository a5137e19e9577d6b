package com.zenranor.blehunter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.zenranor.blehunter.db.entity.LocationRecord;

import f.j.a.GuideParser;

/**
 * A push message's data. Which fields are set depends on its event: a shared tag (nutUuid,
 * userName, userId), a safe region (userName, regionName), a locator and its location, or the
 * users and locator of a friend or tracker request (payload). It travels in intents as its JSON.
 */
public class PushMessage implements Parcelable {
    @SerializedName("id")
    public String id;
    @SerializedName("location")
    public LocationRecord location;
    @SerializedName("locator")
    public Locator locator;
    @SerializedName("nut_uuid")
    public String nutUuid;
    @SerializedName("user_name")
    public String userName;
    @SerializedName("user_id")
    public String userId;
    @SerializedName("region_name")
    public String regionName;
    @SerializedName("payload")
    public Payload payload;

    public static class Payload {
        @SerializedName("friend")
        public User friend;
        @SerializedName("user")
        public User user;
        @SerializedName("locator")
        public Locator locator;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GuideParser.getGson().toJson(this));
    }

    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel in) {
            return GuideParser.fromJson(in.readString(), PushMessage.class);
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };
}
