/*
 * Immutable pair of a device name and a firmware version string, set once through the only
 * constructor.
 */
package com.zenranor.blehunter.rxApi.model;

public class CheckFirmwareVersionRequestBody {

    public final String deviceName;
    public final String firmwareVersion;

    public CheckFirmwareVersionRequestBody(String deviceName, String firmwareVersion) {
        this.deviceName = deviceName;
        this.firmwareVersion = firmwareVersion;
    }
}
