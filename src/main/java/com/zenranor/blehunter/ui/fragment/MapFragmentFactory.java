package com.zenranor.blehunter.ui.fragment;

import android.content.Context;

/**
 * Makes the map for a screen. There is one map (the map SDK stand-in's), whatever source the
 * user chose in the settings.
 */
public final class MapFragmentFactory {
    private MapFragmentFactory() {
    }

    public static MapFragment create(Context context) {
        return new MapFragment();
    }
}
