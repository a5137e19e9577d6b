// Stand-in for the physical nut tag, a Bluetooth LE device that can't be had here. It lives in
// Robolectric's Bluetooth shadows: it advertises through the shadow LE scanner, takes the GATT
// links the app opens to its address, and answers the app's own commands (authenticate, pair,
// unpair, state, battery, ring and stop, disconnect alert and its delay, restart) and sends button
// presses. Asked for a firmware update, it restarts in a bootloader that takes the new firmware
// over Nordic's legacy DFU protocol (the one the DFU library speaks to such a bootloader).
package com.zenranor.blehunter.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import shared.core.base.ble.uuid.NutServiceUuids;
import tracker.core.app.ble.device.command.CommandFactory;

/**
 * A nut tag at one address. It accepts every link once advertise() was called.
 */
public class StandInTag {

    /** Manufacturer data key of the advertisement (the id reserved for tests). */
    public static final int COMPANY_ID = 0xFFFF;

    private static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    private static final UUID DFU_CONTROL_POINT = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    private static final UUID DFU_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    private static final byte DFU_START = 1;
    private static final byte DFU_RECEIVE = 3;
    private static final byte DFU_VALIDATE = 4;
    private static final byte DFU_ACTIVATE = 5;
    private static final byte DFU_RECEIPT_REQUEST = 8;
    private static final byte DFU_RESPONSE = 0x10;
    private static final byte DFU_RECEIPT = 0x11;
    private static final byte DFU_SUCCESS = 1;
    private static final byte DFU_CRC_ERROR = 5;

    private final String address;
    private final String name;
    private final int deviceType;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final BluetoothGattCharacteristic command;
    private final BluetoothGattCharacteristic response;
    private final BluetoothGattCharacteristic ring;
    private final BluetoothGattCharacteristic lostAlert;
    private final BluetoothGattCharacteristic battery;
    private final List<Link> links = new ArrayList<>();
    private byte[] key;
    private int flags = CommandFactory.FLAG_LED | CommandFactory.FLAG_BUZZER;
    private int rssi = -60;
    private int alertDelay;
    /** The bootloader's DFU service: control point (write, notify) and packet (write). */
    private final List<BluetoothGattService> bootloaderServices = new ArrayList<>();
    private final BluetoothGattCharacteristic dfuControl;
    private final BluetoothGattCharacteristic dfuPacket;
    private boolean inBootloader;
    private ByteArrayOutputStream image;
    private int imageSize;
    private int receiptInterval;
    private int packets;
    private byte[] firmware;

    public StandInTag(Context context, String address, int deviceType) {
        this.address = address;
        this.name = "nut" + address.substring(12).replace(":", "");
        this.deviceType = deviceType;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        BluetoothGattService nut = service(UUID.fromString(NutServiceUuids.SERVICE_UUID));
        command = characteristic(nut, UUID.fromString(NutServiceUuids.COMMAND_UUID), BluetoothGattCharacteristic.PROPERTY_WRITE);
        response = characteristic(nut, UUID.fromString(NutServiceUuids.RESPONSE_UUID), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        ring = characteristic(service(NutServiceUuids.IMMEDIATE_ALERT), NutServiceUuids.ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE);
        lostAlert = characteristic(service(NutServiceUuids.LINK_LOSS), NutServiceUuids.ALERT_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ);
        battery = characteristic(service(NutServiceUuids.BATTERY_SERVICE), NutServiceUuids.BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService info = service(NutServiceUuids.DEVICE_INFO);
        characteristic(info, NutServiceUuids.HARDWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ).setValue("NT-A1");
        characteristic(info, NutServiceUuids.FIRMWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ).setValue("10");
        characteristic(info, NutServiceUuids.SOFTWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ).setValue("nutOS 2");
        BluetoothGattService dfu = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        bootloaderServices.add(dfu);
        dfuControl = characteristic(dfu, DFU_CONTROL_POINT, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        dfuPacket = characteristic(dfu, DFU_PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        ring.setValue(new byte[]{0});
        lostAlert.setValue(new byte[]{0});
        battery.setValue(new byte[]{100});
    }

    public String getAddress() {
        return address;
    }

    /** Holds the key this app gives when pairing, as if the app had paired the tag before. */
    public void pairWithApp() {
        key = CommandFactory.authKey(address);
    }

    /** The firmware image the last completed update gave the tag, or null. */
    public byte[] getFirmware() {
        return firmware;
    }

    public boolean isPaired() {
        return key != null;
    }

    public boolean isRinging() {
        return ring.getValue()[0] != 0;
    }

    public boolean isLostAlertOn() {
        return lostAlert.getValue()[0] != 0;
    }

    /** Seconds the tag waits after the link drops before it alerts. */
    public int getAlertDelay() {
        return alertDelay;
    }

    public void setBattery(int level) {
        battery.setValue(new byte[]{(byte) level});
        for (Link link : new ArrayList<>(links)) {
            link.notify(battery, battery.getValue());
        }
    }

    public void pressButton() {
        for (Link link : new ArrayList<>(links)) {
            link.notify(response, new byte[]{CommandFactory.OP_KEY, 1});
        }
    }

    /**
     * Starts advertising: scans (running ones too) hear the tag, and links to its address connect.
     */
    public void advertise() {
        Shadows.shadowOf(device).setGattConnectionInterceptor(this::accept);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadows.shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            boolean matched = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                matched |= filter.matches(result);
            }
            if (matched && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** The tag is taken out of reach: its links drop, scans no longer hear it and it takes no link. */
    public void goAway() {
        Set<ScanResult> heard = ReflectionHelpers.getField(Shadows.shadowOf(adapter.getBluetoothLeScanner()), "scanResults");
        heard.removeIf(result -> result.getDevice().equals(device));
        Shadows.shadowOf(device).setGattConnectionInterceptor(gatt -> { });
        reboot();
    }

    /** Flags, name, private service UUID, and the device type as manufacturer data. */
    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        field(out, 0x01, new byte[]{0x06});
        field(out, 0x09, name.getBytes(StandardCharsets.US_ASCII));
        UUID uuid = UUID.fromString(NutServiceUuids.SERVICE_UUID);
        byte[] uuidBytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
        byte[] littleEndian = new byte[16];
        for (int i = 0; i < 16; i++) {
            littleEndian[i] = uuidBytes[15 - i];
        }
        field(out, 0x07, littleEndian);
        field(out, 0xFF, new byte[]{(byte) COMPANY_ID, (byte) (COMPANY_ID >> 8), (byte) deviceType});
        return out.toByteArray();
    }

    private static void field(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    private BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(NutServiceUuids.CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** A link the app opened: the tag's services go on it, and it connects shortly after. */
    private void accept(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = Shadows.shadowOf(gatt);
        Link link = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        for (BluetoothGattService service : inBootloader ? bootloaderServices : services) {
            shadow.addDiscoverableService(service);
        }
        shadow.allowCharacteristicNotification(response);
        shadow.allowCharacteristicNotification(battery);
        shadow.allowCharacteristicNotification(dfuControl);
        shadow.setRssi(rssi);
        links.add(link);
        handler.post(() -> shadow.notifyConnection(address));
    }

    /** Answers a private command frame. */
    private byte[] answer(byte[] frame) {
        byte op = frame[0];
        switch (op) {
            case CommandFactory.OP_AUTH:
                boolean accepted = key != null && Arrays.equals(key, Arrays.copyOfRange(frame, 1, 5));
                return new byte[]{op, (byte) (accepted ? 0 : 1), (byte) flags};
            case CommandFactory.OP_PAIR:
                key = Arrays.copyOfRange(frame, 1, 5);
                return new byte[]{op, 0};
            case CommandFactory.OP_UNPAIR:
                key = null;
                return new byte[]{op, 0};
            case CommandFactory.OP_STATE:
                return new byte[]{op, (byte) flags};
            case CommandFactory.OP_ALERT_DELAY:
                alertDelay = frame.length > 1 ? frame[1] & 0xFF : 0;
                return new byte[]{op, 0};
            case CommandFactory.OP_RESTART:
                // The tag answers, then reboots: its links drop and it can be connected again.
                handler.post(this::reboot);
                return new byte[]{op, 0};
            case CommandFactory.OP_DFU:
                handler.post(() -> {
                    inBootloader = true;
                    reboot();
                });
                return new byte[]{op, 0};
            default:
                return new byte[]{op, CommandFactory.STATUS_UNSUPPORTED};
        }
    }

    private HandlerThread radioThread;

    private synchronized HandlerThread radioThread() {
        if (radioThread == null) {
            radioThread = new HandlerThread("stand-in tag " + address);
            radioThread.start();
        }
        return radioThread;
    }

    private void reboot() {
        for (Link link : new ArrayList<>(links)) {
            Shadows.shadowOf(link.gatt).notifyDisconnection(address);
        }
    }

    /**
     * The bootloader's side of a legacy DFU: start with the image sizes, receipt notifications
     * every n packets, the image, validate, then activate: it restarts with the new firmware.
     */
    private void dfu(Link link, BluetoothGattCharacteristic c, byte[] value) {
        if (c == dfuPacket && image == null) {
            // A legacy DFU start packet carries three little-endian sizes: SoftDevice, bootloader,
            // then application. Only the application size at offset 8 is kept here, and the image
            // type sent with the start opcode is ignored.
            imageSize = ByteBuffer.wrap(value, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            image = new ByteArrayOutputStream();
            link.notify(dfuControl, new byte[]{DFU_RESPONSE, DFU_START, DFU_SUCCESS});
        } else if (c == dfuPacket) {
            image.write(value, 0, value.length);
            packets++;
            if (image.size() >= imageSize) {
                link.notify(dfuControl, new byte[]{DFU_RESPONSE, DFU_RECEIVE, DFU_SUCCESS});
            } else if (receiptInterval > 0 && packets % receiptInterval == 0) {
                link.notify(dfuControl, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put(DFU_RECEIPT).putInt(image.size()).array());
            }
        } else if (value[0] == DFU_RECEIPT_REQUEST) {
            receiptInterval = (value[1] & 0xFF) | (value[2] & 0xFF) << 8;
        } else if (value[0] == DFU_VALIDATE) {
            link.notify(dfuControl, new byte[]{DFU_RESPONSE, DFU_VALIDATE, image.size() == imageSize ? DFU_SUCCESS : DFU_CRC_ERROR});
        } else if (value[0] == DFU_ACTIVATE) {
            firmware = image.toByteArray();
            image = null;
            inBootloader = false;
            handler.post(this::reboot);
        } else if (value[0] == DFU_START) {
            image = null;
            packets = 0;
        }
    }

    /** Passes every event to the app's callback, acting on what the app writes. */
    private final class Link extends BluetoothGattCallback {

        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final List<BluetoothGattCharacteristic> notifying = new ArrayList<>();
        /** The bootloader answers on its own thread a connection interval later, as a device does. */
        final Handler radio;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
            radio = inBootloader ? new Handler(radioThread().getLooper()) : null;
        }

        void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
            if (notifying.contains(characteristic)) {
                characteristic.setValue(value);
                app.onCharacteristicChanged(gatt, characteristic, value);
            }
        }

        void answer(Runnable event) {
            if (radio != null) {
                radio.postDelayed(event, 10);
            } else {
                event.run();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                links.remove(this);
                notifying.clear();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            answer(() -> {
                app.onCharacteristicWrite(g, c, status);
                if (c == command) {
                    notify(response, StandInTag.this.answer(value));
                } else if (c == dfuControl || c == dfuPacket) {
                    dfu(this, c, value);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(d.getCharacteristic());
            }
            answer(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            app.onReadRemoteRssi(g, value, status);
        }
    }
}
