package com.zenranor.blehunter.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.zenranor.blehunter.stub.StandInTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import lib.app.core.ble.CommandBuilder;

/**
 * A client bound to BLEService sees its tag found, connected and its battery, and rings it.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEServiceTest extends BLEServiceClient {

    @Test
    public void clientFollowsAndRingsItsTag() throws RemoteException {
        StandInTag tag = connectTag();
        // The -60 on message 21 and the 100 on message 34 are values reported after connectTag;
        // this test sets neither of them.
        assertEquals(-60, find(21).getData().getInt("bluetooth_service_extra_value"));
        assertTrue(find(20).getData().getBoolean("bluetooth_service_extra_result"));
        assertEquals(100, find(34).getData().getInt("bluetooth_service_extra_value"));

        received.clear();
        tag.setBattery(42);
        send(60, CommandBuilder.ring("258", true));
        // The battery was changed after received was cleared, so this message 34 must be a new
        // reading taken after connecting.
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
        // Built by hand rather than through a CommandBuilder helper: command 5 with the flag set
        // turns on the tag's lost alert.
        alert.putInt(CommandBuilder.KEY_COMMAND, 5);
        alert.putString(CommandBuilder.KEY_DEVICE_ID, "258");
        alert.putBoolean(CommandBuilder.KEY_FLAG, true);
        send(60, alert);
        assertTrue(tag.isLostAlertOn());

        send(7, device("258"));
        send(60, CommandBuilder.ring("258", true));
        // Once message 7 has dropped device 258, a ring command no longer reaches the tag.
        assertFalse(tag.isRinging());

        send(2, null);
        received.clear();
        send(6, device("258"));
        send(8, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After message 2 this client gets nothing back, even when it asks again with messages 6
        // and 8 and waits three seconds.
        assertTrue(received.isEmpty());
    }
}
