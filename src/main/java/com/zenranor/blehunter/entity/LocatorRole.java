package com.zenranor.blehunter.entity;

/**
 * Role of a locator: type "1" is a friend, "2" a tracker.
 */
public class LocatorRole {
    public String type;
}
