// Stand-in for the MPAndroidChart library's FSize, written for this project.
package com.github.mikephil.charting.utils;

/** A size in pixels. */
public final class FSize {
    public final float width;
    public final float height;

    public FSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
