/*
 * Gives AccountForm the phone layout and the phone-and-password login steps. restore fills in the
 * country code and number that the host remembers. getLoginRequestBody uses the base class's phone
 * check before it checks the password. The forgot and switch links go to the lite AccountActivity
 * or to LoginActivity, depending on the host.
 */
package com.app.core.ui.login;

import android.app.Activity;
import android.text.TextUtils;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import com.zenranor.blehunter.rxApi.model.LoginRequestBody;
import com.zenranor.blehunter.ui.LoginActivity;

/**
 * Log in with phone number and password: LoginActivity's login button reads
 * getLoginRequestBody; on the lite AccountActivity the form logs in by itself.
 */
public class MobileLoginFragment extends AccountForm {

    @Override
    protected int getLayout() {
        return R.layout.fragment_mobile_login;
    }

    @Override
    protected void restore() {
        Activity host = getActivity();
        if (host instanceof LoginActivity) {
            // The two hosts name their getters differently: getSavedPhoneNumber here and
            // getSavedPhone on the lite screen.
            restorePhone(((LoginActivity) host).getSavedCountryCode(), ((LoginActivity) host).getSavedPhoneNumber());
        } else if (isLite()) {
            restorePhone(lite().getSavedCountryCode(), lite().getSavedPhone());
        }
    }

    /** Null, after telling the user, when the number or the password is missing. */
    public LoginRequestBody getLoginRequestBody() {
        // checkPhone has already shown the format message when it returns false.
        if (!checkPhone()) {
            return null;
        }
        String password = text(etPassword);
        if (TextUtils.isEmpty(password)) {
            ApiErrorHandler.showPasswordError(getActivity());
            return null;
        }
        // The code and number come trimmed through text().
        return LoginRequestBody.createWithMobile(getCountryCode(), getPhoneNumber(), password);
    }

    @Override
    public void submit() {
        LoginRequestBody body = getLoginRequestBody();
        if (body != null) {
            lite().loginWithAccount("mobile", body);
        }
    }

    @Override
    protected void onForgotClicked() {
        if (isLite()) {
            // The argument order differs: routeToSetPassword takes the number before the code,
            // openResetPassword the code before the number.
            lite().routeToSetPassword(getPhoneNumber(), getCountryCode(), null);
        } else {
            ((LoginActivity) getActivity()).openResetPassword(getCountryCode(), getPhoneNumber(), null);
        }
    }

    @Override
    protected void onSwitchClicked() {
        if (isLite()) {
            lite().showPhoneLogin();
        } else {
            ((LoginActivity) getActivity()).showEmailMode();
        }
    }
}
