/*
 * Shows live sensing status and a scrolling log view, refreshed once a second by a Handler loop
 * that onResume starts and onPause stops. onResume loads the last 100 log lines into a shared
 * buffer and registers a listener that appends each new message. Each tick, updateUI reads the
 * counters and timestamps from SoltelixSenseStatus and shows the buffer, filtered by the spinner's
 * choice. The menu titles follow the current biking, sensing and logging state, so each item
 * toggles between start and stop through SoltelixSense or the logging manager.
 */
package ch.soltelix.sense;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import ch.soltelix.sense.logging.FileLogger;
import ch.soltelix.sense.logging.Logging;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class SoltelixSenseActivity extends ActionBarActivity {

    private static final String TAG = SoltelixSenseActivity.class.getName();

    /**
     * Holds the application context, which every status read and command uses, rather than the
     * activity itself.
     */
    private Context mContext;
    private TextView mSteps, mSpeed, mService, mSensing, mDistanceOnFoot, mDistanceOnBike, mInfoView;
    private Handler mHandler;
    /**
     * "All" shows the whole buffer; any other value is matched as a substring against each log
     * line.
     */
    private String mFilter;
    /**
     * Written from three places: onResume replaces it, the log listener appends to it, and the
     * delete-logs thread replaces it with an empty builder.
     */
    private StringBuilder mInfoString;
    private FileLogger mLog;

    /**
     * Forms a repeating loop, because updateUI schedules this same Runnable again before it
     * returns.
     */
    Runnable mUpdateUIRunnable = new Runnable()
    {
        @Override
        public void run() {
            updateUI();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        mContext = getApplicationContext();
        mInfoString = new StringBuilder();
        setContentView(R.layout.activity_soltelix_sensing);
        mSteps = (TextView) findViewById(R.id.steps);
        mSpeed = (TextView) findViewById(R.id.speed);
        mDistanceOnFoot = (TextView) findViewById(R.id.distance_on_foot);
        mDistanceOnBike = (TextView) findViewById(R.id.distance_on_bike);
        mService = (TextView) findViewById(R.id.service);
        mSensing = (TextView) findViewById(R.id.sensing);
        mInfoView = (TextView) findViewById(R.id.view_info);
        // Must equal the "All" string that updateUI checks, or the unfiltered path would never be
        // taken.
        mFilter = "All";
        final Spinner spinner = (Spinner) findViewById(R.id.log_filter_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // A new selection is applied on the next tick, up to one second later.
                mFilter = parent.getItemAtPosition(position).toString();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        mLog = Logging.getDefaultLogger(mContext);

        // Rebuilt on each resume so the view starts from the file's current tail and does not
        // repeat lines from an earlier visit.
        mInfoString = new StringBuilder();
        mInfoString.append(mLog.readLastNLines(100));

        // Messages are appended exactly as received; the listener is detached again in onPause.
        mLog.registerListener(new FileLogger.LoggerListener()
        {
            @Override
            public void onLog(long now, String logger, String msg)
            {
                mInfoString.append(msg);
            }
        });

        // Runs the first update at once; later updates come from postDelayed inside updateUI.
        mHandler.post(mUpdateUIRunnable);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_soltelix_sensing, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each item's title is set from the stored state, so one menu entry serves as both start
        // and stop.
        MenuItem item = menu.findItem(R.id.start_biking);
        if (SoltelixSenseStatus.isBiking(mContext)) {
            item.setTitle("Stop biking");
        } else {
            item.setTitle("Start biking");
        }

        item = menu.findItem(R.id.start_sensing);
        if (SoltelixSenseStatus.isSensing(mContext)) {
            item.setTitle("Stop sensing");
        } else {
            item.setTitle("Start sensing");
        }

        item = menu.findItem(R.id.start_logging);
        if (SoltelixSenseStatus.isLogging(mContext)) {
            item.setTitle("Stop logging");
        } else {
            item.setTitle("Start logging");
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.reset) {
            // This branch does not return, so the result comes from super.onOptionsItemSelected.
            SoltelixSenseStatus.resetCounters(mContext);

        } else if (id == R.id.upload) {
            SoltelixSense.upload(mContext);
            return true;

        } else if (id == R.id.start_biking) {
            if (SoltelixSenseStatus.isBiking(mContext)) {
                SoltelixSense.stopBiking(mContext);
            } else {
                SoltelixSense.startBiking(mContext);
            }
            return true;

        } else if (id == R.id.start_sensing) {
            if (SoltelixSenseStatus.isSensing(mContext)) {
                SoltelixSense.stopSensing(mContext);
            } else {
                SoltelixSense.startSensing(mContext);
            }
            return true;

        } else if (id == R.id.start_logging) {
            if (SoltelixSenseStatus.isLogging(mContext)) {
                Logging.getManager(mContext).disableLogging();
            } else {
                Logging.getManager(mContext).enableLogging();
            }
            return true;

        } else if (id == R.id.delete_logs) {
            // Log deletion runs off the UI thread; clearing the buffer makes the view empty on the
            // next tick.
            Thread t = new Thread
                    (
                            new Runnable()
                            {
                                public void run()
                                {
                                    mInfoString = new StringBuilder();
                                    Logging.getManager(mContext).deleteLogs();
                                }
                            }
                    );
            t.start();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void updateUI() {

        long steps = SoltelixSenseStatus.getSteps(mContext);
        mSteps.setText(Long.toString(steps));

        NumberFormat formatter = new DecimalFormat("#0.00");

        double distance_on_foot = SoltelixSenseStatus.getTotalDistanceOnFoot(mContext);
        // Divides the stored value by 1000 before formatting, so 1500 is shown as "1.50".
        distance_on_foot = distance_on_foot / 1000;
        mDistanceOnFoot.setText(formatter.format(distance_on_foot));

        double distance_on_bike = SoltelixSenseStatus.getCurrentBikingDistance(mContext);
        distance_on_bike = distance_on_bike / 1000;
        mDistanceOnBike.setText(formatter.format(distance_on_bike));

        float speed = SoltelixSenseStatus.getSpeed(mContext);
        // A speed of exactly zero is shown as "-" instead of "0.00".
        if (speed == 0) {
            mSpeed.setText("-");
        } else {
            mSpeed.setText(formatter.format(speed));
        }

        long dt;
        String text;
        long now = System.currentTimeMillis();
        long ts_started = SoltelixSenseStatus.getLastStartedService(mContext);
        long ts_stopped = SoltelixSenseStatus.getLastStoppedService(mContext);
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
        // The service counts as running only when its last start is later than its last stop;
        // equal timestamps show "service not running".
        if (ts_stopped < ts_started) {
            // Elapsed seconds, cut to whole seconds by long division; for example 3725000 ms gives
            // 3725, shown as "(1:02:05)".
            dt = Math.round((now - ts_started) / 1000);
            text = "service started:\t" + sdf.format(ts_started) + String.format(" (%d:%02d:%02d)", dt/3600, (dt%3600)/60, dt%60)
                    + "\n" + "last onDestroy:\t\t" + sdf.format(ts_stopped);
            mService.setText(text);
        } else {
            text = "service not running\n" + "last stopped:\t\t" + sdf.format(ts_stopped);
            mService.setText(text);
        }

        ts_started = SoltelixSenseStatus.getLastStartedSensing(mContext);
        ts_stopped = SoltelixSenseStatus.getLastStoppedSensing(mContext);
        // Follows the same rule and format as the service block, using the sensing timestamps.
        if (ts_stopped < ts_started) {
            dt = Math.round((now - ts_started) / 1000);
            text = "sensing started:\t" + sdf.format(ts_started) + String.format(" (%d:%02d:%02d)", dt/3600, (dt%3600)/60, dt%60)
                    + "\n" + "last stopped:\t\t" + sdf.format(ts_stopped);
            mSensing.setText(text);
        } else {
            text = "not sensing\n" + "last stopped:\t\t" + sdf.format(ts_stopped);
            mSensing.setText(text);
        }

        // update text view
        StringBuilder infoStringFiltered = new StringBuilder();
        if (mFilter.compareTo("All") != 0) {
            // Splits the buffer on newlines and keeps each line that contains the filter text, so
            // a message without a trailing newline joins the next one.
            String[] lines = mInfoString.toString().split("\n");
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].contains(mFilter)) {
                    infoStringFiltered.append(lines[i]).append("\n");
                }
            }
        } else {
            // With "All" selected, the buffer is shown as it is, without copying.
            infoStringFiltered = mInfoString;
        }
        mInfoView.setText(infoStringFiltered.toString());

        // Schedules the next tick after 1000 ms; removeCallbacks in onPause ends the loop.
        mHandler.postDelayed(mUpdateUIRunnable, 1000);
    }


    @Override
    protected void onPause() {
        // Both steps are needed together: without them the loop would keep running and the
        // listener would keep filling the buffer while the activity is in the background.
        mHandler.removeCallbacks(mUpdateUIRunnable);  // stop handler
        mLog.unregisterListener();
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
