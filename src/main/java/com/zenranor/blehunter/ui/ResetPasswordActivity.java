/*
 * Runs a password-reset screen with two pages in a tabbed pager. Page 0 resets by country code,
 * phone, SMS code and new password, and page 1 resets by email. Intent extras prefill the account
 * fields. Every watched field edit and every page change calls invalidateOptionsMenu, and
 * onCreateOptionsMenu then enables save only when the current page's fields pass its checks. Save
 * validates the page and posts the matching ApiClient request, finishing with RESULT_OK on
 * success. On the send-code button, captchaAttempts and needCaptcha decide whether a press
 * requests a new SMS code or routes to support through submitReset.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.bingerz.android.countrycodepicker.CountryCode;

import com.astuetz.PagerSlidingTabStrip;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.CaptchaRequestBody;
import com.zenranor.blehunter.rxApi.model.ResetPasswordRequestBody;
import com.zenranor.blehunter.ui.widget.ClearEditText;
import com.zenranor.blehunter.ui.widget.ViewPagerFixed;

import cn.bingerz.android.countrycodepicker.CountryCodePicker;

import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import com.zenranor.blehunter.ui.fragment.dialog.ConfirmDialog;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import app.shared.core.util.PermissionUtils;
import app.shared.core.util.ToastUtils;
import lib.core.app.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import androidx.fragment.app.DialogFragment;

/**
 * Serves as the click listener for the send-code button, country code and switch-mode text. It is
 * also the shared TextWatcher for the code, password and email fields, whose only effect is a menu
 * refresh.
 */
public class ResetPasswordActivity extends BaseActivity
     implements View.OnClickListener, TextWatcher {            //重置密码

    /**
     * These view fields are set by bindFirstPage and bindSecondPage when the adapter instantiates
     * each page, and they stay null until then.
     */
    private EditText emailEditText;
    private EditText verifyCodeEditText;
    private EditText newPasswordEditText;
    private ClearEditText phoneEditText;
    private TextView countryCodeView;
    private Button sendCodeButton;

    private ViewPagerFixed viewPager;
    private TextView switchModeTextView;
    private ResetPasswordPagerAdapter pagerAdapter;
    /**
     * Intent extras read in onCreate; bindFirstPage shows countryCode with a "+" prefixed to it.
     */
    private String countryCode;
    private String phone;
    private String email;
    /**
     * needCaptcha becomes true only through reportApiError on error code 210. captchaAttempts
     * counts successful sends and the presses that route to submitReset. Both reset when the phone
     * field changes and holds a valid number.
     */
    private boolean needCaptcha = false;                  //重置密码是否需要验证码  默认false
    private int captchaAttempts = 0;

    /**
     * Registered on both the tab strip and the pager, so a page switch rebuilds the menu against
     * the new page's fields.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {   //页面更改
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            invalidateOptionsMenu();   //设置标志，以调用此操作选项菜单   更新右上角设置保存按钮可点击
        }
    };

    /**
     * One-shot countdown that updates the send-code button each second and re-enables it at the
     * end. For example, with 42,300 ms left, onTick shows 42, since the long division truncates.
     * onBackPressed nulls this field, so later uses check for null.
     */
    public CountDownTimer countDownTimer =                          //60秒倒计时
            new CountDownTimer(60 * 1000L, 1000L) {
                @Override
                public void onFinish() {
                    sendCodeButton.setText(R.string.ng_send_activation_code_retry);
                    sendCodeButton.setEnabled(true);
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    sendCodeButton.setText(getString(R.string.ng_send_activation_code_resend, millisUntilFinished / 1000L));  //重新发送验证码 60s
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ng_activity_reset_password);

        setToolbarTitle(R.string.reset_password);   //更新标题栏

        Intent intent = getIntent();

        // Extras may be absent; the fields then stay null and both pages start empty.
        if (intent != null) {
            countryCode = intent.getStringExtra("account_country"); //区号以及国家码
            phone = intent.getStringExtra("account_phone");              // 手机号
            email = intent.getStringExtra("account_email");    //邮件
        }

        // Must run after the extras are read, because the choice of starting page depends on phone
        // and email.
        initViewPager();      //初始化viewpager   为空则显示email

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated again on every invalidate, so the enabled state below is always
        // derived fresh.
        getMenuInflater().inflate(R.menu.save, menu);
        boolean isEnabled = false;

        // Page 0 needs a phone accepted by PermissionUtils.isValidPhone and a non-empty trimmed
        // code and password. Page 1 needs only a non-empty email. Any other index leaves save
        // disabled.
        if (viewPager.getCurrentItem() == 0) {
            String code = null;
            String password = null;
            if (verifyCodeEditText != null) {               //验证码text
                code = verifyCodeEditText.getText().toString().trim();
            }
            if (newPasswordEditText != null) {              //新密码text
                password = newPasswordEditText.getText().toString().trim();
            }
            // The null checks cover the time before page 0 is bound; until then save stays
            // disabled.
            isEnabled = countryCodeView != null && phoneEditText != null && PermissionUtils.isValidPhone(countryCodeView.getText(), phoneEditText.getText()) && !TextUtils.isEmpty(code) && !TextUtils.isEmpty(password);
        } else if (viewPager.getCurrentItem() == 1) {
            String str = null;
            if (emailEditText != null) {
                str = emailEditText.getText().toString().trim();
            }
            isEnabled = !TextUtils.isEmpty(str);   //不为空才可更新
        }

        menu.findItem(R.id.action_save).setEnabled(isEnabled);    //setEnabled(true)则可用，否则不可用
        return true;
    }

    private void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Shows a loading dialog and requests an SMS code for the reset purpose. On success it counts
     * the attempt, starts the countdown and disables the button until onFinish re-enables it.
     */
    private void sendCaptcha(final String countryCode, final String account)          //发送验证码
    {
        LoadingDialog.show(this);                                      // 加载中
        ApiClient.accountService().getCaptcha("captcha", CaptchaRequestBody.createWithMobile(countryCode, account, "NUT_RESET_PASSWORD")).
                enqueue(new ApiCallback() {
                    // The request cannot be cancelled through the callback, so a reply can arrive
                    // while the activity is closing; the isFinishing checks below handle that.
                    public boolean isCancelable() {
                        return false;
                    }

                    public void onFailure(ApiError error) {

                        // Once the activity is finishing, no dialog or view work is done.
                        if (isFinishing()) {
                            return;
                        }

                        LoadingDialog.dismiss(ResetPasswordActivity.this);   //隐藏加载中页面
                        // An error here can set needCaptcha, which changes what the next send-code
                        // press does.
                        reportApiError(error);
                    }

                    public void onSuccess(String data) {

                        if (isFinishing()) {
                            return;
                        }
                        // The first success raises captchaAttempts from 0 to 1, which makes the
                        // next press call submitReset in onClick.
                        ResetPasswordActivity.this.captchaAttempts++;
                        LoadingDialog.dismiss(ResetPasswordActivity.this);
                        countDownTimer.start();
                        sendCodeButton.setEnabled(false);
                    }
                });
    }

    /**
     * Both pages are inflated up front with no parent, and the adapter adds and removes these same
     * View objects. Their order fixes index 0 as phone and 1 as email, and the menu and save code
     * rely on it.
     */
    private void initViewPager() {                 //初始化viewpager   为空则显示email

        viewPager = (ViewPagerFixed) findViewById(R.id.view_pager);
        LayoutInflater layoutInflater = getLayoutInflater();          //getLayoutInflater()与getSystemService(LAYOUT_INFLATER_SERVICE)相同
        ArrayList pages = new ArrayList();

        View firstPage = layoutInflater.inflate(R.layout.ng_fragment_reset_password_phone, null);
        View secondPage = layoutInflater.inflate(R.layout.ng_fragment_reset_password_email, null);

        pages.add(firstPage);
        pages.add(secondPage);

        pagerAdapter = new ResetPasswordPagerAdapter(pages);
        viewPager.setAdapter(pagerAdapter);     //设置pagerAdapter适配器

        PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabStrip.setViewPager(viewPager);  //与viewPager关联
        tabStrip.setOnPageChangeListener(pageChangeListener);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Opens on the email page only when there is no phone but an email exists; with two pages,
        // getCount() - 1 is 1. Otherwise the pager stays on page 0.
        if (TextUtils.isEmpty(phone) && !TextUtils.isEmpty(email) && (viewPager.getAdapter() != null)) {

            viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);  //没有手机号时显示最后一页(邮箱)
        }
    }

    /**
     * Shared watcher for code, password and email; any edit rebuilds the menu.
     */
    public void afterTextChanged(Editable editable) {
        refreshOptionsMenu();
    }

    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request code 604 are read; all others stop after super.
        if (requestCode != 604)  //国家码返回
            return;
        if (data != null) {
            CountryCode countryCode = data.getParcelableExtra(CountryCodePicker.EXTRA_COUNTRY);    //选择国家码返回
            // countryCodeView is null if page 0 was never bound, and the extra may be missing, so
            // both are checked.
            if ((this.countryCodeView != null) && (countryCode != null)) {
                this.countryCodeView.setText(countryCode.getCountryCodeStr());    //更新国家码
            }
        }
    }

    public void onBackPressed() {

        // Cancelling stops further ticks from touching the button. The field is then nulled, which
        // is why onDestroy and the phone watcher check it.
        if (this.countDownTimer != null) {     //停止倒计时
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
        super.onDestroy();
    }

    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_send_code:
                // Any press of the send-code button reveals the switch-mode text.
                switchModeTextView.setVisibility(View.VISIBLE);  //显示切换模式

                // Trace with no 210 error: press 1 (attempts 0) sends a code and success sets
                // attempts to 1. Press 2 sees 1, sets 2 and calls submitReset. Press 3 sees 2 and
                // sends again. A failed send leaves attempts at 0, so the next press sends again.
                if ((this.needCaptcha) || (this.captchaAttempts == 1)) {    // 是否需要验证码

                    this.captchaAttempts = (1 + this.captchaAttempts);
                    submitReset();       //点击记录次数   以此进行更改
                } else {
                    // The trimmed country code and phone are read straight from page 0's views.
                    sendCaptcha(countryCodeView.getText().toString().trim(), phoneEditText.getText().toString().trim());
                }
                break;

            case R.id.country_code:         //选择国家码
                new CountryCodePicker().launch(this);
                break;

            case R.id.text_switch_mode:                   //切换模式
                submitReset();
                break;
        }

    }

    private void submitReset() {
        // The exact text "+86", with no trimming, stops here with a phone tip. Any other code goes
        // on to contactSupport.
        TextView countryCodeView = findViewById(R.id.country_code);
        String str = countryCodeView.getText().toString();
        if (str.equals("+86")) {
            ApiErrorHandler.contactDomesticSupport(this);
            return;
        }
        // The local countryCodeView found by id hides the field, so the "+86" test reads that view
        // while this call uses the bound field's trimmed text.
        ApiErrorHandler.contactSupport(this, this.countryCodeView.getText().toString().trim(), this.phoneEditText.getText().toString().trim());
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_save)      //压哪个按钮    保存 重置
        {
            // The code is checked first, then the password through
            // ValidationUtils.isPasswordValid. The phone is not checked again here, because save
            // is only enabled when the phone is valid.
            if (this.viewPager.getCurrentItem() == 0) {
                String countryCode = this.countryCodeView.getText().toString().trim();
                String phone = this.phoneEditText.getText().toString().trim();
                String code = this.verifyCodeEditText.getText().toString().trim();
                String password = this.newPasswordEditText.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    ToastUtils.show(this, R.string.lbl_code_no_entered);                             //验证码不为空
                    // Returning false skips super, so the item is not reported as handled.
                    return false;
                }
                if ((TextUtils.isEmpty(password) || !ValidationUtils.isPasswordValid(password))) {
                    ApiErrorHandler.showPasswordError(this);               //密码是否正确
                    return false;
                }
                resetPasswordByPhone(countryCode, phone, password, code);       //重置密码 发送请求
            } else if (this.viewPager.getCurrentItem() == 1) {
                // The email is only required to be non-empty, through the menu state; no format
                // check is made here.
                String email = this.emailEditText.getText().toString().trim();
                resetPasswordByEmail(email);                                            //邮箱重置密码
            }
        }
        // After a request starts, super's result is returned.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Returns false on a null error and shows nothing. Otherwise it shows the server message
     * through ApiErrorHandler.
     */
    private boolean reportApiError(ApiError apiError) {
        if (apiError == null) {        //null则返回
            return false;
        }

        ApiErrorHandler.handle(this, apiError.errorCode, apiError.errorMsg);       //输出提示
        // After code 210, every send-code press calls submitReset until a phone edit leaves a
        // valid number, which clears needCaptcha.
        if (apiError.errorCode == 210) {
            this.needCaptcha = true;
        }
        return true;
    }

    /**
     * On success, the activity stays open until the user confirms the dialog.
     */
    private void resetPasswordByEmail(String email) {
        LoadingDialog.show(this);
        ApiClient.accountService().modifyPasswordByEmail(ApiClient.params("email", email)).
                enqueue(new ApiCallback() {
                    public boolean isCancelable() {
                        return false;
                    }

                    public void onFailure(ApiError error) {

                        if (isFinishing()) {
                            return;
                        }
                        LoadingDialog.dismiss(ResetPasswordActivity.this);
                        ResetPasswordActivity.this.reportApiError(error);
                    }

                    public void onSuccess(String data) {

                        if (isFinishing()) {
                            return;
                        }
                        LoadingDialog.dismiss(ResetPasswordActivity.this);
                        ResetPasswordActivity.this.showResetSuccessDialog();
                    }
                });
    }

    public void showResetSuccessDialog() {
        // The dialog's button leads to finishWithResult.
        ConfirmDialog.create(this,
                R.string.rest_success, R.string.lbl_follow_email, R.string.lbl_done,
                (dialog, which) -> finishWithResult(dialog, which)).show(this);
    }

    /**
     * The dialog and button index are ignored; any press finishes with RESULT_OK.
     */
    private void finishWithResult(DialogFragment dialog, int which) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The last request-body argument is passed as null. On success it shows a toast, sets
     * RESULT_OK and finishes at once.
     */
    private void resetPasswordByPhone(String countryCode, String phone, String password, String code)   //重置密码
    {
        ApiClient.accountService().resetPassword(new ResetPasswordRequestBody(countryCode, phone, code, password, null)).
                enqueue(new ApiCallback() {
                    public boolean isCancelable() {
                        return false;
                    }

                    public void onFailure(ApiError error) {

                        if (isFinishing()) {
                            return;
                        }
                        LoadingDialog.dismiss(ResetPasswordActivity.this);
                        ResetPasswordActivity.this.reportApiError(error);
                    }

                    public void onSuccess(String data) {

                        if (isFinishing()) {
                            return;
                        }
                        LoadingDialog.dismiss(ResetPasswordActivity.this);
                        ToastUtils.show(ResetPasswordActivity.this, R.string.ng_success_operation);    //成功
                        ResetPasswordActivity.this.setResult(RESULT_OK);
                        ResetPasswordActivity.this.finish();
                    }
                });
    }

    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    /**
     * Holds the prebuilt page views. instantiateItem attaches each view and binds the activity's
     * fields to it. The titles come from string resources when the adapter is built.
     */
    private class ResetPasswordPagerAdapter extends PagerAdapter {

        private final String[] pageTitles = {getString(R.string.lbl_reset_by_phone), getString(R.string.lbl_reset_by_email)};  //普通数组
        private List<View> pageViews;

        public ResetPasswordPagerAdapter(List<View> pageViews) {
            this.pageViews = pageViews;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the activity fields still point at it, and the same object
            // is attached again later.
            container.removeView(pageViews.get(position));   //,删除位置项的视图从视图根据索引位置
        }

        public int getCount() {
            return pageViews.size();
        }

        public CharSequence getPageTitle(int position) {
            // pageTitles has two entries, matching the two views initViewPager passes.
            return pageTitles[position];
        }

        public Object instantiateItem(ViewGroup container, int position) {

            container.addView(pageViews.get(position));
            View view1 = pageViews.get(position);

            // A position other than 0 or 1 would be attached but not bound.
            switch (position) {
                case 0:
                    bindFirstPage(view1);
                    break;
                case 1:
                    bindSecondPage(view1);
                    break;
            }
            return pageViews.get(position);
        }

        public boolean isViewFromObject(View view, Object object)      //判断视图是否来自对象
        {
            // Identity holds because instantiateItem returns the page view itself as the key.
            return view == object;          //地址是否相同
        }

        private void bindFirstPage(View view)        //手机更改密码页面
        {
            countryCodeView = view.findViewById(R.id.country_code);     //国家码
            phoneEditText = view.findViewById(R.id.phone_number);       //手机号
            verifyCodeEditText = view.findViewById(R.id.verification_code);
            newPasswordEditText = view.findViewById(R.id.password);  //设置为EditText(两个的id不同)
            switchModeTextView = view.findViewById(R.id.text_switch_mode);    //切换模式
            switchModeTextView.setOnClickListener(ResetPasswordActivity.this);     //监听事件为(点击)
            countryCodeView.setOnClickListener(ResetPasswordActivity.this);
            // The default country code is shown first and replaced below when both extras are
            // present.
            countryCodeView.setText(PermissionUtils.getDefaultCountryCode(ResetPasswordActivity.this));   //更新国家码
            sendCodeButton = view.findViewById(R.id.btn_send_code);
            sendCodeButton.setOnClickListener(ResetPasswordActivity.this);  //监听   发送验证码
            // Example: extras "86" and a phone number show "+86" with the button enabled. If
            // either extra is missing, the default code stays and the button is disabled until a
            // valid number is typed.
            if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(phone)) {
                sendCodeButton.setEnabled(false);
            } else {
                countryCodeView.setText("+" + countryCode);
                // Prefilling happens before the watcher below is added, so it does not reset
                // counters or the countdown.
                phoneEditText.setText(phone);
                sendCodeButton.setEnabled(true);
            }

            // Any edit that leaves a valid number resets both captcha states, cancels a running
            // countdown and restores the send label, even mid-countdown. An invalid number
            // disables the button.
            phoneEditText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {  // 更改验证码，手机号设置保存按钮

                    if (PermissionUtils.isValidPhone(countryCodeView.getText(), phoneEditText.getText())) {   //判断国家码与手机号
                        captchaAttempts = 0;
                        needCaptcha = false;
                        if (countDownTimer != null)    //不为空则去取消
                            countDownTimer.cancel();
                        sendCodeButton.setText(R.string.ng_send_activation_code);
                        sendCodeButton.setEnabled(true);   //可用
                    } else {
                        sendCodeButton.setEnabled(false);
                    }
                    // Runs for valid and invalid input alike, so save tracks the phone field too.
                    refreshOptionsMenu();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            // These two use the activity's watcher, which only refreshes the menu and leaves the
            // captcha state alone.
            verifyCodeEditText.addTextChangedListener(ResetPasswordActivity.this);   //验证码设置保存按钮
            newPasswordEditText.addTextChangedListener(ResetPasswordActivity.this);    //密码设置保存按钮
        }

        private void bindSecondPage(View view) {               //邮箱更改密码页面
            emailEditText = view.findViewById(R.id.email_account);
            // The email extra is set before the watcher is attached, so prefilling does not
            // trigger a menu refresh.
            if (!TextUtils.isEmpty(email)) {
                emailEditText.setText(email);
            }

            emailEditText.addTextChangedListener(ResetPasswordActivity.this);    //邮箱更新保存按钮
        }
    }
}
