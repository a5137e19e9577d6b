package com.zenranor.blehunter.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.ui.NutSetting2Activity;

/**
 * The look-for-mode page of NutSetting2Activity: how many users the tag is shared with, leading to
 * the share management.
 */
public class LookForTab extends RegisterTab {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NutSetting2Activity host = (NutSetting2Activity) getActivity();
        View view = inflater.inflate(R.layout.fragment_tab_look_for, container, false);
        view.findViewById(R.id.tab_share_count).setOnClickListener(v -> host.openShareManage());
        view.findViewById(R.id.tab_hot_questions).setOnClickListener(v -> host.openHotQuestions());
        ((TextView) view.findViewById(R.id.tv_share_count)).setText(String.valueOf(
                host.nut.sharedUsers == null ? 0 : host.nut.sharedUsers.size()));
        return view;
    }

    /** The number of users the tag is shared with now. */
    public void updateCount(int count) {
        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.tv_share_count)).setText(String.valueOf(count));
        }
    }
}
