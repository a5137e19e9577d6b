/*
 * A settings screen that lists every Nut from the NutViewModel with one checkbox each, for the
 * shortcut kind given by the "shortcut_type" extra (10 to 13). Each row's checkbox state and
 * enabled state are read from the nut for that kind. A toggle writes the matching field and
 * persists the nut. The observer replaces the row list whenever the view model's nut list changes.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.Nut;

import app.shared.core.ui.adapter.recycler.SimpleRecyclerAdapter;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;
import app.common.base.ui.decoration.DividerItemDecoration;
import app.shared.core.viewmodel.NutViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：快捷方式设置页
 */

public class ShortcutSettingActivity extends BaseActivity {
    public RecyclerView recyclerView;
    /**
     * Defaults to 0 when the extra is missing. A value outside 10 to 13 matches no case, so boxes
     * show unchecked and enabled, and toggling only saves an unchanged nut.
     */
    public int shortcutType;
    public List<Nut> nuts = new ArrayList<>();
    public SimpleRecyclerAdapter<Nut> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_nut);
        Intent intent = getSafeIntent(getIntent());
        String title = intent.getStringExtra("title");
        String header = intent.getStringExtra("header_desc");
        shortcutType = intent.getIntExtra("shortcut_type", 0);
        setToolbarTitle(title);
        TextView vHeaderDesc = (TextView)findViewById(R.id.tv_header_desc);
        vHeaderDesc.setText(header);
        setupRecyclerView();
        observeNuts(getNutViewModel());
    }

    public final void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_edit);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        adapter = new SimpleRecyclerAdapter<Nut>(this, R.layout.item_edit_nut, nuts) {
            @Override
            public void convert(RecyclerViewHolder holder, final Nut nut, int pos) {
                holder.setText(R.id.tv_nut_name, nut.name);
                boolean bChecked = false;
                boolean isEnable = true;
                // Type 10 is always enabled. Types 11 to 13 are enabled only while that nut is
                // connected.
                switch (shortcutType) {
                    case 10:
                        bChecked = nut.isAntiLostShortcutOn();
                        break;
                    case 11:
                        bChecked = nut.isCarShortcutOn();
                        isEnable = nut.isConnected();
                        break;
                    case 12:
                        bChecked = nut.isMicShortcutOn();
                        isEnable = nut.isConnected();
                        break;
                    case 13:
                        bChecked = nut.isMusicShortcutOn();
                        isEnable = nut.isConnected();
                        break;
                }
                CheckBox cb = (CheckBox) holder.getView(R.id.cb_nut_state);
                // The old listener is removed before the state is set, so the programmatic
                // setChecked on a recycled row cannot write this value onto the nut the view
                // showed before.
                cb.setOnCheckedChangeListener(null);
                holder.setChecked(R.id.cb_nut_state, bChecked);
                cb.setEnabled(isEnable);
                // Each toggle writes the chosen flag on the row's nut and persists it with
                // saveNutLocal before the rows are redrawn.
                holder.setOnCheckedChangeListener(R.id.cb_nut_state, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int checked;
                        switch (shortcutType) {
                            case 10:
                                nut.antiLostShortcut = isChecked ? 1 : 0;
                                break;
                            case 11:
                                // stored inverted: 1 means switched off
                                checked = isChecked ? 0 : 1;
                                nut.carShortcutOff = checked;
                                break;
                            case 12:
                                nut.micShortcut = isChecked ? 1 : 0;
                                break;
                            case 13:
                                nut.musicShortcut = isChecked ? 1 : 0;
                                break;
                        }
                        ShortcutSettingActivity.this.saveNutLocal(nut);
                        // Redraws all rows, so each box is read back from the nut. For example,
                        // checking a row under type 11 stores carShortcutOff = 0, and
                        // isCarShortcutOn then decides the shown state.
                        notifyDataSetChanged();
                    }
                });
            }

        };

        recyclerView.setAdapter(adapter);
    }

    public final void observeNuts(NutViewModel nutViewModel) {
        // With no view model the list stays empty and nothing is observed.
        if (nutViewModel == null) {
            return;
        }
        nutViewModel.getNuts().observe(this, new Observer<List<Nut>>() {
            @Override
            public void onChanged(List<Nut> nutList) {
                // The list is cleared and refilled in place because the adapter holds this same
                // instance. A null or empty update hides the RecyclerView instead of showing an
                // empty list.
                nuts.clear();
                if (nutList != null && nutList.size() > 0) {
                    nuts.addAll(nutList);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }
}
