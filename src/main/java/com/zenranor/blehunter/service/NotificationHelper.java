package com.zenranor.blehunter.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zenranor.blehunter.R;

import app.shared.core.util.AppUtils;

/**
 * Posts the app's notifications (push messages) on the "messages" channel; tapping one starts its
 * intent.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "messages";

    private final Context context;
    private final NotificationManager manager;

    public NotificationHelper(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** A notice under the app's name that opens the app. */
    public void showNotification(String text) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        showNotification((int) AppUtils.currentTimeMillis(), null, text, -1, intent);
    }

    /**
     * A notification under this id (a later one with the same id replaces it); no title shows the
     * app's name; icon -1 is the app's icon.
     */
    public void showNotification(int id, String title, String text, int icon, Intent intent) {
        PendingIntent content = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon == -1 ? R.drawable.status_icon_logo : icon)
                .setContentTitle(TextUtils.isEmpty(title) ? context.getString(R.string.app_name) : title)
                .setContentText(text)
                .setContentIntent(content)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }
}
