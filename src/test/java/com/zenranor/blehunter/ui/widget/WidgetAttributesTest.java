/*
 * Checks that the custom widgets read their styled attributes, fall back to resource defaults when
 * the attribute set is empty, and that RssiIndicator measures and ShadowCircleImageView draws as
 * those values require. Every view is built against one activity that Robolectric creates but
 * never starts.
 */
package com.zenranor.blehunter.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import com.zenranor.blehunter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetAttributesTest {
    /**
     * get() without create() returns the activity with no lifecycle run, so it serves only as a
     * themed Context for the view constructors.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @Test
    public void rssiIndicatorReadsResourceDefaultsThenXmlAndMeasuresItsDots() {
        // With an empty attribute set, each value the assertions check must come from the widget's
        // resource defaults.
        RssiIndicator defaults = new RssiIndicator(activity, Robolectric.buildAttributeSet().build());
        assertEquals(0, defaults.getOrientation());
        assertTrue(defaults.centered);
        assertEquals(3f, defaults.getRadius(), 0);
        assertEquals(Color.parseColor("#E0E0E0"), defaults.getPageColor());

        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.orientation, "vertical")
                .addAttribute(R.attr.rssi_pageCount, "4")
                .addAttribute(R.attr.rssi_radius, "5px")
                .addAttribute(R.attr.rssi_strokeColor, "#FF0000")
                .build();
        RssiIndicator indicator = new RssiIndicator(activity, attrs);
        assertEquals(1, indicator.getOrientation());
        assertEquals(4, indicator.pageCount);
        assertEquals(Color.RED, indicator.getStrokeColor());

        // With UNSPECIFIED the full content width comes back: the expected 240 is 4 pages × 12 × a
        // 5 px radius. Under AT_MOST 100 the same content is capped at the spec's 100.
        assertEquals(4 * 12 * 5, indicator.measureWidth(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)));
        assertEquals(100, indicator.measureWidth(MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST)));
        // Expected height is one dot's diameter plus one pixel: 2 × 5 + 1 = 11.
        assertEquals(2 * 5 + 1, indicator.measureHeight(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)));
    }

    @Test
    public void circleViewsReadTheirStyleables() {
        // The strings "5" and "3.5" must be parsed into an int count and a float factor.
        RadarView radar = new RadarView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.radar_dotCount, "5").addAttribute(R.attr.radar_scaleFactor, "3.5").build());
        assertEquals(5, radar.dotCount);
        assertEquals(3.5f, radar.scaleFactor, 0);

        OverlayCircleImageView overlay = new OverlayCircleImageView(activity, Robolectric.buildAttributeSet().build());
        assertEquals(OverlayCircleImageView.DEFAULT_OVERLAY_COLOR, overlay.getOverlayColor());

        RegisterIndicator register = new RegisterIndicator(activity, Robolectric.buildAttributeSet().build());
        // With no attribute given, the selected colour must equal the app's bluetooth_connected
        // colour resource.
        assertEquals(activity.getColor(R.color.bluetooth_connected), register.selectedColor);
    }

    @Test
    public void shadowCoversTheBottomOfTheCircleByItsHeight() {
        ShadowCircleImageView view = new ShadowCircleImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.shadow_height, "25px").build());
        // Layout gives the view 100 × 100 bounds before drawing, so the 25 px shadow height has
        // rows to fill.
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // With a 25 px shadow the bottom band is rows 75 to 99, so y 90 is painted. Rows 60 and 10
        // lie above it and must stay fully transparent.
        assertTrue(Color.alpha(bitmap.getPixel(50, 90)) > 0);
        assertEquals(0, Color.alpha(bitmap.getPixel(50, 60)));
        assertEquals(0, Color.alpha(bitmap.getPixel(50, 10)));
    }
}
