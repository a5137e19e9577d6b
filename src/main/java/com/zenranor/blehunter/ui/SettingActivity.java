/*
 * Builds the app settings screen: it loads saved alert flags from the UserManager singleton into
 * checkboxes, writes each toggle back to the stored User, and keeps the four alert options
 * consistent with each other. Taps on rows open sub-screens, a language dialog or a map source
 * dialog. A restricted mode hides most rows and blocks changes to the smart alert switch. A debug
 * flag or repeated title taps reveal extra log entries. Each visit that changes any flag reports
 * the final flag states once, when the screen stops.
 */
package com.zenranor.blehunter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.DialogFragment;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.mqtt.MQTTTestActivity;

import com.zenranor.blehunter.Analytics;
import core.shared.app.AppConstants;
import core.shared.app.model.AppLanguage;
import app.shared.core.account.UserManager;
import lib.common.app.ui.dialog.progress.DialogHelper;
import core.shared.app.ui.widget.dialog.LanguageDialog;
import core.shared.app.ui.widget.dialog.MapSourceDialog;
import common.tracker.app.util.LocaleHelper;
import common.tracker.app.util.LocaleUtils;
import app.shared.core.util.PermissionUtils;
import app.shared.core.util.ToastUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 设置页
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DialogHelper.OnDialogInputListener {

    /**
     * Set by every handled checkbox change made while a user exists; onStop reads it to send a
     * single analytics event and then clears it.
     */
    public boolean mSettingsChanged = false;
    /**
     * Counts taps on the title row for this activity instance and is never reset, so the value
     * passed to isTapThreshold only grows.
     */
    public int mClickCount = 0;
    /**
     * Kept as a field so onClick can put the smart alert switch back to its saved state in
     * restricted mode.
     */
    public CheckBox mSwitchService;

    /**
     * NEW_TASK together with CLEAR_TASK removes the existing task, this screen included, so the
     * target starts fresh with no back stack; applyLanguage relies on this to rebuild the UI in
     * the new locale.
     */
    public static void launchActivity(Activity activity, Class<?> cls) {
        Intent intent = new Intent(activity, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Must run after setContentView, because every lookup here reads the inflated layout.
     */
    public void initViews() {
        boolean smartAlertOpen = UserManager.getInstance().isSmartAlertOpen();
        boolean phoneAlertSoundOpen = UserManager.getInstance().isAlertSoundOpen();
        boolean phoneAlertVibration = UserManager.getInstance().isAlertVibrationOpen();
        boolean phoneAlertSilent = UserManager.getInstance().isAlertOnSilentOpen();
        mSwitchService = (CheckBox) findViewById(R.id.tg_service);
        // Each box is checked before its listener is attached, so loading the saved state does not
        // fire onCheckedChanged and does not mark the settings as changed.
        mSwitchService.setChecked(smartAlertOpen);
        // In restricted mode the switch gets a click listener instead of a change listener, and a
        // tap is undone in onClick rather than saved.
        if (PermissionUtils.isRestricted()) {
            mSwitchService.setOnClickListener(this);
        } else {
            mSwitchService.setOnCheckedChangeListener(this);
        }

        CheckBox tgSound = (CheckBox) findViewById(R.id.tg_sound);
        tgSound.setChecked(phoneAlertSoundOpen);
        tgSound.setOnCheckedChangeListener(this);
        // Sound and vibration are locked while smart alert is on, the same rule the tg_service
        // case applies when the switch changes.
        tgSound.setEnabled(!smartAlertOpen);

        CheckBox tgVibrate = (CheckBox) findViewById(R.id.tg_vibrate);
        tgVibrate.setChecked(phoneAlertVibration);
        tgVibrate.setOnCheckedChangeListener(this);
        tgVibrate.setEnabled(!smartAlertOpen);

        CheckBox tgSilent = (CheckBox) findViewById(R.id.tg_silent);
        tgSilent.setChecked(phoneAlertSilent);
        tgSilent.setOnCheckedChangeListener(this);
        // The silent option can only be changed while alert sound is on, matching the tg_sound
        // case, which enables it from the sound state.
        tgSilent.setEnabled(phoneAlertSoundOpen);

        String currentLanguageName = getCurrentLanguageName();
        setCategoryText(currentLanguageName);
        setMapSourceText(getMapSourceName());
        findViewById(R.id.tab_title).setOnClickListener(this);
        findViewById(R.id.tab_category).setOnClickListener(this);
        findViewById(R.id.tab_scan).setOnClickListener(this);
        findViewById(R.id.tab_service).setOnClickListener(this);
        findViewById(R.id.tab_map).setOnClickListener(this);
        findViewById(R.id.tab_shortcut_twist).setOnClickListener(this);
        findViewById(R.id.tab_shortcut_noise).setOnClickListener(this);
        findViewById(R.id.tab_shortcut_twist_mode).setOnClickListener(this);
        findViewById(R.id.tab_shortcut_shake).setOnClickListener(this);

        // Restricted mode hides the alert sub-options, repair and shortcut rows; the click
        // listeners above stay attached but the views cannot be reached.
        int visibility = PermissionUtils.isRestricted() ? View.GONE : View.VISIBLE;
        findViewById(R.id.tab_service_sub).setVisibility(visibility);
        findViewById(R.id.tg_sound).setVisibility(visibility);
        findViewById(R.id.tab_sound_sub).setVisibility(visibility);
        findViewById(R.id.tg_vibrate).setVisibility(visibility);
        findViewById(R.id.tab_vibrate_sub).setVisibility(visibility);
        findViewById(R.id.tg_silent).setVisibility(visibility);
        findViewById(R.id.tab_silent_sub).setVisibility(visibility);
        findViewById(R.id.tab_repair).setVisibility(visibility);
        findViewById(R.id.tab_shortcut_twist).setVisibility(visibility);
        findViewById(R.id.tab_shortcut_noise).setVisibility(visibility);
        findViewById(R.id.tab_shortcut_twist_mode).setVisibility(visibility);
        findViewById(R.id.tab_shortcut_shake).setVisibility(visibility);

        // In debug mode the extra log entries are shown at once instead of after title taps.
        if (UserManager.getInstance().isDebugEnabled()) {
            showExtraEntries();
        }
    }

    @Override
    public void handleMessage(Message message) {
        // Messages that arrive while the activity is finishing are dropped. Only what 100 is
        // handled, the same code the tab_service row sends.
        if (!isFinishing()) {
            Bundle data = message.getData();
            int what = message.what;
            switch (what) {
                case 100:
                    User user = UserManager.getInstance().getUser();
                    String result = data.getString("bluetooth_service_extra_result");
                    if (user != null && !TextUtils.isEmpty(result)) {
                        Intent intent = new Intent(this, JumpWebViewActivity.class);
                        // The format receives the result first and the access token second, so the
                        // placeholders in the URL constant must be in that order.
                        intent.putExtra("URL", String.format(AppConstants.URL_BLUETOOTH_SERVICE_RESULT, result, user.accessToken));
                        openActivity(intent);
                    }
                    break;
            }
        }
    }

    /**
     * Attaches listeners and makes the debug rows visible; calling it again, from further title
     * taps, sets the same state again.
     */
    public final void showExtraEntries() {
        findViewById(R.id.tab_logs).setOnClickListener(this);
        findViewById(R.id.tab_log_location).setOnClickListener(this);
        findViewById(R.id.tab_log_bluetooth_service).setOnClickListener(this);
        findViewById(R.id.tab_log_mqtt).setOnClickListener(this);
        findViewById(R.id.tab_silent_mode_fence).setOnClickListener(this);
        findViewById(R.id.tab_logs).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_log_location).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_log_bluetooth_service).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_log_mqtt).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_silent_mode_fence).setVisibility(View.VISIBLE);
    }

    /**
     * Sends nothing for a logged-out user. Otherwise each of the four flags is read back from
     * UserManager, so the event carries the saved values, each as value_on or value_off.
     */
    public final void reportSettingsEvent() {
        if (UserManager.getInstance().isLoggedIn()) {
            Map<String, String> values = new HashMap<>(4);
            values.put("key_app_setting_smart_alert", UserManager.getInstance().isSmartAlertOpen() ? "value_on" : "value_off");
            values.put("key_app_setting_alert_sound", UserManager.getInstance().isAlertSoundOpen() ? "value_on" : "value_off");
            values.put("key_app_setting_alert_vibration", UserManager.getInstance().isAlertVibrationOpen() ? "value_on" : "value_off");
            values.put("key_app_setting_alert_silent", UserManager.getInstance().isAlertOnSilentOpen() ? "value_on" : "value_off");
            Analytics.onEvent(this, "event_app_settings", values);
        }
    }

    /**
     * Does nothing if the layout has no text_category view.
     */
    public final void setCategoryText(String text) {
        TextView textView = (TextView) findViewById(R.id.text_category);
        if (textView != null) {
            textView.setText(text);
        }
    }

    public final void setMapSourceText(String text) {
        TextView textView = (TextView) findViewById(R.id.text_map);
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Takes the language name shown when the dialog opened and the name now selected in the
     * dialog. Only a different name triggers applyLanguage, which restarts the app on
     * MainActivity; choosing the same name leaves everything as is.
     */
    private void onSoundSelected(String origin, DialogFragment dialog, int which) {
        String language = ((LanguageDialog) dialog).getSelectedLanguage();
        if (!origin.equals(language)) {
            AppLanguage languageEnum = findLanguageByName(language);
            if (languageEnum != null) {
                applyLanguage(languageEnum);
            }
            setCategoryText(language);
        }
    }

    /**
     * Each map_source tag stores a fixed index in the User: map_source_1 gives 0, map_source_2
     * gives 1, map_source_3 gives 2. Nothing is saved when no user exists or the tag is unknown.
     */
    @Override
    public void onDialogInput(String tag, Bundle bundle) {
        User user = UserManager.getInstance().getUser();
        switch (tag) {
            case "map_source_1":
                if (user != null) {
                    user.mapSource = 0;
                    UserManager.getInstance().saveUser(user);
                }
                break;
            case "map_source_2":
                if (user != null) {
                    user.mapSource = 1;
                    UserManager.getInstance().saveUser(user);
                }
                break;
            case "map_source_3":
                if (user != null) {
                    user.mapSource = 2;
                    UserManager.getInstance().saveUser(user);
                }
                break;
        }
        // The label is refreshed on every call, so an ignored tag still redraws the saved choice;
        // for example, index 0 from map_source_1 shows the default name.
        setMapSourceText(getMapSourceName());
    }

    /**
     * Each case saves the whole User after its changes. When no user exists, nothing is stored and
     * checkLogin is called instead. Calling setChecked on another box fires this listener again
     * for that box if its state really changes, so the nested case also runs and saves.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonview, boolean isChecked) {
        switch (buttonview.getId()) {
            case R.id.tg_service: {
                User user = UserManager.getInstance().getUser();
                if (user != null) {
                    mSettingsChanged = true;
                    // Turning smart alert on forces sound and vibration on in both the User and
                    // the checkboxes; turning it off leaves both as they are.
                    user.smartAlertOpen = isChecked ? 1 : 0;
                    if (isChecked) {
                        user.phoneAlertSoundOpen = 1;
                        user.phoneAlertVibrationOpen = 1;
                        ((CheckBox) findViewById(R.id.tg_sound)).setChecked(true);
                        ((CheckBox) findViewById(R.id.tg_vibrate)).setChecked(true);
                    }

                    // While smart alert is on, sound and vibration cannot be edited, matching the
                    // rule in initViews.
                    findViewById(R.id.tg_sound).setEnabled(!isChecked);
                    findViewById(R.id.tg_vibrate).setEnabled(!isChecked);
                    UserManager.getInstance().saveUser(user);

                    // The new switch state is sent under message code 10 with the boolean in
                    // bluetooth_service_extra_state.
                    Bundle extra = new Bundle();
                    extra.putBoolean("bluetooth_service_extra_state", isChecked);
                    sendServiceMessage(10, extra);
                } else {
                    checkLogin();
                }
                break;
            }
            case R.id.tg_sound: {
                User user = UserManager.getInstance().getUser();
                if (user != null) {
                    mSettingsChanged = true;
                    user.phoneAlertSoundOpen = isChecked ? 1 : 0;
                    // Sound and vibration are never both off: turning sound off forces vibration
                    // on if the saved vibration flag is off. Silent alerting needs sound, so it is
                    // switched off too. The checks read the saved flags through UserManager, not
                    // the local User object.
                    if (!isChecked) {
                        if (!UserManager.getInstance().isAlertVibrationOpen()) {
                            user.phoneAlertVibrationOpen = 1;
                            ((CheckBox) findViewById(R.id.tg_vibrate)).setChecked(true);
                        }

                        if (UserManager.getInstance().isAlertOnSilentOpen()) {
                            user.phoneAlertOnSilentOpen = 0;
                            ((CheckBox) findViewById(R.id.tg_silent)).setChecked(false);
                        }
                    }
                    // The silent box follows the sound state, so it is enabled only while sound is
                    // on.
                    findViewById(R.id.tg_silent).setEnabled(isChecked);
                    UserManager.getInstance().saveUser(user);
                } else {
                    checkLogin();
                }
                break;
            }
            case R.id.tg_vibrate: {
                User user = UserManager.getInstance().getUser();
                if (user != null) {
                    mSettingsChanged = true;
                    user.phoneAlertVibrationOpen = isChecked ? 1 : 0;
                    // Turning vibration off forces sound on if the saved sound flag is off, so at
                    // least one of the two stays on.
                    if (!isChecked) {
                        if (!UserManager.getInstance().isAlertSoundOpen()) {
                            user.phoneAlertSoundOpen = 1;
                            ((CheckBox) findViewById(R.id.tg_sound)).setChecked(true);
                        }
                    }
                    UserManager.getInstance().saveUser(user);
                } else {
                    checkLogin();
                }
                break;
            }
            case R.id.tg_silent: {
                User user = UserManager.getInstance().getUser();
                if (user != null) {
                    mSettingsChanged = true;
                    user.phoneAlertOnSilentOpen = isChecked ? 1 : 0;
                    // Turning silent alerting on also turns sound on when it is off, since silent
                    // only works with sound.
                    if (isChecked && !UserManager.getInstance().isAlertSoundOpen()) {
                        user.phoneAlertSoundOpen = 1;
                        ((CheckBox) findViewById(R.id.tg_sound)).setChecked(true);
                    }
                    UserManager.getInstance().saveUser(user);
                } else {
                    checkLogin();
                }
                break;
            }
        }
    }

    /**
     * Opens sub-screens, dialogs or toggles debug rows depending on the tapped view's id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_title: {
                // The counter is increased before the check, so the first tap passes 1.
                if (PermissionUtils.isTapThreshold(++mClickCount)) {
                    showExtraEntries();
                }
                break;
            }
            case R.id.tab_category: {
                String language = getCurrentLanguageName();
                // The lambda keeps the language name from the moment the dialog opened, so
                // onSoundSelected compares the choice against that name.
                LanguageDialog.newInstance(this, language, (dialog, which) -> onSoundSelected(language, dialog, which)).show(this);
                break;
            }
            case R.id.tab_scan: {
                openActivity(new Intent(this, RepairActivity.class));
                break;
            }
            case R.id.tab_service: {
                if (checkLogin()) {
                    sendServiceMessage(100);
                }
                break;
            }
            // Reached only in restricted mode, where the click has already toggled the box; the
            // saved state is put back and a toast explains why.
            case R.id.tg_service: {
                mSwitchService.setChecked(UserManager.getInstance().isSmartAlertOpen());
                ToastUtils.show(this, R.string.tips_toast_settings_can_not_change_under_monitoring);
                break;
            }
            case R.id.tab_map: {
                if (checkLogin()) {
                    MapSourceDialog.newInstance().setResultListener(this).show(getSupportFragmentManager());
                }
                break;
            }
            case R.id.tab_logs: {
                Intent intent = new Intent(this, LogActivity.class);
                intent.putExtra("title", getString(R.string.setting_log_track));
                intent.putExtra("fileName", "app_status_record");
                openActivity(intent);
                break;
            }
            case R.id.tab_log_location: {
                Intent intent = new Intent(this, LogActivity.class);
                intent.putExtra("title", getString(R.string.setting_log_location));
                intent.putExtra("fileName", "location_update_record");
                openActivity(intent);
                break;
            }
            case R.id.tab_log_bluetooth_service: {
                Intent intent = new Intent(this, LogActivity.class);
                intent.putExtra("title", getString(R.string.setting_log_bluetooth_service));
                intent.putExtra("fileName", "ble_service_record");
                openActivity(intent);
                break;
            }
            case R.id.tab_log_mqtt: {
                openActivity(new Intent(this, MQTTTestActivity.class));
                break;
            }
            case R.id.tab_silent_mode_fence: {
                openActivity(new Intent(this, SilentModeListActivity.class));
                break;
            }
            // The four shortcut rows open the same screen and differ only by title, description
            // and shortcut_type values 10, 11, 12 and 13.
            case R.id.tab_shortcut_twist: {
                Intent intent = new Intent(this, ShortcutSettingActivity.class);
                intent.putExtra("title", getString(R.string.setting_shortcut_twist));
                intent.putExtra("header_desc", getString(R.string.setting_shortcut_twist_desc));
                intent.putExtra("shortcut_type", 10);
                openActivity(intent);
                break;
            }
            case R.id.tab_shortcut_noise: {
                Intent intent = new Intent(this, ShortcutSettingActivity.class);
                intent.putExtra("title", getString(R.string.setting_shortcut_noise));
                intent.putExtra("header_desc", getString(R.string.setting_shortcut_noise_desc));
                intent.putExtra("shortcut_type", 11);
                openActivity(intent);
                break;
            }
            case R.id.tab_shortcut_twist_mode: {
                Intent intent = new Intent(this, ShortcutSettingActivity.class);
                intent.putExtra("title", getString(R.string.setting_shortcut_twist_mode));
                intent.putExtra("header_desc", getString(R.string.setting_shortcut_twist_mode_desc));
                intent.putExtra("shortcut_type", 12);
                openActivity(intent);
                break;
            }
            case R.id.tab_shortcut_shake: {
                Intent intent = new Intent(this, ShortcutSettingActivity.class);
                intent.putExtra("title", getString(R.string.setting_shortcut_shake));
                intent.putExtra("header_desc", getString(R.string.setting_shortcut_shake_desc));
                intent.putExtra("shortcut_type", 13);
                openActivity(intent);
                break;
            }
        }
    }

    /**
     * setContentView must come before initViews, because initViews looks up views in the layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.activity_setting);
        setToolbarTitle(R.string.setting_title);
        initViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        connectService();
    }

    /**
     * disconnectService runs before the report, and the flag is cleared so a later stop reports
     * only if something changed again.
     */
    @Override
    public void onStop() {
        disconnectService();
        if (mSettingsChanged) {
            reportSettingsEvent();
            mSettingsChanged = false;
        }
        super.onStop();
    }

    /**
     * FOLLOW_SYSTEM applies the first system locale, when one exists, and saves an empty language
     * and country. Any other language is applied and saved as its own language and country. Both
     * paths end by relaunching MainActivity in a new task.
     */
    public final void applyLanguage(AppLanguage language) {
        if (language.equals(AppLanguage.FOLLOW_SYSTEM)) {
            LocaleListCompat systemLocale = LocaleUtils.getSystemLocales();
            if (systemLocale != null && !systemLocale.isEmpty()) {
                LocaleUtils.setLocale(SettingActivity.this, new Locale(systemLocale.get(0).getLanguage(), systemLocale.get(0).getCountry()));
            }
            LocaleUtils.saveLocale(SettingActivity.this, "", "");
        } else {
            LocaleUtils.setLocale(SettingActivity.this, new Locale(language.getLanguage(), language.getCountry()));
            LocaleUtils.saveLocale(SettingActivity.this, language.getLanguage(), language.getCountry());
        }
        launchActivity(this, MainActivity.class);
    }

    /**
     * A language matches only when both its language and its country equal the stored values; with
     * no match the default locale name string is returned.
     */
    public String getCurrentLanguageName() {
        String language = LocaleHelper.getLanguage(this);
        String country = LocaleHelper.getCountry(this);
        AppLanguage[] languages = AppLanguage.values();
        for (AppLanguage item : languages) {
            if (item.getLanguage().equals(language) && item.getCountry().equals(country)) {
                return item.getDisplayName();
            }
        }
        return getString(R.string.locale_name_default);
    }

    /**
     * Matches on display name and keeps scanning, so a later match replaces an earlier one. An
     * empty or unmatched name gives FOLLOW_SYSTEM, so the result is never null.
     */
    public final AppLanguage findLanguageByName(String name) {
        AppLanguage language = AppLanguage.FOLLOW_SYSTEM;
        if (!TextUtils.isEmpty(name)) {
            AppLanguage[] languages = AppLanguage.values();
            for (AppLanguage item : languages) {
                if (item.getDisplayName().equals(name)) {
                    language = item;
                }
            }
        }
        return language;
    }

    /**
     * Index 1 gives "AMap" and 2 gives "Google". Index 0, any other value or a missing user gives
     * the default name string.
     */
    public final String getMapSourceName() {
        String mapSource = getString(R.string.locale_name_default);
        User user = UserManager.getInstance().getUser();
        if (user != null) {
            switch (user.mapSource) {
                case 1:
                    mapSource = "AMap";
                    break;
                case 2:
                    mapSource = "Google";
                    break;
            }
        }
        return mapSource;
    }
}
