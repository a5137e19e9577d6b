/*
 * Lists the user's silent modes, held in silentModes, and lets the user add, edit, toggle and
 * delete them. Adding goes through ModePickerDialog, whose tag picks one of three editors launched
 * for a result: 100 for a GPS region, 101 for a WiFi region and 102 for a period. Editing launches
 * the same editors with the item's position in silentModes as the index extra. onActivityResult
 * turns a negative index into a new item and otherwise replaces the region or period in the item
 * at that index. Both paths save through SilentModeViewModel, whose observer then refills the
 * list.
 */
package com.zenranor.blehunter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.SilentGPSRegion;
import com.zenranor.blehunter.db.entity.SilentPeriod;
import com.zenranor.blehunter.db.entity.SilentWiFiRegion;

import app.blehunter.core.data.model.SilentModeItem;
import app.tracker.core.ui.widget.recycler.BaseRecyclerAdapter;
import app.shared.core.ui.adapter.recycler.SimpleRecyclerAdapter;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;
import app.tracker.core.ui.widget.recycler.wrapper.HeaderFooterAdapter;
import com.zenranor.blehunter.ui.fragment.dialog.DialogBuilder;
import lib.app.core.ui.widget.dialog.DialogButtonListener;
import lib.common.app.ui.dialog.progress.DialogHelper;
import app.blehunter.core.ui.fragment.dialog.ModePickerDialog;
import app.common.base.ui.decoration.DividerItemDecoration;
import app.shared.core.util.PermissionUtils;
import app.shared.core.util.ToastUtils;
import app.blehunter.core.viewmodel.SilentModeViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import androidx.fragment.app.DialogFragment;

public class SilentModeListActivity extends BaseActivity implements DialogHelper.OnDialogInputListener {

    public RecyclerView recyclerView;
    public View footerView;
    /**
     * Wraps the item adapter to append the footer; it is the adapter attached to the list, so data
     * changes are announced on it.
     */
    public HeaderFooterAdapter<SilentModeItem> footerAdapter;
    public SilentModeViewModel viewModel;
    /**
     * Backs the item adapter; its positions are the index values exchanged with the editor
     * screens, and the observer refills it in place with clear and addAll.
     */
    public ArrayList<SilentModeItem> silentModes = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silent_mode_list);
        setToolbarTitle(R.string.silent_mode);
        setupList();
        observeModes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.silent_mode_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_add) {
            showAddDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog reports the chosen type back through onDialogInput, since this activity is its
     * result listener.
     */
    public final void showAddDialog() {
        ModePickerDialog.newInstance()
                .setResultListener(this)
                .show(getSupportFragmentManager());
    }

    public final void addWiFiRegion() {
        Intent intent = new Intent(this, SilentWiFiRegionActivity.class);
        String ssid = PermissionUtils.getWifiSsid(this);
        // Without a current SSID no editor opens, and the toast explains why.
        if(TextUtils.isEmpty(ssid)) {
            ToastUtils.show(this, R.string.error_wifi_not_connected);
        }else {
            // A new WiFi region is prefilled with the connected SSID and sent without an index
            // extra.
            SilentWiFiRegion region = new SilentWiFiRegion();
            region.ssid = ssid;
            intent.putExtra("silent_wifi_region", region);
            launchForResult(intent, 101);
        }
    }


    /**
     * No extras are sent, so the editor starts without a region; SilentGPSRegionActivity then
     * passes index -1 through to its result.
     */
    public final void addGPSRegion() {
        Intent intent = new Intent(this, SilentGPSRegionActivity.class);
        launchForResult(intent, 100);
    }

    public final void addPeriod() {
        Intent intent = new Intent(this, SilentPeriodActivity.class);

        SilentPeriod period = new SilentPeriod();
        period.name = getString(R.string.title_period);
        // Defaults in seconds: 22 * 3600 = 79200 and 7 * 3600 = 25200, that is 22:00 and 07:00
        // counted from midnight.
        period.startTime = 22 * 3600;
        period.endTime = 7 * 3600;
        //all days
        period.repeatMask = 0b1111111;
        intent.putExtra("silent_period", period);
        launchForResult(intent, 102);
    }

    public final void setupList() {
        recyclerView = findViewById(R.id.silentModeRecyclerView);

        BaseRecyclerAdapter adapter = new SimpleRecyclerAdapter<SilentModeItem>(this, R.layout.item_silent_mode, silentModes) {
            @Override
            public void convert(RecyclerViewHolder holder, SilentModeItem item, int position) {
                holder.setText(R.id.modeName, item.getTitle());
                holder.setText(R.id.subTitle, item.getRegionText());
                holder.setText(R.id.subTitle2, item.getPeriodText());

                // The listener is cleared before setChecked so that binding a recycled row does
                // not fire the previous listener and save a stale item with this item's state.
                holder.setOnCheckedChangeListener(R.id.toggle, null);
                holder.setChecked(R.id.toggle, item.isEnabled());
                holder.setOnCheckedChangeListener(R.id.toggle, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Enabled is stored as an int, 1 or 0, and the change is saved at once.
                        item.enabled = b ? 1 : 0;
                        saveMode(item);

                        // Only modes with a valid GPS region trigger the geofence refresh
                        // broadcast.
                        if(item.gpsRegion != null && item.gpsRegion.isValid()) {
                            //update geofence position refresh
                            broadcastAction("com.wellelio.action.geofence.refresh");
                        }
                    }
                });
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder h, int position) {
                // Out-of-range positions, such as one past the last mode, are dropped rather than
                // throwing from get.
                if(silentModes == null || position < 0 || position >= silentModes.size()) {
                    return;
                }
                SilentModeItem modeItem = silentModes.get(position);
                // A mode opens only one editor, chosen in the order GPS region, WiFi region,
                // period; a mode with none of them does nothing.
                if(modeItem.gpsRegion != null && modeItem.gpsRegion.isValid()) {
                    editGPSRegion(modeItem);
                }else if(modeItem.wifiRegions != null && modeItem.wifiRegions.size() > 0) {
                    editWiFiRegion(modeItem);
                }else if(modeItem.periods != null && modeItem.periods.size() > 0) {
                    editPeriod(modeItem);
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder h, int position) {
                if(silentModes == null || position < 0 || position >= silentModes.size()) {
                    return false;
                }
                confirmDelete(silentModes.get(position));
                // Returns false even when the delete dialog was shown.
                return false;
            }
        });

        recyclerView.setAdapter(adapter);

        // The footer wrapper replaces the plain adapter set above; if the footer layout fails to
        // inflate, the plain adapter stays attached.
        footerAdapter = new HeaderFooterAdapter<>(adapter);
        //add footer
        footerView = getLayoutInflater().inflate(R.layout.silent_mode_footer, null);
        if(footerView != null) {
            // Both footer buttons open the same add dialog as the toolbar's add item.
            footerView.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddDialog();
                }
            });
            footerView.findViewById(R.id.addNew).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddDialog();
                }
            });

            footerAdapter.addFooterView(footerView);

            recyclerView.setAdapter(footerAdapter);
        }
    }

    public final void observeModes() {
        SilentModeViewModel.Factory factory = new SilentModeViewModel.Factory(getApplication());
        // The factory supplies the Application to the view model, and the provider scopes it to
        // this activity.
        viewModel = new ViewModelProvider(this, factory).get(SilentModeViewModel.class);
        viewModel.getModes().observe(this, new Observer<List<SilentModeItem>>() {
            @Override
            public void onChanged(List<SilentModeItem> list) {
                // A null or empty list is ignored and the old rows stay, so deleting the last mode
                // clears the screen only through removeMode's local removal.
                if(list != null && !list.isEmpty()) {
                    if(silentModes == null) {
                        silentModes = new ArrayList<>();
                    }
                    silentModes.clear();
                    silentModes.addAll(list);
                    footerAdapter.notifyDataSetChanged();
                }

            }
        });
    }

    public final void editGPSRegion(SilentModeItem modeItem) {
        if(modeItem != null && modeItem.gpsRegion != null && modeItem.gpsRegion.isValid()) {
            Intent intent = new Intent(this, SilentGPSRegionActivity.class);
            // The position in silentModes becomes the index extra the editor returns, so the list
            // must keep the same order until the result arrives.
            int index = silentModes.indexOf(modeItem);
            intent.putExtra("index", index);
            intent.putExtra("silent_gps_region", modeItem.gpsRegion);
            launchForResult(intent, 100);
        }
    }


    public final void editWiFiRegion(SilentModeItem modeItem) {
        if(modeItem != null && modeItem.wifiRegions != null && modeItem.wifiRegions.size() !=0) {
            // Only the first WiFi region of the mode is edited; an invalid one is launched with
            // neither index nor region extras.
            SilentWiFiRegion region = modeItem.wifiRegions.get(0);
            Intent intent = new Intent(this, SilentWiFiRegionActivity.class);
            if(region != null && region.isValid()) {
                int index = silentModes.indexOf(modeItem);
                intent.putExtra("index", index);
                intent.putExtra("silent_wifi_region", region);
            }
            launchForResult(intent, 101);
        }
    }

    public final void editPeriod(SilentModeItem modeItem) {
        if(modeItem != null && modeItem.periods != null && modeItem.periods.size() !=0) {
            // Same pattern as WiFi: only the first period is edited.
            SilentPeriod period = modeItem.periods.get(0);
            Intent intent = new Intent(this, SilentPeriodActivity.class);
            if(period != null && period.isValid()) {
                int index = silentModes.indexOf(modeItem);
                intent.putExtra("index", index);
                intent.putExtra("silent_period", period);
            }
            launchForResult(intent, 102);
        }
    }


    public final void removeMode(SilentModeItem modeItem) {
        // The item is removed locally and the list is refreshed right away, and the delete is sent
        // to the view model even if the item was not in the list.
        if(silentModes != null && silentModes.contains(modeItem)) {
            silentModes.remove(modeItem);
            footerAdapter.notifyDataSetChanged();
        }

        deleteMode(modeItem);
    }


    public final void saveMode(SilentModeItem modeItem) {
        // Persistence goes through the view model; the list itself is updated when its observer
        // fires.
        if(viewModel != null) {
            viewModel.save(modeItem);
        }
    }

    public final void deleteMode(SilentModeItem modeItem) {
        if(viewModel != null) {
            viewModel.delete(modeItem);
        }
    }

    public final void confirmDelete(SilentModeItem modeItem) {
        if(modeItem != null) {
            DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
            builder.setTitle(R.string.silent_mode);
            builder.setMessage(R.string.delete_confirm);
            builder.setNegativeButton(R.string.cancel, null);
            // Only the OK button deletes; Cancel has no listener.
            builder.setPositiveButton(R.string.ok, new DialogButtonListener() {
                @Override
                public void onClick(DialogFragment dialog, int which) {
                    removeMode(modeItem);
                }
            });
            builder.create().show(this);
        }
    }


    @Override
    public void onDialogInput(String tag, Bundle data) {
        // Tags 1, 2 and 3 choose the GPS, WiFi and period editors; any other tag is ignored.
        switch (tag) {
            case "silent_mode_1":
                addGPSRegion();
                break;
            case "silent_mode_2":
                addWiFiRegion();
                break;
            case "silent_mode_3":
                addPeriod();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100: //region
                if(data != null && resultCode == Activity.RESULT_OK) {
                    // -1 means the editor was started for a new region or sent no index.
                    int index = data.getIntExtra("index", -1);
                    SilentGPSRegion region = data.getParcelableExtra("silent_gps_region");
                    // A non-null region triggers the geofence refresh broadcast whether it was
                    // added, replaced or dropped.
                    if(region != null) {
                        // A negative index creates a new mode with a random UUID id; an index
                        // within silentModes replaces the region only when that mode already has
                        // one, and an index past the end drops the result.
                        if(index < 0){
                            SilentModeItem modeItem = new SilentModeItem();
                            modeItem.id = UUID.randomUUID().toString();
                            modeItem.gpsRegion = region;
                            saveMode(modeItem);
                        }else if(index < silentModes.size()) {
                            SilentModeItem modeItem = silentModes.get(index);
                            if(modeItem.gpsRegion != null) {
                                modeItem.gpsRegion = region;
                                saveMode(modeItem);
                            }
                        }
                        //update geofence position refresh
                        broadcastAction("com.wellelio.action.geofence.refresh");
                    }
                }
                break;

            case 101: //wifi
                if(data != null && resultCode == Activity.RESULT_OK) {
                    // Same index rules as the GPS case; an existing mode's WiFi list is cleared
                    // first so it holds only the returned region.
                    int index = data.getIntExtra("index", -1);
                    SilentWiFiRegion region = data.getParcelableExtra("silent_wifi_region");
                    if(region != null) {
                        if(index < 0){
                            SilentModeItem modeItem = new SilentModeItem();
                            modeItem.id = UUID.randomUUID().toString();
                            modeItem.wifiRegions = new ArrayList<>();
                            modeItem.wifiRegions.add(region);
                            saveMode(modeItem);
                        }else if(index < silentModes.size()) {
                            SilentModeItem modeItem = silentModes.get(index);
                            if(modeItem.wifiRegions != null) {
                                modeItem.wifiRegions.clear();
                                modeItem.wifiRegions.add(region);
                                saveMode(modeItem);
                            }
                        }
                    }
                }
                break;

            case 102: //period
                if(data != null && resultCode == Activity.RESULT_OK) {
                    // As with WiFi, an existing mode's period list is replaced by the single
                    // returned period; no broadcast is sent for periods.
                    int index = data.getIntExtra("index", -1);
                    SilentPeriod period = data.getParcelableExtra("silent_period");
                    if(period != null) {
                        if(index < 0){
                            SilentModeItem modeItem = new SilentModeItem();
                            modeItem.id = UUID.randomUUID().toString();
                            modeItem.periods = new ArrayList<>();
                            modeItem.periods.add(period);
                            saveMode(modeItem);
                        }else if(index < silentModes.size()) {
                            SilentModeItem modeItem = silentModes.get(index);
                            if(modeItem.periods != null) {
                                modeItem.periods.clear();
                                modeItem.periods.add(period);
                                saveMode(modeItem);
                            }
                        }
                    }
                }
                break;

        }

    }
}
