/*
 * Settings screen for one GPS tracker, opened with a Locator passed under the "locator" extra. It
 * fills the views from that locator, then keeps them in step with the local provider through a
 * cursor loader. It also asks the server for a fresh copy and saves it locally. Taps open
 * sub-screens or dialogs, and confirmed actions become server calls whose replies are written back
 * through LocatorDao. Owners see the full menu, while other users only see the read-only rows and
 * a button to delete the share.
 */
package com.zenranor.blehunter.ui;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import core.shared.app.AppConstants;
import com.zenranor.blehunter.ImageLoader;
import com.zenranor.blehunter.LocatorParser;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.FirmwareInfo;
import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.entity.SimInfo;
import com.zenranor.blehunter.entity.Tracker;
import com.zenranor.blehunter.entity.User;
import app.shared.core.account.UserManager;
import com.zenranor.blehunter.provider.LocatorDao;
import com.wellelio.nutapp.provider.Data;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.wellelio.nutapp.ui.fragment.dialog.PickPhotoBLDialog;
import lib.app.core.ui.widget.dialog.DialogButtonListener;
import com.zenranor.blehunter.ui.fragment.dialog.BaseDialog.OnDialogInputListener;
import com.zenranor.blehunter.ui.fragment.dialog.ConfirmDialog;
import com.zenranor.blehunter.ui.fragment.dialog.InputTextDialog;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import com.zenranor.blehunter.ui.widget.ShadowCircleImageView;
import app.shared.core.util.ImagePicker;
import app.shared.core.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class NutGPSSettingActivity extends BaseActivity
    implements View.OnClickListener, DialogButtonListener, OnDialogInputListener,
    LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The locator this screen works on. onCreate sets it from the intent, and handleCursor
     * replaces it with each row loaded from the provider. Every handler reads its uuid, and most
     * read its device field.
     */
    private Locator mLocator;
    private ShadowCircleImageView mAvatarView;
    private TextView mNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nut_gps_setting);
        setToolbarTitle(R.string.action_settings);

        // The screen cannot work without a locator and its device. initViews and nearly every
        // handler dereference mLocator.device, so in that case the activity closes before any view
        // or loader is set up.
        Intent intent = getIntent();
        if (intent != null)
            mLocator = intent.getParcelableExtra("locator");
        if (mLocator == null || mLocator.device == null) {
            finish();
            return;
        }

        // initViews runs before refreshLocator, so the views show the intent's copy right away.
        // The server copy only reaches the screen after it is saved and the loader hands it back
        // through handleCursor.
        initViews();
        refreshLocator();

        // Starts loader 0, which runs onCreateLoader with this activity as the callback. Each
        // cursor it delivers goes to handleCursor.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Binds listeners and fills every view from mLocator. handleCursor calls this again on each
     * load, so it has to be safe to repeat. Text is only set when a value is non-empty, so an
     * empty avatar, name or firmware version leaves the previous content in place.
     */
    private void initViews() {
        mAvatarView = findViewById(R.id.civ_avatar);
        mNameView = findViewById(R.id.tv_gps_name);

        mAvatarView.setOnClickListener(this);
        mNameView.setOnClickListener(this);

        findViewById(R.id.tv_gps_setting_qrcode).setOnClickListener(this);
        findViewById(R.id.tv_gps_setting_safe_region).setOnClickListener(this);
        findViewById(R.id.tv_gps_setting_share).setOnClickListener(this);
        findViewById(R.id.tv_gps_setting_mode).setOnClickListener(this);
        findViewById(R.id.tv_gps_setting_silence).setOnClickListener(this);
        findViewById(R.id.tv_gps_setting_call).setOnClickListener(this);
        findViewById(R.id.tv_gps_setting_qa).setOnClickListener(this);
        findViewById(R.id.tv_gps_setting_sim).setOnClickListener(this);
        findViewById(R.id.tv_gps_setting_firmware).setOnClickListener(this);
        findViewById(R.id.tv_gps_setting_close).setOnClickListener(this);
        findViewById(R.id.tv_gps_setting_remove).setOnClickListener(this);
        findViewById(R.id.tv_gps_setting_delete_share).setOnClickListener(this);

        String avatar = mLocator.getAvatar();
        if (!TextUtils.isEmpty(avatar))
            ImageLoader.load(mAvatarView, avatar, R.drawable.img_default_nut_gps);

        String name = mLocator.getDisplayName();
        if (!TextUtils.isEmpty(name))
            mNameView.setText(name);

        // Shows the battery value with a percent sign, so a battery of 57 shows "57%".
        String electric = mLocator.device.battery + "%";
        ((TextView) findViewById(R.id.tv_gps_electric_value)).setText(electric);

        SimInfo simInfo = mLocator.device.simInfo;
        if (simInfo != null) {
            // Joins the country code and phone as "(code)phone"; for example, code 86 and phone
            // 1380000 give "(86)1380000".
            String sim = "(" + simInfo.countryCode + ")" + simInfo.phone;
            ((TextView) findViewById(R.id.tv_gps_setting_sim_info)).setText(sim);
        }

        FirmwareInfo firmware = mLocator.device.firmware;
        if (firmware != null && !TextUtils.isEmpty(firmware.version)) {
            String version = getString(R.string.gps_setting_current_version, firmware.version);
            ((TextView) findViewById(R.id.tv_gps_setting_firmware_info)).setText(version);
        }

        // onClick reads this label later to choose the close action, so the label text also serves
        // as state. Status 0 and 1 share the shutdown label, status 2 gets the shutdown-status
        // label, and any other value leaves the label as it is in the layout.
        TextView closeView = findViewById(R.id.tv_gps_setting_close);
        switch (mLocator.device.status) {
            case 0:
            case 1: {
                closeView.setText(R.string.gps_setting_btn_shutdown);
                closeView.setTextColor(getColorCompat(R.color.c15));
                break;
            }

            case 2: {
                closeView.setText(R.string.gps_setting_btn_shutdown_status);
                closeView.setTextColor(getColorCompat(R.color.c3));
                break;
            }
        }

        // For a user who is not the owner, this removes the avatar listener and shadow and hides
        // the owner-only rows with their paired views. It also shows the delete-share row instead.
        // Hiding the rows is what keeps their onClick cases out of reach for these users.
        if (!mLocator.device.isOwner()) {
            mAvatarView.setOnClickListener(null);
            mAvatarView.setShadowHeight(0.0f);
            findViewById(R.id.iv_avatar_edit).setVisibility(View.GONE);
            findViewById(R.id.tv_gps_setting_qrcode).setVisibility(View.GONE);
            findViewById(R.id.view_nut_gps_setting_qrcode).setVisibility(View.GONE);
            findViewById(R.id.tv_gps_setting_share).setVisibility(View.GONE);
            findViewById(R.id.view_nut_gps_setting_share).setVisibility(View.GONE);
            findViewById(R.id.tv_gps_setting_mode).setVisibility(View.GONE);
            findViewById(R.id.view_nut_gps_setting_mode).setVisibility(View.GONE);
            findViewById(R.id.tv_gps_setting_silence).setVisibility(View.GONE);
            findViewById(R.id.view_nut_gps_setting_silence).setVisibility(View.GONE);
            findViewById(R.id.tv_gps_setting_close).setVisibility(View.GONE);
            findViewById(R.id.tv_gps_setting_remove).setVisibility(View.GONE);
            findViewById(R.id.tv_gps_setting_delete_share).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The firmware and sim rows get listeners but do nothing here.
        // Sub-screens get the current locator as their "locator" extra.
        switch (v.getId()) {
            case R.id.civ_avatar: {
                PickPhotoBLDialog.newInstance().setResultListener(this).show(getSupportFragmentManager());

                break;
            }

            case R.id.tv_gps_name: {
                // Opens the text dialog filled with the current display name, under the tag
                // "input_text". The dialog's result comes back through onClick(DialogFragment,
                // int), which matches on that tag.
                InputTextDialog mInputTextDialog = InputTextDialog.create(this, mLocator.getDisplayName(), this, 20);
                mInputTextDialog.show(getSupportFragmentManager(), "input_text");

                break;
            }

            case R.id.tv_gps_setting_safe_region: {
                Intent intent = new Intent(this, SafeRegionManageActivity.class);
                intent.putExtra("locator", mLocator);
                // Request codes 10, 11, 12 and 14 are passed here, but onActivityResult only acts
                // on 6709, so these screens' results are ignored on return.
                startActivityForResult(intent, 10);

                break;
            }

            case R.id.tv_gps_setting_share: {
                Intent intent = new Intent(this, ShareGPSManageActivity.class);
                intent.putExtra("locator", mLocator);
                startActivityForResult(intent, 11);

                break;
            }

            case R.id.tv_gps_setting_mode: {
                Intent intent = new Intent(this, NutGPSModeActivity.class);
                intent.putExtra("locator", mLocator);
                startActivityForResult(intent, 12);

                break;
            }

            case R.id.tv_gps_setting_silence: {
                Intent intent = new Intent(this, NutGPSSilenceActivity.class);
                intent.putExtra("locator", mLocator);
                startActivityForResult(intent, 14);

                break;
            }

            case R.id.tv_gps_setting_call: {
                confirmCall();

                break;
            }

            case R.id.tv_gps_setting_qa: {
                Intent intent = new Intent(this, JumpWebViewActivity.class);
                intent.putExtra("URL", AppConstants.WEB_HOST + "/nutale");
                startActivity(intent);

                break;
            }

            case R.id.tv_gps_setting_firmware:
                break;

            case R.id.tv_gps_setting_sim:
                break;

            case R.id.tv_gps_setting_close: {
                // Decides by comparing the trimmed label with the two strings that initViews may
                // set. If the label is neither, for example with a status other than 0 to 2, the
                // tap does nothing.
                String close = ((TextView) findViewById(R.id.tv_gps_setting_close)).getText().toString().trim();
                if (close.equals(getString(R.string.gps_setting_btn_shutdown))) {
                    confirmShutdown();
                } else if (close.equals(getString(R.string.gps_setting_btn_shutdown_status))) {
                    ToastUtils.showLong(this, R.string.toast_power_on_tips);
                }

                break;
            }

            case R.id.tv_gps_setting_remove: {
                // Removal first asks the server for share users. checkShareUsers then picks either
                // the failure alert or the unbind confirmation.
                checkShareUsers(mLocator.uuid);

                break;
            }

            case R.id.tv_gps_setting_qrcode: {
                Intent intent = new Intent(this, NutGPSQRCodeActivity.class);
                intent.putExtra("locator", mLocator);
                startActivity(intent);

                break;
            }

            case R.id.tv_gps_setting_delete_share: {
                showDeleteShareDialog();

                break;
            }
        }
    }

    @Override
    public void onClick(DialogFragment fragment, int which) {
        // Only the name dialog is handled, found by its tag. Other dialogs that report through
        // this listener fall through without effect.
        String fragmentTag = fragment.getTag();
        switch (fragmentTag) {
            case "input_text": {
                String newName = ((InputTextDialog) fragment).getInputText();

                // The new name is written to mLocator and the view before the server replies. A
                // failed request leaves the local name changed until the next load replaces
                // mLocator.
                mLocator.name = newName;
                mNameView.setText(newName);

                updateLocatorName(mLocator.name);

                break;
            }
        }
    }

    @Override
    public void onDialogInput(String requestKey, Bundle result) {
        switch (requestKey) {
            case "pick_photo_camera":
            case "pick_photo_gallery": {
                // The camera and gallery picks both lead to the crop step, using the picked file
                // path. The cropped result comes back to onActivityResult.
                ImagePicker.startCrop(this, result.getString("pick_photo_path"));
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK)
            return;

        // Result of the avatar crop screen
        if (requestCode == 6709) {
            // Stores the cropped file path as the device avatar and shows it at once. It then
            // uploads the same path, and the server's reply is saved through LocatorDao.
            mLocator.device.avatar = ImagePicker.getCropPath(data);
            ImageLoader.load(mAvatarView, mLocator.device.avatar);

            uploadAvatar(mLocator.device.avatar);
        }
    }

    // Fetches the latest locator from the server and stores it locally
    private void refreshLocator() {
        // Without a uuid there is nothing to query, so the screen keeps the intent's copy and the
        // loader's result.
        if (TextUtils.isEmpty(mLocator.uuid))
            return;

        LoadingDialog.show(this);

        ApiClient.locatorService().queryLocator(mLocator.uuid).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                LoadingDialog.dismiss(NutGPSSettingActivity.this);

                // An unparsable reply or a missing or empty "locator" field leaves local data as
                // it was. Only a parsed locator is saved, and the loader then picks it up.
                JSONObject json = ApiClient.parseJson(response);
                if (json == null)
                    return;

                String raw = json.optString("locator");
                if (!TextUtils.isEmpty(raw)) {
                    Locator locator = LocatorParser.parseLocator(raw);

                    if (locator != null)
                        LocatorDao.getInstance().save(locator);
                }
            }

            @Override
            public void onFailure(ApiError error) {
                LoadingDialog.dismiss(NutGPSSettingActivity.this);
                ApiErrorHandler.handle(NutGPSSettingActivity.this, error.errorCode, error.errorMsg);
            }
        });
    }

    /**
     * Sends the avatar as a multipart form field named "avatar", using the file's own name. For an
     * empty path the part stays null and modifyLocator is still called with it.
     */
    private void uploadAvatar(String avatar) {
        LoadingDialog.show(this);

        MultipartBody.Part part = null;
        if (!TextUtils.isEmpty(avatar)) {
            File file = new File(avatar);
            RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            part = MultipartBody.Part.createFormData("avatar", file.getName(), body);
        }

        ApiClient.locatorService().modifyLocator(mLocator.uuid, part).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                LoadingDialog.dismiss(NutGPSSettingActivity.this);

                JSONObject json = ApiClient.parseJson(response);
                if (json == null)
                    return;

                String raw = json.optString("locator");
                if (!TextUtils.isEmpty(raw)) {
                    Locator locator = LocatorParser.parseLocator(raw);

                    LocatorDao.getInstance().save(locator);
                }
            }

            @Override
            public void onFailure(ApiError error) {
                LoadingDialog.dismiss(NutGPSSettingActivity.this);

                ApiErrorHandler.handle(NutGPSSettingActivity.this, error.errorCode, error.errorMsg);
            }
        });
    }

    private void updateLocatorName(String name) {
        LoadingDialog.show(this);

        // The owner renames the tracker itself under "name", while any other user sends "alias".
        // The same modifyLocator endpoint serves both.
        String key = mLocator.device.isOwner() ? "name" : "alias";
        ApiClient.locatorService().modifyLocator(mLocator.uuid, ApiClient.params(key, name)).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                LoadingDialog.dismiss(NutGPSSettingActivity.this);

                JSONObject json = ApiClient.parseJson(response);
                if (json == null)
                    return;

                String raw = json.optString("locator");
                if (!TextUtils.isEmpty(raw)) {
                    Locator locator = LocatorParser.parseLocator(raw);

                    LocatorDao.getInstance().save(locator);
                }
            }

            @Override
            public void onFailure(ApiError error) {
                LoadingDialog.dismiss(NutGPSSettingActivity.this);

                ApiErrorHandler.handle(NutGPSSettingActivity.this, error.errorCode, error.errorMsg);
            }
        });
    }

    /**
     * The call request is only sent after the user confirms. The dialog's confirm button runs
     * callLocator2.
     */
    private void confirmCall() {
        ConfirmDialog.create(this, 0, R.string.dmsg_call_gps,
            R.string.dbtn_confirm, (fragment, which) -> callLocator2()).show(this);
    }

    private void confirmShutdown() {
        ConfirmDialog.create(this, 0, R.string.dmsg_shutdown_gps,
            R.string.dbtn_confirm, (fragment, which) -> shutdownLocator2()).show(this);
    }

    private void showDeleteFailDialog() {
        ConfirmDialog.createAlert(this, 0, R.string.dmsg_gps_delete_fail,
            R.string.dbtn_confirm, null).show(this);
    }

    /**
     * Both this confirmation and the delete-share one lead to deleteLocator2. Only the message and
     * button text differ.
     */
    private void showUnbindDialog() {
        ConfirmDialog.create(this, R.string.dmsg_unbind_gps, R.string.dmsg_unbind_gps_tips,
            R.string.dbtn_unbind, (fragment, which) -> deleteLocator2()).show(this);
    }

    private void showDeleteShareDialog() {
        ConfirmDialog.create(this, 0, R.string.dmsg_sub_delete_share_gps,
            R.string.dbtn_confirm, (fragment, which) -> deleteLocator2()).show(this);
    }

    private void callLocator2() {
        LoadingDialog.show(this);

        ApiClient.locatorService().callLocator(mLocator.uuid).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                LoadingDialog.dismiss(NutGPSSettingActivity.this);

                ToastUtils.show(NutGPSSettingActivity.this, R.string.toast_send_success);
            }

            @Override
            public void onFailure(ApiError error) {
                LoadingDialog.dismiss(NutGPSSettingActivity.this);

                ApiErrorHandler.handle(NutGPSSettingActivity.this, error.errorCode, error.errorMsg);
            }
        });
    }

    private void shutdownLocator2() {
        LoadingDialog.show(this);

        // On success this only shows a toast. The close label is not changed here and only updates
        // if a later load changes the device status.
        ApiClient.locatorService().shutdownLocator(mLocator.uuid).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                LoadingDialog.dismiss(NutGPSSettingActivity.this);

                ToastUtils.show(NutGPSSettingActivity.this, R.string.toast_request_shutdown_finish);
            }

            @Override
            public void onFailure(ApiError error) {
                LoadingDialog.dismiss(NutGPSSettingActivity.this);

                // 335: the tracker is offline
                if (error.errorCode == 335)
                    ToastUtils.show(NutGPSSettingActivity.this,
                        getString(R.string.toast_gps_offline, mLocator.getDisplayName()));
                else
                    ApiErrorHandler.handle(NutGPSSettingActivity.this, error.errorCode, error.errorMsg);
            }
        });
    }

    private void deleteLocator2() {
        LoadingDialog.show(this);

        // After the server delete, the local row is removed too, and the activity finishes.
        // Without the local delete, the loader would still hold the tracker.
        ApiClient.locatorService().deleteLocator(mLocator.uuid).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                LoadingDialog.dismiss(NutGPSSettingActivity.this);

                LocatorDao.getInstance().delete(mLocator.uuid);
                finish();
            }

            @Override
            public void onFailure(ApiError error) {
                LoadingDialog.dismiss(NutGPSSettingActivity.this);

                ApiErrorHandler.handle(NutGPSSettingActivity.this, error.errorCode, error.errorMsg);
            }
        });
    }

    // Removing is refused while the tracker still has share users
    private void checkShareUsers(String uuid) {
        LoadingDialog.show(this);

        // If the reply cannot be parsed, or the "locators" field is missing or empty, the callback
        // returns without showing either dialog. That leaves the tap with no visible result beyond
        // the loading dialog.
        ApiClient.locatorService().getShareUsers(uuid).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                LoadingDialog.dismiss(NutGPSSettingActivity.this);

                JSONObject json = ApiClient.parseJson(response);
                if (json == null)
                    return;

                String raw = json.optString("locators");
                if (TextUtils.isEmpty(raw))
                    return;

                ArrayList<Locator> mShareUsers = LocatorParser.parseLocators(raw);
                // A parsed, non-empty list blocks removal with an alert. A null or empty list
                // leads to the unbind confirmation.
                if (mShareUsers != null && !mShareUsers.isEmpty())
                    showDeleteFailDialog();
                else
                    showUnbindDialog();
            }

            @Override
            public void onFailure(ApiError error) {
                LoadingDialog.dismiss(NutGPSSettingActivity.this);

                ApiErrorHandler.handle(NutGPSSettingActivity.this, error.errorCode, error.errorMsg);
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the row for the signed-in user and this locator's uuid. With no user, the uid is
        // the empty string.
        User user = UserManager.getInstance().getUser();
        String uid = user == null ? "" : user.uuid;
        return new CursorLoader(this, Data.Locators.CONTENT_URI, LocatorDao.PROJECTION,
            "user_id = ? AND uuid = ?", new String[]{uid, mLocator.uuid}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        handleCursor(loader, data);
    }

    public void handleCursor(Loader<Cursor> loader, Cursor cursor) {
        // Skips loads that arrive while the activity is closing, for example right after
        // deleteLocator2 calls finish.
        if (isFinishing())
            return;

        // An empty cursor means the provider has no row for this user and uuid, so the screen
        // closes. This also happens on the first load when the tracker was never stored locally.
        if (cursor == null || !cursor.moveToFirst()) {
            finish();
            return;
        }

        // A row that LocatorDao cannot turn into a locator keeps the current mLocator and views
        // unchanged.
        Locator locator = LocatorDao.getInstance().fromCursor(cursor);
        if (locator != null) {
            mLocator = locator;
            initViews();
        }
    }

    /**
     * No adapter or cursor reference is held, so nothing needs releasing when the loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
