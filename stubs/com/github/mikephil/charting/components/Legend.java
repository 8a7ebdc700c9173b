/* Stand-in for the MPAndroidChart v2 chart library, which no registry here serves: the legend, which this stand-in does not draw. */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
