/*
 * Adds the entered captcha to CaptchaRequestBody. The private constructor hands the other four
 * values to the superclass, so the static factory is the only entry point.
 */
package com.zenranor.blehunter.rxApi.model;

public class ValidCaptchaRequestBody extends CaptchaRequestBody {
        public final String captcha;

    private ValidCaptchaRequestBody(String countryCode, String phoneNumber, String smsType, String email, String captcha) {
        super(countryCode, phoneNumber, smsType, email);

        this.captcha = captcha;
    }

    /**
     * Mobile route only: email reaches the superclass as null.
     */
    public static ValidCaptchaRequestBody createWithMobile(String countryCode, String phoneNumber, String smsType, String captcha) {
        return new ValidCaptchaRequestBody(
                countryCode,
                phoneNumber,
                smsType,
                null,
                captcha
        );
    }
}
