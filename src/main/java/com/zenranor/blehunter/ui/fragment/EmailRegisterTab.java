/*
 * Invite page that reads one e-mail address. inflateInvite wires the field to rebuild the host's
 * menu, isInputValid gates sending, and sendInvite builds the request and hands it to
 * RegisterTab.send.
 */
package com.zenranor.blehunter.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.rxApi.model.ApplyLocatorRequestBody;

import lib.core.app.util.ValidationUtils;

/**
 * Invite page by e-mail address.
 */
public class EmailRegisterTab extends RegisterTab {
    private TextView emailView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateInvite(inflater, container, R.layout.fragment_invite_email, R.id.et_email);
        emailView = view.findViewById(R.id.et_email);
        return view;
    }

    /**
     * Returns false before the view exists, so the host's menu can ask at any time; the address is
     * trimmed here just as in sendInvite.
     */
    public boolean isInputValid() {
        return emailView != null && ValidationUtils.isValidEmail(emailView.getText().toString().trim());
    }

    /** To the GPS tracker of this locator uuid, or, without one, a friend request. */
    public void sendInvite(String locatorUuid) {
        String email = emailView.getText().toString().trim();
        // The address is also passed on so that the host can name it if the server finds no such
        // account.
        send(locatorUuid == null ? ApplyLocatorRequestBody.createFriendWithEmail(email)
                : ApplyLocatorRequestBody.createTrackerWithEmail(locatorUuid, email), email);
    }
}
