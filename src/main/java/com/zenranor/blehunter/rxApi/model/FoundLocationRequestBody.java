/*
 * Wraps a device id in a one-entry query map under the key device_id, next to a result limit.
 */
package com.zenranor.blehunter.rxApi.model;

import java.util.HashMap;

public class FoundLocationRequestBody {

    private HashMap<String, String> query;
    private int limit;

    public FoundLocationRequestBody(String id, int limit) {
        this.query = new HashMap<>();
        this.query.put("device_id", id);
        this.limit = limit;
    }
}
