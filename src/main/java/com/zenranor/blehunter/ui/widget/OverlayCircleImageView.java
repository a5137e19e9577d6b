/*
 * Circular image view that can draw a filled circle of one color over its drawable. The color
 * comes from a styled attribute or a default; it is kept in overlayColor and copied into
 * overlayPaint by initPaint. onDraw paints the overlay on top of the parent's drawing only while
 * visibleOverlay is true. The setters store a new value and redraw only when it differs from the
 * current one.
 */
package com.zenranor.blehunter.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.zenranor.blehunter.R;

public class OverlayCircleImageView
        extends CircleImageView {

    public static final int DEFAULT_OVERLAY_COLOR = Color.parseColor("#99FFFFFF");

    /**
     * Fill paint for the overlay. Its color must match overlayColor; initPaint and setOverlayColor
     * keep the two in step.
     */
    public final Paint overlayPaint = new Paint();
    public boolean visibleOverlay = false;
    public int overlayColor;

    public OverlayCircleImageView(Context context) {
        super(context);
        overlayColor = DEFAULT_OVERLAY_COLOR;
        initPaint();
    }

    public OverlayCircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OverlayCircleImageView);

        // Reads index 0 of the styleable array; when that attribute is unset, the default color is
        // used.
        overlayColor = a.getColor(0, DEFAULT_OVERLAY_COLOR);

        a.recycle();

        initPaint();
    }

    /**
     * @return The overlay color.
     */
    public int getOverlayColor() {
        return overlayColor;
    }

    public final void initPaint() {
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setAntiAlias(true);
        overlayPaint.setColor(overlayColor);
    }

    /** {@inheritDoc} */
    @Override
    public void onDraw(Canvas canvas) {
        // The parent draws first, so the overlay lands on top of the image, sized to the
        // drawable's radius and centered on its rectangle.
        super.onDraw(canvas);

        float radius = getDrawableRadius();

        if (visibleOverlay) {
            RectF circleBounds = getDrawableRect();

            canvas.drawCircle(circleBounds.centerX(), circleBounds.centerY(), radius, overlayPaint);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        initPaint();
    }

    /**
     * @param overlayColor The color of the overlay.
     */
    public void setOverlayColor(int overlayColor) {
        // An unchanged color returns early and skips a redundant redraw; setVisibleOverlay does
        // the same.
        if(overlayColor == this.overlayColor)
            return;

        this.overlayColor = overlayColor;
        overlayPaint.setColor(overlayColor);

        invalidate();
    }

    /**
     * @param visible Whether the overlay should be drawn or not.
     */
    public void setVisibleOverlay(boolean visible) {
        if(visibleOverlay == visible)
            return;

        visibleOverlay = visible;
        invalidate();
    }
}
