/*
 * Immutable reset-password request holding a country code, a phone number, an SMS captcha, and
 * both a hashed and a plain password.
 */
package com.zenranor.blehunter.rxApi.model;

import com.zenranor.blehunter.util.PhoneCodeUtils;

public class ResetPasswordRequestBody {

    public final String countryCode;
    public final String phoneNumber;
    public final String smsCaptcha;
    public final String password;
    public final String plainPassword;

    public ResetPasswordRequestBody(String countryCode, String phoneNumber, String smsCaptcha, String hashPassword, String plainPassword) {
        // countryCode is stored after passing through PhoneCodeUtils.formatCountryCode, not as
        // passed, and the hashPassword argument is stored in the field named password.
        this.countryCode = PhoneCodeUtils.formatCountryCode(countryCode);
        this.phoneNumber = phoneNumber;
        this.smsCaptcha = smsCaptcha;
        this.password = hashPassword;
        this.plainPassword = plainPassword;
    }
}
