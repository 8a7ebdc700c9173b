/*
 * Stand-in for the MPAndroidChart v2 chart library, which no registry here serves: a View that draws
 * the bars of its data between the left axis range, the x labels below, and the formatted values
 * above the bars; a tap highlights the bar under it.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

public class BarChart extends View {
    private static final float LABEL_HEIGHT = 60;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private BarData data;
    private final List<Highlight> highlighted = new ArrayList<>();
    private boolean highlightPerTap = true, drawValueAboveBar = true;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This setter and the other empty ones below are ignored here; in the library they switch
     * pinch zoom, double-tap zoom, bar shadows, the grid background, drag highlighting and the
     * highlight arrow.
     */
    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    /**
     * The text becomes the view's content description and is never drawn, unlike the library,
     * which draws it on the chart.
     */
    public void setDescription(String description) {
        setContentDescription(description);
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setDrawHighlightArrow(boolean enabled) {
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public BarData getData() {
        return data;
    }

    public void setData(BarData data) {
        this.data = data;
        highlighted.clear();
    }

    /**
     * Only redraws at once; the library animates the bars over the given durations.
     */
    public void animateXY(int durationX, int durationY) {
        invalidate();
    }

    public boolean valuesToHighlight() {
        return !highlighted.isEmpty();
    }

    public Highlight[] getHighlighted() {
        return highlighted.toArray(new Highlight[0]);
    }

    private float slotWidth() {
        return data == null || data.getXVals().isEmpty() ? 0 : getWidth() / (float) data.getXVals().size();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (highlightPerTap && data != null && event.getAction() == MotionEvent.ACTION_UP && slotWidth() > 0) {
            highlighted.clear();
            highlighted.add(new Highlight((int) (event.getX() / slotWidth())));
            invalidate();
        }
        return true;
    }

    /** Pixel row of a value on the left axis range. */
    private float yOf(float value, float height) {
        float min = axisLeft.getAxisMinValue(), max = axisLeft.getAxisMaxValue();
        float t = Math.max(0, Math.min(1, (value - min) / (max - min)));
        return height * (1 - t);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        float slot = slotWidth(), height = getHeight() - LABEL_HEIGHT;
        float base = yOf(Math.max(axisLeft.getAxisMinValue(), Math.min(0, axisLeft.getAxisMaxValue())), height);
        if (axisLeft.isDrawGridLines()) {
            paint.setColor(axisLeft.getGridColor());
            for (int i = 0; i <= 4; i++) canvas.drawLine(0, height * i / 4, getWidth(), height * i / 4, paint);
        }
        paint.setTextSize(data.getValueTextSize() * getResources().getDisplayMetrics().density);
        for (int s = 0; s < data.getDataSets().size(); s++) {
            IBarDataSet set = data.getDataSets().get(s);
            for (int i = 0; i < set.getEntries().size(); i++) {
                BarEntry entry = set.getEntries().get(i);
                float left = entry.getXIndex() * slot, top = yOf(entry.getVal(), height);
                paint.setColor(set.getColor(i));
                canvas.drawRect(left + slot * 0.1f, Math.min(top, base), left + slot * 0.9f, Math.max(top, base), paint);
                String text = data.getValueFormatter() == null ? "" :
                        data.getValueFormatter().getFormattedValue(entry.getVal(), entry, s, viewPortHandler);
                if (!text.isEmpty()) {
                    paint.setColor(set.getValueTextColor());
                    canvas.drawText(text, left, drawValueAboveBar ? Math.min(top, base) - 4 : top + paint.getTextSize(), paint);
                }
            }
        }
        if (xAxis.isDrawLabels()) {
            paint.setColor(xAxis.getTextColor());
            for (int i = 0; i < data.getXVals().size(); i += xAxis.getLabelsToSkip() + 1) {
                canvas.save();
                canvas.rotate(xAxis.getLabelRotationAngle(), i * slot, height + paint.getTextSize());
                canvas.drawText(data.getXVals().get(i), i * slot, height + paint.getTextSize(), paint);
                canvas.restore();
            }
        }
    }
}
