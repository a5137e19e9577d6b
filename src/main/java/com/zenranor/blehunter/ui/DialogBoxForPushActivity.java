/*
 * Builds an alert dialog from the push type and message in the starting intent, and finishes the
 * activity however the dialog is dismissed. getMessage maps each known type to a string resource
 * filled from the message's user, region and locator names or its payload, putting an empty name
 * in place of a missing object so a partial message still shows. Unknown types give an empty
 * message.
 */
package com.zenranor.blehunter.ui;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.PushMessage;

/**
 * A push message that came while the app was behind, shown as a dialog over whatever is on the
 * screen (HandleMsgIntentService starts it with the extras "type" and "push_msg"). Type 7, the
 * server's sign-out, ends the session here when acknowledged.
 */
public class DialogBoxForPushActivity extends BaseActivity {
    /**
     * Held so the dialog stays reachable after show; dismissing it by any route also finishes the
     * activity.
     */
    public AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 when missing, which falls to the default branch of getMessage and shows an empty body.
        int type = getIntent().getIntExtra("type", 0);
        PushMessage msg = getIntent().getParcelableExtra("push_msg");
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(getMessage(type, msg == null ? new PushMessage() : msg))
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    // Only pressing OK on a type 7 dialog ends the session; dismissing it any
                    // other way just finishes the activity and the session stays.
                    if (type == 7) {
                        finishSession(false);
                    }
                })
                .setOnDismissListener(d -> finish())
                .show();
    }

    /** The message of the type's dialog, from the push message's names. */
    public String getMessage(int type, PushMessage msg) {
        // With these two defaults the cases below can read payload fields and the locator name
        // without null checks of their own.
        PushMessage.Payload payload = msg.payload == null ? new PushMessage.Payload() : msg.payload;
        String locator = msg.locator == null ? "" : msg.locator.getDisplayName();
        switch (type) {
            case 2:
                return getString(R.string.dmsg_push_accept_share, msg.userName);
            case 3:
                return getString(R.string.dmsg_push_cancel_share, msg.userName);
            case 4:
                return getString(R.string.dmsg_push_share_deleted, msg.userName);
            case 7:
                return getString(R.string.dmsg_push_logout);
            case 9:
                return getString(R.string.dmsg_push_email_active);
            case 10:
                // Types 10, 13, 18 and 19 take names from the payload; the other cases use the
                // message's own fields.
                return getString(R.string.dmsg_add_friend_finish, payload.user == null ? "" : payload.user.name);
            case 11:
                return getString(R.string.safe_region_notification_enter, msg.userName, msg.regionName);
            case 12:
                return getString(R.string.safe_region_notification_leave, msg.userName, msg.regionName);
            case 13:
                return getString(R.string.gps_share_success, payload.user == null ? "" : payload.user.name,
                        payload.locator == null ? "" : payload.locator.name);
            case 14:
                return getString(R.string.dmsg_push_delete_share_gps, locator, msg.userName);
            case 15:
                // The battery number is turned into text with + "", so 15 appears as "15"; with no
                // locator or device the slot is empty.
                return getString(R.string.dmsg_push_gps_low_power, locator,
                        msg.locator == null || msg.locator.device == null ? "" : msg.locator.device.battery + "");
            case 16:
                return getString(R.string.dmsg_push_sos, locator);
            case 17:
                return getString(R.string.dmsg_push_shutdown_finish, locator);
            case 18:
                return getString(R.string.add_friend_notify_msg, payload.friend == null ? "" : payload.friend.name);
            case 19:
                // Unlike the other cases, this text is built by hand: the friend's name in quotes,
                // followed by the request string.
                return "\"" + (payload.friend == null ? "" : payload.friend.name) + "\"" + getString(R.string.gps_list_state_request_share);
            case 20:
                return getString(R.string.dmsg_gps_sleeped);
            default:
                // Types 0, 1, 5, 6, 8 and any other unlisted value land here and give an empty
                // dialog body.
                return "";
        }
    }
}
