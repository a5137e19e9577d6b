/*
 * Shows the signed-in user's locators, both friends and trackers, in a list backed by a
 * CursorLoader over the locators content provider. Tapping a row opens the edit, profile or
 * tracker settings screen. A header row shows a badge with the count of new requests and opens
 * NewFriendActivity, and the menu opens AddActivity. When either returns RESULT_OK, fetchLocators
 * pulls the list from the server and syncs it into LocatorDao, so the rows shown come only from
 * the loader's cursor, never from the network response directly. The adapter's locators list is
 * the state the loader callbacks and the adapter share.
 */
package com.zenranor.blehunter.ui;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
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
import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.entity.Tracker;
import com.zenranor.blehunter.entity.User;
import app.shared.core.account.UserManager;
import com.zenranor.blehunter.provider.LocatorDao;
import com.wellelio.nutapp.provider.Data;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.ui.widget.CircleImageView;
import com.zenranor.blehunter.util.LocatorCleaner;

import java.util.ArrayList;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.json.JSONObject;

public class LocatorListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private LocatorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_manage);
        setToolbarTitle(R.string.friend_list_title);
        initViews();
        // Loader id 1 is the only id populateList handles. This call comes after initViews because
        // a finished load writes into adapter, which must already exist.
        getLoaderManager().initLoader(1, null, LocatorListActivity.this);
    }


    private void initViews() {
        findViewById(R.id.rl_friend_manage_item_new_friend).setOnClickListener(this);
        // The badge is filled once here from the stored count and is hidden again in onClick once
        // the user opens the requests screen.
        int count = LocatorCleaner.getNewRequestCount(this);
        if(count > 0){
            ((TextView)findViewById(R.id.tv_new_friend_request_count)).setText(""+count);
            findViewById(R.id.fl_new_friend_request).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.fl_new_friend_request).setVisibility(View.GONE);
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_list);
        adapter = new LocatorAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_icon, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_icon) {
            // Request code 2 is matched in onActivityResult to refresh the list after a successful
            // add.
            startActivityForResult(new Intent(this, AddActivity.class), 2);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_friend_manage_item_new_friend:
                // The stored count is cleared and the badge hidden before leaving, so the header
                // shows no stale count when the user comes back.
                LocatorCleaner.clearNewRequestCount(this);
                findViewById(R.id.fl_new_friend_request).setVisibility(View.GONE);
                openNewFriendActivity();
                break;
        }

    }

    private void openNewFriendActivity() {
        // Request code 1 is matched in onActivityResult; NewFriendActivity sets RESULT_OK only
        // after a request is accepted.
        startActivityForResult(new Intent(this, NewFriendActivity.class), 1);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both screens trigger the same server refresh, and only on RESULT_OK; a cancelled flow
        // leaves the stored locators untouched.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    fetchLocators();
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    fetchLocators();
                }
                break;
        }
    }

    /**
     * Adapter over locators, a list that populateList clears and refills on every load; each row
     * shows an avatar and display name and opens a screen chosen by the locator's target type.
     */
    class LocatorAdapter extends RecyclerView.Adapter {
        ArrayList<Locator> locators = new ArrayList<>();
        private final LayoutInflater inflater = LayoutInflater.from(LocatorListActivity.this);

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((LocatorViewHolder) holder, position);
        }

        public LocatorViewHolder createItemHolder(ViewGroup parent, int viewType) {
            return new LocatorViewHolder(inflater.inflate(R.layout.item_friend_manage_list, parent, false));
        }

        /**
         * Friend targets load their avatar through the avatar loader, and Tracker targets use the
         * GPS placeholder as the default image. The click listener captures this row's locator, so
         * it is replaced each time the holder is rebound.
         */
        public void bindItem(LocatorViewHolder holder, int position) {
            final Locator locator = locators.get(position);
            if (locator != null) {
                if(locator.getTarget() instanceof Friend) {
                    ImageLoader.loadAvatar(holder.avatar, locator.getAvatar());
                } else if(locator.getTarget() instanceof Tracker){
                    ImageLoader.load(holder.avatar, locator.getAvatar(), R.drawable.img_default_nut_gps);
                }
                holder.nameView.setText(locator.getDisplayName());
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = null;
                        // The self check runs before the type checks, so the user's own entry
                        // opens MeEditActivity whatever its target is; a locator matching none of
                        // the three cases opens nothing.
                        if (isSelf(locator.uuid)) {
                            intent = new Intent(LocatorListActivity.this, MeEditActivity.class);
                        } else if(locator.getTarget() instanceof Friend) {
                            intent = new Intent(LocatorListActivity.this, ProfileActivity.class);
                        } else if(locator.getTarget() instanceof Tracker){
                            intent = new Intent(LocatorListActivity.this, NutGPSSettingActivity.class);
                        }
                        if (intent != null) {
                            intent.putExtra("locator", locator);
                            startActivity(intent);
                        }
                    }
                });
            }
        }

        /**
         * Returns false when no user is signed in, so no row is treated as self.
         */
        private boolean isSelf(String lid) {
            User user = UserManager.getInstance().getUser();
            return user != null && user.uuid.equals(lid);
        }

        @Override
        public int getItemCount() {
            return locators == null ? 0 : locators.size();
        }


        class LocatorViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout layout;
            CircleImageView avatar;
            TextView nameView;

            LocatorViewHolder(View itemView) {
                super(itemView);
                layout = (RelativeLayout) itemView.findViewById(R.id.rl_friend_manage_list);
                avatar = (CircleImageView) itemView.findViewById(R.id.civ_friend_manage_avatar);
                nameView = (TextView) itemView.findViewById(R.id.tv_friend_manage_name);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        User user = UserManager.getInstance().getUser();
        String uid =user == null ? "" : user.uuid;
        // Only rows whose user_id equals the signed-in user's uuid are loaded; with no user the
        // argument becomes an empty string. Sort order is left to the provider.
        return new CursorLoader(this, Data.Locators.CONTENT_URI, LocatorDao.PROJECTION, "user_id = ? ",
                new String[]{uid}, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor data) {
        populateList(loader, data);
    }

    public void populateList(Loader<Cursor> loader, Cursor cursor) {
        // The list is cleared before reading the cursor so a reload replaces rows instead of
        // appending; a null or empty cursor leaves the list empty, and the notify below then shows
        // no rows.
        adapter.locators.clear();
        switch (loader.getId()) {
            case 1:
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        Locator locator = LocatorDao.getInstance().fromCursor(cursor);
                        if (locator != null) {
                            adapter.locators.add(locator);
                        }
                    }
                }
                if (adapter.locators != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Fetches locators on an io thread and delivers the response on the main thread, where
     * saveLocators writes it into LocatorDao; errors and completion are ignored, leaving the
     * stored list as it was.
     */
    private void fetchLocators(){
        ApiClient.locatorService().getLocators()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(Object t) {
                        saveLocators((String)t);
                    }

                    public void saveLocators(String response) {
                        User self = UserManager.getInstance().getUser();
                        if (self == null) {
                            return;
                        }
                        // When the store is empty, the user's own locator is saved first so the
                        // self entry exists alongside the server's list.
                        if (!LocatorDao.getInstance().hasLocators()) {
                            Locator locator = new Locator().fromUser(self);
                            LocatorDao.getInstance().save(locator);
                        }
                        JSONObject jsonObject = ApiClient.parseJson(response);
                        if(jsonObject == null){
                            return;
                        }
                        // optString returns an empty string for a missing key, so a response
                        // without locators skips the whole sync.
                        String locators = jsonObject.optString("locators");
                        if (!TextUtils.isEmpty(locators)) {
                            ArrayList<Locator> info = LocatorParser.parseLocators(locators);
                            if (info != null) {
                                ArrayList<Locator> all = LocatorDao.getInstance().getAll();
                                // all becomes the stored locators the server no longer returned,
                                // judged by Locator equality. Example: stored {self, A, B} and
                                // server {A, C} give all = {self, B}; B is deleted, self is kept,
                                // then A and C are saved.
                                all.removeAll(info);
                                // remove locators no longer returned by the server, except the user's own
                                for (Locator contact : all) {
                                    if (!contact.uuid.equals(self.uuid)) {
                                        LocatorDao.getInstance().delete(contact.uuid);
                                    }
                                }
                                LocatorDao.getInstance().saveLocators(info);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }
}
