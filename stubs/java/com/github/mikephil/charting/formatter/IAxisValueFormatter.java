// Stand-in for the MPAndroidChart library's IAxisValueFormatter, written for this project.
package com.github.mikephil.charting.formatter;

/** Gives the label drawn for a value on an axis. */
public interface IAxisValueFormatter {
    String getFormattedValue(float value);
}
