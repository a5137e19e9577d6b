package com.bytedance.boost_multidex;

import android.content.Context;

/**
 * Stand-in for ByteDance's BoostMultiDex library, which is not served. It speeds up loading the
 * secondary dex files of a multidex APK on old Android versions; on this host all classes are on
 * one class path, so there is nothing to install.
 */
public class BoostMultiDex {

    public static void install(Context context) {
    }
}
