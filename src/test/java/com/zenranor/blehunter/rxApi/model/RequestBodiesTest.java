/*
 * Checks the request bodies that the factory methods build: locator applications by phone, friend
 * positions and the user profile. Most bodies are checked field by field. The profile body is
 * serialised with the GuideParser Gson instance to check the JSON it produces.
 */
package com.zenranor.blehunter.rxApi.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenranor.blehunter.entity.GeoPoint;
import com.zenranor.blehunter.entity.User;

import f.j.a.GuideParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RequestBodiesTest {

    @Test
    public void locatorApplicationSendsACleanCountryCodeOrNoPhone() {
        // "+86 ", with a plus sign and a trailing space, is sent as country code "86", and a
        // tracker application uses role type "2".
        ApplyLocatorRequestBody phone = ApplyLocatorRequestBody.createTrackerWithPhone("t1", "+86 ", "139");
        assertEquals("2", phone.locator.role.type);
        assertEquals("t1", phone.locator.uuid);
        assertEquals("86", phone.receiver.simInfo.countryCode);

        // A friend application uses role type "1", and with an empty country code no SIM info is
        // sent at all.
        ApplyLocatorRequestBody noCode = ApplyLocatorRequestBody.createFriendWithPhone("", "139");
        assertEquals("1", noCode.locator.role.type);
        assertNull(noCode.receiver.simInfo);
    }

    @Test
    public void positionAndProfileBodiesCarryTheirFields() {
        // createTime is in seconds, so it is compared with the clock divided by 1000, read before
        // the body was built.
        long before = System.currentTimeMillis() / 1000;
        FriendPositionRequestBody position = FriendPositionRequestBody.createRequestBody(
                new GeoPoint(1.5, 2.5), Collections.singletonList("f1"));
        assertTrue(position.position.createTime >= before);
        assertEquals(1.5, position.position.latitude, 0);
        assertEquals(2.5, position.position.longitude, 0);

        User user = new User();
        // initSilenceTime("Home") fills the silence time, which the profile body sends as
        // safe_time: a string holding escaped JSON with startTime 79200.
        user.initSilenceTime("Home");
        String json = GuideParser.getGson().toJson(ModifyUserRequestBody.createModifyUserRequestBody(user));
        assertTrue(json, json.contains("\"safe_time\":\"{"));
        assertTrue(json, json.contains("\\\"startTime\\\":79200"));
    }
}
