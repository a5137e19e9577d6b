/*
 * Stand-in for the sign-in screens of the five sign-in SDKs (Google, Facebook, Twitter, QQ,
 * Weibo), which are not rebuilt. It answers at once: when the system property
 * "standin.signin.<sdk>" names an identity it returns RESULT_OK with that identity and a token for
 * it (the server stand-in signs the identity in by that token), else RESULT_CANCELED.
 */
package com.zenranor.blehunter.standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class SignInScreen extends Activity {
    public static final String EXTRA_SDK = "sdk";
    public static final String EXTRA_IDENTITY = "identity";
    public static final String EXTRA_TOKEN = "token";

    public static Intent intent(Context context, String sdk) {
        return new Intent(context, SignInScreen.class).putExtra(EXTRA_SDK, sdk);
    }

    /** The identity an answer carries, or null for a cancelled sign-in. */
    public static String identity(Intent data) {
        return data == null ? null : data.getStringExtra(EXTRA_IDENTITY);
    }

    public static String token(Intent data) {
        return data == null ? null : data.getStringExtra(EXTRA_TOKEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sdk = getIntent().getStringExtra(EXTRA_SDK);
        String identity = System.getProperty("standin.signin." + sdk);
        Intent answer = new Intent().putExtra(EXTRA_SDK, sdk);
        if (TextUtils.isEmpty(identity)) {
            setResult(RESULT_CANCELED, answer);
        } else {
            // the token names the identity: the server stand-in reads it back
            setResult(RESULT_OK, answer.putExtra(EXTRA_IDENTITY, identity).putExtra(EXTRA_TOKEN, identity));
        }
        finish();
    }
}
