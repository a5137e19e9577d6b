/* Stand-in for Twitter Kit's session (sign-in SDK, not rebuilt): the signed-in user's id. */
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final long userId;

    public TwitterSession(long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }
}
