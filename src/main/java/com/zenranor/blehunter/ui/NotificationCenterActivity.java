/*
 * Lists the notifications this app has posted and are still showing, read once from
 * NotificationManager in onCreate, so later posts or removals do not appear until the screen is
 * reopened. Rows are sorted newest first, an empty-state view shows when there are none, and each
 * row shows the title and text extras. Tapping a row cancels that notification, fires its content
 * intent if it has one, and closes the screen.
 */
package com.zenranor.blehunter.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.shared.core.ui.adapter.recycler.SimpleRecyclerAdapter;
import app.tracker.core.ui.widget.recycler.BaseRecyclerAdapter;

/**
 * The app's notifications that are still showing (push messages, alerts), newest first; tapping
 * one opens what it opens and clears it.
 */
public class NotificationCenterActivity extends BaseActivity {
    /**
     * Filled once in onCreate; the click listener indexes into this same list, so its order is the
     * order the adapter shows.
     */
    public final List<StatusBarNotification> notifications = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_center);
        setToolbarTitle(R.string.notification_center_title);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // getActiveNotifications returns only this app's own notifications, not those of other
        // apps.
        notifications.addAll(Arrays.asList(manager.getActiveNotifications()));
        // Descending post time: a notification posted at 1000 ms sorts before one posted at 500
        // ms.
        notifications.sort((a, b) -> Long.compare(b.getPostTime(), a.getPostTime()));
        // Decided once here; the list never changes afterwards, so the empty view is not updated
        // again.
        findViewById(R.id.tv_notification_empty).setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
        SimpleRecyclerAdapter<StatusBarNotification> adapter = new SimpleRecyclerAdapter<StatusBarNotification>(
                this, R.layout.item_notification, notifications) {
            @Override
            public void convert(RecyclerViewHolder holder, StatusBarNotification item, int position) {
                // Title and text are read from the notification's extras; either may be absent.
                Bundle extras = item.getNotification().extras;
                holder.setText(R.id.title, extras.getCharSequence(Notification.EXTRA_TITLE));
                holder.setText(R.id.desc, extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        };
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                StatusBarNotification item = notifications.get(position);
                // Cancelled with the tag and id it was posted under, before the intent is sent, so
                // it is cleared even if sending fails.
                manager.cancel(item.getTag(), item.getId());
                try {
                    if (item.getNotification().contentIntent != null) {
                        item.getNotification().contentIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // The app it opened is gone; clearing the notice is all that is left.
                }
                // The screen closes after any tap, whether or not an intent was sent.
                finish();
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Long presses are not consumed.
                return false;
            }
        });
        RecyclerView list = findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }
}
