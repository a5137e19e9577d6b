package com.zenranor.blehunter.rxApi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.rxApi.model.ApiError;

import java.io.IOException;

import app.shared.core.account.UserManager;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Turns failed server calls into ApiErrors and shows them to the user.
 */
public final class ApiErrorHandler {

    private ApiErrorHandler() {
    }

    /**
     * An HTTP error becomes the error its body carries, else its status; a failed connection
     * becomes NETWORK.
     */
    public static ApiError fromThrowable(Throwable t) {
        if (t instanceof HttpException) {
            return fromHttpError(((HttpException) t).response());
        }
        if (t instanceof IOException) {
            return new ApiError(ApiError.NETWORK, null);
        }
        return new ApiError(ApiError.UNKNOWN, t.getMessage());
    }

    /**
     * Null for a successful reply.
     */
    public static ApiError fromResponse(Response<String> response) {
        return response.isSuccessful() ? ApiClient.parseApiError(response.body(), false) : fromHttpError(response);
    }

    private static ApiError fromHttpError(Response<?> response) {
        String body = null;
        try {
            body = response.errorBody() == null ? null : response.errorBody().string();
        } catch (IOException e) {
            // the status alone then
        }
        ApiError error = ApiClient.parseApiError(body, false);
        return error != null && error.errorCode != ApiError.UNKNOWN ? error : new ApiError(response.code(), null);
    }

    /**
     * A refused token ends the session: the stored user is signed out.
     */
    public static void endExpiredSession(ApiError error) {
        if (error != null && error.isTokenExpired()) {
            UserManager.getInstance().clearUser();
        }
    }

    /**
     * Shows the server's message, or one for the code when it sent none.
     */
    public static void handle(Context context, int code, String msg) {
        Toast.makeText(context, message(context, code, msg), Toast.LENGTH_LONG).show();
    }

    public static void showErrorDialog(Context context, int code) {
        showDialog(context, message(context, code, null));
    }

    /**
     * The server stopped sending captchas to this number (error 210).
     */
    public static void showBlockedDialog(Context context) {
        showDialog(context, context.getString(R.string.api_error_blocked));
    }

    public static void showPasswordError(Context context) {
        Toast.makeText(context, R.string.api_error_password_invalid, Toast.LENGTH_LONG).show();
    }

    /**
     * Mails support to have the account verified, for numbers in mainland China (+86).
     */
    public static void contactDomesticSupport(Context context) {
        mailSupport(context, context.getString(R.string.api_support_subject));
    }

    /**
     * Mails support to have the given number verified.
     */
    public static void contactSupport(Context context, String countryCode, String phone) {
        mailSupport(context, context.getString(R.string.api_support_subject_phone, countryCode, phone));
    }

    static String message(Context context, int code, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            return msg;
        }
        switch (code) {
            case ApiError.NETWORK:
                return context.getString(R.string.api_error_network);
            case ApiError.TOKEN_EXPIRED:
                return context.getString(R.string.api_error_token_expired);
            case 220:
                return context.getString(R.string.api_error_wrong_password);
            default:
                return context.getString(R.string.api_error_code, code);
        }
    }

    private static void showDialog(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    private static void mailSupport(Context context, String subject) {
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.api_support_email)));
        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(Intent.createChooser(mail, null));
    }
}
