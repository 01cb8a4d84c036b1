// Stand-in for the MPAndroidChart library's Entry, written for this project.
package com.github.mikephil.charting.data;

/** One data point: its x position and its value y. */
public class Entry {
    private float mX;
    private float mY;

    public Entry(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public void setX(float x) {
        mX = x;
    }

    public float getY() {
        return mY;
    }

    public void setY(float y) {
        mY = y;
    }
}
