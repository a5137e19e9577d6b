package com.zenranor.blehunter.rxApi.model;

import com.google.gson.annotations.SerializedName;
import com.zenranor.blehunter.db.entity.Nut;

/**
 * A tag as bound or updated on the server. The server keeps the fields as sent and returns them
 * under "nut" (and in nutsOwn / nutsSub), adding its "uuid". status: 0 normal, 2 declared lost.
 */
public class UpdateNutRequestBody {
    @SerializedName("local_id")
    public final long localId;
    @SerializedName("tag_id")
    public final String tagId;
    @SerializedName("device_id")
    public final String deviceId;
    @SerializedName("name")
    public final String name;
    @SerializedName("status")
    public final int status;

    public UpdateNutRequestBody(Nut nut) {
        this.localId = nut.id;
        this.tagId = nut.tagId;
        this.deviceId = nut.deviceId;
        this.name = nut.name;
        this.status = nut.status;
    }
}
