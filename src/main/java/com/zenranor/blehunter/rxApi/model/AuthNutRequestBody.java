/*
 * Immutable request body holding latitude and longitude as strings plus a pid and a device_id, all
 * fixed once by the constructor.
 */
package com.zenranor.blehunter.rxApi.model;

public class AuthNutRequestBody {

    public final String latitude;
    public final String longitude;
    public final String pid;
    public final String device_id;

    public AuthNutRequestBody(String latitude, String longitude, String pid, String device_id) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.pid = pid;
        this.device_id = device_id;
    }
}
