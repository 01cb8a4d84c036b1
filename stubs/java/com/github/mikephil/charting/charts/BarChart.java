// Stand-in for the MPAndroidChart library's BarChart, written for this project.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/**
 * Draws each entry as a bar of the data's bar width centred on its x, from 0 to its y, against
 * the left axis's range; a set's values (when drawn) stand over its bars. The x axis and the
 * enabled y axes are labelled beside the bars.
 */
public class BarChart extends Chart {
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private BarData mData;
    private boolean mDrawBarShadow;
    private boolean mDrawGridBackground;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setData(BarData data) {
        mData = data;
        notifyDataSetChanged();
    }

    public BarData getBarData() {
        return mData;
    }

    /** Takes up changes to the data's sets (labels and colours for the legend) and redraws. */
    public void notifyDataSetChanged() {
        setLegendEntries(mData.getDataSets());
        invalidate();
    }

    /**
     * Moves the i-th entry of every set into group i, the groups side by side from fromX: group i
     * starts at fromX + i * groupWidth, half the group space comes first, then one bar of each set
     * in set order, each with its bar space split around it.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        float groupWidth = mData.getGroupWidth(groupSpace, barSpace);
        float barWidth = mData.getBarWidth();
        List<BarDataSet> sets = mData.getDataSets();
        for (int j = 0; j < sets.size(); j++) {
            List<BarEntry> entries = sets.get(j).getEntries();
            for (int i = 0; i < entries.size(); i++) {
                entries.get(i).setX(fromX + i * groupWidth + groupSpace / 2
                        + j * (barWidth + barSpace) + (barWidth + barSpace) / 2);
            }
        }
        invalidate();
    }

    /** Pinch zoom stays off: this stand-in does not zoom on touch. */
    public void setPinchZoom(boolean enabled) {
    }

    /** A shadow is a grey bar behind each bar over the whole height. */
    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
        invalidate();
    }

    /** The grid background is a light grey fill behind the bars. */
    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
        invalidate();
    }

    /** Redraws; the chart draws its final picture at once, so there is no animation. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    @Override
    void drawChart(Canvas canvas, RectF area) {
        if (mData == null) {
            return;
        }
        float halfBar = mData.getBarWidth() / 2;
        float dataXMin = Float.MAX_VALUE, dataXMax = -Float.MAX_VALUE, dataYMin = 0, dataYMax = 0;
        for (BarDataSet set : mData.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                dataXMin = Math.min(dataXMin, e.getX() - halfBar);
                dataXMax = Math.max(dataXMax, e.getX() + halfBar);
                dataYMin = Math.min(dataYMin, e.getY());
                dataYMax = Math.max(dataYMax, e.getY());
            }
        }
        float xMin = mXAxis.getAxisMinimum(dataXMin);
        float xMax = mXAxis.getAxisMaximum(dataXMax);
        float[] leftRange = {mAxisLeft.getAxisMinimum(dataYMin), mAxisLeft.getAxisMaximum(dataYMax)};
        float[] rightRange = {mAxisRight.getAxisMinimum(dataYMin), mAxisRight.getAxisMaximum(dataYMax)};

        // Room for the labels of the x axis and of the enabled y axes.
        mTextPaint.setTextSize(mXAxis.getTextSize());
        float xLabelHeight = mTextPaint.descent() - mTextPaint.ascent() + mXAxis.getYOffset();
        if (mXAxis.isEnabled() && mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            area.bottom -= xLabelHeight;
        } else if (mXAxis.isEnabled()) {
            area.top += xLabelHeight;
        }
        float leftWidth = labelWidth(mAxisLeft, leftRange);
        float rightWidth = labelWidth(mAxisRight, rightRange);
        area.left += leftWidth;
        area.right -= rightWidth;
        // Half a y label's height (the text size is the last labelled axis's) above and below, so
        // the top and bottom labels are not cut.
        if (leftWidth > 0 || rightWidth > 0) {
            float half = (mTextPaint.descent() - mTextPaint.ascent()) / 2;
            area.top += half;
            area.bottom -= half;
        }
        mViewPortHandler.getContentRect().set(area);

        if (mDrawGridBackground) {
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(area, mPaint);
        }
        drawYAxis(canvas, area, mAxisLeft, leftRange, area.left - mAxisLeft.getXOffset(), Paint.Align.RIGHT);
        drawYAxis(canvas, area, mAxisRight, rightRange, area.right + mAxisRight.getXOffset(), Paint.Align.LEFT);

        // The bars, cut to the chart's area.
        float xScale = area.width() / (xMax - xMin);
        float yScale = area.height() / (leftRange[1] - leftRange[0]);
        float zeroY = area.bottom + leftRange[0] * yScale;
        List<BarDataSet> sets = mData.getDataSets();
        for (BarDataSet set : sets) {
            List<BarEntry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry e = entries.get(i);
                float top = zeroY - e.getY() * yScale;
                RectF bar = new RectF(area.left + (e.getX() - halfBar - xMin) * xScale, Math.min(top, zeroY),
                        area.left + (e.getX() + halfBar - xMin) * xScale, Math.max(top, zeroY));
                if (mDrawBarShadow) {
                    mPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(Math.max(bar.left, area.left), area.top, Math.min(bar.right, area.right),
                            area.bottom, mPaint);
                }
                if (bar.intersect(area)) {
                    mPaint.setColor(set.getColor(i));
                    canvas.drawRect(bar, mPaint);
                }
            }
        }

        // The values over the bars of the sets that draw them.
        float valueSpace = Utils.convertDpToPixel(4f);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int j = 0; j < sets.size(); j++) {
            BarDataSet set = sets.get(j);
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            mTextPaint.setTextSize(set.getValueTextSize());
            for (BarEntry e : set.getEntries()) {
                if (e.getX() < xMin || e.getX() > xMax) {
                    continue;
                }
                String text = set.getValueFormatter().getFormattedValue(e.getY(), e, j, mViewPortHandler);
                float top = Math.max(area.top, Math.min(area.bottom, zeroY - e.getY() * yScale));
                canvas.drawText(text, area.left + (e.getX() - xMin) * xScale, top - valueSpace, mTextPaint);
            }
        }

        // The x labels: one per granularity step from the minimum, centred in the step if asked.
        if (mXAxis.isEnabled()) {
            mTextPaint.setTextSize(mXAxis.getTextSize());
            float step = mXAxis.getGranularity();
            float shift = mXAxis.isCenterAxisLabelsEnabled() ? step / 2 : 0;
            float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                    ? area.bottom + xLabelHeight / 2 + mXAxis.getYOffset() / 2
                    : area.top - xLabelHeight / 2 - mXAxis.getYOffset() / 2;
            for (int k = 0; xMin + k * step + shift <= xMax; k++) {
                float value = xMin + k * step;
                drawCentredText(canvas, mXAxis.getValueFormatter().getFormattedValue(value),
                        area.left + (value + shift - xMin) * xScale + mXAxis.getXOffset(), y);
            }
        }
    }

    /** The room that an axis's labels take beside the bars: 0 when it draws none. */
    private float labelWidth(YAxis axis, float[] range) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return 0;
        }
        mTextPaint.setTextSize(axis.getTextSize());
        float width = 0;
        for (int k = 0; k < axis.getLabelCount(); k++) {
            String label = axis.getValueFormatter().getFormattedValue(axis.getLabelValue(k, range[0], range[1]));
            width = Math.max(width, mTextPaint.measureText(label));
        }
        return width + axis.getXOffset();
    }

    /** Draws an enabled axis's grid lines across the area and its labels at labelX. */
    private void drawYAxis(Canvas canvas, RectF area, YAxis axis, float[] range, float labelX, Paint.Align align) {
        if (!axis.isEnabled()) {
            return;
        }
        mPaint.setColor(Color.LTGRAY);
        mTextPaint.setTextSize(axis.getTextSize());
        mTextPaint.setTextAlign(align);
        for (int k = 0; k < axis.getLabelCount(); k++) {
            float value = axis.getLabelValue(k, range[0], range[1]);
            float y = area.bottom - (value - range[0]) * area.height() / (range[1] - range[0]);
            if (axis.isDrawGridLinesEnabled()) {
                canvas.drawLine(area.left, y, area.right, y, mPaint);
            }
            if (axis.isDrawLabelsEnabled()) {
                canvas.drawText(axis.getValueFormatter().getFormattedValue(value), labelX,
                        y - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
            }
        }
    }
}
