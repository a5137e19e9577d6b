package shared.core.app.ui.map;

import com.zenranor.blehunter.entity.CustomLatLng;

/**
 * Hears the first fix of the phone's place on the map, and the address of a point the map went
 * to (animateTo, or the place a search found); the address is empty when it can't be had.
 */
public interface MapLocationListener {
    void onLocationPicked(CustomLatLng latLng);

    void onAddressResolved(CustomLatLng latLng, String address);
}
