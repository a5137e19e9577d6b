/*
 * Shows the battery level history of one device as a timeline list. onCreate reads the device id
 * from the intent, builds the list and then starts observing; this order matters because the
 * observer notifies wrapperAdapter. The observer puts each non-empty result into records, the list
 * handed to the inner adapter, and the header-footer wrapper hides the empty view once data is
 * present.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.vipulasri.timelineview.TimelineView;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.BatteryRecord;

import app.tracker.core.ui.widget.recycler.BaseRecyclerAdapter;
import app.shared.core.ui.adapter.recycler.SimpleRecyclerAdapter;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;
import app.tracker.core.ui.widget.recycler.wrapper.HeaderFooterAdapter;
import app.shared.core.util.StringUtils;
import shared.core.app.viewmodel.BatteryViewModel;

import java.util.ArrayList;
import java.util.List;

public class BatteryListActivity extends BaseActivity {
    public ArrayList<BatteryRecord> records = new ArrayList<>();
    public View emptyView;
    public HeaderFooterAdapter wrapperAdapter;
    public String deviceId;
    public BatteryViewModel viewModel;

    public final void observeRecords() {
        BatteryViewModel.BatteryViewModelFactory factory = new BatteryViewModel.BatteryViewModelFactory(getApplication(), deviceId);
        viewModel = new ViewModelProvider(this, factory).get(BatteryViewModel.class);
        viewModel.getRecords().observe(this, new Observer<List<BatteryRecord>>() {
            @Override
            public void onChanged(List<BatteryRecord> batteryRecords) {
                // Null or empty results are ignored, so the rows shown last stay on screen.
                if (batteryRecords!=null && !batteryRecords.isEmpty()) {
                    if (records==null) records = new ArrayList<>();
                    records.clear();
                    records.addAll(batteryRecords);
                    wrapperAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    public final void initRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_battery_records);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        SimpleRecyclerAdapter<BatteryRecord> adapter = new SimpleRecyclerAdapter<BatteryRecord>(this, R.layout.item_battery_row, records) {
            @Override
            public void convert(RecyclerViewHolder viewHolder, BatteryRecord data, int position) {
                viewHolder.setText(R.id.item_date, StringUtils.formatTime(data.createTime));
                TimelineView mTimelineView = (TimelineView) viewHolder.getView(R.id.item_timeline);
                int mBatteryIcon = R.drawable.ic_action_battery_0;
                // The level picks the icon by threshold: 80 and up, 60 and up, 15 and up, else the
                // empty icon; a level of 45 shows the 20 icon.
                if (data.batteryLevel >= 80) {
                    mBatteryIcon = R.drawable.ic_action_battery_80;
                }else if (data.batteryLevel >= 60) {
                    mBatteryIcon = R.drawable.ic_action_battery_60;
                }else if (data.batteryLevel >= 15) {
                    mBatteryIcon = R.drawable.ic_action_battery_20;
                }
                mTimelineView.setMarker(ContextCompat.getDrawable(BatteryListActivity.this, mBatteryIcon));
                // The line type depends on the row's place among all items, so the ends of the
                // timeline draw differently from middle rows.
                mTimelineView.initLine(TimelineView.getTimeLineViewType(position, getItemCount()));
                // A level of 45 reads as the battery label followed by ": 45%".
                viewHolder.setText(R.id.item_content, String.format("%s: %s%%", BatteryListActivity.this.getString(R.string.label_battery), data.batteryLevel));
            }
        };
        wrapperAdapter = new HeaderFooterAdapter<>(adapter);
        // Add empty view
        emptyView = LayoutInflater.from(this).inflate(R.layout.empty_view, recyclerView, false);
        // The empty view is added as a header, and the onNotEmpty callback hides it.
        wrapperAdapter.addHeaderView(emptyView);
        // Only onNotEmpty is handled, so once hidden the empty view is never shown again.
        wrapperAdapter.setOnEmptyListener(new HeaderFooterAdapter.OnEmptyListener() {
            @Override
            public void onNotEmpty() {
                emptyView.setVisibility(View.GONE);
            }
        });
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                // Guards the position against the bounds of records before reading it.
                if (records==null || position<0 || position>=records.size()) return;

                // Click battery item
                BatteryRecord item = records.get(position);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                return false;
            }
        });
        recyclerView.setAdapter(wrapperAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_list);
        setToolbarTitle(R.string.label_battery);
        Intent intent = getSafeIntent(getIntent());
        // A missing extra gives a null deviceId, which is handed to the view model factory
        // unchanged.
        deviceId = intent.getStringExtra("device_id");
        initRecyclerView();
        observeRecords();
    }
}
