/* Stand-in for the MPAndroidChart v2 chart library, which no registry here serves: the drawing area handed to value formatters. */
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
