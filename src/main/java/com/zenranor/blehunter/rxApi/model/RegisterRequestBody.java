package com.zenranor.blehunter.rxApi.model;

/**
 * A new account: a phone with the SMS captcha sent to it, or an e-mail; both with a password.
 */
public class RegisterRequestBody {
    public String countryCode;
    public String phoneNumber;
    public String smsCaptcha;
    public String email;
    public String password;

    public static RegisterRequestBody createWithMobile(String countryCode, String phoneNumber, String captcha, String password) {
        RegisterRequestBody body = new RegisterRequestBody();
        body.countryCode = countryCode;
        body.phoneNumber = phoneNumber;
        body.smsCaptcha = captcha;
        body.password = password;
        return body;
    }

    public static RegisterRequestBody createWithEmail(String email, String password) {
        RegisterRequestBody body = new RegisterRequestBody();
        body.email = email;
        body.password = password;
        return body;
    }
}
