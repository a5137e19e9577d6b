package com.zenranor.blehunter.entity;

/**
 * Who a locator request goes to: a phone (simInfo) or an e-mail address.
 */
public class Receiver {
    public SimInfo simInfo;
    public String email;
}
