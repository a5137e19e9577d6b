/*
 * Controls one nut tag over its private service and the standard battery, device-info and alert
 * services. resolve maps each command type to a service and characteristic pair, and any unlisted
 * type goes to the private command characteristic. When the link is ready, onLinkReady subscribes
 * to the tag's response frames and sends a key frame; the answer finishes authentication, and
 * state bytes from frames or the auth answer are kept in flags for isLedOn and isBuzzerOn. Pairing
 * keeps at most one pending callback, so a newer start or a stop cancels the older one, and
 * statusOf turns request answers into the status codes given to callbacks.
 */
package tracker.core.app.ble.device;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import cn.bingerz.flipble.peripheral.Peripheral;
import shared.core.base.ble.uuid.NutServiceUuids;
import tracker.core.app.ble.BleLogger;
import tracker.core.app.ble.device.callback.BleEventListener;
import tracker.core.app.ble.device.callback.ResultCallback;
import tracker.core.app.ble.device.codec.AuthResult;
import tracker.core.app.ble.device.command.BaseCommand;
import tracker.core.app.ble.device.command.CommandFactory;
import tracker.core.app.ble.device.command.NotifyCallback;
import tracker.core.app.ble.device.command.NotifyCommand;

/**
 * A nut tag: authenticates with the app's key on each connect, pairs and unpairs, and forwards the
 * tag's own frames (button presses, answers to raw commands) to the listener.
 */
public class NutDeviceController extends DeviceController {

    /** Pairing status when stopPairing or a newer pairing ended it. */
    public static final int STATUS_CANCELLED = 2;

    private static final UUID PRIVATE_SERVICE = UUID.fromString(NutServiceUuids.SERVICE_UUID);
    private static final UUID COMMAND = UUID.fromString(NutServiceUuids.COMMAND_UUID);
    private static final UUID RESPONSE = UUID.fromString(NutServiceUuids.RESPONSE_UUID);

    /**
     * Tag state bits, tested with the FLAG_LED and FLAG_BUZZER masks; written from byte 1 of a
     * state frame or byte 2 of a successful auth answer.
     */
    private int flags;
    /**
     * Callback of the pairing in progress, or null when there is none; the answer handler compares
     * against it by identity.
     */
    private ResultCallback pairingCallback;

    public NutDeviceController(Peripheral peripheral, BleEventListener listener) {
        super(peripheral, listener);
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setLogger(BleLogger logger) {
        this.logger = logger;
    }

    /** The standard services (ringing) were found. */
    public boolean hasService() {
        return hasGattService(NutServiceUuids.IMMEDIATE_ALERT);
    }

    public boolean hasPrivateService() {
        return hasGattService(PRIVATE_SERVICE);
    }

    public boolean isLedOn() {
        return (flags & CommandFactory.FLAG_LED) != 0;
    }

    public boolean isBuzzerOn() {
        return (flags & CommandFactory.FLAG_BUZZER) != 0;
    }

    @Override
    protected UUID[] resolve(int type) {
        // Battery read and battery notify share the battery level characteristic, and lost-alert
        // and its retry share the link-loss alert level; every type not listed here, such as raw
        // private commands, goes to the private command characteristic.
        switch (type) {
            case CommandFactory.TYPE_BATTERY:
            case CommandFactory.TYPE_BATTERY_NOTIFY:
                return new UUID[]{NutServiceUuids.BATTERY_SERVICE, NutServiceUuids.BATTERY_LEVEL};
            case CommandFactory.TYPE_HARDWARE:
                return new UUID[]{NutServiceUuids.DEVICE_INFO, NutServiceUuids.HARDWARE_REVISION};
            case CommandFactory.TYPE_FIRMWARE:
                return new UUID[]{NutServiceUuids.DEVICE_INFO, NutServiceUuids.FIRMWARE_REVISION};
            case CommandFactory.TYPE_SYSTEM:
                return new UUID[]{NutServiceUuids.DEVICE_INFO, NutServiceUuids.SOFTWARE_REVISION};
            case CommandFactory.TYPE_LOST_ALERT:
            case CommandFactory.TYPE_LOST_ALERT_RETRY:
                return new UUID[]{NutServiceUuids.LINK_LOSS, NutServiceUuids.ALERT_LEVEL};
            case CommandFactory.TYPE_RING:
                return new UUID[]{NutServiceUuids.IMMEDIATE_ALERT, NutServiceUuids.ALERT_LEVEL};
            case CommandFactory.TYPE_RESPONSES:
                return new UUID[]{PRIVATE_SERVICE, RESPONSE};
            default:
                return new UUID[]{PRIVATE_SERVICE, COMMAND};
        }
    }

    /** Subscribes to the tag's frames, then sends the app's key. */
    @Override
    protected void onLinkReady() {
        // Without the private service, auth ends as UNSUPPORTED and neither the subscription nor
        // the key frame is sent.
        if (!hasPrivateService()) {
            finishAuth(new AuthResult(AuthResult.UNSUPPORTED));
            return;
        }
        executeNotify(new NotifyCommand(address, CommandFactory.TYPE_RESPONSES, null), 2, new NotifyCallback() {
            @Override
            public void onNotify(NotifyCommand command, byte[] bytes) {
                // Only a state frame with at least two bytes updates flags; every frame, state or
                // not, is still passed to the listener.
                if (bytes[0] == CommandFactory.OP_STATE && bytes.length > 1) {
                    flags = bytes[1];
                }
                listener.onResponse(address, bytes);
            }

            @Override
            public void onNotifyWriteResult(NotifyCommand command, int resultCode) {
            }
        });
        executeRequest(CommandFactory.keyFrame(CommandFactory.OP_AUTH, address), 2, new Answer() {
            @Override
            public void onAnswer(int resultCode, byte[] frame) {
                // An answer that arrives after the link dropped is ignored, so auth is not
                // finished for a dead link.
                if (!isConnected()) {
                    return;
                }
                // Any result code other than RESULT_OK is reported as TIMEOUT, whatever its value.
                AuthResult result = resultCode == RESULT_OK ? AuthResult.decode(frame) : new AuthResult(AuthResult.TIMEOUT);
                if (result.code == AuthResult.SUCCESS && frame.length > 2) {
                    flags = frame[2];
                }
                finishAuth(result);
            }
        });
    }

    /** Battery notifications and a first battery read. */
    @Override
    public List<BaseCommand> getPendingCommands() {
        List<BaseCommand> commands = new ArrayList<>();
        commands.add(CommandFactory.createBatteryNotifyCommand(address));
        commands.add(CommandFactory.createBatteryCommand(address));
        return commands;
    }

    /** Gives the tag the app's key; status 0 when the tag took it (the link is then online). */
    public void startPairing(final ResultCallback callback) {
        // The new callback is installed before the old one is told, so the old pairing's late
        // answer fails the identity check. Example: startPairing(A), then startPairing(B): A gets
        // STATUS_CANCELLED at once, and when A's answer arrives pairingCallback is B, so it is
        // dropped.
        ResultCallback pending = pairingCallback;
        pairingCallback = callback;
        if (pending != null) {
            pending.onResult(address, STATUS_CANCELLED);
        }
        executeRequest(CommandFactory.keyFrame(CommandFactory.OP_PAIR, address), 1, new Answer() {
            @Override
            public void onAnswer(int resultCode, byte[] frame) {
                if (pairingCallback != callback) {
                    return;
                }
                pairingCallback = null;
                int status = statusOf(resultCode, frame);
                // The link is marked authorized before the callback runs, so the callback already
                // sees it online.
                if (status == 0) {
                    setAuthorized(true);
                }
                callback.onResult(address, status);
            }
        });
    }

    /** Ends a pairing in progress: its callback gets STATUS_CANCELLED. */
    public void stopPairing(ResultCallback callback) {
        // The given callback gets 0 whether or not a pairing was pending; the cancelled pairing's
        // answer is later ignored because pairingCallback is null.
        ResultCallback pending = pairingCallback;
        pairingCallback = null;
        if (pending != null) {
            pending.onResult(address, STATUS_CANCELLED);
        }
        if (callback != null) {
            callback.onResult(address, 0);
        }
    }

    /** The tag forgets the app's key. */
    @Override
    public void unbind(final ResultCallback callback) {
        // Unlike pairing, the unpair frame carries only the opcode, with no key.
        executeRequest(new byte[]{CommandFactory.OP_UNPAIR}, 1, new Answer() {
            @Override
            public void onAnswer(int resultCode, byte[] frame) {
                callback.onResult(address, statusOf(resultCode, frame));
            }
        });
    }

    /** Restarts the tag in its bootloader for a firmware update. */
    public void switchMode(final ResultCallback callback) {
        executeRequest(new byte[]{CommandFactory.OP_DFU}, 1, new Answer() {
            @Override
            public void onAnswer(int resultCode, byte[] frame) {
                callback.onResult(address, statusOf(resultCode, frame));
            }
        });
    }

    public void restart() {
        // No callback is passed, so the restart's outcome is not reported.
        executeAlert(CommandFactory.createPrivateCommand(address, CommandFactory.OP_RESTART), 1, null);
    }

    /**
     * A raw private command: the low byte is the opcode, the next byte its argument when there is
     * one. The tag's answer arrives through BleEventListener.onResponse.
     */
    public BaseCommand buildCommand(int nutCommand) {
        // Example: 0x0305 gives argument 3 and opcode 0x05, so a two-byte command is built; 0x0005
        // gives argument 0 and only the opcode is sent, so an explicit zero argument cannot be
        // expressed. Bits above the second byte are ignored.
        int argument = (nutCommand >> 8) & 0xFF;
        if (argument == 0) {
            return CommandFactory.createPrivateCommand(address, (byte) nutCommand);
        }
        return CommandFactory.createPrivateCommand(address, (byte) nutCommand, (byte) argument);
    }

    /** The answer's status byte, or the request's result code when there is no answer. */
    private static int statusOf(int resultCode, byte[] frame) {
        // Example: with RESULT_OK, an answer of opcode then 0x00 gives 0, and one of opcode then
        // 0xFF gives 255 because of the mask; a one-byte answer gives RESULT_FAILED, and any other
        // result code is returned unchanged.
        if (resultCode != RESULT_OK) {
            return resultCode;
        }
        return frame.length > 1 ? frame[1] & 0xFF : RESULT_FAILED;
    }
}
