/* Stand-in for the Weibo SDK (sign-in SDK, not rebuilt): nothing to set up here. */
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public final class WbSdk {
    private WbSdk() {
    }

    public static void install(Context context, AuthInfo authInfo) {
    }
}
