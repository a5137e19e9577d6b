/*
 * Shows who a single device (the Nut passed in the "nut" extra) is shared with, lets the owner
 * invite more users by email, phone or the look-for-share screen, and removes shares. The share
 * list is fetched from the share service into sharedUsers, which the row adapter also holds, and
 * every change is also written onto nut and persisted with saveNutLocal. Invites and deletions
 * each show a LoadingDialog that both callbacks dismiss. A successful invite reloads the list from
 * the server, while a deletion is applied locally. On back press the updated nut is returned to
 * the caller as the result.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.db.entity.ShareUserInfo;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.DeleteSharedRequestBody;
import com.zenranor.blehunter.rxApi.model.InviteShareRequestBody;
import com.zenranor.blehunter.ui.widget.CircleImageView;

import com.zenranor.blehunter.Analytics;
import com.zenranor.blehunter.LocatorParser;
import com.zenranor.blehunter.ImageLoader;
import app.shared.core.account.UserManager;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import app.shared.core.ui.adapter.recycler.SimpleRecyclerAdapter;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;
import app.tracker.core.ui.widget.recycler.wrapper.HeaderFooterAdapter;
import app.shared.core.ui.dialog.common.ActionSheet;
import com.zenranor.blehunter.ui.fragment.dialog.BaseDialog;
import com.zenranor.blehunter.ui.fragment.dialog.ConfirmDialog;
import lib.app.core.ui.widget.dialog.DialogButtonListener;
import com.zenranor.blehunter.ui.fragment.dialog.InputTextDialog;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import app.shared.core.util.AppUtils;
import app.shared.core.util.PermissionUtils;
import app.shared.core.util.ToastUtils;
import lib.core.app.util.ValidationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ShareManageActivity extends BaseActivity implements BaseDialog.OnDialogInputListener, DialogButtonListener {

    /**
     * Stays null when the intent has no "nut" extra. The reload, invite and removal paths then do
     * nothing, but the delete handler reads this field without a check.
     */
    public Nut nut;
    /**
     * The row adapter is built over this exact instance, so it is only ever changed in place
     * (clear, addAll, iterator removal) and never reassigned.
     */
    public ArrayList<ShareUserInfo> sharedUsers = new ArrayList<>();
    public View headerView;
    public RecyclerView recyclerView;
    /**
     * Wraps the row adapter to add the invite header, so change notifications for sharedUsers are
     * sent through this wrapper.
     */
    public HeaderFooterAdapter<ShareUserInfo> wrappedAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_manage);
        setToolbarTitle(R.string.management);
        // The intent is read through getSafeIntent. When the extra is missing, nut
        // stays null and no share list is loaded.
        nut = getSafeIntent(getIntent()).getParcelableExtra("nut");
        initViews();
        if (nut != null) {
            loadSharedUsers(nut.uuid);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            // Checks the share count on the nut itself, not on sharedUsers: with 20 or more
            // entries only the limit alert appears. With a missing nut or list, the action sheet
            // is always offered.
            if(null != nut && null != nut.sharedUsers && nut.sharedUsers.size() >= 20) {
                showShareLimitDialog();
            } else {
                ActionSheet.newInstance().setListener(this).show(getSupportFragmentManager());
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both launches of LookForShareActivity use request code 0x01. The share list is reloaded
        // whatever resultCode comes back.
        if (requestCode == 0x01) {
            if (nut != null) {
                loadSharedUsers(nut.uuid);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Returns the nut, including any share list changed on this screen, with RESULT_OK even
        // when nothing was changed.
        Intent data = new Intent();
        data.putExtra("nut", nut);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    public final void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_manage);
        // Each row shows one ShareUserInfo from sharedUsers. Its delete button captures that entry
        // and reads the nut field only when it is clicked.
        SimpleRecyclerAdapter<ShareUserInfo> simpleRecyclerAdapter = new SimpleRecyclerAdapter<ShareUserInfo>(this, R.layout.item_share_user, sharedUsers) {
            @Override
            public void convert(RecyclerViewHolder holder, final ShareUserInfo info, int pos) {
                CircleImageView vAvatar = (CircleImageView) holder.getView(R.id.iv_share_avatar);
                ImageLoader.loadAvatar(vAvatar, info.avatar);
                holder.setText(R.id.tv_share_name, info.name);
                holder.setOnClickListener(R.id.tv_share_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteConfirm(nut, info);
                    }
                });
            }
        };

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The plain adapter is attached first and is replaced by the header wrapper only when the
        // header inflates.
        recyclerView.setAdapter(simpleRecyclerAdapter);

        wrappedAdapter = new HeaderFooterAdapter<>(simpleRecyclerAdapter);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent, so the header is attached only through the wrapper.
        headerView = inflater.inflate(R.layout.header_share_manage, null);
        if (headerView != null) {
            View btnInviteEmail = headerView.findViewById(R.id.btn_invite_share_email);
            btnInviteEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText et = (EditText) headerView.findViewById(R.id.et_invite_share_email);
                    String email = et.getText().toString().trim();
                    inviteByEmail(email);
                }
            });

            View btnInvitePhone = headerView.findViewById(R.id.btn_invite_share_phone);
            btnInvitePhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText et = (EditText) headerView.findViewById(R.id.et_invite_share_phone);
                    String phone = et.getText().toString().trim();
                    inviteByPhone(phone);
                }
            });

            View tvLookForShare = headerView.findViewById(R.id.tv_look_for_share);
            tvLookForShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLookForShare();
                }
            });

            wrappedAdapter.addHeaderView(headerView);
            recyclerView.setAdapter(wrappedAdapter);
        }
    }

    public final void inviteByEmail(String email) {
        // Nothing happens unless checkOperable returns true. An empty or invalid address shows a
        // toast, and a null nut makes a valid address do nothing.
        if (checkOperable()) {
            if (!TextUtils.isEmpty(email) && ValidationUtils.isValidEmail(email)) {
                if (nut != null) {
                    trackShareEvent(nut, "value_email");
                    // The same timestamp string goes into both the signature and the request body,
                    // so the two always agree.
                    String timestamp = String.valueOf(AppUtils.currentTimeMillis());
                    String sign = buildInviteSignature(nut, timestamp);
                    InviteShareRequestBody body = InviteShareRequestBody.createWithEmail(nut.uuid,
                            timestamp, sign, email);
                    sendInvite(body);
                }
            } else {
                ToastUtils.show(this, R.string.email_malformation);
            }
        }
    }

    public final void inviteByPhone(String phoneNumber) {
        if (checkOperable()) {
            // Starts from the default country code and uses the signed-in user's code instead when
            // it is non-empty. That code both validates the number and is sent with it.
            String countryCode = PermissionUtils.getDefaultCountryCode(this);
            User user = UserManager.getInstance().getUser();
            if (user != null && !TextUtils.isEmpty(user.getCountryCode())) {
                countryCode = user.getCountryCode();
            }
            if (!TextUtils.isEmpty(phoneNumber) && PermissionUtils.isValidPhone(countryCode, phoneNumber)) {
                if (nut != null) {
                    trackShareEvent(nut, "value_phone");
                    String timestamp = String.valueOf(AppUtils.currentTimeMillis());
                    String sign = buildInviteSignature(nut, timestamp);
                    InviteShareRequestBody body = InviteShareRequestBody.createWithMobile(nut.uuid,
                            timestamp, sign, countryCode, phoneNumber);
                    sendInvite(body);
                }
            } else {
                ToastUtils.show(this, R.string.phone_malformation);
            }
        }
    }

    public final String buildInviteSignature(Nut nut, String timestamp) {
        // Stays empty when there is no nut or no signed-in user, and the invite is then still sent
        // with an empty sign.
        String signature = "";
        if (nut != null) {
            User user = UserManager.getInstance().getUser();
            if (user != null) {
                // The three values are joined with no separator. For example, user uuid "u1", nut
                // uuid "n1" and timestamp "1000" give the hash input "u1n11000", which is then
                // encoded.
                signature = PermissionUtils.encode(PermissionUtils.hash(user.uuid + nut.uuid + timestamp));
            }
        }
        return signature;
    }

    public final void openLookForShare() {
        if (checkOperable()) {
            Intent intent = new Intent(ShareManageActivity.this, LookForShareActivity.class);
            intent.putExtra("nut", nut);
            // Request code 0x01 makes onActivityResult reload the share list when that screen
            // returns.
            launchForResult(intent, 0x01);
            trackShareEvent(nut, "value_qrcode");
        }
    }

    public final void loadSharedUsers(String nutId) {
        // Returns before any loading dialog is shown, so no dialog is left open.
        if (TextUtils.isEmpty(nutId)) {
            return;
        }
        LoadingDialog.show(ShareManageActivity.this);
        ApiClient.shareService().getSharedUsers(ApiClient.params("articleUUID", nutId))
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                        LoadingDialog.dismiss(ShareManageActivity.this);
                        JSONObject object = ApiClient.parseJson(response);
                        if (object != null) {
                            String records = object.optString("shareRecords");
                            // A missing or empty "shareRecords" field leaves the shown list and
                            // the nut unchanged.
                            if (!TextUtils.isEmpty(records)) {
                                List<ShareUserInfo> list = LocatorParser.parseShareRecords(records);
                                if (list != null && !list.isEmpty()) {
                                    // Only a non-empty result replaces the rows. The cast needs
                                    // parseShareRecords to return an ArrayList, or a
                                    // ClassCastException is thrown.
                                    setSharedUsers((ArrayList<ShareUserInfo>) list);
                                    // Dereferences nut without a check. Every caller here first
                                    // checks nut for null before calling.
                                    nut.setSharedUsers(list);
                                    saveNutLocal(nut);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        LoadingDialog.dismiss(ShareManageActivity.this);
                    }
                });
    }

    public final void sendInvite(InviteShareRequestBody body) {
        if (body != null) {
            LoadingDialog.show(ShareManageActivity.this);
            // A null body sends nothing and shows no dialog.
            ApiClient.shareService().inviteShareNut(body)
                    .enqueue(new ApiCallback() {
                        @Override
                        public void onSuccess(String response) {
                            LoadingDialog.dismiss(ShareManageActivity.this);
                            ToastUtils.show(ShareManageActivity.this, R.string.invite_success);
                            // Instead of adding the invitee locally, the list is fetched again
                            // from the server.
                            if (ShareManageActivity.this.nut != null) {
                                loadSharedUsers(ShareManageActivity.this.nut.uuid);
                            }
                        }

                        @Override
                        public void onFailure(ApiError error) {
                            LoadingDialog.dismiss(ShareManageActivity.this);
                            ApiErrorHandler.handle(ShareManageActivity.this, error.errorCode, error.errorMsg);
                        }
                    });
        }
    }

    public final void showDeleteConfirm(Nut nut, final ShareUserInfo info) {
        // Does nothing unless both the nut and the entry are present.
        if (nut == null | info == null) {
            return;
        }
        ConfirmDialog
                .create(this, getString(R.string.tips_share_delete_title), getString(R.string.tips_share_delete_content),
                        R.string.btn_delete,
                        (dialog, which) -> onDeleteConfirmed(info, dialog, which)
                )
                .show(this);
    }

    public final void showShareLimitDialog() {
        ConfirmDialog
                .createAlert(this, getString(R.string.tips_share_limit_title), getString(R.string.tips_share_limit_content),
                        R.string.ok, null
                )
                .show(this);
    }

    private void onDeleteConfirmed(ShareUserInfo info, DialogFragment dialog, int which) {
        // Uses the activity's nut field, not the nut argument given to showDeleteConfirm, and
        // ignores which button value is passed.
        deleteShare(nut.uuid, info.userUuid);
    }

    public final void deleteShare(String nutId, final String userId) {
        if (TextUtils.isEmpty(nutId)) {
            return;
        }
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        LoadingDialog.show(ShareManageActivity.this);
        // Both ids must be non-empty, or no request and no dialog are made.
        ApiClient.shareService().deleteShared(new DeleteSharedRequestBody(nutId, userId))
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                        LoadingDialog.dismiss(ShareManageActivity.this);
                        removeSharedUser(userId);
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        LoadingDialog.dismiss(ShareManageActivity.this);
                        // Error code 316 is handled the same as success and removes the user
                        // locally. Any other error goes to ApiErrorHandler and the list stays as
                        // it is.
                        if(error.errorCode == 316) {
                            removeSharedUser(userId);
                        } else {
                            ApiErrorHandler.handle(ShareManageActivity.this, error.errorCode, error.errorMsg);
                        }
                    }
                });
    }

    public final void trackShareEvent(Nut nut, String entry) {
        HashMap<String, String> params = new HashMap<>();
        // "Null" is sent in place of a missing nut or category, so both keys are always present in
        // the event.
        String name = "Null";
        if (null != nut) {
            // Concatenating with "" turns deviceId into text whatever its type.
            name = "" + nut.deviceId;
        }
        params.put("key_device_id", name);

        String type = "Null";
        if (null != nut && null != nut.category) {
            type = nut.category;
        }
        params.put("key_device_type", type);

        params.put("key_device_share_type", entry);
        Analytics.onEvent(this, "event_device_share", params);
    }

    public final void setSharedUsers(ArrayList<ShareUserInfo> users) {
        // A null or empty list is ignored, so this method never clears the rows. Removal is
        // handled by removeSharedUser.
        if (users == null || users.isEmpty()) {
            return;
        }
        // Clearing and refilling keeps the instance the adapter holds, so the wrapper's notify
        // shows the new rows.
        sharedUsers.clear();
        sharedUsers.addAll(users);
        wrappedAdapter.notifyDataSetChanged();
    }

    public final void removeSharedUser(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // The nut and its stored copy are updated first, even when sharedUsers has no matching
        // row.
        if (nut != null) {
            nut.removeSharedUser(userId);
            saveNutLocal(nut);
        }
        if (sharedUsers != null && !sharedUsers.isEmpty()) {
            // Removes every entry with that userUuid, duplicates included. Going through the
            // iterator avoids a ConcurrentModificationException while the list is walked.
            Iterator<ShareUserInfo> iterator = sharedUsers.iterator();
            while (iterator.hasNext()) {
                if (userId.equals(iterator.next().userUuid)) {
                    iterator.remove();
                }
            }
            wrappedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDialogInput(String tag, Bundle bundle) {
        switch (tag) {
            case "invite_share_1":
                // The two invite input dialogs differ only in their tags, which onClick uses to
                // decide between email and phone.
                InputTextDialog
                        .create(this, "", this, 40)
                        .show(this, "tag_invite_share_email");
                break;
            case "invite_share_2":
                InputTextDialog
                        .create(this, "", this, 40)
                        .show(this, "tag_invite_share_phone");
                break;
            case "invite_share_3":
                // Opens the same screen as openLookForShare, but skips the checkOperable gate and
                // the analytics event.
                Intent intent = new Intent(this, LookForShareActivity.class);
                intent.putExtra("nut", nut);
                launchForResult(intent, 0x01);
                break;
        }
    }

    @Override
    public void onClick(DialogFragment dialog, int which) {
        // Only the two tags set by show trigger an invite; dialogs with other tags are
        // ignored here.
        String tag = dialog.getTag();
        switch (tag) {
            case "tag_invite_share_email":
                String email = ((InputTextDialog) dialog).getInputText();
                inviteByEmail(email);
                break;
            case "tag_invite_share_phone":
                String phoneNumber = ((InputTextDialog) dialog).getInputText();
                inviteByPhone(phoneNumber);
                break;
        }
    }
}
