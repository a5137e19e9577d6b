/*
 * Collects a country code and phone number, asks the server to send a captcha to that number, then
 * sends the number and captcha together to bind them to the account. checkPhone guards both the
 * captcha request and the bind, so neither call goes out for a number PermissionUtils rejects. The
 * country code starts as the device default and can be replaced through CountryCodePicker, whose
 * answer arrives in onActivityResult. Both server calls name the same captcha type.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.CaptchaRequestBody;
import com.zenranor.blehunter.rxApi.model.ValidCaptchaRequestBody;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;

import app.shared.core.account.UserManager;
import app.shared.core.util.PermissionUtils;
import app.shared.core.util.ToastUtils;
import cn.bingerz.android.countrycodepicker.CountryCode;
import cn.bingerz.android.countrycodepicker.CountryCodePicker;
import f.j.a.GuideParser;

/**
 * Binds a phone number to the account ("bind_type" 100) or changes the bound one (101). The SMS
 * captcha sent to the number proves it; the save item binds it, the account's number is stored
 * and the screen closes with RESULT_OK.
 */
public class BindPhoneActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Sent with both the captcha request and the bind, so the two calls refer to the same kind of
     * captcha.
     */
    private static final String CAPTCHA_TYPE = "BIND_PHONE";

    private TextView countryView;
    private EditText phoneInput;
    private EditText captchaInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        // Any bind_type other than 101, including a missing extra (default 100), gets the bind
        // title; only the toolbar title depends on it, and both modes make the same calls below.
        setToolbarTitle(getIntent().getIntExtra("bind_type", 100) == 101 ? R.string.change_phone : R.string.bind_phone);
        countryView = findViewById(R.id.tv_country);
        phoneInput = findViewById(R.id.et_phone);
        captchaInput = findViewById(R.id.et_captcha);
        // This text view holds the country code that every later check and request reads, so
        // whatever it shows is what gets sent.
        countryView.setText(PermissionUtils.getDefaultCountryCode(this));
        countryView.setOnClickListener(this);
        findViewById(R.id.btn_retry_captcha).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_country) {
            // The chosen country comes back through onActivityResult.
            new CountryCodePicker().launch(this);
        } else if (view.getId() == R.id.btn_retry_captcha && checkPhone()) {
            // The number is trimmed before sending, while checkPhone saw the untrimmed text;
            // success only shows a toast, and the user still has to type the captcha.
            ApiClient.accountService().getCaptcha("captcha", CaptchaRequestBody.createWithMobile(
                    countryView.getText().toString(), phoneInput.getText().toString().trim(), CAPTCHA_TYPE))
                    .enqueue(new ApiCallback() {
                        @Override
                        public void onSuccess(String result) {
                            ToastUtils.show(BindPhoneActivity.this, R.string.captcha_sent);
                        }

                        @Override
                        public void onFailure(ApiError error) {
                            ApiErrorHandler.handle(BindPhoneActivity.this, error.errorCode, error.errorMsg);
                        }
                    });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save item counts as handled, returning true, even when the phone or captcha check
        // fails, so a bad entry only shows a toast and never reaches the superclass.
        if (item.getItemId() == R.id.action_save && checkPhone()) {
            String captcha = captchaInput.getText().toString().trim();
            if (TextUtils.isEmpty(captcha)) {
                ToastUtils.show(this, R.string.lbl_code_no_entered);
            } else {
                bindPhone(captcha);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a picker answer with RESULT_OK and data changes the code; a cancelled pick keeps
        // the earlier code.
        if (requestCode == CountryCodePicker.REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            CountryCode country = data.getParcelableExtra(CountryCodePicker.EXTRA_COUNTRY);
            if (country != null) {
                countryView.setText(country.getCountryCodeStr());
            }
        }
    }

    private boolean checkPhone() {
        // Country code and number are checked together, so changing either can turn a valid entry
        // invalid.
        if (!PermissionUtils.isValidPhone(countryView.getText(), phoneInput.getText())) {
            ToastUtils.show(this, R.string.dmsg_phone_format_error);
            return false;
        }
        return true;
    }

    /** The account's number changes only here; the rest of the stored profile stays as it is. */
    private void bindPhone(String captcha) {
        // The dialog is dismissed first in both callbacks, so it does not outlive the request
        // whichever way it ends.
        LoadingDialog.show(this);
        ApiClient.accountService().bindPhone(ValidCaptchaRequestBody.createWithMobile(countryView.getText().toString(),
                phoneInput.getText().toString().trim(), CAPTCHA_TYPE, captcha)).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String result) {
                LoadingDialog.dismiss(BindPhoneActivity.this);
                // The bound user comes back under "user"; if it or the stored user is missing,
                // nothing is saved locally, but the screen still closes with RESULT_OK because the
                // server call succeeded.
                User bound = GuideParser.fromJson(ApiClient.parseJson(result).optString("user"), User.class);
                User user = UserManager.getInstance().getUser();
                if (user != null && bound != null) {
                    user.mobile = bound.mobile;
                    UserManager.getInstance().saveUser(user);
                }
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(ApiError error) {
                LoadingDialog.dismiss(BindPhoneActivity.this);
                ApiErrorHandler.handle(BindPhoneActivity.this, error.errorCode, error.errorMsg);
            }
        });
    }
}
