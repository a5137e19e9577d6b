// Stand-in for the FlipBLE library (cn.bingerz.flipble), which no Maven repository serves: an
// advertisement's parsed fields, over Android's ScanRecord.
package cn.bingerz.flipble.scanner;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.List;
import java.util.Map;

/**
 * The fields of one advertisement.
 */
public class ScanRecord {

    private final android.bluetooth.le.ScanRecord record;

    public ScanRecord(android.bluetooth.le.ScanRecord record) {
        this.record = record;
    }

    public String getDeviceName() {
        return record == null ? null : record.getDeviceName();
    }

    /** Manufacturer data keyed by company id. */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return record == null ? null : record.getManufacturerSpecificData();
    }

    public Map<ParcelUuid, byte[]> getServiceData() {
        return record == null ? null : record.getServiceData();
    }

    public List<ParcelUuid> getServiceUuids() {
        return record == null ? null : record.getServiceUuids();
    }
}
