// Stand-in for the map SDK, a renderer that can't be had here. A plain view that draws what the
// app's map layer (ui.fragment.MapFragment) gives it, on a Web Mercator projection of a blank
// ground: markers (icon and title), circles (a radius in metres; radius 0 is a dot), one route,
// and the phone's place. It has no tiles. It reports taps and the new centre the camera comes to
// rest on, and pans under a drag while gestures are on.
package com.zenranor.blehunter.stub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInMapView extends View {
    /** Hears a point of the map: where it was tapped, or the centre the camera came to rest on. */
    public interface OnPointListener {
        void onPoint(double latitude, double longitude);
    }

    private static final double EARTH_CIRCUMFERENCE = 40075016.686;
    private static final double MAX_LATITUDE = 85.05112878;

    private static class Marker {
        double latitude;
        double longitude;
        String title;
        Drawable icon;
    }

    private static class Circle {
        double latitude;
        double longitude;
        double radius;
    }

    private final Map<String, Marker> markers = new LinkedHashMap<>();
    private final Map<String, Circle> circles = new LinkedHashMap<>();
    private final List<double[]> route = new ArrayList<>();
    private double[] myLocation;
    private double latitude;
    private double longitude;
    private float zoom = 16f;
    private boolean gesturesEnabled = true;
    private OnPointListener clickListener;
    private OnPointListener cameraIdleListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public StandInMapView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setTextSize(12 * density);
    }

    public void setOnMapClickListener(OnPointListener listener) {
        clickListener = listener;
    }

    public void setOnCameraIdleListener(OnPointListener listener) {
        cameraIdleListener = listener;
    }

    public void setGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    public double getCameraLatitude() {
        return latitude;
    }

    public double getCameraLongitude() {
        return longitude;
    }

    public float getZoom() {
        return zoom;
    }

    /** Moves the camera; when the centre moved, the idle listener hears it once it has. */
    public void moveCamera(double latitude, double longitude, float zoom) {
        boolean moved = latitude != this.latitude || longitude != this.longitude;
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = Math.max(1f, Math.min(21f, zoom));
        invalidate();
        // Only a change of centre is reported here, so a zoom-only move brings no idle call,
        // whereas map SDK views report the camera coming to rest after any camera move, zoom
        // included.
        if (moved) {
            main.post(this::cameraIdle);
        }
    }

    /** The zoom at which a span of this many metres at this latitude fills 3/4 of the view. */
    public float getZoomForSpan(double metres, double latitude) {
        int side = Math.min(getWidth(), getHeight());
        double pixels = 0.75 * (side > 0 ? side : 300 * density);
        double metresPerPixelAtZero = EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(latitude)) / (256 * density);
        return (float) (Math.log(metresPerPixelAtZero * pixels / Math.max(metres, 1)) / Math.log(2));
    }

    /** Centres the camera on the points, zoomed so that all of them show. */
    public void fit(List<double[]> points, float maxZoom) {
        if (points.isEmpty()) {
            return;
        }
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (double[] p : points) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLng = Math.min(minLng, p[1]);
            maxLng = Math.max(maxLng, p[1]);
        }
        double centreLat = (minLat + maxLat) / 2;
        double span = Math.max((maxLat - minLat) * EARTH_CIRCUMFERENCE / 360,
                (maxLng - minLng) * EARTH_CIRCUMFERENCE / 360 * Math.cos(Math.toRadians(centreLat)));
        float z = points.size() == 1 ? maxZoom : Math.min(maxZoom, getZoomForSpan(span, centreLat));
        moveCamera(centreLat, (minLng + maxLng) / 2, z);
    }

    public void addMarker(String id, double latitude, double longitude, String title, Drawable icon) {
        Marker marker = new Marker();
        marker.latitude = latitude;
        marker.longitude = longitude;
        marker.title = title;
        marker.icon = icon;
        markers.put(id, marker);
        invalidate();
    }

    public void clearMarkers() {
        markers.clear();
        invalidate();
    }

    public void addCircle(String id, double latitude, double longitude, double radius) {
        Circle circle = new Circle();
        circle.latitude = latitude;
        circle.longitude = longitude;
        circle.radius = radius;
        circles.put(id, circle);
        invalidate();
    }

    public void setCircleRadius(String id, double radius) {
        Circle circle = circles.get(id);
        if (circle != null) {
            circle.radius = radius;
            invalidate();
        }
    }

    public void removeCircle(String id) {
        circles.remove(id);
        invalidate();
    }

    public void clearCircles() {
        circles.clear();
        invalidate();
    }

    /** The route through these points ({latitude, longitude} each), replacing the last one. */
    public void setRoute(List<double[]> points) {
        route.clear();
        route.addAll(points);
        invalidate();
    }

    public void setMyLocation(double latitude, double longitude) {
        myLocation = new double[]{latitude, longitude};
        invalidate();
    }

    private void cameraIdle() {
        if (cameraIdleListener != null) {
            cameraIdleListener.onPoint(latitude, longitude);
        }
    }

    // Web Mercator: world pixels at the current zoom, 256 dp a tile.
    private double worldSize() {
        return 256 * density * Math.pow(2, zoom);
    }

    private double worldX(double lng) {
        return (lng + 180) / 360 * worldSize();
    }

    private double worldY(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    private float screenX(double lng) {
        return (float) (worldX(lng) - worldX(longitude) + getWidth() / 2.0);
    }

    private float screenY(double lat) {
        return (float) (worldY(lat) - worldY(latitude) + getHeight() / 2.0);
    }

    private double latitudeAt(float y) {
        double n = Math.PI - 2 * Math.PI * (worldY(latitude) + y - getHeight() / 2.0) / worldSize();
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    private double longitudeAt(float x) {
        return (worldX(longitude) + x - getWidth() / 2.0) / worldSize() * 360 - 180;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only a one-finger drag is handled, and only to pan. There is no pinch or
                // double-tap zoom, rotation, tilt or fling, all of which map SDK views give while
                // gestures are on.
                if (gesturesEnabled && (dragging || Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop)) {
                    dragging = true;
                    latitude = latitudeAt(getHeight() / 2f - (event.getY() - lastY));
                    longitude = longitudeAt(getWidth() / 2f - (event.getX() - lastX));
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // The idle call comes straight away when the finger lifts after a drag, since
                    // nothing carries the map on as a fling would.
                    cameraIdle();
                } else if (clickListener != null) {
                    performClick();
                    clickListener.onPoint(latitudeAt(event.getY()), longitudeAt(event.getX()));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xEE, 0xEB, 0xE3));
        paint.setStyle(Paint.Style.FILL);
        for (Circle circle : circles.values()) {
            float x = screenX(circle.longitude);
            float y = screenY(circle.latitude);
            if (circle.radius <= 0) {
                paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
                canvas.drawCircle(x, y, 4 * density, paint);
                continue;
            }
            double metresPerPixel = EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(circle.latitude)) / worldSize();
            float r = (float) (circle.radius / metresPerPixel);
            paint.setColor(Color.argb(0x40, 0x1E, 0x88, 0xE5));
            canvas.drawCircle(x, y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
            canvas.drawCircle(x, y, r, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        if (route.size() > 1) {
            Path path = new Path();
            for (int i = 0; i < route.size(); i++) {
                float x = screenX(route.get(i)[1]);
                float y = screenY(route.get(i)[0]);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4 * density);
            paint.setColor(Color.rgb(0x43, 0xA0, 0x47));
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        if (myLocation != null) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(screenX(myLocation[1]), screenY(myLocation[0]), 8 * density, paint);
            paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
            canvas.drawCircle(screenX(myLocation[1]), screenY(myLocation[0]), 6 * density, paint);
        }
        for (Marker marker : markers.values()) {
            int x = Math.round(screenX(marker.longitude));
            int y = Math.round(screenY(marker.latitude));
            int size = Math.round(32 * density);
            if (marker.icon != null) {
                marker.icon.setBounds(x - size / 2, y - size, x + size / 2, y);
                marker.icon.draw(canvas);
            }
            if (marker.title != null) {
                paint.setColor(Color.BLACK);
                canvas.drawText(marker.title, x - paint.measureText(marker.title) / 2, y - size - 4 * density, paint);
            }
        }
    }
}
