/*
 * Draws a translucent filled segment across the bottom of the circular image, on top of what
 * CircleImageView draws. The segment is shadowHeight tall, measured up from the bottom edge. It is
 * drawn with drawArc without the centre, inside the drawable rectangle, and its start and sweep
 * angles are derived from shadowHeight and the drawable radius.
 */
package com.zenranor.blehunter.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.zenranor.blehunter.R;

/**
 * 带有阴影的圆角图片
 */
public class ShadowCircleImageView extends CircleImageView {
    public final Paint shadowPaint = new Paint();
    public float shadowHeight = 0;
    public int shadowColor = 0xff000000;

    public ShadowCircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowCircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Only the height is read from attributes; the colour starts at the field default.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ShadowCircleImageView);
        shadowHeight = typedArray.getDimension(0, 0);
        typedArray.recycle();

        initShadowPaint();
    }

    public final void initShadowPaint() {
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(shadowColor);
        // Alpha is set after the colour because setColor also replaces the alpha; 179 of 255 is
        // about 70% opacity.
        shadowPaint.setAlpha(179);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float radius = getDrawableRadius();

        float startAngle;
        float sweepAngle;

        // A height of 0 sweeps nothing, and a height of at least the diameter covers the whole
        // circle. This also keeps the acos arguments below inside the range −1..1.
        if (shadowHeight == 0) {
            startAngle = 0;
            sweepAngle = 0;
        } else if (shadowHeight >= 2 * radius) {
            startAngle = 0;
            sweepAngle = 360;
        } else {
            float degree;
            if (shadowHeight <= radius) {
                // With the paint's default FILL style and useCenter false, drawArc fills the
                // segment cut off by the chord between the arc's ends. Both branches place that
                // chord where radius × cos(degree) = |radius − shadowHeight|. Radius 50 and height
                // 25 give degree 60, start 30, sweep 120. Height 75 gives start 330, sweep 240.
                degree = (float) Math.toDegrees(Math.acos((radius - shadowHeight) / radius));
            } else {
                degree = (float) Math.toDegrees(Math.acos((shadowHeight - radius) / radius));
            }

            if (shadowHeight > radius) {
                startAngle = 270 + degree;
            } else {
                startAngle = 90 - degree;
            }

            if (shadowHeight <= radius) {
                degree = (float) Math.toDegrees(Math.acos((radius - shadowHeight) / radius));
            } else {
                degree = (float) Math.toDegrees(Math.acos((shadowHeight - radius) / radius));
            }

            if (shadowHeight > radius) {
                sweepAngle = 360 - 2 * degree;
            } else {
                sweepAngle = 2 * degree;
            }
        }

        canvas.drawArc(getDrawableRect(), startAngle, sweepAngle, false, shadowPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The colour and alpha are applied again on every size change.
        initShadowPaint();
    }

    /**
     * Doesn't request a redraw; the new colour appears on the next draw.
     */
    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        shadowPaint.setColor(shadowColor);
        shadowPaint.setAlpha(179);
    }

    public void setShadowHeight(float shadowHeight) {
        // An unchanged height skips the redraw, and postInvalidate lets callers change the height
        // from outside the UI thread.
        if (this.shadowHeight == shadowHeight) return;

        this.shadowHeight = shadowHeight;
        this.postInvalidate();
    }
}
