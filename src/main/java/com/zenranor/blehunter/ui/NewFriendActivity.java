/*
 * Lists pending requests to add a friend or share a tracker and lets the user accept or reject
 * each one through the server. loadApplyList fills the adapter's requests once at start, behind a
 * loading dialog. Accepting calls handleApply with true, which on success returns RESULT_OK and
 * finishes so the caller can refresh its locators. Rejecting is offered from a long-press popup,
 * calls it with false and removes only that row locally. The adapter's requests list and the
 * dialog field are shared between the row listeners and these callbacks.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenranor.blehunter.ImageLoader;
import com.zenranor.blehunter.LocatorParser;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.Friend;
import com.zenranor.blehunter.entity.FriendRequest;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.HandleApplyLocatorRequestBody;
import com.zenranor.blehunter.ui.fragment.dialog.ConfirmDialog;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import com.zenranor.blehunter.ui.widget.CircleImageView;
import com.zenranor.blehunter.ui.widget.PopupMenuHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class NewFriendActivity extends BaseActivity {

    private NewFriendAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Holds the most recent long-press popup; each long press replaces it, and the popup's click
     * handler dismisses whatever it holds at that moment.
     */
    private PopupMenuHelper dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_friend_manage);
        setToolbarTitle(R.string.friend_list_item_new_friend);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_icon, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_icon) {
            // Unlike the list screen, this opens AddActivity without waiting for a result, so
            // nothing here refreshes after an add.
            startActivity(new Intent(this, AddActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_list);
        adapter = new NewFriendAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        loadApplyList();
    }

    private void setEmptyVisible(boolean visible){
        findViewById(R.id.rl_new_friend_empty).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showExpiredDialog(){
        ConfirmDialog.create(this, 0,
                R.string.dmsg_gps_share_expired, R.string.dbtn_confirm, null).show(this);
    }

    private void loadApplyList() {
        LoadingDialog.show(this);
        ApiClient.locatorService().getApplyLocator().enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The dialog is dismissed first in both callbacks so no branch, including an
                // unparsable response, leaves it showing.
                LoadingDialog.dismiss(NewFriendActivity.this);
                JSONObject jsonObject = ApiClient.parseJson(response);
                if(jsonObject == null){
                    return;
                }
                String data = jsonObject.optString("data");
                // The list is replaced, not merged. When it comes back null or empty only the
                // empty view is shown; getItemCount treats a null list as zero rows.
                adapter.requests = LocatorParser.parseFriendRequests(data);
                if (adapter.requests == null || adapter.requests.isEmpty()) {
                    setEmptyVisible(true);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(ApiError error) {
                LoadingDialog.dismiss(NewFriendActivity.this);
                ApiErrorHandler.handle(NewFriendActivity.this, error.errorCode, error.errorMsg);
            }
        });
    }

    /**
     * Sends the accept or reject decision for one request id. Accept finishes the screen with
     * RESULT_OK rather than updating the row; reject keeps the screen open and drops the row via
     * removeRequest.
     */
    private void handleApply(final String applyId, final boolean accept){
        LoadingDialog.show(this);
        // "1" accepts the request, "2" rejects it
        String state = accept ? "1" : "2";
        ApiClient.locatorService().handleApplyLocator(HandleApplyLocatorRequestBody.createHandleBody(applyId, state))
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                        LoadingDialog.dismiss(NewFriendActivity.this);
                        if(accept) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            adapter.removeRequest(applyId);
                        }
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        LoadingDialog.dismiss(NewFriendActivity.this);
                        // Error code 332 gets the share-expired dialog; every other code goes to
                        // the shared error handler.
                        if (error.errorCode == 332) {
                            showExpiredDialog();
                        } else{
                            ApiErrorHandler.handle(NewFriendActivity.this, error.errorCode, error.errorMsg);
                        }
                    }
                });
    }

    class NewFriendAdapter extends RecyclerView.Adapter {
        private ArrayList<FriendRequest> requests;
        private final LayoutInflater inflater = LayoutInflater.from(NewFriendActivity.this);

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((NewFriendViewHolder) holder, position);
        }


        public NewFriendViewHolder createItemHolder(ViewGroup parent, int viewType) {
            return new NewFriendViewHolder(inflater.inflate(R.layout.item_new_friend_manage_list, parent, false));
        }

        public void bindItem(NewFriendViewHolder holder, int position) {
            final FriendRequest request = requests.get(position);
            // Rows missing an applicant, a locator or a target are shown blank.
            if (request.applicant != null && request.locator != null && request.locator.getTarget() != null) {
                // Friend targets get the add-request label and all other targets the share-request
                // label.
                boolean isFriend = request.locator.getTarget() instanceof Friend;
                ImageLoader.loadAvatar(holder.avatar, request.applicant.avatarUrl);
                holder.nameView.setText(request.applicant.nickname);
                holder.stateView.setText(isFriend ? R.string.friend_list_state_request_add : R.string.gps_list_state_request_share);
            } else {
                holder.avatar.setImageDrawable(null);
                holder.nameView.setText("");
                holder.stateView.setText("");
            }
        }


        @Override
        public int getItemCount() {
            return requests == null ? 0 : requests.size();
        }

        /**
         * Removes the first request whose id equals applyId and updates the empty view to match.
         * The loop breaks straight after removal, since continuing a for-each over a list it just
         * modified could throw ConcurrentModificationException. An empty id returns at once; an id
         * with no match changes nothing.
         */
        public void removeRequest(String applyId){
            if(TextUtils.isEmpty(applyId)){
                return;
            }
            for(FriendRequest request : requests) {
                if(request.id.equals(applyId)){
                    requests.remove(request);
                    notifyDataSetChanged();
                    setEmptyVisible(requests.isEmpty());
                    break;
                }
            }
        }


        public class NewFriendViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout layout;
            CircleImageView avatar;
            TextView nameView;
            TextView stateView;
            TextView acceptView;

            NewFriendViewHolder(View itemView) {
                super(itemView);
                layout = (RelativeLayout) itemView.findViewById(R.id.rl_new_friend_delete);
                avatar = (CircleImageView) itemView.findViewById(R.id.civ_new_friend_manage_avatar);
                nameView = (TextView) itemView.findViewById(R.id.tv_new_friend_manage_name);
                stateView = (TextView) itemView.findViewById(R.id.tv_new_friend_manage_state);
                acceptView = (TextView) itemView.findViewById(R.id.tv_new_friend_manage_accept);
                acceptView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time because rows shift as requests are
                        // removed; NO_POSITION means the row is being removed or laid out.
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        FriendRequest request = requests.get(position);
                        // Accept requires a locator with a target, the same fields bindItem needs
                        // to show the request.
                        if(request != null && request.locator != null && request.locator.getTarget() != null){
                            handleApply(request.id,true);
                        }
                    }
                });
                layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The popup's listener runs later, so it re-reads the position and
                        // bounds-checks it against the current list before rejecting.
                        dialog = new PopupMenuHelper(NewFriendActivity.this, v, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                int position = getAdapterPosition();
                                if(adapter.requests == null || position == RecyclerView.NO_POSITION
                                        || position >= adapter.requests.size()){
                                    return;
                                }
                                FriendRequest request = adapter.requests.get(position);
                                if(request != null && request.applicant != null){
                                    handleApply(request.id,false);
                                }
                            }
                        });
                        // Returning false leaves the long click unconsumed.
                        return false;
                    }
                });
            }
        }
    }

}
