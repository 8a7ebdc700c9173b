/*
 * Local record store on top of Storage's SQLite database. Records form a tree through parent_id,
 * where 0 marks a top-level test. Each record owns leq rows, one per second with time, location
 * and speed, and each leq row owns one frequency_leq row per band. A recording is written by
 * addRecord, then updateRecordParentId at the start, addLeqBatch for each second and
 * updateRecordFinal at the end. addRecordCopy makes a subtest by moving existing leq rows under a
 * new child. The readers rebuild LeqBatch objects through readBatches and derive lists, maxima and
 * means from them. All instances share one static Storage.
 */
package org.obtano.noisecapture;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.orbisgis.sos.LeqStats;

/**
 * Reads and writes the records of the local Storage.
 */
public class MeasurementManager {
    private static Storage storage;
    private static Context storageContext;

    public MeasurementManager(Context context) {
        // One helper, so one connection, for the whole application: the service writes while the screens read
        synchronized (MeasurementManager.class) {
            // All screens share one application context, so only the first instance, or one from
            // another application context, opens a new helper; the old helper is closed before it
            // is replaced.
            if (storageContext != context.getApplicationContext()) {
                if (storage != null) storage.close();
                storageContext = context.getApplicationContext();
                storage = new Storage(storageContext);
            }
        }
    }

    private static SQLiteDatabase db() {
        // Reads go through the writable database too, so readers and writers share the one handle
        // the helper keeps open.
        return storage.getWritableDatabase();
    }

    public interface ProgressionCallBack {
        /**
         * Receives the number of seconds before any is read.
         */
        void onCreateCursor(int recordCount);

        /** @return false to stop reading */
        boolean onCursorNext();

        /**
         * Called once reading ends, even when the loop stops early or throws.
         */
        void onDeleteCursor();
    }

    /** One second of a record with its band levels. */
    public static class LeqBatch {
        public final Storage.Leq leq;
        public final int[] frequencies;
        public final float[] spl;

        public LeqBatch(Storage.Leq leq, int[] frequencies, float[] spl) {
            this.leq = leq;
            this.frequencies = frequencies;
            this.spl = spl;
        }

        /** Energetic sum of the band levels. */
        public double computeGlobalLeq() {
            double energy = 0;
            for (float v : spl) energy += Math.pow(10, v / 10.0);
            // Example: two bands at 60 dB each give 10·log10(2·10⁶), about 63.0 dB. An empty spl
            // array gives log10(0), which is negative infinity.
            return 10 * Math.log10(energy);
        }
    }

    public int addRecord() {
        ContentValues values = new ContentValues();
        values.put("record_utc", System.currentTimeMillis());
        // SQLite's insert returns -1 when the row cannot be added, and the cast keeps that -1.
        return (int) db().insert("record", null, values);
    }

    public void updateRecordParentId(int recordId, int parentId, String testName, String microphone, float gain,
                                     String userMail, String userCar) {
        ContentValues values = new ContentValues();
        values.put("parent_id", parentId);
        values.put("noiseparty_tag", testName);
        values.put("microphone", microphone);
        values.put("gain", gain);
        values.put("user_mail", userMail);
        values.put("user_car", userCar);
        // Touches only the row with this id; an unknown id changes nothing.
        db().update("record", values, "record_id = ?", new String[]{String.valueOf(recordId)});
    }

    /** Closes a record with its mean level and length in seconds. */
    public void updateRecordFinal(int recordId, float leqMean, int timeLength) {
        ContentValues values = new ContentValues();
        values.put("leq_mean", leqMean);
        values.put("time_length", timeLength);
        db().update("record", values, "record_id = ?", new String[]{String.valueOf(recordId)});
    }

    public void addLeqBatch(int recordId, LeqBatch batch) {
        insertLeq(db(), recordId, batch);
    }

    private static void insertLeq(SQLiteDatabase db, int recordId, LeqBatch batch) {
        ContentValues values = new ContentValues();
        values.put("record_id", recordId);
        values.put("leq_utc", batch.leq.leqUtc);
        values.put("latitude", batch.leq.latitude);
        values.put("longitude", batch.leq.longitude);
        values.put("speed", batch.leq.speed);
        // The band rows need this new leq row's id, so the leq row is inserted first.
        long leqId = db.insert("leq", null, values);
        // frequencies and spl are paired by index, so spl must be at least as long as frequencies.
        for (int i = 0; i < batch.frequencies.length; i++) {
            ContentValues band = new ContentValues();
            band.put("leq_id", leqId);
            band.put("frequency", batch.frequencies[i]);
            band.put("spl", batch.spl[i]);
            db.insert("frequency_leq", null, band);
        }
    }

    /** A subtest record made of a part of another record: its leq rows move out of the recording under the new record. */
    public int addRecordCopy(int parentId, float leqMean, int timeLength, String description, String testName,
                             float speed, List<Integer> leqIds) {
        SQLiteDatabase db = db();
        // Read first so the child can inherit the parent's microphone, gain, user and car.
        Storage.Record parent = getRecord(db, parentId);
        ContentValues values = new ContentValues();
        values.put("record_utc", System.currentTimeMillis());
        values.put("parent_id", parentId);
        values.put("leq_mean", leqMean);
        values.put("time_length", timeLength);
        values.put("description", description);
        values.put("noiseparty_tag", testName);
        values.put("speed", speed);
        // A missing parent leaves those columns unset in the new row.
        if (parent != null) {
            values.put("microphone", parent.microphone);
            values.put("gain", parent.gain);
            values.put("user_mail", parent.userMail);
            values.put("user_car", parent.userCar);
        }
        int id = (int) db.insert("record", null, values);
        ContentValues moved = new ContentValues();
        moved.put("record_id", id);
        // Re-points each listed leq row to the new record, so it leaves the recording it came
        // from. Its band rows follow through leq_id.
        for (Integer leqId : leqIds) db.update("leq", moved, "leq_id = ?", new String[]{String.valueOf(leqId)});
        return id;
    }

    private static Storage.Record getRecord(SQLiteDatabase db, int recordId) {
        try (Cursor c = db.rawQuery("SELECT * FROM record WHERE record_id = ?", new String[]{String.valueOf(recordId)})) {
            // Returns null when no row matches, and only the first matching row is used.
            return c.moveToFirst() ? new Storage.Record(c) : null;
        }
    }

    /** The record, or one with id 0 and no level when there is none. */
    public Storage.Record getRecord(int recordId) {
        Storage.Record record = getRecord(db(), recordId);
        return record != null ? record : new Storage.Record();
    }

    /** Id of the record with this test name under the parent, or 0. */
    public int getRecordId(int parentId, String testName) {
        // When a test name repeats under one parent, the newest match wins.
        try (Cursor c = db().rawQuery("SELECT record_id FROM record WHERE parent_id = ? AND noiseparty_tag = ? ORDER BY record_id DESC",
                new String[]{String.valueOf(parentId), testName})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Ids of the top-level records that hold a measurement or subtests, newest first. */
    public List<Integer> getParentRecordIds() {
        List<Integer> ids = new ArrayList<>();
        // A top-level record counts when it has a level of its own or is the parent of any record.
        // An empty record with neither is left out.
        try (Cursor c = db().rawQuery("SELECT record_id FROM record WHERE parent_id = 0 AND (leq_mean > 0 "
                + "OR record_id IN (SELECT parent_id FROM record)) ORDER BY record_id DESC", null)) {
            while (c.moveToNext()) ids.add(c.getInt(0));
        }
        return ids;
    }

    /** Children of a record, oldest first. */
    public List<Storage.Record> getSubtests(int parentId) {
        List<Storage.Record> records = new ArrayList<>();
        try (Cursor c = db().rawQuery("SELECT * FROM record WHERE parent_id = ? ORDER BY record_id", new String[]{String.valueOf(parentId)})) {
            while (c.moveToNext()) records.add(new Storage.Record(c));
        }
        return records;
    }

    /**
     * where is SQL text supplied by callers in this class, and arg is bound to its single
     * placeholder.
     */
    private static void readBatches(SQLiteDatabase db, String where, String arg, Map<Integer, LeqBatch> batches) {
        Map<Integer, Storage.Leq> leqs = new LinkedHashMap<>();
        Map<Integer, List<float[]>> bands = new LinkedHashMap<>();
        // The inner join drops any leq row that has no band rows.
        try (Cursor c = db.rawQuery("SELECT l.leq_id, l.leq_utc, l.latitude, l.longitude, l.speed, f.frequency, f.spl "
                + "FROM leq l JOIN frequency_leq f ON f.leq_id = l.leq_id WHERE " + where + " ORDER BY l.leq_id, f.frequency",
                new String[]{arg})) {
            while (c.moveToNext()) {
                int leqId = c.getInt(0);
                // Rows arrive grouped by leq_id. The first row of a group creates the Leq, and the
                // later ones only add bands.
                if (!leqs.containsKey(leqId)) {
                    leqs.put(leqId, new Storage.Leq(leqId, c.getLong(1), c.isNull(2) ? null : c.getDouble(2),
                            c.isNull(3) ? null : c.getDouble(3), c.getFloat(4)));
                    bands.put(leqId, new ArrayList<>());
                }
                // Frequency and level travel as one float pair until the arrays are built below.
                bands.get(leqId).add(new float[]{c.getInt(5), c.getFloat(6)});
            }
        }
        for (Map.Entry<Integer, Storage.Leq> leq : leqs.entrySet()) {
            List<float[]> b = bands.get(leq.getKey());
            int[] frequencies = new int[b.size()];
            float[] spl = new float[b.size()];
            for (int i = 0; i < b.size(); i++) {
                frequencies[i] = (int) b.get(i)[0];
                spl[i] = b.get(i)[1];
            }
            batches.put(leq.getKey(), new LeqBatch(leq.getValue(), frequencies, spl));
        }
    }

    /**
     * The leq rows of a record.
     * @param withCoordinatesOnly keep the rows that have a location
     * @param limit at most this many rows, 0 for all
     */
    public List<LeqBatch> getRecordLocations(int recordId, boolean withCoordinatesOnly, int limit) {
        // A LinkedHashMap keeps the leq_id order of the query.
        Map<Integer, LeqBatch> batches = new LinkedHashMap<>();
        readBatches(db(), "l.record_id = ?", String.valueOf(recordId), batches);
        List<LeqBatch> result = new ArrayList<>();
        for (LeqBatch batch : batches.values()) {
            // limit counts the rows kept, so rows skipped for lacking a location do not use it up.
            if (limit > 0 && result.size() >= limit) break;
            if (!withCoordinatesOnly || batch.leq.latitude != null) result.add(batch);
        }
        return result;
    }

    /** Band levels of each second of a record; the frequencies fill freq. */
    public void getRecordLeqs(int recordId, List<Integer> freq, List<Float[]> bandsLeq, ProgressionCallBack callBack) {
        List<LeqBatch> batches = getRecordLocations(recordId, false, 0);
        // a record without seconds still has the bands, so that a compare gets a row per band
        if (batches.isEmpty()) for (int f : AudioProcess.BANDS) freq.add(f);
        if (callBack != null) callBack.onCreateCursor(batches.size());
        try {
            for (LeqBatch batch : batches) {
                // Otherwise freq comes from the first second, and only when the caller passed an
                // empty list. The frequencies of later seconds are not checked.
                if (freq.isEmpty()) for (int f : batch.frequencies) freq.add(f);
                Float[] row = new Float[batch.spl.length];
                for (int i = 0; i < row.length; i++) row[i] = batch.spl[i];
                bandsLeq.add(row);
                // A callback that returns false ends the reading after the current row.
                if (callBack != null && !callBack.onCursorNext()) break;
            }
        } finally {
            if (callBack != null) callBack.onDeleteCursor();
        }
    }

    /** The loudest located second of a record and its children, or null. */
    public Storage.Leq getLeqMax(Storage.Record record) {
        // Takes the record's own located seconds plus those of its direct children.
        List<LeqBatch> batches = new ArrayList<>(getRecordLocations(record.id, true, 0));
        for (Storage.Record sub : getSubtests(record.id)) batches.addAll(getRecordLocations(sub.id, true, 0));
        LeqBatch max = null;
        for (LeqBatch batch : batches) {
            // The comparison is strictly greater, so among equal levels the first one found is
            // kept.
            if (max == null || batch.computeGlobalLeq() > max.computeGlobalLeq()) max = batch;
        }
        return max == null ? null : max.leq;
    }

    /** Energetic mean of the levels of a test's subtests; the test's own level when it has none. */
    public float getAvrSubtest(int parentId) {
        List<Storage.Record> subtests = getSubtests(parentId);
        // With no subtests it falls back to the record's own level; getRecord never returns null.
        if (subtests.isEmpty()) return getRecord(parentId).leqMean;
        LeqStats stats = new LeqStats();
        for (Storage.Record sub : subtests) {
            // Subtests without a positive level are left out of the mean.
            if (sub.leqMean > 0) stats.addLeq(sub.leqMean);
        }
        return (float) stats.getLeqMean();
    }
}
