package com.zenranor.blehunter.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zenranor.blehunter.stub.StandInTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.shared.core.util.AppUtils;
import lib.app.core.ble.CommandBuilder;

/**
 * A client bound to BLEService sees its tag found, connected and its battery, and rings it.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEServiceTest {

    private final List<Message> received = new ArrayList<>();
    private Messenger service;
    private Messenger client;

    @Test
    public void clientFollowsAndRingsItsTag() throws RemoteException {
        StandInTag tag = connectTag();
        assertEquals(-60, find(21).getData().getInt("bluetooth_service_extra_value"));
        assertTrue(find(20).getData().getBoolean("bluetooth_service_extra_result"));
        assertEquals(100, find(34).getData().getInt("bluetooth_service_extra_value"));

        received.clear();
        tag.setBattery(42);
        send(60, CommandBuilder.ring("258", true));
        assertEquals(42, find(34).getData().getInt("bluetooth_service_extra_value"));
        assertTrue(tag.isRinging());
        Bundle result = find(61).getData();
        assertEquals(CommandBuilder.RESULT_ALERT, CommandBuilder.getCommand(result));
        assertTrue(CommandBuilder.getFlag(result));
    }

    @Test
    public void alertSettingReachesTheTagAndRemovedDevicesAndClientsLeave() throws RemoteException {
        StandInTag tag = connectTag();
        Bundle alert = new Bundle();
        alert.putInt(CommandBuilder.KEY_COMMAND, 5);
        alert.putString(CommandBuilder.KEY_DEVICE_ID, "258");
        alert.putBoolean(CommandBuilder.KEY_FLAG, true);
        send(60, alert);
        assertTrue(tag.isLostAlertOn());

        send(7, device("258"));
        send(60, CommandBuilder.ring("258", true));
        assertFalse(tag.isRinging());

        send(2, null);
        received.clear();
        send(6, device("258"));
        send(8, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(received.isEmpty());
    }

    private static Bundle device(String id) {
        Bundle device = new Bundle();
        device.putString("device_id", id);
        device.putInt("device_name", 5);
        device.putLong("device_update_time", AppUtils.nowSeconds());
        return device;
    }

    /** A paired stand-in tag nearby, BLEService bound with this client subscribed, the tag connected. */
    private StandInTag connectTag() throws RemoteException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        StandInTag tag = new StandInTag(app, "00:00:00:00:01:02", 5);
        tag.pairWithApp();
        tag.advertise();
        service = new Messenger(Robolectric.setupService(BLEService.class).onBind(new Intent()));
        client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(Message.obtain(msg));
            }
        });

        send(1, null);
        send(6, device("258"));
        send(8, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return tag;
    }

    private void send(int what, Bundle data) throws RemoteException {
        Message msg = Message.obtain(null, what);
        msg.replyTo = client;
        if (data != null) {
            msg.setData(data);
        }
        service.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest message of this kind. */
    private Message find(int what) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).what == what) {
                return received.get(i);
            }
        }
        throw new AssertionError("no message " + what + " among " + received.size());
    }
}
