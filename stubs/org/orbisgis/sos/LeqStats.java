/* Stand-in for the noise statistics library, which no registry here serves: the energetic mean of added levels. */
package org.orbisgis.sos;

public class LeqStats {
    private double energySum = 0;
    private int count = 0;

    public void addLeq(double leq) {
        energySum += Math.pow(10, leq / 10);
        count++;
    }

    /** 10 log10 of the mean energy, 0 without levels. */
    public double getLeqMean() {
        return count == 0 ? 0 : 10 * Math.log10(energySum / count);
    }
}
