/*
 * Immutable pair of a push token type and a device token. Because the constructor is private, the
 * static createRequestBody factory is the only way to build one.
 */
package com.zenranor.blehunter.rxApi.model;

public class ModifyProfileRequestBody {
    public final String pushTokenType;
    public final String deviceToken;

    private ModifyProfileRequestBody(String pushTokenType, String deviceToken) {
        this.pushTokenType = pushTokenType;
        this.deviceToken = deviceToken;
    }

    public static ModifyProfileRequestBody createRequestBody(String pushTokenType, String deviceToken) {
        return new ModifyProfileRequestBody(
                pushTokenType,
                deviceToken
        );
    }
}
