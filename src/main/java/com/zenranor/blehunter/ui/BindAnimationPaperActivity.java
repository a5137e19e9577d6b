/*
 * Shows an animated paper illustration and lets the user confirm or back out, reporting RESULT_OK
 * from the ensure button or RESULT_CANCELED from Back to the caller. onCreate builds the animator
 * and starts it. onPause and onResume cancel and restart it with the screen's visibility.
 */
package com.zenranor.blehunter.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zenranor.blehunter.R;

import com.zenranor.blehunter.ui.BaseActivity;
import app.shared.core.util.DisplayUtils;

public class BindAnimationPaperActivity extends BaseActivity implements View.OnClickListener {
    public ValueAnimator animator;

    @Override
    public void onBackPressed() {
        // The result is set before finish() so the caller receives CANCELED.
        setResult(Activity.RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ensureButton:
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupWindow();

        setContentView(R.layout.activity_bind_paper_animation);

        setToolbarTitle(R.string.bind_paper_animation);
        findViewById(R.id.ensureButton).setOnClickListener(this);

        startPaperAnimation();
    }

    @Override
    public int getBackgroundResource() {
        return R.mipmap.background_paper;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The animator is built in onCreate, which runs before the first onPause or onResume, so
        // it is non-null here.
        animator.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        animator.start();
    }

    public final void startPaperAnimation(){
        final View background = findViewById(R.id.animationPanel);

        // Animates 0 to 200dp (in pixels) over 3 seconds; a repeat count of -1 repeats
        // indefinitely.
        animator = ValueAnimator.ofFloat(0, DisplayUtils.dpToPx(this, 200));
        animator.setDuration(3000);
        animator.setRepeatCount(-1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                background.setTranslationX(value);

                float offset = DisplayUtils.dpToPx(BindAnimationPaperActivity.this, 20);
                // Y follows X at a quarter rate plus a 20dp offset: at X = 200dp, Y = 50dp + 20dp
                // = 70dp.
                background.setTranslationY(value / 4 + offset);
            }
        });
        animator.start();
    }
}
