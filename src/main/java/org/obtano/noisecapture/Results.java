/*
 * Opens the local record whose id comes in the RESULTS_RECORD_ID extra and titles the screen with
 * its tag. A record without subtests hides the subtest panel and loads its band levels on a
 * background thread, to chart each band's mean and show an info line coloured by the record's mean
 * level. A record with subtests instead hands its tag and id to Subtests, which builds the subtest
 * panel.
 */
package org.obtano.noisecapture;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.obtano.noisecar.GetPlace;
import org.obtano.noisecar.Subtests;
import org.orbisgis.sos.LeqStats;

/**
 * Results of one local record: its info line and the mean spectrum; a test's subtests are chosen
 * with the subtest panel.
 */
public class Results extends MainActivity {
    public Storage.Record record;
    private BarChart chart;
    private TextView info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);
        MeasurementManager measurementManager = new MeasurementManager(this);
        // The id is -1 when the extra is absent.
        record = measurementManager.getRecord(getIntent().getIntExtra("RESULTS_RECORD_ID", -1));
        setTitle(getTitle() + " " + record.noisePartyTag);
        chart = findViewById(R.id.spectrumChart);
        info = findViewById(R.id.first_measure);
        initDrawer(record.id);
        // Whether the record has subtests chooses the branch. With subtests, test points are
        // created for index 0 and the stored subtest ids are restored.
        if (measurementManager.getSubtests(record.id).isEmpty()) {
            findViewById(R.id.test_subtests).setVisibility(View.GONE);
            AsyncTask.execute(new LoadMeasurements());
        } else {
            Subtests subtests = new Subtests().invoke(this, record.noisePartyTag);
            subtests.create_test_points(record.noisePartyTag, 0, false);
            subtests.setSubtestsIds(subtests.loadSubtestsIds(record.id));
        }
    }

    /** Loads the band levels of record and shows their means. */
    public class LoadMeasurements implements Runnable {
        @Override
        public void run() {
            List<Integer> freq = new ArrayList<>();
            List<Float[]> bandsLeq = new ArrayList<>();
            // The field is read once, so the whole run uses one record. A null record ends the
            // load without touching the views.
            Storage.Record shown = record;
            if (shown == null) return;
            new MeasurementManager(Results.this).getRecordLeqs(shown.id, freq, bandsLeq, null);
            List<String> labels = new ArrayList<>();
            List<BarEntry> entries = new ArrayList<>();
            // For band i, column i of every per-second row goes into one LeqStats. With 3
            // frequencies and 10 rows, this gives 3 bars, each from 10 values.
            for (int i = 0; i < freq.size(); i++) {
                LeqStats stats = new LeqStats();
                for (Float[] row : bandsLeq) stats.addLeq(row[i]);
                labels.add(Spectrogram.formatFrequency(freq.get(i)));
                // The x index i pairs each bar with the label at position i.
                entries.add(new BarEntry((float) stats.getLeqMean(), i));
            }
            String line = new GetPlace().setActivity(Results.this).getInfo(shown);
            // The text and entries are built in the background; only setting them on the views
            // runs on the UI thread.
            runOnUiThread(() -> {
                info.setText(line);
                info.setTextColor(NE_COLORS[getNEcatColors(shown.leqMean)]);
                BarDataSet set = new BarDataSet(entries, shown.noisePartyTag);
                set.setColors(new int[]{Color.rgb(0, 128, 255)});
                chart.setData(new BarData(labels, Collections.singletonList(set)));
                chart.invalidate();
            });
        }
    }
}
