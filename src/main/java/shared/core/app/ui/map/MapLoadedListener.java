package shared.core.app.ui.map;

/**
 * Hears that the map has loaded. A screen that listens for both this and MapReadyListener with
 * one object is told once.
 */
public interface MapLoadedListener {
    void onMapLoaded();
}
