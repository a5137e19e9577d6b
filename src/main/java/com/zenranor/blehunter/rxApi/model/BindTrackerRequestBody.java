/*
 * Body for binding a tracker from a code URL together with the phone's position, built only
 * through the static factory.
 */
package com.zenranor.blehunter.rxApi.model;

import com.zenranor.blehunter.entity.GeoPosition;

public class BindTrackerRequestBody {
    public String url;
    public GeoPosition timezone;

    public static BindTrackerRequestBody createBindTrackerRequestBody(String url, float accuracy, double latitude, double longitude) {
        return new BindTrackerRequestBody(url, accuracy, latitude, longitude);
    }

    private BindTrackerRequestBody(String url, float accuracy, double latitude, double longitude) {
        this.url = url;
        // Accuracy, latitude and longitude are nested in a GeoPosition held by the field named
        // timezone, so they travel together under that one field.
        timezone = new GeoPosition();
        timezone.accuracy = accuracy;
        timezone.latitude = latitude;
        timezone.longitude = longitude;
    }
}
