package com.zenranor.blehunter.rxApi.model;

/**
 * Asks the server for a captcha: by SMS to a phone (countryCode, phoneNumber) or by mail to email;
 * captchaType names what the captcha is for.
 */
public class CaptchaRequestBody {
    public final String countryCode;
    public final String phoneNumber;
    public final String captchaType;
    public final String email;

    public CaptchaRequestBody(String countryCode, String phoneNumber, String captchaType, String email) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.captchaType = captchaType;
        this.email = email;
    }

    public static CaptchaRequestBody createWithMobile(String countryCode, String phoneNumber, String captchaType) {
        return new CaptchaRequestBody(countryCode, phoneNumber, captchaType, null);
    }

    /**
     * A captcha by mail to email, for the account of the given phone.
     */
    public static CaptchaRequestBody createWithEmail(String countryCode, String phoneNumber, String email) {
        return new CaptchaRequestBody(countryCode, phoneNumber, null, email);
    }
}
