/*
 * Collects an email address and asks the account service to send a "mailCaptcha" request for the
 * country and mobile number passed in the intent. Tapping OK checks the trimmed address and shows
 * an error toast if it is invalid. Otherwise it calls sendCaptcha, but only when a mobile number
 * was supplied. The request is enqueued. On success a toast is shown and the activity finishes,
 * and on failure the error code and message go to ApiErrorHandler.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.CaptchaRequestBody;

import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import app.shared.core.util.ToastUtils;
import lib.core.app.util.ValidationUtils;

public class SendMailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read from intent extras in onCreate. Either may be null if the caller did not pass it.
     */
    public String country;
    public String mobile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendmail);
        setToolbarTitle(R.string.protect_send_email_to_me);

        Intent intent = getIntent();
        country = intent.getStringExtra("country");
        mobile = intent.getStringExtra("mobile");

        findViewById(R.id.ok_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok_button:
                String mailAddress = ((EditText) findViewById(R.id.mail_address)).getText().toString().trim();
                if (!ValidationUtils.isValidEmail(mailAddress)) {
                    ToastUtils.show(this, R.string.invalid_email);
                    return;
                }

                // Without a mobile number a valid address leads to no request and no message.
                if (!TextUtils.isEmpty(mobile)) {
                    sendCaptcha(country, mobile, mailAddress);
                }
                break;
        }
    }

    public final void sendCaptcha(String country, String mobile, String email) {
        ApiClient.accountService()
                .getCaptcha("mailCaptcha", CaptchaRequestBody.createWithEmail(country, mobile, email))
                .enqueue(new ApiCallback() {
                    @Override
                    public void onFailure(ApiError error) {
                        ApiErrorHandler.handle(SendMailActivity.this, error.errorCode, error.errorMsg);
                    }

                    @Override
                    public void onSuccess(String response) {
                        ToastUtils.show(SendMailActivity.this, R.string.captcha_sent);
                        // The activity closes only on success, so after a failure the user stays
                        // on the screen and can try again.
                        finish();
                    }
                });
    }
}
