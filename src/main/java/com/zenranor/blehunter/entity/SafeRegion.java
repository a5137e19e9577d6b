package com.zenranor.blehunter.entity;

import java.util.ArrayList;

/**
 * A safe region. A tracker's safe region is a circle (uuid, name, latitude, longitude, radius in
 * metres, address); the user's own safe region setting holds its state ("1" on) and the home,
 * company and other lists.
 */
public class SafeRegion {
    public String uuid;
    public String name;
    public double latitude;
    public double longitude;
    public int radius;
    public String address;

    public String state;
    public ArrayList<String> homeList;
    public ArrayList<String> companyList;
    public ArrayList<String> otherList;
}
