/*
 * Immutable pair of a tag id and a file type string, both set by the constructor.
 */
package com.zenranor.blehunter.rxApi.model;

public class UploadFileRequestBody {

    public final String tagId;
    public final String fileType;

    public UploadFileRequestBody(String tagId, String fileType) {
        this.tagId = tagId;
        this.fileType = fileType;
    }
}
