package com.wellelio.nutapp.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.wellelio.nutapp.BuildConfig;

public class Data {

    private Data() {
    }

    public static final String CONTENT_AUTHORITY = String.format("%s.provider", BuildConfig.APPLICATION_ID);

    /**
     * The base of all URIs to contact the data provider.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Holds the product table's URI, MIME type and column names. CONTENT_URI ends in "/product",
     * and CONTENT_TYPE is "vnd.android.cursor.dir/vnd.com.zenranor.blehunter.provider.product".
     */
    public static final class Product implements BaseColumns {

        /**
         * The URI to access the data of this table.
         */
        public static final Uri CONTENT_URI = Data.BASE_CONTENT_URI
                .buildUpon()
                .appendPath(Product.TABLE_NAME)
                .build();

        /**
         * The whole table.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + Data.CONTENT_AUTHORITY + "." + Product.TABLE_NAME;

        /**
         * Declared after its uses above, which reach it by qualified name. As a compile-time
         * constant it is already set when CONTENT_URI and CONTENT_TYPE are built.
         */
        public static final String TABLE_NAME = "product";

        /**
         * These values are the column names in the table, so changing one stops it matching
         * existing data.
         */
        public static final String PRODUCT_ID = "product_id";
        public static final String MODE = "mode";
        public static final String ALERT = "alert";
        public static final String WORK_MODE = "work_mode";
        public static final String LOW_BATTERY_LEVEL = "low_battery_level";
        public static final String DISCONNECT_ALERT = "disconnect_alert";
        public static final String LOW_BATTERY_ALERT = "low_battery_alert";
        public static final String APP_ALERT_DELAY = "app_alert_delay";
        public static final String SHOP_TYPE = "shop_type";
        public static final String FIRMWARE_UPDATED = "firmware_updated";
        public static final String LAST_FIRMWARE = "last_firmware";
        public static final String BUILTIN = "builtin";
        public static final String CALL_DEVICE_TIME = "call_device_time";
        public static final String VALID_RECONNECTION_RSSI = "valid_reconnection_rssi";
        public static final String BIND_PATH = "bind_path";
        public static final String CUSTOMIZATION = "customization";
        public static final String UNBIND_COUNTDOWN = "unbind_countdown";
        public static final String RADIO_PARAMS = "radio_params";

        private Product() {
        }

    }

    /**
     * Same layout as Product. CONTENT_URI ends in "/user".
     */
    public static final class User implements BaseColumns {

        /**
         * The URI to access the data of this table.
         */
        public static final Uri CONTENT_URI = Data.BASE_CONTENT_URI
                .buildUpon()
                .appendPath(User.TABLE_NAME)
                .build();

        /**
         * The whole table.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + Data.CONTENT_AUTHORITY + "." + User.TABLE_NAME;

        public static final String TABLE_NAME = "user";

        public static final String UUID = "uuid";
        public static final String USER_INFO = "user_info";

        private User() {
        }

    }

    /**
     * The locators each user keeps: a friend or a GPS tracker, stored as its JSON under its uuid.
     * CONTENT_URI ends in "/locator".
     */
    public static final class Locators implements BaseColumns {
        public static final String TABLE_NAME = "locator";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

        /** The signed-in user the row belongs to. */
        public static final String USER_ID = "user_id";
        public static final String UUID = "uuid";
        public static final String DATA = "data";

        private Locators() {
        }
    }

    /**
     * The safe regions each user keeps. CONTENT_URI ends in "/safe_region".
     */
    public static final class SafeRegionTable implements BaseColumns {
        public static final String TABLE_NAME = "safe_region";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

        public static final String USER_ID = "user_id";
        public static final String UUID = "uuid";
        public static final String NAME = "name";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String RADIUS = "radius";
        public static final String ADDRESS = "address";

        private SafeRegionTable() {
        }
    }

    /**
     * The bound tags: the nuts table of the app's Room database, seen through this provider.
     * CONTENT_URI ends in "/nuts".
     */
    public static final class Nut {
        public static final String TABLE_NAME = "nuts";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

        public static final String DEVICE_ID = "device_id";
        public static final String UUID = "uuid";
        public static final String NAME = "name";
        public static final String AVATAR = "avatar";
        public static final String SYNC_STATE = "sync_state";

        private Nut() {
        }
    }

}
