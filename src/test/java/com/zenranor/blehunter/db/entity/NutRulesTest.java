/*
 * Checks two rules of the tag entity: when canDeviceAlert lets the tag alert, and that a tag, a
 * safe region and a locator keep their fields when they travel as Intent extras through a Parcel.
 */
package com.zenranor.blehunter.db.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.entity.LocatorRole;
import com.zenranor.blehunter.entity.SafeRegion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.shared.core.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class NutRulesTest {

    @Test
    public void tagAlertFollowsAlertModeSilenceAndPeriod() {
        Nut nut = new Nut();
        nut.resetDefaults();
        nut.deviceAlertPeriodStart = 0;
        // A period from 0 to 86400 seconds covers the whole day, so only the other switches affect
        // the result.
        nut.deviceAlertPeriodEnd = 86400;
        assertTrue(nut.canDeviceAlert());
        nut.twoWayAntiLost = 0;
        // Inside the period, setting twoWayAntiLost to 0 is enough to block the alert.
        assertFalse(nut.canDeviceAlert());

        // An empty period: outside it the nighttime switch decides.
        nut.deviceAlertPeriodEnd = 0;
        // twoWayAntiLost is still 0 here, yet the expected result is true, so outside the period
        // that switch does not decide.
        nut.reremind = 1;
        assertTrue(nut.canDeviceAlert());
        // A temporary silence ending 600 seconds from now blocks the alert while it lasts.
        nut.tempSilentTime = AppUtils.nowSeconds() + 600;
        assertFalse(nut.canDeviceAlert());
        nut.tempSilentTime = 0;
        // Mode 1 blocks the alert even though no silence is in force.
        nut.mode = 1;
        assertFalse(nut.canDeviceAlert());
    }

    @Test
    public void tagLocatorAndSafeRegionTravelInIntents() {
        Nut nut = new Nut();
        nut.deviceId = "258";
        nut.newFoundLocation = true;
        nut.carShortcutOff = 1;
        nut.rssi = -66;
        SafeRegion region = new SafeRegion();
        region.uuid = "r1";
        region.radius = 200;
        Locator locator = new Locator();
        locator.uuid = "l1";
        locator.role = new LocatorRole();
        locator.role.type = "2";
        Intent intent = new Intent().putExtra("nut", nut).putExtra("safe_region", region).putExtra("locator", locator);

        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent back = Intent.CREATOR.createFromParcel(parcel);
        // The extras are rebuilt from the parcel lazily, and they need the app's class loader to
        // find the Nut, SafeRegion and Locator classes.
        back.setExtrasClassLoader(Nut.class.getClassLoader());
        Nut nutBack = back.getParcelableExtra("nut");
        // The address is derived from deviceId "258", that is 0x0102, which becomes its last two
        // bytes.
        assertEquals("00:00:00:00:01:02", nutBack.getMacAddress());
        assertTrue(nutBack.newFoundLocation);
        // carShortcutOff set to 1 makes isCarShortcutOn read false after the round trip.
        assertFalse(nutBack.isCarShortcutOn());
        assertEquals(-66, nutBack.rssi);
        SafeRegion regionBack = back.getParcelableExtra("safe_region");
        assertEquals(200, regionBack.radius);
        Locator locatorBack = back.getParcelableExtra("locator");
        assertEquals(locator, locatorBack);
        assertEquals("2", locatorBack.role.type);
    }
}
