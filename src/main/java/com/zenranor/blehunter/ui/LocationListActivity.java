/*
 * Shows one device's stored location records as a timeline list and fills in missing street
 * addresses one geocode at a time. The view model delivers the records, which are copied into
 * `records`, the list the adapter renders. Each delivery starts a chain. The chain takes the first
 * record with coordinates but no address, geocodes it, copies the address to every nearby record
 * that lacks one and saves those records. After 100 ms it repeats. The chain ends when no such
 * record remains, when a geocode fails, or after `onDestroy` clears `handler`.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.vipulasri.timelineview.TimelineView;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.LocationRecord;
import com.zenranor.blehunter.entity.Position;

import geo.map.core.calc.DistanceUtils;
import geo.map.core.calc.LatLng;

import app.tracker.core.location.geocode.GeocodeResult;
import app.tracker.core.location.geocode.Geocoder;
import app.tracker.core.location.geocode.OnGeocodeListener;
import app.tracker.core.ui.widget.recycler.BaseRecyclerAdapter;
import app.shared.core.ui.adapter.recycler.SimpleRecyclerAdapter;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;
import app.tracker.core.ui.widget.recycler.wrapper.HeaderFooterAdapter;
import app.shared.core.util.StringUtils;
import app.shared.core.util.ToastUtils;
import app.tracker.core.viewmodel.LocationViewModel;

import java.util.ArrayList;
import java.util.List;

public class LocationListActivity extends BaseActivity {
    public String deviceId;
    public LocationViewModel viewModel;
    public ArrayList<LocationRecord> records = new ArrayList<>();
    public HeaderFooterAdapter adapter;
    public View headerView;
    public Geocoder geocoder;
    /**
     * Main-thread handler that spaces out the geocode chain; it is set to null in `onDestroy`,
     * which also stops new steps from being posted.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Centre of the last successful geocode, written in `geocodeRecord` and read by
     * `applyAddressToNearby`.
     */
    public double currentLat;
    public double currentLng;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler_view);
        setToolbarTitle(R.string.location_history_title);
        deviceId = getSafeIntent(getIntent()).getStringExtra("device_id");
        setupList();
        observeRecords();
    }

    public final void setupList() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        SimpleRecyclerAdapter<LocationRecord> baseAdapter = new SimpleRecyclerAdapter<LocationRecord>(this, R.layout.item_location_recode, records) {
            @Override
            public void convert(RecyclerViewHolder holder, LocationRecord item, int position) {
                // Each space becomes a line break, so a date and a time separated by a space stack
                // on two lines in the narrow date column.
                holder.setText(R.id.dateView, StringUtils.formatTime(item.createTime).replace(" ", "\n"));
                TimelineView timelineView = holder.getView(R.id.timeMarker);
                timelineView.setMarker(ContextCompat.getDrawable(LocationListActivity.this, iconResourceFor(item.type)));
                // The line style depends on whether the row is the first, last, only or a middle
                // item, so the timeline's ends are drawn correctly.
                timelineView.initLine(TimelineView.getTimeLineViewType(position, getItemCount()));
                holder.setText(R.id.typeView, typeLabel(item.type));
                holder.setText(R.id.addressView, item.locationAddress);
            }
        };
        adapter = new HeaderFooterAdapter<>(baseAdapter);
        headerView = LayoutInflater.from(this).inflate(R.layout.header_explain, recyclerView, false);
        adapter.addHeaderView(headerView);
        adapter.setOnEmptyListener(new HeaderFooterAdapter.OnEmptyListener() {
            @Override
            public void onNotEmpty() {
                // The explanation header is hidden once the list has rows.
                headerView.setVisibility(View.GONE);
            }
        });
        baseAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Ignores click positions that no longer map onto the backing list, for example
                // after it was refilled.
                if (records == null || position < 0 || position >= records.size()) {
                    return;
                }
                LocationRecord record = records.get(position);
                openDetail(record);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        recyclerView.setAdapter(adapter);
    }

    public final void observeRecords() {
        // The factory gets the device id from the launching intent, so the view model loads only
        // that device's records.
        LocationViewModel.LocationViewModelFactory f = new LocationViewModel.LocationViewModelFactory(getApplication(), deviceId, 400);
        viewModel = new ViewModelProvider(this, f).get(LocationViewModel.class);
        viewModel.getRecords().observe(this, new Observer<List<LocationRecord>>() {
            @Override
            public void onChanged(List<LocationRecord> list) {
                // An empty or null delivery is ignored, so rows already shown stay on screen
                // instead of being cleared.
                if (list == null || list.isEmpty()) {
                    return;
                }
                if (records == null) {
                    records = new ArrayList<>();
                }
                // The adapter was built over this same list object, so it is refilled in place
                // rather than replaced.
                records.clear();
                records.addAll(list);
                adapter.notifyDataSetChanged();
                // Every delivery restarts the address chain from the first record that still lacks
                // an address.
                geocodeFirstRecord();
            }
        });
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Drops any pending next geocode step so it cannot run after the activity is gone.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    public final Geocoder getGeocoder() {
        // Created on first use and then reused for every step of the chain.
        if (geocoder == null) {
            geocoder = new Geocoder(this);
        }
        return geocoder;
    }

    public final void geocodeFirstRecord() {
        LocationRecord r = findRecordWithoutAddress();
        if (r != null) {
            geocodeRecord(r);
        }
    }

    public final LocationRecord findRecordWithoutAddress() {
        if (records == null || records.size() <= 0) {
            return null;
        }
        for (LocationRecord r : records) {
            // A latitude or longitude of exactly 0 counts as no position, so such records are
            // never geocoded or given an address.
            if (TextUtils.isEmpty(r.locationAddress) && r.latitude != 0 && r.longitude != 0) {
                return r;
            }
        }
        return null;
    }

    // Resolves the address of one record, then, if that succeeded, moves on to the next record
    // still lacking one.
    public final void geocodeRecord(final LocationRecord r) {
        getGeocoder().geocode(r.latitude, r.longitude, new OnGeocodeListener() {
            @Override
            public void onGeocode(GeocodeResult result, int i) {
                // Only a status of 0 with a non-null result counts as success; otherwise the chain
                // stops and the remaining records wait for the next delivery.
                if (i == 0 && result != null) {
                    // These fields must be set before the call below, which reads its centre point
                    // from them.
                    currentLat = r.latitude;
                    currentLng = r.longitude;
                    applyAddressToNearby(result.getAddress());
                } else {
                    return;
                }
                if (handler != null) {
                    // The next step searches the list again instead of keeping an index, so
                    // records filled by the nearby pass are skipped. The 100 ms delay spaces out
                    // requests.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            geocodeFirstRecord();
                        }
                    }, 100);
                }
            }
        });
    }

    // Gives the address to every record without one that lies within 20 m of the geocoded point.
    public final void applyAddressToNearby(String address) {
        if (records == null || records.size() <= 0) {
            return;
        }
        LatLng center = new LatLng(currentLat, currentLng);
        for (LocationRecord r : records) {
            if (TextUtils.isEmpty(r.locationAddress) && r.latitude != 0 && r.longitude != 0) {
                LatLng temp = new LatLng(r.latitude, r.longitude);
                // Example: a record 15 away gets the address and is saved, while one 25 away stays
                // empty and becomes a later candidate for its own geocode.
                if (DistanceUtils.getDistance(center, temp) <= 20) {
                    r.locationAddress = address;
                    saveRecord(r);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    public final void saveRecord(LocationRecord r) {
        if (viewModel != null) {
            viewModel.save(r);
        }
    }

    public final int iconResourceFor(int type) {
        // Type 0, and any type other than 1 or 2, keeps the red marker. Type 1 gets green and type
        // 2 gets blue.
        int resId = R.drawable.red_location_point;
        if (type != 0) {
            if (type != 1) {
                if (type == 2) {
                    resId = R.drawable.blue_location_point;
                }
            } else {
                resId = R.drawable.green_location_point;
            }
        }
        return resId;
    }

    public final String typeLabel(int type) {
        if (type == 0) {
            return getString(R.string.location_by_gps);
        }
        if (type == 1) {
            return getString(R.string.location_by_lbs);
        }
        if (type == 2) {
            return getString(R.string.location_by_wifi);
        }
        // Unknown types show an empty label rather than a placeholder.
        return "";
    }

    public final void openDetail(LocationRecord record) {
        if (record == null) {
            return;
        }
        Position position = new Position(record.createTime, record.latitude, record.longitude);
        // Records without a usable position show a toast instead of opening the detail screen.
        if (position.hasLocation()) {
            Intent intent = new Intent(this, LocationDetailActivity.class);
            intent.putExtra("title", typeLabel(record.type));
            intent.putExtra("type", record.type);
            intent.putExtra("position", position);
            openActivity(intent);
        } else {
            ToastUtils.show(this, R.string.not_record);
        }
    }
}
