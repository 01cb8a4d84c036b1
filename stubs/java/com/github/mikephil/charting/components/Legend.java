// Stand-in for the MPAndroidChart library's Legend, written for this project.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.utils.FSize;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The legend: a colour square and the label of each data set, drawn under the chart. Entries
 * stand in one row (wrapped to the chart's width when word wrap is on) or, vertical, one a line.
 */
public class Legend extends ComponentBase {
    public enum LegendHorizontalAlignment {
        LEFT, CENTER
    }

    public enum LegendVerticalAlignment {
        BOTTOM
    }

    public enum LegendOrientation {
        HORIZONTAL, VERTICAL
    }

    private LegendHorizontalAlignment mHorizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendVerticalAlignment mVerticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendOrientation mOrientation = LegendOrientation.HORIZONTAL;
    private boolean mDrawInside;
    private boolean mWordWrap;
    private String[] mLabels = {};
    private int[] mColors = {};
    private float mMaxWidth;
    private final List<Integer> mLineEnds = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mFormSize = Utils.convertDpToPixel(8f);
    private final float mSpace = Utils.convertDpToPixel(6f);

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        mHorizontalAlignment = alignment;
    }

    /** The legend is always drawn at the bottom, the only alignment there is here. */
    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        mVerticalAlignment = alignment;
    }

    public void setOrientation(LegendOrientation orientation) {
        mOrientation = orientation;
    }

    /** Inside, the legend is drawn over the chart instead of taking room below it. */
    public void setDrawInside(boolean drawInside) {
        mDrawInside = drawInside;
    }

    public void setWordWrapEnabled(boolean enabled) {
        mWordWrap = enabled;
    }

    /** Sets the entries, one label and colour per data set; the chart does this with its data. */
    public void setEntries(String[] labels, int[] colors) {
        mLabels = labels;
        mColors = colors;
    }

    /** The sizes in pixels of the legend's lines, wrapped to the width of the chart's last drawing. */
    public List<FSize> getCalculatedLineSizes() {
        mPaint.setTextSize(getTextSize());
        float lineHeight = Math.max(mFormSize, mPaint.descent() - mPaint.ascent());
        List<FSize> sizes = new ArrayList<>();
        mLineEnds.clear();
        float width = 0;
        for (int i = 0; i < mLabels.length; i++) {
            float w = mFormSize + mSpace / 2 + mPaint.measureText(mLabels[i]);
            if (width > 0 && (mOrientation == LegendOrientation.VERTICAL
                    || mWordWrap && mMaxWidth > 0 && width + mSpace + w > mMaxWidth)) {
                sizes.add(new FSize(width, lineHeight));
                mLineEnds.add(i);
                width = 0;
            }
            width += (width > 0 ? mSpace : 0) + w;
        }
        if (mLabels.length > 0) {
            sizes.add(new FSize(width, lineHeight));
            mLineEnds.add(mLabels.length);
        }
        return sizes;
    }

    /** Lays the legend out for a chart this wide; returns the height it takes from the chart. */
    public float layout(float width) {
        mMaxWidth = width;
        float height = getYOffset();
        for (FSize s : getCalculatedLineSizes()) {
            height += s.height;
        }
        return mDrawInside ? 0 : height;
    }

    /** Draws the laid-out legend between left and right, its last line yOffset above bottom. */
    public void draw(Canvas canvas, float left, float right, float bottom) {
        List<FSize> sizes = getCalculatedLineSizes();
        float y = bottom - getYOffset();
        for (FSize s : sizes) {
            y -= s.height;
        }
        int entry = 0;
        for (int line = 0; line < sizes.size(); line++) {
            FSize size = sizes.get(line);
            float x = mHorizontalAlignment == LegendHorizontalAlignment.CENTER
                    ? left + (right - left - size.width) / 2 : left;
            float middle = y + size.height / 2;
            for (; entry < mLineEnds.get(line); entry++) {
                mPaint.setColor(mColors[entry]);
                canvas.drawRect(x, middle - mFormSize / 2, x + mFormSize, middle + mFormSize / 2, mPaint);
                x += mFormSize + mSpace / 2;
                mPaint.setColor(0xFF000000);
                canvas.drawText(mLabels[entry], x, middle - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
                x += mPaint.measureText(mLabels[entry]) + mSpace;
            }
            y += size.height;
        }
    }
}
