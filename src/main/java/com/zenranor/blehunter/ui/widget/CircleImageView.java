/*
 * Clips the image to a circle and draws a border ring around it. The geometry is computed in setup
 * and cached in fields. setup runs from the constructors and again on each size change, since the
 * geometry depends on the view's size and padding. onDraw clips the canvas to the cached path,
 * lets ImageView draw the image, restores the canvas, then strokes the border with the cached
 * paint.
 */
package com.zenranor.blehunter.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenranor.blehunter.R;

/**
 * An image shown inside a circle, with an optional border ring around it. Subclasses draw on top
 * using the circle's geometry (getDrawableRect / getDrawableRadius, getBorderRect /
 * getBorderRadius).
 */
public class CircleImageView extends ImageView {
    /**
     * The getters below return these same objects, not copies; they hold what setup last computed.
     */
    private final RectF drawableRect = new RectF();
    private final RectF borderRect = new RectF();
    private final Path clipPath = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float drawableRadius;
    private float borderRadius;
    private int borderWidth;
    private int borderColor = Color.BLACK;

    public CircleImageView(Context context) {
        super(context);
        setup();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Border width and color come from XML attributes, defaulting to 0 (no border) and black.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
        borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_civ_border_width, 0);
        borderColor = a.getColor(R.styleable.CircleImageView_civ_border_color, Color.BLACK);
        a.recycle();
        setup();
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public RectF getBorderRect() {
        return borderRect;
    }

    public float getBorderRadius() {
        return borderRadius;
    }

    public RectF getDrawableRect() {
        return drawableRect;
    }

    public float getDrawableRadius() {
        return drawableRadius;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // save and restore limit the clip to the image, so the border drawn afterwards is not
        // clipped.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
        // A width of 0 draws no ring.
        if (borderWidth > 0) {
            canvas.drawCircle(borderRect.centerX(), borderRect.centerY(), borderRadius, borderPaint);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputed here because the constructors ran at width and height 0, which made every
        // size 0.
        setup();
    }

    /** The largest centred square inside the padding holds the border; the image fills it inside the border. */
    private void setup() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Padding larger than the view would give a negative size, so it is clamped to 0.
        float side = Math.max(0, Math.min(width, height));
        float left = getPaddingLeft() + (width - side) / 2f;
        float top = getPaddingTop() + (height - side) / 2f;
        borderRect.set(left, top, left + side, top + side);
        // The stroke is centred on the circle's line, so the radius is pulled in by half a width.
        // E.g. a 100x80 view with padding 10 and border 4: content 80x60, side 60, border box
        // (20,10)-(80,70), radius 28, ring from 26 to 30.
        borderRadius = Math.max(0, (side - borderWidth) / 2f);
        drawableRect.set(borderRect);
        // Continuing the example: inset 4 gives (24,14)-(76,66) and radius 26, so the image meets
        // the ring's inner edge.
        drawableRect.inset(borderWidth, borderWidth);
        drawableRadius = Math.min(drawableRect.width(), drawableRect.height()) / 2f;
        clipPath.reset();
        clipPath.addCircle(drawableRect.centerX(), drawableRect.centerY(), drawableRadius, Path.Direction.CW);
        // The paint is refreshed on every setup, reading border color and width from the fields
        // each time.
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
    }
}
