/*
 * An immutable latitude and longitude pair: both fields are final and set only by the constructor.
 * It is Serializable, so it can be put in an intent or Bundle.
 */
package com.zenranor.blehunter.entity;

import java.io.Serializable;

/**
 * A latitude and longitude pair.
 */
public class GeoPoint implements Serializable {
    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
