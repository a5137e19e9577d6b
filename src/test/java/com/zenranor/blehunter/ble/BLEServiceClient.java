/*
 * Creates BLEService with Robolectric and talks to it in-process through two Messengers on the
 * main looper. Because of that, every reply is delivered while the looper is idled. connectTag
 * must run first, because it sets the service and client Messengers that send uses. send then
 * idles the looper, so find can pick replies out of received straight afterwards.
 */
package com.zenranor.blehunter.ble;

import static com.zenranor.blehunter.TestSupport.turnOnBluetooth;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zenranor.blehunter.stub.StandInTag;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.shared.core.util.AppUtils;

/** A test's client of BLEService: it binds it, sends it messages and keeps what comes back. */
abstract class BLEServiceClient {

    /**
     * Copies of every message the service sends back, in arrival order; tests clear it when they
     * only want to look at later replies.
     */
    final List<Message> received = new ArrayList<>();
    private Messenger service;
    private Messenger client;

    /**
     * The device bundle that messages 6 and 7 carry, stamped with the current time in seconds.
     */
    static Bundle device(String id) {
        Bundle device = new Bundle();
        device.putString("device_id", id);
        device.putInt("device_name", 5);
        device.putLong("device_update_time", AppUtils.nowSeconds());
        return device;
    }

    /** A paired stand-in tag nearby, BLEService bound with this client subscribed, the tag connected. */
    StandInTag connectTag() throws RemoteException {
        Application app = RuntimeEnvironment.getApplication();
        turnOnBluetooth();
        // The device id "258" used throughout is 0x0102, the last two bytes of this address, which
        // matches what NutRulesTest expects Nut.getMacAddress to give for it.
        StandInTag tag = new StandInTag(app, "00:00:00:00:01:02", 5);
        tag.pairWithApp();
        tag.advertise();
        service = new Messenger(Robolectric.setupService(BLEService.class).onBind(new Intent()));
        client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because the looper recycles the original message once
                // handleMessage returns.
                received.add(Message.obtain(msg));
            }
        });

        // Messages 1, 6 and 8 are sent in this order, then three seconds of looper time pass
        // before the tag is handed back, so the test starts from a found and connected tag.
        send(1, null);
        send(6, device("258"));
        send(8, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return tag;
    }

    void send(int what, Bundle data) throws RemoteException {
        Message msg = Message.obtain(null, what);
        msg.replyTo = client;
        if (data != null) {
            msg.setData(data);
        }
        service.send(msg);
        // Idling runs the service's handling, and any replies it posts right away, before send
        // returns, so callers can check received at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest message of this kind. */
    Message find(int what) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).what == what) {
                return received.get(i);
            }
        }
        throw new AssertionError("no message " + what + " among " + received.size());
    }
}
