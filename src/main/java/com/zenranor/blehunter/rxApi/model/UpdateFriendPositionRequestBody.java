/*
 * Immutable body pairing the user's own FriendPosition with a list of FriendPosition entries for
 * friends.
 */
package com.zenranor.blehunter.rxApi.model;

import java.util.List;

public class UpdateFriendPositionRequestBody {
    public final FriendPosition user;
    public final List<FriendPosition> friends;

    public UpdateFriendPositionRequestBody(FriendPosition user, List<FriendPosition> friends) {
        this.user = user;
        this.friends = friends;
    }
}
