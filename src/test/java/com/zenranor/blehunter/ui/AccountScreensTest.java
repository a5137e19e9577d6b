/*
 * Drives the login, registration, password reset, profile and lite account screens as their
 * callers start them, against an AppServer that sends captchas and keeps accounts. Each test
 * starts signed out, with a fresh server, location and Bluetooth granted and on, and the device's
 * default country code saved for direct API calls. Teardown stops the server and clears the
 * standin.signin system properties. A screen started for a result is opened by hand with
 * openStarted, and its result goes back to the host with returnResult. Server replies are awaited
 * with waitFor, and form fields are read from the current fragment's view after the main looper is
 * idled.
 */
package com.zenranor.blehunter.ui;

import static com.zenranor.blehunter.TestSupport.find;
import static com.zenranor.blehunter.TestSupport.grantLocationAndBluetooth;
import static com.zenranor.blehunter.TestSupport.press;
import static com.zenranor.blehunter.TestSupport.registerByPhone;
import static com.zenranor.blehunter.TestSupport.signInByPhone;
import static com.zenranor.blehunter.TestSupport.signOutAndCloseDatabase;
import static com.zenranor.blehunter.TestSupport.start;
import static com.zenranor.blehunter.TestSupport.startServer;
import static com.zenranor.blehunter.TestSupport.turnOnLocationAndBluetooth;
import static com.zenranor.blehunter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.model.LoginRequestBody;
import com.zenranor.blehunter.rxApi.model.RegisterRequestBody;
import com.zenranor.blehunter.standin.AppServer;
import com.zenranor.blehunter.standin.SignInScreen;
import com.zenranor.blehunter.ui.findthing.AccountActivity;

import app.shared.core.account.UserManager;
import app.shared.core.util.PermissionUtils;
import cn.bingerz.android.countrycodepicker.CountryPickerActivity;
import f.j.a.GuideParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/**
 * The account screens as their callers start them, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * The phone number used for every phone account in these tests.
     */
    private static final String PHONE = "2015550123";
    private final NutTrackerApplication app = (NutTrackerApplication) RuntimeEnvironment.getApplication();
    private final AppServer server = new AppServer();
    /**
     * Set in setUp and used only for the direct login call after the account is deleted.
     */
    private String country;

    @Before
    public void setUp() throws Exception {
        signOutAndCloseDatabase();
        startServer(server);
        // the permission guide has nothing to ask
        grantLocationAndBluetooth();
        turnOnLocationAndBluetooth();
        // The default country code is read once, so that the direct API login uses the same code
        // the screens sent.
        country = PermissionUtils.getDefaultCountryCode(app);
    }

    @After
    public void tearDown() {
        server.stop();
        // Each sign-in service has its own property, set in eachSignInServiceSignsItsIdentityIn;
        // clearing all five stops an identity from reaching the next test.
        for (String sdk : new String[]{"google", "facebook", "twitter", "qq", "weibo"}) {
            System.clearProperty("standin.signin." + sdk);
        }
    }

    // ---- helpers

    /** Opens the screen the host started for a result, as Android does. */
    private static <T extends Activity> T openStarted(Activity host, Class<T> screen, ShadowActivity.IntentForResult[] started) {
        // Takes the host's next for-result start and keeps it in started[0] for returnResult; the
        // assertion fails if the host started a different screen.
        started[0] = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started[0].intent.getComponent().getClassName());
        // setup runs the screen through create, start and resume with the intent it was started
        // with.
        return Robolectric.buildActivity(screen, started[0].intent).setup().get();
    }

    /** The screen finished: its result goes back to the host. */
    private static void returnResult(Activity host, ShadowActivity.IntentForResult started, Activity screen) {
        // Delivers the screen's result code and intent to the host against the original request
        // intent, then idles so the host's handling runs.
        shadowOf(host).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** Opens the sign-in stand-in the host started and hands its answer back. */
    private static void answerSignIn(Activity host) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The screen is returned as soon as it is set up, so the host receives whatever result the
        // screen set while starting.
        SignInScreen screen = openStarted(host, SignInScreen.class, started);
        returnResult(host, started[0], screen);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text directly, without typing events.
     */
    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /**
     * Idles after the click so the work it posted runs before the next step.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /**
     * The dialog fragment with this tag must already be shown, because its dialog is pressed
     * directly.
     */
    private static void clickButton(FragmentActivity screen, String tag, int button) {
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        press(dialog.getDialog(), button);
    }

    /**
     * Idles first so that pending fragment changes are committed, then returns the view of the
     * fragment now on screen, which changes when the screen switches mode.
     */
    private static View form(BaseActivity screen) {
        idle();
        return screen.getCurrentFragment().getView();
    }

    /** LoginActivity in phone mode, with the number and password typed, its login pressed. */
    private LoginActivity logInByPhone(String phone, String password) {
        LoginActivity login = start(LoginActivity.class, new Intent());
        // Phone mode is switched on before the form is looked up, because the form view changes
        // with the mode.
        login.showMobileMode();
        View form = form(login);
        type(form, R.id.et_phone, phone);
        type(form, R.id.et_password, password);
        click(login.getWindow().getDecorView(), R.id.btn_login);
        return login;
    }

    // ---- jobs

    @Test
    public void registerByPhoneWithTheServersCaptchaThenLogInWithIt() throws Exception {
        // MainActivity.goRegister: the login screen opens registration by itself
        LoginActivity login = start(LoginActivity.class, new Intent().putExtra("show_register_activity", true));
        // 600 ms of main-looper time lets the login screen start registration by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        RegisterActivity register = openStarted(login, RegisterActivity.class, started);
        register.switchToMobileMode();
        View form = form(register);
        type(form, R.id.et_phone, PHONE);
        click(form, R.id.btn_retry_captcha);
        // Waits until the server has sent a captcha to the number and the countdown has disabled
        // the resend button.
        waitFor(() -> server.lastCaptcha(PHONE) != null && !form.findViewById(R.id.btn_retry_captcha).isEnabled());
        type(form, R.id.et_captcha, server.lastCaptcha(PHONE));
        type(form, R.id.et_password, "secret1");
        // The agreement box must be ticked, or registration stops with a toast.
        click(register.getWindow().getDecorView(), R.id.layout_checkbox);
        click(register.getWindow().getDecorView(), R.id.btn_register);
        waitFor(register::isFinishing);
        // The login screen finishes with RESULT_OK once it receives this result.
        assertTrue(shadowOf(register).getResultIntent().getBooleanExtra("isEmpty", false));
        returnResult(login, started[0], register);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // signed out, the phone is remembered and logs in with its password
        UserManager.getInstance().clearUser();
        LoginActivity again = start(LoginActivity.class, new Intent());
        // Without showMobileMode the form comes up with the remembered number already in the phone
        // field.
        View phoneForm = form(again);
        assertEquals(PHONE, ((TextView) phoneForm.findViewById(R.id.et_phone)).getText().toString());
        type(phoneForm, R.id.et_password, "secret1");
        click(again.getWindow().getDecorView(), R.id.btn_login);
        waitFor(again::isFinishing);
        assertEquals(PHONE, UserManager.getInstance().getUser().getPhoneNumber());
        assertTrue(UserManager.getInstance().isLoggedIn());
    }

    @Test
    public void registerAndLogInByEmail() throws Exception {
        // Without a mode switch the registration form takes an email address.
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        View form = form(register);
        type(form, R.id.et_email, "ann@example.com");
        type(form, R.id.et_password, "secret1");
        click(register.getWindow().getDecorView(), R.id.layout_checkbox);
        click(register.getWindow().getDecorView(), R.id.btn_register);
        // Email registration ends in a ConfirmDialog, and pressing its positive button finishes
        // the screen.
        waitFor(() -> register.getSupportFragmentManager().findFragmentByTag("ConfirmDialog") != null);
        clickButton(register, "ConfirmDialog", AlertDialog.BUTTON_POSITIVE);
        assertTrue(register.isFinishing());

        UserManager.getInstance().clearUser();
        LoginActivity login = start(LoginActivity.class, new Intent());
        // With no number remembered, this login form holds the email field.
        View emailForm = form(login);
        type(emailForm, R.id.et_email, "ann@example.com");
        type(emailForm, R.id.et_password, "secret1");
        click(login.getWindow().getDecorView(), R.id.btn_login);
        waitFor(login::isFinishing);
        assertEquals("ann@example.com", UserManager.getInstance().getUser().getEmailAddress());
    }

    @Test
    public void logInByPhoneAndCaptcha() throws Exception {
        // registerByPhone creates the account on the server before any screen opens.
        registerByPhone(server, PHONE, "secret1");
        LoginActivity login = start(LoginActivity.class, new Intent());
        click(login.getWindow().getDecorView(), R.id.btn_not_owned_phone);
        // the captcha form is left for the account form and opened again, with a new view
        click(form(login), R.id.tv_login_with_account);
        click(login.getWindow().getDecorView(), R.id.btn_not_owned_phone);
        // The form is looked up again because reopening the captcha form gave it a new view.
        View form = form(login);
        type(form, R.id.et_phone, PHONE);
        click(form, R.id.btn_retry_captcha);
        waitFor(() -> server.lastCaptcha(PHONE) != null && !form.findViewById(R.id.btn_retry_captcha).isEnabled());
        // the countdown runs: the number the code went to is locked
        waitFor(() -> !form.findViewById(R.id.et_phone).isEnabled());
        // The captcha is read from the server after the countdown has started.
        type(form, R.id.et_captcha, server.lastCaptcha(PHONE));
        click(login.getWindow().getDecorView(), R.id.btn_login);
        waitFor(login::isFinishing);
        assertEquals(PHONE, UserManager.getInstance().getUser().getPhoneNumber());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndSignsNobodyIn() throws Exception {
        registerByPhone(server, PHONE, "secret1");
        LoginActivity login = logInByPhone(PHONE, "wrong");
        // The error comes as a platform AlertDialog showing the app's api_error_wrong_password
        // string for the server's code.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(login.getString(R.string.api_error_wrong_password), message.getText().toString());
        assertFalse(login.isFinishing());
        assertNull(UserManager.getInstance().getUser());
    }

    @Test
    public void untickedAgreementStopsRegistration() {
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        View form = form(register);
        type(form, R.id.et_email, "ann@example.com");
        type(form, R.id.et_password, "secret1");
        // The agreement box is left unticked, so the click only shows the register_agree_hint
        // toast.
        click(register.getWindow().getDecorView(), R.id.btn_register);
        assertEquals(register.getString(R.string.register_agree_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(register.isFinishing());
        assertNull(UserManager.getInstance().getUser());
    }

    @Test
    public void resetThePasswordByPhoneThenLogInWithTheNewOne() throws Exception {
        registerByPhone(server, PHONE, "secret1");
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.showMobileMode();
        View form = form(login);
        type(form, R.id.et_phone, PHONE);
        // Forgot password passes the typed number to the reset screen as account_phone.
        click(form, R.id.tv_forgot_password);
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(PHONE, started.getStringExtra("account_phone"));
        // The reset screen was started without a result, so it is started here from the same
        // intent.
        ResetPasswordActivity reset = start(ResetPasswordActivity.class, started);
        View page = reset.findViewById(R.id.view_pager);
        click(page, R.id.btn_send_code);
        waitFor(() -> server.lastCaptcha(PHONE) != null && !page.findViewById(R.id.btn_send_code).isEnabled());
        type(page, R.id.verification_code, server.lastCaptcha(PHONE));
        type(page, R.id.password, "newsecret2");
        // The save menu item sends the code and the new password.
        shadowOf(reset).clickMenuItem(R.id.action_save);
        waitFor(reset::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());

        LoginActivity again = logInByPhone(PHONE, "newsecret2");
        waitFor(again::isFinishing);
        assertTrue(UserManager.getInstance().isLoggedIn());
    }

    @Test
    public void eachSignInServiceSignsItsIdentityIn() throws Exception {
        // The two arrays run in parallel, so index i pairs a button with the property name of its
        // service.
        int[] buttons = {R.id.btn_just_login_google, R.id.iv_logo_facebook, R.id.iv_logo_twitter, R.id.iv_logo_qq, R.id.iv_logo_weibo};
        String[] sdks = {"google", "facebook", "twitter", "qq", "weibo"};
        for (int i = 0; i < sdks.length; i++) {
            // Twitter gets the numeric identity "4242", and every other service gets its name
            // followed by "-ann".
            String identity = sdks[i].equals("twitter") ? "4242" : sdks[i] + "-ann";
            System.setProperty("standin.signin." + sdks[i], identity);
            // The user is cleared each round so that every service signs in anew.
            UserManager.getInstance().clearUser();
            LoginActivity login = start(LoginActivity.class, new Intent());
            click(login.getWindow().getDecorView(), buttons[i]);
            answerSignIn(login);
            waitFor(login::isFinishing);
            // The saved loginName joins the service and the identity with a colon, for example
            // "google:google-ann".
            assertEquals(sdks[i] + ":" + identity, UserManager.getInstance().getUser().loginName);
        }
    }

    @Test
    public void signInWithoutAnIdentityIsCancelled() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        click(login.getWindow().getDecorView(), R.id.btn_just_login_google);
        answerSignIn(login);
        // With no identity property set, the toast starts with guide_login_failed followed by "
        // <Google:".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(login.getString(R.string.guide_login_failed) + " <Google:"));
        assertFalse(login.isFinishing());
        assertNull(UserManager.getInstance().getUser());
    }

    @Test
    public void countryPickedForThePhoneForm() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.showMobileMode();
        View form = form(login);
        click(form, R.id.tv_country);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        CountryPickerActivity picker = openStarted(login, CountryPickerActivity.class, started);
        ListView list = (ListView) shadowOf(picker).getContentView();
        for (int i = 0; i < list.getCount(); i++) {
            // Picks the first row whose text ends with "+44".
            if (list.getItemAtPosition(i).toString().endsWith("+44")) {
                list.performItemClick(null, i, i);
                break;
            }
        }
        returnResult(login, started[0], picker);
        assertEquals("+44", ((TextView) form.findViewById(R.id.tv_country)).getText().toString());
    }

    @Test
    public void nicknameAndGenderAreKeptOverARestart() throws Exception {
        signInByPhone(server, PHONE, "secret1");
        MeEditActivity profile = start(MeEditActivity.class, new Intent());
        click(profile.getWindow().getDecorView(), R.id.item_nickname);
        DialogFragment input = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("input_text");
        // The first EditText inside the input dialog takes the new nickname.
        find(input.getDialog().getWindow().getDecorView(), EditText.class).setText("Ann");
        clickButton(profile, "input_text", AlertDialog.BUTTON_POSITIVE);
        click(profile.getWindow().getDecorView(), R.id.layout_gender);
        DialogFragment gender = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("selectGender");
        ((AlertDialog) gender.getDialog()).getListView().performItemClick(null, 1, 1);
        // Choosing row 1 of the gender list stores gender 2, which the reopened screen shows as
        // gender_male.
        idle();
        // the change goes to the server through the data sync service
        Intent sync = shadowOf(app).getNextStartedService();
        // The profile change starts data sync task 3.
        assertEquals(3, sync.getIntExtra("task_id", 0));

        // The user is saved as JSON under "user" in the "account" preferences, so reading it back
        // shows the change was stored.
        String stored = app.getSharedPreferences("account", Context.MODE_PRIVATE).getString("user", null);
        User restored = GuideParser.fromJson(stored, User.class);
        assertEquals("Ann", restored.name);
        assertEquals(2, restored.gender);
        // A new MeEditActivity reads the stored user, standing in for a restart.
        MeEditActivity reopened = start(MeEditActivity.class, new Intent());
        assertEquals("Ann", ((TextView) reopened.findViewById(R.id.item_nickname)).getText().toString());
        assertEquals(reopened.getString(R.string.gender_male), ((TextView) reopened.findViewById(R.id.value_gender)).getText().toString());
    }

    @Test
    public void bindAnEmailThenChangeIt() throws Exception {
        User user = signInByPhone(server, PHONE, "secret1");
        MeEditActivity profile = start(MeEditActivity.class, new Intent());
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];

        click(profile.getWindow().getDecorView(), R.id.layout_email);
        BindEmailActivity bind = openStarted(profile, BindEmailActivity.class, started);
        // With no email yet, the screen opens with bind_type 100.
        assertEquals(100, started[0].intent.getIntExtra("bind_type", 0));
        type(bind.getWindow().getDecorView(), R.id.et_email, "ann@example.com");
        shadowOf(bind).clickMenuItem(R.id.action_save);
        waitFor(() -> bind.getSupportFragmentManager().findFragmentByTag("ConfirmDialog") != null);
        clickButton(bind, "ConfirmDialog", AlertDialog.BUTTON_POSITIVE);
        returnResult(profile, started[0], bind);
        TextView email = profile.findViewById(R.id.value_email);
        // After binding, the email row shows title_to_verify.
        assertEquals(profile.getString(R.string.title_to_verify), email.getText().toString());

        // the mail's link was followed; sending the mail again finds the address verified
        server.confirmEmail("ann@example.com");
        click(profile.getWindow().getDecorView(), R.id.layout_email);
        BindEmailActivity view = openStarted(profile, BindEmailActivity.class, started);
        // With the address still pending on the profile, the screen opens with bind_type 102, and
        // submitting finds the address verified.
        assertEquals(102, started[0].intent.getIntExtra("bind_type", 0));
        click(view.getWindow().getDecorView(), R.id.btn_submit);
        waitFor(view::isFinishing);
        returnResult(profile, started[0], view);
        assertEquals("a**@example.com", email.getText().toString());

        click(profile.getWindow().getDecorView(), R.id.layout_email);
        BindEmailActivity change = openStarted(profile, BindEmailActivity.class, started);
        // Once the address is verified, the screen opens with bind_type 101, which asks for the
        // old and the new address.
        assertEquals(101, started[0].intent.getIntExtra("bind_type", 0));
        type(change.getWindow().getDecorView(), R.id.et_email_old, "ann@example.com");
        type(change.getWindow().getDecorView(), R.id.et_email_new, "ann@example.org");
        shadowOf(change).clickMenuItem(R.id.action_save);
        waitFor(() -> change.getSupportFragmentManager().findFragmentByTag("ConfirmDialog") != null);
        // By the time the confirm dialog appears, the server already holds the new address.
        String reply = ApiClient.accountService().getUser("Basic " + user.accessToken).blockingFirst();
        assertEquals("ann@example.org", ApiClient.parseJson(reply).getJSONObject("user").getJSONObject("email").getString("address"));
    }

    @Test
    public void logOutEndsTheSessionOnTheServerToo() throws Exception {
        User user = signInByPhone(server, PHONE, "secret1");
        MeEditActivity profile = start(MeEditActivity.class, new Intent());
        click(profile.getWindow().getDecorView(), R.id.button_logout);
        clickButton(profile, "ConfirmDialog", AlertDialog.BUTTON_POSITIVE);
        waitFor(profile::isFinishing);
        assertNull(UserManager.getInstance().getUser());
        assertEquals("com.wellelio.action.logout", shadowOf(profile).getNextStartedActivity().getAction());
        // A raw HttpURLConnection asks the server directly, so only the server's 401 answer for
        // the old token is checked.
        HttpURLConnection userCall = (HttpURLConnection) new URL(server.baseUrl() + "api/v1/user").openConnection();
        userCall.setRequestProperty("Authorization", "Basic " + user.accessToken);
        assertEquals(401, userCall.getResponseCode());
    }

    @Test
    public void deleteTheAccount() throws Exception {
        signInByPhone(server, PHONE, "secret1");
        MeEditActivity profile = start(MeEditActivity.class, new Intent());
        // The more menu opens ActionSheetDialog, whose first row deletes the account.
        shadowOf(profile).clickMenuItem(R.id.action_more);
        idle();
        DialogFragment sheet = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("ActionSheetDialog");
        ((AlertDialog) sheet.getDialog()).getListView().performItemClick(null, 0, 0);
        waitFor(profile::isFinishing);
        assertEquals(profile.getString(R.string.delete_account_success), ShadowToast.getTextOfLatestToast());
        assertNull(UserManager.getInstance().getUser());
        // Logging in with the deleted account's number gives 201, the same as a number never
        // registered.
        String reply = ApiClient.accountService().login("mobile", LoginRequestBody.createWithMobile(country, PHONE, "secret1")).blockingFirst();
        assertEquals(201, ApiClient.parseApiError(reply, false).errorCode);
    }

    @Test
    public void sendMailAsksForACaptchaByMail() throws Exception {
        // SendMailActivity is started with the country and phone extras that its caller passes.
        SendMailActivity send = start(SendMailActivity.class, new Intent().putExtra("country", country).putExtra("mobile", PHONE));
        type(send.getWindow().getDecorView(), R.id.mail_address, "ann@example.com");
        click(send.getWindow().getDecorView(), R.id.ok_button);
        waitFor(send::isFinishing);
        // The server keeps the mail captcha under the email address.
        assertNotNull(server.lastCaptcha("ann@example.com"));
    }

    @Test
    public void liteScreenRegistersByPhoneThenResetsThePasswordAndLogsIn() throws Exception {
        // MainActivity.goRegister in lite mode
        AccountActivity account = start(AccountActivity.class, new Intent().putExtra("show_register_activity", true));
        // The form is read once so that the starting fragment settles before the screen switches
        // to the login fragment.
        View form = form(account);
        account.showLoginFragment();
        click(form(account), R.id.tv_register);
        // The form is read again after the switch, because registration replaced the view.
        form = form(account);
        type(form, R.id.et_phone, PHONE);
        click(form, R.id.btn_retry_captcha);
        // The lambda needs a final variable, and form is reassigned later.
        View registerForm = form;
        waitFor(() -> server.lastCaptcha(PHONE) != null && !registerForm.findViewById(R.id.btn_retry_captcha).isEnabled());
        type(form, R.id.et_captcha, server.lastCaptcha(PHONE));
        type(form, R.id.et_password, "secret1");
        // No agreement box is ticked on this screen before submitting.
        click(form, R.id.btn_submit);
        waitFor(account::isFinishing);
        assertTrue(shadowOf(account).getResultIntent().getBooleanExtra("isEmpty", false));

        UserManager.getInstance().clearUser();
        AccountActivity login = start(AccountActivity.class, new Intent());
        View loginForm = form(login);
        // The new screen shows the registered number already filled in.
        assertEquals(PHONE, ((TextView) loginForm.findViewById(R.id.et_phone)).getText().toString());
        click(loginForm, R.id.tv_forgot_password);
        View reset = form(login);
        assertEquals(PHONE, ((TextView) reset.findViewById(R.id.et_phone)).getText().toString());
        click(reset, R.id.btn_retry_captcha);
        // Here the wait is only for the countdown, and the captcha is read from the server
        // afterwards.
        waitFor(() -> !reset.findViewById(R.id.btn_retry_captcha).isEnabled());
        type(reset, R.id.et_captcha, server.lastCaptcha(PHONE));
        type(reset, R.id.et_password, "newsecret2");
        // On this screen the save menu item of the activity submits the reset form.
        shadowOf(login).clickMenuItem(R.id.action_save);
        waitFor(login::isFinishing);

        AccountActivity again = start(AccountActivity.class, new Intent());
        View phoneForm = form(again);
        type(phoneForm, R.id.et_password, "newsecret2");
        click(phoneForm, R.id.btn_submit);
        waitFor(again::isFinishing);
        assertEquals(PHONE, UserManager.getInstance().getUser().getPhoneNumber());
    }

    // ---- rules and error paths the jobs rest on

    @Test
    public void anAddressRegisteredAlreadyIsRefusedWithTheCodesWarning() throws Exception {
        // The address is registered directly through the API, so the screen's attempt finds it
        // taken.
        ApiClient.accountService().register("email", RegisterRequestBody.createWithEmail("ann@example.com", "secret1")).blockingFirst();
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        View form = form(register);
        type(form, R.id.et_email, "ann@example.com");
        type(form, R.id.et_password, "secret1");
        click(register.getWindow().getDecorView(), R.id.layout_checkbox);
        click(register.getWindow().getDecorView(), R.id.btn_register);
        // The screen shows the email_exists toast instead of finishing.
        waitFor(() -> register.getString(R.string.email_exists).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(register.isFinishing());
        assertNull(UserManager.getInstance().getUser());
    }

    @Test
    public void theSecondCaptchaRequestOffersSupportInstead() throws Exception {
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        register.switchToMobileMode();
        View form = form(register);
        type(form, R.id.et_phone, PHONE);
        click(form, R.id.btn_retry_captcha);
        waitFor(() -> !form.findViewById(R.id.btn_retry_captcha).isEnabled());
        // 61 seconds of looper time run out the countdown, and the resend button is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(form.findViewById(R.id.btn_retry_captcha).isEnabled());
        // The second request shows the support button and starts a chooser intent whose
        // EXTRA_INTENT is an ACTION_SENDTO mail intent.
        click(form, R.id.btn_retry_captcha);
        assertEquals(View.VISIBLE, register.findViewById(R.id.btn_support).getVisibility());
        Intent mail = shadowOf(register).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void anUnknownAccountIsOfferedRegistration() throws Exception {
        // No account exists for this number, so login answers with a DialogBuilder offering
        // registration.
        LoginActivity login = logInByPhone(PHONE, "secret1");
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("DialogBuilder") != null);
        clickButton(login, "DialogBuilder", AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), started.intent.getComponent().getClassName());
        // Its positive button starts RegisterActivity for a result with request code 1.
        assertEquals(1, started.requestCode);
        assertNull(UserManager.getInstance().getUser());
    }
}
