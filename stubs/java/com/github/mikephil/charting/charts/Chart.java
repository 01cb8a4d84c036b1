// Stand-in for the MPAndroidChart library's Chart, written for this project.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/** What both charts share: the parts they hold, the extra offsets and the legend's drawing. */
public abstract class Chart extends View {
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    final XAxis mXAxis = new XAxis();
    final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mExtraOffsets = new RectF();

    Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setColor(Color.BLACK);
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    /** One legend entry per data set: its label and first colour. */
    void setLegendEntries(List<? extends DataSet<?>> sets) {
        String[] labels = new String[sets.size()];
        int[] colors = new int[sets.size()];
        for (int j = 0; j < sets.size(); j++) {
            labels[j] = sets.get(j).getLabel();
            colors[j] = sets.get(j).getColor(0);
        }
        mLegend.setEntries(labels, colors);
    }

    /** Sets extra room, in pixels, between the view's edges and the chart. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraOffsets.set(left, top, right, bottom);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF area = new RectF(getPaddingLeft() + mExtraOffsets.left, getPaddingTop() + mExtraOffsets.top,
                getWidth() - getPaddingRight() - mExtraOffsets.right,
                getHeight() - getPaddingBottom() - mExtraOffsets.bottom);
        float bottom = area.bottom;
        if (mLegend.isEnabled()) {
            area.bottom -= mLegend.layout(area.width());
        }
        drawChart(canvas, area);
        if (mLegend.isEnabled()) {
            mLegend.draw(canvas, area.left, area.right, bottom);
        }
    }

    /** Draws the chart's axes and data in area, the view less its padding, offsets and legend. */
    abstract void drawChart(Canvas canvas, RectF area);

    /** Draws text with its middle at (x, y). */
    void drawCentredText(Canvas canvas, String text, float x, float y) {
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, x, y - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
    }
}
