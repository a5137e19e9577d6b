/*
 * Runs the sign-in screen. It shows one of three input fragments (phone with password, email, or
 * phone with SMS code) and starts a login either from that fragment's request body or from a
 * third-party SDK (Google, Facebook, Twitter, QQ through Tencent, or Weibo). Every login route
 * ends in executeLogin. That method posts the body to the auth API, trades the returned access
 * token for the user record, stores the user and finishes with RESULT_OK. mAuthType and
 * mCurrentFragmentId are the shared state: clicks set them, prepareLoginHandler may first detour
 * through a permission guide, and onActivityResult reads mAuthType to hand SDK results to the
 * matching client. The file also holds a captcha request chain for the code form and a small
 * SharedPreferences cache of the last phone number or email.
 */
package com.wellelio.nutapp.ui.account;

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
import cn.bingerz.android.countrycodepicker.CountryCodePicker;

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
import com.wellelio.nutapp.GsonHelper;
import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.zenranor.blehunter.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.CaptchaRequestBody;
import com.wellelio.nutapp.rxApi.model.CaptchaSafetyRequestBody;
import com.zenranor.blehunter.rxApi.model.LoginRequestBody;
import com.zenranor.blehunter.ui.BaseActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.zenranor.blehunter.ui.PermissionGuideActivity;
import com.wellelio.nutapp.util.AESUtils;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.zenranor.blehunter.util.PhoneCodeUtils;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.TargetUtils;
import app.shared.core.util.ToastUtils;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements OnClickListener so that every button on the screen is handled by the single onClick
 * dispatch below.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * onActivityResult checks these request codes before it falls through to the SDK dispatch. Any
     * result carrying one of these values is therefore handled here and never reaches a
     * third-party client.
     */
    public static final int REQUEST_CODE_REGISTER = 1;
    public static final int REQUEST_CODE_PERMISSION = 2;
    public static final int REQUEST_CODE_GOOGLE_LOGIN = 100;

    /**
     * Login routes kept in mAuthType. loginHandler switches on them to start a login, and
     * onActivityResult uses them to choose which SDK receives an unmatched result. The initial
     * value 0 matches none, so nothing runs for it.
     */
    private static final int AUTH_PHONE     = 1;
    private static final int AUTH_EMAIL     = 2;
    private static final int AUTH_GOOGLE    = 3;
    private static final int AUTH_FACEBOOK  = 4;
    private static final int AUTH_TWITTER   = 5;
    private static final int AUTH_TENCENT   = 6;
    private static final int AUTH_WEIBO     = 7;
    private static final int AUTH_PHONE_CODE= 8;

    /**
     * Identify the visible input fragment. Each is set together with the fragment switch, so
     * onClick, the country-code result and the captcha success handler act on the form actually
     * shown.
     */
    private final int FRAGMENT_ID_LOGIN_PHONE = 100;
    private final int FRAGMENT_ID_LOGIN_EMAIL = 101;
    private final int FRAGMENT_ID_LOGIN_CODE = 102;

    private LoginPhoneFragment mLoginPhoneFragment;
    private LoginEmailFragment mLoginEmailFragment;
    private LoginCodeFragment mLoginCodeFragment;

    /**
     * Holds 0 only until initView runs; after that it always holds one of the three fragment ids.
     */
    private int mCurrentFragmentId = 0;

    private CountryCodePicker mCountryCodePicker;
    /**
     * Stays set after an attempt ends, so a later result with an unmatched request code still goes
     * to the last-used SDK.
     */
    private int mAuthType = 0;
    /**
     * These four SDK objects are created on the first tap of their provider and then reused.
     * onActivityResult can then forward results to the same instance that started the flow.
     */
    private CallbackManager callbackManager;
    private LoginManager loginManager;
    private TwitterAuthClient mTwitterAuthClient;
    private Tencent mTencent;
    private TencentLoginListener mTencentLoginListener;
    /**
     * Built eagerly in initThirdLoginObj, unlike the other provider clients.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Main-looper handler, used only to delay the register launch in delayGotoRegisterActivity.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView runs first, so the fragments and provider clients exist before any delayed
        // navigation. The Weibo SDK is initialised through the application object each time this
        // screen is created.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        setToolbarTitle(R.string.title_activity_login);

        initView();
        NutTrackerApplication.getInstance().initWeiboSDK();
        Intent intent = getIntent();
        if (intent != null) {
            // When the caller passes "show_register_activity" as true, the register screen opens
            // shortly after this one appears.
            boolean isDelayGotoRegisterActivity = intent.getBooleanExtra("show_register_activity", false);
            if (isDelayGotoRegisterActivity) {
                delayGotoRegisterActivity();
            }
        }
    }

    private void initView() {
        // All three fragments are created up front so the goto and loginWith methods can always
        // reach them. Only one of them is added here.
        mLoginPhoneFragment = new LoginPhoneFragment();
        mLoginEmailFragment = new LoginEmailFragment();
        mLoginCodeFragment = new LoginCodeFragment();
        String savedPhoneNumber = getPhoneNumber();
        // The email form starts only when no phone number was saved and phone accounts are
        // disabled. For example, with nothing saved but phone accounts enabled, the phone form is
        // shown.
        if (TextUtils.isEmpty(savedPhoneNumber) && !TargetUtils.isEnablePhoneAccount(this)) {
            addFragment(mLoginEmailFragment);
            mCurrentFragmentId = FRAGMENT_ID_LOGIN_EMAIL;
        } else {
            addFragment(mLoginPhoneFragment);
            mCurrentFragmentId = FRAGMENT_ID_LOGIN_PHONE;
        }

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_login_with_phone_code).setOnClickListener(this);

        // The link to the SMS-code form is shown only when TargetUtils allows code login.
        int codeLoginVisibility = TargetUtils.isShowLoginWithCode(this) ? View.VISIBLE : View.GONE;
        findViewById(R.id.tv_login_with_phone_code).setVisibility(codeLoginVisibility);

        findViewById(R.id.tv_register).setOnClickListener(this);
        int googleVisibility = GeneralUtil.isGooglePlayAvailable(this) ? View.VISIBLE : View.GONE;
        findViewById(R.id.fl_login_with_google).setVisibility(googleVisibility);
        findViewById(R.id.fl_login_with_google).setOnClickListener(this);
        findViewById(R.id.btn_login_with_google).setOnClickListener(this);
        findViewById(R.id.iv_login_facebook).setOnClickListener(this);
        findViewById(R.id.iv_login_twitter).setOnClickListener(this);
        findViewById(R.id.iv_login_qq).setOnClickListener(this);
        findViewById(R.id.iv_login_sina).setOnClickListener(this);

        if (!TargetUtils.isShowThirdLogin()) {
            findViewById(R.id.fl_login_with_google).setVisibility(View.GONE);
            findViewById(R.id.ll_others_login_title).setVisibility(View.GONE);
            findViewById(R.id.ll_others_login_content).setVisibility(View.GONE);
        }

        initThirdLoginObj();
    }

    /**
     * Google sign-in asks for an ID token issued for the web client id; handleGoogleLogin later
     * sends that same id with the token. Facebook and Twitter are set up from string resources
     * here, while QQ and Weibo are prepared only when first used.
     */
    private void initThirdLoginObj() {
        // init google
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.auth_web_client_id));
        mGoogleSignInClient = GoogleSignIn.getClient(this, builder.build());

        // init facebook
        FacebookSdk.sdkInitialize(this);

        // init twitter
        String twitterKey = getString(R.string.auth_key_twitter);
        String twitterSecret = getString(R.string.auth_secret_twitter);
        Twitter.initialize(new TwitterConfig.Builder(this)
                .twitterAuthConfig(new TwitterAuthConfig(twitterKey, twitterSecret))
                .build());
    }

    @Override
    public void onClick(View v) {
        // The main login button takes its route from the visible fragment, while each provider
        // button fixes its own route. Everything except register and the code-form link then
        // passes through prepareLoginHandler. If mCurrentFragmentId matched no case, mAuthType
        // keeps whatever value it last had.
        switch (v.getId()) {
            case R.id.btn_login: {
                switch (mCurrentFragmentId) {
                    case FRAGMENT_ID_LOGIN_PHONE: {
                        mAuthType = AUTH_PHONE;
                        break;
                    }
                    case FRAGMENT_ID_LOGIN_EMAIL: {
                        mAuthType = AUTH_EMAIL;
                        break;
                    }
                    case FRAGMENT_ID_LOGIN_CODE: {
                        mAuthType = AUTH_PHONE_CODE;
                        break;
                    }
                    default:
                        break;
                }
                prepareLoginHandler();
                break;
            }
            case R.id.tv_register: {
                gotoRegisterActivity();
                break;
            }
            case R.id.iv_login_facebook: {
                mAuthType = AUTH_FACEBOOK;
                prepareLoginHandler();
                break;
            }
            case R.id.iv_login_twitter: {
                mAuthType = AUTH_TWITTER;
                prepareLoginHandler();
                break;
            }
            case R.id.iv_login_qq:{
                mAuthType = AUTH_TENCENT;
                prepareLoginHandler();
                break;
            }
            case R.id.iv_login_sina: {
                mAuthType = AUTH_WEIBO;
                prepareLoginHandler();
                break;
            }
            case R.id.fl_login_with_google:
            case R.id.btn_login_with_google: {
                mAuthType = AUTH_GOOGLE;
                prepareLoginHandler();
                break;
            }
            case R.id.tv_login_with_phone_code: {
                gotoLoginCodeFragment();
                break;
            }
        }
    }

    private void addFragment(Fragment fragment) {
        // Fragments always go into fl_frame_container, through the base class helper.
        addFragment(R.id.fl_frame_container, fragment);
    }

    public void gotoLoginWithAccount() {
        // Picks the phone form when a number was saved or GeneralUtil.isChina says so, and the
        // email form otherwise. This is a different test from initView, which checks
        // TargetUtils.isEnablePhoneAccount instead.
        String savedPhoneNumber = getPhoneNumber();
        if (!TextUtils.isEmpty(savedPhoneNumber) || GeneralUtil.isChina(this)) {
            gotoLoginPhoneFragment();
        } else {
            gotoLoginEmailFragment();
        }
    }

    public void gotoLoginPhoneFragment() {
        // The id is set before switching, so the next tap of the login button uses the matching
        // route.
        mCurrentFragmentId = FRAGMENT_ID_LOGIN_PHONE;
        switchFragment(mLoginPhoneFragment);
    }

    public void gotoLoginEmailFragment() {
        mCurrentFragmentId = FRAGMENT_ID_LOGIN_EMAIL;
        switchFragment(mLoginEmailFragment);
    }

    public void gotoLoginCodeFragment() {
        mCurrentFragmentId = FRAGMENT_ID_LOGIN_CODE;
        switchFragment(mLoginCodeFragment);
    }

    private CountryCodePicker getCountryCodePicker() {
        // The picker is created lazily and reused. Its result comes back through onActivityResult
        // under request code 604, as the comment there notes.
        if (mCountryCodePicker == null) {
            mCountryCodePicker = new CountryCodePicker();
        }
        return mCountryCodePicker;
    }

    public void gotoCountryCode() {
        getCountryCodePicker().start(this);
    }

    private void gotoRegisterActivity() {
        // Opened for result; a RESULT_OK from the register screen closes this screen as well.
        Intent intent = new Intent(this, RegisterActivity.class);
        launchForResult(intent, REQUEST_CODE_REGISTER);
    }

    private void delayGotoRegisterActivity() {
        // Shows the loading dialog, then after 600 ms hides it and opens register. Exceptions from
        // the launch are caught and printed, so the posted runnable does not throw. mHandler is
        // assigned at construction, so the null check always passes.
        if (mHandler != null) {
            LoadingDialogFragment.show(this);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoadingDialogFragment.hide(LoginActivity.this);
                    try {
                        gotoRegisterActivity();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 600);
        }
    }

    public void gotoResetPassword(String countryCode,String phone,String email){
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        // Country and phone are passed only when both are non-empty. Email is added on its own
        // test, so both sets of extras can be present at once.
        if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(phone)) {
            intent.putExtra("account_country", PhoneCodeUtils.formatCountryCode(countryCode));
            intent.putExtra("account_phone", phone);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra("account_email", email);
        }
        openActivity(intent);
    }

    private void prepareLoginHandler() {
        // When the guide is needed, the login is postponed. onActivityResult for
        // REQUEST_CODE_PERMISSION then calls loginHandler whatever the result code, using the
        // mAuthType chosen before the guide opened.
        boolean isNeedShowHint = GeneralUtil.isNeedShowPermissionGuideActivity(this);
        if (isNeedShowHint) {
            Intent intent = new Intent(this, PermissionGuideActivity.class);
            launchForResult(intent, REQUEST_CODE_PERMISSION);
        } else {
            loginHandler();
        }
    }

    private void loginHandler() {
        // Each case maps one mAuthType to its starter; a value with no case, such as 0, starts
        // nothing.
        switch (mAuthType) {
            case AUTH_PHONE: {
                loginWithPhoneNumber();
                break;
            }
            case AUTH_PHONE_CODE: {
                loginWithPhoneCode();
                break;
            }
            case AUTH_EMAIL: {
                loginWithEmail();
                break;
            }
            case AUTH_FACEBOOK: {
                loginWithFacebook();
                break;
            }
            case AUTH_TWITTER: {
                loginWithTwitter();
                break;
            }
            case AUTH_TENCENT: {
                loginWithTencent();
                break;
            }
            case AUTH_WEIBO: {
                loginWithWeibo();
                break;
            }
            case AUTH_GOOGLE: {
                loginWithGoogle();
                break;
            }
        }
    }

    private void loginWithPhoneNumber() {
        // A null body from the fragment ends the attempt here without a message, and the keyboard
        // is hidden only when a request is actually sent.
        if (mLoginPhoneFragment != null) {
            LoginRequestBody requestBody = mLoginPhoneFragment.getLoginRequestBody();
            if (requestBody != null) {
                hideKeyboard();
                // The login type string is passed to the API and also to statsLoginResult, which
                // maps it to an account-type label.
                String loginType = "mobile";
                executeLogin(loginType, requestBody);
            }
        }
    }

    private void loginWithPhoneCode() {
        if (mLoginCodeFragment != null) {
            LoginRequestBody requestBody = mLoginCodeFragment.getLoginRequestBody();
            if (requestBody != null) {
                hideKeyboard();
                // Same as the password route but with the "mobile/captcha" type. The body comes
                // from the code fragment, after tryGetCaptcha has requested an SMS code.
                String loginType = "mobile/captcha";
                executeLogin(loginType, requestBody);
            }
        }
    }

    public void loginWithEmail() {
        if (mLoginEmailFragment != null) {
            LoginRequestBody requestBody = mLoginEmailFragment.getLoginRequestBody();
            if (requestBody != null) {
                hideKeyboard();
                String loginType = "email";
                executeLogin(loginType, requestBody);
            }
        }
    }

    public void loginWithGoogle() {
        // If an account is already signed in, the app signs it out first and starts the sign-in
        // intent only once sign-out completes. If mGoogleSignInClient is null, neither step runs
        // and the tap does nothing.
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (googleAccount != null) {
            signOutWithGoogle(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    requestGoogleSignIn();
                }
            });
        } else {
            requestGoogleSignIn();
        }
    }

    private void requestGoogleSignIn() {
        if (mGoogleSignInClient != null) {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // Result returns under REQUEST_CODE_GOOGLE_LOGIN and is handled by handleGoogleResult.
            startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE_LOGIN);
        }
    }

    private void signOutWithGoogle(OnCompleteListener<Void> onCompleteListener) {
        if (mGoogleSignInClient != null) {
            // The listener is registered with this activity as its scope, so the Tasks API ties
            // its delivery to the activity's lifecycle.
            mGoogleSignInClient.signOut().addOnCompleteListener(this, onCompleteListener);
        }
    }

    private void handleGoogleResult(Intent data) {
        // Reached for REQUEST_CODE_GOOGLE_LOGIN whatever the result code. Missing data ends
        // silently, and failures show a toast carrying the ApiException message.
        if (data == null) return;

        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            handleGoogleLogin(account);
        } catch (ApiException exception) {
            ToastUtils.show(this, String.format("%s <Google:%s>",
                    getString(R.string.login_error), exception.getMessage()));
            Timber.e(exception, "Google login exception");
        }
    }

    private void handleGoogleLogin(GoogleSignInAccount account) {
        if (account == null) {
            ToastUtils.show(this, String.format("%s <Google:%s>",
                    getString(R.string.login_error), "account is null"));
            return;
        }

        // The server receives the same web client id that the ID token was requested for in
        // initThirdLoginObj.
        String googleWebClientId = getString(R.string.auth_web_client_id);
        String idToken = account.getIdToken();

        LoginRequestBody loginRequestBody = LoginRequestBody.createWithGoogle(googleWebClientId, idToken);

        String loginType = "google";
        executeLogin(loginType, loginRequestBody);
    }

    private void loginWithTencent() {
        // mAuthType is set again here so that a direct call of this method still routes the SDK
        // result to the Tencent branch of onActivityResult.
        mAuthType = AUTH_TENCENT;
        if (mTencent == null) {
            // The permission flag is set before createInstance, and the instance uses the
            // application context so it does not hold on to this activity.
            Tencent.setIsPermissionGranted(true);
            String authKeyTencent = getString(R.string.auth_key_qq);
            mTencent = Tencent.createInstance(authKeyTencent, getApplicationContext());
        }

        if (mTencentLoginListener == null) {
            mTencentLoginListener = new TencentLoginListener();
        }

        // An empty scope string is passed. The same listener instance is later handed to
        // Tencent.onActivityResultData, so the result reaches onComplete.
        mTencent.login(this, "", mTencentLoginListener);
    }

    /**
     * Receives the QQ auth result, either directly or through onActivityResult, and turns openid
     * and access_token into a login body.
     */
    private class TencentLoginListener implements IUiListener {
        @Override
        public void onComplete(Object value) {
            Timber.i("qq auth result received");
            // The value is cast to JSONObject, and optString is used so that missing keys do not
            // throw.
            JSONObject jsonObject = (JSONObject) value;
            String openId = jsonObject.optString("openid");
            String accessToken = jsonObject.optString("access_token");

            LoginRequestBody requestBody = LoginRequestBody.createWithQQ(openId, accessToken);
            String loginType = "qq";
            executeLogin(loginType, requestBody);
        }

        @Override
        public void onError(UiError uiError) {
            // Errors show the SDK's message; cancel and warning callbacks do nothing.
            ToastUtils.show(LoginActivity.this, "QQ login failed: " + uiError.errorMessage);
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onWarning(int type) {

        }
    }

    private void loginWithWeibo() {
        // The Weibo API object is owned by the application; if it is null the tap does nothing.
        // The SDK's result also comes back through authorizeCallback in onActivityResult.
        mAuthType = AUTH_WEIBO;
        IWBAPI weiboAPI = NutTrackerApplication.getInstance().getWeiboAPI();
        if (weiboAPI != null) {
            weiboAPI.authorize(this, new WeiboAuthResultListener());
        }
    }

    class WeiboAuthResultListener implements WbAuthListener {

        @Override
        public void onComplete(final Oauth2AccessToken token) {
            // The session check and the login run on the UI thread, where executeLogin shows its
            // dialog.
            runOnUiThread(() -> {
                if (token.isSessionValid()) {
                    String openId = token.getUid();
                    String accessToken = token.getAccessToken();

                    LoginRequestBody loginRequestBody = LoginRequestBody.createWithWeibo(openId, accessToken);
                    String loginType = "weibo";
                    executeLogin(loginType, loginRequestBody);
                }else {
                    ToastUtils.show(LoginActivity.this, "Weibo login failed");
                }
            });
        }

        @Override
        public void onError(com.sina.weibo.sdk.common.UiError uiError) {
            ToastUtils.show(LoginActivity.this, "Weibo login failed: " + uiError.errorMessage);
        }

        @Override
        public void onCancel() {
        }
    }


    public void loginWithTwitter() {
        // The client is created once and reused, so onActivityResult forwards the result to the
        // instance that started authorisation.
        mAuthType = AUTH_TWITTER;
        if (mTwitterAuthClient == null) {
            mTwitterAuthClient = new TwitterAuthClient();
        }

        mTwitterAuthClient.authorize(this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> twitterSessionResult) {
                if (twitterSessionResult != null && twitterSessionResult.data != null) {
                    // Only the numeric user id is sent, converted with String.valueOf; for example
                    // 12345L becomes "12345". A null result or session is ignored without a
                    // message.
                    String userId = String.valueOf(twitterSessionResult.data.getUserId());

                    LoginRequestBody loginRequestBody = LoginRequestBody.createWithTwitter(userId);
                    String loginType = "twitter";
                    executeLogin(loginType, loginRequestBody);
                }
            }

            @Override
            public void failure(TwitterException e) {
                String errorMsg = getString(R.string.login_error) + " <Twitter:" + e.getMessage() + ">";
                ToastUtils.show(LoginActivity.this, errorMsg);
            }
        });
    }

    public void loginWithFacebook() {
        // Only public_profile is requested, with the native app first and web fallback.
        // registerCallback runs on every tap against the same callbackManager, which receives
        // results from the AUTH_FACEBOOK branch of onActivityResult.
        mAuthType = AUTH_FACEBOOK;
        if (loginManager == null) {
            loginManager = LoginManager.getInstance();
        }

        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }

        List<String> permissionNeeds = new ArrayList<>();
        permissionNeeds.add("public_profile");

        loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        loginManager.logInWithReadPermissions(this, permissionNeeds);
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                AccessToken token = result.getAccessToken();
                if (token != null) {
                    LoginRequestBody requestBody = LoginRequestBody.createWithFacebook(token.getToken());
                    String loginType = "facebook";
                    executeLogin(loginType, requestBody);
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                String errorMsg = getString(R.string.login_error) + " <Facebook:" + error.getMessage() + ">";
                ToastUtils.show(LoginActivity.this, errorMsg);
            }
        });
    }

    private void showCreateNewAccount(final FragmentActivity activity){
        // Offers to open the register screen; the negative button only dismisses the dialog.
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(activity);
        builder.setTitle(R.string.dtitle_login_info_error)
                .setMessage(R.string.dmsg_create_new_account)
                .setNegativeButton(R.string.dbtn_iknow,null)
                .setPositiveButton(R.string.dbtn_confirm, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
                    @Override
                    public void onClick(DialogFragment fragment, int which){
                        gotoRegisterActivity();
                    }
                }).create().show(activity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Known request codes are handled first. Any other code is forwarded to the SDK that
        // matches mAuthType, so that value must still describe the flow that is running.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // The deferred login starts before the location-denied flag is stored.
            loginHandler();
            boolean isDenied = GeneralUtil.isLocationDenied(this);
            PrefUtils.saveUserDeniedLocation(this, isDenied);
        } else if (requestCode == REQUEST_CODE_REGISTER && resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra("isEmpty", true);
            // Closes this screen with the register screen's result data passed upward.
            setResult(RESULT_OK, data);
            finish();
        } else if (requestCode == 604 && resultCode == RESULT_OK) {
            // result of the country code picker
            if (data == null) return;

            CountryCode countryCode = data.getParcelableExtra(CountryCodePicker.EXTRA_CODE);
            if (countryCode != null) {
                // The chosen country code goes only to the fragment currently shown; while the
                // email form is visible it is dropped.
                if (mCurrentFragmentId == FRAGMENT_ID_LOGIN_CODE) {
                    if (mLoginCodeFragment != null) {
                        mLoginCodeFragment.updateCountryCode(countryCode.getCountryCodeStr());
                    }
                } else if (mCurrentFragmentId == FRAGMENT_ID_LOGIN_PHONE) {
                    if (mLoginPhoneFragment != null) {
                        mLoginPhoneFragment.updateCountryCode(countryCode.getCountryCodeStr());
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_GOOGLE_LOGIN) {
            handleGoogleResult(data);
        } else {
            // SDK results arrive with their own request codes, so mAuthType chooses which client
            // parses them.
            switch (mAuthType) {
                case AUTH_FACEBOOK: {
                    if (callbackManager != null) {
                        callbackManager.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
                }
                case AUTH_TWITTER: {
                    if (mTwitterAuthClient != null) {
                        mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
                }
                case AUTH_TENCENT:{
                    if (mTencentLoginListener != null) {
                        Tencent.onActivityResultData(requestCode, resultCode, data, mTencentLoginListener);
                    }
                    break;
                }
                case AUTH_WEIBO:{
                    IWBAPI weiboAPI = NutTrackerApplication.getInstance().getWeiboAPI();
                    if (weiboAPI != null) {
                        weiboAPI.authorizeCallback(this, requestCode, resultCode, data);
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected int getNavigationIcon() {
        return R.drawable.ic_actionbar_close_black;
    }

    public void tryGetCaptcha() {
        // Does nothing when the code fragment is null; a null body is rejected in
        // executeGetCaptchaSafety.
        if (mLoginCodeFragment != null) {
            CaptchaRequestBody requestBody = mLoginCodeFragment.getCaptchaRequestBody();
            executeGetCaptchaSafety(requestBody);
        }
    }

    public void executeGetCaptchaSafety(CaptchaRequestBody requestBody) {
        // Two requests are chained. getTempFactor runs first, and only if it succeeds and carries
        // data.gt is getCaptchaSafety called. Otherwise the first response goes straight to
        // onNext.
        if (requestBody == null) return;

        LoadingDialogFragment.show(this);
        // The country is only formatted, while phone and captcha type pass through
        // AESUtils.encryptPostParam with the app version code.
        String country = PhoneCodeUtils.formatCountryCode(requestBody.countryCode);
        String appVersionCode = String.valueOf(GeneralUtil.getAppVersionCode());
        String phone = AESUtils.encryptPostParam(appVersionCode, requestBody.phoneNumber);
        String codeType = AESUtils.encryptPostParam(appVersionCode, requestBody.captchaType);
        AppRetrofit.getAuthLoginApi().getTempFactor(country, phone, codeType)
                .subscribeOn(Schedulers.io())
                .flatMap((Function<String, Observable<String>>) response -> {
                    boolean isSucc = AppRetrofit.isApiReturnSuccess(response);
                    if (!isSucc) return Observable.just(response);

                    JSONObject jsonObject = AppRetrofit.parseResponseToJson(response);
                    if (jsonObject != null) {
                        JSONObject dataObj = jsonObject.optJSONObject("data");
                        if (dataObj != null) {
                            // The second request is built from the plain values in requestBody
                            // together with gt from the first response, not from the encrypted
                            // strings.
                            String mGeeTest = dataObj.optString("gt");
                            CaptchaSafetyRequestBody safetyRequestBody = CaptchaSafetyRequestBody.createWithMobile(
                                    mGeeTest, requestBody.countryCode, requestBody.phoneNumber, requestBody.captchaType);

                            return AppRetrofit.getAuthLoginApi().getCaptchaSafety(safetyRequestBody);
                        }
                    }
                    return Observable.just(response);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(String response) {
                        // The loading dialog is not touched once the activity is finishing.
                        if (isFinishing()) return;

                        LoadingDialogFragment.hide(LoginActivity.this);
                        boolean success = AppRetrofit.isApiReturnSuccess(response);
                        if (success) {
                            // The retry countdown status updates only if the code form is still
                            // the visible one.
                            if (mCurrentFragmentId == FRAGMENT_ID_LOGIN_CODE && mLoginCodeFragment != null) {
                                mLoginCodeFragment.updateRetryCaptchaStatus();
                            }
                        } else {
                            ApiError codeError = AppRetrofit.getApiError(response);
                            showApiErrorTips(codeError);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        if (isFinishing()) {
                            return;
                        }
                        // Network failures are turned into an ApiError and shown through the same
                        // dialog path as server errors.
                        ApiError codeError = HandleErrorHelper.handleNetworkError(t);
                        showApiErrorTips(codeError);
                        LoadingDialogFragment.hide(LoginActivity.this);
                    }

                    @Override
                    public void onComplete() {
                        if (isFinishing()) return;

                        LoadingDialogFragment.hide(LoginActivity.this);
                    }
                });
    }

    private void executeLogin(final String loginType, LoginRequestBody requestBody) {
        // Without a connection the attempt stops with a warning toast, before the loading dialog
        // appears or any stats are logged.
        boolean isConnected = GeneralUtil.isConnected(this);
        if (!isConnected) {
            ToastUtils.showWarning(this, R.string.error_no_network);
            return;
        }

        // The start time is used by statsLoginResult to log the login duration.
        final long beginTime = CalendarUtils.getTimestampInMillis();
        LoadingDialogFragment.show(this);
        AppRetrofit.getAuthLoginApi().login(loginType, requestBody)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<String, Observable<String>>() {
                    @Override
                    public Observable<String> apply(String response) {
                        // Runs on the io scheduler. A failed login response is passed through
                        // unchanged, so onNext reports its error.
                        boolean isSucc = AppRetrofit.isApiReturnSuccess(response);
                        if (!isSucc) return Observable.just(response);

                        JSONObject jsonObject = AppRetrofit.parseResponseToJson(response);
                        if (jsonObject != null) {
                            String accessToken = jsonObject.optString("access_token");

                            // The access token from the login response authorises the follow-up
                            // user request, prefixed with "Basic ". If the response cannot be
                            // parsed, the original response is passed on instead.
                            return AppRetrofit.getAuthLoginApi().getUser("Basic " + accessToken);
                        }
                        return Observable.just(response);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(String response) {
                        // Any non-null ApiError is shown, the half-finished session is cleared and
                        // a failure is logged. For example, a response whose ret is 220 is logged
                        // as "UserLogin:Error(220)".
                        ApiError actionError = AppRetrofit.handleApiError(response, false);
                        boolean showActionError = showApiErrorTips(actionError);
                        if (showActionError) {
                            resetLoginData();
                            String errorMsg = String.format(Locale.getDefault(), "UserLogin:Error(%d)"
                                    , NutTrackerApplication.getInstance().getStatsApi().getResponseRet(response));
                            statsLoginResult(loginType, "value_no", errorMsg, beginTime);
                            return;
                        }

                        // The user record sits as a JSON string under "user". When it parses, it
                        // gets its defaults, becomes the current user and may be cached.
                        JSONObject jsonObject = AppRetrofit.parseResponseToJson(response);
                        if (jsonObject != null) {
                            String userStr = jsonObject.optString("user");
                            User user = GsonHelper.getClassFromJsonString(userStr, User.class);
                            if (user != null) {
                                user.initDefaultValue();
                                MyUserManager.getInstance().setUser(user);
                                cacheLoginData(user);
                            }
                        }
                        // Success is logged and RESULT_OK is returned even if no user object could
                        // be parsed.
                        statsLoginResult(loginType, "value_yes",null, beginTime);
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(Throwable t) {
                        // The session is reset before the isFinishing check, so cleanup happens
                        // even when the screen is already closing.
                        resetLoginData();
                        t.printStackTrace();
                        if (isFinishing()) {
                            return;
                        }
                        ApiError codeError = HandleErrorHelper.handleNetworkError(t);
                        HandleErrorHelper.showApiErrorMsg(LoginActivity.this, codeError.errorCode, codeError.errorMsg);
                        LoadingDialogFragment.hide(LoginActivity.this);
                        // The error code from HandleErrorHelper goes into the stats text, in the
                        // same format as server errors.
                        String errorMsg = String.format(Locale.getDefault(), "UserLogin:Error(%d)", codeError.errorCode);
                        statsLoginResult(loginType, "value_no", errorMsg, beginTime);
                    }

                    @Override
                    public void onComplete() {
                        // On the success path finish() has already run, so this returns before
                        // touching the dialog.
                        if (isFinishing()) return;
                        LoadingDialogFragment.hide(LoginActivity.this);
                    }
                });
    }

    private void resetLoginData() {
        // Clears the stored user and rebuilds the Retrofit client, so nothing from the failed
        // attempt remains.
        MyUserManager.getInstance().clearUser();
        AppRetrofit.resetRetrofit();
    }

    private void cacheLoginData(User user) {
        if (user == null) return;

        // Only password logins by phone or email are remembered. A phone-code or third-party login
        // saves nothing, even when the user has a phone number.
        if (mAuthType == AUTH_PHONE && !TextUtils.isEmpty(user.getPhoneNumber())) {
            savePhoneNumber(user.getCountry(), user.getPhoneNumber());
        }

        if (mAuthType == AUTH_EMAIL && !TextUtils.isEmpty(user.getEmail())) {
            saveEmail(user.getEmail());
        }
    }

    private boolean showApiErrorTips(ApiError apiError) {
        // Returns true for any non-null error, which executeLogin treats as a failed login.
        if (apiError == null) {
            return false;
        }

        // Code 220 goes to HandleErrorHelper.showLoginInfoError, code 201 offers registration, and
        // every other code shows the server's message.
        if (apiError.errorCode == 220) {
            HandleErrorHelper.showLoginInfoError(this, apiError.errorCode);
        } else if (apiError.errorCode == 201) {
            showCreateNewAccount(this);
        } else {
            HandleErrorHelper.showApiErrorMsg(this, apiError.errorCode, apiError.errorMsg);
        }

        return true;
    }

    private void statsLoginResult(String authType, String result, String desc, long beginTime) {
        // Both events share one map; the second also carries the start and end times.
        long endTime = CalendarUtils.getTimestampInMillis();

        Map<String, String> map = new HashMap<>();
        map.put("key_result", result);
        String accountType = "value_phone";
        // Every login type without its own case, such as "mobile" and "mobile/captcha", keeps the
        // "value_phone" label.
        switch (authType) {
            case "email": {
                accountType = "value_email";
                break;
            }
            case "facebook": {
                accountType = "value_facebook";
                break;
            }
            case "google": {
                accountType = "value_google";
                break;
            }
            case "qq": {
                accountType = "value_qq";
                break;
            }
            case "weibo": {
                accountType = "value_weibo";
                break;
            }
        }

        map.put("key_account_type", accountType);
        if (!TextUtils.isEmpty(desc)) {
            map.put("key_error_msg", desc);
        }
        NutTrackerApplication.getInstance().getStatsApi().logEvent("event_login", map);
        NutTrackerApplication.getInstance().getStatsApi().logEvent("event_login_duration", map, beginTime, endTime);
    }

    public void savePhoneNumber(String countryCode, String phoneNumber) {
        // Stored in the "static_config" file with commit, which writes synchronously. initView and
        // gotoLoginWithAccount read the number back through getPhoneNumber.
        SharedPreferences mInfo = getSharedPreferences("static_config", MODE_PRIVATE);
        SharedPreferences.Editor editor = mInfo.edit();
        editor.putString("save_country_code", countryCode);
        editor.putString("save_phone_number", phoneNumber);
        editor.commit();
    }

    public String getCountryCode() {
        SharedPreferences mInfo = getSharedPreferences("static_config", MODE_PRIVATE);
        // Returns the empty string when nothing was saved.
        return mInfo.getString("save_country_code", "");
    }

    public String getPhoneNumber() {
        SharedPreferences mInfo = getSharedPreferences("static_config", MODE_PRIVATE);
        return mInfo.getString("save_phone_number", "");
    }

    public void saveEmail(String email) {
        // Written only from cacheLoginData after a successful email login.
        SharedPreferences mInfo = getSharedPreferences("static_config", MODE_PRIVATE);
        SharedPreferences.Editor editor = mInfo.edit();
        editor.putString("save_email", email);
        editor.commit();
    }

    public String getEmail() {
        SharedPreferences mInfo = getSharedPreferences("static_config", MODE_PRIVATE);
        return mInfo.getString("save_email", "");
    }
}
