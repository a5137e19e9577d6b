package com.zenranor.blehunter.rxApi.service;

import com.zenranor.blehunter.rxApi.model.ModifyProfileRequestBody;
import com.zenranor.blehunter.rxApi.model.ModifyUserRequestBody;

import io.reactivex.Observable;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;

/**
 * The signed-in user's profile, the catalogue of device types and the app's latest version.
 */
public interface UserService {

    @PUT("/api/v1/user")
    Observable<String> modifyUser(@Body ModifyUserRequestBody body);

    /**
     * Registers this installation's push token for the signed-in user.
     */
    @PUT("/api/v1/user/profile")
    Call<String> modifyProfile(@Body ModifyProfileRequestBody body);

    /**
     * params: {"lastVersion"": catalogue version held}. The reply carries lastVersion and, when the
     * catalogue is newer, data.items.
     */
    @GET("/api/v1/devices")
    Observable<String> getDevices(@QueryMap HashMap<String, String> params);

    /**
     * Reply: versionName, versionCode, description, downloadUrl.
     */
    @GET("/api/v1/version")
    Call<String> version();
}
