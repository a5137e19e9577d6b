/*
 * Body for creating or editing a safe region: a named circle given by centre latitude and
 * longitude, an integer radius and an address.
 */
package com.zenranor.blehunter.rxApi.model;

import com.zenranor.blehunter.entity.SafeRegion;

public class SafeRegionRequestBody {
    public String uuid;
    public String name;
    public double latitude;
    public double longitude;
    public int radius;
    public String address;

    /**
     * Adding leaves uuid null. Modifying copies it from the region so the edit targets that
     * region. Both factories copy the other five fields alike.
     */
    public static SafeRegionRequestBody createAddSafeRegionRequestBody(SafeRegion SafeRegion) {
        return new SafeRegionRequestBody(null, SafeRegion.name, SafeRegion.latitude, SafeRegion.longitude, SafeRegion.radius, SafeRegion.address);
    }

    public static SafeRegionRequestBody createModifySafeRegionRequestBody(SafeRegion SafeRegion) {
        return new SafeRegionRequestBody(SafeRegion.uuid, SafeRegion.name, SafeRegion.latitude, SafeRegion.longitude, SafeRegion.radius, SafeRegion.address);
    }

    public SafeRegionRequestBody(String uuid, String name, double latitude, double longitude, int radius, String address) {
        this.uuid = uuid;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.address = address;
    }
}
