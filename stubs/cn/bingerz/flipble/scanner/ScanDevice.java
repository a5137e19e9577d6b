// Stand-in for the FlipBLE library (cn.bingerz.flipble), which no Maven repository serves: one
// device seen in a scan, over Android's ScanResult.
package cn.bingerz.flipble.scanner;

import android.bluetooth.le.ScanResult;

/**
 * A scanned device: its address, signal and advertisement.
 */
public class ScanDevice {

    private final ScanResult result;
    private final ScanRecord scanRecord;

    public ScanDevice(ScanResult result) {
        this.result = result;
        this.scanRecord = new ScanRecord(result.getScanRecord());
    }

    public String getAddress() {
        return result.getDevice().getAddress();
    }

    public int getRssi() {
        return result.getRssi();
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }
}
