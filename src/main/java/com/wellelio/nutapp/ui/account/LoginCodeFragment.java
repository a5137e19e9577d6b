/*
 * Phone-and-captcha login page hosted by LoginActivity. On creation it inflates its layout,
 * restores the saved country code and phone number, and from then on checks the phone as it
 * changes, recolouring it and enabling or disabling the captcha button. Clicks are handed to the
 * activity, and the request bodies are built on demand by getCaptchaRequestBody and
 * getLoginRequestBody, each returning null after a toast when input fails.
 * updateRetryCaptchaStatus starts a 60-second countdown that locks the captcha button, country
 * picker and phone field until it finishes. Every activity access casts getActivity() to
 * LoginActivity, so the fragment must be hosted by that activity.
 */
package com.wellelio.nutapp.ui.account;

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

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.rxApi.model.CaptchaRequestBody;
import com.zenranor.blehunter.rxApi.model.LoginRequestBody;
import com.zenranor.blehunter.ui.widget.ClearEditText;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.util.GeneralUtil;
import app.shared.core.util.ToastUtils;

/**
 * The view fields below are null until initView runs in onCreateView.
 */
public class LoginCodeFragment extends BaseFragment implements View.OnClickListener {
    private TextView tvCountry;
    private ClearEditText etPhone;
    private EditText etCode;
    private Button btRetryCaptcha;
    /**
     * Runs 60,000 ms with a tick every 1,000 ms, and is created once with the fragment and reused
     * for every countdown.
     */
    CountDownTimer mCountDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (btRetryCaptcha == null || tvCountry == null || etPhone == null) {
                //防在倒计时过程中退出后崩溃
                return;
            }
            // Integer division truncates, so 45,300 ms left shows 45. The country and phone fields
            // are disabled again on each tick, keeping the number fixed while a code is pending.
            btRetryCaptcha.setText(getString(R.string.bind_btn_receive_captcha_countdown, millisUntilFinished / 1000));
            tvCountry.setEnabled(false);
            etPhone.setEnabled(false);
        }

        @Override
        public void onFinish() {
            if (btRetryCaptcha == null || tvCountry == null || etPhone == null) {
                //防在倒计时过程中退出后崩溃
                return;
            }
            // Ends the lock started by updateRetryCaptchaStatus by restoring the retry label and
            // enabling all three controls.
            btRetryCaptcha.setText(R.string.bind_btn_retry_receive_captcha);
            btRetryCaptcha.setEnabled(true);
            tvCountry.setEnabled(true);
            etPhone.setEnabled(true);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_code, container, false);
        // initView must run first, because updateAccountInfo writes into tvCountry and etPhone.
        initView(view);
        updateAccountInfo();
        return view;
    }

    private void initView(final View view) {
        tvCountry = view.findViewById(R.id.tv_country);
        tvCountry.setOnClickListener(this);

        etPhone = view.findViewById(R.id.et_phone);

        etCode = view.findViewById(R.id.et_captcha);

        btRetryCaptcha = view.findViewById(R.id.btn_retry_captcha);
        btRetryCaptcha.setOnClickListener(this);
        // The button starts disabled; the text watcher or updateCountryCode enables it once the
        // number passes validation.
        btRetryCaptcha.setEnabled(false);

        View tvLoginWithAccount = view.findViewById(R.id.tv_login_with_account);
        tvLoginWithAccount.setOnClickListener(this);

        // Selecting everything on focus lets new typing replace the whole number.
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
                // Validity depends on both the displayed country code and the phone text. The
                // colour changes only while attached to an activity, but the button state changes
                // either way.
                int color ;
                LoginActivity activity = (LoginActivity) getActivity();
                if (GeneralUtil.isValidPhoneNumber(tvCountry, etPhone)) {
                    if (activity != null) {
                        color = activity.getResColor(R.color.c2);
                        etPhone.setTextColor(color);
                    }
                    // Resets the label, which may still read as a retry after an earlier
                    // countdown.
                    btRetryCaptcha.setText(R.string.bind_btn_receive_captcha);
                    btRetryCaptcha.setEnabled(true);
                } else {
                    if (activity != null) {
                        color = activity.getResColor(android.R.color.holo_red_light);
                        etPhone.setTextColor(color);
                    }
                    btRetryCaptcha.setEnabled(false);
                }
            }
        });
        // When the cleared value equals the stored number, the stored country code and number are
        // wiped with empty strings so they are not restored next time. Clearing an empty field
        // does nothing.
        etPhone.setOnClickClearListener(new ClearEditText.OnClickClearListener() {
            @Override
            public void onClickClear(String curValue) {
                LoginActivity activity = (LoginActivity) getActivity();
                if (activity != null && !TextUtils.isEmpty(curValue) && curValue.equals(activity.getPhoneNumber())) {
                    //保存的手机号被清了
                    activity.savePhoneNumber("", "");
                }
            }
        });
    }

    /**
     * 读取本地缓存号码进行恢复
     */
    public void updateAccountInfo() {
        LoginActivity activity = (LoginActivity) getActivity();
        if (activity != null) {
            //更新国家号
            String countryCode = activity.getCountryCode();
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = GeneralUtil.getCurCountryCode(activity);
            } else {
                countryCode = "+" + countryCode;
            }
            tvCountry.setText(countryCode);
            //更新手机号
            String phoneNumber = activity.getPhoneNumber();
            if (!TextUtils.isEmpty(phoneNumber)) {
                // setText fires the watcher added in initView, so a restored valid number enables
                // the captcha button at once.
                etPhone.setText(phoneNumber);
            }
        }
    }

    /**
     * Takes the code already formatted for display. It revalidates because validity depends on the
     * country, and must be called only after onCreateView, because btRetryCaptcha is used without
     * a null check.
     */
    public void updateCountryCode(String countryCode) {
        if (tvCountry != null) {
            tvCountry.setText(countryCode);
        }
        int color;
        LoginActivity activity = (LoginActivity) getActivity();
        if (activity != null) {
            //重新检查当前手机号是否符合规范并设置颜色
            if (GeneralUtil.isValidPhoneNumber(tvCountry, etPhone)) {
                // This path colours a valid number with c1.
                color = activity.getResColor(R.color.c1);
                btRetryCaptcha.setEnabled(true);
            } else {
                color = activity.getResColor(android.R.color.holo_red_light);
                btRetryCaptcha.setEnabled(false);
            }
            if (etPhone != null) {
                etPhone.setTextColor(color);
            }
        }
    }

    /**
     * Starts the 60-second lock and disables the button. onFinish enables it again.
     */
    public void updateRetryCaptchaStatus() {
        // Starts the countdown, whose ticks then keep the country and phone fields disabled.
        if (mCountDownTimer != null) {
            mCountDownTimer.start();
        }
        if (btRetryCaptcha != null) {
            btRetryCaptcha.setEnabled(false);
        }
    }


    @Override
    public void onClick(View v) {
        LoginActivity activity = (LoginActivity) getActivity();
        // Each branch hands the click to the activity and does nothing while detached.
        switch (v.getId()) {
            case R.id.tv_country:
                if (activity != null) {
                    activity.gotoCountryCode();
                }
                break;
            case R.id.btn_retry_captcha:
                if (activity != null) {
                    activity.tryGetCaptcha();
                }
                break;
            case R.id.tv_login_with_account:
                if (activity != null) {
                    activity.gotoLoginWithAccount();
                }
                break;
            default:
                break;
        }
    }

    public CaptchaRequestBody getCaptchaRequestBody() {
        LoginActivity activity = (LoginActivity) getActivity();
        // The country is sent exactly as displayed, for example "+86", and the phone is trimmed.
        String country = tvCountry.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        // On failure a toast is shown and null returned, so callers must handle null.
        if (TextUtils.isEmpty(phone) || !GeneralUtil.isValidPhoneNumber(tvCountry, etPhone)) {
            ToastUtils.show(activity, R.string.dmsg_phone_format_error);
            return null;
        }
        // "MOBILE_LOGIN" marks the captcha as requested for mobile login.
        return CaptchaRequestBody.createWithMobile(country, phone, "MOBILE_LOGIN");
    }

    public LoginRequestBody getLoginRequestBody() {
        LoginActivity activity = (LoginActivity) getActivity();
        String country = tvCountry.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        // Only emptiness of the code is checked here.
        String code = etCode.getText().toString().trim();
        if (TextUtils.isEmpty(phone) || !GeneralUtil.isValidPhoneNumber(tvCountry, etPhone)) {
            ToastUtils.show(activity, R.string.dmsg_phone_format_error);
            return null;
        }
        // A missing code gets a warning toast rather than the format error used for the phone.
        if (TextUtils.isEmpty(code)){
            ToastUtils.showWarning(activity, R.string.dtitle_captcha_error);
            return null;
        }
        return LoginRequestBody.createWithMobileCode(country, phone, code);
    }

    @Override
    public void onDestroyView() {
        // Stops ticks reaching views that are gone. The timer stays, so updateRetryCaptchaStatus
        // starts the countdown again once a new view is created.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        super.onDestroyView();
    }
}
