package com.zenranor.blehunter.ui.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.ApplyLocatorRequestBody;

import app.shared.core.util.ToastUtils;

/**
 * A page of a tabbed screen. The invite pages (PhoneRegisterTab, EmailRegisterTab) take the
 * account to invite; the screen's send item asks isInputValid and calls sendInvite, and the screen
 * (a Host) rebuilds its menu as the input changes and offers an app invite to an account-less one.
 */
public class RegisterTab extends BaseFragment {
    /** Answer of the server for an account that does not exist. */
    private static final int ACCOUNT_NOT_FOUND = 201;

    /** The screen of the invite pages. */
    public interface Host {
        void refreshOptionsMenu();

        void showUserNotExistDialog(String account);
    }

    /** An invite page's view: its layout, whose input rebuilds the host's menu. */
    protected View inflateInvite(LayoutInflater inflater, ViewGroup container, int layout, int input) {
        View view = inflater.inflate(layout, container, false);
        ((TextView) view.findViewById(input)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (getActivity() instanceof Host) {
                    ((Host) getActivity()).refreshOptionsMenu();
                }
            }
        });
        return view;
    }

    /**
     * Sends the invite (a friend request, or a GPS tracker's share) to the account; once sent the
     * screen closes.
     */
    protected void send(ApplyLocatorRequestBody body, String account) {
        ApiClient.locatorService().applyLocator(body).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String result) {
                if (getActivity() != null) {
                    ToastUtils.show(getActivity(), R.string.invite_sent);
                    getActivity().finish();
                }
            }

            @Override
            public void onFailure(ApiError error) {
                if (error.errorCode == ACCOUNT_NOT_FOUND && getActivity() instanceof Host) {
                    ((Host) getActivity()).showUserNotExistDialog(account);
                } else if (getActivity() != null) {
                    ApiErrorHandler.handle(getActivity(), error.errorCode, error.errorMsg);
                }
            }
        });
    }
}
