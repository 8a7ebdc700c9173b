/* Stand-in for the MPAndroidChart v2 chart library, which no registry here serves: what the chart reads of a set of bars. */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public interface IBarDataSet {
    List<BarEntry> getEntries();

    /** Colour of the i-th bar: the colours cycle. */
    int getColor(int index);

    int getValueTextColor();
}
