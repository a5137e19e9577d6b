/*
 * Draws a row or column of six circles used as a signal-strength indicator. It either fills the
 * first fillCount circles or, in animation mode, only the circle at animIndex. The two-argument
 * constructor loads defaults from resources, overrides them from styled attributes and configures
 * the three paints; the other constructors leave the paints and sizes at their field defaults.
 * onMeasure asks measureWidth and measureHeight for the long and short sides, swapping the specs
 * when vertical, and onDraw lays the circles out along the same axis. Each setter changes one
 * property and redraws.
 */
package com.zenranor.blehunter.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.zenranor.blehunter.R;

import androidx.core.content.ContextCompat;

public class RssiIndicator extends View
{
    /**
     * The horizontal orientation.
     */
    private static final int HORIZONTAL = 0;

    /**
     * The vertical orientation.
     */
    private static final int VERTICAL = 1;

    /**
     * Paint for the inside of each circle; setPageColor changes it.
     */
    public final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Paint for the ring around each circle; a stroke width of 0 turns the ring off in onDraw.
     */
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Paint for filled circles: those below fillCount, or the one at animIndex.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public boolean centered;
    /**
     * Number of circles filled from the start while anim is false. Values above six fill all
     * circles; zero or less fill none.
     */
    public int fillCount = 0;
    public int orientation;
    /**
     * Sets the circle spacing and the measured length, not how many circles are drawn; onDraw
     * fixes that at six.
     */
    public int pageCount = 3;
    public float radius;

    /**
     * When true, onDraw ignores fillCount and fills just the circle at animIndex.
     */
    public boolean anim = false;
    public int animIndex = 0;

    public RssiIndicator(Context context)
    {
        super(context);
    }

    public RssiIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        Resources res = getResources();
        // Resource defaults are resolved first so that each styled attribute below can fall back
        // to them.
        int pageColor = resolveColor(context, R.color.rssi_default_page_color);
        int fillColor = resolveColor(context, R.color.rssi_default_fill_color);
        int orientation = res.getInteger(R.integer.rssi_default_orientation);
        int strokeColor = resolveColor(context, R.color.rssi_default_stroke_color);
        float strokeWidth = res.getDimension(R.dimen.rssi_default_stroke_width);
        float radius = res.getDimension(R.dimen.rssi_default_radius);
        boolean centered = res.getBoolean(R.bool.rssi_default_centered);

        // Attributes are read by position in the styleable array, so these indices must match the
        // order declared for RssiIndicator.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RssiIndicator);
        this.centered = a.getBoolean(2, centered);
        this.orientation = a.getInt(0, orientation);

        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(a.getColor(5, pageColor));

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(a.getColor(7, strokeColor));
        strokePaint.setStrokeWidth(a.getDimension(8, strokeWidth));

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(a.getColor(4, fillColor));
        this.radius = a.getDimension(6, radius);

        Drawable background = a.getDrawable(1);
        if (background != null) {
            setBackground(background);
        }
        // The circle count defaults to 3 here rather than to a resource value.
        pageCount = a.getInteger(3, 3);

        // Returns the TypedArray to its pool once all attributes are read; it must not be used
        // after this.
        a.recycle();
    }

    public RssiIndicator(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public final int resolveColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    public final int measureWidth(int measureSpec)
    {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // In EXACTLY mode the given size is used as is. Otherwise the length is computed and, in
        // AT_MOST mode, capped to the given size.
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be.
            result = specSize;
        } else {
            // Calculate the width according the views count.
            int count = pageCount;
            // With 3 pages, radius 4 and no padding this gives 3 * 6 * 2 * 4 = 144 pixels.
            result = (int)(getPaddingLeft() + getPaddingRight() + (count * 6 * 2 * radius));

            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec.
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    public final int measureHeight(int measureSpec)
    {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the height
            result = (int)(2 * radius + getPaddingTop() + getPaddingBottom() + 1);

            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    public int getFillColor()
    {
        return fillPaint.getColor();
    }

    public int getFillCount()
    {
        return fillCount;
    }

    public int getOrientation()
    {
        return orientation;
    }

    public int getPageColor()
    {
        return pagePaint.getColor();
    }

    public float getRadius()
    {
        return radius;
    }

    public int getStrokeColor()
    {
        return strokePaint.getColor();
    }


    public float getStrokeWidth()
    {
        return strokePaint.getStrokeWidth();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Determine relative attributes depending on orientation.
        int width, paddingProximal, paddingDistal, paddingEnd;
        // Here "width" means the length along the row, which is the view height when vertical.
        // paddingEnd is the padding on the short axis and positions the circle centers.
        if (orientation == HORIZONTAL) {
            width = getWidth();
            paddingProximal = getPaddingLeft();
            paddingDistal = getPaddingRight();
            paddingEnd = getPaddingTop();
        } else {
            width = getHeight();
            paddingProximal = getPaddingTop();
            paddingDistal = getPaddingBottom();
            paddingEnd = getPaddingLeft();
        }

        // Width of indicator as it should be drawn.
        float indicatorWidth = pageCount * radius;

        // Offset of the first page from the relevant edge of the view.
        float offset = paddingProximal + radius;
        // Centers sit one radius in from the start padding on the short axis.
        float center = paddingEnd + radius;

        // If the indicator is centered, move the offset to place it in the middle.
        if (centered) {
            float trailing = width - paddingProximal - paddingDistal;
            // With pageCount 3 and radius 4, indicatorWidth is 12, so the offset moves by half the
            // free length minus 6 * 12 / 2.225, about 32.4 pixels.
            offset += (trailing / 2.0f) - (6 * indicatorWidth / 2.225f );
        }

        float unselectedRadius = radius;

        if (strokePaint.getStrokeWidth() > 0) {
            // Shrinking the inner radius by half the stroke keeps the inner fill inside the ring.
            // With stroke width 2 and radius 4, the fill radius is 3.
            unselectedRadius -= strokePaint.getStrokeWidth() / 2.0f;
        }

        // Always six circles are drawn.
        int pageCount = 6;

        // Draw the circles.
        for (int i = 0; i < pageCount ; i++) {

            // Consecutive centers are indicatorWidth apart. With radius 4, pageCount 3 and offset
            // 4, the centers fall at 4, 16, 28 and so on.
            float dOffset = offset + (i * indicatorWidth);

            // Calcuate the horizontal position based on the orientation.
            float cx, cy;
            if (orientation == HORIZONTAL) {
                cx = dOffset;
                cy = center;
            } else {
                cx = center;
                cy = dOffset;
            }

            // Only paint fill if not completely transparent.
            if (pagePaint.getAlpha() > 0) {
                canvas.drawCircle(cx, cy, unselectedRadius, pagePaint);
            }

            // Only paint stroke if a stroke width was non-zero.
            if (unselectedRadius != radius) {
                // The ring is drawn only when a positive stroke width has made unselectedRadius
                // smaller than radius.
                canvas.drawCircle(cx, cy, radius, strokePaint);
            }
            if ( anim ) {
                // In animation mode exactly one circle is filled; for example, animIndex 2 fills
                // only the third circle.
                if (animIndex == i) {
                    canvas.drawCircle(cx, cy, radius, fillPaint);
                }
            }
            else if ( fillCount > i) {
                // Otherwise the first fillCount circles are filled, so fillCount 2 fills circles 0
                // and 1.
                canvas.drawCircle(cx, cy, radius, fillPaint);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // A vertical indicator measures its length against the height spec and its thickness
        // against the width spec.
        if (orientation == HORIZONTAL) {
            setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        } else {
            setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
        }
    }

    public void setAnim(boolean anim) {
        this.anim = anim;
        invalidate();
    }

    public void setAnimIndex(int index) {
        this.animIndex = index;
        invalidate();
    }

    public void setCentered(boolean centered)
    {
        this.centered = centered;
        invalidate();
    }

    public void setFillColor(int fillColor)
    {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    public void setFillCount(int fillCount)
    {
        this.fillCount = fillCount;
        invalidate();
    }

    public void setOrientation(int orientation)
    {
        switch (orientation) {
            case HORIZONTAL:
            case VERTICAL:
                this.orientation = orientation;
                // Orientation decides which side is the long one, so a new layout pass is needed,
                // not just a redraw.
                requestLayout();
                return;
            default:
                // Only the values 0 and 1 are accepted.
                throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
        }
    }

    public void setPageColor(int pageColor)
    {
        pagePaint.setColor(pageColor);
        invalidate();
    }

    public void setRadius(float radius)
    {
        this.radius = radius;
        invalidate();
    }

    public void setStrokeColor(int strokeColor)
    {
        strokePaint.setColor(strokeColor);
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth)
    {
        strokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }
}
