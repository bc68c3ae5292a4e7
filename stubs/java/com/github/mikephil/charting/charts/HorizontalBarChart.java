/*
 * Stand-in for MPAndroidChart 2.1.x's HorizontalBarChart (com.github.PhilJay:MPAndroidChart is not
 * served): a plain view that keeps its BarData and draws it as plain horizontal bars, one group per
 * x index from the bottom up, with the x labels beside the groups, the values, a legend and the
 * description. It does not zoom or scroll.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Extends View directly rather than the library's bar chart classes, so only the methods written
 * here exist. It draws no axes or grid lines, unlike the library chart, which draws them by
 * default.
 */
public class HorizontalBarChart extends View {

    private final XAxis xAxis = new XAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private String description = "Description";
    private boolean pinchZoom;
    private boolean doubleTapToZoom = true;
    private boolean touchEnabled = true;
    private boolean drawGridBackground = true;
    private boolean drawBorders;

    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    /**
     * The flag is only stored; this stub never zooms, while the library's chart uses it to allow
     * pinch zooming.
     */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    /**
     * Only stored; the library's chart zooms on a double tap when this is on, and this stub never
     * does.
     */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        invalidate();
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When enabled, events go to View's plain handling; the library's chart passes them to its
        // own gesture listener for highlighting and dragging.
        return touchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float pad = 8 * density;
        paint.setTextSize(10 * density);
        if (data == null || data.getXValCount() == 0) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float labelWidth = 0;
        for (String label : data.getXVals()) {
            labelWidth = Math.max(labelWidth, paint.measureText(label));
        }
        boolean labelsLeft = xAxis.getPosition() != XAxis.XAxisPosition.TOP
                && xAxis.getPosition() != XAxis.XAxisPosition.TOP_INSIDE;
        float left = pad + (labelsLeft ? labelWidth + pad : 0);
        float right = getWidth() - pad - (labelsLeft ? 0 : labelWidth + pad);
        float top = pad;
        float bottom = getHeight() - pad - 2 * paint.getTextSize() - pad;
        if (right <= left || bottom <= top) {
            return;
        }
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, paint);
        }
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawRect(left, top, right, bottom, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        float max = 1;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            for (BarEntry entry : data.getDataSetByIndex(s).getYVals()) {
                max = Math.max(max, entry.getVal());
            }
        }
        int groups = data.getXValCount();
        int sets = Math.max(1, data.getDataSetCount());
        float slot = (bottom - top) / groups;
        float barHeight = slot / (sets + data.getGroupSpace());
        float valueRoom = paint.measureText("0000");

        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(labelsLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
        for (int k = 0; k < groups; k++) {
            float centre = bottom - (k + 0.5f) * slot + paint.getTextSize() / 3;
            canvas.drawText(data.getXVals().get(k), labelsLeft ? left - pad : right + pad, centre, paint);
        }

        paint.setTextAlign(Paint.Align.LEFT);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = data.getDataSetByIndex(s);
            for (BarEntry entry : set.getYVals()) {
                float groupBottom = bottom - entry.getXIndex() * slot - data.getGroupSpace() * barHeight / 2;
                float barBottom = groupBottom - s * barHeight;
                float length = (right - left - valueRoom) * entry.getVal() / max;
                paint.setColor(set.getColor());
                canvas.drawRect(left, barBottom - barHeight, left + length, barBottom, paint);
                if (set.isDrawValuesEnabled()) {
                    String text = set.getValueFormatter() != null
                            ? set.getValueFormatter().getFormattedValue(entry.getVal(), entry, s, viewPortHandler)
                            : String.valueOf(entry.getVal());
                    paint.setColor(Color.DKGRAY);
                    canvas.drawText(text, left + length + 2 * density, barBottom - barHeight / 2 + paint.getTextSize() / 3, paint);
                }
            }
        }

        float legendY = getHeight() - pad;
        float x = pad;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = data.getDataSetByIndex(s);
            paint.setColor(set.getColor());
            canvas.drawRect(x, legendY - paint.getTextSize(), x + paint.getTextSize(), legendY, paint);
            x += paint.getTextSize() + 4 * density;
            paint.setColor(Color.DKGRAY);
            canvas.drawText(set.getLabel(), x, legendY, paint);
            x += paint.measureText(set.getLabel()) + 12 * density;
        }
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description, getWidth() - pad, legendY, paint);
    }
}
