/*
 * Creates and opens the SQLite file with three tables: records, one leq row per stored second
 * keyed by record_id, and frequency_leq rows that tie band levels to a leq_id. Record and Leq are
 * immutable views of these rows, and Record reads a cursor row by column name. TAGS_INFO is a
 * fixed index-to-name list built once at class load.
 */
package org.obtano.noisecapture;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Local database of the measurements: records, their per-second leq rows and the band levels of each row.
 */
public class Storage extends SQLiteOpenHelper {
    private static final String DB_NAME = "Storage.db";
    /**
     * onUpgrade does nothing, so raising this number leaves existing tables as they are.
     */
    private static final int DB_VERSION = 1;

    /** Tags of the tags array, by index; ids above 18 are the solutions. */
    public static final List<TagInfo> TAGS_INFO = new ArrayList<>();
    static {
        String[] names = {"test", "road", "engine", "exhaust", "tyres", "wind", "door", "dashboard", "seat",
                "roof", "trunk", "wheel_arch", "floor", "mirror", "window", "radio", "horn", "brake", "other",
                "sol_door_seal", "sol_floor_mat", "sol_wheel_arch_liner", "sol_roof_pad", "sol_trunk_mat"};
        // Each tag's id is its position in names, so reordering the array changes the ids; index
        // 18 is other and 19 is the first solution.
        for (int i = 0; i < names.length; i++) TAGS_INFO.add(new TagInfo(i, names[i]));
    }

    public Storage(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Defaults give 0 or empty text to the columns an insert leaves out; record_id
        // autoincrements.
        db.execSQL("CREATE TABLE record (record_id INTEGER PRIMARY KEY AUTOINCREMENT, record_utc INTEGER, "
                + "parent_id INTEGER DEFAULT 0, leq_mean REAL DEFAULT 0, time_length INTEGER DEFAULT 0, "
                + "noiseparty_tag TEXT DEFAULT '', microphone TEXT DEFAULT '', gain REAL DEFAULT 0, "
                + "user_mail TEXT DEFAULT '', user_car TEXT DEFAULT '', description TEXT DEFAULT '', speed REAL DEFAULT 0)");
        db.execSQL("CREATE TABLE leq (leq_id INTEGER PRIMARY KEY AUTOINCREMENT, record_id INTEGER, leq_utc INTEGER, "
                + "latitude REAL, longitude REAL, speed REAL DEFAULT 0)");
        // This table has no key. Rows are tied to leq rows only by equal leq_id values, and the
        // frequencies of one second share a leq_id.
        db.execSQL("CREATE TABLE frequency_leq (leq_id INTEGER, frequency INTEGER, spl REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static class TagInfo {
        public final int id;
        public final String name;

        TagInfo(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Record {
        public final int id;
        public final long utc;
        public final int parentId;
        public final float leqMean;
        public final int timeLength;
        public final String noisePartyTag;
        public final String microphone;
        public final float gain;
        public final String userMail;
        public final String userCar;
        public final String description;
        public final float speed;

        /** No record: id 0, no level, empty texts. */
        Record() {
            id = 0;
            utc = 0;
            parentId = 0;
            leqMean = 0;
            timeLength = 0;
            noisePartyTag = microphone = userMail = userCar = description = "";
            gain = speed = 0;
        }

        /**
         * Columns are looked up by name, so the cursor may hold them in any order but must contain
         * all twelve; a missing one makes getColumnIndexOrThrow throw IllegalArgumentException.
         */
        Record(Cursor c) {
            id = c.getInt(c.getColumnIndexOrThrow("record_id"));
            utc = c.getLong(c.getColumnIndexOrThrow("record_utc"));
            parentId = c.getInt(c.getColumnIndexOrThrow("parent_id"));
            leqMean = c.getFloat(c.getColumnIndexOrThrow("leq_mean"));
            timeLength = c.getInt(c.getColumnIndexOrThrow("time_length"));
            // The table defaults text columns to '', but getString gives null for a NULL stored in
            // an existing row.
            noisePartyTag = c.getString(c.getColumnIndexOrThrow("noiseparty_tag"));
            microphone = c.getString(c.getColumnIndexOrThrow("microphone"));
            gain = c.getFloat(c.getColumnIndexOrThrow("gain"));
            userMail = c.getString(c.getColumnIndexOrThrow("user_mail"));
            userCar = c.getString(c.getColumnIndexOrThrow("user_car"));
            description = c.getString(c.getColumnIndexOrThrow("description"));
            speed = c.getFloat(c.getColumnIndexOrThrow("speed"));
        }
    }

    /** One second of a record: time, place and speed. */
    public static class Leq {
        public final int leqId;
        public final long leqUtc;
        /**
         * Boxed so that a second without a position fix can hold null.
         */
        public final Double latitude;
        public final Double longitude;
        /**
         * MeasurementService fills this in km/h.
         */
        public final float speed;

        public Leq(int leqId, long leqUtc, Double latitude, Double longitude, float speed) {
            this.leqId = leqId;
            this.leqUtc = leqUtc;
            this.latitude = latitude;
            this.longitude = longitude;
            this.speed = speed;
        }
    }
}
