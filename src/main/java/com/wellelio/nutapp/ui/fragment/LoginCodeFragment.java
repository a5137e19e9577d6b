/*
 * Drives the phone-number and SMS-code login form hosted by LoginActivity. onCreateView binds the
 * views, wires the listeners and then fills in the saved country code and phone number. A text
 * watcher checks the number against the country code to enable or disable the code button, and
 * clicks are passed to the activity. Public methods build the captcha and login request bodies
 * from the fields, returning null after a toast when input is invalid. A 60-second countdown locks
 * the country and phone fields while a code is pending.
 */
package com.wellelio.nutapp.ui.fragment;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.rxApi.model.CaptchaRequestBody;
import com.zenranor.blehunter.rxApi.model.LoginRequestBody;
import com.zenranor.blehunter.ui.LoginActivity;
import com.zenranor.blehunter.ui.widget.ClearEditText;
import app.shared.core.util.PermissionUtils;
import app.shared.core.util.ToastUtils;

public class LoginCodeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * These view fields are null until bindViews runs from onCreateView.
     */
    public TextView tvCountry;
    public ClearEditText etPhone;
    public EditText etCaptcha;
    public Button btnRetryCaptcha;

    /**
     * The timer is created once per fragment, not per view, and counts 60 seconds with one tick
     * per second.
     */
    public CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks can arrive before the views are bound, so every view is null-checked first.
            if (btnRetryCaptcha != null && tvCountry != null && etPhone != null) {
                // Integer division truncates the remaining time, so 42,300 ms shows 42 and 59,999
                // ms shows 59.
                btnRetryCaptcha.setText(getString(R.string.bind_btn_receive_captcha_countdown, millisUntilFinished / 1000));
                tvCountry.setEnabled(false);
                etPhone.setEnabled(false);
            }
        }

        @Override
        public void onFinish() {
            if (btnRetryCaptcha != null && tvCountry != null && etPhone != null) {
                btnRetryCaptcha.setText(R.string.bind_btn_retry_receive_captcha);
                // When the countdown ends, the button is enabled again whether or not the current
                // number is valid.
                btnRetryCaptcha.setEnabled(true);
                tvCountry.setEnabled(true);
                etPhone.setEnabled(true);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The cast assumes the host is LoginActivity, and getActivity returns null once the
        // fragment is detached, which is why each branch checks for null.
        LoginActivity activity = (LoginActivity) getActivity();
        switch (v.getId()) {
            case R.id.tv_country:
                if (activity != null) {
                    activity.showCountryPicker();
                }
                break;
            case R.id.btn_retry_captcha:
                if (activity != null) {
                    activity.requestCaptchaFromFragment();
                }
                break;
            case R.id.tv_login_with_account:
                if (null != activity) {
                    activity.showDefaultLoginMode();
                }
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_code, container, false);
        bindViews(view);
        // This has to run after bindViews because it writes into tvCountry and etPhone. Setting
        // the saved phone also fires the text watcher, which enables the button when the number is
        // valid.
        restoreAccountInfo();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops ticks from touching views that are being torn down. The timer stays, so
        // startCountdown runs it again once a new view is created.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    public final void bindViews(View view) {
        tvCountry = view.findViewById(R.id.tv_country);
        tvCountry.setOnClickListener(this);
        etPhone = view.findViewById(R.id.et_phone);
        etCaptcha = view.findViewById(R.id.et_captcha);
        btnRetryCaptcha = view.findViewById(R.id.btn_retry_captcha);
        btnRetryCaptcha.setOnClickListener(this);
        // The button stays disabled until the text watcher or setCountryCode finds a valid number.
        btnRetryCaptcha.setEnabled(false);
        view.findViewById(R.id.tv_login_with_account).setOnClickListener(this);

        etPhone.setSelectAllOnFocus(true);
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                LoginActivity activity = (LoginActivity) getActivity();
                // Validity depends on both the country code text and the phone text, so the same
                // digits can pass under one code and fail under another.
                if (PermissionUtils.isValidPhone(tvCountry.getText(), etPhone.getText())) {
                    if (activity != null) {
                        etPhone.setTextColor(activity.getColorCompat(R.color.c2));
                    }
                    // onTick disables etPhone during a countdown, so user edits only reach this
                    // point outside a countdown, and resetting the label does not fight with the
                    // tick text.
                    btnRetryCaptcha.setText(R.string.bind_btn_receive_captcha);
                    btnRetryCaptcha.setEnabled(true);
                } else {
                    if (activity != null) {
                        etPhone.setTextColor(activity.getColorCompat(android.R.color.holo_red_light));
                    }
                    btnRetryCaptcha.setEnabled(false);
                }
            }
        });
        etPhone.setOnClickClearListener(new ClearEditText.OnClickClearListener() {
            @Override
            public void onClickClear(String s) {
                LoginActivity activity = (LoginActivity) getActivity();
                // Saved credentials are forgotten only when the cleared text matches the saved
                // phone, and clearing an empty field does nothing.
                if (activity != null
                        && !TextUtils.isEmpty(s)
                        && s.equals(activity.getSavedPhoneNumber())) {
                    activity.savePhoneCredentials("", "");
                }
            }
        });
    }

    public void restoreAccountInfo() {
        LoginActivity activity = (LoginActivity) getActivity();
        if (null != activity) {
            String mobileRegion = activity.getSavedCountryCode();
            // With no saved code, the default from PermissionUtils is used; otherwise a plus sign
            // is added, so "44" becomes "+44".
            String phone = TextUtils.isEmpty(mobileRegion) ? PermissionUtils.getDefaultCountryCode(activity) : "+" + mobileRegion;
            tvCountry.setText(phone);

            String username = activity.getSavedPhoneNumber();
            if (!TextUtils.isEmpty(username)) {
                etPhone.setText(username);
            }
        }
    }

    public void setCountryCode(String countryCode) {
        if (tvCountry != null) {
            tvCountry.setText(countryCode);
        }

        LoginActivity activity = (LoginActivity) getActivity();
        if (activity != null) {
            int color;
            // Changing the code re-runs the same validity check as the watcher, because a typed
            // number may become valid or invalid under the new region.
            if (PermissionUtils.isValidPhone(tvCountry.getText(), etPhone.getText())) {
                color = activity.getColorCompat(R.color.c1);
                btnRetryCaptcha.setEnabled(true);
            } else {
                color = activity.getColorCompat(android.R.color.holo_red_light);
                btnRetryCaptcha.setEnabled(false);
            }

            if (etPhone != null) {
                etPhone.setTextColor(color);
            }
        }
    }

    public CaptchaRequestBody getCaptchaRequestBody() {
        LoginActivity activity = (LoginActivity) getActivity();
        // The region is sent as shown, with its plus sign, for example "+44".
        String mobileRegion = tvCountry.getText().toString().trim();
        String mobile = etPhone.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)
                || !PermissionUtils.isValidPhone(tvCountry.getText(), etPhone.getText())) {
            ToastUtils.show(activity, R.string.dmsg_phone_format_error);
            // A null return means the toast has already been shown and the caller should not send
            // a request.
            return null;
        }

        CaptchaRequestBody captchaRequestBody = CaptchaRequestBody.createWithMobile(mobileRegion, mobile, "MOBILE_LOGIN");
        return captchaRequestBody;
    }

    public LoginRequestBody getLoginRequestBody() {
        LoginActivity activity = (LoginActivity) getActivity();
        String mobileRegion = tvCountry.getText().toString().trim();
        String mobile = etPhone.getText().toString().trim();
        String captcha = etCaptcha.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)
                || !PermissionUtils.isValidPhone(tvCountry.getText(), etPhone.getText())) {
            ToastUtils.show(activity, R.string.dmsg_phone_format_error);
            return null;
        }

        // The captcha is checked only after the phone passes, so at most one error toast appears.
        if (TextUtils.isEmpty(captcha)) {
            ToastUtils.showError(activity, R.string.dtitle_captcha_error);
            return null;
        }

        return LoginRequestBody.createWithMobileCode(mobileRegion, mobile, captcha);
    }

    public void startCountdown() {
        if (countDownTimer != null) {
            // onTick never disables the button, so it is disabled directly below and stays off
            // until onFinish or a valid edit turns it back on.
            countDownTimer.start();
        }

        if (btnRetryCaptcha != null) {
            btnRetryCaptcha.setEnabled(false);
        }
    }
}
