/*
 * Stand-in for Google Maps' MapView (play-services-maps is not served): a plain map view. It draws
 * a flat (Mercator) world grid around the camera, a pin and a label (title, and snippet below it)
 * for each marker of its GoogleMap, and zoom buttons. getMapAsync answers on the main thread, later,
 * as the real one does. It has no tiles and does not pan or zoom by touch.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GoogleMap map;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * Does nothing in this stub; the real MapView must have onCreate and the other lifecycle calls
     * forwarded to it for the map to load.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(getMap());
            }
        });
    }

    GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap(this);
        }
        return map;
    }

    /**
     * Shows each marker's label at once and for good in this stub; the real map opens a marker's
     * info window only when it is tapped or showInfoWindow is called.
     */
    void showMarker(Marker marker) {
        TextView label = new TextView(getContext());
        label.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
        label.setTextColor(Color.BLACK);
        label.setBackgroundColor(Color.WHITE);
        label.setPadding(6, 2, 6, 2);
        label.setTag(marker);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Screen point of a position, with the camera target in the middle of the view. */
    private float[] project(LatLng point) {
        float world = 256 * getResources().getDisplayMetrics().density * (float) Math.pow(2, map.cameraZoom);
        float dx = (float) ((point.longitude - map.cameraTarget.longitude) / 360) * world;
        dx = dx - world * Math.round(dx / world);
        float dy = (mercatorY(point.latitude) - mercatorY(map.cameraTarget.latitude)) * world;
        return new float[]{getWidth() / 2f + dx, getHeight() / 2f + dy};
    }

    private static float mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return (float) (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (map != null && child.getTag() instanceof Marker) {
                float[] at = project(((Marker) child.getTag()).getPosition());
                int x = Math.round(at[0] - child.getMeasuredWidth() / 2f);
                int y = Math.round(at[1] - child.getMeasuredHeight() - 12 * getResources().getDisplayMetrics().density);
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean hybrid = map != null && map.mapType == GoogleMap.MAP_TYPE_HYBRID;
        canvas.drawColor(hybrid ? Color.rgb(70, 100, 70) : Color.rgb(229, 227, 223));
        if (map == null) {
            return;
        }
        paint.setStrokeWidth(1);
        paint.setColor(hybrid ? Color.rgb(120, 150, 120) : Color.rgb(200, 200, 200));
        for (int lng = -180; lng < 180; lng += 30) {
            float x = project(new LatLng(0, lng))[0];
            canvas.drawLine(x, 0, x, getHeight(), paint);
        }
        for (int lat = -60; lat <= 60; lat += 30) {
            float y = project(new LatLng(lat, 0))[1];
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
        float density = getResources().getDisplayMetrics().density;
        paint.setColor(Color.rgb(219, 68, 55));
        for (Marker marker : map.markers) {
            float[] at = project(marker.getPosition());
            canvas.drawCircle(at[0], at[1] - 6 * density, 6 * density, paint);
        }
        if (map.getUiSettings().isZoomControlsEnabled()) {
            float size = 32 * density;
            float x = getWidth() - size - 8 * density;
            float y = getHeight() - 2 * size - 8 * density;
            paint.setColor(Color.WHITE);
            canvas.drawRect(x, y, x + size, y + 2 * size, paint);
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(20 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("+", x + size / 2, y + size * 0.7f, paint);
            canvas.drawText("\u2212", x + size / 2, y + size * 1.7f, paint);
        }
    }
}
