/*
 * Describes a named circular area, given by a centre latitude and longitude and a radius in
 * metres, that is loaded from JSON. isValid checks that the centre and radius are set, and
 * contains measures the distance from a given Location to the centre. The Parcelable methods carry
 * the five fields between Android components.
 */
package com.zenranor.blehunter.db.entity;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SilentGPSRegion implements Parcelable {
    @SerializedName("name")
    public String name;

    @SerializedName("address")
    public String address;

    @SerializedName("latitude")
    public double latitude;

    @SerializedName("longitude")
    public double longitude;

    @SerializedName("radius")
    public int radius;

    public SilentGPSRegion() {

    }

	public boolean isValid() {
		// Example: a radius of 0 or less, or a latitude or longitude of exactly 0, makes the
		// region invalid even when the other values are set.
		return 0 != latitude && 0 != longitude && radius > 0;
	}

    /** Whether the place lies within the radius (metres) of the centre. */
    public boolean contains(Location place) {
        // Location.distanceBetween writes the distance in metres into the first slot of this
        // array.
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), distance);
        // The boundary counts as inside: with radius 100, a distance of 100.0 returns true and a
        // distance of 100.5 returns false.
        return distance[0] <= radius;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these back in this same order.
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeInt(this.radius);
    }

    public SilentGPSRegion(Parcel in) {
        this.name = in.readString();
        this.address = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.radius = in.readInt();
    }

    public static final Creator<SilentGPSRegion> CREATOR = new Creator<SilentGPSRegion>() {
        @Override
        public SilentGPSRegion createFromParcel(Parcel source) {
            return new SilentGPSRegion(source);
        }

        @Override
        public SilentGPSRegion[] newArray(int size) {
            return new SilentGPSRegion[size];
        }
    };
}
