package com.zenranor.blehunter.rxApi.service;

import com.zenranor.blehunter.rxApi.model.CaptchaRequestBody;
import com.zenranor.blehunter.rxApi.model.LoginRequestBody;
import com.zenranor.blehunter.rxApi.model.RegisterRequestBody;
import com.zenranor.blehunter.rxApi.model.ResetPasswordRequestBody;
import com.zenranor.blehunter.rxApi.model.ValidCaptchaRequestBody;

import io.reactivex.Observable;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Sign-in and the account itself: captchas, register, log in, passwords, e-mail, log out, delete.
 */
public interface AccountService {

    /**
     * type is "captcha" (by SMS) or "mailCaptcha" (by mail).
     */
    @POST("/api/v1/captcha/{type}")
    Call<String> getCaptcha(@Path("type") String type, @Body CaptchaRequestBody body);

    /**
     * accountType is "mobile", "email", "mobile/captcha" or a sign-in service ("google" ...). The
     * reply carries access_token.
     */
    @POST("/api/v1/login/{type}")
    Observable<String> login(@Path(value = "type", encoded = true) String accountType, @Body LoginRequestBody body);

    /**
     * mode is "mobile" or "email". The reply carries access_token.
     */
    @POST("/api/v1/register/{mode}")
    Observable<String> register(@Path("mode") String mode, @Body RegisterRequestBody body);

    /**
     * authorization is "Basic " + access token; the reply carries "user".
     */
    @GET("/api/v1/user")
    Observable<String> getUser(@Header("Authorization") String authorization);

    /**
     * Mails a password reset to {"email": address}.
     */
    @POST("/api/v1/password/email")
    Call<String> modifyPasswordByEmail(@Body HashMap<String, String> params);

    @POST("/api/v1/password/reset")
    Call<String> resetPassword(@Body ResetPasswordRequestBody body);

    /**
     * Binds {"email": address} to the signed-in account, unverified.
     */
    @POST("/api/v1/user/email")
    Call<String> bindEmail(@Body HashMap<String, String> params);

    /**
     * Binds a phone number to the signed-in account with the SMS captcha sent to it; the reply
     * carries "user".
     */
    @POST("/api/v1/user/mobile")
    Call<String> bindPhone(@Body ValidCaptchaRequestBody body);

    @POST("/api/v1/logout")
    Call<String> logout();

    @DELETE("/api/v1/user")
    Call<String> deleteAccount();
}
