package com.zenranor.blehunter.entity;

/**
 * A locator: a friend who shares a position, or a GPS tracker, told apart by its role.
 */
public class Locator {
    public String uuid;
    public LocatorRole role;
}
