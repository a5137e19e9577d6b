/*
 * Builds the request body for inviting someone to a share of an article, addressed either by email
 * or by mobile number. The constructor is private, so the two static factories are the only way to
 * build one. Each factory fills one contact route and leaves the other route's fields null. Both
 * routes carry the articleUUID, timestamp and hmac exactly as the caller passes them.
 */
package com.zenranor.blehunter.rxApi.model;

import com.zenranor.blehunter.util.PhoneCodeUtils;

public class InviteShareRequestBody {
    public final String articleUUID;
    public final String timestamp;
    public final String hmac;
    public final String email;
    public final String countryCode;
    public final String phoneNumber;

    private InviteShareRequestBody(String articleUUID, String timestamp, String hmac, String email, String countryCode, String phoneNumber) {
        this.articleUUID = articleUUID;
        this.timestamp = timestamp;
        this.hmac = hmac;
        this.email = email;
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
    }

    public static InviteShareRequestBody createWithEmail(String articleUUID, String timestamp, String hmac, String email) {
        return new InviteShareRequestBody(
                articleUUID,
                timestamp,
                hmac,
                email,
                null,
                null
        );
    }

    /**
     * The country code goes through PhoneCodeUtils.formatCountryCode before it is stored, while
     * phoneNumber is kept as given.
     */
    public static InviteShareRequestBody createWithMobile(String articleUUID, String timestamp, String hmac, String countryCode, String phoneNumber) {
        return new InviteShareRequestBody(
                articleUUID,
                timestamp,
                hmac,
                null,
                PhoneCodeUtils.formatCountryCode(countryCode),
                phoneNumber
        );
    }
}
