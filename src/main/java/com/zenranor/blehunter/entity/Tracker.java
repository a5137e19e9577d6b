package com.zenranor.blehunter.entity;

import com.google.gson.annotations.SerializedName;
import com.zenranor.blehunter.db.entity.LocationRecord;

/**
 * A GPS tracker as the server describes it under a locator's "device". status is 0 after an SOS,
 * 1 running and 2 shut down; owner is 1 when the signed-in user owns the tracker.
 */
public class Tracker {
    /** The tracker's IMEI, its serial number. */
    @SerializedName("sn")
    public String imei;
    @SerializedName("name")
    public String name;
    @SerializedName("avatar")
    public String avatar;
    @SerializedName("product_id")
    public int productId;
    @SerializedName("status")
    public int status;
    @SerializedName("sleep")
    public int sleep;
    @SerializedName("battery")
    public int battery;
    @SerializedName("low_power")
    public int lowPower;
    @SerializedName("owner")
    public int owner;
    /** What the tracker's QR code holds; scanning it binds the tracker. */
    @SerializedName("qr_code")
    public String qrCode;
    @SerializedName("sim_info")
    public SimInfo simInfo;
    @SerializedName("firmware")
    public FirmwareInfo firmware;
    @SerializedName("location")
    public LocationRecord location;
    @SerializedName("sleep_time")
    public SilenceTime2 silenceTime;
    /** The working mode the tracker locates in. */
    @SerializedName("mode")
    public int mode;

    public boolean isOwner() {
        return owner == 1;
    }

    public void setSleep(int sleep) {
        this.sleep = sleep;
    }
}
