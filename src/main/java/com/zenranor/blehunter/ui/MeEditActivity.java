/*
 * Lets the signed-in user view and edit their profile (avatar, nickname, gender, phone, email) and
 * log out or delete the account. onCreate builds the views, fills them from the user held by
 * UserManager, and starts mirroring the NutViewModel device list into the nuts field. Edits arrive
 * through click listeners, dialog callbacks and activity results. Each edit writes into the shared
 * User object, then goes through saveUser. Logout reads the mirrored device list to choose its
 * warning text and to build its analytics event.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.ui.widget.ShadowCircleImageView;

import com.zenranor.blehunter.Analytics;
import com.zenranor.blehunter.ImageLoader;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import core.common.app.ui.widget.dialog.ActionSheetDialog;
import com.zenranor.blehunter.ui.fragment.dialog.ConfirmDialog;
import lib.app.core.ui.widget.dialog.DialogButtonListener;
import lib.common.app.ui.dialog.progress.DialogHelper;
import com.wellelio.nutapp.ui.fragment.dialog.PickPhotoBLDialog;
import core.common.app.ui.widget.dialog.GenderDialog;
import com.zenranor.blehunter.ui.fragment.dialog.InputTextDialog;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import app.shared.core.account.UserManager;
import app.shared.core.util.ImagePicker;
import app.shared.core.util.PermissionUtils;
import app.shared.core.util.StringUtils;
import app.shared.core.util.ToastUtils;
import app.shared.core.viewmodel.NutViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeEditActivity extends BaseActivity
        implements View.OnClickListener, DialogButtonListener, DialogHelper.OnDialogInputListener,
        GenderDialog.OnGenderSelectedListener {

    /**
     * View references are set by initViews; they stay null until then, so refreshProfile and every
     * edit handler depend on onCreate having run initViews first.
     */
    public ShadowCircleImageView avatarView;
    public TextView nicknameView;
    public TextView genderView;
    public TextView phoneView;
    public TextView emailView;
    /**
     * Request code for BindPhoneActivity; a RESULT_OK coming back with it re-reads the profile
     * into the views.
     */
    public final int requestCodePhone = 0x4;
    /**
     * Request code for BindEmailActivity, handled the same way as requestCodePhone.
     */
    public final int requestCodeEmail = 0x5;
    /**
     * Holds the latest device list from the view model. observeNuts replaces its contents in
     * place, so the list object stays the same for the activity's lifetime.
     */
    public List<Nut> nuts = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_me_edit);
        setToolbarTitle(R.string.title_edit_profile);

        // initViews must come before refreshProfile, because refreshProfile writes into the view
        // fields it assigns.
        initViews();

        refreshProfile();

        NutViewModel nutViewModel = getNutViewModel();
        observeNuts(nutViewModel);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_user_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_more) {
            ActionSheetDialog.getInstance().with(this)
                    .show(getSupportFragmentManager());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 and 102 are the codes pickAvatar passes when it asks for camera and storage
        // permission. On a grant, pickAvatar runs again and re-checks both. So granting storage
        // while camera is still missing leads straight into the camera request, and only the
        // second grant opens the photo picker.
        if (requestCode == 101 || requestCode == 102) {
            boolean success = PermissionUtils.isAllGranted(grantResults);
            if (success) {
                pickAvatar();
            }
        }
    }

    @Override
    public void onDialogInput(String tag, Bundle data) {
        // Camera and gallery picks both return the image path under the same key, and both go to
        // the crop step; the cropped result comes back through onActivityResult.
        switch (tag) {
            case "pick_photo_camera":
            case "pick_photo_gallery":
                String path = data.getString("pick_photo_path");
                ImagePicker.startCrop(this, path);
                break;
            case "user_profile_1":
                deleteAccount2();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result is dropped before the request code is checked, so a cancelled bind
        // screen or crop leaves the views and the user unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == requestCodePhone || requestCode == requestCodeEmail) {
            refreshProfile();
        } else if (requestCode == 6709) {
            // Cropped avatar picture
            User user = UserManager.getInstance().getUser();
            String path = ImagePicker.getCropPath(data);
            // The local crop path is stored as the avatar URL and shown at once, before saveUser
            // persists it.
            user.avatarUrl = path;
            ImageLoader.load(avatarView, path);
            saveUser(user);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_logout:
                onLogoutClick();
                break;
            case R.id.head:
                pickAvatar();
                break;
            case R.id.item_nickname:
                User user = UserManager.getInstance().getUser();
                if (user == null) {
                    return;
                }
                InputTextDialog.create(this, user.name, this)
                        .show(getSupportFragmentManager(), "input_text");
                break;
            case R.id.layout_gender:
                User user1 = UserManager.getInstance().getUser();
                if (user1 == null) {
                    return;
                }
                GenderDialog.create(this, user1.gender)
                        .show(getSupportFragmentManager(), "selectGender");
                break;
            case R.id.layout_phone:
                User user2 = UserManager.getInstance().getUser();
                if (user2 == null) {
                    return;
                }
                Intent it2 = new Intent();
                it2.setClass(this, BindPhoneActivity.class);
                // bind_type 100 opens the bind screen for a user with no phone; 101 opens it for a
                // user whose number is already set.
                if (TextUtils.isEmpty(user2.getPhoneNumber())) {
                    it2.putExtra("bind_type", 100);
                } else {
                    it2.putExtra("bind_type", 101);
                }
                launchForResult(it2, requestCodePhone);
                break;
            case R.id.layout_email:
                User user3 = UserManager.getInstance().getUser();
                if (user3 == null) {
                    return;
                }
                Intent it3 = new Intent();
                it3.setClass(this, BindEmailActivity.class);
                // Email picks 100 for no address, 102 for unverified and 101 for verified. If none
                // of the three checks is true, no bind_type extra is added and the screen still
                // launches.
                if (user3.hasNoEmail()) {
                    it3.putExtra("bind_type", 100);
                } else if (user3.isEmailUnverified()) {
                    it3.putExtra("bind_type", 102);
                } else if (user3.isEmailVerified()) {
                    it3.putExtra("bind_type", 101);
                }
                launchForResult(it3, requestCodeEmail);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(DialogFragment dialog, int button) {
        String tag = dialog.getTag();
        // Only the nickname dialog, shown under the tag "input_text", is handled here. The entered
        // text is written to the user, the label and storage unchanged in any other way, so an
        // empty input is saved as an empty name.
        switch (tag) {
            case "input_text":
                InputTextDialog inputDialog = (InputTextDialog) dialog;
                String name = inputDialog.getInputText();
                // Save nickname
                User user = UserManager.getInstance().getUser();
                user.name = name;
                nicknameView.setText(name);
                saveUser(user);
                break;
            default:
                break;
        }
    }

    @Override
    public void onGenderSelected(GenderDialog dialog, int gender) {
        // The dialog is dismissed before the save. cleanUp runs only after the label update.
        dialog.dismissAllowingStateLoss();
        // Save gender
        User user = UserManager.getInstance().getUser();
        user.gender = gender;
        saveUser(user);

        if (!TextUtils.isEmpty(user.name)) {
            int genRes = -1;
            // Gender 1 maps to the female label and 2 to the male label. Any other value leaves
            // genderView showing whatever it held before, though the value is still saved.
            if (user.gender == 1) {
                genRes = R.string.gender_female;
            } else if (user.gender == 2) {
                genRes = R.string.gender_male;
            }
            if (genRes != -1) {
                genderView.setText(genRes);
            }
        }

        dialog.cleanUp();
    }

    /**
     * With no user there is nothing to confirm, and the session ends at once.
     */
    public void onLogoutClick() {
        User user = UserManager.getInstance().getUser();
        if (user == null) {
            finishSession(false);
            return;
        }

        String nuts = buildNutIdList();
        String contentRes = null;
        int confirmRes = -1;
        // An empty name list gives the normal logout text. Otherwise the quoted device names are
        // put into the warning and the confirm button reads as a forced logout.
        if (TextUtils.isEmpty(nuts)) {
            contentRes = getString(R.string.dialog_content_logout_normal);
            confirmRes = R.string.button_continue_logout;
        } else {
            contentRes = getString(R.string.dialog_content_logout_with_nuts, nuts);
            confirmRes = R.string.button_force_logout;
        }
        // The same nuts string is captured for confirmLogout, so the analytics status matches the
        // text the user saw.
        ConfirmDialog.create(this, "", contentRes, false, confirmRes, (dialog, which) -> {
                    confirmLogout(nuts, dialog, which);
                },
                R.string.button_cancel, (dialog, which) -> {
                    dismissLogoutDialog(dialog, which);
                }
        ).show(this);
    }

    /**
     * Joins the names of devices whose state is non-zero as quoted, comma-separated text. For
     * example, A with state 1, B with state 0 and C with state 2 give "A","C" with the quotes
     * kept. It returns an empty string when the list is null, is empty, or every state is 0.
     */
    public final String buildNutIdList() {
        if (nuts != null && !nuts.isEmpty()) {
            String nutList = "";
            for (Nut nut : nuts) {
                if (nut.state != 0) {
                    // A comma goes before every element except the first one joined.
                    if (nutList.isEmpty()) {
                        nutList = nutList + "\"" + nut.name + "\"";
                    } else {
                        nutList = nutList + ",\"" + nut.name + "\"";
                    }
                }
            }
            return nutList;
        }
        return "";
    }

    /**
     * Fills every profile view from the stored user; a missing user leaves the views as they are.
     * It is called at creation and again after a phone or email bind returns OK.
     */
    public void refreshProfile() {
        User user = UserManager.getInstance().getUser();
        if (user == null) {
            return;
        }
        ImageLoader.load(avatarView, user.avatarUrl);

        if (!TextUtils.isEmpty(user.name)) {
            nicknameView.setText(user.name);
        }

        if (!TextUtils.isEmpty(user.name)) {
            int genRes = -1;
            if (user.gender == 1) {
                genRes = R.string.gender_female;
            } else if (user.gender == 2) {
                genRes = R.string.gender_male;
            }
            if (genRes != -1) {
                genderView.setText(genRes);
            }
        }

        // Phone
        if (!TextUtils.isEmpty(user.getPhoneNumber())) {
            phoneView.setText(StringUtils.formatPhoneNumber(user.getPhoneNumber()));
            phoneView.setTextColor(getColorCompat(R.color.nut_black));
        } else {
            // To bind
            phoneView.setText(R.string.title_not_set);
            phoneView.setTextColor(getColorCompat(R.color.nut_gray));
        }

        // Email has three display states: no address (gray "not set"), verified (masked address in
        // black, tip hidden) and unverified ("to verify" in red, tip shown). The tip's visibility
        // is left untouched in the no-address case.
        if (user.hasNoEmail()) {
            emailView.setText(R.string.title_not_set);
            emailView.setTextColor(getColorCompat(R.color.nut_gray));
        } else {
            // Has set. To check if it's verified
            boolean verified = user.isEmailVerified();
            String emailText = verified ? StringUtils.maskEmail(user.email.address)
                    : getString(R.string.title_to_verify);
            int emailColor = verified ? R.color.nut_black : R.color.nut_red;
            emailView.setText(emailText);
            emailView.setTextColor(getColorCompat(emailColor));
            findViewById(R.id.tips_unverified_email).setVisibility(verified ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Storage permission is checked and requested before camera, so at most one permission request
     * is in flight per call. The photo picker opens only when both are held.
     */
    public final void pickAvatar() {
        if (PermissionUtils.hasStoragePermission(this)) {
            if (PermissionUtils.hasCameraPermission(this)) {
                PickPhotoBLDialog.newInstance()
                        .setResultListener(this)
                        .show(getSupportFragmentManager());
            } else {
                PermissionUtils.requestCameraPermission(this, 101);
            }
        } else {
            PermissionUtils.requestStoragePermission(this, 102);
        }
    }

    public void initViews() {
        avatarView = findViewById(R.id.head);
        nicknameView = findViewById(R.id.item_nickname);
        genderView = findViewById(R.id.value_gender);
        phoneView = findViewById(R.id.value_phone);
        emailView = findViewById(R.id.value_email);

        // The avatar view and the nickname row are both registered here and handled in onClick by
        // their ids.
        findViewById(R.id.head).setOnClickListener(this);
        findViewById(R.id.item_nickname).setOnClickListener(this);
        findViewById(R.id.layout_gender).setOnClickListener(this);
        findViewById(R.id.layout_phone).setOnClickListener(this);
        findViewById(R.id.layout_email).setOnClickListener(this);
        findViewById(R.id.button_logout).setOnClickListener(this);
    }

    /**
     * Writes the shared User back through UserManager, then calls onUserUpdated; a null user is
     * skipped without either step.
     */
    public final void saveUser(User user) {
        if (user != null) {
            UserManager um = UserManager.getInstance();
            um.saveUser(user);

            onUserUpdated();
        }
    }

    public final void observeNuts(NutViewModel model) {
        if (model != null) {
            // Each emission replaces the mirrored list with the new contents, and a null emission
            // keeps the previous list. The observer is bound to this activity's lifecycle.
            model.getNuts().observe(this, new Observer<List<Nut>>() {
                @Override
                public void onChanged(List<Nut> nut) {
                    if (nut != null) {
                        if (getNuts(MeEditActivity.this) != null) {
                            getNuts(MeEditActivity.this).clear();
                            getNuts(MeEditActivity.this).addAll(nut);
                        }
                    }
                }
            });
        }
    }

    /**
     * Static accessor used by the anonymous observer to reach the nuts field; it returns the live
     * list, not a copy.
     */
    public static List getNuts(MeEditActivity activity) {
        return activity.nuts;
    }

    private void dismissLogoutDialog(DialogFragment dialog, int which) {
        dialog.dismissAllowingStateLoss();
    }

    /**
     * The analytics event is sent before the logout request, so the network status it records is
     * read before any logout work starts.
     */
    private void confirmLogout(String nuts, DialogFragment dialog, int which) {
        String logoutStatus = TextUtils.isEmpty(nuts) ? "value_normal_logout" : "value_force_logout";
        trackLogout(logoutStatus);
        performLogout();
    }

    /**
     * Without a network the session ends at once, with no server call. With a network, both the
     * success and the failure callback close the loading dialog and end the session, so logout
     * always completes locally, whatever the server answers.
     */
    public final void performLogout() {
        boolean hasNetwork = PermissionUtils.isNetworkAvailable(this);
        if (!hasNetwork) {
            finishSession(false);
            return;
        }

        LoadingDialog.show(this);
        ApiClient.accountService().logout()
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(String data) {
                        LoadingDialog.dismiss(MeEditActivity.this);
                        // Exit all
                        finishSession(false);
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        LoadingDialog.dismiss(MeEditActivity.this);
                        finishSession(false);
                    }

                    @Override
                    public boolean shouldHandleError() {
                        return false;
                    }
                });
    }

    /**
     * Unlike logout, deletion needs a network: without one it only shows a toast. On failure the
     * error goes to ApiErrorHandler and the user stays signed in on this screen; only success ends
     * the session.
     */
    public final void deleteAccount2() {
        boolean hasNetwork = PermissionUtils.isNetworkAvailable(this);
        if (!hasNetwork) {
            ToastUtils.show(this, R.string.toast_msg_no_network);
            return;
        }
        LoadingDialog.show(this);
        ApiClient.accountService().deleteAccount()
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(String data) {
                        LoadingDialog.dismiss(MeEditActivity.this);
                        ToastUtils.show(MeEditActivity.this, R.string.delete_account_success);
                        finishSession(false);
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        LoadingDialog.dismiss(MeEditActivity.this);
                        ApiErrorHandler.handle(MeEditActivity.this, error.errorCode, error.errorMsg);
                    }

                    @Override
                    public boolean shouldHandleError() {
                        return false;
                    }
                });
    }

    public final void trackLogout(String status) {
        boolean hasNetwork = PermissionUtils.isNetworkAvailable(this);
        String networkStatus = hasNetwork ? "value_yes" : "value_no";
        Map<String, String> maps = new HashMap<>();
        maps.put("key_logout_status", status);
        maps.put("key_network_status", networkStatus);
        if (nuts != null) {
            // The count is the full list size, including devices with state 0. Three devices with
            // one at state 0 therefore report "3" here, while the warning lists two names.
            maps.put("key_device_bind_count", "" + nuts.size());
        }
        Analytics.onEvent(this, "event_logout", maps);
    }
}
