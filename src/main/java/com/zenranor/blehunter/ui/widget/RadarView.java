/*
 * Shows a stack of concentric dots centred in the layout that grow or shrink toward target scales
 * whenever a scale value is applied. The constructor reads the styled attributes, then initialize
 * builds one shared Paint and adds dotCount invisible RadarDot children that all use one centred
 * LayoutParams. applyScale stops any run, rebuilds the AnimatorSet with ScaleX and ScaleY
 * animators toward the new targets, and starts it. Each RadarDot draws its circle with the
 * parent's paint and ring width, read through the static accessors.
 */
package com.zenranor.blehunter.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.zenranor.blehunter.R;

import java.util.ArrayList;
import java.util.List;

public class RadarView extends RelativeLayout {
    public static final float DEFAULT_RADIUS = dipToPx(64);
    public static final float DEFAULT_RING_WIDTH = dipToPx(2);
    /**
     * Any value other than 0 or 1 leaves the paint at its default style and keeps the ring width.
     */
    public int paintStyle; // 0 - fill; 1 - stroke
    public float radius;
    public float ringWidth;
    public int duration;
    /**
     * Set by startAnimation and cleared only by stopAnimation; it stays true after the one-shot
     * animators finish, so a second startAnimation with no stop in between does nothing.
     */
    public boolean running = false;
    public int color;
    public int dotCount;
    public float scaleFactor;
    public Paint paint;
    public LayoutParams layoutParams;
    public AnimatorSet animatorSet;
    public List<Animator> animators;
    public List<RadarDot> dots = new ArrayList<RadarDot>();

    public RadarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (attrs == null) {
            throw new IllegalArgumentException("Attributes should be provided to this view,");
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RadarView, defStyleAttr, 0);
        // Attributes are read by position in the RadarView styleable, and the second argument of
        // each call is the default used when the attribute is absent.
        paintStyle = typedArray.getInt(6, 0);
        color = typedArray.getColor(1, 0x99CC);
        radius = typedArray.getDimension(3, DEFAULT_RADIUS);
        ringWidth = typedArray.getDimension(5, DEFAULT_RING_WIDTH);
        duration = typedArray.getInt(2, 1000);
        dotCount = typedArray.getInt(0, 3);
        scaleFactor = typedArray.getFloat(4, 2.5f);
        typedArray.recycle();

        initialize();
    }

    public void applyScale(float f) {
        if (isRunning()) {
            stopAnimation();
        }

        // Maps f linearly onto 1..scaleFactor: with scaleFactor 2.5, f 0 gives 1, f 0.5 gives 1.75
        // and f 1 gives 2.5.
        setRadarScaleAnimation(1f + (scaleFactor - 1f) * f);
        startAnimation();
    }

    /**
     * Replaces the AnimatorSet but does not start it. Dot i aims at f × (2/3)^i, so with f 1.75
     * three dots target about 1.75, 1.17 and 0.78. Each animator starts from the dot's current
     * scale, so the next call continues from wherever the last run left the dots. With no dots it
     * returns and the previous set stays in place.
     */
    private void setRadarScaleAnimation(float f) {
        if (dots == null || dots.isEmpty()) {
            return;
        }

        if (animatorSet == null) {
            animatorSet = new AnimatorSet();
        }

        if (animators == null) {
            animators = new ArrayList<>();
        }

        animators.clear();
        // The old set is cancelled before it is replaced, so its animators stop writing scale
        // values to the same dots.
        animatorSet.cancel();
        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

        for (int i = 0; i < dots.size(); i++) {
            RadarDot radarDot = dots.get(i);
            ObjectAnimator oa = createAnimator(radarDot, "ScaleX", radarDot.getScaleX(),
                    (float) (f * Math.pow(0.6666667f, (double) i)));
            animators.add(oa);
            oa = createAnimator(radarDot, "ScaleY", radarDot.getScaleY(),
                    (float) (f * Math.pow(0.6666667f, (double) i)));
            animators.add(oa);
        }

        if (animators != null && !animators.isEmpty()) {
            animatorSet.playTogether(animators);
        }
    }

    public static float getRingWidth(RadarView radarView) {
        return radarView.ringWidth;
    }

    public static Paint getPaint(RadarView radarView) {
        return radarView.paint;
    }

    public static float dipToPx(float dips) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, Resources.getSystem()
                .getDisplayMetrics());
    }

    /**
     * In the layout editor it returns at once, so the paint, the animators and the dots are never
     * created there.
     */
    public final void initialize() {
        if (isInEditMode()) return;
        paint = new Paint();
        animatorSet = new AnimatorSet();
        animators = new ArrayList<Animator>();

        createDots();
    }

    public final ObjectAnimator createAnimatorWithDuration(Object object, long durationTime, String propertyName, float... values) {
        ObjectAnimator oa = ObjectAnimator.ofFloat(object, propertyName, values);
        oa.setRepeatCount(0);
        oa.setStartDelay(0);
        oa.setDuration(durationTime);
        return oa;
    }

    public final ObjectAnimator createAnimator(Object object, String propertyName, float... values) {
        return createAnimatorWithDuration(object, duration, propertyName, values);
    }

    public final boolean isRunning() {
        return running;
    }

    /**
     * Needs paint and animatorSet to exist, which initialize ensures. The animators list is still
     * empty here, so the set has nothing to play until applyScale fills it.
     */
    public final void createDots() {
        paint.setAntiAlias(true);

        if (paintStyle == 0) {
            // A filled dot has no ring, so the width is set to zero before it goes into the child
            // size and the drawn radius.
            ringWidth = 0;
            paint.setStyle(Paint.Style.FILL);
        } else if (paintStyle == 1) {
            paint.setStyle(Paint.Style.STROKE);
        }

        paint.setColor(color);

        // Each dot is a square with side 2 × (radius + ringWidth): radius 64 px with a 2 px ring
        // gives 132 px.
        layoutParams = new LayoutParams((int) (2 * (radius + ringWidth)), (int) (2 * (radius + ringWidth)));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

        for (int i = 0; i < dotCount; i++) {
            RadarDot dot = new RadarDot(getContext());
            this.addView(dot, layoutParams);
            dots.add(dot);
        }

        animatorSet.playTogether(animators);
    }

    public final void startAnimation() {
        if (!isRunning()) {
            for (RadarDot dot : dots) {
                dot.setVisibility(View.VISIBLE);
            }

            if (animatorSet != null) {
                animatorSet.start();
            }

            running = true;
        }
    }

    public final void stopAnimation() {
        if (isRunning()) {
            if (animatorSet != null) {
                // end jumps every animator to its final value, so the dots don't stop part-way.
                animatorSet.end();
            }
            running = false;
        }
    }

    public class RadarDot extends View {
        public RadarDot(Context context) {
            super(context);
            this.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // The smaller side is halved in integer arithmetic: a 132 px dot gives 66, and
            // subtracting the 2 px ring width draws radius 64, which is the configured radius.
            float radius = Math.min(getWidth(), getHeight()) / 2;
            canvas.drawCircle(radius, radius, radius - getRingWidth(RadarView.this), getPaint(RadarView.this));
        }

    }
}
