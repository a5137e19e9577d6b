/*
 * Shows a full-screen dialog fragment laid out in code: a title TextView above a container that
 * fills the remaining height and holds a child map fragment. The place comes from the arguments
 * given to newInstance. Once the map reports it is ready, a marker with the title is added and the
 * camera moves to the place.
 */
package com.zenranor.blehunter.ui.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenranor.blehunter.entity.CustomLatLng;
import com.zenranor.blehunter.ui.fragment.MapFragment;
import com.zenranor.blehunter.ui.fragment.MapFragmentFactory;

/**
 * A full-screen map to look around one place: the place's marker under its title. Arguments
 * "title", "latitude" and "longitude".
 */
public class MapPage extends BaseDialog {

    public static MapPage newInstance(Bundle args) {
        MapPage page = new MapPage();
        page.setArguments(args);
        return page;
    }

    public void showIn(FragmentManager manager) {
        show(manager, getClass().getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the dialog is created, which happens after onCreate. The no-title,
        // no-action-bar theme lets the page cover the screen.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws when newInstance got null; a missing latitude or longitude reads
        // as 0.0.
        Bundle args = requireArguments();
        LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(inflater.getContext());
        title.setText(args.getString("title"));
        title.setTextSize(18);
        // 16 dp in pixels: at a density of 2 this is 32 px on each side.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding);
        page.addView(title);
        FrameLayout mapContainer = new FrameLayout(inflater.getContext());
        // A new id each time the view is built; the map fragment is attached to the container by
        // this id.
        mapContainer.setId(View.generateViewId());
        // Height 0 with weight 1 gives the container all the height the title leaves.
        page.addView(mapContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // After a rebuild the system brings back the old map fragment under the tag "map", but its
        // container id belongs to the old view. It is removed at once with commitNow, so only the
        // new map remains.
        Fragment restored = getChildFragmentManager().findFragmentByTag("map");
        if (restored != null) {
            getChildFragmentManager().beginTransaction().remove(restored).commitNow();
        }
        MapFragment map = MapFragmentFactory.create(inflater.getContext());
        CustomLatLng place = new CustomLatLng(args.getDouble("latitude"), args.getDouble("longitude"));
        // Marker and camera wait for the ready callback instead of being set here.
        map.setMapReadyListener(() -> {
            map.addMarker(args.getString("title"), place, 0);
            map.moveCamera(place, false);
        });
        // commit runs later, after the returned view with its container is in place.
        getChildFragmentManager().beginTransaction().add(mapContainer.getId(), map, "map").commit();
        return page;
    }
}
