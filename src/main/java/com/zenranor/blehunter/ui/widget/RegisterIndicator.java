/*
 * Draws a registration step indicator as a horizontal rail split into three equal parts, with two
 * circles on it. The current step is held in progress and set through setProgress, which triggers
 * a redraw. onDraw colors each circle, and the line after it, with selectedColor or normalColor
 * depending on that step. initIndicator loads sizes and colors from resources once; every
 * constructor calls it.
 */
package com.zenranor.blehunter.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zenranor.blehunter.R;

import androidx.core.content.ContextCompat;

/**
 * Custom control for show progress of register activities
 */
public class RegisterIndicator extends View {

    public Paint linePaint;
    public Paint circlePaint;
    public int normalColor;
    public int selectedColor;

    public int radius = 0;
    /**
     * Starts at step 1, so before any setProgress call both circles and their lines are drawn in
     * the selected color.
     */
    public int progress = 1;

    public RegisterIndicator(Context context) {
        super(context);
        initIndicator(context);
    }

    public RegisterIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initIndicator(context);
    }

    public RegisterIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initIndicator(context);
    }

    public final void initIndicator(Context context){
        if (context == null) {
            throw new IllegalArgumentException("Context is null.");
        }
        // Circle radius in pixels, from a dimension resource. It also shortens the first line so
        // it stops at the first circle's edge.
        radius = getResources().getDimensionPixelSize(R.dimen.register_indicator_circle_radius);
        selectedColor = ContextCompat.getColor(context, R.color.bluetooth_connected);
        normalColor = ContextCompat.getColor(context,R.color.color_register_progress_normal );

        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(selectedColor);
        circlePaint.setStrokeWidth(2);

        linePaint = new Paint();
        linePaint.setColor(normalColor);
        linePaint.setStrokeWidth(2);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //Real height of the view
        int h = getHeight();
        int w = getWidth();
        // For a 300-pixel-wide view the rail parts are 100 pixels each. The first circle sits at x
        // 100 and the second at 200 minus the radius.
        int railWidth = w / 3;

        //Y coordinate of the horizontal center line
        int hCenterLine = h / 2;

        //First draw is always same, draw an extra line for continuous line
        linePaint.setColor(normalColor);
        canvas.drawLine(0, hCenterLine, railWidth - radius, hCenterLine, linePaint);

        //Draw left circle and then line
        if ( progress <= 1) {
            circlePaint.setColor(selectedColor);
            linePaint.setColor(selectedColor);
        }
        else {
            circlePaint.setColor(normalColor);
            linePaint.setColor(normalColor);
        }
        canvas.drawCircle(railWidth, hCenterLine, radius, circlePaint);

        canvas.drawLine(railWidth, hCenterLine, railWidth * 2, hCenterLine, linePaint);
        //Draw line and  circle
        if ( progress <= 2 ) {
            circlePaint.setColor(selectedColor);
            linePaint.setColor(selectedColor);
        }
        else {
            circlePaint.setColor(normalColor);
            linePaint.setColor(normalColor);
        }
        canvas.drawCircle(railWidth * 2 - radius, hCenterLine, radius, circlePaint);
        //Draw line and  circle
        canvas.drawLine(railWidth * 2, hCenterLine, railWidth  * 3, hCenterLine, linePaint);
    }

    /**
     * Control progress to show.
     * @param newProgress the progress step to highlight
     */
    public void setProgress(int newProgress){
        // No range check is made; any value is accepted and onDraw only compares it against 1 and
        // 2.
        progress = newProgress;
        invalidate();
    }
}
