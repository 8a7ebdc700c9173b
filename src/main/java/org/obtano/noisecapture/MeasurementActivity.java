/*
 * Measurement screen. Spinners pick the microphone, user, car and test type, and each pick is
 * written into MainActivity's shared static state. The record button then stores a new record
 * under the current test. MeasurementService calls back through Listener: onAudioResult with each
 * processed window, which is drawn on the spectrogram on the UI thread, and onStorageEnd when a
 * recording stops. After each recording, testFinished decides whether the test is complete; if so,
 * the test is uploaded on a worker thread and the outcome is shown in a toast. The country lookup
 * and the login both start on background threads from onCreate.
 */
package org.obtano.noisecapture;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.obtano.noisecar.CheckAudioInput;
import org.obtano.noisecar.GetLogin;
import org.obtano.noisecar.GetPlace;
import org.obtano.noisecar.MeasurementUploadPGSql;
import org.obtano.noisecar.SpectrogramSave;
import org.obtano.noisecar.Subtests;

/**
 * The measurement screen: user, car, test and microphone choice, the spectrogram and the recording of
 * the test's subtests, which go to the server once the test is complete.
 */
public class MeasurementActivity extends MainActivity implements MeasurementService.Listener {
    public Spinner users, userCars, test_type, microphoneGane;
    public String constraint = "";
    public String microphoneName = "";
    public int microphone_type;
    public boolean bluetoothConnected;
    public Menu rightMenu;
    public MeasurementService measurementService;
    public MeasurementManager measurementManager;
    public Subtests subtests;
    public SpectrogramSave spectrogramSave;
    /**
     * Id of the test record that recordings go under. Each test type pick sets it. 0 means there
     * is no parent, and then testFinished treats a single recording as a finished test.
     */
    public int parent_record_id = 0;
    public int redNoiseSaved = 0;
    public FirebaseRemoteConfig remoteConfig;
    private Spectrogram spectrogram;
    private CheckAudioInput checkAudioInput;
    private Chronometer chronometer;
    private View recordBtn, pauseBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measurement);
        // Points at the same configuration object as MainActivity's static field, which this field
        // hides.
        remoteConfig = MainActivity.remoteConfig;
        // Asks for the microphone and location together. The location thread below catches the
        // SecurityException thrown when location was not granted.
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        users = findViewById(R.id.spinner_users);
        userCars = findViewById(R.id.spinner_user_cars);
        test_type = findViewById(R.id.spinner_test_type);
        microphoneGane = findViewById(R.id.spinner_microphone);
        spectrogram = findViewById(R.id.spectrogram);
        chronometer = findViewById(R.id.chronometer_recording_time);
        recordBtn = findViewById(R.id.recordBtn);
        pauseBtn = findViewById(R.id.pauseBtn);
        // Pause stays disabled until a recording starts.
        pauseBtn.setEnabled(false);
        measurementManager = new MeasurementManager(this);
        measurementService = new MeasurementService(this, this);
        // Country from the last GPS fix, looked up off the UI thread. A denied permission leaves
        // currentCountry unchanged.
        new Thread(() -> {
            try {
                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                currentCountry = GetPlace.country(this, lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            } catch (SecurityException ignored) {
            }
        }).start();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        List<String> microphones = new ArrayList<>();
        // Three microphone names from the settings, with a numbered default for any name not set.
        for (int i = 1; i <= 3; i++) microphones.add(sharedPref.getString("settings_microphone_name" + i, "Microphone " + i));
        microphoneGane.setAdapter(new ArrayAdapter<>(this, R.layout.my_spiner_item1_blue, microphones));
        subtests = new Subtests().invoke(this, "");
        checkAudioInput = new CheckAudioInput().setActivity(this);
        spectrogramSave = new SpectrogramSave(this, spectrogram);
        // Each pick re-runs the audio input check for the newly chosen microphone.
        microphoneGane.setOnItemSelectedListener(new Selected(position -> {
            microphoneSelected = position;
            microphoneName = microphoneGane.getSelectedItem().toString();
            checkAudioInput.checkAudioInput(measurementService, microphoneGane);
        }));
        users.setOnItemSelectedListener(new Selected(position -> {
            userSelected = position;
            // a user line, or the bare mail GetLogin lists when it has no lines
            String[] line = users.getSelectedItem().toString().split("/");
            // A line with at least four '/'-separated fields carries the mail in the fourth field;
            // otherwise the whole text is the mail. Example: "a/b/c/d" gives "d".
            current_user_mail = line.length > 3 ? line[3] : line[0];
            List<String> plates = userCarPlates(current_user_mail);
            userCars.setAdapter(new ArrayAdapter<>(this, R.layout.my_spiner_item1_blue, plates));
            // Restores the saved car index only when it fits the new user's list of plates.
            if (carSelected >= 0 && carSelected < plates.size()) userCars.setSelection(carSelected);
            new GetLogin().saveState();
        }));
        userCars.setOnItemSelectedListener(new Selected(position -> {
            carSelected = position;
            // Replaces the value selectedCar gave at construction, so startRecording uses the
            // plate shown in the spinner.
            current_user_car = userCars.getSelectedItem().toString();
            new GetLogin().saveState();
        }));
        test_type.setOnItemSelectedListener(new Selected(position -> {
            testSelected = position;
            // Each test type pick builds that test's points and takes the returned parent id,
            // replacing any earlier one. The duration setting is read as a string and defaults to
            // 10 when it is unset or unreadable.
            parent_record_id = subtests.create_test_points(test_type.getSelectedItem().toString(),
                    (int) getDouble(sharedPref, "settings_recording_duration", 10), true);
            // rightMenu is null until onCreateOptionsMenu runs, and that method makes the same
            // call itself.
            if (rightMenu != null) spectrogramSave.visibilityForRedNoise(position);
        }));
        recordBtn.setOnClickListener(v -> startRecording());
        pauseBtn.setOnClickListener(v -> measurementService.stopStorage());

        checkAudioInput.checkAudioInput(measurementService, microphoneGane);
        initDrawer();
        GetLogin getLogin = new GetLogin().setActivity(this);
        setTestType();
        // Connectivity is tested off the UI thread, and login then runs back on the UI thread with
        // inet already set.
        new Thread(() -> {
            inet = GetLogin.Companion.isInet();
            runOnUiThread(getLogin::execute);
        }).start();
    }

    /** Fills the test types the logged user may run. */
    public void setTestType() {
        subtests.test_types = subtests.getTestTypes();
        test_type.setAdapter(new ArrayAdapter<>(this, R.layout.my_spiner_item1_blue, subtests.test_types));
        // Restores the saved test index only when it fits the new list.
        if (testSelected >= 0 && testSelected < subtests.test_types.length) test_type.setSelection(testSelected);
    }

    /** Mean speed of the located seconds. */
    public double speedAVG(List<MeasurementManager.LeqBatch> leqBatches) {
        double sum = 0;
        for (MeasurementManager.LeqBatch batch : leqBatches) sum += batch.leq.speed;
        // An empty list gives 0 instead of a division by zero. The mean covers every batch the
        // caller passes; example: speeds 10, 20 and 30 give 20.
        return leqBatches.isEmpty() ? 0 : sum / leqBatches.size();
    }

    private void startRecording() {
        // The row is created first so its id can carry the metadata and the stored seconds.
        int recordId = measurementManager.addRecord();
        // Binds the record to the parent, test, microphone, gain, user and car as they stand at
        // the click.
        measurementManager.updateRecordParentId(recordId, parent_record_id, subtests.getTestName(), microphoneName,
                measurementService.getdBGain(), current_user_mail, current_user_car);
        recordBtn.setEnabled(false);
        pauseBtn.setEnabled(true);
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
        // Storage is capped at the test's maximal measurement time.
        measurementService.startStorage(recordId, subtests.getMaximalMeasurementTime());
    }

    @Override
    public void onAudioResult(AudioProcess.AudioMeasureResult result) {
        // Posted to the UI thread because views are changed here.
        runOnUiThread(() -> {
            spectrogram.addSpectrum(result.result.fftResult, measurementService.getAudioProcess().getFFTFreqArrayStep());
            SpectrogramSave.Companion.shiftRectangleLeft();
            // Called after the spectrogram has received this window and the saved rectangle has
            // shifted left.
            spectrogramSave.invoke(0f, result);
        });
    }

    @Override
    public void onStorageEnd(int recordId) {
        runOnUiThread(() -> {
            chronometer.stop();
            recordBtn.setEnabled(true);
            pauseBtn.setEnabled(false);
            subtests.isStar();
            int finished = testFinished(recordId);
            if (finished > 0) {
                new Thread(() -> {
                    // The upload works over the network, so it runs on its own thread. An id of 0
                    // or less is shown as a failure.
                    int serverId = new MeasurementUploadPGSql(this, remoteConfig).uploadTest(finished);
                    runOnUiThread(() -> Toast.makeText(this, serverId > 0 ? getString(R.string.test_uploaded, serverId)
                            : getString(R.string.not_load_data), Toast.LENGTH_LONG).show());
                }).start();
            }
        });
    }

    /** The record to upload once its test is complete, else 0. */
    private int testFinished(int recordId) {
        // With no parent, the recording is a whole test by itself.
        if (parent_record_id == 0) return recordId;
        // A RedNoise test counts as finished after any one recording.
        if (subtests.testSelected().contains("RedNoise")) return parent_record_id;
        Set<String> recorded = new HashSet<>();
        for (Storage.Record record : measurementManager.getSubtests(parent_record_id)) recorded.add(record.noisePartyTag);
        Spinner points = findViewById(R.id.test_points);
        // Counts distinct subtest tags, and the test is complete once they are at least as many as
        // the entries in the test points spinner. Example: 3 points with subtests tagged A, A, B
        // give 2, so nothing is uploaded yet.
        return recorded.size() >= points.getCount() ? parent_record_id : 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_measurement, menu);
        rightMenu = menu;
        // Now that the menu exists, this applies the RedNoise visibility for the current test
        // type.
        spectrogramSave.visibilityForRedNoise(test_type.getSelectedItemPosition());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_print) {
            List<Integer> parents = measurementManager.getParentRecordIds();
            // Opens the newest test; with no tests stored, nothing opens.
            if (!parents.isEmpty()) startActivity(new Intent(this, Results.class).putExtra("RESULTS_RECORD_ID", parents.get(0)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Item selection listener that only needs the position. */
    private static final class Selected implements AdapterView.OnItemSelectedListener {
        interface OnPosition {
            void selected(int position);
        }

        private final OnPosition onPosition;

        Selected(OnPosition onPosition) {
            this.onPosition = onPosition;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Skips callbacks fired while the adapter has no selected item.
            if (parent.getSelectedItem() != null) onPosition.selected(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
