/*
 * Captures 16-bit mono microphone audio on a background thread, runs each full window through the
 * shared AudioProcess with the current gain and passes every result to the Listener. Results that
 * carry second bands also go to storeSecond, which writes them as one leq row with the last GPS
 * fix and speed, and adds their global level to a running LeqStats. startStorage resets the
 * counters and starts the thread. The loop ends on stopStorage, on a failed read or at maxSeconds
 * stored seconds, and the record's mean level and second count are then written. The volatile
 * flags are how other threads and the recording thread signal each other.
 */
package org.obtano.noisecapture;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.orbisgis.sos.LeqStats;

/**
 * Reads the microphone, hands every window's spectrum on and, while storing, writes each second's
 * band levels under recordId until the wanted length is reached.
 */
public class MeasurementService {
    /**
     * Both callbacks are called from the recording thread that startStorage starts, not from the
     * thread that started it.
     */
    public interface Listener {
        void onAudioResult(AudioProcess.AudioMeasureResult result);

        /** The record reached its length or was stopped. */
        void onStorageEnd(int recordId);
    }

    private final Context context;
    private final MeasurementManager measurementManager;
    private final AudioProcess audioProcess = new AudioProcess();
    private final Listener listener;
    /**
     * Cleared by the recording thread when it ends and read from other threads through isStoring,
     * hence volatile.
     */
    private volatile boolean storing = false;
    /**
     * Set by stopStorage from another thread, or by record itself when a read fails. It is checked
     * before each window and between partial reads.
     */
    private volatile boolean stopRequested = false;
    private int recordId = 0;
    private double dBGain = 0;
    private int maxSeconds;
    /**
     * Collects the global level of each stored second; its mean becomes the record's final
     * leq_mean.
     */
    private LeqStats secondLevels;
    private int seconds;

    public MeasurementService(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        measurementManager = new MeasurementManager(context);
    }

    public AudioProcess getAudioProcess() {
        return audioProcess;
    }

    public boolean isStoring() {
        return storing;
    }

    public int getRecordId() {
        return recordId;
    }

    public float getdBGain() {
        return (float) dBGain;
    }

    public void setdBGain(double dBGain) {
        this.dBGain = dBGain;
    }

    /** Records maxSeconds of sound under recordId on a thread of its own. */
    public void startStorage(int recordId, int maxSeconds) {
        this.recordId = recordId;
        this.maxSeconds = maxSeconds;
        secondLevels = new LeqStats();
        seconds = 0;
        stopRequested = false;
        storing = true;
        // The thread runs record, which uses the fields reset above.
        new Thread(this::record, "measurement").start();
    }

    public void stopStorage() {
        stopRequested = true;
    }

    private void record() {
        int minBuffer = AudioRecord.getMinBufferSize(AudioProcess.RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer holds at least one window of 16-bit samples, at 2 bytes each, or the platform
        // minimum if that is larger.
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioProcess.RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, AudioProcess.WINDOW * 2));
        try {
            audioRecord.startRecording();
            short[] window = new short[AudioProcess.WINDOW];
            while (!stopRequested && seconds < maxSeconds) {
                int read = 0;
                // AudioRecord.read may return fewer samples than asked, so reading goes on until
                // the window is full. A negative result is an error code and ends recording.
                while (read < window.length && !stopRequested) {
                    int n = audioRecord.read(window, read, window.length - read);
                    if (n < 0) {
                        stopRequested = true;
                    } else {
                        read += n;
                    }
                }
                AudioProcess.AudioMeasureResult result = audioProcess.process(window, dBGain);
                // Every result reaches the listener, but only those with non-null secondBands are
                // stored.
                if (result.secondBands != null) storeSecond(result.secondBands);
                listener.onAudioResult(result);
            }
            audioRecord.stop();
        } finally {
            // The finally block runs on a normal end and on an exception alike, so the recorder is
            // released and the record is finalised with the seconds stored so far.
            audioRecord.release();
            measurementManager.updateRecordFinal(recordId, (float) secondLevels.getLeqMean(), seconds);
            storing = false;
            listener.onStorageEnd(recordId);
        }
    }

    private void storeSecond(float[] bands) {
        Location location = lastLocation();
        // Location speed is in m/s, and ×3.6 gives km/h, so 10 m/s is stored as 36. Without a fix,
        // latitude and longitude are null and speed is 0.
        MeasurementManager.LeqBatch batch = new MeasurementManager.LeqBatch(new Storage.Leq(0, System.currentTimeMillis(),
                location == null ? null : location.getLatitude(), location == null ? null : location.getLongitude(),
                location == null || !location.hasSpeed() ? 0f : location.getSpeed() * 3.6f), AudioProcess.BANDS, bands);
        measurementManager.addLeqBatch(recordId, batch);
        // The combined level of all bands of this second feeds the record's mean.
        secondLevels.addLeq(batch.computeGlobalLeq());
        seconds++;
    }

    private Location lastLocation() {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }
}
