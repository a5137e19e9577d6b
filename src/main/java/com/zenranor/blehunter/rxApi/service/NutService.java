package com.zenranor.blehunter.rxApi.service;

import com.zenranor.blehunter.rxApi.model.CheckFirmwareVersionRequestBody;
import com.zenranor.blehunter.rxApi.model.DeclareLosingRequestBody;
import com.zenranor.blehunter.rxApi.model.UpdateNutRequestBody;

import io.reactivex.Observable;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * The user's tags (nuts): bind, update, list, unbind, declare lost, and the firmware check.
 */
public interface NutService {

    /**
     * ("v2", "bind") binds a tag, ("v3", "update") updates a bound one; the reply carries "nut".
     */
    @POST("/api/{version}/nuts/{action}")
    Observable<String> bindNut(@Path("version") String version, @Path("action") String action, @Body UpdateNutRequestBody body);

    /**
     * Reply: nutsOwn (the user's tags) and nutsSub (tags shared with the user).
     */
    @GET("/api/v1/nuts")
    Observable<String> getNuts();

    /**
     * params: {"tagId": tag}.
     */
    @DELETE("/api/v1/nuts")
    Call<String> deleteNut(@QueryMap HashMap<String, String> params);

    /**
     * action "create" declares the tag lost; an update with status 0 revokes it.
     */
    @POST("/api/v1/nuts/lost/{action}")
    Call<String> declareLosing(@Path("action") String action, @Body DeclareLosingRequestBody body);

    /**
     * Reply: "firmware" when a newer one is known for the device type.
     */
    @POST("/api/v1/firmware/check")
    Call<String> checkFirmwareVersion(@Body CheckFirmwareVersionRequestBody body);
}
