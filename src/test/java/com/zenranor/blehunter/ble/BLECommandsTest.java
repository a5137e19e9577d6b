package com.zenranor.blehunter.ble;

import static org.junit.Assert.assertArrayEquals;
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
import tracker.core.app.ble.device.command.CommandFactory;

/**
 * The control commands the screens send (message 60) that BLEService carries to the tag.
 */
@RunWith(RobolectricTestRunner.class)
public class BLECommandsTest extends BLEServiceClient {

    @Test
    public void alertDelayReachesTheTag() throws RemoteException {
        StandInTag tag = connectTag();
        send(60, CommandBuilder.setAlertDelay("258", 30));
        assertEquals(30, tag.getAlertDelay());
        // The alert-delay command is answered on message 37 with a two-byte response: the
        // alert-delay opcode followed by 0.
        assertArrayEquals(new byte[]{CommandFactory.OP_ALERT_DELAY, 0}, find(37).getData().getByteArray("response"));
    }

    @Test
    public void restartedTagDropsTheLinkAndComesBack() throws RemoteException {
        connectTag();
        // Cleared so that find(61) and find(20) can only see replies to the control command, not
        // the linked state that connectTag already reported.
        received.clear();
        send(60, CommandBuilder.controlCommand("258", 19));
        Bundle result = find(61).getData();
        assertEquals(CommandBuilder.COMMAND_CONTROL, CommandBuilder.getCommand(result));
        assertTrue(CommandBuilder.getFlag(result));
        assertFalse(find(20).getData().getBoolean("bluetooth_service_extra_result"));

        // Three seconds of main-looper time let the service's delayed work run, after which the
        // latest message 20 reports the tag as linked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(find(20).getData().getBoolean("bluetooth_service_extra_result"));
    }
}
