/*
 * Lists the current user's safe regions for the locator passed in the intent, and shows a switch
 * on each row for whether that region's uuid is in the locator's safeRegionIds. At start the
 * activity fetches regions from the server and replaces the local SafeRegionDao table with them,
 * while a CursorLoader on that table filled by user_id fills the shared `regions` list. The list
 * is filled only from the loader's cursor, never straight from the server response. Toggling a
 * switch, or adding a region through SetSafeRegionActivity, edits locator.safeRegionIds in memory
 * and then uploads the whole id list. Deleting a region through a long press removes it on the
 * server first and then from the local table.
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
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.LocatorParser;
import com.zenranor.blehunter.entity.Tracker;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.entity.Friend;
import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.entity.SafeRegion;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.UpdateLocatorSafeRegionBody;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;
import com.zenranor.blehunter.ui.fragment.dialog.ConfirmDialog;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import com.zenranor.blehunter.ui.widget.PopupMenuHelper;
import com.zenranor.blehunter.ui.adapter.recycler.wrapper.EmptyViewAdapter;
import app.shared.core.ui.adapter.recycler.SimpleRecyclerAdapter;
import app.tracker.core.ui.widget.recycler.BaseRecyclerAdapter.OnItemClickListener;
import app.shared.core.account.UserManager;
import com.zenranor.blehunter.provider.SafeRegionDao;
import com.zenranor.blehunter.provider.LocatorDao;
import com.wellelio.nutapp.provider.Data;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SafeRegionManageActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Request code for the add-region flow only; onActivityResult matches on it. Tapping a row
     * uses plain startActivity, so viewing a region returns no result here.
     */
    private final int requestCode = 10;
    /**
     * Read from the "locator" extra and may be null; its safeRegionIds list is changed in place
     * and uploaded as a whole.
     */
    private Locator locator;
    /**
     * Backs regionAdapter by reference; populateRegions clears and refills this same list and
     * never swaps it, so the adapter keeps seeing it.
     */
    private List<SafeRegion> regions = new ArrayList<SafeRegion>();
    private SimpleRecyclerAdapter<SafeRegion> regionAdapter;
    private RecyclerView recyclerView;
    /**
     * Created anew each time the loaded list is empty, wrapping regionAdapter so the empty hint
     * can take its place.
     */
    private EmptyViewAdapter emptyHeaderAdapter;
    /**
     * Kept as a field so the click handler built inside it can dismiss it.
     */
    private PopupMenuHelper itemPopupMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recyclerview);

        setToolbarTitle(R.string.home_safe_region);

        Intent intent = getIntent();
        if (intent != null) {
            locator = intent.getParcelableExtra("locator");
        }

        // Must run before the loader starts, because populateRegions uses recyclerView and
        // regionAdapter.
        initRecyclerView();

        loadSafeRegions();

        // Loader id 1, with no arguments; this activity is its callbacks target.
        getLoaderManager().initLoader(1, null, this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_icon, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add_icon) {
            openAddRegion();
        }

        // The add action is still passed to super after the add screen has been started.
        return super.onOptionsItemSelected(item);
    }

    private void openAddRegion() {
        Intent intent = new Intent(this, SetSafeRegionActivity.class);

        // With a known nut position the new region starts centred on the nut with radius 200;
        // otherwise no "safe_region" extra is sent and the add screen starts with nothing.
        if (locator != null && locator.getNut() != null) {
            // Add Region at nut location
            SafeRegion region = new SafeRegion();
            region.latitude = locator.getNut().latitude;
            region.longitude = locator.getNut().longitude;
            region.radius = (int) 200;
            intent.putExtra("safe_region", region);
        }

        // Edit Mode
        intent.putExtra("edit", true);
        startActivityForResult(intent, this.requestCode);
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        regionAdapter = new SimpleRecyclerAdapter<SafeRegion>(this, R.layout.item_safe_region_list, regions) {
            @Override
            public void convert(RecyclerViewHolder holder, final SafeRegion region, int position) {
                holder.setText(R.id.tv_safe_region_name, region.name);
                holder.setText(R.id.tv_safe_region_desc, region.address);
                // Detach the old listener before setChecked, so that binding a recycled holder
                // does not fire a toggle and start an upload for the previous row.
                holder.setOnCheckedChangeListener(R.id.cb_safe_region_switch, null);
                holder.setChecked(R.id.cb_safe_region_switch, isRegionEnabled(region.uuid));
                holder.setOnCheckedChangeListener(R.id.cb_safe_region_switch, new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Change the in-memory id list first, so the upload sends the new state.
                        setRegionEnabled(region.uuid, isChecked);
                        uploadSafeRegions(locator);
                    }
                });
                // The footer hint shows only on the last row; with 3 regions, only position 2
                // shows it.
                holder.setVisible(R.id.ll_safe_region_bottom, position == regions.size() - 1);
                if (position == regions.size() - 1) {
                    // Picks the hint text by the target's runtime type; any other target type
                    // leaves the hint text as the layout or earlier binding left it.
                    if (locator.getTarget() instanceof Friend) {
                        holder.setText(R.id.tv_safe_region_hint,
                                 getString(R.string.safe_region_friend_hint, locator.getDisplayName()));
                    } else if (locator.getTarget() instanceof Tracker) {
                        holder.setText(R.id.tv_safe_region_hint, getString(R.string.safe_region_tracker_hint,
                                                                     locator.getDisplayName()));
                    }
                }
            }
        };
        recyclerView.setAdapter(regionAdapter);

        regionAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder childViewHolder, int position) {
                if (regions == null || regions.isEmpty()) {
                    return;
                }

                // Opens the region without the "edit" flag, so SetSafeRegionActivity starts in
                // view mode.
                SafeRegion region = regions.get(position);
                if (region != null) {
                    Intent intent = new Intent(SafeRegionManageActivity.this, SetSafeRegionActivity.class);
                    intent.putExtra("safe_region", region);
                    startActivity(intent);
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder childViewHolder, final int position) {
                if (regions == null || regions.isEmpty()) {
                    return false;
                }

                // The handler does not check which view was clicked, so any click inside the popup
                // leads to the delete confirmation.
                itemPopupMenu = new PopupMenuHelper(SafeRegionManageActivity.this, view, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemPopupMenu.dismiss();
                        // Uses the position captured at the long press.
                        SafeRegion region = regions.get(position);
                        if (region != null) {
                            confirmDeleteRegion(region);
                        }
                    }
                });
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });
    }

    private void confirmDeleteRegion(SafeRegion region) {
        if (region == null) {
            return;
        }
        String message = getString(R.string.dmsg_delete_safe_region, region.name);
        // The confirm button deletes by the region's uuid; cancelling does nothing.
        ConfirmDialog dialog = ConfirmDialog.create(this, getString(R.string.dtitle_delete_safe_region), message,
                                                    R.string.dbtn_confirm, (dialog1, which) -> deleteRegion(region.uuid));
        dialog.show(this);
    }

    /**
     * A region counts as enabled only if its uuid is in locator.safeRegionIds. An empty id, a
     * missing locator or an empty list all give false.
     */
    private boolean isRegionEnabled(String regionId) {
        if (TextUtils.isEmpty(regionId)) {
            return false;
        }

        if (locator == null || locator.safeRegionIds == null || locator.safeRegionIds.isEmpty()) {
            return false;
        }

        int index = locator.safeRegionIds.indexOf(regionId);
        return index >= 0;
    }

    private void showEmptyView() {
        // Wraps regionAdapter instead of replacing it, so a later non-empty load can set
        // regionAdapter back.
        emptyHeaderAdapter = new EmptyViewAdapter<>(regionAdapter);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View emptyView = inflater.inflate(R.layout.view_safe_region_empty, null);
        TextView emptyText = (TextView) emptyView.findViewById(R.id.tv_safe_region_empty);
        emptyText.setText(getString(R.string.safe_region_empty_hint, locator.getDisplayName()));
        emptyHeaderAdapter.setEmptyView(emptyView);
        recyclerView.setAdapter(emptyHeaderAdapter);
    }

    /**
     * Changes only the in-memory list and creates it on first use. Enabling appends the id without
     * checking whether it is already there. Disabling removes only the first match. The change
     * persists only when uploadSafeRegions succeeds.
     */
    private void setRegionEnabled(String regionId, boolean enabled) {
        if (locator == null) {
            return;
        }

        if (locator.safeRegionIds == null) {
            locator.safeRegionIds = new ArrayList<>();
        }

        if (enabled) {
            locator.safeRegionIds.add(regionId);
        } else {
            int index = locator.safeRegionIds.indexOf(regionId);
            if (index >= 0) {
                locator.safeRegionIds.remove(index);
            }
        }
    }

    private void loadSafeRegions() {
        // Results arrive on the main thread because of observeOn, so parseResponse and its DAO
        // writes also run there.
        Observer<String> callback = new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(String response) {
                parseResponse(response);
            }

            @Override
            public void onError(Throwable e) {
                // Errors are only logged; the list keeps whatever the loader reads from the local
                // table.
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
            }

            public void parseResponse(String response) {
                // This local list, not the field of the same name, collects the parsed regions;
                // the screen list is refilled only through the loader.
                List<SafeRegion> regions = new ArrayList<>();

                JSONObject jsonObject = ApiClient.parseJson(response);
                // If the response cannot be parsed, the local table is left as it was.
                if (jsonObject != null) {
                    List<SafeRegion> regionList = LocatorParser.parseSafeRegions(jsonObject.optString("data"));
                    if (regionList != null && !regionList.isEmpty()) {
                        regions.addAll(regionList);
                    }
                    // Update database
                    SafeRegionDao.getInstance().deleteAll();
                    SafeRegionDao.getInstance().saveAll(regions);
                }
            }
        };


        ApiClient.locatorService().getSafeRegions()
                 .subscribeOn(Schedulers.io())
                 .observeOn(AndroidSchedulers.mainThread())
                 .subscribe(callback);
    }

    /**
     * Sends the locator's full safeRegionIds list as the new set; it does nothing without a
     * locator or a locator uuid. On success the locator is saved locally. On failure a loading
     * dialog shown here is dismissed, and the error goes to ApiErrorHandler.
     */
    private void uploadSafeRegions(final Locator target) {
        if (target == null) {
            return;
        }

        if (TextUtils.isEmpty(target.uuid)) {
            return;
        }

        LoadingDialog.show(SafeRegionManageActivity.this);
        ApiClient.locatorService().updateLocatorSafeRegions(target.uuid, new UpdateLocatorSafeRegionBody(target.safeRegionIds))
                 .enqueue(new ApiCallback() {
                     @Override
                     public void onSuccess(String response) {
                         LoadingDialog.dismiss(SafeRegionManageActivity.this);
                         // Update locator
                         LocatorDao.getInstance().save(target);
                     }

                     @Override
                     public void onFailure(ApiError error) {
                         LoadingDialog.dismiss(SafeRegionManageActivity.this);
                         ApiErrorHandler.handle(SafeRegionManageActivity.this, error.errorCode, error.errorMsg);
                     }
                 });
    }

    /**
     * Deletes on the server first; the local row is removed only on success. An empty id does
     * nothing and shows no dialog.
     */
    private void deleteRegion(final String regionId) {
        if (TextUtils.isEmpty(regionId)) {
            return;
        }

        LoadingDialog.show(this);
        ApiClient.locatorService().deleteSafeRegion(regionId)
                 .enqueue(new ApiCallback() {

                     @Override
                     public void onSuccess(String response) {
                         LoadingDialog.dismiss(SafeRegionManageActivity.this);
                         // Update database
                         SafeRegionDao.getInstance().delete(regionId);
                     }

                     @Override
                     public void onFailure(ApiError error) {
                         LoadingDialog.dismiss(SafeRegionManageActivity.this);
                         ApiErrorHandler.handle(SafeRegionManageActivity.this, error.errorCode, error.errorMsg);
                     }
                 });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int tokenId, Bundle bundle) {
        // With no logged-in user the filter falls back to an empty id.
        User user = UserManager.getInstance().getUser();
        String userId = user == null ? "" : user.uuid;
        return new CursorLoader(this, Data.SafeRegionTable.CONTENT_URI, SafeRegionDao.projection,
                                "user_id = ?", new String[] {userId}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        populateRegions(loader, cursor);
    }

    /**
     * Rebuilds `regions` from the cursor. moveToPosition(-1) makes the loop start at the first row
     * even if the cursor was read before. An empty result swaps in the empty-view wrapper; a
     * non-empty one restores regionAdapter.
     */
    public void populateRegions(Loader<Cursor> loader, Cursor cursor) {
        regions.clear();
        SafeRegion region;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                region = SafeRegionDao.getInstance().fromCursor(cursor);
                regions.add(region);
            }
        }

        if (regions != null) {
            if (regions.isEmpty()) {
                showEmptyView();
            } else {
                recyclerView.setAdapter(regionAdapter);
            }
            regionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onBackPressed() {
        // Finish first, then replace the default transition with the slide-out animation.
        finish();
        overridePendingTransition(0, R.anim.slide_out_from_bottom);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles only a completed add-region flow; a cancelled flow changes nothing.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            // The new region comes back under "safe_region", passed on by SetSafeRegionActivity
            // from the naming step.
            SafeRegion region = intent.getParcelableExtra("safe_region");
            if (region != null) {
                // A newly added region starts enabled; it is uploaded with the rest of the list
                // and then saved to the local table.
                setRegionEnabled(region.uuid, true);
                uploadSafeRegions(locator);
                // Update database
                SafeRegionDao.getInstance().save(region);
            }
        }
    }
}
