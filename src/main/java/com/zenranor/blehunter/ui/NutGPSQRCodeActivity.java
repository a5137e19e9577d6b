/*
 * Shows a tracker's QR code and IMEI and saves the code as a JPEG image. The QR bitmap is built
 * once in initViews from the tracker's qrCode, kept in qrBitmap for saving, and recycled in
 * onDestroy. The save button writes it under a per-IMEI cache folder, adds it to the media store
 * and asks the media scanner to index the file.
 */
package com.zenranor.blehunter.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.entity.Tracker;
import com.zenranor.blehunter.qrcode.encode.QRCodeEncoder;
import app.shared.core.util.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class NutGPSQRCodeActivity extends BaseActivity implements View.OnClickListener {

    private Locator locator;
    private Bitmap qrBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_qrcode);
        setToolbarTitle(R.string.gps_setting_list_name_qrcode);
        Intent intent = getIntent();
        locator = intent.getParcelableExtra("locator");
        // Both the locator and its device are required; without them the screen closes before any
        // view is set up.
        if (locator == null || locator.device == null) {
            finish();
            return;
        }
        initViews();
    }


    private void initViews() {
        Tracker tracker = locator.device;
        if (tracker != null) {
            if (tracker.qrCode != null) {
                qrBitmap = createQrCode(tracker.qrCode);
                ImageView qrImageView = (ImageView)findViewById(R.id.iv_gps_qr_code);
                qrImageView.setImageBitmap(qrBitmap);
            }
            TextView imeiView = (TextView) findViewById(R.id.tv_gps_qrcode_imei);
            imeiView.setText(getString(R.string.gps_qrcode_imei, tracker.imei));
        }
        findViewById(R.id.bt_gps_save_qrcode).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_gps_save_qrcode:
                Tracker tracker = locator.device;
                if(tracker != null){
                    saveQrCode(tracker.imei, qrBitmap);
                }
                break;
        }
    }


    /**
     * The Intent only carries the encoder's format, type and data extras and is never started. The
     * bitmap side is the smaller screen dimension, so a 1080 by 1920 display gives 1080. An
     * encoding failure returns null, which saveQrCode then reports with the retry toast.
     */
    private Bitmap createQrCode(String qrData) {
        Intent intent = new Intent();
        intent.setAction("com.google.zxing.client.android.ENCODE");
        intent.putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE.toString());
        intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
        intent.putExtra("ENCODE_DATA", qrData);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        int smallerDimension = width < height ? width : height;
        QRCodeEncoder encoder;
        try {
            encoder = new QRCodeEncoder(this, intent,smallerDimension, true);
            return encoder.encodeAsBitmap();
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void saveQrCode(String imei, Bitmap qrBitmap) {
        // A missing IMEI or bitmap shows the retry toast instead of writing a file.
        if (TextUtils.isEmpty(imei) || qrBitmap == null) {
            ToastUtils.show(this, R.string.toast_fail_retry);
            return;
        }
        File saveDir = new File(NutTrackerApplication.getInstance().getCacheFilePath(), imei);
        if(!saveDir.exists()){
            saveDir.mkdir();
        }
        // The timestamp keeps repeated saves of the same code from overwriting each other, e.g.
        // "123-1000.jpg" for IMEI 123 saved at millisecond 1000.
        String name = imei+ "-" + System.currentTimeMillis() + ".jpg";
        File file = new File(saveDir, name);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting. The finally block closes the stream if
            // compress or flush throws before the explicit close; closing it a second time has no
            // effect.
            qrBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.show(this, R.string.toast_fail_retry);
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }

        try {
            // A failed media-store insert is only logged; the scan broadcast and success toast
            // still follow.
            MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), name, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        sendBroadcast(intent);

        ToastUtils.show(this, R.string.gps_qrcode_toast_save_finish);
    }
}
