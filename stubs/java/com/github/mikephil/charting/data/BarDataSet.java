// Stand-in for the MPAndroidChart library's BarDataSet, written for this project.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    /** Colours the bars in turn with these colours. */
    public void setColors(int[] colors) {
        mColors = colors;
    }
}
