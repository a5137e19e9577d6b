package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.qrcode.encode.QRCodeEncoder;

/**
 * Look for a share: shows the tag of the "nut" extra as a QR code, its uuid, for another user of
 * the app to scan. ShareManageActivity opens it for a result and reloads its list on return.
 */
public class LookForShareActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_look_for_share);
        setToolbarTitle(R.string.share_look_for);
        Nut nut = getIntent().getParcelableExtra("nut");
        if (nut == null || nut.uuid == null) {
            finish();
            return;
        }
        Intent encode = new Intent()
                .putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE.toString())
                .putExtra("ENCODE_DATA", nut.uuid);
        try {
            Bitmap code = new QRCodeEncoder(this, encode, getResources().getDisplayMetrics().widthPixels / 2, false).encodeAsBitmap();
            ((ImageView) findViewById(R.id.iv_share_qr_code)).setImageBitmap(code);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        setResult(RESULT_OK);
    }
}
