// Replacement for the Timeline-View library (com.github.vipulasri.timelineview), which is not
// served (1.0.6 and 1.1.5 asked for by name and refused). A row's piece of a vertical timeline:
// the row's marker in the middle, the line going up to the row above unless the row is the
// first, and down to the row below unless it is the last. Only the members the app calls.
package com.github.vipulasri.timelineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class TimelineView extends View {
    /** Line types: a row between others, the first row, the last row, the only row. */
    public static final int NORMAL = 0;
    public static final int BEGIN = 1;
    public static final int END = 2;
    public static final int ONLY_ONE = 3;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private Drawable marker;
    private int lineType = NORMAL;

    public TimelineView(Context context) {
        this(context, null);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.rgb(0xBD, 0xBD, 0xBD));
        linePaint.setStrokeWidth(2 * density);
    }

    /** The line type of the row at this position in a list of this many rows. */
    public static int getTimeLineViewType(int position, int total) {
        if (total <= 1) {
            return ONLY_ONE;
        }
        if (position == 0) {
            return BEGIN;
        }
        return position == total - 1 ? END : NORMAL;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
        invalidate();
    }

    /** Draws the lines for this line type. */
    public void initLine(int lineType) {
        this.lineType = lineType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        int half = Math.round(Math.min(Math.min(getWidth(), getHeight()) / 2f, 10 * density));
        if (lineType == NORMAL || lineType == END) {
            canvas.drawLine(x, 0, x, y - half, linePaint);
        }
        if (lineType == NORMAL || lineType == BEGIN) {
            canvas.drawLine(x, y + half, x, getHeight(), linePaint);
        }
        if (marker != null) {
            marker.setBounds(Math.round(x) - half, Math.round(y) - half, Math.round(x) + half, Math.round(y) + half);
            marker.draw(canvas);
        }
    }
}
