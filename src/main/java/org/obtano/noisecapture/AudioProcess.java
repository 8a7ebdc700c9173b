package org.obtano.noisecapture;

/**
 * Spectrum and level of microphone samples: one FFT window after the other, and their third-octave
 * bands summed over each second.
 */
public class AudioProcess {
    public static final int RATE = 44100;
    public static final int WINDOW = 4096;
    /** Level of a full scale sine (power 1/2), in dB. */
    private static final double FULL_SCALE_DB = 90;
    /** Centre frequencies of the third-octave bands. */
    public static final int[] BANDS = {100, 125, 160, 200, 250, 315, 400, 500, 630, 800, 1000, 1250, 1600, 2000,
            2500, 3150, 4000, 5000, 6300, 8000, 10000, 12500, 16000};

    private final double[] bandEnergy = new double[BANDS.length];
    private int windowsInSecond = 0;

    /** Hz between two FFT bins; as one window is drawn per pixel column, also pixels per second. */
    public double getFFTFreqArrayStep() {
        return (double) RATE / WINDOW;
    }

    /** Levels of one window; band levels once a second of windows is complete. */
    public static class AudioMeasureResult {
        public final Result result;
        /** Band levels of the last second, or null while the second is not complete. */
        public final float[] secondBands;

        AudioMeasureResult(Result result, float[] secondBands) {
            this.result = result;
            this.secondBands = secondBands;
        }
    }

    public static class Result {
        /** Level of each FFT bin, in dB. */
        public final float[] fftResult;

        Result(float[] fftResult) {
            this.fftResult = fftResult;
        }
    }

    public AudioMeasureResult process(short[] samples, double dBGain) {
        int n = WINDOW;
        double[] re = new double[n];
        double[] im = new double[n];
        double windowEnergy = 0;
        for (int i = 0; i < n && i < samples.length; i++) {
            double hann = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (n - 1));
            re[i] = samples[i] / 32768.0 * hann;
            windowEnergy += hann * hann;
        }
        fft(re, im);
        float[] fftResult = new float[n / 2];
        for (int k = 0; k < n / 2; k++) {
            // One-sided power of the bin, so that the bins of a sine add up to its power
            double energy = 2 * (re[k] * re[k] + im[k] * im[k]) / (n * windowEnergy);
            fftResult[k] = (float) (toDb(energy) + dBGain);
            double f = k * getFFTFreqArrayStep();
            for (int b = 0; b < BANDS.length; b++) {
                if (f >= BANDS[b] * Math.pow(2, -1 / 6.0) && f < BANDS[b] * Math.pow(2, 1 / 6.0)) {
                    bandEnergy[b] += energy;
                }
            }
        }
        float[] secondBands = null;
        if (++windowsInSecond >= Math.round(getFFTFreqArrayStep())) {
            secondBands = new float[BANDS.length];
            for (int b = 0; b < BANDS.length; b++) {
                secondBands[b] = (float) (toDb(bandEnergy[b] / windowsInSecond) + dBGain);
                bandEnergy[b] = 0;
            }
            windowsInSecond = 0;
        }
        return new AudioMeasureResult(new Result(fftResult), secondBands);
    }

    private static double toDb(double energy) {
        return FULL_SCALE_DB + 10 * Math.log10(Math.max(energy, 1e-12) * 2);
    }

    /** In-place radix-2 FFT. */
    static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
                    double xr = re[i + k + len / 2] * wr - im[i + k + len / 2] * wi;
                    double xi = re[i + k + len / 2] * wi + im[i + k + len / 2] * wr;
                    re[i + k + len / 2] = re[i + k] - xr;
                    im[i + k + len / 2] = im[i + k] - xi;
                    re[i + k] += xr;
                    im[i + k] += xi;
                }
            }
        }
    }
}
