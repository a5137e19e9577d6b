/*
 * Lists the users that one locator is shared with and lets the owner rename or remove each share,
 * or open the invite screen. The locator comes in as the "locator" extra, and without it the
 * screen closes. On start, loadShareUsers fetches the share records into locators and copies each
 * record's user into shareUsers, which backs the list. Renaming and deleting both look up the
 * matching record in locators by user id and send that record's uuid to the server. The local list
 * changes only after the server answers.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zenranor.blehunter.ImageLoader;
import com.zenranor.blehunter.LocatorParser;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.Friend;
import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import com.zenranor.blehunter.rxApi.model.ApiError;
import app.shared.core.ui.adapter.recycler.SimpleRecyclerAdapter;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;
import com.zenranor.blehunter.ui.adapter.recycler.wrapper.EmptyViewAdapter;
import com.zenranor.blehunter.ui.fragment.dialog.ConfirmDialog;
import com.zenranor.blehunter.ui.fragment.dialog.InputTextDialog;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import lib.app.core.ui.widget.dialog.DialogButtonListener;
import com.zenranor.blehunter.ui.widget.CircleImageView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Implements DialogButtonListener so that the rename dialog reports back through onClick, keyed by
 * the dialog's tag.
 */
public class ShareGPSManageActivity extends BaseActivity implements DialogButtonListener {
    private RecyclerView listView;
    private SimpleRecyclerAdapter<Friend> adapter;
    /**
     * Share records from the last load, one per shared user; findLocatorByUserId searches this
     * list to get the uuid that update and delete requests need.
     */
    private ArrayList<Locator> locators = new ArrayList<>();
    /**
     * Rows shown by the adapter; it is changed in place and followed by notifyDataSetChanged,
     * never reassigned.
     */
    private ArrayList<Friend> shareUsers = new ArrayList<>();
    /**
     * The locator being managed; it is required, and it is also passed on to the invite screen.
     */
    private Locator locator;
    /**
     * The friend whose name was last tapped, read when the rename dialog returns.
     */
    private Friend selectedUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_manage);
        setToolbarTitle(R.string.settings_share_manage);
        Intent data = getIntent();
        if (data != null) {
            locator = data.getParcelableExtra("locator");
        }
        // Finishing and returning here keeps setupList from reading locator.uuid on a null
        // locator.
        if (locator == null) {
            finish();
            return;
        }

        setupList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_share) {
            // At 50 or more shares the limit alert is shown instead: with 49 entries the invite
            // screen opens, with 50 it does not.
            if (shareUsers != null && shareUsers.size() >= 50) {
                showShareLimitDialog();
            } else {
                Intent intent = new Intent(this, SendShareInviteActivity.class);
                intent.putExtra("locator", locator);
                startActivity(intent);
            }
        }
        // The super result is returned for every item, including the handled add action.
        return super.onOptionsItemSelected(item);
    }

    private void setupList() {
        listView = findViewById(R.id.rv_list);
        // Each row binds the avatar and display name, plus two click targets: the name opens the
        // rename dialog and the delete icon opens the delete confirmation.
        adapter = new SimpleRecyclerAdapter<Friend>(this, R.layout.item_share_gps_manage_list, shareUsers) {
            @Override
            public void convert(RecyclerViewHolder viewHolder, final Friend friend, final int position) {
                ImageLoader.loadAvatar((CircleImageView) viewHolder.getView(R.id.civ_share_gps_manage_avatar), friend.avatarUrl);
                viewHolder.setText(R.id.tv_share_gps_manage_name, friend.getDisplayName());
                viewHolder.setOnClickListener(R.id.tv_share_gps_manage_name, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored so onClick knows which friend the dialog was for; the
                        // "input_text" tag is what onClick switches on.
                        selectedUser = friend;
                        InputTextDialog.create(ShareGPSManageActivity.this, friend.getDisplayName(), ShareGPSManageActivity.this, 20)
                                .show(getSupportFragmentManager(), "input_text");
                    }
                });
                viewHolder.setOnClickListener(R.id.iv_share_gps_manage_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity's locator is used only for the confirmation text; the
                        // delete request uses the record found by user id.
                        confirmDeleteShareUser(locator, friend);
                    }
                });
            }
        };
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
        // With an empty uuid nothing is fetched, and the list stays empty without the empty view.
        if (!TextUtils.isEmpty(locator.uuid)) {
            loadShareUsers(locator.uuid);
        }
    }

    private void showEmptyView() {
        // Wraps the existing adapter and swaps it in, so the placeholder layout appears when there
        // are no rows.
        EmptyViewAdapter adapter4EmptyView = new EmptyViewAdapter(adapter);
        adapter4EmptyView.setEmptyView(R.layout.view_share_manage_empty);
        listView.setAdapter(adapter4EmptyView);
    }

    @Override
    public void onClick(DialogFragment dialog, int which) {
        String tag = dialog.getTag();
        // Only the "input_text" tag is handled; any other dialog tag falls through and does
        // nothing.
        switch (tag) {
            case "input_text":
                String alias = ((InputTextDialog) dialog).getInputText();
                if (selectedUser != null) {
                    String oldAlias = selectedUser.alias;
                    // The new alias is set just long enough for updateShareUserAlias to capture
                    // it, then restored. If "Tom" is renamed to "Dad", the request sends "Dad"
                    // while the row keeps showing "Tom" until onSuccess writes "Dad".
                    selectedUser.alias = alias;
                    updateShareUserAlias(selectedUser);
                    selectedUser.alias = oldAlias;
                }
                break;
        }
    }

    /**
     * Linear search that returns the first record whose user id matches, or null for an empty id
     * or no match.
     */
    private Locator findLocatorByUserId(String userId) {
        if (TextUtils.isEmpty(userId)) return null;
        for (Locator locator : locators) {
            // Records with no user are skipped.
            if (locator.user != null && locator.user.userId.equals(userId))
                return locator;
        }
        return null;
    }

    /**
     * 删除一个用户共享
     */
    private void removeShareUser(String userId) {
        // Removes every entry with this id, not only the first, and then refreshes the list once.
        if (TextUtils.isEmpty(userId)) return;
        if (shareUsers == null || shareUsers.isEmpty()) return;
        Iterator<Friend> it = shareUsers.iterator();
        while(it.hasNext()){
            Friend u = it.next();
            if (userId.equals(u.userId)) {
                it.remove();
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void updateShareUserAlias(final Friend user) {
        if (user == null) return;
        String gpsId = "";
        Locator lc = findLocatorByUserId(user.userId);
        // The gpsId is the matching record's uuid, not the activity's locator; without a match no
        // request is sent.
        if (lc != null) gpsId = lc.uuid;
        if (TextUtils.isEmpty(gpsId)) return;
        // Captured before the call, because onClick restores the old alias right after this method
        // returns.
        final String newAlias = user.alias;
        LoadingDialog.show(ShareGPSManageActivity.this);
        ApiClient.locatorService().updateShareUser(gpsId, ApiClient.params("alias", user.alias)).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                LoadingDialog.dismiss(ShareGPSManageActivity.this);
                //update alias
                for (Friend u : shareUsers) {
                    // The alias is updated on the first entry with the same user id, and the loop
                    // stops there.
                    if (u.userId.equals(user.userId)) {
                        u.alias = newAlias;
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }

            @Override
            public void onFailure(ApiError error) {
                LoadingDialog.dismiss(ShareGPSManageActivity.this);
                ApiErrorHandler.handle(ShareGPSManageActivity.this, error.errorCode, error.errorMsg);
            }
        });
    }

    private void loadShareUsers(String gpsId) {
        LoadingDialog.show(this);
        ApiClient.locatorService().getShareUsers(gpsId).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                LoadingDialog.dismiss(ShareGPSManageActivity.this);
                JSONObject jData = ApiClient.parseJson(response);
                if (jData != null) {
                    // A missing or empty "locators" string leaves the list untouched and shows no
                    // empty view.
                    String dataStr = jData.optString("locators");
                    if (!TextUtils.isEmpty(dataStr)) {
                        // The parsed list replaces locators, while users are appended to
                        // shareUsers without clearing it, which holds because this runs once from
                        // setupList.
                        locators = LocatorParser.parseLocators(dataStr);
                        if (locators != null && !locators.isEmpty()) {
                            for (Locator l : locators) {
                                shareUsers.add(l.user);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            showEmptyView();
                        }
                    }
                }
            }

            @Override
            public void onFailure(ApiError error) {
                LoadingDialog.dismiss(ShareGPSManageActivity.this);
                ApiErrorHandler.handle(ShareGPSManageActivity.this, error.errorCode, error.errorMsg);
            }
        });
    }

    private void deleteShareUser2(final String userId) {
        if (TextUtils.isEmpty(userId)) return;
        String gpsId = "";
        Locator lc = findLocatorByUserId(userId);
        if (lc != null) gpsId = lc.uuid;
        // Returns without a request when no record matches, so the row stays.
        if (TextUtils.isEmpty(gpsId)) return;
        LoadingDialog.show(ShareGPSManageActivity.this);
        ApiClient.locatorService().deleteShareUser(gpsId).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                LoadingDialog.dismiss(ShareGPSManageActivity.this);
                // The row is removed only after the server confirms.
                removeShareUser(userId);
            }

            @Override
            public void onFailure(ApiError error) {
                LoadingDialog.dismiss(ShareGPSManageActivity.this);
                // Error code 316 still removes the user locally. Other errors leave the list as is
                // and are passed to ApiErrorHandler.
                if (error.errorCode == 316) {
                    removeShareUser(userId);
                } else {
                    ApiErrorHandler.handle(ShareGPSManageActivity.this, error.errorCode, error.errorMsg);
                }
            }
        });
    }

    private void confirmDeleteShareUser(Locator locator, final Friend user) {
        // Returns if either argument is null.
        if (locator == null | user == null) return;
        ConfirmDialog.create(this, "", getString(R.string.dmsg_delete_share_gps, locator.getDisplayName())
                , R.string.dbtn_confirm, (dialog, which) -> deleteShareUser2(user.userId)).show(this);
    }

    private void showShareLimitDialog() {
        // Shown from the add action once the share count reaches 50.
        ConfirmDialog.createAlert(this, R.string.dtitle_share_out_of_limit, R.string.dmsg_gps_share_limit,
                R.string.dbtn_ok, null).show(this);
    }
}
