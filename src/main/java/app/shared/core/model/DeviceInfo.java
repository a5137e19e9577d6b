package app.shared.core.model;

import com.google.gson.annotations.SerializedName;
import com.zenranor.blehunter.entity.FirmwareInfo;

/**
 * One product of the device catalogue (tags and GPS trackers), keyed by productId, as the server
 * sends it in the device list.
 */
public class DeviceInfo {
    @SerializedName("product_id")
    public int productId;
    /** The product's display name, when it has one. */
    @SerializedName("alias")
    public String alias;
    @SerializedName("model")
    public Model model;
    /** 1: a new tag of this product is named after the model, numbered until the name is free. */
    @SerializedName("name_mode")
    public int nameMode;
    @SerializedName("ad_value")
    public int adValue;
    /** How long the unbind confirmation stays locked. */
    @SerializedName("delete_config")
    public DeleteConfig deleteConfig;
    /** The newest firmware for the product. */
    @SerializedName("last_firmware")
    public FirmwareInfo firmware;
    /** Seconds a tag of this product rings when called. */
    @SerializedName("call_device_time")
    public int callDeviceTime;
    /** A GPS tracker's working modes. */
    @SerializedName("modes")
    public Modes modes;

    public static class Model {
        @SerializedName("name")
        public String name;
    }

    public static class DeleteConfig {
        @SerializedName("enabled")
        public int enabled;
        @SerializedName("seconds")
        public int seconds;
    }

    public static class Modes {
        @SerializedName("performance")
        public Mode performance;
        @SerializedName("normal")
        public Mode normal;
        @SerializedName("power")
        public Mode power;
    }

    /** interval: seconds between two locations in this mode. */
    public static class Mode {
        @SerializedName("interval")
        public int interval;
    }
}
