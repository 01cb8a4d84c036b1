// Stand-in for the MPAndroidChart library's ComponentBase, written for this project.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.Utils;

/** What the parts of a chart share: whether they are drawn, their text size and their offsets. */
public abstract class ComponentBase {
    private boolean mEnabled = true;
    private float mTextSize = Utils.convertDpToPixel(10f);
    private float mXOffset = Utils.convertDpToPixel(5f);
    private float mYOffset = Utils.convertDpToPixel(5f);

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /** Sets the text size, in dp. */
    public void setTextSize(float size) {
        mTextSize = Utils.convertDpToPixel(size);
    }

    /** The text size, in pixels. */
    public float getTextSize() {
        return mTextSize;
    }

    /** Sets the horizontal offset, in dp. */
    public void setXOffset(float offset) {
        mXOffset = Utils.convertDpToPixel(offset);
    }

    /** The horizontal offset, in pixels. */
    public float getXOffset() {
        return mXOffset;
    }

    /** Sets the vertical offset, in dp. */
    public void setYOffset(float offset) {
        mYOffset = Utils.convertDpToPixel(offset);
    }

    /** The vertical offset, in pixels. */
    public float getYOffset() {
        return mYOffset;
    }
}
