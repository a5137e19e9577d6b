/*
 * Immutable request body holding a tag id and its trace region, both set by the constructor.
 */
package com.zenranor.blehunter.rxApi.model;

public class DeclareLosingRequestBody {
    public final String tagId;
    public final String traceRegion;

    public DeclareLosingRequestBody (String tagId, String traceRegion) {
        this.tagId = tagId;
        this.traceRegion = traceRegion;
    }
}
