/* Stand-in for Twitter Kit's app key and secret (sign-in SDK, not rebuilt). */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
