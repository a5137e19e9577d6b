package app.tracker.common.ui.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.app.core.ui.login.AccountForm;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import com.zenranor.blehunter.rxApi.model.CaptchaRequestBody;
import com.zenranor.blehunter.rxApi.model.RegisterRequestBody;
import com.zenranor.blehunter.ui.RegisterActivity;

import app.shared.core.util.ToastUtils;
import lib.core.app.util.ValidationUtils;

/**
 * Register by phone: country code and number, the SMS captcha sent to it, and a password.
 * RegisterActivity reads getRegisterBody and asks for the captcha on onRetryClicked; on the lite
 * AccountActivity the form does both by itself.
 */
public class MobileFragment extends AccountForm {

    @Override
    protected int getLayout() {
        return R.layout.fragment_mobile_register;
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

    public CaptchaRequestBody getCaptchaBody() {
        return CaptchaRequestBody.createWithMobile(getCountryCode(), getPhoneNumber(), "NUT_REGISTER");
    }

    /** Null, after telling the user, when the number, the captcha or the password will not do. */
    public RegisterRequestBody getRegisterBody() {
        if (!checkPhone()) {
            return null;
        }
        String captcha = text(etCaptcha);
        if (TextUtils.isEmpty(captcha)) {
            ToastUtils.showError(getActivity(), R.string.dtitle_captcha_error);
            return null;
        }
        String password = text(etPassword);
        if (!ValidationUtils.isPasswordValid(password)) {
            ApiErrorHandler.showPasswordError(getActivity());
            return null;
        }
        return RegisterRequestBody.createWithMobile(getCountryCode(), getPhoneNumber(), captcha, password);
    }

    @Override
    protected void onCaptchaClicked() {
        if (isLite()) {
            lite().requestCaptcha(getCountryCode(), getPhoneNumber(), "NUT_REGISTER");
        } else {
            ((RegisterActivity) getActivity()).onRetryClicked();
        }
    }

    @Override
    protected void onSwitchClicked() {
        ((RegisterActivity) getActivity()).switchToEmailMode();
    }

    @Override
    public void submit() {
        RegisterRequestBody body = getRegisterBody();
        if (body != null) {
            lite().registerAccount("mobile", ApiClient.accountService().register("mobile", body));
        }
    }
}
