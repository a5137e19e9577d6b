/*
 * Shows one screen for three email modes on the account, chosen by the intent extra "bind_type":
 * 100 binds an address, 101 changes it, and 102 shows the bound one. The mode decides which layout
 * stub `setupViews` reveals, which menu `onCreateOptionsMenu` inflates and enables, and what the
 * save action checks. Each edit in an email field calls `invalidateOptionsMenu`, so the menu state
 * is worked out again from the current text. Valid input goes to `requestBindEmail`, which posts
 * the address, updates the cached user and closes the screen with RESULT_OK.
 */
package com.zenranor.blehunter.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.Email;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.rxApi.model.ApiError;

import app.shared.core.account.UserManager;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import com.zenranor.blehunter.ui.fragment.dialog.ConfirmDialog;
import lib.core.app.util.ValidationUtils;
import app.shared.core.util.ToastUtils;

/**
 * The activity is itself the click listener for btn_submit and the TextWatcher for every email
 * field that `setupViews` wires up.
 */
public class BindEmailActivity extends BaseActivity implements View.OnClickListener, TextWatcher{

    // 100: bind, 101: change, 102: show bound email
    public int bindType;
    /**
     * Assigned in modes 100 and 102; mode 101 never sets it.
     */
    public EditText emailInput;
    /**
     * Set only in mode 101, together with newEmailInput.
     */
    public EditText oldEmailInput;
    public EditText newEmailInput;

    public void showBindSuccessDialog() {
        ConfirmDialog.createAlert(this, R.string.wc_info, R.string.wc_email_set, R.string.ok, (x, y) -> onBindSuccessConfirmed(x, y)).show(this);
    }

    /**
     * Both arguments are ignored; RESULT_OK tells the caller that the email changed.
     */
    private void onBindSuccessConfirmed(DialogFragment dialog, int which) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only this callback of the three watcher methods does anything; it makes
        // `onCreateOptionsMenu` run again and work out the save item's enabled state.
        invalidateOptionsMenu();
    }

    @Override
    public void onClick(View v) {
        // The button gets this listener only in the mode 102 path of `setupViews`; in mode 100 it
        // is hidden.
        switch (v.getId()) {
            case R.id.btn_submit: {
                // The address is trimmed first; an invalid address only shows a toast and sends
                // nothing.
                String email = emailInput.getText().toString().trim();
                if(!ValidationUtils.isValidEmail(email)) {
                    ToastUtils.show(this,R.string.input_illegal_email);
                } else {
                    requestBindEmail(email);
                }
                break;
            }
            default: {
                // IGNORE
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_email);
        setToolbarTitle(R.string.binding_email);
        // If the extra is missing, the mode falls back to 100 (bind).
        bindType = getIntent().getIntExtra("bind_type", 100);
        if(bindType == 101) {
            setToolbarTitle(R.string.unbinding_email);
        }
        // This must come after `setContentView` and after bindType is set, because the views it
        // looks up depend on the mode.
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // By default bind_menu is used with action_save disabled; the mode cases below change only
        // these values.
        int menuId = R.menu.bind_menu;
        boolean enable = false;
        int action = R.id.action_save;
        switch (bindType) {
            case 100: {
                String email = emailInput.getText().toString().trim();
                User user = UserManager.getInstance().getUser();
                if(user != null && !user.hasNoEmail()) {
                    enable = !user.email.address.equals(email);
                } else {
                    enable = !TextUtils.isEmpty(email);
                }
                break;
            }
            case 101: {
                String emailOldStr = oldEmailInput.getText().toString().trim();
                String emailNewStr = newEmailInput.getText().toString().trim();
                // Only checks that both fields have text; format and match checks wait until save.
                if(!TextUtils.isEmpty(emailOldStr) && !TextUtils.isEmpty(emailNewStr)) {
                    enable = true;
                }
                break;
            }
            // In view mode unbind_menu is inflated and action_unbind is always enabled.
            case 102: {
                action = R.id.action_unbind;
                menuId = R.menu.unbind_menu;
                enable = true;
                break;
            }
        }

        getMenuInflater().inflate(menuId, menu);
        // `action` must name an item in the menu inflated just above.
        menu.findItem(action).setEnabled(enable);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_save: {
                switch (bindType) {
                    case 100: {
                        String email = emailInput.getText().toString().trim();
                        if(!ValidationUtils.isValidEmail(email)) {
                            ToastUtils.show(this,R.string.input_illegal_email);
                            // Returning false here skips the super call at the end.
                            return false;
                        } else {
                            requestBindEmail(email);
                        }
                        break;
                    }
                    case 101: {
                        String emailOldStr = oldEmailInput.getText().toString().trim();
                        String emailNewStr = newEmailInput.getText().toString().trim();
                        User user = UserManager.getInstance().getUser();
                        // The old address is compared only when a cached user and email exist;
                        // otherwise any old text is accepted.
                        if(user != null && user.email != null) {
                            if(!emailOldStr.equals(user.email.address)) {
                                ToastUtils.show(this,R.string.input_old_mail_error);
                                return false;
                            }
                        }
                        if(!ValidationUtils.isValidEmail(emailNewStr)) {
                            ToastUtils.show(this,R.string.input_illegal_email);
                            return false;
                        } else if(user != null && user.email != null && emailNewStr.equals(user.email.address)) {
                            ToastUtils.show(this,R.string.input_illegal_email);
                            return false;
                        } else {
                            requestBindEmail(emailNewStr);
                        }
                        break;
                    }
                }
                break;
            }
            case R.id.action_unbind: {
                // No request is sent: the screen switches in place to mode 100, the field becomes
                // editable with the cursor at the end of the trimmed text, and the menu is rebuilt
                // so save shows.
                bindType = 100;
                setupViews();
                emailInput.setEnabled(true);
                emailInput.setSelection(emailInput.getText().toString().trim().length());
                invalidateOptionsMenu();
                break;
            }
            default: {
                // IGNORE
                break;
            }
        }
        // Every handled case that does not return early also reaches the super implementation.
        return super.onOptionsItemSelected(item);
    }

    public final void requestBindEmail(final String email) {
        // The loading dialog is dismissed first in both callbacks below.
        LoadingDialog.show(this);
        ApiClient.accountService().bindEmail(ApiClient.params("email", email)).enqueue(new ApiCallback() {
            @Override
            public void onFailure(ApiError error) {
                LoadingDialog.dismiss(BindEmailActivity.this);
                int code = error.errorCode;
                // For error code 207 the cached email's verifyStatus is set to 1 and saved, and
                // the screen closes with RESULT_OK without the confirm dialog; the cached user and
                // its email must be non-null here.
                if(code == 207) {
                    User user = UserManager.getInstance().getUser();
                    user.email.verifyStatus = 1;
                    UserManager.getInstance().saveUser(user);
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    // Every other code goes to the shared error handler with its message.
                    ApiErrorHandler.handle(BindEmailActivity.this,code,error.errorMsg);
                }
            }

            @Override
            public void onSuccess(String key) {
                LoadingDialog.dismiss(BindEmailActivity.this);
                User user = UserManager.getInstance().getUser();
                // The cached email is replaced by the submitted address with status 0; the
                // returned key is not used.
                user.email = new Email(email, 0);
                UserManager.getInstance().saveUser(user);
                showBindSuccessDialog();
            }
        });
    }

    /**
     * The stub lookups are null-checked because an inflated ViewStub is removed from the view
     * tree, so calling this again, as the unbind action does, finds no stub and skips inflation.
     */
    public final void setupViews() {

        switch (bindType) {
            case 100: {
                ViewStub viewStub = findViewById(R.id.stub_inflate_view);
                if (viewStub != null) {
                    viewStub.inflate();
                }

                Button bindBtn = findViewById(R.id.btn_submit);
                if (bindBtn != null) {
                    // In bind mode the button and the restriction text are hidden, so saving
                    // happens only through the toolbar action.
                    bindBtn.setVisibility(View.GONE);
                }

                TextView bindEmailRestrictionTv = findViewById(R.id.tv_bind_email_restriction);
                if (bindEmailRestrictionTv != null) {
                    bindEmailRestrictionTv.setVisibility(View.GONE);
                }

                emailInput = findViewById(R.id.et_email);
                if(emailInput != null) {
                    emailInput.addTextChangedListener(this);
                }
                break;
            }
            case 101: {
                View stubView = findViewById(R.id.stub_inflate_id);
                // Setting VISIBLE inflates the stub if it has not been inflated yet; the old and
                // new fields are used without null checks, so the layout must provide them.
                stubView.setVisibility(View.VISIBLE);
                oldEmailInput = findViewById(R.id.et_email_old);
                newEmailInput = findViewById(R.id.et_email_new);
                oldEmailInput.addTextChangedListener(this);
                newEmailInput.addTextChangedListener(this);
                break;
            }
            case 102: {
                ViewStub viewStub = findViewById(R.id.stub_inflate_view);
                if(viewStub != null) {
                    viewStub.inflate();
                }
                emailInput = findViewById(R.id.et_email);
                if(emailInput != null) {
                    emailInput.addTextChangedListener(this);
                }
                Button bindBtn = findViewById(R.id.btn_submit);
                if(bindBtn != null) {
                    bindBtn.setOnClickListener(this);
                }
                // The field is filled with the cached address and then disabled, so this mode is
                // view-only until the user picks unbind.
                User user = UserManager.getInstance().getUser();
                if(user != null) {
                    Email email = user.email;
                    if(email != null) {
                        emailInput.setText(email.address);
                    }
                }
                emailInput.setEnabled(false);
                break;
            }
        }
    }
}
