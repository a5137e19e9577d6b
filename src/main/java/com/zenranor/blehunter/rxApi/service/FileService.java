package com.zenranor.blehunter.rxApi.service;

import io.reactivex.Observable;

import okhttp3.MultipartBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * File uploads: a tag's picture ("ARTICLE_IMG", with its tagId) or the user's avatar ("AVATAR").
 */
public interface FileService {

    /**
     * The reply carries downloadUrl.
     */
    @Multipart
    @POST("/api/v1/files")
    Observable<String> uploadFile(@Part("tagId") String tagId, @Part("fileType") String fileType, @Part MultipartBody.Part file);
}
