/* Stand-in for the MPAndroidChart v2 chart library, which no registry here serves: a highlighted x index. */
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final int xIndex;

    public Highlight(int xIndex) {
        this.xIndex = xIndex;
    }

    public int getXIndex() {
        return xIndex;
    }
}
