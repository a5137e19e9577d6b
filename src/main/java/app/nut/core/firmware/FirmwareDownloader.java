package app.nut.core.firmware;

import android.net.Uri;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.dfu.FirmwareDownloadTask;
import com.zenranor.blehunter.entity.FirmwareInfo;
import com.zenranor.blehunter.ui.fragment.dialog.ConfirmDialog;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import com.zenranor.blehunter.util.StorageUtil;

import java.io.File;
import java.io.IOException;

import app.shared.core.store.DeviceStore;
import lib.app.core.ui.widget.dialog.DialogButtonListener;

/**
 * Gets a product's newer firmware ready for its tag: downloads it into the firmware folder, records
 * where for the product, then asks whether to update the tag now. The screen's listener hears the
 * answer by dialog tag: "dfu" to update (DfuActivity), "download_failed" to try again.
 */
public final class FirmwareDownloader {

    private FirmwareDownloader() {
    }

    public static void startDownload(final FragmentActivity activity, final int productId, final FirmwareInfo firmware,
                                     final DialogButtonListener listener) {
        String localPath = StorageUtil.getFirmwareDir(activity) + "/" + Uri.parse(firmware.url).getLastPathSegment();
        LoadingDialog.show(activity);
        new FirmwareDownloadTask() {
            @Override
            protected void onPostExecute(Object path) {
                LoadingDialog.dismiss(activity);
                if (activity.isFinishing()) {
                    return;
                }
                if (new File((String) path).exists()) {
                    firmware.localPath = (String) path;
                    DeviceStore.getInstance().saveFirmware(productId, firmware);
                    ConfirmDialog.create(activity, 0, R.string.firmware_downloaded, R.string.firmware_update_now, listener)
                            .show(activity, "dfu");
                } else {
                    ConfirmDialog.create(activity, 0, R.string.firmware_download_failed, R.string.firmware_retry, listener)
                            .show(activity, "download_failed");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firmware.url, localPath);
    }

    /**
     * The firmware named (its file name or address) is downloaded already: asks whether to update
     * the tag now.
     */
    public static void startInstall(FragmentActivity activity, String name, DialogButtonListener listener) throws IOException {
        String message = activity.getString(R.string.firmware_ready, Uri.parse(name).getLastPathSegment());
        ConfirmDialog.create(activity, null, message, R.string.firmware_update_now, listener).show(activity, "dfu");
    }
}
