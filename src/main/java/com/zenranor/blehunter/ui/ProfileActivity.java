/*
 * Shows a friend's profile from the Locator passed in the intent and lets the user set an alias or
 * delete the friend. Alias edits update the labels at once, then send only the alias field to the
 * server and save the locator locally on success. Deletion asks for confirmation and then calls
 * the delete API. On success, or on error code 334, it removes the local database row, the cleaned
 * locator data and the cached receipt file, then closes the screen.
 */
package com.zenranor.blehunter.ui;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.ImageLoader;
import com.zenranor.blehunter.util.LocatorCleaner;
import com.zenranor.blehunter.util.StorageUtil;
import com.zenranor.blehunter.entity.Friend;
import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.provider.LocatorDao;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.ui.fragment.dialog.ConfirmDialog;
import com.zenranor.blehunter.ui.fragment.dialog.InputTextDialog;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import lib.app.core.ui.widget.dialog.DialogButtonListener;
import com.zenranor.blehunter.ui.widget.CircleImageView;

import java.io.File;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {
    private TextView aliasText;
    private TextView nicknameText;
    private TextView setAliasButton;
    private TextView deleteButton;

    private Locator locator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);
        setToolbarTitle(R.string.friend_profile_title);
        locator = this.getIntent().getParcelableExtra("locator");
        aliasText = (TextView) findViewById(R.id.tv_alias);
        nicknameText = (TextView) findViewById(R.id.tv_nickname);
        setAliasButton = (TextView) findViewById(R.id.tv_set_alias);
        deleteButton = (TextView) findViewById(R.id.tv_delete);
        setAliasButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        Friend friend = locator.user;

        // With no alias the nickname fills the main line and the second line keeps its layout
        // text; with an alias the alias is the main line and the nickname goes into a formatted
        // second line.
        if (TextUtils.isEmpty(locator.alias)) {
            aliasText.setText(friend.nickname);
        } else {
            aliasText.setText(locator.alias);
            nicknameText.setText(getString(R.string.friend_profile_nickname, friend.nickname));
        }

        CircleImageView avatarView = (CircleImageView) findViewById(R.id.civ_avatar);

        ImageLoader.loadAvatar(avatarView, friend.avatarUrl);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.tv_delete) {
            confirmDeleteFriend(locator);
        } else if (id == R.id.tv_set_alias) {
            InputTextDialog.create(this, locator.alias, new DialogButtonListener() {
                @Override
                public void onClick(DialogFragment dialog, int which) {
                    final String alias = ((InputTextDialog) dialog).getInputText();
                    // Unchanged input does nothing: no label update and no request.
                    if (!alias.equals(locator.alias)) {
                        // The alias is changed in memory before the request; only a successful
                        // response stores it through LocatorDao.
                        locator.alias = alias;
                        // A non-empty alias takes the main line and the nickname is shown below it;
                        // an empty alias puts the nickname back on the main line.
                        Friend friend = locator.user;
                        if (TextUtils.isEmpty(locator.alias)) {
                            aliasText.setText(friend.nickname);
                            nicknameText.setText(null);
                        } else {
                            aliasText.setText(locator.alias);
                            nicknameText.setText(getString(R.string.friend_profile_nickname, friend.nickname));
                        }

                        ApiClient.locatorService()
                                .modifyLocator(locator.uuid, ApiClient.params("alias", locator.alias))
                                .enqueue(new ApiCallback() {
                                    @Override
                                    public void onSuccess(String content) {
                                        LocatorDao.getInstance().save(locator);
                                    }

                                    @Override
                                    public void onFailure(ApiError apiError) {
                                        // If the screen is already closing, the error is not
                                        // shown.
                                        if (isFinishing()) return;
                                        ApiErrorHandler.handle(ProfileActivity.this, apiError.errorCode, apiError.errorMsg);
                                    }
                                });
                    }
                }
            }, 20).show(this);
        }
    }

    /**
     * All local cleanup is keyed by the locator id; an empty id returns without touching anything.
     */
    private void deleteLocatorCache(String locatorId) {
        if (TextUtils.isEmpty(locatorId)) {
            return;
        }

        LocatorDao.getInstance().delete(locatorId);
        LocatorCleaner.clean(getApplicationContext(), locatorId);

        // The cached receipt is a file named after the locator id inside the "/rec" directory; the
        // result of delete is ignored.
        File receiptCacheDir = StorageUtil.getDir(getApplicationContext(), "/rec");
        new File(receiptCacheDir.getAbsolutePath(), locatorId)
                .delete();
    }

    private void confirmDeleteFriend(final Locator locator) {
        if (null == locator) return;

        // Confirming runs deleteFriend with the locator's uuid; the message names the friend by
        // display name.
        ConfirmDialog.create(this,
                getString(R.string.dtitle_delete_friend),
                getString(R.string.dmsg_delete_friend, locator.getDisplayName()),
                R.string.dbtn_delete,
                (dialog, which) -> deleteFriend(locator.uuid)).show(this);
    }

    private void deleteFriend(final String locatorId) {
        LoadingDialog.show(this);
        ApiClient.locatorService()
                .deleteLocator(locatorId)
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(String content) {
                        LoadingDialog.dismiss(ProfileActivity.this);
                        deleteLocatorCache(locatorId);
                        finish();
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        LoadingDialog.dismiss(ProfileActivity.this);
                        // Error code 334 is handled like success: the local cache is cleared and
                        // the screen closes. Any other code is shown through ApiErrorHandler and
                        // the screen stays open.
                        if (error.errorCode == 334) {
                            deleteLocatorCache(locatorId);
                            finish();
                        } else {
                            ApiErrorHandler.handle(ProfileActivity.this, error.errorCode, error.errorMsg);
                        }
                    }
                });
    }
}
