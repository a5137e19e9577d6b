package app.tracker.core.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's record files, kept by name in its private files folder.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** The whole text of the named record file; empty when there is none. */
    public static String readFile(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            return "";
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Adds a line, with the time, to the app's status log (app_status_record), the track log that
     * the settings screen opens in LogActivity.
     */
    public static synchronized void writeLog(Context context, String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "app_status_record"), true)) {
            writer.write(time + " " + message + "\n");
        } catch (IOException e) {
            // The log is best effort: a line that can't be written is dropped.
        }
    }
}
