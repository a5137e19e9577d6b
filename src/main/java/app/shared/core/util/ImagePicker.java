package app.shared.core.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.soundcloud.android.crop.Crop;

import java.io.File;

/**
 * Crops a picked photo (PickPhotoBLDialog's "pick_photo_path") to a square on android-crop's crop
 * screen. The result comes back to the activity under request code 6709 (Crop.REQUEST_CROP); the
 * cropped picture is kept in the app's files, under images/.
 */
public final class ImagePicker {

    private ImagePicker() {
    }

    /** Opens the crop screen on the photo at path; nothing happens without a path. */
    public static void startCrop(Activity activity, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File output = new File(new File(activity.getFilesDir(), "images"), "crop_" + System.currentTimeMillis() + ".jpg");
        output.getParentFile().mkdirs();
        Crop.of(Uri.fromFile(new File(path)), Uri.fromFile(output)).asSquare().start(activity);
    }

    /** The cropped picture's path from the crop screen's result, or null. */
    public static String getCropPath(Intent result) {
        Uri output = result == null ? null : Crop.getOutput(result);
        return output == null ? null : output.getPath();
    }
}
