/* Stand-in for Twitter Kit (sign-in SDK, not rebuilt): nothing to set up here. */
package com.twitter.sdk.android.core;

public final class Twitter {
    private Twitter() {
    }

    public static void initialize(TwitterConfig config) {
    }
}
