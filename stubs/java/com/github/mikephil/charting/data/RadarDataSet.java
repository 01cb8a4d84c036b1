// Stand-in for the MPAndroidChart library's RadarDataSet, written for this project.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/** A radar series: its outline in the set colour and, when filled, its area in the fill colour. */
public class RadarDataSet extends DataSet<RadarEntry> {
    private int mFillColor = Color.GRAY;
    private int mFillAlpha = 85;
    private boolean mDrawFilled;

    public RadarDataSet(List<RadarEntry> entries, String label) {
        super(entries, label);
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public int getFillColor() {
        return mFillColor;
    }

    /** Sets the opacity of the fill, 0 (clear) to 255 (opaque). */
    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    public int getFillAlpha() {
        return mFillAlpha;
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    public boolean isDrawFilledEnabled() {
        return mDrawFilled;
    }
}
