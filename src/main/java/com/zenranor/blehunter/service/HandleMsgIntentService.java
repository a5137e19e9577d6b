/*
 * Turns a push message, delivered as a JSON string in the "message" extra, into stored-data
 * updates and user-facing output. onHandleIntent parses the JSON and reads its "event" field.
 * handlePushEvent maps the event name to an index, updates nut devices through SettingsDao or
 * locators through LocatorDao, and then either shows a system notification or opens
 * DialogBoxForPushActivity. In its shared tail, a foreground app gets only a notification with the
 * built text, and a background app gets the dialog for any positive dialog type. Some events also
 * start DataSyncIntentService, or fetch the share list from the server and save it on the nut
 * device.
 */
package com.zenranor.blehunter.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.LocatorParser;
import app.shared.core.util.AppUtils;
import com.zenranor.blehunter.util.LocatorCleaner;
import app.shared.core.util.ToastUtils;
import com.zenranor.blehunter.dfu.DfuActivity;
import com.zenranor.blehunter.entity.GeoPoint;
import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.entity.PushMessage;
import com.zenranor.blehunter.db.entity.ShareUserInfo;
import com.zenranor.blehunter.provider.LocatorDao;
import com.zenranor.blehunter.provider.SettingsDao;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.ui.DialogBoxForPushActivity;
import com.zenranor.blehunter.ui.JumpWebViewActivity;
import com.zenranor.blehunter.ui.MainActivity;

import logging.core.AppLogger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HandleMsgIntentService extends IntentService {
    /**
     * Created in onCreate, which IntentService runs before any onHandleIntent call; every
     * notification path goes through this helper.
     */
    private NotificationHelper notificationHelper;

    public HandleMsgIntentService() {
        // IntentService uses this name for its worker thread.
        super("HandleMsgIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationHelper = new NotificationHelper(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no message, so it is ignored.
        if (intent == null) {
            return;
        }

        String data = intent.getStringExtra("message");
        if (TextUtils.isEmpty(data)) {
            AppLogger.info("Push message is null.");
            return;
        }

        // If parsing fails, event stays "" and msg stays null, so handlePushEvent returns at once;
        // the debug toast then shows an empty event.
        String event = "";
        JSONObject msg = null;
        try {
            msg = new JSONObject(data);
            event = msg.optString("event");
        } catch (JSONException je) {
            je.printStackTrace();
        }

        ToastUtils.debug(this, "push event:" + event);
        handlePushEvent(event, msg);
    }

    /**
     * Shows the push message dialog, unless a firmware update screen is on top.
     *
     * @param type dialog box type
     * @param pushMsg push message shown in the dialog
     */
    public void showPushDialog(int type, PushMessage pushMsg) {
        // The top activity is compared by simple class name, so this matches only if
        // getCurrentPage reports names in that form.
        String topActivity = NutTrackerApplication.getInstance().getCurrentPage();
        if (DfuActivity.class.getSimpleName().equals(topActivity)) {
            return;
        }
        Intent intent = new Intent(this, DialogBoxForPushActivity.class);
        // NEW_TASK is required because this is started from a Service context, not an Activity;
        // CLEAR_TOP clears any activities above an existing DialogBoxForPushActivity in its task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", type);
        intent.putExtra("push_msg", pushMsg);
        startActivity(intent);
    }

    /**
     * Works in two stages: the event string becomes an index from 0 to 17, and that index picks
     * the action. Each case either handles its own UI and sets dialogType to -1, or leaves text
     * and a dialog type for the shared tail at the end. An unknown event keeps index -1, reaches
     * default and shows nothing.
     */
    private void handlePushEvent(String event, JSONObject msg) {
        if (TextUtils.isEmpty(event) || msg == null) {
            return;
        }

        // Default dialog type; events that handle their own UI reset it to -1.
        int dialogType = 10;
        String text = "";
        // The whole message is parsed again as a PushMessage, which may be null. A null result or
        // a missing id is only logged; each case that needs the object checks it itself.
        PushMessage pushMessage = LocatorParser.parsePush(msg.toString());
        if (pushMessage == null || TextUtils.isEmpty(pushMessage.id)) {
            AppLogger.info("parsePushMsg Exception, msg=" + msg);
        }
        // Example: "locator_sos" maps to 14, which marks the stored locator and sets dialogType 16
        // for the tail.
        int event2 = -1;
        switch (event) {
            case "notification":
                event2 = 0;
                break;
            case "position_response":
                event2 = 1;
                break;
            case "accept_share":
                event2 = 2;
                break;
            case "cancel_share":
                event2 = 3;
                break;
            case "friend_apply":
                event2 = 4;
                break;
            case "friend_request":
                event2 = 5;
                break;
            case "locator_req":
                event2 = 6;
                break;
            case "locator_res":
                event2 = 7;
                break;
            case "logout":
                event2 = 8;
                break;
            case "email_active":
                event2 = 9;
                break;
            case "safe_region_enter":
                event2 = 10;
                break;
            case "safe_region_leave":
                event2 = 11;
                break;
            case "locator_share_delete":
                event2 = 12;
                break;
            case "locator_shutdown":
                event2 = 13;
                break;
            case "locator_sos":
                event2 = 14;
                break;
            case "locator_sleep":
                event2 = 15;
                break;
            case "locator_firmware_update":
                event2 = 16;
                break;
            case "locator_battery_lower":
                event2 = 17;
        }
        switch (event2) {
            case 0:
                String title = msg.optString("title");
                String body = msg.optString("text");
                String url = msg.optString("url");
                Intent intent = null;
                // With no url, the notification opens MainActivity; with a url, it opens
                // JumpWebViewActivity, which gets NEW_TASK and the url under "URL".
                if (TextUtils.isEmpty(url)) {
                    intent = new Intent(this, MainActivity.class);
                } else {
                    intent = new Intent(this, JumpWebViewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("URL", url);
                }
                // The id is the current time in milliseconds, cast down to its low 32 bits.
                // Notifications posted in different milliseconds therefore get different ids and
                // do not replace one another.
                notificationHelper.showNotification((int) AppUtils.currentTimeMillis(), title, body, -1, intent);
                dialogType = -1;
                break;
            case 1:
                GeoPoint location = null;
                if (pushMessage != null && pushMessage.location != null && pushMessage.locator != null) {
                    location = new GeoPoint(pushMessage.location.latitude, pushMessage.location.longitude);
                }
                // The broadcast is sent under the same condition that built the GeoPoint, so
                // "latlng" is never null when it is sent.
                if (pushMessage != null && pushMessage.location != null && pushMessage.locator != null) {
                    Intent sender = new Intent();
                    sender.setAction("com.wellelio.action.request.friend.location");
                    sender.putExtra("locator_uuid", pushMessage.locator.uuid);
                    sender.putExtra("latlng", location);
                    sendBroadcast(sender);
                }
                dialogType = -1;
                break;
            case 2:
                if (pushMessage == null) {
                    return;
                }
                // Acts only if the nut is stored locally. It shows dialog 2, adds the sharing user
                // as a share record, sets shareState to 1 and saves the nut.
                Nut nutDevice = SettingsDao.getInstance().findNut(pushMessage.nutUuid);
                if (nutDevice != null) {
                    showPushDialog(2, pushMessage);
                    ShareUserInfo record = new ShareUserInfo();
                    record.name = pushMessage.userName;
                    record.userUuid = pushMessage.userId;
                    nutDevice.addShareRecord(record);
                    nutDevice.shareState = 1;
                    SettingsDao.getInstance().update(nutDevice);
                    // The record is added locally first. The asynchronous server fetch then
                    // replaces the whole shared-user list if it succeeds.
                    refreshSharedUsers(pushMessage.nutUuid);
                }
                dialogType = -1;
                break;
            case 3:
                if (pushMessage == null) {
                    return;
                }
                Nut nutDevice2 = SettingsDao.getInstance().findNut(pushMessage.nutUuid);
                if (nutDevice2 != null) {
                    // For a device I own, only the share list is refreshed (dialog 3).
                    // Otherwise the local device entry is deleted (dialog 4).
                    if (nutDevice2.isOwner) {
                        showPushDialog(3, pushMessage);
                        refreshSharedUsers(pushMessage.nutUuid);
                    } else {
                        showPushDialog(4, pushMessage);
                        SettingsDao.getInstance().remove(nutDevice2.uuid);
                    }
                }
                dialogType = -1;
                break;
            case 4:
                if (pushMessage == null || pushMessage.payload == null || pushMessage.payload.friend == null) {
                    return;
                }
                LocatorCleaner.addNewRequest(this);
                // Foreground: a notification opens MainActivity on index 1 with dialogType 18 and
                // the message, so the dialog appears when it is tapped. Background: dialog 18
                // opens directly.
                if (NutTrackerApplication.isAppForeground()) {
                    String text2 = getString(R.string.add_friend_notify_msg, pushMessage.payload.friend.name);
                    Intent intent2 = new Intent(this, MainActivity.class);
                    intent2.setAction("com.wellelio.action.resume.main");
                    intent2.putExtra("index", 1);
                    intent2.putExtra("dialogType", 18);
                    intent2.putExtra("pushMsg", pushMessage);
                    notificationHelper.showNotification((int) AppUtils.currentTimeMillis(), null, text2, -1, intent2);
                } else {
                    showPushDialog(18, pushMessage);
                }
                dialogType = -1;
                break;
            case 5:
                if (pushMessage == null || pushMessage.payload == null || pushMessage.payload.user == null) {
                    return;
                }
                // dialogType keeps its default 10, so the tail shows dialog 10 in the background
                // or the text as a notification in the foreground.
                startDataSync();
                text = getString(R.string.dmsg_add_friend_finish, pushMessage.payload.user.name);
                break;
            case 6:
                if (pushMessage == null || pushMessage.payload == null || pushMessage.payload.friend == null) {
                    return;
                }
                LocatorCleaner.addNewRequest(this);
                if (NutTrackerApplication.isAppForeground()) {
                    // The friend's name is wrapped in double quotes and placed before the resource
                    // text.
                    String text3 = "\"" + pushMessage.payload.friend.name + "\"" + getString(R.string.gps_list_state_request_share);
                    Intent intent3 = new Intent(this, MainActivity.class);
                    intent3.setAction("com.wellelio.action.resume.main");
                    intent3.putExtra("index", 1);
                    intent3.putExtra("dialogType", 19);
                    intent3.putExtra("pushMsg", pushMessage);
                    notificationHelper.showNotification((int) AppUtils.currentTimeMillis(), null, text3, -1, intent3);
                } else {
                    showPushDialog(19, pushMessage);
                }
                dialogType = -1;
                break;
            case 7:
                if (pushMessage == null || pushMessage.payload == null || pushMessage.payload.user == null || pushMessage.payload.locator == null) {
                    return;
                }
                startDataSync();
                text = getString(R.string.gps_share_success, pushMessage.payload.user.name, pushMessage.payload.locator.name);
                dialogType = 13;
                break;
            case 8:
                // Both this case and the next use a fresh PushMessage rather than the parsed one,
                // so they show even when parsing failed.
                showPushDialog(7, new PushMessage());
                dialogType = -1;
                break;
            case 9:
                showPushDialog(9, new PushMessage());
                dialogType = -1;
                break;
            case 10:
                if (pushMessage == null) {
                    return;
                }
                // Safe-region events change nothing stored; they only set the text and a dialog
                // type, 11 for enter and 12 for leave.
                dialogType = 11;
                text = getString(R.string.safe_region_notification_enter, pushMessage.userName, pushMessage.regionName);
                break;
            case 11:
                if (pushMessage == null) {
                    return;
                }
                dialogType = 12;
                text = getString(R.string.safe_region_notification_leave, pushMessage.userName, pushMessage.regionName);
                break;
            case 12:
                if (pushMessage == null) {
                    return;
                }
                // The locator is found by the uuid in the message. The text uses the stored
                // display name, and pushMessage.locator is swapped for the stored copy before that
                // copy is deleted, so the dialog gets the local data.
                Locator locator = LocatorDao.getInstance().findById(pushMessage.locator.uuid);
                if (locator != null) {
                    dialogType = 14;
                    text = getString(R.string.dmsg_push_delete_share_gps, locator.getDisplayName(), pushMessage.userName);
                    pushMessage.locator = locator;
                    LocatorDao.getInstance().delete(locator.uuid);
                } else {
                    dialogType = -1;
                }
                break;
            case 13:
                if (pushMessage == null) {
                    return;
                }
                Locator locator2 = LocatorDao.getInstance().findById(pushMessage.locator.uuid);
                if (locator2 != null) {
                    dialogType = 17;
                    text = getString(R.string.dmsg_push_shutdown_finish, locator2.getDisplayName());
                    pushMessage.locator = locator2;
                    // The shutdown event sets the stored status to 2, while the SOS case below
                    // sets it to 0; each change is saved before the tail runs.
                    locator2.device.status = 2;
                    LocatorDao.getInstance().save(locator2);
                } else {
                    dialogType = -1;
                }
                break;
            case 14:
                if (pushMessage == null) {
                    return;
                }
                Locator locator3 = LocatorDao.getInstance().findById(pushMessage.locator.uuid);
                if (locator3 != null) {
                    dialogType = 16;
                    text = getString(R.string.dmsg_push_sos, locator3.getDisplayName());
                    pushMessage.locator = locator3;
                    locator3.device.status = 0;
                    LocatorDao.getInstance().save(locator3);
                } else {
                    dialogType = -1;
                }
                break;
            case 15:
                if (pushMessage == null) {
                    return;
                }
                Locator locator4 = LocatorDao.getInstance().findById(pushMessage.locator.uuid);
                if (locator4 != null) {
                    dialogType = 20;
                    text = getString(R.string.dmsg_gps_sleeped);
                    // Unlike the cases around it, this one leaves pushMessage.locator as parsed
                    // and only saves the sleep flag.
                    locator4.device.setSleep(1);
                    LocatorDao.getInstance().save(locator4);
                } else {
                    dialogType = -1;
                }
                break;
            case 16:
                if (pushMessage == null) {
                    return;
                }
                Locator locator5 = LocatorDao.getInstance().findById(pushMessage.locator.uuid);
                if (locator5 != null) {
                    String firmwareText = getString(R.string.dmsg_gps_firmware_update);
                    // Shows a plain notification only when the locator is known locally; no dialog
                    // opens in either case.
                    notificationHelper.showNotification(firmwareText);
                }
                dialogType = -1;
                break;
            case 17:
                // The message must carry a device, because lowPower is copied from it. The
                // percentage shown is the stored battery value: for battery 15, the text gets
                // "15".
                if (pushMessage == null || pushMessage.locator == null || pushMessage.locator.device == null) {
                    return;
                }
                Locator locator6 = LocatorDao.getInstance().findById(pushMessage.locator.uuid);
                if (locator6 != null && locator6.device != null) {
                    locator6.device.lowPower = pushMessage.locator.device.lowPower;
                    LocatorDao.getInstance().save(locator6);
                    int battery = locator6.device.battery;
                    text = getString(R.string.dmsg_push_gps_low_power, locator6.getDisplayName(), battery + "");
                    pushMessage.locator = locator6;
                    dialogType = 15;
                } else {
                    dialogType = -1;
                }
                break;
            default:
                dialogType = -1;
                break;
        }
        // The tail chooses between notification and dialog. Example: "safe_region_enter" opens
        // dialog 11 in the background, but in the foreground shows only the enter text as a
        // notification.
        if (NutTrackerApplication.isAppForeground()) {
            if (!TextUtils.isEmpty(text)) {
                notificationHelper.showNotification(text);
                return;
            }
            return;
        }
        if (dialogType > 0) {
            showPushDialog(dialogType, pushMessage);
        }
    }

    private void startDataSync() {
        Intent intent = new Intent(this, DataSyncIntentService.class);
        // DataSyncIntentService receives the task id 17 under "task_id".
        intent.putExtra("task_id", 17);
        startService(intent);
    }

    /**
     * Fetches the share records for one article uuid. On success it parses the "shareRecords"
     * field and replaces the nut's shared users. A failure, an unparsable body or an empty field
     * leaves the stored data unchanged.
     */
    private void refreshSharedUsers(final String articleUuid) {
        ApiClient.shareService()
                .getSharedUsers(ApiClient.params("articleUUID", articleUuid))
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(String result) {
                        JSONObject data = ApiClient.parseJson(result);
                        if (data == null) {
                            return;
                        }
                        String shareRecordsString = data.optString("shareRecords");
                        if (TextUtils.isEmpty(shareRecordsString)) {
                            return;
                        }
                        List<ShareUserInfo> shareRecords = LocatorParser.parseShareRecords(shareRecordsString);
                        // The nut is read again when the response arrives, so the update applies
                        // to the copy stored at that moment. A nut removed in the meantime is
                        // skipped.
                        Nut nutDevice = SettingsDao.getInstance().findNut(articleUuid);
                        if (nutDevice != null) {
                            nutDevice.setSharedUsers(shareRecords);
                            SettingsDao.getInstance().update(nutDevice);
                        }
                    }

                    @Override
                    public void onFailure(ApiError error) {
                    }
                });
    }
}
