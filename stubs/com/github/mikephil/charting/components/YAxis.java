/* Stand-in for the MPAndroidChart v2 chart library, which no registry here serves: a value axis with its range. */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private float axisMinValue = 0, axisMaxValue = 100;

    public float getAxisMinValue() {
        return axisMinValue;
    }

    public void setAxisMinValue(float axisMinValue) {
        this.axisMinValue = axisMinValue;
    }

    public float getAxisMaxValue() {
        return axisMaxValue;
    }

    public void setAxisMaxValue(float axisMaxValue) {
        this.axisMaxValue = axisMaxValue;
    }
}
