/*
 * Records nearby Wi-Fi access points each time the system delivers scan results. When Wi-Fi
 * scanning is enabled in config, start() registers a receiver that runs on the given Handler's
 * thread. The receiver throttles broadcasts and drops scans that share most access points with the
 * previous one. It stores up to 15 access points as numbers, with a location fix attached when
 * that fix is fresh and accurate; stop() unregisters the receiver.
 */
package ch.soltelix.sense.sensing.detector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import ch.soltelix.sense.data.Storage;
import ch.soltelix.sense.sensing.SoltelixSenseConfig;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detects surrounding WIFI networks.
 *
 * Filters out similar scans; a recent accurate location is attached to the scan if available.
 *
 */
public class WifiDetector implements Detector{
    private static final String TAG = WifiDetector.class.getName();

    private WifiManager mWifiManager;
    private Context mContext;
    private BroadcastReceiver mReceiver;
    private long mLastReceivedTimestamp;
    private Handler mHandler;
    private Storage mStorage;
    /**
     * Scan that was last stored, or whose storing was last attempted; the next scan is compared
     * with it.
     */
    private ScanResult[] mLastScan;
    private FusedLocationProvider mLocationProvider;

    /**
     * Constructor.
     */
    public WifiDetector(Context context, FusedLocationProvider locationProvider, Handler handler) {
        // Save the context
        mContext = context;
        // Zero lets the first broadcast pass the 10 s throttle.
        mLastReceivedTimestamp = 0;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mStorage = Storage.getStorage(mContext);
        mHandler = handler;

        mLocationProvider = locationProvider;
    }

    @Override
    public void start() {
        // When disabled nothing is registered and mReceiver stays null, so stop() does nothing.
        if (SoltelixSenseConfig.getInstance(mContext).isWifiScanningEnabled()) {
            mReceiver = new ScanResultsReceiver();
            mContext.registerReceiver(mReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), null, mHandler);
        }
    }

    @Override
    public void stop() {
        // Unregister broadcast receiver
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            // Clearing the reference keeps a second stop() from unregistering again, which would
            // throw IllegalArgumentException.
            mReceiver = null;
        }
    }

    /**
     * Ratio of shared BSSIDs to all BSSIDs across both scans, with a threshold of 0.8. With 10
     * each and 9 shared, 9 / 11 ≈ 0.82 counts as similar, while 8 shared gives 8 / 12 ≈ 0.67. A
     * null side, as before the first scan, counts as different, and the caller passes only
     * non-empty scans, so the union is never empty.
     */
    private boolean similar(ScanResult [] a, ScanResult [] b) {
        if (a == null || b == null) return false;
        Set<String> intersection = new HashSet<>(a.length);
        Set<String> union = new HashSet<>(a.length);
        for(ScanResult r : a) {
            intersection.add(r.BSSID);
            union.add(r.BSSID);
        }
        Set<String> bb = new HashSet<>(b.length);
        for(ScanResult r : b) {
            bb.add(r.BSSID);
        }
        intersection.retainAll(bb); // Intersection
        union.addAll(bb); // Union
        if ((double) intersection.size() / union.size() > 0.8) return true;
        return false;
    }

    private class ScanResultsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            long timestamp = System.currentTimeMillis();
            // Process at most one scan every 10 s
            if (timestamp - mLastReceivedTimestamp < 10000) return;

            ScanResult[] results;
            try {
                // A missing result list surfaces as a NullPointerException, and the broadcast is
                // then dropped.
                results = mWifiManager.getScanResults().toArray(new ScanResult[0]);
            }
            catch (NullPointerException e) {
                return;
            }

            if (results.length == 0) return;

            // Discard the scan if it is similar to the previous one
            if (similar(mLastScan, results)) return;

            try {
                int noScans = results.length;

                JSONArray aps = new JSONArray();

                // Only the first 15 entries, in the order returned, are kept.
                for (int i = 0; i < Math.min(noScans, 15); i++) {
                    aps.put(MACAddress.valueOf(results[i].BSSID).toLong());
                }
                JSONObject obj = new JSONObject();
                obj.put("ts", timestamp);
                obj.put("aps", aps);

                Location location = mLocationProvider.getLastKnownLocation();

                // The fix must be less than 5000 ms older than the scan and more accurate than 30
                // m.
                if (location != null && (timestamp - location.getTime() < 5000) && location.getAccuracy() < 30) {
                    JSONObject loc = new JSONObject();
                    loc.put("ts", location.getTime());
                    loc.put("la", location.getLatitude());
                    loc.put("lo", location.getLongitude());
                    loc.put("le", location.getAccuracy());
                    obj.put("location", loc);
                }
                mStorage.insertJsonData("wifi", obj.toString());
            }
            catch (JSONException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            catch (IllegalArgumentException e) {
                Log.e(TAG, e.toString());
            }
            // Baseline and throttle time are updated even when building or storing the record
            // threw; a scan discarded above updates neither.
            mLastScan = results;
            mLastReceivedTimestamp = timestamp;
        }
    }
}
