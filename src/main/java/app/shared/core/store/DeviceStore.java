package app.shared.core.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.wellelio.nutapp.provider.Data;
import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.entity.FirmwareInfo;

import app.shared.core.model.DeviceInfo;
import f.j.a.GuideParser;

import java.util.List;

/**
 * The device catalogue in the provider's product table, one row per product id: its ring time and
 * newest firmware in their columns, the whole entry as JSON in the customization column.
 */
public class DeviceStore {
    private static DeviceStore instance;

    public static synchronized DeviceStore getInstance() {
        if (instance == null) {
            instance = new DeviceStore();
        }
        return instance;
    }

    public boolean hasTrackers() {
        try (Cursor cursor = resolver().query(Data.Product.CONTENT_URI, new String[]{Data.Product.PRODUCT_ID}, null, null, null)) {
            return cursor.getCount() > 0;
        }
    }

    /** Stores the products, each replacing the stored one with its product id. */
    public void saveTrackers(List<DeviceInfo> products) {
        for (DeviceInfo product : products) {
            ContentValues values = new ContentValues();
            values.put(Data.Product.PRODUCT_ID, product.productId);
            values.put(Data.Product.CALL_DEVICE_TIME, product.callDeviceTime);
            values.put(Data.Product.LAST_FIRMWARE, product.firmware == null ? null : GuideParser.getGson().toJson(product.firmware));
            values.put(Data.Product.CUSTOMIZATION, GuideParser.getGson().toJson(product));
            resolver().insert(Data.Product.CONTENT_URI, values);
        }
    }

    /** The product with this id, or null when the catalogue has none. */
    public DeviceInfo getDeviceInfo(int productId) {
        try (Cursor cursor = resolver().query(Data.Product.CONTENT_URI,
                new String[]{Data.Product.CALL_DEVICE_TIME, Data.Product.LAST_FIRMWARE, Data.Product.CUSTOMIZATION},
                Data.Product.PRODUCT_ID + " = ?", new String[]{String.valueOf(productId)}, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            DeviceInfo info = cursor.isNull(2) ? new DeviceInfo() : GuideParser.fromJson(cursor.getString(2), DeviceInfo.class);
            info.productId = productId;
            info.callDeviceTime = cursor.getInt(0);
            info.firmware = GuideParser.fromJson(cursor.getString(1), FirmwareInfo.class);
            return info;
        }
    }

    /** Seconds a tag of this product rings when called; 0 for a product the catalogue lacks. */
    public int getCallDuration(int productId) {
        DeviceInfo info = getDeviceInfo(productId);
        return info == null ? 0 : info.callDeviceTime;
    }

    /** Records the product's newest firmware, with where it was downloaded to. */
    public void saveFirmware(int productId, FirmwareInfo firmware) {
        ContentValues values = new ContentValues();
        values.put(Data.Product.LAST_FIRMWARE, GuideParser.getGson().toJson(firmware));
        String[] id = {String.valueOf(productId)};
        if (resolver().update(Data.Product.CONTENT_URI, values, Data.Product.PRODUCT_ID + " = ?", id) == 0) {
            values.put(Data.Product.PRODUCT_ID, productId);
            resolver().insert(Data.Product.CONTENT_URI, values);
        }
    }

    /** The product's display name, or null. */
    public String getAlias(int productId) {
        DeviceInfo info = getDeviceInfo(productId);
        return info == null ? null : info.alias;
    }

    /** The product's model name, or null. */
    public String getName(int productId) {
        DeviceInfo info = getDeviceInfo(productId);
        return info == null || info.model == null ? null : info.model.name;
    }

    private static ContentResolver resolver() {
        return NutTrackerApplication.getInstance().getContentResolver();
    }
}
