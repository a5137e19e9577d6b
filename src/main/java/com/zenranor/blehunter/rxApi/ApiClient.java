package com.zenranor.blehunter.rxApi;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.service.AccountService;
import com.zenranor.blehunter.rxApi.service.FileService;
import com.zenranor.blehunter.rxApi.service.LocatorService;
import com.zenranor.blehunter.rxApi.service.NutService;
import com.zenranor.blehunter.rxApi.service.ShareService;
import com.zenranor.blehunter.rxApi.service.UserService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.shared.core.account.UserManager;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's server client: one Retrofit service per area, built on first use against the base URL
 * setting. Replies come as JSON text; a non-zero "ret" marks an error, its message in "error".
 * Each call carries the signed-in user's token as "Authorization: Basic token" unless it names its
 * own. Callbacks of enqueued calls run on the main thread.
 */
public final class ApiClient {
    /** Preference (and system property) naming the server, e.g. "http://localhost:8080/". */
    public static final String BASE_URL_KEY = "api_base_url";
    public static final String DEFAULT_BASE_URL = "http://localhost:8080/";
    /** The fixed host of the help pages (help index, permission help, articles) named in the code. */
    public static final String HELP_HOST = "https://apps.vendor.example/";
    /** Preference (and system property) naming where HELP_HOST's pages are served; unset, the server's. */
    public static final String HELP_BASE_URL_KEY = "help_base_url";
    private static final String PREFS = "api_settings";

    private static Retrofit retrofit;
    private static final Map<Class<?>, Object> services = new HashMap<>();

    private ApiClient() {
    }

    public static AccountService accountService() {
        return service(AccountService.class);
    }

    public static UserService userService() {
        return service(UserService.class);
    }

    public static NutService nutService() {
        return service(NutService.class);
    }

    public static ShareService shareService() {
        return service(ShareService.class);
    }

    public static FileService fileService() {
        return service(FileService.class);
    }

    public static LocatorService locatorService() {
        return service(LocatorService.class);
    }

    /**
     * The server's address: the preference if set, else the system property, else localhost.
     */
    public static String getBaseUrl() {
        String url = prefs().getString(BASE_URL_KEY, null);
        if (TextUtils.isEmpty(url)) {
            url = System.getProperty(BASE_URL_KEY, DEFAULT_BASE_URL);
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The address to fetch for one the code names: one on HELP_HOST goes to the help base URL
     * setting (the preference, else the system property, else the server's base URL).
     */
    public static String resolveHelpUrl(String url) {
        if (url == null || !url.startsWith(HELP_HOST)) {
            return url;
        }
        String base = prefs().getString(HELP_BASE_URL_KEY, null);
        if (TextUtils.isEmpty(base)) {
            base = System.getProperty(HELP_BASE_URL_KEY, getBaseUrl());
        }
        return (base.endsWith("/") ? base : base + "/") + url.substring(HELP_HOST.length());
    }

    public static void setBaseUrl(String url) {
        prefs().edit().putString(BASE_URL_KEY, url).commit();
        reset();
    }

    /**
     * Drops the built client, so the next call is built against the current base URL.
     */
    public static synchronized void reset() {
        retrofit = null;
        services.clear();
    }

    /**
     * True for any reply that is not an error reply (a JSON object with a non-zero "ret").
     */
    public static boolean isSuccess(String response) {
        if (response == null) {
            return false;
        }
        JSONObject json = parseJson(response);
        return json == null || json.optInt("ret") == 0;
    }

    /**
     * The reply as a JSON object, or null when it is not one.
     */
    public static JSONObject parseJson(String response) {
        if (response == null) {
            return null;
        }
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The error a reply carries, or null for a successful one. With endExpiredSession, a refused
     * token also signs the user out.
     */
    public static ApiError parseApiError(String response, boolean endExpiredSession) {
        if (isSuccess(response)) {
            return null;
        }
        JSONObject json = parseJson(response);
        ApiError error = json == null ? new ApiError(ApiError.UNKNOWN, null)
                : new ApiError(json.optInt("ret"), json.optString("error", null));
        if (endExpiredSession) {
            ApiErrorHandler.endExpiredSession(error);
        }
        return error;
    }

    /**
     * A one-entry map for the calls that take key/value parameters.
     */
    public static HashMap<String, String> params(String key, String value) {
        HashMap<String, String> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    private static synchronized <T> T service(Class<T> type) {
        Object service = services.get(type);
        if (service == null) {
            service = retrofit().create(type);
            services.put(type, service);
        }
        return type.cast(service);
    }

    private static Retrofit retrofit() {
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(ApiClient::authorize).build();
            Handler mainThread = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(getBaseUrl())
                    .client(client)
                    .callbackExecutor(mainThread::post)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }

    private static Response authorize(okhttp3.Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        User user = UserManager.getInstance().getUser();
        if (request.header("Authorization") == null && user != null && !TextUtils.isEmpty(user.accessToken)) {
            request = request.newBuilder().header("Authorization", "Basic " + user.accessToken).build();
        }
        return chain.proceed(request);
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
