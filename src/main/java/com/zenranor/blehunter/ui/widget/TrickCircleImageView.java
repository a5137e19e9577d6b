/*
 * Adds a static or animated border effect on top of a circle image. The effect is chosen by the
 * integer trickType; 0 and values outside 1–7 add nothing. setTrickType ends any running
 * animators, picks a gradient shader for the border paint and, for types 2, 3 and 7, builds and
 * starts a repeating ValueAnimator. Each animator's update listener writes rotationAngle or
 * alphaValue and invalidates, and onDraw reads these fields to rotate the canvas or fade the ring.
 * Attaching to a window restarts a stopped rotation or fade animator, and detaching cancels them.
 */
package com.zenranor.blehunter.ui.widget;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

/**
 * 带有动画的圆角图片
 */
public class TrickCircleImageView extends CircleImageView {
    /**
     * Two-stop colour pairs for the border gradients; setTrickType picks one for each type.
     */
    public static final int[] BLUE_GRADIENT = new int[]{Color.parseColor("#77E9F3"), Color.parseColor("#80B4FE")};
    public static final int[] WHITE_GRADIENT = new int[]{Color.parseColor("#B3FFFFFF"), Color.parseColor("#00FFFFFF")};
    public static final int[] SHADOW_GRADIENT = new int[]{Color.parseColor("#0F000000"), Color.parseColor("#0F000000")};
    public static final int[] ORANGE_GRADIENT = new int[]{Color.parseColor("#FFFAA50A"), Color.parseColor("#FFFAA50A")};

    public final RectF borderRect = new RectF();
    public final Paint borderPaint = new Paint();
    /**
     * The border rectangle inset by half the stroke width, so a stroke drawn along it stays inside
     * the border band.
     */
    public final RectF arcRect = new RectF();

    // 默认-0
    public int trickType = 0;
    // arc的起始角度
    public float startAngle = 270;
    // arc的扫描角度
    public float sweepAngle;
    public float progress = 0.0f;
    // 圆圈半径
    public float borderRadius;
    // rotationAnimator的属性
    public float rotationAngle = 0.0f;
    public ValueAnimator rotationAnimator;
    public ValueAnimator.AnimatorUpdateListener rotationListener;
    // alphaAnimator的属性
    public float alphaValue = 0.0f;
    public ValueAnimator alphaAnimator;
    public ValueAnimator.AnimatorUpdateListener alphaListener;
    public ValueAnimator primaryAnimator;
    public ValueAnimator.AnimatorUpdateListener progressListener;

    public TrickCircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrickCircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBorder();
        createListeners();
    }

    /**
     * Copies the border geometry, colour and width from CircleImageView. It runs from the
     * constructor and on every size change; the shader built in setTrickType is not rebuilt here
     * and keeps the height it was created with.
     */
    private void initBorder() {
        // 动画默认绘制在circleimageview的边框
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(getBorderColor());
        borderPaint.setStrokeWidth(getBorderWidth());
        borderRect.set(getBorderRect());
        borderRadius = getBorderRadius();
        arcRect.set(borderRect);
        // With a border rectangle from 0 to 100 and width 10, arcRect spans 5 to 95, and the 10 px
        // stroke centred on it covers 0 to 10 and 90 to 100.
        arcRect.inset(getBorderWidth() / 2.0f, getBorderWidth() / 2.0f);
    }

    /**
     * Static setters used by the update listeners; each returns the value it stores.
     */
    public static float setProgress(TrickCircleImageView trickCircleImageView, float value) {
        trickCircleImageView.progress = value;
        return value;
    }

    public static float setRotationAngle(TrickCircleImageView trickCircleImageView, float value) {
        trickCircleImageView.rotationAngle = value;
        return value;
    }

    public static float setAlphaValue(TrickCircleImageView trickCircleImageView, float value) {
        trickCircleImageView.alphaValue = value;
        return value;
    }

    public int getTrickType() {
        return trickType;
    }

    /**
     * Each listener stores the animated Float in its field and then invalidates, so the next
     * onDraw uses the new value. The listeners are created once and added to every new animator.
     */
    public final void createListeners() {
        progressListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                TrickCircleImageView.setProgress(TrickCircleImageView.this, (Float) animation.getAnimatedValue());
                invalidate();
            }
        };
        rotationListener =  new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                TrickCircleImageView.setRotationAngle(TrickCircleImageView.this, (Float) animation.getAnimatedValue());
                invalidate();
            }
        };
        alphaListener =  new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                TrickCircleImageView.setAlphaValue(TrickCircleImageView.this, (Float) animation.getAnimatedValue());
                invalidate();
            }
        };
    }

    /**
     * Builds a fade that restarts from `from` to `to` without end, but does not start it.
     * setTrickType starts it, and onAttachedToWindow starts it again after a detach cancelled it.
     */
    public final void startAlphaAnimation(float from, float to, int duration, TimeInterpolator timeInterpolator) {
        alphaAnimator = ValueAnimator.ofFloat(from, to).setDuration(duration);
        alphaAnimator.setStartDelay(500);
        alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        alphaAnimator.setRepeatMode(ValueAnimator.RESTART);
        alphaAnimator.setInterpolator(timeInterpolator);
        alphaAnimator.addUpdateListener(alphaListener);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawn after the image with borderPaint, whose shader supplies the colours, so only the
        // paint's alpha still takes effect.
        switch (trickType) {
            case 1:
                // A static arc starting at 270°, the top, and running clockwise by sweepAngle;
                // setArcAngle changes the sweep.
                canvas.drawArc(arcRect, startAngle, sweepAngle, false, borderPaint);
                break;
            case 2:
                // Rotating the canvas about the ring centre turns the sweep gradient, so the full
                // circle appears to spin.
                canvas.rotate(rotationAngle, borderRect.centerX(), borderRect.centerY());
                canvas.drawCircle(borderRect.centerX(), borderRect.centerY(), borderRadius, borderPaint);
                break;
            case 3:
                // An alphaValue of 1 gives 255 and 0.5 gives 127; the fade animator rewrites it on
                // every frame.
                borderPaint.setAlpha((int) (alphaValue * 255));
                canvas.drawCircle(borderRect.centerX(), borderRect.centerY(), borderRadius, borderPaint);
                break;
            case 4:
            case 5:
            case 6:
                canvas.drawCircle(borderRect.centerX(), borderRect.centerY(), borderRadius, borderPaint);
                break;
            case 7:
                // Rotates a 90° arc about its centre, one turn per animator cycle.
                canvas.rotate(rotationAngle, arcRect.centerX(), arcRect.centerY());
                canvas.drawArc(arcRect, startAngle, sweepAngle, false, borderPaint);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts only the animator that matches the current type, and only when it exists and
        // isn't already started, for example after a detach cancelled it.
        if ((trickType == 2 || trickType == 7) && rotationAnimator != null && !rotationAnimator.isStarted()) {
            rotationAnimator.start();
        }
        if (trickType == 3 && alphaAnimator != null && !alphaAnimator.isStarted()) {
            alphaAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled before super, so the repeating animators stop writing to a view that is no
        // longer shown.
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
        }
        if (alphaAnimator != null) {
            alphaAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initBorder();
    }

    /**
     * Ends any previous rotation animator, then builds a new repeating one without starting it; 0
     * to 360 over 1000 ms is one turn per second.
     */
    public final void startRotationAnimation(float from, float to, int duration, TimeInterpolator timeInterpolator) {
        if (rotationAnimator != null) {
            rotationAnimator.end();
        }
        rotationAnimator = ValueAnimator.ofFloat(from, to).setDuration(duration);
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotationAnimator.setInterpolator(timeInterpolator);
        rotationAnimator.addUpdateListener(rotationListener);
    }

    // arc的角度
    public void setArcAngle(float angle) {
        // Ignored for every type except 1, so type 7 keeps its 90° sweep.
        if (trickType == 1) {
            this.sweepAngle = angle;
            invalidate();
        }
    }

    public void setTrickType(int trickType) {
        // Every animator is ended first, so no listener from the previous type keeps changing
        // fields after the switch.
        if (primaryAnimator != null) {
            primaryAnimator.end();
        }
        if (rotationAnimator != null) {
            rotationAnimator.end();
        }
        if (alphaAnimator != null) {
            alphaAnimator.end();
        }
        this.trickType = trickType;
        switch (trickType) {
            case 1:
                borderPaint.setAlpha(255);
                sweepAngle = 270;
                // A vertical gradient from y 0 to the border height; CLAMP repeats the end colours
                // beyond that range.
                LinearGradient linearGradient = new LinearGradient(0, 0, 0, borderRect.height(), BLUE_GRADIENT, null, Shader.TileMode.CLAMP);
                borderPaint.setShader(linearGradient);
                break;
            case 3:
                // Alpha isn't reset here because onDraw overwrites it from alphaValue on every
                // frame.
                LinearGradient linearGradient1 = new LinearGradient(0, 0, 0, borderRect.height(), BLUE_GRADIENT, null, Shader.TileMode.CLAMP);
                borderPaint.setShader(linearGradient1);
                // PathInterpolator needs API 21, so older devices fade linearly.
                if (Build.VERSION.SDK_INT >= 21) {
                    startAlphaAnimation(1.0f, 0.0f, 1000, new PathInterpolator(0.65f, 0.03f, 0.43f, 0.32f));
                } else {
                    startAlphaAnimation(1.0f, 0.0f, 1000, new LinearInterpolator());
                }
                alphaAnimator.start();
                break;
            case 2:
                borderPaint.setAlpha(255);
                SweepGradient sweepGradient = new SweepGradient(borderRect.centerX(), borderRect.centerY(), WHITE_GRADIENT, null);
                borderPaint.setShader(sweepGradient);
                startRotationAnimation(0, 360, 1000, new LinearInterpolator());
                rotationAnimator.start();
                break;
            case 7:
                borderPaint.setAlpha(255);
                sweepAngle = 90;
                LinearGradient linearGradientBlue = new LinearGradient(0, 0, 0, borderRect.height(), BLUE_GRADIENT, null, Shader.TileMode.CLAMP);
                borderPaint.setShader(linearGradientBlue);
                // Accelerate-decelerate eases each turn, so the arc is slowest near 0° and 360°.
                startRotationAnimation(0, 360, 1000, new AccelerateDecelerateInterpolator());
                rotationAnimator.start();
                break;
            // Types 4 to 6 only set a shader for a static full ring and start no animator.
            case 4:
                borderPaint.setAlpha(255);
                LinearGradient linearGradientWhite = new LinearGradient(0, 0, 0, borderRect.height(), SHADOW_GRADIENT, null, Shader.TileMode.CLAMP);
                borderPaint.setShader(linearGradientWhite);
                break;
            case 5:
                borderPaint.setAlpha(255);
                LinearGradient linearGradientOrange = new LinearGradient(0, 0, 0, borderRect.height(), ORANGE_GRADIENT, null, Shader.TileMode.CLAMP);
                borderPaint.setShader(linearGradientOrange);
                break;
            case 6:
                borderPaint.setAlpha(255);
                LinearGradient linearGradientGrey = new LinearGradient(0, 0, 0, borderRect.height(), BLUE_GRADIENT, null, Shader.TileMode.CLAMP);
                borderPaint.setShader(linearGradientGrey);
                break;
            // Other values keep the previous shader, but onDraw draws nothing extra for them.
            default:
                break;
        }
        invalidate();
    }
}
