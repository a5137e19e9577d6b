/*
 * Signs outgoing requests with an HMAC-SHA256 authorization header, and computes a SHA-256
 * fingerprint of a package's signing certificate. sign loads the static credential from
 * preferences on first use and applies for a new one when it is missing or within an hour of
 * expiring. The credential is shared between sign, updateCredential and generateSignedResult.
 * generateSignedResult then builds the signed string from the request's method, URL path,
 * canonical query and payload.
 */
package com.huawei.location.lite.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.huawei.location.lite.common.grs.LocationNlpGrsHelper;
import com.huawei.location.lite.common.log.LogConsole;
import com.huawei.secure.android.common.util.SafeString;
import com.huawei.wisesecurity.ucs.common.exception.UcsCryptoException;
import com.huawei.wisesecurity.ucs.common.exception.UcsException;
import com.huawei.wisesecurity.ucs.credential.CredentialClient;
import com.huawei.wisesecurity.ucs.credential.crypto.signer.CredentialSignAlg;
import com.huawei.wisesecurity.ucs.credential.crypto.signer.CredentialSigner;
import com.huawei.wisesecurity.ucs.credential.entity.Credential;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

public class SignatureUtil {
    public static final String APP_KEY_ID = "hmslocation";
    /**
     * One hour in milliseconds, the same margin that isNeedUpdate applies as a literal.
     */
    public static final long NEED_UPDATE_PERIOD = 3600000L;
    public static final String PACKAGE_NAME = "com.huawei.hms.location";
    public static final String TAG = "SignatureUtil";
    /**
     * Shared, process-wide credential; null until sign parses the cached copy or updateCredential
     * applies for one.
     */
    public static Credential credential;

    // Applies for a fresh credential and caches it in the preferences
    public static synchronized void updateCredential(Context context, PreferencesHelper preferencesHelper, SignMessageReq signMessageReq) throws UcsException {
        String countryCode = LocationNlpGrsHelper.getLocationCountryCode();
        // Each application makes one network retry with a 10000 ms timeout, and any failure
        // surfaces as UcsException to sign's caller.
        credential = new CredentialClient.Builder().context(context).serCountry(countryCode).networkRetryTime(1)
                .networkTimeOut(10000).appId(signMessageReq.getAppId()).build()
                .applyCredential("com.huawei.hms.location");
        // This serialized copy is what sign parses with Credential.fromString when the static
        // field is still null, for example after a process restart.
        preferencesHelper.saveString("credentialCache", credential.toString());
    }

    /**
     * Returns the header from generateSignedResult, first reusing the in-memory or cached
     * credential while it has more than an hour left. Otherwise it falls through to
     * updateCredential.
     */
    public static String sign(Context context, SignMessageReq signMessageReq) throws UcsException, UcsCryptoException {
        String tag;
        String message;
        LogConsole.d("SignatureUtil", "begin to sign");
        PreferencesHelper preferencesHelper = new PreferencesHelper("location_credential");
        if (credential == null) {
            LogConsole.i("SignatureUtil", "first invoke");
            String string = preferencesHelper.getString("credentialCache");
            if (TextUtils.isEmpty(string)) {
                tag = "SignatureUtil";
                message = "credentialCache is empty";
                LogConsole.i(tag, message);
            } else {
                // The parsed credential is stored in the static field even when it turns out to
                // need an update, so it is replaced right after.
                credential = Credential.fromString(context, string);
                if (!isNeedUpdate(credential.getExpireTime())) {
                    return generateSignedResult(signMessageReq);
                }
                tag = "SignatureUtil";
                message = "update credential";
                LogConsole.i(tag, message);
            }
        } else if (!isNeedUpdate(credential.getExpireTime())) {
            return generateSignedResult(signMessageReq);
        } else {
            tag = "SignatureUtil";
            message = "update credential";
            LogConsole.i(tag, message);
        }
        // Reached when the cache is empty, the cached credential is near expiry, or the in-memory
        // one is near expiry.
        updateCredential(context, preferencesHelper, signMessageReq);
        return generateSignedResult(signMessageReq);
    }

    /**
     * Yields "" rather than throwing when there is no usable credential or the URL cannot be
     * parsed. Signing errors from the UCS library still propagate.
     */
    public static String generateSignedResult(SignMessageReq signMessageReq) throws UcsCryptoException, UcsException {
        String message;
        String tag;
        // Checked again here because this method is public and can be called without going through
        // sign.
        if (credential == null || isNeedUpdate(credential.getExpireTime())) {
            tag = TAG;
            message = "credential is not ready";
        } else {
            URL url;
            try {
                url = new URL(signMessageReq.getUrl());
            } catch (MalformedURLException e) {
                LogConsole.e(TAG, "MalformedURLException");
                return "";
            }
            // The same millisecond timestamp goes into both the signed string and the header, so
            // the receiver can rebuild the signed text.
            String timestamp = Long.toString(System.currentTimeMillis());
            String canonicalQueryString = new CanonicalQueryString(url.getQuery()).toString();
            String path = url.getPath();
            // A local reference keeps the signature and the header's access key tied to one
            // credential even if updateCredential replaces the static field meanwhile.
            Credential currentCredential = credential;
            // For example, method GET, path /p, query a=1 and an empty payload sign
            // "GET&/p&a=1&&ak=K&timestamp=123".
            String signBase64 = new CredentialSigner.Builder().withCredential(currentCredential).withAlg(CredentialSignAlg.HMAC_SHA256).build().getSignHandler().from(String.format(Locale.ENGLISH, "%s&%s&%s&%s&ak=%s&timestamp=%s", signMessageReq.getMethod(), path, canonicalQueryString, signMessageReq.getPayload(), currentCredential.getAccessKey(), timestamp)).signBase64();
            LogConsole.i(TAG, "sign successful");
            String format = String.format(Locale.ENGLISH, "EXT-AUTH-CLOUDSOA-HMAC-SHA256 appid=%s,timestamp=%s,signature=%s,ak=%s", "hmslocation", timestamp, signBase64, currentCredential.getAccessKey());
            return format;
        }
        LogConsole.e(tag, message);
        return "";
    }

    // True when the credential has expired or expires within the next hour
    public static boolean isNeedUpdate(Long l) {
        return System.currentTimeMillis() > l.longValue() || l.longValue() - System.currentTimeMillis() < 3600000;
    }

    /**
     * Returns the first signature's SHA-256 digest as uppercase hex. It returns null when the
     * package is not found, has no signatures, or the digest algorithm is unavailable.
     */
    public static String getFingerprint(Context context, String packageName) {
        String tag;
        String message;
        Signature[] signatures;
        PackageManager packageManager = context.getPackageManager();
        try {
            // 64 is PackageManager.GET_SIGNATURES
            signatures = packageManager.getPackageInfo(packageName, 64).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            LogConsole.e(TAG, "NameNotFoundException!");
            return null;
        }
        if (signatures == null || signatures.length == 0) {
            tag = TAG;
            message = "signatures is empty!";
        } else {
            // Every signature is digested, but only the first entry is returned.
            ArrayList fingerprints = new ArrayList(signatures.length);
            try {
                for (Signature signature : signatures) {
                    fingerprints.add(getSignatureString(signature, "SHA256"));
                }
                return (String) fingerprints.get(0);
            } catch (NoSuchAlgorithmException e) {
                tag = TAG;
                message = "NoSuchAlgorithmException!";
            }
        }
        LogConsole.e(tag, message);
        return null;
    }

    public static String getSignatureString(Signature signature, String algorithm) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(signature.toByteArray());
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // OR-ing in 256 forces three hex digits so substring(1, 3) keeps a zero-padded pair.
            // For example, byte 0x0A gives 266, "10a", then "0A", and byte -1 gives 511, "1ff",
            // then "FF".
            sb.append(SafeString.substring(Integer.toHexString(b & 255 | 256), 1, 3).toUpperCase(Locale.ROOT));
        }
        return sb.toString();
    }
}
