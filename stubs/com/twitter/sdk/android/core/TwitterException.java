/* Stand-in for Twitter Kit's error (sign-in SDK, not rebuilt). */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
