// Stand-in for the MPAndroidChart library's XAxis, written for this project.
package com.github.mikephil.charting.components;

/**
 * The x axis. A bar chart labels it every granularity from the axis minimum, under the value or,
 * with centred labels, in the middle of the step; a radar chart labels its spokes 0, 1, 2, ...
 */
public class XAxis extends AxisBase {
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;
    private float mGranularity = 1f;
    private boolean mCenterAxisLabels;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public float getGranularity() {
        return mGranularity;
    }

    public void setCenterAxisLabels(boolean centerAxisLabels) {
        mCenterAxisLabels = centerAxisLabels;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return mCenterAxisLabels;
    }
}
