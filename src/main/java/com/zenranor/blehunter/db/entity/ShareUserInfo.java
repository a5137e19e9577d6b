package com.zenranor.blehunter.db.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A user a tag is shared with, one entry of the server's "shareRecords".
 */
public class ShareUserInfo {
    @SerializedName("user_uuid")
    public String userUuid;
    @SerializedName("name")
    public String name;
    @SerializedName("avatar_url")
    public String avatar;
}
