/*
 * Hosts the sign-in, registration and password-reset screens as fragments in one container, and
 * runs the network calls behind them. Each show method sets the toolbar title and save-item
 * visibility, records an int screen state in fragmentId and swaps the fragment; that state is
 * saved with the instance state and replayed on restore. Login and registration requests chain a
 * getUser call after a successful token response, then store the user through UserManager and
 * report the outcome and duration to Analytics. Google sign-in results arrive in onActivityResult
 * and are turned into a "google" login request. currentFragment gives the back button one extra
 * step.
 */
package com.zenranor.blehunter.ui.findthing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.bingerz.android.countrycodepicker.CountryCode;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.service.DataSyncIntentService;
import com.zenranor.blehunter.entity.Mobile;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.CaptchaRequestBody;
import com.zenranor.blehunter.rxApi.model.LoginRequestBody;
import com.zenranor.blehunter.rxApi.model.ResetPasswordRequestBody;
import com.zenranor.blehunter.ui.BaseActivity;
import com.zenranor.blehunter.ui.JumpWebViewActivity;
import com.zenranor.blehunter.ui.PermissionGuideActivity;

import cn.bingerz.android.countrycodepicker.CountryCodePicker;

import core.shared.app.AppConstants;
import com.zenranor.blehunter.Analytics;
import f.j.a.GuideParser;
import app.shared.core.account.UserManager;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import app.tracker.common.ui.account.EmailFragment;
import f.j.a.t.c0.InputFragment;
import com.app.core.ui.login.MobileLoginFragment;
import com.app.core.ui.login.EmailLoginFragment;
import app.tracker.common.ui.account.MobileFragment;
import f.j.a.t.c0.SetPasswordFragment;
import com.zenranor.blehunter.ui.fragment.dialog.ConfirmDialog;
import com.zenranor.blehunter.ui.fragment.dialog.DialogBuilder;
import lib.app.core.ui.widget.dialog.DialogButtonListener;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import app.shared.core.util.AppUtils;
import f.j.a.u.MenuUtils;
import app.shared.core.util.PermissionUtils;
import app.shared.core.util.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import timber.log.Timber;
import androidx.fragment.app.DialogFragment;

public class AccountActivity extends BaseActivity {

    /**
     * Screen-state ids stored in fragmentId and saved across recreation; restoreFragment maps each
     * back to its show method, and the initial value 0 matches none of them.
     */
    public final int stateDefault = 10;
    public final int statePhoneLogin = 11;
    public final int stateEmailLogin = 12;
    public final int stateForgot = 13;
    public final int stateSetPassword = 14;
    public final int stateInput = 15;

    /**
     * Holds one of the six state ids above once initFragments has run; onCreateOptionsMenu reads
     * it to decide whether the save item starts visible.
     */
    public int fragmentId = 0;
    public CountryCodePicker agreementHelper;
    /**
     * The six screens are created together in initFragments and reused. Each show method swaps one
     * in by field, while callbacks pick the target by testing getCurrentFragment's type.
     */
    public MobileLoginFragment loginFragment;
    public EmailLoginFragment mobileFragment;
    public MobileFragment registerFragment;
    public EmailFragment forgotPasswordFragment;
    public SetPasswordFragment setPasswordFragment;
    public InputFragment inputFragment;
    /**
     * Set from the "show_register_activity" extra in onCreate before initFragments reads it to
     * choose the first screen.
     */
    public boolean showRegister = false;
    /**
     * One-step back memory: set by reselectCurrentFragment and routeToSetPassword to the screen
     * being left, consumed and cleared by goBackFragment.
     */
    public Fragment currentFragment = null;
    public GoogleSignInClient googleSignInClient;
    /**
     * Null until onCreateOptionsMenu runs; setMenuItemVisible skips its work while it is null.
     */
    public Menu optionsMenu;
    /**
     * Collects the login and registration subscriptions so onDestroy can dispose any that are
     * still pending.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public void showAgreement() {
        getAgreementHelper().launch(this);
    }

    /**
     * Switches to the EmailLoginFragment held in mobileFragment under statePhoneLogin;
     * goBackFragment also returns here.
     */
    public void showPhoneLogin() {
        setToolbarTitle(R.string.label_mobile);
        setMenuItemVisible(false);
        fragmentId = statePhoneLogin;
        switchFragment(mobileFragment);
    }

    /**
     * Switches to the MobileLoginFragment held in loginFragment under stateDefault, with the save
     * item hidden.
     */
    public void showLoginFragment() {
        setToolbarTitle(R.string.label_mobile);
        setMenuItemVisible(false);
        fragmentId = stateDefault;
        switchFragment(loginFragment);
    }

    /**
     * Request code 100 brings the result back to onActivityResult, which refreshes permission
     * status on the visible screen.
     */
    public void openPermissionGuide() {
        launchForResult(new Intent(this, PermissionGuideActivity.class), 100);
    }

    public void openUserAgreement() {
        Intent intent = new Intent(this, JumpWebViewActivity.class);
        intent.putExtra("URL", AppConstants.URL_USER_AGREEMENT);
        openActivity(intent);
    }

    /**
     * Moves forward one screen and remembers where it came from: MobileLoginFragment leads to the
     * register screen, EmailLoginFragment to the forgot-password screen. From any other screen it
     * does nothing. The remembered fragment lets the back button return.
     */
    public void reselectCurrentFragment() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof MobileLoginFragment) {
            currentFragment = loginFragment;
            showRegisterFragment();
        } else if (fragment instanceof EmailLoginFragment) {
            currentFragment = mobileFragment;
            showForgotPassword();
        }
    }

    public void showForgotPassword() {
        setToolbarTitle(R.string.password_reset_title);
        setMenuItemVisible(false);
        fragmentId = stateForgot;
        switchFragment(forgotPasswordFragment);
    }

    public void showRegisterFragment() {
        setToolbarTitle(R.string.password_reset_title);
        setMenuItemVisible(false);
        fragmentId = stateEmailLogin;
        switchFragment(registerFragment);
    }

    /**
     * The phone is stored in the fragment before it is shown. restoreFragment passes null here
     * because the entered value is not kept in the saved state.
     */
    public void showSetPasswordInput(String phone) {
        setToolbarTitle(R.string.password_change_title);
        // Showing the save item lets onOptionsItemSelected call inputFragment.submit on this
        // screen.
        setMenuItemVisible(true);

        fragmentId = stateInput;

        inputFragment.inputValue = phone;
        switchFragment(inputFragment);
    }

    /**
     * Chooses the next reset screen from the current one: MobileLoginFragment goes to
     * showResetPassword with email and code, EmailLoginFragment goes to showSetPasswordInput with
     * phone. The unused argument is ignored, and on any other screen nothing happens.
     */
    public void routeToSetPassword(String email, String code, String phone) {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof MobileLoginFragment) {
            currentFragment = loginFragment;
            showResetPassword(email, code);
        } else if (fragment instanceof EmailLoginFragment) {
            currentFragment = mobileFragment;
            showSetPasswordInput(phone);
        }
    }

    /**
     * Account and code are handed to setPasswordFragment before the swap; after a restore both are
     * null.
     */
    public void showResetPassword(String email, String code) {
        setToolbarTitle(R.string.password_change_title);
        setMenuItemVisible(true);
        fragmentId = stateSetPassword;
        setPasswordFragment.account = email;
        setPasswordFragment.code = code;
        switchFragment(setPasswordFragment);
    }

    public void openPrivacyPolicy() {
        Intent intent = new Intent(this, JumpWebViewActivity.class);
        intent.putExtra("URL", AppConstants.URL_PRIVACY_POLICY);
        openActivity(intent);
    }

    /**
     * Creates the picker lazily on first use and returns the same instance afterwards.
     */
    public final CountryCodePicker getAgreementHelper() {
        if (agreementHelper == null) {
            agreementHelper = new CountryCodePicker();
        }
        return agreementHelper;
    }

    /**
     * The three getters read the private "static_config" preferences and return an empty string
     * when a key has never been written.
     */
    public String getSavedEmail() {
        SharedPreferences preferences = getSharedPreferences("static_config", MODE_PRIVATE);
        return preferences.getString("save_email", "");
    }

    public String getSavedPhone() {
        SharedPreferences preferences = getSharedPreferences("static_config", MODE_PRIVATE);
        return preferences.getString("save_phone_number", "");
    }

    public String getSavedCountryCode() {
        SharedPreferences preferences = getSharedPreferences("static_config", MODE_PRIVATE);
        return preferences.getString("save_country_code", "");
    }

    /**
     * commit writes synchronously on the calling thread; its boolean result is not checked.
     */
    public void saveEmail(String email) {
        SharedPreferences preferences = getSharedPreferences("static_config", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("save_email", email);
        editor.commit();
    }

    /**
     * Country code and number are written in one commit, so they are stored together.
     */
    public void savePhone(String countryCode, String phone) {
        SharedPreferences preferences = getSharedPreferences("static_config", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("save_country_code", countryCode);
        editor.putString("save_phone_number", phone);
        editor.commit();
    }

    /**
     * Replays the show method for a saved state id. Ids outside 10..15, including the default 0
     * that Bundle.getInt returns for a missing key, leave the screen unchanged.
     */
    public final void restoreFragment(int stateId) {
        switch (stateId) {
            case statePhoneLogin:
                showPhoneLogin();
                break;
            case stateEmailLogin:
                showRegisterFragment();
                break;
            case stateDefault:
                showLoginFragment();
                break;
            case stateForgot:
                showForgotPassword();
                break;
            case stateSetPassword:
                // Reset screens come back empty, since only the state id is saved, not the
                // account, code or phone.
                showResetPassword(null, null);
                break;
            case stateInput:
                showSetPasswordInput(null);
                break;
        }
    }

    /**
     * A null user is ignored. Phone and country code are stored only when the phone is non-empty,
     * and email only when non-empty, so an empty field leaves the previously saved value in place.
     */
    public final void saveUser(User user) {
        if (user != null) {
            if (!TextUtils.isEmpty(user.getPhoneNumber())) {
                savePhone(user.getCountryCode(), user.getPhoneNumber());
            }

            if (!TextUtils.isEmpty(user.getEmailAddress())) {
                saveEmail(user.getEmailAddress());
            }
        }
    }

    /**
     * OK moves on to the register screen through reselectCurrentFragment; cancel only closes the
     * dialog.
     */
    public final void showAccountExistsDialog(final FragmentActivity activity) {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(activity);
        builder.setTitle(R.string.label_tips);
        builder.setMessage(R.string.account_already_exists_message);
        builder.setNegativeButton(R.string.label_cancel, null);
        builder.setPositiveButton(R.string.label_ok, new DialogButtonListener() {
            @Override
            public void onClick(DialogFragment dialog, int buttonCode) {
                reselectCurrentFragment();
            }
        });
        builder.create().show(activity);
    }

    public void requestCaptcha(String countryCode, String phone, String purpose) {
        // The loading dialog opened here is dismissed in both callbacks, unless the activity is
        // already finishing.
        LoadingDialog.show(this);

        ApiClient.accountService()
                .getCaptcha("captcha", CaptchaRequestBody.createWithMobile(countryCode, phone, purpose))
                .enqueue(new ApiCallback() {
                    public boolean shouldShowLoading() {
                        return false;
                    }

                    @Override
                    public void onSuccess(String result) {
                        // When the activity is finishing, the callback returns before touching the
                        // dialog or fragments.
                        if (isFinishing()) {
                            return;
                        }
                        LoadingDialog.dismiss(AccountActivity.this);

                        // The response only starts follow-up UI on two screens: MobileFragment
                        // begins its countdown, and SetPasswordFragment runs sendCaptcha. On any
                        // other screen, success just closes the dialog.
                        Fragment fragment = getCurrentFragment();
                        if (fragment instanceof MobileFragment) {
                            registerFragment.startCountdown();
                        } else if (fragment instanceof SetPasswordFragment) {
                            setPasswordFragment.sendCaptcha();
                        }
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        if (isFinishing()) {
                            return;
                        }
                        LoadingDialog.dismiss(AccountActivity.this);
                        // handleApiError picks a dialog or toast by error code; its return value
                        // is not needed here.
                        handleApiError(error);
                    }
                });
    }

    /**
     * Reports through trackLogin in every outcome except when the network check fails, which
     * returns before any request or event.
     */
    public void loginWithAccount(final String type, LoginRequestBody param) {
        hideKeyboard();

        if (!PermissionUtils.isNetworkAvailable(this)) {
            ToastUtils.show(this, R.string.network_not_available_message);
            return;
        }

        // The start time feeds the duration event sent by trackLogin.
        final long startTime = AppUtils.currentTimeMillis();
        LoadingDialog.show(this);

        ApiClient.accountService()
                .login(type, param)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<String, Observable<String>>() {
                    @Override
                    public Observable<String> apply(String response) throws Exception {
                        // Responses that isSuccess accepts and that parse as a JSON object are
                        // followed by a getUser call carrying their access_token. All others pass
                        // through unchanged.
                        if (!ApiClient.isSuccess(response)) {
                            return Observable.just(response);
                        }

                        JSONObject accountJson = ApiClient.parseJson(response);
                        if (accountJson != null) {
                            String accessToken = accountJson.optString("access_token");
                            // The access token is sent as a "Basic " header, and the getUser
                            // response replaces the login response for everything downstream.
                            return ApiClient.accountService().getUser("Basic " + accessToken);
                        }
                        return Observable.just(response);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering the Disposable lets onDestroy cancel a request still in
                        // flight.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(String response) {
                        // handleApiError returns true for any non-null ApiError, so this branch
                        // runs whenever parseApiError finds an error in the response. Dismissing
                        // the loading dialog is left to onComplete.
                        ApiError apiError = ApiClient.parseApiError(response, false);
                        if (handleApiError(apiError)) {
                            // Clears any stored user and resets ApiClient, so a failed login
                            // leaves no account state behind.
                            clearUserData();

                            // Builds the analytics error text, e.g. an error code of 201 gives
                            // "UserLogin:Error(201)".
                            String errorMsg = String.format(Locale.getDefault(), "UserLogin:Error(%d)",
                                    Analytics.getErrorCode(response));
                            trackLogin(type, "value_no", errorMsg, startTime);
                            return;
                        }

                        JSONObject accountJson = ApiClient.parseJson(response);
                        if (accountJson != null) {
                            // The "user" field of the getUser response is parsed into a User.
                            // Alert settings are reset before it is saved and the data sync
                            // starts.
                            User currentUser = GuideParser.fromJson(accountJson.optString("user"), User.class);
                            if (currentUser != null) {
                                currentUser.resetAlertSettings();
                                UserManager.getInstance().saveUser(currentUser);
                                DataSyncIntentService.startSync(AccountActivity.this);

                                // Also stores the user's phone and email in the local preferences
                                // so the login screens can show them later.
                                saveUser(currentUser);
                            }
                        }

                        // Success is tracked and the activity finishes even when no user could be
                        // parsed from the response.
                        trackLogin(type, "value_yes", null, startTime);
                        setResult(RESULT_OK);
                        // After finish, the isFinishing guard in onComplete skips the dismiss
                        // call.
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Stored user data is cleared before the finishing check, so it happens
                        // even when the activity is closing.
                        clearUserData();

                        e.printStackTrace();

                        if (isFinishing()) {
                            return;
                        }

                        // The throwable is turned into an ApiError, whose code is used both for
                        // the shown message and for the analytics text.
                        ApiError apiError = ApiErrorHandler.fromThrowable(e);
                        ApiErrorHandler.handle(
                                AccountActivity.this, apiError.errorCode, apiError.errorMsg);

                        LoadingDialog.dismiss(AccountActivity.this);

                        String errorMsg = String.format(Locale.getDefault(), "UserLogin:Error(%d)",
                                apiError.errorCode);
                        trackLogin(type, "value_no", errorMsg, startTime);
                    }

                    @Override
                    public void onComplete() {
                        if (isFinishing()) {
                            return;
                        }

                        LoadingDialog.dismiss(AccountActivity.this);
                    }
                });
    }

    /**
     * The caller supplies the request, so the same token-then-getUser chain serves both
     * registration methods. Unlike loginWithAccount, there is no network check, no keyboard hiding
     * and no clearing of user data on failure.
     */
    public void registerAccount(final String type, Observable<String> observable) {
        final long startTime = AppUtils.currentTimeMillis();
        LoadingDialog.show(this);

        observable
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<String, Observable<String>>() {
                    @Override
                    public Observable<String> apply(String response) throws Exception {
                        if (!ApiClient.isSuccess(response)) {
                            return Observable.just(response);
                        }

                        JSONObject accountJson = ApiClient.parseJson(response);
                        if (accountJson != null) {
                            String accessToken = accountJson.optString("access_token");
                            return ApiClient.accountService().getUser("Basic " + accessToken);
                        }
                        return Observable.just(response);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(String response) {
                        ApiError apiError = ApiClient.parseApiError(response, false);
                        // Any non-null error is reported and tracked as a failed registration.
                        // onComplete then dismisses the loading dialog.
                        if (handleApiError(apiError)) {
                            String errorMsg = String.format(Locale.getDefault(), "UserRegister:Error(%d)",
                                    Analytics.getErrorCode(response));
                            trackRegister(type, "value_no", errorMsg, startTime);
                            return;
                        }

                        JSONObject accountJson = ApiClient.parseJson(response);
                        if (accountJson != null) {
                            User currentUser = GuideParser.fromJson(accountJson.optString("user"), User.class);
                            if (currentUser != null) {
                                // Alert settings are reset before saving, as in login. No data
                                // sync is started and saveUser is not called here.
                                currentUser.resetAlertSettings();
                                UserManager.getInstance().saveUser(currentUser);

                                trackRegister(type, "value_yes", null, startTime);

                                // After a phone registration (MobileFragment), the saved phone
                                // comes from the user's mobile and the activity finishes at once.
                                // Every other screen shows the confirm-email dialog, which
                                // finishes with the same result when OK is pressed.
                                if (getCurrentFragment() instanceof MobileFragment) {
                                    ToastUtils.show(AccountActivity.this, R.string.registration_success_message);

                                    // Save phone
                                    Mobile currentMobile;
                                    if ((currentMobile = currentUser.mobile) != null) {
                                        savePhone(currentMobile.countryCode, currentMobile.phoneNumber);
                                    }

                                    Intent intent = new Intent();
                                    // The "isEmpty" extra set to true is also what
                                    // finishWithEmptyResult returns, so both registration paths
                                    // give the caller the same result.
                                    intent.putExtra("isEmpty", true);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    showRegisterSuccessDialog();
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Unlike the login error path, no user data is cleared here.
                        if (isFinishing()) {
                            return;
                        }

                        ApiError apiError = ApiErrorHandler.fromThrowable(e);
                        ApiErrorHandler.handle(AccountActivity.this, apiError.errorCode, apiError.errorMsg);

                        LoadingDialog.dismiss(AccountActivity.this);

                        String errorMsg = String.format(Locale.getDefault(), "UserRegister:Error(%d)",
                                apiError.errorCode);
                        trackRegister(type, "value_no", errorMsg, startTime);
                    }

                    @Override
                    public void onComplete() {
                        // Skipped when finishing, which covers the phone-registration path that
                        // has already called finish in onNext.
                        if (!isFinishing()) {
                            LoadingDialog.dismiss(AccountActivity.this);
                        }
                    }
                });
    }

    /**
     * Sends only the email. On success it shows the same confirm-email dialog as email
     * registration, and closing it finishes the activity with the "isEmpty" result.
     */
    public void requestPasswordReset(String email) {
        LoadingDialog.show(this);
        ApiClient.accountService()
                .modifyPasswordByEmail(ApiClient.params("email", email))
                .enqueue(new ApiCallback() {
                    public boolean shouldShowLoading() {
                        return false;
                    }

                    @Override
                    public void onSuccess(String result) {
                        if (isFinishing()) {
                            return;
                        }
                        LoadingDialog.dismiss(AccountActivity.this);
                        showRegisterSuccessDialog();
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        if (isFinishing()) {
                            return;
                        }
                        LoadingDialog.dismiss(AccountActivity.this);
                        handleApiError(error);
                    }
                });
    }

    /**
     * This method does not show the loading dialog itself, but both callbacks dismiss it. The
     * request body is built from country code, account, code and password, with null as its last
     * argument.
     */
    public void requestChangePasswordReset(String account, String code, String password, String countryCode) {
        ApiClient.accountService()
                .resetPassword(new ResetPasswordRequestBody(countryCode, account, code, password, null))
                .enqueue(new ApiCallback() {
                    public boolean shouldShowLoading() {
                        return false;
                    }

                    @Override
                    public void onSuccess(String result) {
                        if (isFinishing()) {
                            return;
                        }

                        LoadingDialog.dismiss(AccountActivity.this);
                        ToastUtils.show(AccountActivity.this, R.string.password_reset_success_message);
                        // Finishes with RESULT_OK and no data Intent, unlike the registration
                        // paths that add the "isEmpty" extra.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        if (isFinishing()) {
                            return;
                        }

                        LoadingDialog.dismiss(AccountActivity.this);
                        handleApiError(error);
                    }
                });
    }

    /**
     * Returns false only for a null error; every non-null error gets a UI response and returns
     * true. Code 220 opens the error dialog with its code, 201 the account-exists dialog, 203 a
     * warning toast, 210 the blocked dialog, and every other code goes to ApiErrorHandler.handle.
     */
    public final boolean handleApiError(final ApiError apiError) {
        if (apiError == null) {
            return false;
        }

        if (apiError.errorCode == 220) {
            ApiErrorHandler.showErrorDialog(this, apiError.errorCode);
        } else if (apiError.errorCode == 201) {
            showAccountExistsDialog(this);
        } else if (apiError.errorCode == 203) {
            ToastUtils.showWarning(this, R.string.cant_send_authorization_code_message);
        } else if (apiError.errorCode == 210) {
            ApiErrorHandler.showBlockedDialog(this);
        } else {
            ApiErrorHandler.handle(this, apiError.errorCode, apiError.errorMsg);
        }
        return true;
    }

    /**
     * Single-button dialog whose OK finishes the activity through finishWithEmptyResult.
     */
    public void showRegisterSuccessDialog() {
        ConfirmDialog dialog = ConfirmDialog.create(this,
                R.string.confirm_email_tips_title,
                R.string.confirm_email_prompt_message,
                R.string.label_ok,
                (dialog1, buttonCode) -> {
                    finishWithEmptyResult(dialog1, buttonCode);
                });
        dialog.show(this);
    }

    /**
     * The dialog and button code are ignored. Any click sets RESULT_OK with "isEmpty" true and
     * finishes.
     */
    private void finishWithEmptyResult(DialogFragment dialog, int buttonCode) {
        Intent intent = new Intent();
        intent.putExtra("isEmpty", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public int getNavigationIcon() {
        return R.drawable.ic_arrow_back;
    }

    /**
     * The menu is kept so setMenuItemVisible can toggle the save item later. Calls made before it
     * exists are skipped, which is why the first item's visibility is set here from the current
     * screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        optionsMenu = menu;
        menu.getItem(0).setVisible(fragmentId == stateSetPassword || fragmentId == stateInput);
        // Tints the icon of item 0 with key_color.
        MenuUtils.setMenuIconColor(menu, 0, ContextCompat.getColor(this, R.color.key_color));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save item submits whichever reset screen is showing, and does nothing on the others.
        // The result always comes from super.
        if (item.getItemId() == R.id.action_save) {
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof SetPasswordFragment) {
                setPasswordFragment.submit();
            } else if (fragment instanceof InputFragment) {
                inputFragment.submit();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu.
     */
    public final void setMenuItemVisible(boolean visible) {
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.action_save).setVisible(visible);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        Intent intent = getIntent();
        if (intent != null) {
            // Must be read before initFragments, which uses showRegister to pick the first screen.
            if (intent.getBooleanExtra("show_register_activity", false)) {
                showRegister = true;
            }
        }

        initFragments();
        // Creates googleSignInClient. Until this has run, the sign-out and launch helpers do
        // nothing.
        initGoogleSignIn();
    }

    /**
     * With an account already signed in, the sign-in intent launches only after sign-out
     * completes. The listener ignores the task's outcome, so a failed sign-out still launches it.
     */
    public void onGoogleLoginClick() {
        GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (lastAccount != null) {
            signOutGoogle(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    launchGoogleSignIn();
                }
            });
        } else {
            launchGoogleSignIn();
        }
    }

    /**
     * If the client is null, the listener is never called and nothing is launched.
     */
    public final void signOutGoogle(OnCompleteListener<Void> listener) {
        GoogleSignInClient client = googleSignInClient;
        if (client != null) {
            client.signOut().addOnCompleteListener(this, listener);
        }
    }

    public final void launchGoogleSignIn() {
        GoogleSignInClient client = googleSignInClient;
        if (client != null) {
            // Request code 101 routes the result to handleGoogleSignInResult in onActivityResult.
            startActivityForResult(client.getSignInIntent(), 101);
        }
    }

    public final void initGoogleSignIn() {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // Requesting an ID token for the web client id fills account.getIdToken, which
        // loginWithGoogle sends together with the same id.
        builder.requestIdToken(getString(R.string.default_web_client_id));
        googleSignInClient = GoogleSignIn.getClient(this, builder.build());
    }

    /**
     * All six fragments are created fresh, then one is added as the first screen with showFragment
     * instead of switchFragment. With no saved phone and no phone-login preference, the
     * EmailLoginFragment/EmailFragment pair is used; otherwise MobileLoginFragment/MobileFragment.
     * showRegister picks the second of the pair. For example, a saved phone and no register flag
     * give stateDefault (10) and loginFragment.
     */
    public final void initFragments() {
        loginFragment = new MobileLoginFragment();
        mobileFragment = new EmailLoginFragment();
        registerFragment = new MobileFragment();
        forgotPasswordFragment = new EmailFragment();
        setPasswordFragment = new SetPasswordFragment();
        inputFragment = new InputFragment();

        String mobile = getSavedPhone();
        if (TextUtils.isEmpty(mobile) && !PermissionUtils.prefersPhoneLogin(this)) {
            if (showRegister) {
                setToolbarTitle(R.string.password_reset_title);
                // optionsMenu is still null during onCreate, so these calls do nothing;
                // onCreateOptionsMenu sets the save item from fragmentId instead.
                setMenuItemVisible(false);
                fragmentId = stateForgot;

                showFragment(forgotPasswordFragment);
            } else {
                setToolbarTitle(R.string.label_mobile);
                setMenuItemVisible(false);
                fragmentId = statePhoneLogin;

                showFragment(mobileFragment);
            }
        } else {
            if (showRegister) {
                setToolbarTitle(R.string.password_reset_title);
                setMenuItemVisible(false);
                fragmentId = stateEmailLogin;
                showFragment(registerFragment);
            } else {
                setToolbarTitle(R.string.label_mobile);
                setMenuItemVisible(false);
                fragmentId = stateDefault;
                showFragment(loginFragment);
            }
        }
    }

    public final void showFragment(Fragment fragment) {
        addFragment(R.id.container, fragment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 100 comes back from the permission guide. Only the four login and register screen
        // types refresh; on other screens the result is dropped.
        if (requestCode == 100) {
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof MobileLoginFragment) {
                loginFragment.refreshPermissionStatus();
            } else if (fragment instanceof EmailLoginFragment) {
                mobileFragment.refreshPermissionStatus();
            } else if (fragment instanceof MobileFragment) {
                registerFragment.refreshPermissionStatus();
            } else if (fragment instanceof EmailFragment) {
                forgotPasswordFragment.refreshPermissionStatus();
            }
        } else if (requestCode == 604 && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }

            CountryCode country = data.getParcelableExtra(CountryCodePicker.EXTRA_COUNTRY);
            if (country != null) {
                Fragment fragment = getCurrentFragment();
                if (fragment instanceof MobileLoginFragment) {
                    loginFragment.setCountryCode(country.getCountryCodeStr());
                } else if (fragment instanceof MobileFragment) {
                    registerFragment.setCountryCode(country.getCountryCodeStr());
                } else if (fragment instanceof SetPasswordFragment) {
                    setPasswordFragment.setCountryCode(country.getCountryCodeStr());
                }
            }
        } else if (requestCode == 101) {
            handleGoogleSignInResult(data);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the key written in onSaveInstanceState and replays that screen over the one
        // onCreate has just set up.
        restoreFragment(savedInstanceState.getInt("fragment_id"));
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // A remembered screen takes one step back first; otherwise the activity handles back
        // normally.
        if (currentFragment != null) {
            goBackFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only the two login fragment types lead anywhere. The field is cleared in every case, so the
     * next back press goes to the activity.
     */
    public final void goBackFragment() {
        if (currentFragment instanceof MobileLoginFragment) {
            showLoginFragment();
        } else if (currentFragment instanceof EmailLoginFragment) {
            showPhoneLogin();
        }
        currentFragment = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Disposes pending login and registration subscriptions so their callbacks do not reach a
        // destroyed activity.
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the screen id is saved; values typed into fragments or passed to them are not.
        outState.putInt("fragment_id", fragmentId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Removes the stored user and resets ApiClient; called on the login failure paths.
     */
    public final void clearUserData() {
        UserManager.getInstance().clearUser();

        ApiClient.reset();
    }

    public final void handleGoogleSignInResult(Intent data) {
        if (data == null) {
            return;
        }

        // getResult(ApiException.class) throws ApiException when sign-in failed. The catch turns
        // it into a toast made of login_google_fail plus the exception message, and a log entry.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            loginWithGoogle(account);
        } catch (ApiException e) {
            ToastUtils.show(this, String.format("%s <Google:%s>",
                    getString(R.string.login_google_fail), e.getMessage()));
            Timber.e(e, "Google login exception");
        }
    }

    /**
     * A null account gets the same failure toast, with "account is null" in place of the exception
     * message.
     */
    public final void loginWithGoogle(GoogleSignInAccount account) {
        if (account == null) {
            ToastUtils.show(this, String.format("%s <Google:%s>",
                    getString(R.string.login_google_fail), "account is null"));
            return;
        }

        LoginRequestBody param = LoginRequestBody.createWithGoogle(
                getString(R.string.default_web_client_id), account.getIdToken());
        // The type "google" has no case in trackLogin, so its events report "value_phone".
        loginWithAccount("google", param);
    }

    /**
     * Both events share one map: result, account type, and key_error_msg only when errorMsg is
     * non-empty. The duration event also gets the start time and the end time taken here.
     */
    public final void trackLogin(String accountType, String result, String errorMsg, long startTime) {
        long endTime = AppUtils.currentTimeMillis();

        Map<String, String> map = new HashMap<>();
        map.put("key_result", result);

        String type;
        // Unlisted types fall to the default, e.g. "google" maps to "value_phone", the same as
        // "mobile".
        switch (accountType) {
            case "facebook":
                type = "value_facebook";
                break;
            case "qq":
                type = "value_qq";
                break;
            case "weibo":
                type = "value_weibo";
                break;
            case "email":
                type = "value_email";
                break;
            case "mobile":
                type = "value_phone";
                break;
            default:
                type = "value_phone";
                break;
        }
        map.put("key_account_type", type);

        if (!TextUtils.isEmpty(errorMsg)) {
            map.put("key_error_msg", errorMsg);
        }

        Analytics.onEvent(this, "event_login", map);
        Analytics.onEventDuration(this, "event_login_duration", map, startTime, endTime);
    }

    /**
     * Same event shape as trackLogin, but only "email" and "mobile" are recognised; every other
     * type reports "value_phone".
     */
    public final void trackRegister(String accountType, String result, String errorMsg, long startTime) {
        long endTime = AppUtils.currentTimeMillis();

        Map<String, String> map = new HashMap<>();
        map.put("key_result", result);

        String type;
        switch (accountType) {
            case "email":
                type = "value_email";
                break;
            case "mobile":
                type = "value_phone";
                break;
            default:
                type = "value_phone";
                break;
        }
        map.put("key_account_type", type);

        if (!TextUtils.isEmpty(errorMsg)) {
            map.put("key_error_msg", errorMsg);
        }

        Analytics.onEvent(this, "event_register", map);
        Analytics.onEventDuration(this, "event_register_duration", map, startTime, endTime);
    }
}
