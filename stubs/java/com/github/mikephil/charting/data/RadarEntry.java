// Stand-in for the MPAndroidChart library's RadarEntry, written for this project.
package com.github.mikephil.charting.data;

/** A radar point; the radar places it on the spoke of its index in the set, so x is not used. */
public class RadarEntry extends Entry {
    public RadarEntry(float value) {
        super(0, value);
    }
}
