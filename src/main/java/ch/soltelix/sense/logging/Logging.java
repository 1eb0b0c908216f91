/*
 * Hands out one FileLogger per tag, creating it on first request and caching it in a map held by a
 * single process-wide instance. The logging switch is stored through SoltelixSenseStatus.
 * enableLogging and disableLogging apply that switch to every cached logger, while getLogger only
 * applies the off state to the logger it returns. deleteLogs passes the request on to each cached
 * logger's delete.
 */
package ch.soltelix.sense.logging;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import ch.soltelix.sense.SoltelixSenseStatus;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages the file loggers.
 * There is one {@link ch.soltelix.sense.logging.FileLogger}
 * for each logger name.
 */
public class Logging {

    private static Logging mManager;
    private static String TAG = "Logging";
    private Context mContext;
    private Map<String, FileLogger> mFileLogs;

    private Logging(Context context) {
        mContext = context;
        // The synchronized wrapper serializes each single get and put on the map.
        mFileLogs = Collections.synchronizedMap(new HashMap<String, FileLogger>());
    }

    /**
     * Created lazily from the first caller's context; later calls return that instance and ignore
     * their own context argument.
     */
    public static Logging getManager(Context context) {
        if (mManager == null) {
            mManager = new Logging(context);
        }
        return mManager;
    }

    public FileLogger getLogger(String serviceTag) {

        // On a miss the file is named after the tag, for example getLogger("default") writes to
        // default.log in the chosen directory.
        FileLogger logger = mFileLogs.get(serviceTag);
        if (logger == null) {
            File logDir = mContext.getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is not available, so internal
            // app storage is used instead.
            if (logDir == null) {
                // use internal storage
                logDir = mContext.getFilesDir();
            }
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            // A directory that exists but is not writable also falls back to internal storage.
            if (!logDir.canWrite()) {
                Log.d(TAG, "can't write log to: " + logDir.toString());
                logDir = mContext.getFilesDir();
                Log.d(TAG, "instead writing to: " + logDir.toString());
            }

            logger = new FileLogger(new File(logDir,
                    serviceTag + ".log"));
            mFileLogs.put(serviceTag, logger);
        }

        // This only turns a logger off; it never turns one back on, so a logger that was disabled
        // stays disabled until enableLogging runs.
        if (!SoltelixSenseStatus.isLogging(mContext)) {
            logger.disable();
        }
        return logger;
    }

    /**
     * Enables logging for all logs
     */
    public void enableLogging() {
        // The status is stored first, so loggers created later by getLogger are not disabled.
        SoltelixSenseStatus.setLogging(mContext, true);
        for (FileLogger log : mFileLogs.values()) {
            log.enable();
        }
    }

    /**
     * Disables logging for all logs
     */
    public void disableLogging() {
        SoltelixSenseStatus.setLogging(mContext, false);
        for (FileLogger log : mFileLogs.values()) {
            log.disable();
        }
    }

    /**
     * Deletes all logs
     */
    public void deleteLogs() {
        // Each delete closes the logger's file, removes it and reopens it only if the removal
        // succeeded.
        for (FileLogger log : mFileLogs.values()) {
            log.delete();
        }
    }

    public static FileLogger getDefaultLogger(Context context) {
        return Logging.getManager(context).getLogger("default");
    }

    public boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED gives true; a read-only mount or any other state gives false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
}
