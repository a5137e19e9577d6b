/*
 * Registers a new account by phone or email, with one of two fragments supplying the request body.
 * Registration runs as an RxJava chain; on success it fetches the user with the returned token,
 * saves the user, tracks analytics and finishes with RESULT_OK. registerType selects which
 * fragment submitRegistration, requestCaptcha and openSupport read, so it must change together
 * with the fragment shown. attemptRegister requires the agreement box first; if background running
 * or location is off, it sends the user through PermissionGuideActivity (code 100) and submits on
 * return. retryCount and blocked steer onRetryClicked between captcha retries, support and a
 * blocked dialog.
 */
package com.zenranor.blehunter.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.bingerz.android.countrycodepicker.CountryCode;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.Mobile;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.CaptchaRequestBody;
import com.zenranor.blehunter.rxApi.model.RegisterRequestBody;

import cn.bingerz.android.countrycodepicker.CountryCodePicker;

import com.zenranor.blehunter.Analytics;
import core.shared.app.AppConstants;
import f.j.a.GuideParser;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import app.shared.core.account.UserManager;
import app.tracker.common.ui.account.EmailFragment;
import app.tracker.common.ui.account.MobileFragment;
import com.zenranor.blehunter.ui.fragment.dialog.ConfirmDialog;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import app.shared.core.util.AppUtils;
import app.shared.core.util.PermissionUtils;
import app.shared.core.util.ToastUtils;
import com.zenranor.blehunter.util.PhoneCodeUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * These final fields have constant initializers, which makes them constant expressions usable
     * as case labels in the switches on registerType. registerType stays 0, matching neither,
     * until initViews picks a mode.
     */
    public final int mobileType = 10;
    public final int emailType = 11;
    public int registerType = 0;
    /**
     * retryCount counts successful captcha requests plus one bump from onRetryClicked. blocked is
     * set once the server returns error code 210 and is never cleared in this class.
     */
    public int retryCount = 0;
    public boolean blocked = false;

    public MobileFragment mobileFragment;
    public EmailFragment emailFragment;
    public CountryCodePicker countryPicker;

    public TextView supportView;
    public CheckBox agreeCheckBox;

    public final void showFragment(final Fragment fragment) {
        addFragment(
                R.id.fragment_container, fragment);
    }

    public void requestCaptcha(CaptchaRequestBody body) {
        LoadingDialog.show(this);
        // shouldHandleError returns false, and onFailure routes the error through handleApiError
        // itself. Both callbacks skip all UI work while the activity is finishing.
        ApiClient.accountService().getCaptcha("captcha", body).enqueue(new ApiCallback() {
            @Override
            public void onFailure(ApiError error) {
                if (isFinishing()) return;

                LoadingDialog.dismiss(RegisterActivity.this);
                handleApiError(error);
            }

            @Override
            public void onSuccess(String result) {
                if (isFinishing()) {
                    return;
                }
                // Only a successful request counts toward retryCount, and the countdown starts
                // only in mobile mode.
                retryCount++;
                LoadingDialog.dismiss(RegisterActivity.this);
                if (registerType == mobileType && mobileFragment != null) {
                    mobileFragment.startCountdown();
                }
            }

            @Override
            public boolean shouldHandleError() {
                return false;
            }
        });
    }

    public final void handleRegisterResponse(String mode, Observable<String> observable) {
        // start is taken before subscribing, so the duration event covers both the register call
        // and the user fetch.
        long start = AppUtils.currentTimeMillis();
        LoadingDialog.show(this);
        observable.subscribeOn(Schedulers.io())
                .flatMap(new Function<String, Observable<String>>() {
                    @Override
                    public Observable<String> apply(String s) {
                        // A failed register reply is passed on unchanged so that onNext reports
                        // its error. On success the access_token, prefixed as shown, is sent to
                        // getUser, and onNext sees the user reply instead. An unparseable reply is
                        // also passed through unchanged.
                        if (!ApiClient.isSuccess(s)) {
                            return Observable.just(s);
                        } else {
                            // Use the returned access token to load the registered user.
                            JSONObject jsonObject = ApiClient.parseJson(s);
                            if (jsonObject != null) {
                                String token = jsonObject.optString("access_token");
                                String bearer = "Basic " + token;
                                return ApiClient.accountService().getUser(bearer);
                            } else {
                                return Observable.just(s);
                            }
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override public void onSubscribe(Disposable d) {
                    }

                    @Override public void onNext(String s) {
                        // onNext receives either the register error or the user reply. A null
                        // error from parseApiError selects the success path.
                        ApiError error = ApiClient.parseApiError(s, false);
                        if (handleApiError(error)) {
                            String errMsg = String.format(Locale.getDefault(), "UserRegister:Error(%d)", Analytics.getErrorCode(s));
                            trackRegisterEvent(mode, "value_no", errMsg, start);
                        } else {
                            // If the reply holds no parseable user, nothing is saved or tracked
                            // and the activity stays open; onComplete still dismisses the loading
                            // dialog.
                            JSONObject jsonObject = ApiClient.parseJson(s);
                            if (jsonObject != null) {
                                String userJson = jsonObject.optString("user");
                                User user = GuideParser.fromJson(userJson, User.class);
                                if (user != null) {
                                    user.resetAlertSettings();
                                    UserManager.getInstance().saveUser(user);
                                    trackRegisterEvent(mode, "value_yes", null, start);
                                    // Mobile registration shows a toast, stores the number for the
                                    // next login and finishes at once. Email registration first
                                    // shows a dialog, and its confirm button finishes.
                                    switch (registerType) {
                                        case mobileType: {
                                            ToastUtils.show(RegisterActivity.this, R.string.register_result);
                                            Mobile mobile = user.mobile;
                                            if (mobile != null) {
                                                saveLastAccount(mobile.countryCode, mobile.phoneNumber);
                                            }
                                            finishWithEmptyResult();
                                            break;
                                        }
                                        case emailType: {
                                            showConfirmDialog();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override public void onError(Throwable e) {
                        if (!isFinishing()) {
                            // Transport and parsing failures land here rather than in onNext. The
                            // error code goes into the tracked message; for example, code 500
                            // gives "UserRegister:Error(500)".
                            ApiError error = ApiErrorHandler.fromThrowable(e);
                            ApiErrorHandler.handle(RegisterActivity.this, error.errorCode, error.errorMsg);

                            LoadingDialog.dismiss(RegisterActivity.this);
                            String errMsg = String.format(Locale.getDefault(), "UserRegister:Error(%d)", error.errorCode);
                            trackRegisterEvent(mode, "value_no", errMsg, start);
                        }
                    }

                    // After a reply reaches onNext, error or success, this is the only place the
                    // loading dialog closes; on failure onError closes it instead.
                    @Override public void onComplete() {
                        if (!isFinishing()) {
                            LoadingDialog.dismiss(RegisterActivity.this);
                        }
                    }
                });
    }

    /**
     * Callers receive RESULT_OK with isEmpty set to true; no user data is put in the result.
     */
    public final void finishWithEmptyResult() {
        Intent emptyIntent = new Intent();
        emptyIntent.putExtra("isEmpty", true);
        setResult(Activity.RESULT_OK, emptyIntent);
        finish();
    }

    public final CountryCodePicker getCountryPicker() {
        // Created lazily and then reused, so repeated picks go through the same picker instance.
        if (countryPicker == null) {
            countryPicker = new CountryCodePicker();
        }
        return countryPicker;
    }

    public void showCountryPicker() {
        getCountryPicker().launch(this);
    }

    public void openUserAgreement() {
        Intent intent = new Intent(this, JumpWebViewActivity.class);
        intent.putExtra("URL", AppConstants.URL_USER_AGREEMENT);
        openActivity(intent);
    }

    /**
     * The mode and the shown fragment change together, since submitRegistration and openSupport
     * read registerType to decide which fragment to use.
     */
    public void switchToEmailMode() {
        registerType = emailType;
        switchFragment(emailFragment);
    }

    public void switchToMobileMode() {
        registerType = mobileType;
        switchFragment(mobileFragment);
    }

    public void openPrivacyPolicy() {
        Intent intent = new Intent(this, JumpWebViewActivity.class);
        intent.putExtra("URL", AppConstants.URL_PRIVACY_POLICY);
        openActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Code 604 is read as the country picker's result. The chosen code is pushed into the
            // phone fragment only when both the extra and the fragment are present.
            case 604: {
                if (data != null) {
                    CountryCode countryCode = data.getParcelableExtra(CountryCodePicker.EXTRA_COUNTRY);
                    if (countryCode != null && mobileFragment != null) {
                        mobileFragment.setCountryCode(countryCode.getCountryCodeStr());
                    }
                }
                break;
            }
            // Returning from PermissionGuideActivity submits whatever the result code, so
            // registration proceeds even if the permissions are still off.
            case 100: {
                submitRegistration();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register: {
                attemptRegister();
                break;
            }
            case R.id.btn_support: {
                openSupport();
                break;
            }
            case R.id.privacy_policy: {
                openPrivacyPolicy();
                break;
            }
            case R.id.user_agreement: {
                openUserAgreement();
                break;
            }
            // The whole row toggles the checkbox, so tapping its label works like tapping the box.
            case R.id.layout_checkbox: {
                if (agreeCheckBox != null) {
                    agreeCheckBox.setChecked(!agreeCheckBox.isChecked());
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setToolbarTitle(R.string.new_account);
        initViews();
    }

    public final void initViews() {
        // Both fragments are created once here and reused by the switch methods; the first one
        // shown follows prefersPhoneLogin.
        mobileFragment = new MobileFragment();
        emailFragment = new EmailFragment();
        if (!PermissionUtils.prefersPhoneLogin(this)) {
            showFragment(emailFragment);
            registerType = emailType;
        } else {
            showFragment(mobileFragment);
            registerType = mobileType;
        }

        findViewById(R.id.btn_register)
                .setOnClickListener(this);
        agreeCheckBox = (CheckBox) findViewById(R.id.agree_checkbox);
        findViewById(R.id.layout_checkbox)
                .setOnClickListener(this);
        findViewById(R.id.privacy_policy)
                .setOnClickListener(this);
        findViewById(R.id.user_agreement)
                .setOnClickListener(this);
        supportView = (TextView) findViewById(R.id.btn_support);
        supportView.setOnClickListener(this);
    }

    public final void attemptRegister() {
        hideKeyboard();
        // The agreement box is the first gate; if the checkbox is missing, the flow passes
        // through.
        if (agreeCheckBox != null && !agreeCheckBox.isChecked()) {
            ToastUtils.show(RegisterActivity.this, getString(R.string.register_agree_hint));
        } else {
            boolean b_running = PermissionUtils.isBackgroundRunAllowed();
            boolean b_location = PermissionUtils.isLocationEnabled(this);

            // The request is sent directly only when both checks pass; otherwise it waits for the
            // guide's result under code 100.
            if (b_running && b_location) {
                submitRegistration();
            } else {
                Intent intent = new Intent(RegisterActivity.this, PermissionGuideActivity.class);
                launchForResult(intent, 100);
            }
        }
    }

    public final void openSupport() {
        // Support is offered only in mobile mode; in email mode this does nothing. The exact
        // string "+86" selects contactDomesticSupport, and any other code goes to contactSupport
        // together with the number.
        if (registerType == mobileType && mobileFragment != null) {
            String countryCode = mobileFragment.getCountryCode();
            String phoneNumber = mobileFragment.getPhoneNumber();
            if (countryCode.equals("+86")) {
                ApiErrorHandler.contactDomesticSupport(this);
            } else {
                ApiErrorHandler.contactSupport(this, countryCode, phoneNumber);
            }
        }
    }

    public final void submitRegistration() {
        String mode = null;
        RegisterRequestBody body = null;
        switch (registerType) {
            case mobileType: {
                if (mobileFragment != null) {
                    mode = "mobile";
                    body = mobileFragment.getRegisterBody();
                }
                break;
            }
            case emailType: {
                if (emailFragment != null) {
                    mode = "email";
                    body = emailFragment.getRegisterBody();
                }
                break;
            }
            default: {
                break;
            }
        }
        // Nothing is sent if registerType matches neither mode, if the fragment is null, or if the
        // fragment returned no body.
        if (null == mode || null == body) {
            return;
        }
        Observable<String> observable  = ApiClient.accountService().register(mode, body);
        if (observable != null) {
            handleRegisterResponse(mode, observable);
        }
    }

    public final void saveLastAccount(String countryCode, String phoneNumber) {
        // The country code is normalized by formatCountryCode before both values go into the
        // static_config preferences. They are written with commit, which writes synchronously.
        SharedPreferences sp = getSharedPreferences("static_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("save_country_code", PhoneCodeUtils.formatCountryCode(countryCode));
        editor.putString("save_phone_number", phoneNumber);
        editor.commit();
    }

    /**
     * Returns true for any non-null error, and callers treat that as failure. Code 203 only shows
     * the email-exists warning; every other code goes to ApiErrorHandler, and 210 also sets
     * blocked for onRetryClicked.
     */
    public final boolean handleApiError(ApiError error) {
        if (error != null) {
            if (error.errorCode == 203) {
                ToastUtils.showWarning(RegisterActivity.this, R.string.email_exists);
            } else {
                ApiErrorHandler.handle(RegisterActivity.this, error.errorCode, error.errorMsg);
                if (error.errorCode == 210) {
                    blocked = true;
                }
            }
            return true;
        }
        return false;
    }

    public void showConfirmDialog() {
        // Only the confirm button finishes the activity with the empty result.
        ConfirmDialog.createAlert(
                this,
                R.string.register_result_open_email,
                R.string.register_result_content,
                R.string.register_result_confirmed,
                (dialog, which) -> finishWithEmptyResult()).show(this);
    }

    /**
     * Both events receive the same map: the result, the account type and the error message when it
     * is non-empty. Any mode other than "email" is tracked as phone. The duration event spans
     * startTime to now.
     */
    public final void trackRegisterEvent(String type, String result, String err, long startTime) {
        long endTime = AppUtils.currentTimeMillis();
        Map<String, String> map = new HashMap<>();
        map.put("key_result", result);
        switch (type) {
            case "mobile": {
                map.put("key_account_type", "value_phone");
                break;
            }
            case "email": {
                map.put("key_account_type", "value_email");
                break;
            }
            default: {
                map.put("key_account_type", "value_phone");
                break;
            }
        }
        if (!TextUtils.isEmpty(err)) {
            map.put("key_error_msg", err);
        }
        Analytics.onEvent(this, "event_register", map);

        Analytics.onEventDuration(this, "event_register_duration", map, startTime, endTime);
    }

    /**
     * Trace: the first successful captcha makes retryCount 1. The next retry shows the support
     * button, raises the count to 2 and opens support. Later retries request a new captcha, and
     * each success raises the count further, so support is offered this way only once. A blocked
     * account gets the blocked dialog instead.
     */
    public void onRetryClicked() {
        if (blocked) {
            ApiErrorHandler.showBlockedDialog(this);
        } else {
            if (retryCount == 1) {
                if (supportView != null) {
                    supportView.setVisibility(View.VISIBLE);
                }
                retryCount += 1;
                openSupport();
            } else {
                if (mobileFragment != null) {
                    requestCaptcha(mobileFragment.getCaptchaBody());
                }
            }
        }
    }
}
