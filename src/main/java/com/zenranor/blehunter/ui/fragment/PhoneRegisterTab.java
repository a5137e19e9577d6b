/*
 * Invite page that reads a country code and a phone number. The country code is prefilled from
 * PermissionUtils.getDefaultCountryCode, the number field rebuilds the host's menu as it changes,
 * and sendInvite builds a friend or tracker request for RegisterTab.send.
 */
package com.zenranor.blehunter.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.rxApi.model.ApplyLocatorRequestBody;

import app.shared.core.util.PermissionUtils;

/**
 * Invite page by phone: country code and number.
 */
public class PhoneRegisterTab extends RegisterTab {
    private TextView countryView;
    private TextView phoneView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateInvite(inflater, container, R.layout.fragment_invite_phone, R.id.et_phone);
        countryView = view.findViewById(R.id.tv_country);
        phoneView = view.findViewById(R.id.et_phone);
        countryView.setText(PermissionUtils.getDefaultCountryCode(getActivity()));
        return view;
    }

    public boolean isInputValid() {
        // Checking phoneView is enough: onCreateView sets both views together, so before it runs
        // this returns false.
        return phoneView != null && PermissionUtils.isValidPhone(countryView.getText(), phoneView.getText());
    }

    /** To the GPS tracker of this locator uuid, or, without one, a friend request. */
    public void sendInvite(String locatorUuid) {
        String country = countryView.getText().toString();
        String phone = phoneView.getText().toString().trim();
        // Only the number, without the country code, goes on as the account that the not-found
        // dialog names.
        send(locatorUuid == null ? ApplyLocatorRequestBody.createFriendWithPhone(country, phone)
                : ApplyLocatorRequestBody.createTrackerWithPhone(locatorUuid, country, phone), phone);
    }
}
