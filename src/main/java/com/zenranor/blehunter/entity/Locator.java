package com.zenranor.blehunter.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.zenranor.blehunter.db.entity.LocationRecord;

import java.util.ArrayList;
import java.util.List;

import f.j.a.GuideParser;

/**
 * A locator: a friend who shares a position, or a GPS tracker, told apart by its role. Entries are
 * the same when their uuid is; the user's own entry has the user's uuid.
 */
public class Locator implements Parcelable {
    public String uuid;
    public LocatorRole role;
    /** The name this user gave the friend or tracker. */
    public String alias;
    /** The locator's own name, where the server or a push names it. */
    public String name;
    /** The friend: the user this entry shows, or who holds the tracker. */
    @SerializedName("user")
    public Friend user;
    /** The GPS tracker, for a tracker entry. */
    @SerializedName("device")
    public Tracker device;
    /** The ids of the safe regions switched on for this locator. */
    @SerializedName("safe_regions")
    public ArrayList<String> safeRegionIds;

    public Locator() {
    }

    /** The user's own entry, a friend entry under the user's uuid. */
    public Locator fromUser(User user) {
        uuid = user.uuid;
        role = new LocatorRole();
        role.type = "1";
        this.user = new Friend();
        this.user.userId = user.uuid;
        this.user.nickname = user.name;
        this.user.avatarUrl = user.avatarUrl;
        return this;
    }

    /** What the entry locates: the tracker if there is one, else the friend. */
    public Object getTarget() {
        return device != null ? device : user;
    }

    /** The alias, else the locator's name, else the tracker's or the friend's name. */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(alias)) {
            return alias;
        }
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        if (device != null) {
            return device.name;
        }
        return user != null ? user.getDisplayName() : null;
    }

    /** The tracker's picture, else the friend's. */
    public String getAvatar() {
        return device != null ? device.avatar : user != null ? user.avatarUrl : null;
    }

    /** The tracker's last location, or null. */
    public LocationRecord getNut() {
        return device != null ? device.location : null;
    }

    /** The tracker's working mode (1 performance, 2 normal, 3 power saving), 0 without a tracker. */
    public int getMode() {
        return device != null ? device.mode : 0;
    }

    public void setMode(int mode) {
        if (device != null) {
            device.mode = mode;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Locator && TextUtils.equals(uuid, ((Locator) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid == null ? 0 : uuid.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor.
        dest.writeString(uuid);
        dest.writeString(role == null ? null : role.type);
        dest.writeString(alias);
        dest.writeString(name);
        dest.writeString(GuideParser.getGson().toJson(user));
        dest.writeString(GuideParser.getGson().toJson(device));
        dest.writeStringList(safeRegionIds);
    }

    public Locator(Parcel in) {
        uuid = in.readString();
        String type = in.readString();
        if (type != null) {
            role = new LocatorRole();
            role.type = type;
        }
        alias = in.readString();
        name = in.readString();
        user = GuideParser.fromJson(in.readString(), Friend.class);
        device = GuideParser.fromJson(in.readString(), Tracker.class);
        safeRegionIds = in.createStringArrayList();
    }

    public static final Creator<Locator> CREATOR = new Creator<Locator>() {
        @Override
        public Locator createFromParcel(Parcel in) {
            return new Locator(in);
        }

        @Override
        public Locator[] newArray(int size) {
            return new Locator[size];
        }
    };
}
