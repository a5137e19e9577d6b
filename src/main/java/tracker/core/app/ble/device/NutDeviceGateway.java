/*
 * Keeps bounded connection logs in memory for support. begin opens a record for a connect attempt
 * and makes it the open record for that address; the record methods add values to that open record
 * and start one if none exists. Records and scan failures each keep at most 100 entries, and the
 * oldest is dropped first. collect replaces the link snapshot, and export writes links, then
 * records, then scan failures, one per line.
 */
package tracker.core.app.ble.device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import tracker.core.app.ble.DeviceControllerManager;

/**
 * Connection records for support: one record per connect attempt (start, progress, result,
 * disconnect, auth), scan failures, and a snapshot of the tags' links; export() gives them as text.
 */
public class NutDeviceGateway {

    private static final int MAX_RECORDS = 100;

    private final LinkedList<Map<String, String>> records = new LinkedList<>();
    /**
     * Latest record per address; entries are never removed, so a record dropped from records can
     * still be the open one and keep receiving values.
     */
    private final Map<String, Map<String, String>> open = new HashMap<>();
    private final LinkedList<String> scanFailures = new LinkedList<>();
    private final List<String> links = new ArrayList<>();

    /** Starts a new record for the address. */
    public void begin(String address) {
        // Insertion order is kept, so each exported record lists the address first, then keys in
        // the order they were first set.
        Map<String, String> record = new LinkedHashMap<>();
        record.put("address", address);
        open.put(address, record);
        records.add(record);
        // Adding the 101st record drops the oldest.
        if (records.size() > MAX_RECORDS) {
            records.removeFirst();
        }
    }

    public void recordConnectStart(String address, String value) {
        record(address, "start", value);
    }

    public void recordConnecting(String address, String value) {
        record(address, "progress", value);
    }

    public void recordConnectResult(String address, String value) {
        record(address, "result", value);
    }

    public void recordDisconnect(String address, String value) {
        record(address, "disconnect", value);
    }

    public void recordAuth(String address, String value) {
        record(address, "auth", value);
    }

    public void recordScanFailure(String value) {
        scanFailures.add(value);
        if (scanFailures.size() > MAX_RECORDS) {
            scanFailures.removeFirst();
        }
    }

    /** Takes a snapshot of every managed tag's link. */
    public void collect(DeviceControllerManager manager) {
        // The snapshot is replaced, not merged, so tags no longer managed disappear from it.
        links.clear();
        for (String address : manager.getAddresses()) {
            DeviceController controller = manager.getController(address);
            links.add(address + " connected=" + controller.isConnected() + " online=" + controller.isOnline()
                    + " rssi=" + controller.getRssi() + " level=" + controller.getLevel());
        }
    }

    public String export() {
        StringBuilder sb = new StringBuilder();
        for (String link : links) {
            sb.append("link ").append(link).append('\n');
        }
        for (Map<String, String> record : records) {
            // Each record is printed through Map.toString, in the form {address=..., start=...,
            // ...}.
            sb.append("record ").append(record).append('\n');
        }
        for (String failure : scanFailures) {
            sb.append("scanFailure ").append(failure).append('\n');
        }
        return sb.toString();
    }

    /** A value for a key already set is appended after ";". */
    private void record(String address, String key, String value) {
        // Example: recordConnecting twice, with "a" and then "b", leaves progress=a;b in the open
        // record.
        Map<String, String> record = open.get(address);
        if (record == null) {
            begin(address);
            record = open.get(address);
        }
        String old = record.get(key);
        record.put(key, old == null ? value : old + ";" + value);
    }
}
