package com.zenranor.blehunter.mqtt;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.service.HandleMsgIntentService;
import com.zenranor.blehunter.ui.BaseActivity;

import app.shared.core.util.ToastUtils;

/**
 * The hidden settings' push test: a push message (its JSON, as the push channel carries it) typed
 * here goes to HandleMsgIntentService as a received one would. No MQTT client is involved.
 */
public class MQTTTestActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mqtt_test);
        setToolbarTitle(R.string.mqtt_test_title);
        findViewById(R.id.btn_mqtt_send).setOnClickListener(v -> {
            String message = ((EditText) findViewById(R.id.et_mqtt_message)).getText().toString().trim();
            if (TextUtils.isEmpty(message)) {
                ToastUtils.show(this, R.string.mqtt_test_empty);
                return;
            }
            startService(new Intent(this, HandleMsgIntentService.class).putExtra("message", message));
        });
    }
}
