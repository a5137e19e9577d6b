package com.zenranor.blehunter.ble;

import static org.junit.Assert.assertArrayEquals;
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
import tracker.core.app.ble.device.command.CommandFactory;

/**
 * The control commands the screens send (message 60) that BLEService carries to the tag.
 */
@RunWith(RobolectricTestRunner.class)
public class BLECommandsTest {

    private final List<Message> received = new ArrayList<>();
    private Messenger service;
    private Messenger client;

    @Test
    public void alertDelayReachesTheTag() throws RemoteException {
        StandInTag tag = connectTag();
        send(60, CommandBuilder.setAlertDelay("258", 30));
        assertEquals(30, tag.getAlertDelay());
        assertArrayEquals(new byte[]{CommandFactory.OP_ALERT_DELAY, 0}, find(37).getData().getByteArray("response"));
    }

    @Test
    public void restartedTagDropsTheLinkAndComesBack() throws RemoteException {
        connectTag();
        received.clear();
        send(60, CommandBuilder.controlCommand("258", 19));
        Bundle result = find(61).getData();
        assertEquals(CommandBuilder.COMMAND_CONTROL, CommandBuilder.getCommand(result));
        assertTrue(CommandBuilder.getFlag(result));
        assertFalse(find(20).getData().getBoolean("bluetooth_service_extra_result"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(find(20).getData().getBoolean("bluetooth_service_extra_result"));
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
        Bundle device = new Bundle();
        device.putString("device_id", "258");
        device.putInt("device_name", 5);
        device.putLong("device_update_time", AppUtils.nowSeconds());

        send(1, null);
        send(6, device);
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
