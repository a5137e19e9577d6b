package com.app.core.ui.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.ui.LoginActivity;
import com.zenranor.blehunter.ui.RegisterActivity;
import com.zenranor.blehunter.ui.findthing.AccountActivity;

import app.shared.core.util.PermissionUtils;
import app.shared.core.util.ToastUtils;

/**
 * Base of the account forms (log in, register, set a password) that LoginActivity,
 * RegisterActivity and the lite AccountActivity show: country code and phone number with its
 * check, the SMS captcha button with its 60 s countdown, password and e-mail fields (each where the
 * layout has it), and the form's own actions on the lite screen, which has no buttons of its own.
 */
public abstract class AccountForm extends BaseFragment implements View.OnClickListener {
    private static final int[] CLICKABLE = {R.id.tv_country, R.id.btn_retry_captcha, R.id.tv_forgot_password,
            R.id.tv_switch_mode, R.id.btn_submit, R.id.tv_register, R.id.btn_google_login, R.id.tv_permission,
            R.id.tv_user_agreement, R.id.tv_privacy_policy};

    public TextView tvCountry;
    public EditText etPhone;
    public EditText etCaptcha;
    public EditText etPassword;
    public EditText etEmail;
    public Button btnCaptcha;
    public View tvPermission;
    private boolean counting;

    private final CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (btnCaptcha != null) {
                btnCaptcha.setText(getString(R.string.bind_btn_receive_captcha_countdown, millisUntilFinished / 1000));
            }
        }

        @Override
        public void onFinish() {
            counting = false;
            if (btnCaptcha != null) {
                btnCaptcha.setText(R.string.bind_btn_retry_receive_captcha);
                updateCaptchaButton();
            }
        }
    };

    protected abstract int getLayout();

    /** A register form: on the lite screen it offers the agreement, a log-in form the register link and Google. */
    protected boolean registers() {
        return false;
    }

    /** Fills the fields from what the host remembers. */
    protected void restore() {
    }

    protected void onCaptchaClicked() {
    }

    protected void onForgotClicked() {
    }

    protected void onSwitchClicked() {
    }

    /** The lite screen's submit: the form sends itself. */
    public void submit() {
    }

    /** The lite screen (AccountActivity) hosts this form, which then shows its own actions. */
    public boolean isLite() {
        return getActivity() instanceof AccountActivity;
    }

    public AccountActivity lite() {
        return (AccountActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);
        tvCountry = view.findViewById(R.id.tv_country);
        etPhone = view.findViewById(R.id.et_phone);
        etCaptcha = view.findViewById(R.id.et_captcha);
        etPassword = view.findViewById(R.id.et_password);
        etEmail = view.findViewById(R.id.et_email);
        btnCaptcha = view.findViewById(R.id.btn_retry_captcha);
        tvPermission = view.findViewById(R.id.tv_permission);
        for (int id : CLICKABLE) {
            View clickable = view.findViewById(id);
            if (clickable != null) {
                clickable.setOnClickListener(this);
            }
        }
        View actions = view.findViewById(R.id.lite_actions);
        if (actions != null) {
            actions.setVisibility(isLite() ? View.VISIBLE : View.GONE);
            ((TextView) view.findViewById(R.id.btn_submit)).setText(registers() ? R.string.new_account : R.string.title_login);
            view.findViewById(R.id.tv_register).setVisibility(registers() ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.btn_google_login).setVisibility(registers() ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.tv_user_agreement).setVisibility(registers() ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.tv_privacy_policy).setVisibility(registers() ? View.VISIBLE : View.GONE);
        }
        if (tvCountry != null) {
            tvCountry.setText(PermissionUtils.getDefaultCountryCode(getActivity()));
        }
        if (etPhone != null) {
            etPhone.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateCaptchaButton();
                }
            });
        }
        restore();
        updateCaptchaButton();
        refreshPermissionStatus();
        return view;
    }

    @Override
    public void onDestroyView() {
        countDownTimer.cancel();
        counting = false;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_country:
                pickCountry();
                break;
            case R.id.btn_retry_captcha:
                onCaptchaClicked();
                break;
            case R.id.tv_forgot_password:
                onForgotClicked();
                break;
            case R.id.tv_switch_mode:
                onSwitchClicked();
                break;
            case R.id.btn_submit:
                submit();
                break;
            case R.id.tv_register:
                lite().reselectCurrentFragment();
                break;
            case R.id.btn_google_login:
                lite().onGoogleLoginClick();
                break;
            case R.id.tv_permission:
                lite().openPermissionGuide();
                break;
            case R.id.tv_user_agreement:
                lite().openUserAgreement();
                break;
            case R.id.tv_privacy_policy:
                lite().openPrivacyPolicy();
                break;
        }
    }

    private void pickCountry() {
        Activity host = getActivity();
        if (host instanceof LoginActivity) {
            ((LoginActivity) host).showCountryPicker();
        } else if (host instanceof RegisterActivity) {
            ((RegisterActivity) host).showCountryPicker();
        } else if (host instanceof AccountActivity) {
            ((AccountActivity) host).showAgreement();
        }
    }

    public void setCountryCode(String countryCode) {
        if (tvCountry != null) {
            tvCountry.setText(countryCode);
            updateCaptchaButton();
        }
    }

    /** A remembered code is stored without its plus sign. */
    protected void restorePhone(String countryCode, String phone) {
        if (!TextUtils.isEmpty(countryCode)) {
            tvCountry.setText("+" + countryCode.replace("+", ""));
        }
        if (!TextUtils.isEmpty(phone)) {
            etPhone.setText(phone);
        }
    }

    public String getCountryCode() {
        return text(tvCountry);
    }

    public String getPhoneNumber() {
        return text(etPhone);
    }

    /** The captcha was sent: the button waits 60 s before it offers another. */
    public void startCountdown() {
        counting = true;
        countDownTimer.start();
        updateCaptchaButton();
    }

    /** The captcha button works for a valid number, and not while a countdown runs. */
    private void updateCaptchaButton() {
        if (btnCaptcha != null) {
            btnCaptcha.setEnabled(!counting && PermissionUtils.isValidPhone(tvCountry.getText(), etPhone.getText()));
        }
    }

    /** On the lite screen: whether the app's permissions are still missing, with the way to the guide. */
    public void refreshPermissionStatus() {
        if (tvPermission != null && getActivity() != null) {
            boolean granted = PermissionUtils.isSettingsGranted(getActivity()) && PermissionUtils.hasPermissions(getActivity());
            tvPermission.setVisibility(isLite() && !granted ? View.VISIBLE : View.GONE);
        }
    }

    /** True for a valid phone number; else the user is told. */
    protected boolean checkPhone() {
        if (!PermissionUtils.isValidPhone(tvCountry.getText(), etPhone.getText())) {
            ToastUtils.show(getActivity(), R.string.dmsg_phone_format_error);
            return false;
        }
        return true;
    }

    protected static String text(TextView view) {
        return view.getText().toString().trim();
    }
}
