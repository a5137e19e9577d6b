package com.zenranor.blehunter.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Another user as the server shows them: a friend, a user a tracker is shared with, or the sender
 * of a request. alias is the name the signed-in user gave them.
 */
public class Friend {
    @SerializedName("uuid")
    public String userId;
    @SerializedName("name")
    public String nickname;
    @SerializedName("alias")
    public String alias;
    @SerializedName("avatar_url")
    public String avatarUrl;

    /** The alias when there is one, else the user's own name. */
    public String getDisplayName() {
        return TextUtils.isEmpty(alias) ? nickname : alias;
    }
}
