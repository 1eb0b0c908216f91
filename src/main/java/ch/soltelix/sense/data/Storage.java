/*
 * Buffers sensed motion, track, location and log data in a local SQLite database and packs it into
 * JSON documents for upload. Callers get the single instance through getStorage. insertSteps,
 * insertTrack, insertLocation and the log methods post their writes to one background handler
 * thread, so the writes run in call order but off the caller's thread. archive marks a batch of
 * rows, aggregates motion and track rows per segment into a summary plus segment arrays, appends
 * stored JSON grouped by source, and saves the result as one row of the upload table before
 * deleting the batch. getUploadableDataAsJsonString then returns all stored documents as a JSON
 * array, and clearUploadableData empties them.
 */
package ch.soltelix.sense.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import ch.soltelix.sense.SoltelixSense;
import ch.soltelix.sense.logging.FileLogger;
import ch.soltelix.sense.logging.Logging;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Storage class is the single interface for local storage.
 * It allows sensed data to be stored locally until it is uploaded.
 */
public class Storage extends SQLiteOpenHelper {
	private static final String TAG = Storage.class.getSimpleName();
	private static final String DATABASE_NAME = "Storage"; //also used as file name
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_MOTION = "tab_motion";
    private static final String TABLE_TRACK = "tab_track";
    private static final String TABLE_JSON_DATA = "tab_json";
    private static final String TABLE_UPLOAD = "tab_upload";

	/**
	 * Status column shared by the motion, track and JSON tables; rows move to ARCHIVING while a
	 * batch is packed, and ARCHIVING rows are deleted once the batch is stored.
	 */
	private static final String STATUS = "status";
    private static final String DATA_SOURCE = "source";
    private static final int SENSED = 0;
    private static final int ARCHIVING = 1;
    /**
     * Column holding JSON text in both the JSON data table and the upload table.
     */
    private static final String KEY_JSON_DATA = "json";

    /**
     * ERROR and INFO are the level values stored in log rows; ERROR is also the source under which
     * the oversize notice from insertUploadData is stored.
     */
    public static final String ERROR = "error";
    public static final String INFO = "info";
    public static final String KEY_SOLTELIX_SENSE_LOG = "soltelix_sense_log";
    public static final String KEY_APPS = "apps";
    /**
     * Several of these short codes serve both as column names in the tables and as keys in the
     * archived JSON, so changing one changes both the schema and the uploaded format.
     */
    public static final String KEY_AVG_SPEED_IN_KMH = "sva";
    public static final String KEY_DATE = "d";
    public static final String KEY_DISTANCE_IN_M = "dm";
    public static final String KEY_DISTANCE_LOCATION_IN_M = "dmx";
    public static final String KEY_DISTANCE_STEPS_IN_M = "dms";
    public static final String KEY_HIGH_SPEED_IN_KMH = "svh";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_LOC_BEARING = "lb";
    public static final String KEY_LOC_ERROR = "le";
    public static final String KEY_LOC_LATITUDE = "la";
    public static final String KEY_LOC_LONGITUDE = "lo";
    public static final String KEY_LOC_SPEED_MPS = "lv";
    public static final String KEY_LOGGING = "logging";
    public static final String KEY_LOW_SPEED_IN_KMH = "svl";
    public static final String KEY_MOTION = "motion";
    public static final String KEY_SEG_END = "se";
    public static final String KEY_SEG_ID = "si";
    public static final String KEY_SEG_START = "ss";
    public static final String KEY_SPEED_IN_KMH = "sv";
    public static final String KEY_STEPS = "st";
    public static final String KEY_STEP_FREQ = "sf";
    public static final String KEY_SUMMARY = "summary";
    public static final String KEY_SYSTEM_INFO = "system";
    public static final String KEY_TIMESTAMP = "ts";
    public static final String KEY_TRACK = "track";
    public static final String KEY_WIFI = "wifi";

    // Logging Keys
    public static final String KEY_LOG_LEVEL = "level";
    public static final String KEY_TAG = "tag";
    public static final String KEY_MSG = "msg";
    public static final String KEY_STACK_TRACE = "stacktrace";

	// Database Creation
	private static final String SQL_CREATE_STEP_TABLE = "CREATE TABLE "
			+ TABLE_MOTION + " ("
			+ KEY_SEG_ID + " INTEGER,"
            + KEY_SEG_START + " INTEGER,"
            + KEY_SEG_END + " INTEGER,"
            + KEY_STEPS + " INTEGER,"
            + KEY_STEP_FREQ + " REAL,"
            + KEY_DISTANCE_IN_M + " INTEGER,"
            + KEY_SPEED_IN_KMH + " REAL,"
            + STATUS + " INTEGER)";
    private static final String SQL_CREATE_TRACK_TABLE= "CREATE TABLE "
            + TABLE_TRACK + " ("
            + KEY_SEG_ID + " INTEGER,"
            + KEY_SEG_START + " INTEGER,"
            + KEY_SEG_END + " INTEGER,"
            + KEY_DISTANCE_IN_M + " INTEGER,"
            + KEY_SPEED_IN_KMH + " REAL,"
            + STATUS + " INTEGER)";
    /**
     * Each row holds one finished archive document waiting for upload.
     */
    private static final String SQL_CREATE_UPLOAD_TABLE = "CREATE TABLE "
            + TABLE_UPLOAD + " ("
            + KEY_TIMESTAMP + " INTEGER ,"
            + KEY_JSON_DATA + " TEXT)";
    /**
     * Free-form JSON rows from any source; the source value becomes the key of its array in the
     * archive document.
     */
    private static final String SQL_CREATE_JSON_DATA_TABLE = "CREATE TABLE "
			+ TABLE_JSON_DATA + " ("
			+ KEY_TIMESTAMP + " INTEGER,"
			+ DATA_SOURCE + " TEXT,"
			+ KEY_JSON_DATA + " TEXT,"
			+ STATUS + " INTEGER)";

	/**
	 * Writable handle opened once in the constructor; archive and all reads use it on the caller's
	 * thread, while inserts use it on the handler thread.
	 */
	private SQLiteDatabase mDb;
    private static Storage mInstance;
    private Context mContext;
    /**
     * Runs the inserts posted by insert() one at a time on a dedicated thread, in the order they
     * were posted.
     */
    private Handler mHandler;
    private FileLogger mLog;

    /**
     * Opening the writable database runs onCreate on first use, so the tables exist before any
     * insert can be posted.
     */
    private Storage(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mDb = getWritableDatabase();
        mLog = Logging.getDefaultLogger(context);
        mContext = context;
        HandlerThread thread = new HandlerThread(getClass().getSimpleName());
        thread.start();
        mHandler = new Handler(thread.getLooper());
	}

	/**
	 * Returns the process-wide instance; only the context of the first call is kept, and later
	 * contexts are ignored.
	 */
	public static synchronized Storage getStorage(Context context) {
		if (mInstance == null) {
			mInstance = new Storage(context);
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_STEP_TABLE);
        db.execSQL(SQL_CREATE_TRACK_TABLE);
		db.execSQL(SQL_CREATE_UPLOAD_TABLE);
		db.execSQL(SQL_CREATE_JSON_DATA_TABLE);
	}

	/**
	 * Drops all four tables, including finished upload documents, and recreates them empty.
	 */
	private void resetDatabase(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MOTION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACK);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_JSON_DATA);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_UPLOAD);
		onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        resetDatabase(db);
	}

    /**
     * Passes dummy versions because onUpgrade ignores them and simply resets every table.
     */
    public void clearAllData() {
        onUpgrade(mDb, 0, 0);
    }

    /**
	 * Inserts motion data into the db.
	 * 
	 * @param ts_seg_start
	 *            -> time of segment start, used as segment id
	 * @param ts_start
	 *            -> start time of this entry
	 * @param ts_stop
	 *            -> stop time of this entry
	 * @param distance_in_m
	 *            -> distance in meters
	 * @param speed_in_kmh
	 *            -> speed in km/h
	 * @param steps
	 *            -> number of steps
	 * @param step_freq
	 *            -> step frequency
	 */
	public void insertSteps(long ts_seg_start, long ts_start, long ts_stop, long distance_in_m, double speed_in_kmh, long steps, double step_freq) {
		// Rows sharing ts_seg_start are later aggregated into one segment by archive.
		ContentValues entry = new ContentValues();
		entry.put(KEY_SEG_ID, ts_seg_start);
		entry.put(KEY_SEG_START, ts_start);
		entry.put(KEY_SEG_END, ts_stop);
		entry.put(KEY_STEPS, steps);
		entry.put(KEY_STEP_FREQ, step_freq);
		entry.put(KEY_DISTANCE_IN_M, distance_in_m);
        entry.put(KEY_SPEED_IN_KMH, speed_in_kmh);
		entry.put(STATUS, SENSED);
		insert(TABLE_MOTION, entry);
	}

    /**
     * Same as insertSteps without step count and frequency; rows with the same ts_seg_start form
     * one track segment on archive.
     */
    public void insertTrack(long ts_seg_start, long ts_start, long ts_stop, long distance_in_m, double speed_in_kmh) {
        ContentValues entry = new ContentValues();
        entry.put(KEY_SEG_ID, ts_seg_start);
        entry.put(KEY_SEG_START, ts_start);
        entry.put(KEY_SEG_END, ts_stop);
        entry.put(KEY_DISTANCE_IN_M, distance_in_m);
        entry.put(KEY_SPEED_IN_KMH, speed_in_kmh);
        entry.put(STATUS, SENSED);
        insert(TABLE_TRACK, entry);
    }

	/**
	 * Posts the write and returns at once, so a row is invisible to rows(), archive or any query
	 * until the posted task has run; the insert result is ignored, so failures never reach the
	 * caller.
	 */
	private void insert(final String table, final ContentValues entry) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mDb.insert(table, null, entry);
				Log.d(TAG,"insert");
			}
		});

	}

	public void insertLocation(long timestamp, double latitude, double longitude, float accuracy, float bearing, float speed_in_mps) {
		JSONObject json = new JSONObject();
		// If a put fails (org.json rejects NaN and infinite doubles), the keys put before it are
		// still stored.
		try {
			json.put(KEY_TIMESTAMP, timestamp);
			json.put(KEY_LOC_LATITUDE, latitude);
			json.put(KEY_LOC_LONGITUDE, longitude);
			json.put(KEY_LOC_ERROR, accuracy);
			json.put(KEY_LOC_SPEED_MPS, speed_in_mps);
			json.put(KEY_LOC_BEARING, bearing);
		} catch (JSONException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		// Stored as a JSON row with source location, so archive emits it in an array under the key
		// location.
		insertJsonData(KEY_LOCATION, json.toString());
	}

    /**
     * Writes synchronously on the archiving thread. A document larger than 1024*1024 = 1,048,576
     * bytes in the default charset is refused and an error row is queued instead; the false result
     * makes archiveHelper retry with a smaller batch.
     */
    private boolean insertUploadData(String jsonData) {
		boolean result = true;
		if (jsonData.getBytes().length > 1024 * 1024) {
			insertJsonData(ERROR, "{ \"error\" : \"tried to archive more than 1 MB of data at once.\"}");
			result = false;
		} else {
			ContentValues entry = new ContentValues();
			entry.put(KEY_JSON_DATA, jsonData);
			mDb.insert(TABLE_UPLOAD, null, entry);
		}
		return result;
	}

	/**
	 * No status is set here; the row joins a batch when markSensedDataForUpload updates it.
	 */
	public void insertJsonData(String source, String json) {
		ContentValues entry = new ContentValues();
		entry.put(DATA_SOURCE, source);
		entry.put(KEY_JSON_DATA, json);
		insert(TABLE_JSON_DATA, entry);
	}

	/**
	 * Joins the stored documents with commas inside brackets, each row already being JSON object
	 * text; two rows A and B give [A,B], and an empty table gives [].
	 */
	public String getUploadableDataAsJsonString() {
		StringBuilder str = new StringBuilder();
		str.append("[");
		String query = new SQL()
				.select(KEY_JSON_DATA)
				.from(TABLE_UPLOAD)
				.build();
		Cursor c = mDb.rawQuery(query, null);
		if (c.moveToFirst()) {
			// The last row is appended after the loop so that no trailing comma is written.
			while (!c.isLast()) {
				str.append(c.getString(0)).append(",");
				c.moveToNext();
			}
			str.append(c.getString(0));
		}
		c.close();
		str.append("]");
		return str.toString();
	}

	public void clearUploadableData() {
		mDb.delete(TABLE_UPLOAD, null, null);
	}
	
	/**
	 * The subquery picks up to limit rowids whatever their current status, and the update sets
	 * those rows to ARCHIVING so the aggregate queries and clearArchivedData see exactly this
	 * batch.
	 */
	private void markSensedDataForUpload(String table, int limit) {
			String subquery = new SQL()
				.select("rowid")
				.from(table)
				.limit(limit)
				.build();
		String update = new SQL()
				.update(table)
				.set(STATUS)
				.to(ARCHIVING)
				.where("rowid")
				.in(subquery)
				.build();
		Log.d(TAG, update);
		mDb.execSQL(update);
	}

	/**
	 * Deletes only rows of the packed batch; rows inserted meanwhile keep their status and wait
	 * for the next pass.
	 */
	private void clearArchivedData(String table) {
		String delete = new SQL()
				.delete()
				.from(table)
				.where(STATUS).is(ARCHIVING)
				.build();
		Log.d(TAG, delete);
		mDb.execSQL(delete);
	}

	/**
	 * Aggregates the ARCHIVING motion rows per segment id into one JSON object per segment, and
	 * totals steps and distance over all segments for the summary.
	 */
	private JSONObject getMotionData() throws JSONException {
		String query = new SQL()
				.select()
                .min(KEY_SEG_START)
                .max(KEY_SEG_END)
                .sum(KEY_STEPS)
                .avg(KEY_STEP_FREQ)
                .sum(KEY_DISTANCE_IN_M)
                .avg(KEY_SPEED_IN_KMH)
                .min(KEY_SPEED_IN_KMH)
                .max(KEY_SPEED_IN_KMH)
				.from(TABLE_MOTION)
				.where(STATUS).is(ARCHIVING)
				.groupBy(KEY_SEG_ID)
				.build();
		Log.d(TAG, query);
		Cursor cursor = mDb.rawQuery(query, null);
		JSONArray segments = new JSONArray();

		long total_distance = 0;
		long total_steps = 0;

		// Column indexes follow the order of the aggregate calls in the query above, so both must
		// change together.
		while (cursor.moveToNext()) {
            long start = cursor.getLong(0);
            long stop = cursor.getLong(1);
            long steps = cursor.getLong(2);
            double step_freq = cursor.getDouble(3);
            long dist = cursor.getLong(4);
            double avg_speed = cursor.getDouble(5);
            double min_speed = cursor.getDouble(6);
            double max_speed = cursor.getDouble(7);

            total_distance += dist;
			total_steps += steps;

			JSONObject json = new JSONObject();
			// The segment id written out is the earliest start among the segment's rows, not the
			// stored id.
			json.put(KEY_SEG_ID, start);
            json.put(KEY_SEG_START, start);
            json.put(KEY_SEG_END, stop);
			json.put(KEY_STEPS, steps);
            json.put(KEY_STEP_FREQ, step_freq);
            json.put(KEY_DISTANCE_IN_M, dist);
            json.put(KEY_AVG_SPEED_IN_KMH, avg_speed);
            json.put(KEY_LOW_SPEED_IN_KMH, min_speed);
            json.put(KEY_HIGH_SPEED_IN_KMH, max_speed);
			segments.put(json);
		}
		cursor.close();

		JSONObject summary = new JSONObject(SoltelixSense.getExtra(mContext));
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1; the packed number reads as year, month and
		// day digits, so month 3 and day 7 contribute 307.
		long date = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
		summary.put(KEY_DATE, date);
		summary.put(KEY_TIMESTAMP, System.currentTimeMillis());
		// Copying the extra keys again after d and ts means an extra key of either name overrides
		// them, while st, dm and dms written below always win.
		JSONObject extra = new JSONObject(SoltelixSense.getExtra(mContext));
		Iterator<String> itr = extra.keys();
		while (itr.hasNext()) {
			String key = itr.next();
			summary.put(key, extra.get(key));
		}

		summary.put(KEY_STEPS, total_steps);
		summary.put(KEY_DISTANCE_IN_M, total_distance);
        // dms keeps the step-based distance, because addTrackData may later raise dm to include
        // track distance.
        summary.put(KEY_DISTANCE_STEPS_IN_M, total_distance);

        JSONObject data = new JSONObject();
		data.put(KEY_SUMMARY, summary);
		data.put(KEY_MOTION, segments);
		return data;
	}

	/**
	 * Adds the ARCHIVING track rows the same way getMotionData does for motion rows, with distance
	 * and speeds but no steps.
	 */
	private JSONObject addTrackData(JSONObject data) throws JSONException {
        // The guard counts all track rows whatever their status; an empty table leaves data
        // unchanged and without dmx.
        if(rows(TABLE_TRACK) != 0) {
            String query = new SQL()
                    .select()
                    .min(KEY_SEG_START)
                    .max(KEY_SEG_END)
                    .sum(KEY_DISTANCE_IN_M)
                    .avg(KEY_SPEED_IN_KMH)
                    .min(KEY_SPEED_IN_KMH)
                    .max(KEY_SPEED_IN_KMH)
                    .from(TABLE_TRACK)
                    .where(STATUS).is(ARCHIVING)
                    .groupBy(KEY_SEG_ID)
                    .build();
            Cursor cursor = mDb.rawQuery(query, null);
            JSONArray segments = new JSONArray();

            long total_distance = 0;
            while (cursor.moveToNext()) {
                long start = cursor.getLong(0);
                long stop = cursor.getLong(1);
                long distance = cursor.getLong(2);
                double avg_speed = cursor.getDouble(3);
                double min_speed = cursor.getDouble(4);
                double max_speed = cursor.getDouble(5);

                total_distance += distance;

                JSONObject json = new JSONObject();
                json.put(KEY_SEG_ID, start);
                json.put(KEY_SEG_START, start);
                json.put(KEY_SEG_END, stop);
                json.put(KEY_DISTANCE_IN_M, distance);
                json.put(KEY_AVG_SPEED_IN_KMH, avg_speed);
                json.put(KEY_LOW_SPEED_IN_KMH, min_speed);
                json.put(KEY_HIGH_SPEED_IN_KMH, max_speed);
                segments.put(json);
            }
            cursor.close();

            JSONObject summary = data.getJSONObject(KEY_SUMMARY);
            // Example: motion distance 1200 and track distance 800 give dmx 800, dm 2000 and dms
            // 1200; with a track total of 0, dm stays at the motion distance and no track array is
            // added.
            summary.put(KEY_DISTANCE_LOCATION_IN_M, total_distance);
            if(total_distance > 0) {
                total_distance += summary.getLong(KEY_DISTANCE_IN_M);
                summary.put(KEY_DISTANCE_IN_M, total_distance);
                data.put(KEY_TRACK, segments);
            }
            data.put(KEY_SUMMARY, summary);
        }

		return data;
	}

	public void logError(String tag, String msg) {
		log(ERROR, tag, msg, null);
	}

    public void logError(String tag, String msg, Exception e) {
        log(ERROR, tag, msg, e);
    }

    public void logInfo(String tag, String msg) {
        log(INFO, tag, msg, null);
    }

    /**
     * Stores the entry as a JSON row with source logging, then mirrors the message and stack trace
     * text to the file logger through its error method, whatever the level.
     */
    private void log(String level, String tag, String msg, Throwable throwable) {
        JSONObject json = new JSONObject();
		try {
			json.put(KEY_TIMESTAMP, System.currentTimeMillis());
			json.put(KEY_LOG_LEVEL, level);
			json.put(KEY_TAG, tag);
			json.put(KEY_MSG, msg);
            if(throwable != null) {
                json.put(KEY_STACK_TRACE, Log.getStackTraceString(throwable));
            }
			insertJsonData(KEY_LOGGING, json.toString());
		} catch (JSONException e) {
			//intentionally empty
		}
		// Runs even when building the JSON failed, so the file log still receives the message.
		Logging.getDefaultLogger(mContext).error(tag, msg);
        Logging.getDefaultLogger(mContext).error(tag, Log.getStackTraceString(throwable));

	}

    /**
     * For each distinct source among ARCHIVING rows, parses every stored string of that source
     * into an array placed under the source name, so location rows become data.location.
     */
    private JSONObject addJsonData(JSONObject data) throws JSONException {
		// As in addTrackData, the guard counts every row whatever its status.
		if (rows(TABLE_JSON_DATA) != 0) {
			String query = new SQL()
					.select()
					.distinct(DATA_SOURCE)
					.from(TABLE_JSON_DATA)
					.where(STATUS).is(ARCHIVING)
					.build();
			Cursor cursor = mDb.rawQuery(query, null);
			while (cursor.moveToNext()) {
				String source = cursor.getString(0);
				JSONArray sourceData = new JSONArray();
				// double quotes inside the source are escaped for the quoted literal
				query = new SQL()
						.select(KEY_JSON_DATA)
						.from(TABLE_JSON_DATA)
						.where(STATUS).is(ARCHIVING)
						.and(DATA_SOURCE).is("\"" + String.valueOf(source).replace("\"", "\"\"") + "\"")
						.build();
				Cursor c = mDb.rawQuery(query, null);
				while (c.moveToNext()) {
					// A stored string that is not valid JSON throws here, and archiveHelper then
					// resets the whole database.
					JSONObject json = new JSONObject(c.getString(0));
					sourceData.put(json);
				}
				c.close();
				data.put(source, sourceData);
			}
			cursor.close();
		}
		return data;
	}

	/**
	 * Packs at most 1200 rows per table per pass; archiveHelper repeats passes until the motion
	 * and track tables are empty.
	 */
	public void archive() {
        mLog.info(TAG, "archive");
        archiveHelper(1200);
    }

    /**
     * Each pass marks a batch in the motion table and reads it, then does the same for the track
     * and JSON tables, so each aggregate query sees only its own table's batch.
     */
    private void archiveHelper(int limit) {
        // Only motion and track rows keep the loop going; JSON rows alone wait until motion or
        // track data arrives, while each pass still ships up to limit of them.
        while(isDataAvailableForArchiving()) {
            try {
                markSensedDataForUpload(TABLE_MOTION, limit);
                JSONObject data = getMotionData();
                markSensedDataForUpload(TABLE_TRACK, limit);
                data = addTrackData(data);
                markSensedDataForUpload(TABLE_JSON_DATA, limit);
                data = addJsonData(data);
                boolean successful = insertUploadData(data.toString());
                if (!successful) {
                    // The chunk goes back to SENSED, so the smaller passes take only part of it.
                    ContentValues sensed = new ContentValues();
                    sensed.put(STATUS, SENSED);
                    for (String table : new String[] {TABLE_MOTION, TABLE_TRACK, TABLE_JSON_DATA}) {
                        mDb.update(table, sensed, STATUS + "=?", new String[] {Integer.toString(ARCHIVING)});
                    }
                    // Halving from 1200 gives 600, 300, 150, 75, 37, 18, 9, 4 and finally 2; at
                    // limit 2 the half is 1, so that pass gives up and leaves the data stored.
                    if (limit / 2 >= 2) {
                        // the smaller passes archive the rest, or give up and keep it stored
                        archiveHelper(limit / 2);
                        // The outer loop must not resume at the larger limit, which would fail on
                        // the same rows again.
                        break;
                    } else {
                        //a single chunk is still too large to archive, give up
                        break;
                    }
                }

                // Reached only after the document is stored, so a refused document never loses its
                // batch.
                clearArchivedData(TABLE_MOTION);
                clearArchivedData(TABLE_TRACK);
                clearArchivedData(TABLE_JSON_DATA);
            } catch (JSONException e) {
                // The break ends archiving for this call; data sensed after the reset is archived
                // on the next call to archive.
                logError(TAG,"JSONException during archiving. Resetting db.", e);
                resetDatabase(mDb);
                break;
            }
        }
    }


	/**
	 * count(*) always yields exactly one row, so moveToFirst succeeds even for an empty table.
	 */
	private int rows(String table) {
		String query = new SQL()
				.select("count(*)")
				.from(table)
				.build();
		Cursor c = mDb.rawQuery(query, null);
		c.moveToFirst();
		int rows = c.getInt(0);
		c.close();
		return rows;
	}

	/**
	 * Counts finished documents only; sensed rows not yet archived do not count.
	 */
	public boolean isDataAvailableForUpload() {
		int rows = rows(TABLE_UPLOAD);
        mLog.info(TAG, "isDataAvailableForUpload(): %d", rows);
        return rows > 0;
	}

	/**
	 * Counts motion and track rows of any status, including rows of a batch that is being packed.
	 */
	public boolean isDataAvailableForArchiving() {
		int rows =  rows(TABLE_MOTION) + rows(TABLE_TRACK);
        mLog.info(TAG, "isDataAvailableForArchiving(): %d", rows);
        return rows > 0;
	}
}
