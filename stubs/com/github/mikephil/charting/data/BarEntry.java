/* Stand-in for the MPAndroidChart v2 chart library, which no registry here serves: the value of one bar. */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
