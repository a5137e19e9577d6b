// Stand-in for the FlipBLE library (cn.bingerz.flipble), which no Maven repository serves: the scan
// callback its CentralManager drives.
package cn.bingerz.flipble.scanner.callback;

import java.util.List;

import cn.bingerz.flipble.scanner.ScanDevice;

/**
 * Receives one scan round: started, each matching advertisement, then the devices seen (or a
 * failure code).
 */
public abstract class ScanCallback {

    public abstract void onScanStarted();

    public abstract void onScanning(ScanDevice device);

    public abstract void onScanFinished(List<ScanDevice> devices);

    public abstract void onScanFailed(int errorCode);
}
