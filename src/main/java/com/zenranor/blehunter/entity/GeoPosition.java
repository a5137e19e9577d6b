package com.zenranor.blehunter.entity;

/**
 * A position with its accuracy in metres.
 */
public class GeoPosition {
    public float accuracy;
    public double latitude;
    public double longitude;
}
