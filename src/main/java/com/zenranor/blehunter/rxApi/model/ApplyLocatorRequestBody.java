/*
 * Builds the body for applying to share a locator, either as a friend (role type "1", no uuid) or
 * for a tracker (role type "2", with its uuid). The four factories fix the role and choose phone
 * or email contact. The constructor fills the nested locator and receiver objects.
 */
package com.zenranor.blehunter.rxApi.model;

import android.text.TextUtils;

import com.zenranor.blehunter.util.PhoneCodeUtils;
import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.entity.LocatorRole;
import com.zenranor.blehunter.entity.Receiver;
import com.zenranor.blehunter.entity.SimInfo;

public class ApplyLocatorRequestBody {
    public Locator locator = new Locator();
    public Receiver receiver = new Receiver();

    public static ApplyLocatorRequestBody createFriendWithPhone(String countryCode, String phone) {
        return new ApplyLocatorRequestBody("1", null, countryCode, phone, null);
    }

    public static ApplyLocatorRequestBody createFriendWithEmail(String email) {
        return new ApplyLocatorRequestBody("1", null, null, null, email);
    }

    public static ApplyLocatorRequestBody createTrackerWithPhone(String uuid, String countryCode, String phone) {
        return new ApplyLocatorRequestBody("2", uuid, countryCode, phone, null);
    }

    public static ApplyLocatorRequestBody createTrackerWithEmail(String uuid, String email) {
        return new ApplyLocatorRequestBody("2", uuid, null, null, email);
    }

    public ApplyLocatorRequestBody(String responseRole, String uuid, String countryCode, String phone, String email) {
        locator.role = new LocatorRole();
        locator.role.type = responseRole;
        locator.uuid = uuid;
        // SimInfo is created only when both country code and phone are non-empty. With the email
        // factories both are null, so receiver.simInfo stays unset and only the email is filled
        // in.
        if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(phone)) {
            receiver.simInfo = new SimInfo();
            receiver.simInfo.countryCode = PhoneCodeUtils.formatCountryCode(countryCode);
            receiver.simInfo.phone = phone;
        }
        receiver.email = email;
    }
}
