/*
 * Gives AccountForm the e-mail layout and the e-mail login steps. restore prefills the address
 * from whichever host remembers one. getLoginRequestBody checks the address and then the password
 * before it builds a request. The forgot and switch links go to the lite AccountActivity or to
 * LoginActivity, depending on the host.
 */
package com.app.core.ui.login;

import android.app.Activity;
import android.text.TextUtils;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import com.zenranor.blehunter.rxApi.model.LoginRequestBody;
import com.zenranor.blehunter.ui.LoginActivity;

import app.shared.core.util.ToastUtils;
import lib.core.app.util.ValidationUtils;

/**
 * Log in with e-mail and password: LoginActivity's login button reads getLoginRequestBody; on
 * the lite AccountActivity the form logs in by itself.
 */
public class EmailLoginFragment extends AccountForm {

    @Override
    protected int getLayout() {
        return R.layout.fragment_email_login;
    }

    @Override
    protected void restore() {
        Activity host = getActivity();
        // Any other host, such as RegisterActivity, leaves the field empty.
        String email = host instanceof LoginActivity ? ((LoginActivity) host).getSavedEmail()
                : isLite() ? lite().getSavedEmail() : null;
        if (!TextUtils.isEmpty(email)) {
            etEmail.setText(email);
        }
    }

    /** Null, after telling the user, when the address is not one or the password is missing. */
    public LoginRequestBody getLoginRequestBody() {
        String email = text(etEmail);
        // The address is checked first, so an invalid address with an empty password shows only
        // the e-mail message.
        if (!ValidationUtils.isValidEmail(email)) {
            ToastUtils.show(getActivity(), R.string.invalid_email);
            return null;
        }
        // text() trims, so a password made only of spaces counts as missing.
        String password = text(etPassword);
        if (TextUtils.isEmpty(password)) {
            ApiErrorHandler.showPasswordError(getActivity());
            return null;
        }
        return LoginRequestBody.createWithEmail(email, password);
    }

    @Override
    public void submit() {
        LoginRequestBody body = getLoginRequestBody();
        if (body != null) {
            // Reached only from the lite screen's submit button; lite() casts the host to
            // AccountActivity.
            lite().loginWithAccount("email", body);
        }
    }

    @Override
    protected void onForgotClicked() {
        if (isLite()) {
            // Only the typed address is passed on; the phone and country arguments are null.
            lite().routeToSetPassword(null, null, text(etEmail));
        } else {
            ((LoginActivity) getActivity()).openResetPassword(null, null, text(etEmail));
        }
    }

    @Override
    protected void onSwitchClicked() {
        if (isLite()) {
            lite().showLoginFragment();
        } else {
            ((LoginActivity) getActivity()).showMobileMode();
        }
    }
}
