// Stand-in for the MPAndroidChart library's IndexAxisValueFormatter, written for this project.
package com.github.mikephil.charting.formatter;

/** Labels the axis value i (rounded) with values[i], and other values with nothing. */
public class IndexAxisValueFormatter implements IAxisValueFormatter {
    private final String[] mValues;

    public IndexAxisValueFormatter(String[] values) {
        mValues = values;
    }

    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        return index >= 0 && index < mValues.length ? mValues[index] : "";
    }
}
