/*
 * Runs the sign-in screen, which offers phone-and-password, email-and-password, SMS captcha, and
 * social sign-in through the Google, Facebook, Twitter, QQ and Weibo SDKs. A click sets loginType,
 * checkPermissionsThenLogin either logs in at once or first opens the permission guide, and
 * loginByType then sends control to the matching loginBy method. Each path builds a
 * LoginRequestBody and passes it to requestLogin. requestLogin posts the login, uses the returned
 * access token to fetch the user, stores that user and the remembered phone or email, starts a
 * data sync and finishes with RESULT_OK. loginMode records which input fragment is showing, while
 * loginType decides where onActivityResult sends SDK results.
 */
package com.zenranor.blehunter.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.bingerz.android.countrycodepicker.CountryCode;

import com.zenranor.blehunter.Analytics;
import f.j.a.GuideParser;
import app.shared.core.account.UserManager;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import com.wellelio.nutapp.ui.fragment.LoginCodeFragment;
import com.app.core.ui.login.EmailLoginFragment;
import com.app.core.ui.login.MobileLoginFragment;
import com.zenranor.blehunter.ui.fragment.dialog.DialogBuilder;
import lib.app.core.ui.widget.dialog.DialogButtonListener;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import app.shared.core.util.AppUtils;
import app.shared.core.util.PermissionUtils;
import com.zenranor.blehunter.util.PhoneCodeUtils;
import app.shared.core.util.ToastUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.service.DataSyncIntentService;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.CaptchaRequestBody;
import com.zenranor.blehunter.rxApi.model.LoginRequestBody;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import logging.core.AppLogger;

import cn.bingerz.android.countrycodepicker.CountryCodePicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Mode codes held in loginMode. onClick turns them into loginType values: captcha gives 8,
     * mobile gives 1 and email gives 2.
     */
    public final int mobileLoginMode = 100;
    public final int emailLoginMode = 101;
    public final int captchaLoginMode = 102;

    /**
     * The three input fragments are created once in initViews and reused each time the mode is
     * switched, so text the user has typed survives a switch.
     */
    public MobileLoginFragment mobileLoginFragment;
    public EmailLoginFragment emailLoginFragment;
    public LoginCodeFragment captchaLoginFragment;
    public CountryCodePicker countryCodePicker;
    /**
     * Stays 0 until initViews picks the first fragment. In onClick a value of 0 leaves loginType
     * unchanged.
     */
    public int loginMode = 0;
    /**
     * Login method codes: 1 mobile, 2 email, 3 Google, 4 Facebook, 5 Twitter, 6 QQ, 7 Weibo, 8
     * captcha. onActivityResult reads this value to hand unrecognised request codes to the right
     * SDK.
     */
    public int loginType = 0;
    /**
     * initSocialSdks creates the Google client. The Facebook, Twitter, Weibo and QQ objects below
     * are created lazily on first use and then reused.
     */
    public GoogleSignInClient googleSignInClient;
    public LoginManager facebookLoginManager;
    public CallbackManager facebookCallbackManager;
    public TwitterAuthClient twitterAuthClient;
    public AuthInfo weiboAuthInfo;
    public SsoHandler weiboSsoHandler;
    public Tencent tencentInstance;
    public QqLoginListener qqLoginListener;
    /**
     * Bound to the main looper, so runnables posted by openRegisterWithDelay run on the UI thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public int getNavigationIcon() {
        return R.drawable.ic_nav_back;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setToolbarTitle(R.string.title_login);
        initViews();

        // initViews has already run, so the login fragment is shown behind the register screen
        // that may open next.
        Intent launchIn = getIntent();
        if (launchIn != null) {
            if (launchIn.getBooleanExtra("show_register_activity", false)) {
                openRegisterWithDelay();
            }
        }
    }

    /**
     * Every login fragment goes into the same container_layout view.
     */
    public final void showFragment(Fragment frag) {
        addFragment(R.id.container_layout, frag);
    }

    /**
     * Remembers the phone number or email for the next visit. Only loginType 1 saves a phone
     * number together with its country code, and only loginType 2 saves an email. Every other
     * method, captcha included, saves nothing, and an empty field is skipped.
     */
    public final void saveLoginCredentials(User loginUser) {
        if (loginUser == null) {
            return;
        }

        if (loginType == 1) {
            if (!TextUtils.isEmpty(loginUser.getPhoneNumber())) {
                savePhoneCredentials(loginUser.getCountryCode(), loginUser.getPhoneNumber());
            }
        }

        if (loginType == 2) {
            if (!TextUtils.isEmpty(loginUser.getEmailAddress())) {
                saveEmail(loginUser.getEmailAddress());
            }
        }
    }

    /**
     * Shows the loading dialog, then 600 ms later dismisses it and opens registration with request
     * code 1. Any exception thrown by the launch is printed, not propagated.
     */
    public final void openRegisterWithDelay() {
        if (this.mainHandler == null) {
            return;
        }
        LoadingDialog.show(this);
        final Runnable startRegister = new Runnable() {
            @Override
            public void run() {
                LoadingDialog.dismiss(LoginActivity.this);
                try {
                    startRegisterActivity();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mainHandler.postDelayed(startRegister, 600);
    }

    /**
     * Asks the server to send a login code. A failure is reported through handleApiError. On
     * success the countdown starts only if captcha mode is still the current mode. Both callbacks
     * do nothing once the activity is finishing.
     */
    public final void requestCaptcha(CaptchaRequestBody requestBody) {
        LoadingDialog.show(this);
        final ApiCallback callback = new ApiCallback() {
            @Override
            public boolean shouldHandleError() {
                return false;
            }

            @Override
            public void onFailure(ApiError apiError) {
                if (isFinishing()) {
                    return;
                }
                LoadingDialog.dismiss(LoginActivity.this);
                handleApiError(apiError);
            }

            @Override
            public void onSuccess(String response) {
                if (isFinishing()) {
                    return;
                }
                LoadingDialog.dismiss(LoginActivity.this);
                if (loginMode == captchaLoginMode && captchaLoginFragment != null) {
                    captchaLoginFragment.startCountdown();
                }
            }
        };

        // The first argument selects the captcha endpoint variant. The call is queued
        // asynchronously, so this method returns before the dialog is dismissed.
        ApiClient.accountService().getCaptcha("captcha", requestBody).enqueue(callback);
    }

    /**
     * Runs the two-step login. The login call returns a token, and a second call exchanges that
     * token for the user record. Without a network connection only a toast is shown. startTime is
     * taken before the request so the analytics duration covers both calls.
     */
    public final void requestLogin(final String accountType, LoginRequestBody loginRequestBody) {
        if (!PermissionUtils.isNetworkAvailable(this)) {
            ToastUtils.show(this, R.string.pls_open_network_first);
            return;
        }
        final long startTime = AppUtils.currentTimeMillis();
        LoadingDialog.show(this);
        final Observable<String> loginObservable = ApiClient.accountService().login(accountType, loginRequestBody);
        // The network calls run on the io scheduler. Results are observed on the main thread,
        // where the UI callbacks need them.
        loginObservable.subscribeOn(Schedulers.io()).flatMap(new Function<String, Observable<String>>() {
            @Override
            public Observable<String> apply(String loginResponse) throws Exception {
                // An unsuccessful or unparsable login response is passed downstream unchanged.
                // onNext then parses it as an error rather than as a user.
                if (!ApiClient.isSuccess(loginResponse)) {
                    return Observable.just(loginResponse);
                }
                JSONObject tokenJson = ApiClient.parseJson(loginResponse);
                if (tokenJson != null) {
                    // optString returns an empty string when the key is missing, so the user
                    // request is still made, with just "Basic " as the header.
                    String accessToken = tokenJson.optString("access_token");
                    Observable<String> userObservable = ApiClient.accountService().getUser("Basic " + accessToken);
                    return userObservable;
                } else {
                    return Observable.just(loginResponse);
                }
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(String userResponse) {
                // Any ApiError parsed from the response counts as a failure. handleApiError shows
                // it and returns true, and the session is then cleared. A response carrying code
                // 201, for example, is tracked as "UserLogin:Error(201)".
                ApiError apiError = ApiClient.parseApiError(userResponse, false);
                if (handleApiError(apiError)) {
                    clearSession();
                    int errorCode = Analytics.getErrorCode(userResponse);
                    String errorMsg = String.format(Locale.getDefault(), "UserLogin:Error(%d)", errorCode);
                    trackLoginResult(accountType, "value_no", errorMsg, startTime);
                } else {
                    JSONObject userJson = ApiClient.parseJson(userResponse);
                    if (userJson != null) {
                        // The user sits under the "user" key. If it cannot be parsed, nothing is
                        // saved and no sync starts, yet the login is still tracked as a success
                        // and the activity still finishes with RESULT_OK.
                        User loginUser = GuideParser.fromJson(userJson.optString("user"), User.class);
                        if (loginUser != null) {
                            loginUser.resetAlertSettings();
                            UserManager.getInstance().saveUser(loginUser);
                            saveLoginCredentials(loginUser);
                            DataSyncIntentService.startSync(LoginActivity.this);
                        }
                    }
                    trackLoginResult(accountType, "value_yes", null, startTime);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onError(Throwable e) {
                // The session is cleared before the isFinishing check, so it is dropped even when
                // the screen is already closing.
                clearSession();
                e.printStackTrace();
                if (isFinishing()) {
                    return;
                }
                final ApiError apiError = ApiErrorHandler.fromThrowable(e);
                ApiErrorHandler.handle(LoginActivity.this, apiError.errorCode, apiError.errorMsg);
                LoadingDialog.dismiss(LoginActivity.this);
                String errorMsg = String.format(Locale.getDefault(), "UserLogin:Error(%d)", apiError.errorCode);
                trackLoginResult(accountType, "value_no", errorMsg, startTime);
            }

            @Override
            public void onComplete() {
                // The loading dialog is dismissed here on success and in the error branches on
                // failure, so each path closes it.
                if (isFinishing()) {
                    return;
                }
                LoadingDialog.dismiss(LoginActivity.this);
            }
        });
    }

    /**
     * The saved values come from the "static_config" preferences file that saveEmail and
     * savePhoneCredentials write. An empty string means nothing is saved.
     */
    public String getSavedCountryCode() {
        return getSharedPreferences("static_config", Context.MODE_PRIVATE).getString("save_country_code", "");
    }

    /**
     * Created on first use and kept, so repeated picks reuse one picker.
     */
    public final CountryCodePicker getCountryCodePicker() {
        if (countryCodePicker == null) {
            countryCodePicker = new CountryCodePicker();
        }
        return countryCodePicker;
    }

    public String getSavedEmail() {
        return getSharedPreferences("static_config", Context.MODE_PRIVATE).getString("save_email", "");
    }

    public String getSavedPhoneNumber() {
        return getSharedPreferences("static_config", Context.MODE_PRIVATE).getString("save_phone_number", "");
    }

    /**
     * onActivityResult reads the chosen country under request code 604.
     */
    public void showCountryPicker() {
        CountryCodePicker picker = getCountryCodePicker();
        picker.launch(this);
    }

    public void showCaptchaMode() {
        // loginMode is set before the switch because the country picker result and the captcha
        // countdown both check it to find the fragment in use.
        this.loginMode = captchaLoginMode;
        switchFragment(captchaLoginFragment);
    }

    public void showEmailMode() {
        this.loginMode = emailLoginMode;
        switchFragment(emailLoginFragment);
    }

    public void showMobileMode() {
        this.loginMode = mobileLoginMode;
        switchFragment(mobileLoginFragment);
    }

    /**
     * A saved phone number always selects mobile mode. Without one, the PermissionUtils preference
     * chooses between mobile and email. This is the same rule initViews uses.
     */
    public void showDefaultLoginMode() {
        if (TextUtils.isEmpty(getSavedPhoneNumber())) {
            if (PermissionUtils.prefersPhoneLogin(this)) {
                showMobileMode();
            } else {
                showEmailMode();
            }
        } else {
            showMobileMode();
        }
    }

    public final void startRegisterActivity() {
        final Intent intent = new Intent(this, RegisterActivity.class);
        // Request code 1. A RESULT_OK from registration finishes this screen in onActivityResult.
        launchForResult(intent, 1);
    }

    public void openResetPassword(String countryCode, String phoneNumber, String email) {
        final Intent intent = new Intent(this, ResetPasswordActivity.class);
        // Country and phone are passed only as a pair, and only when both are non-empty. The
        // country code is first normalised by PhoneCodeUtils. The email is added on its own check,
        // so the intent may carry both, one, or neither.
        if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(phoneNumber)) {
            final String phoneCode = PhoneCodeUtils.formatCountryCode(countryCode);
            intent.putExtra("account_country", phoneCode);
            intent.putExtra("account_phone", phoneNumber);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra("account_email", email);
        }
        openActivity(intent);
    }

    /**
     * Receives Weibo SSO results, which are delivered through weiboSsoHandler.authorizeCallBack in
     * onActivityResult.
     */
    public class WeiboLoginListener implements WbAuthListener {

        @Override
        public void onSuccess(final Oauth2AccessToken token) {
            // The login request is started from the UI thread because requestLogin shows a dialog
            // and a toast. An expired or invalid token only produces a toast.
            LoginActivity.this.runOnUiThread(() -> {
                if (token.isSessionValid()) {
                    final String userId = token.getUid();
                    final String accessToken = token.getToken();
                    final String authUrl = "weibo";
                    requestLogin(authUrl, LoginRequestBody.createWithWeibo(userId, accessToken));
                } else {
                    ToastUtils.show(LoginActivity.this, "Weibo login failed");
                }
            });
        }

        /**
         * Cancelling does nothing, and the screen stays as it was.
         */
        @Override
        public void cancel() {
        }

        @Override
        public void onFailure(WbConnectErrorMessage errorMessage) {
            ToastUtils.show(LoginActivity.this, "Weibo login failed: " + errorMessage.getErrorMessage());
        }
    }

    /**
     * One instance is kept in qqLoginListener. It is used both to start the QQ login and to
     * receive Tencent.onActivityResultData.
     */
    public class QqLoginListener implements IUiListener {

        @Override
        public void onError(UiError err) {
            ToastUtils.show(LoginActivity.this, "QQ login failed: " + err.errorMessage);
        }

        @Override
        public void onWarning(int code) {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onComplete(Object res) {
            // The result holds the access token, so it is not written to the log.
            AppLogger.info("qq auth result is %s", "[hidden]");
            // The SDK hands the result over as an Object, so it is cast to read the "openid" and
            // "access_token" keys. A missing key yields an empty string.
            final JSONObject authResult = (JSONObject) res;
            final String openId = authResult.optString("openid");
            final String accessToken = authResult.optString("access_token");
            final String authUrl = "qq";
            requestLogin(authUrl, LoginRequestBody.createWithQQ(openId, accessToken));
        }
    }

    /**
     * Sends the account's ID token together with google_app_id, the same ID that initSocialSdks
     * requested the token for. A null account only produces a toast ending in "<Google:account is
     * null>".
     */
    public final void handleGoogleAccount(GoogleSignInAccount account) {
        if (account == null) {
            final String errorMsg = String.format("%s <Google:%s>", getString(R.string.guide_login_failed), "account is null");
            ToastUtils.show(this, errorMsg);
            return;
        }

        requestLogin("google", LoginRequestBody.createWithGoogle(getString(R.string.google_app_id), account.getIdToken()));
    }

    /**
     * A null intent, for example when the chooser is dismissed, is ignored without any message.
     * getResult throws ApiException when sign-in failed, and that error is shown and logged.
     */
    public final void handleGoogleSignInResult(Intent data) {
        if (data == null) {
            return;
        }
        final Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            final GoogleSignInAccount account = task.getResult(ApiException.class);
            handleGoogleAccount(account);
        } catch (ApiException e) {
            final String errorMsg = String.format("%s <Google:%s>", getString(R.string.guide_login_failed), e.getMessage());
            ToastUtils.show(this, errorMsg);
            AppLogger.error(e, "Google login exception");
        }
    }

    /**
     * Must run before any social login. startGoogleSignIn does nothing while googleSignInClient is
     * null, and the Twitter client built in loginByTwitter depends on Twitter.initialize having
     * been called.
     */
    public final void initSocialSdks() {
        // Init Google sdk.
        final GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.google_app_id))
                        .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        // Init Facebook sdk.
        FacebookSdk.sdkInitialize(this);
        // Init Twitter sdk.
        final String twitterKey = getString(R.string.twitter_app_id);
        final String twitterSecret = getString(R.string.twitter_app_secret);
        final TwitterConfig twitterConfig = new TwitterConfig.Builder(this)
                .twitterAuthConfig(new TwitterAuthConfig(twitterKey, twitterSecret))
                .build();
        Twitter.initialize(twitterConfig);
    }

    /**
     * Builds the three fragments, shows the first one by the same rule as showDefaultLoginMode,
     * wires all the buttons, hides options the device or settings do not allow, and finally
     * initialises the social SDKs.
     */
    public final void initViews() {
        mobileLoginFragment = new MobileLoginFragment();
        emailLoginFragment = new EmailLoginFragment();
        captchaLoginFragment = new LoginCodeFragment();
        if (TextUtils.isEmpty(getSavedPhoneNumber())) {
            if (PermissionUtils.prefersPhoneLogin(this)) {
                showFragment(mobileLoginFragment);
                loginMode = mobileLoginMode;
            } else {
                showFragment(emailLoginFragment);
                loginMode = emailLoginMode;
            }
        } else {
            showFragment(mobileLoginFragment);
            loginMode = mobileLoginMode;
        }
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_not_owned_phone).setOnClickListener(this);
        // The captcha button stays hidden unless captcha login is enabled.
        int captchaVisibility = PermissionUtils.isCaptchaLoginEnabled(LoginActivity.this) ? View.VISIBLE : View.GONE;
        findViewById(R.id.btn_not_owned_phone).setVisibility(captchaVisibility);
        findViewById(R.id.btn_register).setOnClickListener(this);
        // Without Google services the Google logo is hidden. The separate btn_just_login_google
        // button still gets a listener.
        final int googleVisibility = PermissionUtils.isGoogleServiceAvailable(this) ? View.VISIBLE : View.GONE;
        findViewById(R.id.iv_logo_google).setVisibility(googleVisibility);
        findViewById(R.id.iv_logo_google).setOnClickListener(this);
        findViewById(R.id.btn_just_login_google).setOnClickListener(this);
        findViewById(R.id.iv_logo_facebook).setOnClickListener(this);
        findViewById(R.id.iv_logo_twitter).setOnClickListener(this);
        findViewById(R.id.iv_logo_qq).setOnClickListener(this);
        findViewById(R.id.iv_logo_weibo).setOnClickListener(this);
        // When third-party login is disabled, the whole social row and its divider are hidden as
        // well as the Google logo.
        boolean showThreeParties = PermissionUtils.isThirdPartyLoginEnabled();
        if (!showThreeParties) {
            findViewById(R.id.iv_logo_google).setVisibility(View.GONE);
            findViewById(R.id.ll_third_party_login).setVisibility(View.GONE);
            findViewById(R.id.ll_third_party_divider).setVisibility(View.GONE);
        }
        initSocialSdks();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branch order matters. The app's own request codes (2, 1, 604, 100) are checked first,
        // and any other code is assumed to come from the SDK chosen by loginType.
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the permission guide retries the chosen login whatever the resultCode,
        // without checking permissions again.
        if (requestCode == 2) {
            loginByType();
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            final Intent mIntent = new Intent();
            mIntent.putExtra("isEmpty", true);
            // The registration result intent is forwarded as-is to this screen's caller.
            setResult(Activity.RESULT_OK, data);
            finish();
        } else if (requestCode == 604 && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            final CountryCode countryCode = data.getParcelableExtra(CountryCodePicker.EXTRA_COUNTRY);
            if (countryCode != null) {
                // Only the fragment for the current mode gets the picked country. In email mode
                // the pick is dropped.
                if (loginMode == captchaLoginMode) {
                    if (captchaLoginFragment != null) {
                        captchaLoginFragment.setCountryCode(countryCode.getCountryCodeStr());
                    }
                }
                if (loginMode == mobileLoginMode) {
                    if (mobileLoginFragment != null) {
                        mobileLoginFragment.setCountryCode(countryCode.getCountryCodeStr());
                    }
                }
            }
        } else if (requestCode == 100) {
            handleGoogleSignInResult(data);
        } else {
            // These SDKs use their own request codes, so loginType, set when the login started,
            // picks the one that gets the result. With loginType 0 the result is dropped.
            switch (loginType) {
                case 7:
                    if (weiboSsoHandler != null) {
                        weiboSsoHandler.authorizeCallBack(requestCode, resultCode, data);
                    }
                    break;
                case 4:
                    if (facebookCallbackManager != null) {
                        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
                case 5:
                    if (twitterAuthClient != null) {
                        twitterAuthClient.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
                case 6:
                    if (qqLoginListener != null) {
                        Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
                    }
                default:
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The login button turns the visible mode into a loginType. Each social icon sets its own
        // type. Every path then goes through the permission check before any request is made.
        switch (view.getId()) {
            case R.id.btn_not_owned_phone:
                showCaptchaMode();
                break;
            case R.id.btn_register:
                startRegisterActivity();
                break;
            case R.id.btn_login:
                switch (loginMode) {
                    case captchaLoginMode:
                        loginType = 8;
                        break;
                    case mobileLoginMode:
                        loginType = 1;
                        break;
                    case emailLoginMode:
                        loginType = 2;
                        break;
                }
                checkPermissionsThenLogin();
                break;
            case R.id.iv_logo_facebook:
                loginType = 4;
                checkPermissionsThenLogin();
                break;
            case R.id.iv_logo_twitter:
                loginType = 5;
                checkPermissionsThenLogin();
                break;
            case R.id.iv_logo_qq:
                loginType = 6;
                checkPermissionsThenLogin();
                break;
            case R.id.iv_logo_weibo:
                loginType = 7;
                checkPermissionsThenLogin();
                break;
            case R.id.iv_logo_google:
            case R.id.btn_just_login_google:
                loginType = 3;
                checkPermissionsThenLogin();
                break;
        }
    }

    /**
     * onCompleteListener is tied to this activity. If the client is null the listener never runs,
     * so no sign-in starts.
     */
    public final void signOutGoogle(OnCompleteListener<Void> onCompleteListener) {
        if (googleSignInClient != null) {
            final Task<Void> task = googleSignInClient.signOut();
            task.addOnCompleteListener(this, onCompleteListener);
        }
    }

    /**
     * Reports a login attempt both as an event and as a duration from startTime to now.
     * accountType is mapped to an analytics value that starts as "value_phone". That default is
     * kept for "mobile", for "twitter", for "mobile/captcha" and for any unlisted type, so a
     * captcha login is reported as "value_phone". The error message is added only when it is
     * non-empty.
     */
    public final void trackLoginResult(String accountType, String result, String errorMsg, long startTime) {
        final long endTime = AppUtils.currentTimeMillis();
        final Map<String, String> data = new HashMap<>();
        data.put("key_result", result);
        String accountTypeValue = "value_phone";
        switch (accountType) {
            case "mobile":
                accountTypeValue = "value_phone";
                break;
            case "email":
                accountTypeValue = "value_email";
                break;
            case "google":
                accountTypeValue = "value_google";
                break;
            case "twitter":
                break;
            case "facebook":
                accountTypeValue = "value_facebook";
                break;
            case "weibo":
                accountTypeValue = "value_weibo";
                break;
            case "qq":
                accountTypeValue = "value_qq";
                break;
        }
        data.put("key_account_type", accountTypeValue);
        if (!TextUtils.isEmpty(errorMsg)) {
            data.put("key_error_msg", errorMsg);
        }
        Analytics.onEvent(this, "event_login", data);
        Analytics.onEventDuration(this, "event_login_duration", data, startTime, endTime);
    }

    /**
     * The request body comes from the captcha fragment's current input.
     */
    public void requestCaptchaFromFragment() {
        if (captchaLoginFragment != null) {
            requestCaptcha(captchaLoginFragment.getCaptchaRequestBody());
        }
    }

    /**
     * A null body from the fragment stops the login without any request. Otherwise the keyboard is
     * hidden and the "email" endpoint is called.
     */
    public void loginByEmail() {
        final EmailLoginFragment emailLoginFragment = this.emailLoginFragment;
        if (emailLoginFragment != null) {
            final LoginRequestBody requestBody = emailLoginFragment.getLoginRequestBody();
            if (requestBody != null) {
                hideKeyboard();
                requestLogin("email", requestBody);
            }
        }
    }

    public void loginByTwitter() {
        // loginType is set again here so the SDK result is routed to twitterAuthClient even when
        // this method is reached without going through onClick.
        loginType = 5;
        if (twitterAuthClient == null) {
            twitterAuthClient = new TwitterAuthClient();
        }
        twitterAuthClient.authorize(this, new Callback<TwitterSession>() {
            @Override
            public void failure(TwitterException e) {
                final String errorMsg = String.format("%s <Twitter:%s>", getString(R.string.guide_login_failed), e.getMessage());
                ToastUtils.show(LoginActivity.this, errorMsg);
            }

            @Override
            public void success(Result<TwitterSession> result) {
                // Only the Twitter user ID is sent, under the "twitter" endpoint. A result without
                // data is ignored without any message.
                if (result != null && result.data != null) {
                    LoginRequestBody requestBody = LoginRequestBody.createWithTwitter(String.valueOf(result.data.getUserId()));
                    requestLogin("twitter", requestBody);
                }
            }
        });
    }

    public void loginByFacebook() {
        // loginType 4 makes onActivityResult pass the result to facebookCallbackManager, which
        // then calls the callback registered below.
        loginType = 4;

        if (facebookLoginManager == null) {
            facebookLoginManager = LoginManager.getInstance();
        }
        if (facebookCallbackManager == null) {
            facebookCallbackManager = CallbackManager.Factory.create();
        }

        final List<String> permission = new ArrayList<String>();
        permission.add("public_profile");
        // Only the public_profile permission is requested. The native app is tried first, with the
        // SDK's fallback used when it is not available.
        facebookLoginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        facebookLoginManager.logInWithReadPermissions(this, permission);
        // Registering after the login has started still works, because the outcome arrives later
        // through onActivityResult. Each call registers the callback again on the shared manager.
        facebookLoginManager.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                final AccessToken accessToken = loginResult.getAccessToken();
                if (accessToken != null) {
                    final LoginRequestBody requestBody = LoginRequestBody.createWithFacebook(accessToken.getToken());
                    requestLogin("facebook", requestBody);
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                final String errorMsg = String.format("%s <Facebook:%s>", getString(R.string.guide_login_failed), error.getMessage());
                ToastUtils.show(LoginActivity.this, errorMsg);
            }
        });
    }

    /**
     * An account already signed in is signed out first, so the sign-in flow starts from a
     * signed-out state and does not reuse the cached account. In both cases the flow ends in
     * startGoogleSignIn.
     */
    public void loginByGoogle() {
        final GoogleSignInAccount loginAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (loginAccount != null) {
            signOutGoogle(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    startGoogleSignIn();
                }
            });
        } else {
            startGoogleSignIn();
        }
    }

    public final void startGoogleSignIn() {
        if (googleSignInClient != null) {
            Intent signInIntent = googleSignInClient.getSignInIntent();
            // Request code 100 is the one onActivityResult sends to handleGoogleSignInResult.
            startActivityForResult(signInIntent, 100);
        }
    }

    /**
     * Same pattern as loginByEmail, but it posts to the "mobile/captcha" endpoint with the captcha
     * fragment's body.
     */
    public final void loginByCaptcha() {
        final LoginCodeFragment captchaLoginFragment = this.captchaLoginFragment;
        if (captchaLoginFragment != null) {
            final LoginRequestBody loginRequestBody = captchaLoginFragment.getLoginRequestBody();
            if (loginRequestBody != null) {
                hideKeyboard();
                requestLogin("mobile/captcha", loginRequestBody);
            }
        }
    }

    /**
     * Posts to the "mobile" endpoint. A null body from the fragment means no request is made.
     */
    public final void loginByMobile() {
        final MobileLoginFragment mobileLoginFragment = this.mobileLoginFragment;
        if (mobileLoginFragment != null) {
            final LoginRequestBody requestBody = mobileLoginFragment.getLoginRequestBody();
            if (requestBody != null) {
                hideKeyboard();
                requestLogin("mobile", requestBody);
            }
        }
    }

    public final void loginByQq() {
        loginType = 6;
        if (tencentInstance == null) {
            // The Tencent instance is created once, using the application context and the
            // qq_app_id resource.
            tencentInstance = Tencent.createInstance(getString(R.string.qq_app_id), getApplicationContext());
        }
        if (qqLoginListener == null) {
            qqLoginListener = new QqLoginListener();
        }
        // An empty scope string is passed. The same listener receives the result when
        // onActivityResult calls Tencent.onActivityResultData under loginType 6.
        tencentInstance.login(this, "", qqLoginListener);
    }

    public final void loginByWeibo() {
        loginType = 7;
        final String weiboAppId = getString(R.string.sina_app_id);
        // AuthInfo, with its redirect URL and scope list, is built once and reused, while
        // WbSdk.install runs on every Weibo login.
        if (weiboAuthInfo == null) {
            weiboAuthInfo = new AuthInfo(this, weiboAppId, "http://www.vendor.example/weibo/callback",
                    "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        }
        WbSdk.install(this, weiboAuthInfo);
        if (weiboSsoHandler == null) {
            weiboSsoHandler = new SsoHandler(LoginActivity.this);
        }
        // A new WeiboLoginListener is created per attempt. The result comes back through
        // weiboSsoHandler.authorizeCallBack in onActivityResult.
        weiboSsoHandler.authorize(new WeiboLoginListener());
    }

    /**
     * Starts the method stored in loginType. A value of 0 or any unknown value does nothing.
     */
    public final void loginByType() {
        switch (loginType) {
            case 1:
                loginByMobile();
                break;

            case 8:
                loginByCaptcha();
                break;

            case 2:
                loginByEmail();
                break;

            case 3:
                loginByGoogle();
                break;

            case 4:
                loginByFacebook();
                break;

            case 5:
                loginByTwitter();
                break;

            case 6:
                loginByQq();
                break;

            case 7:
                loginByWeibo();
                break;

            default:
        }
    }

    public final void checkPermissionsThenLogin() {
        // Both the settings check and the runtime permissions must pass. Otherwise the guide opens
        // with request code 2, and onActivityResult calls loginByType when it returns.
        if (PermissionUtils.isSettingsGranted(this) && PermissionUtils.hasPermissions(this)) {
            loginByType();
        } else {
            final Intent permissionActivityIntent = new Intent(LoginActivity.this, PermissionGuideActivity.class);
            launchForResult(permissionActivityIntent, 2);
        }
    }

    /**
     * Runs after every failed login in requestLogin. It removes the stored user and resets the API
     * client.
     */
    public final void clearSession() {
        UserManager.getInstance().clearUser();
        ApiClient.reset();
    }

    public void saveEmail(String email) {
        final SharedPreferences.Editor editor = getSharedPreferences("static_config", Context.MODE_PRIVATE).edit();
        editor.putString("save_email", email);
        // commit writes synchronously on the calling thread, so the value can be read back
        // straight away by getSavedEmail.
        editor.commit();
    }

    /**
     * The country code and phone number are written in one commit, so the stored pair always comes
     * from the same login.
     */
    public void savePhoneCredentials(String countryCode, String phoneNumber) {
        final SharedPreferences.Editor editor = getSharedPreferences("static_config", Context.MODE_PRIVATE).edit();
        editor.putString("save_country_code", countryCode);
        editor.putString("save_phone_number", phoneNumber);
        editor.commit();
    }

    /**
     * Returns true for any non-null error, after showing it. requestLogin reads true as a failed
     * login. Code 220 gets a dedicated error dialog, 201 offers registration, and every other code
     * goes to the generic handler.
     */
    public final boolean handleApiError(ApiError apiError) {
        if (apiError == null) {
            return false;
        }
        if (apiError.errorCode == 220) {
            ApiErrorHandler.showErrorDialog(this, apiError.errorCode);
        } else if (apiError.errorCode == 201) {
            showRegisterDialog(this);
        } else {
            ApiErrorHandler.handle(this, apiError.errorCode, apiError.errorMsg);
        }
        return true;
    }

    /**
     * Confirming opens registration with request code 1. Cancel has no listener, so it only closes
     * the dialog.
     */
    public final void showRegisterDialog(FragmentActivity context) {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(context);
        builder.setTitle(R.string.dialog_title_reminder);
        builder.setMessage(R.string.register_confirm);
        builder.setNegativeButton(R.string.action_cancel, null);
        builder.setPositiveButton(R.string.action_confirm, new DialogButtonListener() {
            @Override
            public void onClick(DialogFragment fragment, int which) {
                startRegisterActivity();
            }
        });
        final DialogBuilder dialog = builder.create();
        dialog.show(context);
    }
}
