package f.j.a.t.c0;

import android.text.TextUtils;

import com.app.core.ui.login.AccountForm;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;

import app.shared.core.util.ToastUtils;
import lib.core.app.util.ValidationUtils;

/**
 * The lite AccountActivity's password reset by phone: the number (account, with its country
 * code) gets an SMS captcha, which sets the new password; the screen's save item submits.
 */
public class SetPasswordFragment extends AccountForm {
    /** The phone number and country code the form opens with, from the log-in form. */
    public String account;
    public String code;

    @Override
    protected int getLayout() {
        return R.layout.fragment_set_password;
    }

    @Override
    protected void restore() {
        restorePhone(code, account);
    }

    /** The captcha was sent. */
    public void sendCaptcha() {
        startCountdown();
    }

    @Override
    protected void onCaptchaClicked() {
        lite().requestCaptcha(getCountryCode(), getPhoneNumber(), "NUT_RESET_PASSWORD");
    }

    @Override
    public void submit() {
        if (!checkPhone()) {
            return;
        }
        String captcha = text(etCaptcha);
        if (TextUtils.isEmpty(captcha)) {
            ToastUtils.show(getActivity(), R.string.lbl_code_no_entered);
            return;
        }
        String password = text(etPassword);
        if (!ValidationUtils.isPasswordValid(password)) {
            ApiErrorHandler.showPasswordError(getActivity());
            return;
        }
        lite().requestChangePasswordReset(getPhoneNumber(), captcha, password, getCountryCode());
    }
}
