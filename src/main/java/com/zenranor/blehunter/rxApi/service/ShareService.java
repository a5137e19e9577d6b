package com.zenranor.blehunter.rxApi.service;

import com.zenranor.blehunter.rxApi.model.DeleteSharedRequestBody;
import com.zenranor.blehunter.rxApi.model.InviteShareRequestBody;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * Tags shared between users.
 */
public interface ShareService {

    /**
     * params: {"articleUUID": tag uuid}; the reply carries shareRecords.
     */
    @GET("/api/v1/shares")
    Call<String> getSharedUsers(@QueryMap HashMap<String, String> params);

    @POST("/api/v1/shares")
    Call<String> inviteShareNut(@Body InviteShareRequestBody body);

    /**
     * An empty userUUID ends the signed-in user's own share of the tag.
     */
    @HTTP(method = "DELETE", path = "/api/v1/shares", hasBody = true)
    Call<String> deleteShared(@Body DeleteSharedRequestBody body);
}
