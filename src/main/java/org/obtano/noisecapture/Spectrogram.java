package org.obtano.noisecapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * Scrolling spectrogram: each FFT window is one pixel column at the right edge of the buffer, the
 * frequency legend on its right and the time legend below. Levels are coloured from blue (quiet) to
 * red (loud).
 */
public class Spectrogram extends View {
    public static int timeLegendHight = 30;
    private static final float MIN_DB = 20, MAX_DB = 110;
    private static final int LEGEND_WIDTH = 60;
    /** The time legend's strip, which a saved part crops off. */
    private static final int LEGEND_HEIGHT = timeLegendHight * 3;

    /** When set, the next drawing also writes the frequency labels over the legend. */
    public boolean saveRectangle = false;
    public Bitmap frequencyLegend = Bitmap.createBitmap(LEGEND_WIDTH, 1, Bitmap.Config.ARGB_8888);
    private Bitmap buffer;
    private final Paint paint = new Paint();
    private float[] lastSpectrum;
    private double lastStep = 1;

    public Spectrogram(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static String formatFrequency(int frequency) {
        if (frequency >= 1000) {
            String k = String.format(Locale.US, "%.2f", frequency / 1000.0).replaceAll("0+$", "").replaceAll("\\.$", "");
            return k + "k";
        }
        return String.valueOf(frequency);
    }

    /** Colour of a level: hue 240 (blue) at MIN_DB down to 0 (red) at MAX_DB. */
    public static int levelColor(double db) {
        double t = Math.max(0, Math.min(1, (db - MIN_DB) / (MAX_DB - MIN_DB)));
        return Color.HSVToColor(new float[]{(float) (240 * (1 - t)), 1f, 1f});
    }

    /** Level of a colour "#rrggbb" of the scale. */
    public static double getValue(String colour) {
        float[] hsv = new float[3];
        Color.colorToHSV(Color.parseColor(colour), hsv);
        return MIN_DB + (1 - Math.min(hsv[0], 240f) / 240.0) * (MAX_DB - MIN_DB);
    }

    public float getspectrogramBufferWidth() {
        return Math.max(0, getWidth() - LEGEND_WIDTH);
    }

    private int spectrumHeight() {
        return Math.max(1, getHeight() - LEGEND_HEIGHT);
    }

    /** Frequency under the pixel row y, bins being spread linearly over the height. */
    public double frequency(float y, float[] fft, double step) {
        double ratio = Math.max(0, Math.min(1, (spectrumHeight() - y) / spectrumHeight()));
        return Math.min(fft.length - 1, (int) (ratio * fft.length)) * step;
    }

    /** Scrolls the buffer one column left and draws the spectrum in the new right column. */
    public void addSpectrum(float[] fft, double step) {
        int width = (int) getspectrogramBufferWidth();
        if (width <= 0) return;
        if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != spectrumHeight()) {
            buffer = Bitmap.createBitmap(width, spectrumHeight(), Bitmap.Config.ARGB_8888);
            frequencyLegend = Bitmap.createBitmap(LEGEND_WIDTH, spectrumHeight(), Bitmap.Config.ARGB_8888);
        }
        int h = buffer.getHeight();
        int[] pixels = new int[width * h];
        buffer.getPixels(pixels, 0, width, 0, 0, width, h);
        for (int y = 0; y < h; y++) {
            System.arraycopy(pixels, y * width + 1, pixels, y * width, width - 1);
            // the loudest of the bins the row covers
            int bin = Math.min(fft.length - 1, (int) ((h - 1 - y) / (double) h * fft.length));
            float loudest = fft[bin];
            for (int b = bin + 1; b < Math.min(fft.length, (int) ((h - y) / (double) h * fft.length)); b++) loudest = Math.max(loudest, fft[b]);
            pixels[y * width + width - 1] = levelColor(loudest);
        }
        buffer.setPixels(pixels, 0, width, 0, 0, width, h);
        lastSpectrum = fft;
        lastStep = step;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        if (buffer != null) canvas.drawBitmap(buffer, 0, 0, null);
        paint.setColor(Color.WHITE);
        paint.setTextSize(timeLegendHight * 0.6f);
        drawFrequencyLabels(canvas, getspectrogramBufferWidth() + 4);
        canvas.drawText("t", getspectrogramBufferWidth() / 2, getHeight() - LEGEND_HEIGHT / 2f, paint);
        if (saveRectangle) {
            drawFrequencyLabels(new Canvas(frequencyLegend), 4);
            saveRectangle = false;
        }
    }

    private void drawFrequencyLabels(Canvas canvas, float x) {
        if (lastSpectrum == null) return;
        for (int i = 1; i <= 4; i++) {
            float y = spectrumHeight() * (1 - i / 5f);
            canvas.drawText(formatFrequency((int) frequency(y, lastSpectrum, lastStep)), x, y, paint);
        }
    }
}
