/*
 * Shows the alert sound names from a string array as a list, with the tracker's stored disconnect
 * ringtone index marked as selected. Tapping a row moves the mark, stores the index in the Nut,
 * plays a preview and saves the Nut locally. Playback pauses and resumes with the activity, and
 * pressing back stops it and returns the chosen index to the caller as the selected_sound extra.
 */
package com.zenranor.blehunter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.Nut;

import core.shared.app.AppConstants;
import core.shared.app.media.SoundPlayer;
import core.shared.app.ui.adapter.AlertSoundAdapter;
import app.common.base.ui.decoration.DividerItemDecoration;

public class SettingAlertSoundActivity extends BaseActivity {

    /**
     * Read from the nut extra in onCreate; its disconnectRingtone is both the initial selection
     * and the value returned.
     */
    public Nut mNut;
    public SoundPlayer mSoundPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_alert_sound);
        setToolbarTitle(R.string.setting_title_notify_sound);

        mNut = checkNotNull(checkNotNull(getIntent()).getParcelableExtra("nut"));
        mSoundPlayer = new SoundPlayer(this);
        setupRecyclerView();
    }

    @Override
    public void onBackPressed() {
        // setResult is called before super.onBackPressed, because a result set after the activity
        // starts finishing would not reach the caller.
        mSoundPlayer.stop();
        if (mNut != null) {
            Intent data = new Intent();
            data.putExtra("selected_sound", mNut.disconnectRingtone);
            setResult(Activity.RESULT_OK, data);
        }
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        mSoundPlayer.resume();
    }

    @Override
    public void onPause() {
        mSoundPlayer.pause();
        super.onPause();
    }

    public final void setupRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The ringtone index is used as a list position, so it must fall within the sound item
        // array.
        int selectedPosition = mNut.disconnectRingtone;
        String[] data = getResources().getStringArray(R.array.setting_alert_sound_items);
        AlertSoundAdapter adapter = new AlertSoundAdapter(data, selectedPosition, new AlertSoundAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter is read back from the RecyclerView because the local adapter
                // variable cannot be used inside its own initializer.
                AlertSoundAdapter adapter = (AlertSoundAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setSelectedPosition(position);
                    adapter.notifyDataSetChanged();
                }

                mNut.disconnectRingtone = position;

                // the first item plays on stream 5, the others on stream 1
                int streamType = 1;

                if (position == 0) {
                    streamType = 5;
                }

                mSoundPlayer.stop();
                // The position indexes both the string array and ALERT_SOUND_LIST, so the two must
                // have the same order and length. Current playback is stopped first.
                mSoundPlayer.play(streamType, AppConstants.ALERT_SOUND_LIST[position], SoundPlayer.DEFAULT_PLAY_OPTION);
                saveNutLocal(mNut);
            }
        });
        recyclerView.setAdapter(adapter);
    }
}
