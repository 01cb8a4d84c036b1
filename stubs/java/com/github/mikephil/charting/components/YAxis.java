// Stand-in for the MPAndroidChart library's YAxis, written for this project.
package com.github.mikephil.charting.components;

/**
 * A value axis. Its labels (and grid lines, or a radar's web rings) are labelCount values spread
 * evenly from the axis minimum to the maximum.
 */
public class YAxis extends AxisBase {
    private int mLabelCount = 6;
    private boolean mDrawLabels = true;
    private boolean mDrawGridLines = true;
    private float mSpaceTop = 10f;

    /** Sets how many labels there are; they are always evenly spread, so force changes nothing. */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    /** The value of label index of the labelCount labels from min to max. */
    public float getLabelValue(int index, float min, float max) {
        return mLabelCount < 2 ? min : min + index * (max - min) / (mLabelCount - 1);
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    /** Sets the room above the highest value, in percent of it, used when no maximum is set. */
    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    @Override
    public float getAxisMaximum(float dataMax) {
        return super.getAxisMaximum(dataMax + Math.abs(dataMax) * mSpaceTop / 100f);
    }
}
