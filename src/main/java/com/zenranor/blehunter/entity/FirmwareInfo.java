package com.zenranor.blehunter.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A firmware version and where to get it: url on the server, localPath once downloaded, fileName
 * the downloaded file's name.
 */
public class FirmwareInfo {
    @SerializedName("version")
    public String version;
    @SerializedName("url")
    public String url;
    @SerializedName("local_path")
    public String localPath;
    @SerializedName("file_name")
    public String fileName;
}
