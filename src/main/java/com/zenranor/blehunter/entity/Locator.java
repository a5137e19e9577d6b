package com.zenranor.blehunter.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A locator: a friend who shares a position, or a GPS tracker, told apart by its role. Entries are
 * the same when their uuid is; the user's own entry has the user's uuid.
 */
public class Locator implements Parcelable {
    public String uuid;
    public LocatorRole role;
    /** The name this user gave the friend or tracker. */
    public String alias;

    public Locator() {
    }

    /** The user's own entry, a friend entry under the user's uuid. */
    public Locator fromUser(User user) {
        uuid = user.uuid;
        role = new LocatorRole();
        role.type = "1";
        return this;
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
    }

    public Locator(Parcel in) {
        uuid = in.readString();
        String type = in.readString();
        if (type != null) {
            role = new LocatorRole();
            role.type = type;
        }
        alias = in.readString();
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
