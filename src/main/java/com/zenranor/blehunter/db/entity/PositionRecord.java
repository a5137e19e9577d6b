/*
 * Holds one timestamped position report keyed by uuid, with a status string, coordinates and an
 * integer height, mapped from camelCase JSON keys. hasCoordinates tells whether a position was
 * filled in, and the Parcelable methods write and read the six fields in one fixed order.
 */
package com.zenranor.blehunter.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PositionRecord implements Parcelable {

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("articleStatus")
    public String articleStatus;

    /**
     * The JSON key is the camelCase "createTime", unlike the snake_case "create_time" used by the
     * other records.
     */
    @SerializedName("createTime")
    public long createTime;

    @SerializedName("latitude")
    public double latitude;

    @SerializedName("longitude")
    public double longitude;

    @SerializedName("height")
    public int height;

	/**
	 * Either coordinate being exactly 0 counts as absent; for example, latitude 0 with longitude
	 * 10 returns false, and so does a record whose coordinates were never set.
	 */
	public boolean hasCoordinates() {
		return 0 != latitude && 0 != longitude;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor exactly, since values are read back by
        // position alone.
        dest.writeString(this.uuid);
        dest.writeString(this.articleStatus);
        dest.writeLong(this.createTime);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeInt(this.height);
    }

    public PositionRecord() {
    }

    public PositionRecord(Parcel in) {
        this.uuid = in.readString();
        this.articleStatus = in.readString();
        this.createTime = in.readLong();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.height = in.readInt();
    }

    public static final Creator<PositionRecord> CREATOR = new Creator<PositionRecord>() {
        @Override
        public PositionRecord createFromParcel(Parcel source) {
            return new PositionRecord(source);
        }

        @Override
        public PositionRecord[] newArray(int size) {
            return new PositionRecord[size];
        }
    };
}
