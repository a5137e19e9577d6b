/*
 * Checks rules of the account entities: the user's safe-region and silence settings held as JSON
 * strings, account fields through a Parcel and through JSON, how Silence compares and serialises,
 * and the coordinate shift in CustomLatLng. Each test builds its objects directly and uses
 * GuideParser's Gson for JSON in both directions.
 */
package com.zenranor.blehunter.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import f.j.a.GuideParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EntityRulesTest {

    @Test
    public void userSafeRegionStartsAsDefaultAndKeepsItsState() {
        User user = new User();
        assertFalse(user.hasSafeRegion());
        assertTrue(user.isSafeRegionEnabled());
        assertTrue(user.getAllRegions().isEmpty());
        // The reads above leave a default region in place, so hasSafeRegion turns true without any
        // setter being called.
        assertTrue(user.hasSafeRegion());

        user.setSafeRegionState("0");
        assertFalse(user.isSafeRegionEnabled());
        // An unknown region key gives null rather than an empty list.
        assertNull(user.getRegions("garage"));

        user.setSafeRegionAndroid("{\"state\":\"1\",\"homeList\":[\"a\"],\"companyList\":[\"b\",\"a\"]}");
        // getAllRegions joins the home list and then the company list, and it keeps the duplicate
        // "a".
        assertEquals(Arrays.asList("a", "b", "a"), user.getAllRegions());

        user.setSafeRegionAndroid("{broken");
        // Unparseable JSON leaves the user with no safe region at all.
        assertFalse(user.hasSafeRegion());
    }

    @Test
    public void userSilenceTimeTravelsAsSafeTimeJson() {
        User user = new User();
        user.initSilenceTime("Home");
        // The silence settings are written into safeTime as JSON and silenceTime is cleared, so
        // whatever appears below must be rebuilt from that string.
        user.safeTime = GuideParser.getGson().toJson(user.silenceTime);
        user.silenceTime = null;

        // resetAlertSettings restores silenceTime from safeTime and sets the alert switches
        // checked below.
        user.resetAlertSettings();

        Silence silence = user.silenceTime.safeTimes.get(0);
        assertEquals(1, user.silenceTime.switchValue);
        assertEquals("Home", silence.name);
        // 22 * 3600 and 7 * 3600 are 22:00 and 07:00 counted in seconds of the day.
        assertEquals(22 * 3600, silence.startTime);
        assertEquals(7 * 3600, silence.endTime);
        assertEquals(127, silence.repeats.get(0).value);
        assertEquals(1, user.phoneAlertSoundOpen);
        assertEquals(0, user.smartAlertOpen);
        assertTrue(user.isAlertFieldMissing("{\"phone_alert_sound_open\":1}"));
        // Text that is not JSON counts as nothing missing, so the result is false.
        assertFalse(user.isAlertFieldMissing("not json"));
    }

    @Test
    public void userParcelAndJsonKeepAccountFields() {
        User user = GuideParser.fromJson("{\"uuid\":\"u1\",\"access_token\":\"t\","
                + "\"email\":{\"address\":\"a@b.c\",\"verify_status\":1},"
                + "\"mobile\":{\"country_code\":\"86\",\"phone_number\":\"139\"}}", User.class);
        assertTrue(user.isEmailVerified());
        // preference is absent from the JSON, yet the parsed user holds 9.
        assertEquals(9, user.preference);

        Parcel parcel = Parcel.obtain();
        user.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        User copy = User.CREATOR.createFromParcel(parcel);
        // The parcel is recycled only after createFromParcel has read everything from it.
        parcel.recycle();

        assertEquals("u1", copy.uuid);
        assertEquals("t", copy.accessToken);
        assertEquals("a@b.c", copy.getEmailAddress());
        assertTrue(copy.isEmailVerified());
        assertEquals("86", copy.getCountryCode());
        assertEquals("139", copy.getPhoneNumber());
    }

    @Test
    public void silenceEqualsByUuidAndRepeatsEveryDayByDefault() {
        Silence a = new Silence();
        a.uuid = "x";
        Silence b = new Silence();
        b.uuid = "x";
        b.name = "other";
        // Equality looks only at uuid, so a different name still compares equal.
        assertEquals(a, b);
        b.uuid = "y";
        assertNotEquals(a, b);

        String json = GuideParser.getGson().toJson(a);
        // A Silence with no repeats set serialises one repeat entry of type 1 and value 127.
        assertTrue(json, json.contains("\"repeat\":[{\"type\":1,\"value\":127}]"));
    }

    @Test
    public void customLatLngConvertsOnlyInsideChinaAndReverts() {
        CustomLatLng beijing = new CustomLatLng(true, 39.9, 116.4);
        // With the flag true, a point inside China is shifted, so the stored latitude no longer
        // equals the input.
        assertNotEquals(39.9, beijing.latitude, 1e-4);
        CustomLatLng back = beijing.reverted();
        assertEquals(39.9, back.latitude, 1e-4);
        assertEquals(116.4, back.longitude, 1e-4);

        CustomLatLng paris = new CustomLatLng(true, 48.85, 2.35);
        // A point outside China keeps its input exactly, and reverted returns it unchanged.
        assertEquals(48.85, paris.latitude, 0);
        assertEquals(2.35, paris.reverted().longitude, 0);
    }
}
