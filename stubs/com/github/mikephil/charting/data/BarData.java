/* Stand-in for the MPAndroidChart v2 chart library, which no registry here serves: the x labels and the bar sets of a chart. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarData {
    private final List<String> xVals;
    private final List<IBarDataSet> dataSets;
    private float valueTextSize = 10f;
    /**
     * With no formatter set, BarChart draws no value text; the library falls back to a default
     * formatter.
     */
    private ValueFormatter valueFormatter;

    public BarData(List<String> xVals, List<? extends IBarDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = new ArrayList<>(dataSets);
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<IBarDataSet> getDataSets() {
        return dataSets;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextSize(float valueTextSize) {
        this.valueTextSize = valueTextSize;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }
}
