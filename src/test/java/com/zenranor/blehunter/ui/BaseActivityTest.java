package com.zenranor.blehunter.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.shared.core.util.PermissionUtils;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private BaseActivity screen() {
        return Robolectric.buildActivity(MarkdownActivity.class).setup().get();
    }

    @Test
    public void permissionAnswersCountAsGrantedOnlyWhenEveryOneIs() {
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        assertTrue(PermissionUtils.isAllGranted(new int[]{granted, granted}));
        assertFalse(PermissionUtils.isAllGranted(new int[]{granted, denied}));
        // An empty answer is a cancelled request.
        assertFalse(PermissionUtils.isAllGranted(new int[0]));
    }

    @Test
    public void checkPermissionAsksOnlyWhenTheCameraIsNotAllowed() {
        BaseActivity screen = screen();
        assertFalse(screen.checkPermission(101));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BaseActivity allowed = screen();
        assertTrue(allowed.checkPermission(102));
        assertNull(shadowOf(allowed).getLastRequestedPermission());
    }

    @Test
    public void startIntentIsReadSafelyAndRequiredValuesAreChecked() {
        BaseActivity screen = screen();
        assertTrue(screen.getSafeIntent(null).getExtras() == null);
        Intent intent = new Intent().putExtra("a", 1);
        assertEquals(intent, screen.getSafeIntent(intent));
        assertEquals("nut", screen.checkNotNull("nut"));
        try {
            screen.checkNotNull(null);
            throw new AssertionError("a missing value must fail");
        } catch (NullPointerException expected) {
            // the required value was missing
        }
    }
}
