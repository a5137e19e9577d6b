package com.zenranor.blehunter.util;

import android.content.Context;

import java.io.File;

/**
 * Folders the app keeps files in, under its private files folder; each is made on first use.
 */
public final class StorageUtil {

    private StorageUtil() {
    }

    /** The folder of this name (such as "/rec") under the app's files folder. */
    public static File getDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    /** Where downloaded firmware files are kept. */
    public static String getFirmwareDir(Context context) {
        return getDir(context, "/firmware").getAbsolutePath();
    }
}
