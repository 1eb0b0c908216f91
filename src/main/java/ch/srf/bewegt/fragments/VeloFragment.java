/*
 * Screen that starts and stops bike-distance tracking through SoltelixSense and shows the current,
 * last and best distances. A tap on the record button toggles tracking only when the GPS provider
 * is on. While tracking, mUpdateUIRunnable reposts itself on mHandler every UPDATE_INTERVAL ms.
 * Each pass calls refresh, which reads the current distance, stores it through saveScores in
 * shared preferences and redraws the GPS quality bar. onResume posts one pass and registers
 * mGPSEnabledReceiver, which stops tracking if GPS is switched off mid-ride; onPause unregisters
 * it and removes any queued pass.
 */
package ch.srf.bewegt.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.soltelix.sense.SoltelixSense;
import ch.soltelix.sense.SoltelixSenseStatus;
import ch.srf.bewegt.R;
import ch.srf.bewegt.activities.LoginActivity;
import ch.srf.bewegt.helpers.DrawerManager;
import ch.srf.bewegt.helpers.ErrorMessager;
import ch.srf.bewegt.helpers.FontHelper;
import ch.srf.bewegt.helpers.comScoreHelper;

import com.comscore.instrumentation.InstrumentedActivity;

public class VeloFragment extends InstrumentedActivity {


	/**
	 * Application context assigned at the end of onCreate and used for the SoltelixSenseStatus
	 * queries; it is null before then, so nothing may post mUpdateUIRunnable earlier.
	 */
	private Context mContext;
	/**
	 * Delay in milliseconds between refresh passes while biking, so the display updates once a
	 * second.
	 */
	private static final int UPDATE_INTERVAL = 1000;
	private Handler mHandler;

	// Get the distance for showing and push the info
	// to all the needed places (UI, SP)
	private Runnable mUpdateUIRunnable = new Runnable() {
		@Override
		public void run() {
			if (SoltelixSenseStatus.isBiking(mContext)) {
				refresh(true);
				mHandler.postDelayed(mUpdateUIRunnable, UPDATE_INTERVAL);
			} else {
				refresh(false);
			}
		}
	};

	private View.OnClickListener velobuttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isGPSEnabled()) {
				// The tracker's own state decides which way the toggle goes, not the button's
				// selected flag.
				if (SoltelixSenseStatus.isBiking(v.getContext())) {
					// Stop detection and freeze score
					SoltelixSense.stopBiking(v.getContext());
					// Removing the queued pass ends the loop at once instead of waiting for the
					// next pass to notice the stopped state.
					mHandler.removeCallbacks(mUpdateUIRunnable);
					refresh(false);
				} else {
					// Start detection and update score
					SoltelixSense.startBiking(v.getContext());
					// Draws the tracking state immediately, so the button reacts without the
					// one-second wait.
					refresh(true);
					// Start the continuous refreshing postponed and save data
					mHandler.postDelayed(mUpdateUIRunnable, UPDATE_INTERVAL);
				}
			} else {
				// With GPS off, a tap neither starts nor stops tracking; only the error message
				// appears.
				ErrorMessager.getMessagerInstance(VeloFragment.this)
						.showGPSErrorMessage();
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_velo);
		Typeface tf = FontHelper.setTypeface(this, FontHelper.FONT_MEDIUM);
		Typeface tfRegular = FontHelper.setTypeface(this, FontHelper.FONT_REGULAR);
		((TextView) findViewById(R.id.velo_title)).setTypeface(tf);
		((TextView) findViewById(R.id.velo_subtitle)).setTypeface(tfRegular);

		RelativeLayout gps_statusbar = (RelativeLayout) findViewById(R.id.connection_statusbar);
		TextView connection_statusbar_msg = (TextView) gps_statusbar.findViewById(R.id.connection_statusbar_msg);
		connection_statusbar_msg.setTypeface(FontHelper.setTypeface(this,
				FontHelper.FONT_REGULAR));

		ImageView velobutton = (ImageView) findViewById(R.id.velo_recordbutton);
		velobutton.setOnClickListener(velobuttonListener);

		TextView veloStatus = (TextView) findViewById(R.id.velo_status);
		veloStatus.setTypeface(FontHelper.setTypeface(this, FontHelper.FONT_REGULAR));
		TextView veloLast = (TextView) findViewById(R.id.velo_last);
		veloLast.setTypeface(FontHelper.setTypeface(this, FontHelper.FONT_REGULAR));
		TextView veloBest = (TextView) findViewById(R.id.velo_best);
		veloBest.setTypeface(FontHelper.setTypeface(this, FontHelper.FONT_REGULAR));

		mContext = getApplicationContext();
		// The Handler binds to the looper of the thread running onCreate, the UI thread, so the
		// runnable's view updates run there; onResume posts to it and relies on this having run
		// first.
		mHandler = new Handler();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// One immediate pass draws the correct running or stopped state, and if the tracker is
		// biking it also restarts the periodic loop.
		mHandler.post(mUpdateUIRunnable);
		setVisibilityGPSEnable();
		// Registered here and unregistered in onPause, so the pair stays balanced across every
		// resume/pause cycle.
		registerReceiver(mGPSEnabledReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
		
		comScoreHelper.getInstance().setSrg_n1("Velo");
	}
	

	private boolean isGPSEnabled() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked; other location providers being on does not count.
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	// Refresh the view with the updated info
	// about the status of the soltelix biking tracker
	private void refresh(boolean isbiking) {

		ImageView velobutton = (ImageView) findViewById(R.id.velo_recordbutton);
		TextView veloStatus = (TextView) findViewById(R.id.velo_status);
		TextView veloLast = (TextView) findViewById(R.id.velo_last);
		TextView veloBest = (TextView) findViewById(R.id.velo_best);

		// Get the scores from the SP
		SharedPreferences sharedpreferences = getSharedPreferences(LoginActivity.MySRFSavedData,
				Context.MODE_PRIVATE);
		// Both stored distances default to 0 when their keys are absent.
		long lastDistanceSP = sharedpreferences.getLong(LoginActivity.VELO_LAST, 0);
		long bestDistanceSP = sharedpreferences.getLong(LoginActivity.VELO_BEST, 0);

		// While biking, the current distance replaces the last-ride line and is persisted on each
		// pass, so VELO_LAST ends up with the value from the final running pass.
		if (isbiking) {
			velobutton.setSelected(true);
			veloStatus.setText(getString(R.string.velo_status_on));
			veloStatus.setSelected(true);

			// get the score from soltelix and show it
			long curr_dist = SoltelixSenseStatus.getCurrentBikingDistance(mContext);
			veloLast.setText(getString(R.string.velo_now) + " "
					+ DrawerManager.convertMeterOrKm(curr_dist));
			// Save the score
			saveScores(sharedpreferences, curr_dist);
			// Update the GPS status bar
			updateGPSStatusbar();
		} else {
			velobutton.setSelected(false);
			veloStatus.setText(getString(R.string.velo_status_off));
			veloStatus.setSelected(false);
			veloLast.setText(getString(R.string.velo_last) + " "
					+ DrawerManager.convertMeterOrKm(lastDistanceSP));
			// Hide the GPS status bar
			hideGPSStatusbar();
		}
		// The best distance was read before saveScores ran in this same pass, so a new record
		// appears one refresh later.
		veloBest.setText(getString(R.string.velo_best) + " "
				+ DrawerManager.convertMeterOrKm(bestDistanceSP));
	}

	/**
	 * Stores distanceDone as the last distance and raises the best only when it is exceeded: with
	 * best 5000, a distance of 6200 writes 6200 to both keys, while 4000 leaves best at 5000. When
	 * the preferences hold no VELO_LAST yet, the call only seeds both keys with 0 and drops
	 * distanceDone.
	 */
	public static void saveScores(SharedPreferences sharedpreferences,
			long distanceDone) {
		if (sharedpreferences.contains(LoginActivity.VELO_LAST)) {
			// Just override the last and the best if the curr score is better
			long bestdistance = sharedpreferences.getLong(LoginActivity.VELO_BEST, 0);
			// save the new data to sp
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putLong(LoginActivity.VELO_LAST, distanceDone);
			// Compare with the best one
			if (distanceDone > bestdistance) {
				editor.putLong(LoginActivity.VELO_BEST, distanceDone);
			}
			// commit writes synchronously on the calling thread, here the UI thread once per
			// second while biking.
			editor.commit();
		} else {
			// Set both the start last and best to 0
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putLong(LoginActivity.VELO_LAST, 0);
			editor.putLong(LoginActivity.VELO_BEST, 0);
			editor.commit();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
        unregisterReceiver(mGPSEnabledReceiver);
		// Without this, the runnable would keep reposting itself while the screen is not shown.
		mHandler.removeCallbacks(mUpdateUIRunnable);
	}

	@Override
	public void onBackPressed() {
		// Back handling is delegated to the parent activity that hosts this screen.
		getParent().onBackPressed();
	}
	
	/**
	 * Nothing is saved here; each refresh rebuilds the state from the tracker and shared
	 * preferences.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
	}
	

	/**
	 * Sets the status bar colour and text from the tracker's GPS status. A status older than 30 s
	 * (for example one updated 45000 ms ago) is shown as searching, whatever it said. Any other
	 * status value leaves the bar visible with its previous colour and text.
	 */
	private void updateGPSStatusbar() {
		int status = SoltelixSenseStatus.getBikingGpsStatus(mContext);

		// Checks if the last state is too old (> 30 sec) and returns no GPS if
		// it is
		long timesincelasttime = System.currentTimeMillis()
				- SoltelixSenseStatus.getLastBikingStatusUpdateTime(mContext);
		if (timesincelasttime > 30000) {
			status = SoltelixSenseStatus.GPS_STATUS_SEARCHING;
		}

		RelativeLayout gps_statusbar = (RelativeLayout) findViewById(R.id.gps_statusbar);
		TextView gps_statusbar_msg = (TextView) gps_statusbar.findViewById(R.id.gps_statusbar_msg);
		gps_statusbar.setVisibility(View.VISIBLE);
		switch (status) {
		case SoltelixSenseStatus.GPS_STATUS_SEARCHING: // No GPS signal
			gps_statusbar.setBackgroundResource(R.color.text);
			gps_statusbar_msg.setText(R.string.gps_nosignal);
			break;
		case SoltelixSenseStatus.GPS_STATUS_BAD_FIX: // Not good GPS signal
			gps_statusbar.setBackgroundResource(R.color.orange);
			gps_statusbar_msg.setText(R.string.gps_badsignal);
			break;
		case SoltelixSenseStatus.GPS_STATUS_GOOD_FIX: // Good GPS signal
			gps_statusbar.setBackgroundResource(R.color.green);
			gps_statusbar_msg.setText(R.string.gps_goodsignal);
			break;
		default:
		}
	}
	private void hideGPSStatusbar() {
		RelativeLayout gps_statusbar = (RelativeLayout) findViewById(R.id.gps_statusbar);
		// INVISIBLE rather than GONE keeps the bar's space in the layout.
		gps_statusbar.setVisibility(View.INVISIBLE);
	}

	
	private void setVisibilityGPSEnable(){
		RelativeLayout connection_statusbar = (RelativeLayout) findViewById(R.id.connection_statusbar);
		
		if(isGPSEnabled()){
			connection_statusbar.setVisibility(View.GONE);
		} else {
			connection_statusbar.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Takes a View so it can serve as a layout click handler. It opens the system location
	 * settings; on return, onResume re-checks the provider and updates the connection bar.
	 */
	public void enableGPS(View v){
		Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(i);
	}

	/**
	 * Runs on provider changes only while the screen is resumed. Turning GPS off during a ride
	 * stops tracking, and the connection bar is updated in every case.
	 */
	BroadcastReceiver mGPSEnabledReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
				if (!isGPSEnabled() && SoltelixSenseStatus.isBiking(context)) {
					SoltelixSense.stopBiking(context);
				}
				setVisibilityGPSEnable();
			}
		}
	};
}
