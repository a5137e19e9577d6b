package com.zenranor.blehunter.dfu;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import timber.log.Timber;

/**
 * Downloads a firmware file: execute with its address and the local path to write it to. The
 * result is that path; the download succeeded when a file is there (a failed one leaves none).
 */
public class FirmwareDownloadTask extends AsyncTask<String, Void, Object> {

    @Override
    protected Object doInBackground(String... params) {
        File file = new File(params[1]);
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(params[0]).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            try (InputStream body = response.body().byteStream()) {
                Files.copy(body, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | IllegalArgumentException e) {
            Timber.e(e, "download firmware %s", params[0]);
            file.delete();
        }
        return params[1];
    }
}
