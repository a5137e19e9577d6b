/* Stand-in for Twitter Kit's configuration (sign-in SDK, not rebuilt). */
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterConfig {

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder twitterAuthConfig(TwitterAuthConfig config) {
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig();
        }
    }
}
