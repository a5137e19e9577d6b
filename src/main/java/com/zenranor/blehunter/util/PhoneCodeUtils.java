package com.zenranor.blehunter.util;

import android.text.TextUtils;

/**
 * Phone country codes.
 */
public class PhoneCodeUtils {

    /**
     * A country code as it is stored and sent: digits only, without "+" or spaces ("+86 " -> "86").
     * Null stays null.
     */
    public static String formatCountryCode(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return countryCode;
        }
        return countryCode.replace("+", "").trim();
    }
}
