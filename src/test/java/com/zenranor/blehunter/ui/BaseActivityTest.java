/*
 * Robolectric tests for the shared screen base class: its camera permission check, its intent and
 * null guards, and its Messenger link to BLEService. screen() gives each test a fresh
 * MarkdownActivity that has been taken through its full lifecycle and is used as a BaseActivity.
 * The messaging test puts a fake service binder in place, then drives connect, command, reply and
 * disconnect in that order. It drains the main looper after each step because Messenger deliveries
 * are only queued until the looper runs.
 */
package com.zenranor.blehunter.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zenranor.blehunter.ble.BLEService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.shared.core.util.PermissionUtils;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * setup() runs create, start and resume, so permission and service calls act on a live
     * activity.
     */
    private BaseActivity screen() {
        return Robolectric.buildActivity(MarkdownActivity.class).setup().get();
    }

    @Test
    public void permissionAnswersCountAsGrantedOnlyWhenEveryOneIs() {
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        assertTrue(PermissionUtils.isAllGranted(new int[]{granted, granted}));
        // A single denial is enough to fail the whole answer.
        assertFalse(PermissionUtils.isAllGranted(new int[]{granted, denied}));
        // An empty answer is a cancelled request.
        assertFalse(PermissionUtils.isAllGranted(new int[0]));
    }

    @Test
    public void checkPermissionAsksOnlyWhenTheCameraIsNotAllowed() {
        BaseActivity screen = screen();
        // The test application starts without the camera permission, so the call returns false and
        // records a request under the code it was given.
        assertFalse(screen.checkPermission(101));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        // The grant is made on the application, so the screen built after it sees the permission
        // and no request is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BaseActivity allowed = screen();
        assertTrue(allowed.checkPermission(102));
        assertNull(shadowOf(allowed).getLastRequestedPermission());
    }

    @Test
    public void startIntentIsReadSafelyAndRequiredValuesAreChecked() {
        BaseActivity screen = screen();
        // A null intent yields an empty intent rather than null, so callers can read extras
        // without a null check.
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

    /** A screen that listens to BLEService. */
    public static class ListeningScreen extends BaseActivity {
        /**
         * received keeps the what codes in arrival order, and refreshes counts calls to
         * refreshStatus.
         */
        final List<Integer> received = new ArrayList<>();
        int refreshes;

        @Override
        public void handleMessage(Message message) {
            received.add(message.what);
        }

        @Override
        protected void refreshStatus() {
            refreshes++;
        }
    }

    @Test
    public void serviceMessengerSubscribesSendsCommandsAndDeliversMessages() throws RemoteException {
        List<Message> toService = new ArrayList<>();
        // Each message is copied with Message.obtain(m) because the looper recycles the original
        // after dispatch, which would lose its replyTo and data.
        Messenger fakeService = new Messenger(new Handler(Looper.getMainLooper(), m -> toService.add(Message.obtain(m))));
        // Binding to the BLEService component now returns the fake binder, so everything the
        // screen sends lands in toService.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BLEService.class), fakeService.getBinder());
        ListeningScreen screen = Robolectric.buildActivity(ListeningScreen.class).setup().get();
        Bundle command = new Bundle();
        command.putString("device_id", "AB12");

        // Nothing goes out before the screen is connected.
        screen.sendCommand(command);
        ShadowLooper.idleMainLooper();
        assertTrue(toService.isEmpty());

        // Connecting sends what 1 with the screen's reply Messenger and calls refreshStatus
        // exactly once.
        screen.connectService();
        ShadowLooper.idleMainLooper();
        assertEquals(1, toService.get(0).what);
        assertEquals(1, screen.refreshes);
        Messenger reply = toService.get(0).replyTo;

        screen.sendCommand(command);
        ShadowLooper.idleMainLooper();
        // The command bundle travels as the data of a what 60 message.
        assertEquals(60, toService.get(1).what);
        assertEquals("AB12", toService.get(1).getData().getString("device_id"));

        // Sending on the replyTo Messenger reaches the screen's handleMessage, so 23 shows up in
        // received.
        reply.send(Message.obtain(null, 23));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(23), screen.received);

        screen.disconnectService();
        ShadowLooper.idleMainLooper();
        // Disconnecting sends what 2 first, then unbinds one connection.
        assertEquals(2, toService.get(2).what);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        screen.sendServiceMessage(100);
        ShadowLooper.idleMainLooper();
        // The size stays at 3, so nothing sent after disconnecting reaches the service.
        assertEquals(3, toService.size());
    }
}
