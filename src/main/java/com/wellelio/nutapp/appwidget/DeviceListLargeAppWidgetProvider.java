/*
 * Handles the home-screen broadcasts for the large device-list widget and logs each callback with
 * Timber after the framework's own handling. onUpdate and onDeleted save the ids they receive into
 * preferences through PrefUtils, as Arrays.toString text. onUpdate also starts NutTrackerService
 * with a device-widget-update action and the raw id array, so that service does the work for these
 * widgets.
 */
package com.wellelio.nutapp.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenranor.blehunter.service.NutTrackerService;
import com.wellelio.nutapp.util.PrefUtils;

import java.util.Arrays;

import timber.log.Timber;

/**
 * Provider for the large device-list widget. Only onUpdate does more than call super and Timber.d.
 */
public class DeviceListLargeAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // newOptions is dereferenced for the log text, so this relies on the framework passing a
        // non-null bundle.
        Timber.d("AppWidgetProvider onAppWidgetOptionsChanged id: %d option: %s", appWidgetId, newOptions.toString());
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Saves the deleted ids in the same text form onUpdate uses, for example "[12, 15]",
        // through the same PrefUtils call.
        PrefUtils.putAppWidgetIds(context, Arrays.toString(appWidgetIds));
        Timber.d("AppWidgetProvider onDeleted ids %s", Arrays.toString(appWidgetIds));
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Timber.d("AppWidgetProvider onDisabled");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Timber.d("AppWidgetProvider onEnabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base onReceive routes the standard widget actions to the other callbacks in this
        // class, so their log lines come before this one.
        super.onReceive(context, intent);
        Timber.d("AppWidgetProvider onReceive action: %s", intent.getAction());
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        Timber.d("AppWidgetProvider onRestored oldIds: %s newIds: %s", Arrays.toString(oldWidgetIds), Arrays.toString(newWidgetIds));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // An empty id array is stored as "[]".
        PrefUtils.putAppWidgetIds(context, Arrays.toString(appWidgetIds));
        Timber.d("AppWidgetProvider onUpdate ids %s", Arrays.toString(appWidgetIds));
        Intent service = new Intent(context, NutTrackerService.class);
        service.setAction("com.wellelio.action.appwidget.DEVICE_WIDGET_UPDATE");
        // The ids go to the service as an int array under "app_widget_ids", and the service has to
        // read them with that key and action.
        service.putExtra("app_widget_ids", appWidgetIds);
        context.startService(service);
    }
}
