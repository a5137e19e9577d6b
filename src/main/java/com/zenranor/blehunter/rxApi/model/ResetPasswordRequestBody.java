package com.zenranor.blehunter.rxApi.model;

import lib.core.common.util.PermissionUtils;

public class ResetPasswordRequestBody {

    public final String countryCode;
    public final String phoneNumber;
    public final String smsCaptcha;
    public final String password;
    public final String plainPassword;

    public ResetPasswordRequestBody(String countryCode, String phoneNumber, String smsCaptcha, String hashPassword, String plainPassword) {
        this.countryCode = PermissionUtils.normalizeCountryCode(countryCode);
        this.phoneNumber = phoneNumber;
        this.smsCaptcha = smsCaptcha;
        this.password = hashPassword;
        this.plainPassword = plainPassword;
    }
}
