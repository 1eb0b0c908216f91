package ch.soltelix.sense.logging;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Writes tab-separated log lines to one file. Every write is posted to this logger's own
 * HandlerThread, so entries are written one at a time in the order they were posted.
 */
public class FileLogger {
    private static final String TAG = FileLogger.class.getSimpleName();
    /** The separator used to separate different fields in the log */
    private static final String SEP = "\t";
    /** Handler to process all logging requests sequentially */
    private Handler mHandler;
    /** Internal flag for appending */
    private boolean mAppend;
    /** Specifies if log events should be buffered in order to reduce
     * I/O. This could generate a delay in the log.
     */
    private boolean mBuffer;
    /** Used to format time of log events */
    private SimpleDateFormat mDateFormatter;
    /** Internal flag to indicate if the Logger is generating logs */
    private boolean mEnabled;
    /** The FileWriter instance to write to the log file */
    private FileWriter mFileWriter;
    /** The log file */
    private File mLogFile;
    private LoggerListener mListener;
    private String mName;

    public FileLogger(File logFile) {
        HandlerThread ht = new HandlerThread(getClass().getSimpleName());
        ht.start();
        mHandler = new Handler(ht.getLooper());
        mLogFile = logFile;
        init();
    }

    private void init() {
        Log.i(TAG, "init() " + mLogFile.getAbsolutePath());
        mAppend = true;
        mDateFormatter = new SimpleDateFormat("HH:mm:ss");
        mName = mLogFile.getName();
        // Drops the extension to get the name passed to listeners, so "default.log" gives
        // "default". The file name must contain a dot; with none, lastIndexOf returns -1 and
        // substring throws.
        mName = mName.substring(0, mName.lastIndexOf("."));
        mEnabled = true;
        mBuffer = false;
        openLogFile();
    }

    public synchronized void enable() {
        mEnabled = true;
    }

    public synchronized void disable() {
        mEnabled = false;
    }

    /**
     * mEnabled is checked on the caller's thread when log() is called. A message that is already
     * queued is still written after disable().
     */
    private void log(final String tag, final String message, final Object... args) {
        if (mEnabled) {
            // Captured here because run() executes on the handler thread, whose id would be logged
            // instead.
            final long thread_id = Thread.currentThread().getId();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The timestamp is taken when the queued task runs, not when log() was called.
                    long now = System.currentTimeMillis();
                    String msg = tag + SEP + message;
                    // format the message if formatting arguments were specified
                    if (args != null) {
                        // Calling without arguments passes an empty array, not null, so the text
                        // is always formatted: a literal '%' in the tag or message must be written
                        // "%%". If formatting fails, the unformatted text is written.
                        try {
                            msg = String.format(Locale.US, msg, args);
                        } catch (IllegalFormatException e) {
                            Log.e(TAG, "Illegal format: " + msg);
                            Log.e(TAG, e.toString());
                        }
                    }
                    // log format: timestamp | thread id | tag | message
                    String logmsg = mDateFormatter.format(now) + SEP
                            + thread_id + SEP
                            + msg + "\n";
                    // For example, "14:03:07\t12\tMain\tERROR\tdisk full\n" for an error() call
                    // from thread 12.
                    writeToLogFile(logmsg);
                    // The listener is called on the handler thread and gets the whole line,
                    // including the trailing newline.
                    if (mListener != null) {
                        mListener.onLog(now, mName, logmsg);
                    }
                }
            });
        }
    }

    /**
     * If opening fails, mFileWriter keeps its previous value, which is null on the first open; lines
     * are then dropped.
     */
    private void openLogFile() {
        try {
            // create a new writer instance. If mAppend is true, writes to the
            // end of mLogFile until mFileWriter.close() is called.
            mFileWriter = new FileWriter(mLogFile, mAppend);
        } catch (IOException e) {
            Log.e(TAG, "Could not open logfile for write. " + mLogFile.getAbsolutePath());
        }
    }

    private synchronized void writeToLogFile(String logmsg) {
        if (mFileWriter == null) {
            return;
        }
        try {
            mFileWriter.write(logmsg);
            // In unbuffered mode every line is flushed, so the file is always current. Buffered
            // lines stay in the writer until a flush or close.
            if (!mBuffer) {
                mFileWriter.flush();
            }
        } catch (IOException e) {
            Log.e(TAG, "could not write to " + mLogFile.getAbsolutePath());
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void closeLogFile() {
        if (mFileWriter == null) {
            return;
        }
        try {
            mFileWriter.close();
        } catch (IOException e) {
            Log.e(TAG, "Could not close log file. " + mLogFile.getAbsolutePath());
        }
    }

    /**
     * Logs an info level message.
     * @param tag
     * @param msg
     * @param args
     */
    public void info(String tag, String msg, Object... args) {
        log(tag, msg, args);
    }

    public void error(String tag, String msg, Object... args) {
        // Error lines carry an extra "ERROR" field, so they have one more column than info and
        // debug lines.
        log(tag, "ERROR" + SEP + msg, args);
    }

    /**
     * Logs an debug level message.
     * @param tag
     * @param msg
     * @param args
     */
    public void debug(String tag, String msg, Object... args) {
        log(tag, msg, args);
    }

    /** Deletes the log file. If the log file could not be deleted,
     * an error message is issued, otherwise a new log file is opened.
     */
    public synchronized void delete() {
        // Runs on the caller's thread, not the handler thread; writes wait until it is done.
        closeLogFile();
        // If the delete fails, the writer stays closed, and later writes end in the IOException
        // branch of writeToLogFile.
        if (!mLogFile.delete()) {
            Log.e(TAG, "Could not delete log file: " + mLogFile.getAbsolutePath());
        } else {
            openLogFile();
        }
    }

    public interface LoggerListener {
        void onLog(long now, String logger, String message);
    }

    public void registerListener(LoggerListener listener) {
        mListener = listener;
    }

    public void unregisterListener() {
        mListener = null;
    }

    public void setBuffered(boolean value) {
        mBuffer = value;
    }

    /** Reads the last n lines from the log file.
     * @param n
     * @return The last n lines from the log file
     */
    public String readLastNLines(int n) {
        // Returns an empty string when the file is missing, unreadable or empty.
        String log = "";
        if (mLogFile.exists() && mLogFile.canRead() && mLogFile.length() != 0) {
            // n must not be negative, or the array allocation throws.
            String[] lines = new String[n];
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new ReverseLineInputStream(mLogFile)))) {
                // Lines come back last-first, so the array is filled from the end to keep file
                // order.
                for (int i = n - 1; i >= 0; i--) {
                    lines[i] = in.readLine();
                }
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < lines.length; i++) {
                // With fewer than n lines in the file, the leading slots stay null and are skipped
                // here.
                if (lines[i] == null) {
                    continue;
                }
                builder.append(lines[i]).append("\n");
            }
            log = builder.toString();
        }
        return log;
    }
}
