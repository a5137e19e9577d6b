package f.j.a.l.c;

import android.content.Context;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.db.entity.LocationRecord;

import app.tracker.core.location.geocode.GeocodeResult;

/**
 * The addresses the geocoder found for a tag's places, as the location history screens stored
 * them with the tag's location records.
 */
public final class GeocodeCache {
    private GeocodeCache() {
    }

    /** The newest address stored for the device, with the time of its record, or null. */
    public static GeocodeResult get(Context context, String deviceId) {
        LocationRecord record = ((NutTrackerApplication) context.getApplicationContext())
                .getAppDatabase().getLocationDao().findLastNamed(deviceId);
        if (record == null) {
            return null;
        }
        GeocodeResult result = new GeocodeResult(record.locationAddress, record.latitude, record.longitude);
        result.time = record.createTime;
        return result;
    }
}
