/*
 * Immutable pair of an article UUID and a user UUID, both fixed by the constructor.
 */
package com.zenranor.blehunter.rxApi.model;

public class DeleteSharedRequestBody {

    public final String articleUUID;
    public final String userUUID;

    public DeleteSharedRequestBody(String articleUUID, String userUUID) {
        this.articleUUID = articleUUID;
        this.userUUID = userUUID;
    }
}
