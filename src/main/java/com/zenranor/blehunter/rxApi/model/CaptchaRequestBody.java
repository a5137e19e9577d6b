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
}
