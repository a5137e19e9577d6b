package com.zenranor.blehunter.entity;

/**
 * A phone number with its country code; for a tracker's SIM card, also its network operator.
 */
public class SimInfo {
    public String countryCode;
    public String phone;
    public String operator;
}
