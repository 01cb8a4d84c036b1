// Stand-in for the MPAndroidChart library's RadarData, written for this project.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** The series of a radar chart, drawn in the order they were added. */
public class RadarData {
    private final List<RadarDataSet> mDataSets = new ArrayList<>();

    public void addDataSet(RadarDataSet set) {
        mDataSets.add(set);
    }

    public List<RadarDataSet> getDataSets() {
        return mDataSets;
    }
}
