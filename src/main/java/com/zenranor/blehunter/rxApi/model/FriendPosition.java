/*
 * Pairs a uuid with an integer index, used for user and friend entries.
 */
package com.zenranor.blehunter.rxApi.model;

public class FriendPosition {
    public int index;
    public String uuid;
}
