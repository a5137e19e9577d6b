/*
 * Runs in three steps on AsyncTask. The loading dialog shows on the main thread, and the body at
 * the first URL is streamed to a fixed cache file in the background. Back on the main thread, the
 * task either toasts (null file) or starts an install intent through the FileProvider.
 */
package lib.app.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;

import app.shared.core.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the app's new version (the APK at the given address) into the app's cache, then hands
 * it to the system's package installer. The loading dialog shows meanwhile; a failure is toasted.
 */
public class DownloadTask extends AsyncTask<String, Void, File> {
    private final Activity activity;

    public DownloadTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        LoadingDialog.show(activity);
    }

    @Override
    protected File doInBackground(String... urls) {
        // One fixed name, so each download overwrites the previous file.
        File file = new File(activity.getCacheDir(), "update.apk");
        Request request = new Request.Builder().url(urls[0]).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            return file;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        LoadingDialog.dismiss(activity);
        if (file == null) {
            ToastUtils.show(activity, R.string.update_download_failed);
            return;
        }
        // Needs a provider declared with the authority package name plus ".fileprovider" whose
        // paths cover the cache directory; otherwise this throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        // The read grant lets the installer open the content URI, which it could not read
        // otherwise.
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(install);
    }
}
