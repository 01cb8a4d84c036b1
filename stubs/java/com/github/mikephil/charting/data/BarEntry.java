// Stand-in for the MPAndroidChart library's BarEntry, written for this project.
package com.github.mikephil.charting.data;

/** A bar: x is the middle of the bar, y its height. */
public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }
}
