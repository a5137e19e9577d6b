/*
 * Retrofit interface declaring the HTTP calls under /api/v1 for locators, sharing applications,
 * safe regions and position uploads. Every method yields the raw response body as a String, so
 * callers do the parsing. The three list queries return RxJava Observables, while the rest return
 * Calls that must be executed or enqueued. Bodies come from the model classes or from string maps,
 * and path segments are filled from uuid arguments.
 */
package com.zenranor.blehunter.rxApi.service;

import com.zenranor.blehunter.rxApi.model.ApplyLocatorRequestBody;
import com.zenranor.blehunter.rxApi.model.BindTrackerRequestBody;
import com.zenranor.blehunter.rxApi.model.FriendPositionRequestBody;
import com.zenranor.blehunter.rxApi.model.HandleApplyLocatorRequestBody;
import com.zenranor.blehunter.rxApi.model.ModifyLocatorRequestBody;
import com.zenranor.blehunter.rxApi.model.SafeRegionRequestBody;
import com.zenranor.blehunter.rxApi.model.UpdateLocatorSafeRegionBody;

import io.reactivex.Observable;

import java.util.HashMap;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface LocatorService {

	@GET("/api/v1/locators")
	Observable<String> getLocators();

	@GET("/api/v1/locators/{uuid}/locations")
	Observable<String> getLocationRecord(@Path("uuid") String uuid, @Query("start_time") int startTime, @Query("end_time") int endTime);

	@GET("/api/v1/safeRegions")
	Observable<String> getSafeRegions();

	@POST("/api/v1/locators/sn")
	Call<String> bindFromSN(@Body HashMap<String, String> snMap);

	/**
	 * Three overloads share PUT /locators/{uuid}: a string map, a typed body with mode and sleep
	 * time, or a single multipart part. Which overload is called decides how the body is encoded.
	 */
	@PUT("/api/v1/locators/{uuid}")
	Call<String> modifyLocator(@Path("uuid") String uuid, @Body HashMap<String, String> locatorMap);

	@PUT("/api/v1/locators/{uuid}")
	Call<String> modifyLocator(@Path("uuid") String uuid, @Body ModifyLocatorRequestBody body);

	@Multipart
	@PUT("/api/v1/locators/{uuid}")
	Call<String> modifyLocator(@Path("uuid") String uuid, @Part MultipartBody.Part locator);

	@DELETE("/api/v1/locators/{uuid}")
	Call<String> deleteLocator(@Path("uuid") String uuid);

	/**
	 * Sends the same DELETE as deleteLocator. The argument, though named for a share user, fills
	 * the {uuid} segment.
	 */
	@DELETE("/api/v1/locators/{uuid}")
	Call<String> deleteShareUser(@Path("uuid") String user_uuid);

	/**
	 * One path, /locators/apply, serves three verbs: POST submits an application, PUT answers one,
	 * and GET lists them.
	 */
	@POST("/api/v1/locators/apply")
	Call<String> applyLocator(@Body ApplyLocatorRequestBody applyLocatorRequestBody);

	@PUT("/api/v1/locators/apply")
	Call<String> handleApplyLocator(@Body HandleApplyLocatorRequestBody handleApplyLocatorRequestBody);

	@GET("/api/v1/locators/apply")
	Call<String> getApplyLocator();

	@GET("/api/v1/locators/{uuid}/share")
	Call<String> getShareUsers(@Path("uuid") String deviceId);

	@PUT("/api/v1/locators/{user_uuid}")
	Call<String> updateShareUser(@Path("user_uuid") String user_uuid, @Body HashMap<String, String> map);

	@POST("/api/v1/locations/user")
	Call<String> uploadPosition(@Body FriendPositionRequestBody body);

	@GET("/api/v1/locators/{uuid}")
	Call<String> queryLocator(@Path("uuid") String uuid);

	@POST("/api/v1/safeRegions")
	Call<String> addSafeRegion(@Body SafeRegionRequestBody body);

	@PUT("/api/v1/safeRegions/{uuid}")
	Call<String> modifySafeRegion(@Path("uuid") String safeRegionUuid, @Body SafeRegionRequestBody body);

	@DELETE("/api/v1/safeRegions/{uuid}")
	Call<String> deleteSafeRegion(@Path("uuid") String safeRegionUuid);

	@PUT("/api/v1/locators/{uuid}/safeRegions")
	Call<String> updateLocatorSafeRegions(@Path("uuid") String locatorUuid, @Body UpdateLocatorSafeRegionBody body);

	/**
	 * requestLocation, callLocator and shutdownLocator post no body, so only the uuid in the path
	 * picks the locator.
	 */
	@POST("/api/v1/locators/{uuid}/location")
	Call<String> requestLocation(@Path("uuid") String uuid);

	@POST("/api/v1/locators/{uuid}/beep")
	Call<String> callLocator(@Path("uuid") String uuid);

	@POST("/api/v1/locators/{uuid}/shutdown")
	Call<String> shutdownLocator(@Path("uuid") String uuid);

	/**
	 * Binding by scanned code posts the code URL with the phone's position, as built by
	 * BindTrackerRequestBody.
	 */
	@POST("/api/v1/locators/qrcode")
	Call<String> scanQRCode(@Body BindTrackerRequestBody bindTrackerRequestBody);
}
