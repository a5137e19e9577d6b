/*
 * Builds the tracker page from the hosting activity's tag state and hands each tap to that
 * activity, keeping no state of its own. It must be hosted by NutSetting2Activity, whose nut is
 * read here.
 */
package com.zenranor.blehunter.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.ui.NutSetting2Activity;

/**
 * The tracker-mode page of NutSetting2Activity: the tag's own alert, the phone's alert, the tag's
 * alert settings and its firmware.
 */
public class TrackerTab extends RegisterTab {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NutSetting2Activity host = (NutSetting2Activity) getActivity();
        View view = inflater.inflate(R.layout.fragment_tab_tracker, container, false);
        CompoundButton alert = view.findViewById(R.id.tg_device_alert);
        // The switch is set before its listener is attached, so showing the stored state does not
        // call setAlertEnabled.
        alert.setChecked(host.nut.twoWayAntiLost == 1);
        alert.setOnCheckedChangeListener((button, checked) -> host.setAlertEnabled(checked));
        view.findViewById(R.id.tab_phone_alert).setOnClickListener(v -> host.openPhoneAlertSettings());
        view.findViewById(R.id.tab_device_alert).setOnClickListener(v -> host.openBluetoothAlertSettings());
        ((TextView) view.findViewById(R.id.tv_device_alert_open)).setText(host.nut.twoWayAntiLost == 1 ? getString(R.string.open) : "");
        view.findViewById(R.id.rl_dfu).setOnClickListener(host);
        return view;
    }
}
