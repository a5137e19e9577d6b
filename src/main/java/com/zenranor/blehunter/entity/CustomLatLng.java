/*
 * Holds a latitude/longitude pair that can be passed through an Android Parcel. The three-argument
 * constructor and reverted() run the pair through CoordinateConverter only when
 * CoordinateChecker.shouldConvert accepts it, so callers can convert on the way in and undo it on
 * the way out. Values the checker rejects pass through unchanged.
 */
package com.zenranor.blehunter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import geo.map.coord.util.CoordinateChecker;
import geo.map.coord.util.convert.CoordinateConverter;

public class CustomLatLng implements Parcelable {

    public double latitude;
    public double longitude;

    public CustomLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * With attemptConvert false, the values are stored as given. With true, they are stored
     * converted only if shouldConvert(lat, lng) holds. The converter returns latitude at index 0
     * and longitude at index 1.
     */
    public CustomLatLng(boolean attemptConvert, double lat, double lng) {
        if (attemptConvert && CoordinateChecker.shouldConvert(lat, lng)) {
            double[] latLng = CoordinateConverter.convert(lat, lng);
            this.latitude = latLng[0];
            this.longitude = latLng[1];
        } else {
            this.latitude = lat;
            this.longitude = lng;
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Returns a new instance and leaves this one unchanged. The check is made on the stored
     * values, and when it fails the copy holds the same coordinates.
     */
    public CustomLatLng reverted() {
        double gcjLat = this.latitude;
        double gcjLng = this.longitude;
        if (CoordinateChecker.shouldConvert(this.latitude, this.longitude)) {
            double[] latLng = CoordinateConverter.revert(this.latitude, this.longitude);
            gcjLat = latLng[0];
            gcjLng = latLng[1];
        }
        return new CustomLatLng(gcjLat, gcjLng);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Creator<CustomLatLng> CREATOR = new Creator<CustomLatLng>() {

        @Override
        public CustomLatLng createFromParcel(Parcel source) {
            return new CustomLatLng(source);
        }

        @Override
        public CustomLatLng[] newArray(int size) {
            return new CustomLatLng[size];
        }
    };

    public CustomLatLng(Parcel source) {
        this.latitude = source.readDouble();
        this.longitude = source.readDouble();
    }
}
