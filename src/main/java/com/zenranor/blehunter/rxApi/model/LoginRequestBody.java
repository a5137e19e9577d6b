/*
 * Builds sign-in request bodies through static factories, each filling only the fields that one
 * sign-in method uses. The phone and e-mail factories set the credential fields directly, and
 * createWithMobileCode builds on createWithMobile. The five service factories all go through
 * createWithService, which places their arguments in appId, userId and token.
 */
package com.zenranor.blehunter.rxApi.model;

/**
 * Signs in with a phone or e-mail and password, a phone and SMS captcha, or a sign-in service's
 * token (appId, userId, token as that service gives them). Unused fields stay null.
 */
public class LoginRequestBody {
    public String countryCode;
    public String phoneNumber;
    public String email;
    public String password;
    public String smsCaptcha;
    public String appId;
    public String userId;
    public String token;

    public static LoginRequestBody createWithMobile(String countryCode, String phoneNumber, String password) {
        LoginRequestBody body = new LoginRequestBody();
        body.countryCode = countryCode;
        body.phoneNumber = phoneNumber;
        body.password = password;
        return body;
    }

    public static LoginRequestBody createWithEmail(String email, String password) {
        LoginRequestBody body = new LoginRequestBody();
        body.email = email;
        body.password = password;
        return body;
    }

    public static LoginRequestBody createWithMobileCode(String countryCode, String phoneNumber, String captcha) {
        // The password is passed as null, which leaves smsCaptcha as the only credential in the
        // body.
        LoginRequestBody body = createWithMobile(countryCode, phoneNumber, null);
        body.smsCaptcha = captcha;
        return body;
    }

    public static LoginRequestBody createWithGoogle(String appId, String idToken) {
        return createWithService(appId, null, idToken);
    }

    /**
     * Only token is set; appId and userId stay null.
     */
    public static LoginRequestBody createWithFacebook(String token) {
        return createWithService(null, null, token);
    }

    /**
     * Only userId is set; token stays null.
     */
    public static LoginRequestBody createWithTwitter(String userId) {
        return createWithService(null, userId, null);
    }

    /**
     * openId is stored in the userId field.
     */
    public static LoginRequestBody createWithQQ(String openId, String token) {
        return createWithService(null, openId, token);
    }

    public static LoginRequestBody createWithWeibo(String userId, String token) {
        return createWithService(null, userId, token);
    }

    /**
     * Whichever arguments are null stay null in the body.
     */
    private static LoginRequestBody createWithService(String appId, String userId, String token) {
        LoginRequestBody body = new LoginRequestBody();
        body.appId = appId;
        body.userId = userId;
        body.token = token;
        return body;
    }
}
