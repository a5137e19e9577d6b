/*
 * Edits the name of a SafeRegion, passed in the "safe_region" extra, and saves it to the server.
 * The finish menu item is enabled only while the trimmed text is non-empty, and it is recomputed
 * after every edit. saveName checks the name, then calls add when the region has no uuid and
 * modify when it has one. A loading dialog stays up during the request. On success the region goes
 * back through setResult with RESULT_OK under "safe_region" and the activity finishes; on failure
 * the error goes to ApiErrorHandler and the screen stays open.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.zenranor.blehunter.R;
import f.j.a.GuideParser;
import app.shared.core.util.ToastUtils;
import com.zenranor.blehunter.entity.SafeRegion;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.SafeRegionRequestBody;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;

import org.json.JSONObject;
import app.shared.core.util.StringUtils;

public class InputNameActivity extends BaseActivity {
    private SafeRegion safeRegion;
    private EditText nameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_name);
        setToolbarTitle(R.string.home_safe_region);

        Intent intent = getIntent();
        // This may be null, in which case saveName does nothing.
        safeRegion = intent.getParcelableExtra("safe_region");

        initViews();
    }

    private void initViews() {
        nameEditText = findViewById(R.id.et_input_name);
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit makes onCreateOptionsMenu run again, so finish follows the current
                // text.
                invalidateOptionsMenu();
            }
        });
        nameEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of Enter saves, so one key press saves once. Returning true
                // consumes the key, so no newline is typed.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    saveName();
                    return true;
                }
                return false;
            }
        });
        // An existing name is filled in with the cursor placed after its last character.
        if (safeRegion != null && !TextUtils.isEmpty(safeRegion.name)) {
            nameEditText.setText(safeRegion.name);
            nameEditText.setSelection(safeRegion.name.length());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_finish, menu);
        boolean isEnabled = false;
        // Guards against the menu being built before initViews has assigned the field.
        if (nameEditText != null) {
            String text = nameEditText.getText().toString().trim();
            isEnabled = !TextUtils.isEmpty(text);
        }
        menu.findItem(R.id.action_finish).setEnabled(isEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_finish) {
            saveName();
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveName() {
        if (nameEditText == null || safeRegion == null) {
            return;
        }

        String name = nameEditText.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.show(this, R.string.input_text_empty_tips);
            return;
        }

        // The limit is measured by StringUtils.getByteLength, not String.length(). The same 24 is
        // shown in the message.
        if (StringUtils.getByteLength(name) > 24) {
            ToastUtils.show(this, getString(R.string.user_name_off_limit, "24"));
            return;
        }

        // The passed-in object is renamed before the request, so its in-memory name stays changed
        // even if the request fails.
        safeRegion.name = name;
        // An empty uuid means the region does not exist on the server yet, so it is added;
        // otherwise it is modified.
        if (TextUtils.isEmpty(safeRegion.uuid)) {
            addSafeRegion2(safeRegion);
        } else {
            modifySafeRegion2(safeRegion);
        }
    }

    private void returnResult(SafeRegion safeRegion) {
        Intent intent = new Intent();
        intent.putExtra("safe_region", safeRegion);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void addSafeRegion2(final SafeRegion safeRegion) {
        if (safeRegion == null) {
            return;
        }
        LoadingDialog.show(this);
        SafeRegionRequestBody requestBody = SafeRegionRequestBody.createAddSafeRegionRequestBody(safeRegion);
        ApiClient.locatorService().addSafeRegion(requestBody).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String result) {
                LoadingDialog.dismiss(InputNameActivity.this);
                JSONObject data = ApiClient.parseJson(result);
                String obj = data.optString("data");
                // The result returned is the server's copy parsed from the "data" field, not the
                // local object. If parsing gives null, the loading dialog closes but the activity
                // stays open.
                SafeRegion safeRegion2 = GuideParser.fromJson(obj, SafeRegion.class);
                if (safeRegion2 != null) {
                    returnResult(safeRegion2);
                }
            }

            @Override
            public void onFailure(ApiError error) {
                // The loading dialog is closed before the error is handled, on both the add and
                // the modify path.
                LoadingDialog.dismiss(InputNameActivity.this);
                ApiErrorHandler.handle(InputNameActivity.this, error.errorCode, error.errorMsg);
            }
        });
    }

    private void modifySafeRegion2(final SafeRegion safeRegion) {
        if (safeRegion == null) {
            return;
        }
        LoadingDialog.show(this);
        String articleUuid = safeRegion.uuid;
        SafeRegionRequestBody requestBody = SafeRegionRequestBody.createModifySafeRegionRequestBody(safeRegion);
        ApiClient.locatorService().modifySafeRegion(articleUuid, requestBody).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String result) {
                LoadingDialog.dismiss(InputNameActivity.this);
                // The response body is not read; the locally edited region is returned as the
                // result.
                returnResult(safeRegion);
            }

            @Override
            public void onFailure(ApiError error) {
                LoadingDialog.dismiss(InputNameActivity.this);
                ApiErrorHandler.handle(InputNameActivity.this, error.errorCode, error.errorMsg);
            }
        });
    }
}
