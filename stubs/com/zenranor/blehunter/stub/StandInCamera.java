// Stand-in for the phone's back camera, a device that can't be had here. While its preview runs
// it "sees" the picture in the image file named by the system property standin.camera.frame
// (any format Android decodes) and hands it to the app as a preview frame every 200 ms, read
// anew each time. Without the property, or with no such file, it sees nothing and hands no frame.
package com.zenranor.blehunter.stub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StandInCamera {

    /** Names the image file the camera sees. */
    public static final String FRAME_PROPERTY = "standin.camera.frame";
    private static final long FRAME_INTERVAL = 200;

    /** Hears each preview frame, on the main thread. */
    public interface PreviewCallback {
        void onPreviewFrame(Bitmap frame);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PreviewCallback callback;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            Bitmap frame = null;
            String path = System.getProperty(FRAME_PROPERTY);
            if (path != null) {
                try (InputStream in = new FileInputStream(path)) {
                    frame = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    frame = null;
                }
            }
            if (frame != null && callback != null) {
                callback.onPreviewFrame(frame);
            }
            if (callback != null) {
                handler.postDelayed(this, FRAME_INTERVAL);
            }
        }
    };

    public void startPreview(PreviewCallback callback) {
        stopPreview();
        this.callback = callback;
        handler.post(nextFrame);
    }

    public void stopPreview() {
        callback = null;
        handler.removeCallbacks(nextFrame);
    }
}
