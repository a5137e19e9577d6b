package shared.core.app.ui.map;

/**
 * Hears that the map is ready to take markers, circles and camera moves.
 */
public interface MapReadyListener {
    void onMapLoaded();
}
