/* Stand-in for the Facebook SDK's login behaviour (sign-in SDK, not rebuilt). */
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
