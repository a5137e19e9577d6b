package com.zenranor.blehunter.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A request waiting for the signed-in user: the applicant asks to become friends (a friend
 * locator) or offers one of their trackers (a tracker locator).
 */
public class FriendRequest {
    @SerializedName("uuid")
    public String id;
    @SerializedName("user")
    public Friend applicant;
    @SerializedName("locator")
    public Locator locator;
}
