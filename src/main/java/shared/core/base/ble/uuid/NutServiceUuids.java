package shared.core.base.ble.uuid;

import java.util.UUID;

/**
 * The GATT layout of a nut tag. The tag advertises its private service; ringing, the disconnect
 * alert, the battery and the device information use the Bluetooth SIG services.
 */
public class NutServiceUuids {

    /** Private service: commands in, responses and button presses out. */
    public static final String SERVICE_UUID = "a3c87500-8ed3-4bdf-8a39-a01bebede295";
    public static final String COMMAND_UUID = "a3c87501-8ed3-4bdf-8a39-a01bebede295";
    public static final String RESPONSE_UUID = "a3c87502-8ed3-4bdf-8a39-a01bebede295";
    /** Service data key of a tag in DFU mode: its device id. */
    public static final String DEVICE_ID_UUID = "a3c87503-8ed3-4bdf-8a39-a01bebede295";
    /** Nordic bootloader ("DfuTarg") service. */
    public static final String DFU_SERVICE_UUID = "00001530-1212-efde-1523-785feabcd123";

    public static final UUID IMMEDIATE_ALERT = sig(0x1802);
    public static final UUID LINK_LOSS = sig(0x1803);
    public static final UUID ALERT_LEVEL = sig(0x2A06);
    public static final UUID BATTERY_SERVICE = sig(0x180F);
    public static final UUID BATTERY_LEVEL = sig(0x2A19);
    public static final UUID DEVICE_INFO = sig(0x180A);
    public static final UUID HARDWARE_REVISION = sig(0x2A27);
    public static final UUID FIRMWARE_REVISION = sig(0x2A26);
    public static final UUID SOFTWARE_REVISION = sig(0x2A28);
    /** Client characteristic configuration descriptor (turns notifications on). */
    public static final UUID CLIENT_CONFIG = sig(0x2902);

    private static UUID sig(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }
}
