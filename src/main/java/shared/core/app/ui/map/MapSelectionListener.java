package shared.core.app.ui.map;

import com.zenranor.blehunter.entity.CustomLatLng;

/**
 * Hears the points the map hands on: a place it located or found (where the phone is after
 * locateCurrent, the place a search found), and a point on the map (tapped, or the centre the
 * camera came to rest on).
 */
public interface MapSelectionListener {
    void onLocationSelected(CustomLatLng latLng);

    default void onMapClicked(CustomLatLng latLng) {
    }
}
