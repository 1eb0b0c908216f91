/*
 * Uploads buffered sensing data from Storage to the configured server and schedules that upload
 * with the system alarm service. One lazily created instance holds the Context, logger and alarm
 * handles. startPeriodicUpload sets repeating broadcasts to UploadAlarmReceiver, and
 * stopPeriodicUpload cancels them with the PendingIntent kept from the start call. upload() checks
 * the ID and the minimum interval, archives local data, checks connectivity, sends gzipped JSON,
 * and clears the data and records the time only on an OK response.
 */
package ch.soltelix.sense.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import ch.soltelix.sense.SoltelixSense;
import ch.soltelix.sense.SoltelixSenseStatus;
import ch.soltelix.sense.logging.FileLogger;
import ch.soltelix.sense.logging.Logging;
import ch.soltelix.sense.receiver.UploadAlarmReceiver;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * offers functionality to upload collected sensing data to a server.
 * At each upload, the uploadable data gets sent to the server as gzipped JSON
 * and is cleared locally once the transfer succeeded.
 */
public class DataUploadManager {
    private static final String TAG = DataUploadManager.class.getSimpleName();
    /**
     * Created on the first getManager call with that call's Context; later calls return it
     * unchanged whatever Context they pass.
     */
    private static DataUploadManager mManager;
    private Context mContext;
    private FileLogger mLog;
    /**
     * Kept so stopPeriodicUpload can cancel the same alarm that startPeriodicUpload set.
     */
    private PendingIntent mAlarmPendingIntent;
    private AlarmManager mAlarmManager;

    private DataUploadManager(Context context) {
        mContext = context;
        mLog = Logging.getDefaultLogger(mContext);
    }

    public static DataUploadManager getManager(Context context) {
        if (mManager == null) {
            mManager = new DataUploadManager(context);
        }
        return mManager;
    }


    /**
     * Closing the GZIP stream writes the remaining compressed data and trailer before the bytes
     * are taken; reading the buffer earlier would give incomplete output. Text is encoded with the
     * platform default charset, and the string length is only an initial buffer size.
     */
    public static byte[] compress(String string) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream(string.length());
        GZIPOutputStream gos = new GZIPOutputStream(os);
        gos.write(string.getBytes());
        gos.close();
        byte[] compressed = os.toByteArray();
        os.close();
        return compressed;
    }

    /**
     * Check if there is any connectivity
     *
     * @return is connected
     */
    private boolean haveConnection() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True if any network whose type name is WIFI or MOBILE is connected; other network types
        // are not counted.
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        for (NetworkInfo ni : netInfo) {
            if ("WIFI".equalsIgnoreCase(ni.getTypeName()))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if ("MOBILE".equalsIgnoreCase(ni.getTypeName()))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * upload all buffered data to the Server and log the result
     * This should be called by a scheduler.
     */
    public synchronized void upload() {

        mLog.info(TAG, "upload()");
        // An ID of 0 stops the call before anything is archived or sent.
        if (SoltelixSense.getID(mContext) == 0) {
            return;
        }

        long now = System.currentTimeMillis();
        // With the last upload at 1,000,000 ms and a minimum interval of 600,000 ms, calls before
        // 1,600,000 ms return here. A last upload never set reads as 0, so the first call passes.
        if ((now - SoltelixSenseStatus.getLastUpload(mContext)) < SoltelixSense.getMinDataUploadInterval(mContext)) {
            return;
        }

        Storage store = Storage.getStorage(mContext);
        // Archiving runs before the connectivity check, so it happens even when no upload follows.
        store.archive();
        if (haveConnection()) {
            if (store.isDataAvailableForUpload()) {
                String url = SoltelixSense.getDataUploadUrl(mContext);
                String jsonString = store.getUploadableDataAsJsonString();
                try {
                    byte[] zippedData = compress(jsonString);
                    HttpRequest request = HttpRequest.post(url)
                            .authorization(SoltelixSense.getApiKey(mContext))
                            .contentType("application/json")
                            .header(HttpRequest.HEADER_CONTENT_ENCODING, HttpRequest.ENCODING_GZIP)
                            .send(zippedData);
                    // Data is cleared only after a successful response; on a failed response or an
                    // exception it stays for the next attempt. The recorded time is the one taken
                    // before the request.
                    if (request.ok()) {
                        mLog.info(TAG, "uploaded data.");
                        store.clearUploadableData();
                        SoltelixSenseStatus.setLastUpload(mContext, now);
                    } else {
                        mLog.info(TAG, "could not transfer data.");
                    }
                } catch (IOException e) {
                    store.logError(TAG, "could not gzip uploadable data", e);
                } catch (HttpRequest.HttpRequestException e) {
                    mLog.info(TAG, "HttpRequestException");
                }
            }
        }
    }

    /**
     * @see android.app.AlarmManager
     */
    public void startPeriodicUpload() {
        mLog.info(TAG, "startPeriodicUpload()");
        long alarmIntervalMS = SoltelixSense.getDataUploadInterval(mContext);
        Intent intent = new Intent(mContext, UploadAlarmReceiver.class);
        mAlarmPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot and can wake the device; the first alarm
        // fires one interval from now, then once every interval.
        mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + alarmIntervalMS, alarmIntervalMS, mAlarmPendingIntent);
    }

    public void stopPeriodicUpload() {
        // Does nothing unless startPeriodicUpload ran on this instance first.
        if (mAlarmManager != null) {
            mAlarmManager.cancel(mAlarmPendingIntent);
        }
    }

}
