// Stand-in for the MPAndroidChart library's ViewPortHandler, written for this project.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** Holds the area of a chart, inside its axes, legend and offsets, where the data is drawn. */
public class ViewPortHandler {
    private final RectF mContentRect = new RectF();

    public RectF getContentRect() {
        return mContentRect;
    }
}
