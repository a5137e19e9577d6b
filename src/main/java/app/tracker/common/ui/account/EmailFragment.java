/*
 * Email registration form built on AccountForm: it supplies its layout, reports that it registers,
 * and hides the mode-switch link on the lite screen. getRegisterBody checks the address before the
 * password and stops at the first failure, so the user sees a single message. submit builds the
 * same body and hands the register call, tagged "email", to the lite host.
 */
package app.tracker.common.ui.account;

import android.os.Bundle;
import android.view.View;

import com.app.core.ui.login.AccountForm;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import com.zenranor.blehunter.rxApi.model.RegisterRequestBody;
import com.zenranor.blehunter.ui.RegisterActivity;

import app.shared.core.util.ToastUtils;
import lib.core.app.util.ValidationUtils;

/**
 * Register by e-mail and password: RegisterActivity reads getRegisterBody; on the lite
 * AccountActivity the form registers by itself.
 */
public class EmailFragment extends AccountForm {

    @Override
    protected int getLayout() {
        return R.layout.fragment_email_register;
    }

    @Override
    protected boolean registers() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.tv_switch_mode).setVisibility(isLite() ? View.GONE : View.VISIBLE);
    }

    /** Null, after telling the user, when the address or the password will not do. */
    public RegisterRequestBody getRegisterBody() {
        String email = text(etEmail);
        if (!ValidationUtils.isValidEmail(email)) {
            ToastUtils.show(getActivity(), R.string.invalid_email);
            return null;
        }
        String password = text(etPassword);
        if (!ValidationUtils.isPasswordValid(password)) {
            ApiErrorHandler.showPasswordError(getActivity());
            return null;
        }
        return RegisterRequestBody.createWithEmail(email, password);
    }

    /**
     * The cast holds only when the hosting activity is a RegisterActivity; on any other host it
     * throws ClassCastException.
     */
    @Override
    protected void onSwitchClicked() {
        ((RegisterActivity) getActivity()).switchToMobileMode();
    }

    @Override
    public void submit() {
        // A null body means a check failed and the user has already been told, so no request is
        // made.
        RegisterRequestBody body = getRegisterBody();
        if (body != null) {
            lite().registerAccount("email", ApiClient.accountService().register("email", body));
        }
    }
}
