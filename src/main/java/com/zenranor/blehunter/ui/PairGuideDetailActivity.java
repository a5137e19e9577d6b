/*
 * Shows one pairing-guide page built from intent extras (title, subtitle, image) and, when the
 * confirm text is tapped, finishes with RESULT_OK, returning the title as the "pair_type" extra.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenranor.blehunter.R;

public class PairGuideDetailActivity extends BaseActivity {

    public String title;
    public String subtitle;
    public int imageResId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_guide_detail);
        setToolbarTitle(R.string.title_pairing_guide);

        Intent intent = getSafeIntent(getIntent());
        title = intent.getStringExtra("title");
        subtitle = intent.getStringExtra("subtitle");
        // Without the image extra, the heart-rate guide drawable is shown.
        imageResId = intent.getIntExtra("image_res_id", R.drawable.guide_heart_rate);

        bindViews();
    }

    public final void bindViews() {
        TextView tvTitle = findViewById(R.id.text_title);
        tvTitle.setText(title);

        TextView tvSub = findViewById(R.id.text_subtitle);
        tvSub.setText(subtitle);

        // A failure while setting the image is printed and skipped, so the confirm listener below
        // is still attached.
        try {
            ImageView image = findViewById(R.id.image);
            image.setImageResource(imageResId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView tvConfirm = findViewById(R.id.text_confirm);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The title is returned as is, so a missing title extra returns a null pair_type.
                intent.putExtra("pair_type", title);
                setResult(RESULT_OK, intent);
                PairGuideDetailActivity.this.finish();
            }
        });
    }
}
