package com.zenranor.blehunter.entity;

/**
 * A phone number with its country code.
 */
public class SimInfo {
    public String countryCode;
    public String phone;
}
