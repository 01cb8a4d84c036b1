// Stand-in for the MPAndroidChart library's IBarDataSet, written for this project.
package com.github.mikephil.charting.interfaces.datasets;

public interface IBarDataSet {
    void setDrawValues(boolean enabled);
}
