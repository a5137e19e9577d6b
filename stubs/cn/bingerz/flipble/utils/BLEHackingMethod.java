// Stand-in for the FlipBLE library (cn.bingerz.flipble), which no Maven repository serves: its
// "release the scan clients" repair, over public API only.
package cn.bingerz.flipble.utils;

import cn.bingerz.flipble.central.CentralManager;

/**
 * Repair for a scanner that no longer gets results: the library reached into the system's hidden
 * scanner registry; over public API this releases the one scan client the app holds.
 */
public class BLEHackingMethod {

    public static void releaseAllScanClient() {
        CentralManager.getInstance().stopScan();
    }
}
