/*
 * Drives the scan screen. onCreate starts location updates that keep the latest fix in location,
 * and onResume starts camera preview frames unless done is set. Each frame is shown and passed to
 * decode. The first frame that decodes sets done, stops the preview and calls bindTracker, which
 * sends the text with the latest fix. The server callback hides the loading view and then either
 * stores the returned locator and finishes with RESULT_OK, or shows the error.
 */
package com.zenranor.blehunter.qrcode;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenranor.blehunter.LocatorParser;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.provider.LocatorDao;
import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.ApiErrorHandler;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.BindTrackerRequestBody;
import com.zenranor.blehunter.stub.StandInCamera;
import com.zenranor.blehunter.ui.BaseActivity;

import org.json.JSONObject;

import app.shared.core.util.ToastUtils;
import lib.location.client.api.LocationCallback2;
import lib.location.client.api.LocationClient;

/**
 * Adds a GPS tracker by its QR code: the camera's preview frames are decoded with zxing until a
 * QR code is read. Its text goes to the server with where the phone is, and the server binds the
 * tracker to the user; the new locator is kept here and the screen closes with RESULT_OK. A
 * refused code shows the server's error and scanning stops.
 */
public class CaptureActivity extends BaseActivity implements StandInCamera.PreviewCallback, LocationCallback2 {

    /**
     * Both are reused for every frame; reader is reset after each decode so that state from one
     * frame does not carry into the next.
     */
    private final StandInCamera camera = new StandInCamera();
    private final QRCodeReader reader = new QRCodeReader();
    private LocationClient locationClient;
    /**
     * This is null until the first update arrives, and bindTracker sends zeros in its place.
     */
    private Location location;
    /**
     * Once set, nothing clears it, so after a code is read a later onResume never restarts the
     * camera, even when the bind fails.
     */
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        setToolbarTitle(R.string.capture_title);
        locationClient = new LocationClient(this);
        // Updates arrive in onLocationChanged; onDestroy releases locationClient and relies on
        // onCreate having set it.
        locationClient.requestLocationUpdates(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!done) {
            camera.startPreview(this);
        }
    }

    @Override
    protected void onPause() {
        // The preview is stopped on every pause and restarted in onResume only while no code has
        // been read.
        camera.stopPreview();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        locationClient.release();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onPreviewFrame(Bitmap frame) {
        ((ImageView) findViewById(R.id.capture_preview)).setImageBitmap(frame);
        String text = decode(frame);
        if (text != null) {
            // done is set before stopPreview and bindTracker, so a resume that comes while the
            // bind is in flight does not start a new scan.
            done = true;
            camera.stopPreview();
            bindTracker(text);
        }
    }

    /** The text of the QR code in the picture, or null when none is read. */
    private String decode(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        // The array holds one ARGB int per pixel, row by row with stride width, which is the
        // layout RGBLuminanceSource takes; for example, a 640x480 frame fills 307200 ints.
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // HybridBinarizer turns luminance into black and white before the QR reader searches;
            // no code found, or a bad checksum or format, raises a ReaderException, and decode
            // then returns null.
            return reader.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // The finally block resets the reader whether decoding succeeded or failed.
            reader.reset();
        }
    }

    private void bindTracker(String url) {
        showLoading();
        // Without a fix, the request carries 0 for accuracy, latitude and longitude.
        BindTrackerRequestBody body = location == null
                ? BindTrackerRequestBody.createBindTrackerRequestBody(url, 0, 0, 0)
                : BindTrackerRequestBody.createBindTrackerRequestBody(url, location.getAccuracy(), location.getLatitude(), location.getLongitude());
        ApiClient.locatorService().scanQRCode(body).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String result) {
                hideLoading();
                JSONObject json = ApiClient.parseJson(result);
                // When the reply is not a JSON object, or the parser yields null, nothing is
                // stored; the screen still reports the tracker as added and finishes with
                // RESULT_OK.
                Locator locator = json == null ? null : LocatorParser.parseLocator(json.optString("locator"));
                if (locator != null) {
                    LocatorDao.getInstance().save(locator);
                }
                ToastUtils.show(CaptureActivity.this, R.string.capture_added);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(ApiError error) {
                hideLoading();
                // The server's message is shown, or a message for its code; the screen stays open
                // with scanning stopped because done is already true.
                ApiErrorHandler.handle(CaptureActivity.this, error.errorCode, error.errorMsg);
            }
        });
    }
}
