package com.zenranor.blehunter.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values the app keeps between runs, in the "locator" preferences: the device catalogue
 * version held, whether a firmware download runs, the friend and tracker requests not yet seen,
 * and how often a tag was called, for the rating prompt.
 */
public class LocatorCleaner {

    public static void saveLastVersion(Context context, int version) {
        prefs(context).edit().putInt("last_version", version).apply();
    }

    public static int getLastVersion(Context context) {
        return prefs(context).getInt("last_version", 0);
    }

    public static void setDownloading(Context context, boolean downloading) {
        prefs(context).edit().putBoolean("downloading", downloading).apply();
    }

    /** A friend or tracker request arrived. */
    public static void addNewRequest(Context context) {
        prefs(context).edit().putInt("new_requests", getNewRequestCount(context) + 1).apply();
    }

    public static int getNewRequestCount(Context context) {
        return prefs(context).getInt("new_requests", 0);
    }

    public static void clearNewRequestCount(Context context) {
        prefs(context).edit().remove("new_requests").apply();
    }

    /** Counts one more call of a tag and returns how many there have been. */
    public static int getRatingPromptCount(Context context) {
        int count = prefs(context).getInt("calls", 0) + 1;
        prefs(context).edit().putInt("calls", count).apply();
        return count;
    }

    /** True the first time only: the user is asked to rate the app once. */
    public static boolean shouldPromptRating(Context context) {
        if (prefs(context).getBoolean("rating_prompted", false)) {
            return false;
        }
        prefs(context).edit().putBoolean("rating_prompted", true).apply();
        return true;
    }

    /** Forgets what is kept under a locator that is gone. */
    public static void clean(Context context, String locatorId) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : prefs(context).getAll().keySet()) {
            if (key.startsWith(locatorId)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("locator", Context.MODE_PRIVATE);
    }
}
