/*
 * A process-wide Bluetooth log. Each line at or above the set priority goes to logcat and, once
 * init has opened files/ble_service_record for appending, also to that file with a timestamp.
 * write, init and release share the instance lock, so lines from several threads land whole in the
 * file, and lines written before init or after release reach logcat only.
 */
package tracker.core.app.ble;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The Bluetooth log: lines at or above the level (android.util.Log priorities) go to logcat and
 * to files/ble_service_record, the Bluetooth log that the settings screen opens in LogActivity.
 */
public class BleLogger {

    private static final String TAG = "BleLogger";
    private static final BleLogger INSTANCE = new BleLogger();

    /**
     * Compared with android.util.Log priorities (DEBUG 3, INFO 4, ERROR 6), so by default debug
     * lines are dropped; setLevel(Log.DEBUG) lets them through.
     */
    private int level = Log.INFO;
    private Writer writer;

    public static BleLogger getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        // A second init keeps the open writer; append mode keeps the lines of earlier runs.
        if (writer == null) {
            try {
                writer = new FileWriter(new File(context.getFilesDir(), "ble_service_record"), true);
            } catch (IOException e) {
                Log.w(TAG, "ble_service_record not writable", e);
            }
        }
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void debug(String format, Object... args) {
        write(Log.DEBUG, format, args);
    }

    public void info(String format, Object... args) {
        write(Log.INFO, format, args);
    }

    public void error(String format, Object... args) {
        write(Log.ERROR, format, args);
    }

    public synchronized void release() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.w(TAG, "ble_service_record not closed", e);
            }
            writer = null;
        }
    }

    private synchronized void write(int priority, String format, Object... args) {
        if (priority < level) {
            return;
        }
        // Locale.US keeps numbers in the same form on any phone locale; a format that does not fit
        // its arguments throws here.
        String message = String.format(Locale.US, format, args);
        Log.println(priority, TAG, message);
        if (writer != null) {
            try {
                // The stamp is month-day and time to the millisecond, with no year; flushing after
                // each line means a crash loses at most the line being written.
                String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                writer.write(time + " " + message + "\n");
                writer.flush();
            } catch (IOException e) {
                Log.w(TAG, "ble_service_record write failed", e);
            }
        }
    }
}
