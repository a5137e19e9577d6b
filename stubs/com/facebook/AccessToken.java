/* Stand-in for the Facebook SDK's access token (sign-in SDK, not rebuilt). */
package com.facebook;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
