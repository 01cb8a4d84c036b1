// Stand-in for the MPAndroidChart library's RadarChart, written for this project.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.utils.Utils;

import java.util.Arrays;
import java.util.List;

/**
 * Draws one spoke per entry index, clockwise from the top, labelled by the x axis, and a web of
 * rings at the y axis's label values; each set is a polygon through its values (the y axis's
 * minimum at the centre, its maximum at the spoke's end), filled when asked, in the order added.
 */
public class RadarChart extends Chart {
    private final YAxis mYAxis = new YAxis();
    private RadarData mData;

    public RadarChart(Context context) {
        this(context, null);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getYAxis() {
        return mYAxis;
    }

    public void setData(RadarData data) {
        mData = data;
        setLegendEntries(data.getDataSets());
        invalidate();
    }

    /** Redraws; the chart draws its final picture at once, so there is no animation. */
    public void animateXY(int durationMillisX, int durationMillisY, Easing easing) {
        invalidate();
    }

    @Override
    void drawChart(Canvas canvas, RectF area) {
        mViewPortHandler.getContentRect().set(area);
        if (mData == null) {
            return;
        }
        List<RadarDataSet> sets = mData.getDataSets();
        int spokes = 0;
        float dataMin = 0, dataMax = 0;
        for (RadarDataSet set : sets) {
            spokes = Math.max(spokes, set.getEntries().size());
            for (RadarEntry e : set.getEntries()) {
                dataMin = Math.min(dataMin, e.getY());
                dataMax = Math.max(dataMax, e.getY());
            }
        }
        if (spokes == 0) {
            return;
        }
        float min = mYAxis.getAxisMinimum(dataMin);
        float max = mYAxis.getAxisMaximum(dataMax);

        // The radius leaves room around the web for the spoke labels.
        float labelWidth = 0, labelHeight = 0;
        if (mXAxis.isEnabled()) {
            mTextPaint.setTextSize(mXAxis.getTextSize());
            for (int i = 0; i < spokes; i++) {
                labelWidth = Math.max(labelWidth, mTextPaint.measureText(mXAxis.getValueFormatter().getFormattedValue(i)));
            }
            labelHeight = mTextPaint.descent() - mTextPaint.ascent();
        }
        float cx = area.centerX();
        float cy = area.centerY();
        float labelGap = mXAxis.getYOffset() + Utils.convertDpToPixel(2f);
        float radius = Math.max(0, Math.min(area.width() / 2 - labelWidth - labelGap,
                area.height() / 2 - labelHeight - labelGap));

        // The web: spokes and rings.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        mPaint.setColor(Color.LTGRAY);
        for (int i = 0; i < spokes; i++) {
            float[] p = point(cx, cy, radius, i, spokes);
            canvas.drawLine(cx, cy, p[0], p[1], mPaint);
        }
        for (int k = 0; k < mYAxis.getLabelCount(); k++) {
            float value = mYAxis.getLabelValue(k, min, max);
            float[] radii = new float[spokes];
            Arrays.fill(radii, distance(value, radius, min, max));
            canvas.drawPath(polygon(cx, cy, radii, spokes), mPaint);
        }

        // The sets: fill, then outline, then values.
        for (int j = 0; j < sets.size(); j++) {
            RadarDataSet set = sets.get(j);
            List<RadarEntry> entries = set.getEntries();
            float[] radii = new float[entries.size()];
            for (int i = 0; i < radii.length; i++) {
                radii[i] = distance(entries.get(i).getY(), radius, min, max);
            }
            Path path = polygon(cx, cy, radii, spokes);
            if (set.isDrawFilledEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getFillColor());
                mPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(path, mPaint);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getColor(0));
            canvas.drawPath(path, mPaint);
            if (set.isDrawValuesEnabled()) {
                mTextPaint.setTextSize(set.getValueTextSize());
                for (int i = 0; i < entries.size(); i++) {
                    RadarEntry e = entries.get(i);
                    float[] p = point(cx, cy, radii[i], i, spokes);
                    drawCentredText(canvas, set.getValueFormatter().getFormattedValue(e.getY(), e, j, mViewPortHandler),
                            p[0], p[1] - set.getValueTextSize());
                }
            }
        }
        mPaint.setStyle(Paint.Style.FILL);

        // The ring values on the top spoke, and the spoke labels past the spokes' ends.
        if (mYAxis.isEnabled() && mYAxis.isDrawLabelsEnabled()) {
            mTextPaint.setTextSize(mYAxis.getTextSize());
            for (int k = 0; k < mYAxis.getLabelCount(); k++) {
                float value = mYAxis.getLabelValue(k, min, max);
                drawCentredText(canvas, mYAxis.getValueFormatter().getFormattedValue(value),
                        cx + mYAxis.getXOffset(), cy - distance(value, radius, min, max));
            }
        }
        if (mXAxis.isEnabled()) {
            mTextPaint.setTextSize(mXAxis.getTextSize());
            for (int i = 0; i < spokes; i++) {
                String label = mXAxis.getValueFormatter().getFormattedValue(i);
                float[] p = point(cx, cy, radius + labelGap, i, spokes);
                // Push the label out by half its size along the spoke so it does not cover the web.
                float[] dir = point(0, 0, 1, i, spokes);
                drawCentredText(canvas, label, p[0] + dir[0] * mTextPaint.measureText(label) / 2 + mXAxis.getXOffset(),
                        p[1] + dir[1] * labelHeight / 2);
            }
        }
    }

    /** The point at distance r from the centre on spoke i of n, spoke 0 pointing up. */
    private static float[] point(float cx, float cy, float r, int i, int n) {
        double angle = Math.toRadians(-90 + 360.0 * i / n);
        return new float[]{cx + (float) (r * Math.cos(angle)), cy + (float) (r * Math.sin(angle))};
    }

    /** The distance from the centre of a value, kept within min to max. */
    private static float distance(float value, float radius, float min, float max) {
        return radius * (Math.max(min, Math.min(max, value)) - min) / (max - min);
    }

    /** A closed path through the points at radii[i] on spoke i of n. */
    private static Path polygon(float cx, float cy, float[] radii, int n) {
        Path path = new Path();
        for (int i = 0; i < radii.length; i++) {
            float[] p = point(cx, cy, radii[i], i, n);
            if (i == 0) {
                path.moveTo(p[0], p[1]);
            } else {
                path.lineTo(p[0], p[1]);
            }
        }
        path.close();
        return path;
    }
}
